package privodor.algorithm.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import privodor.TestRuns;
import privodor.algorithm.ea.NSGA;
import privodor.algorithm.exact.BruteForce;
import privodor.conf.Conf;
import privodor.evaluation.ArchitectureEvaluator;
import privodor.evaluation.Attribute;
import privodor.problem.deployment.solution.OriginalDeploymentSolution;
import privodor.solution.Architecture;

/** coverage and epsilon indicators on the exact front of a problem and the front of a short NSGA run */
public class IndicatorsTest {

	private static final String DEPLOYMENT = "privodor.problem.deployment.Deployment";
	private static final String ORIGINAL = "privodor.problem.deployment.solution.OriginalDeploymentSolution";
	private static final String NSGA_PARAMS = TestRuns.nsgaParams(10, 0.5);

	/** the objective values of the final set that a results file lists, one line per solution */
	private static Set<String> values(String results) {
		Set<String> set = new TreeSet<String>();
		for (String line : results.substring(results.lastIndexOf("Non-dom Final")).split("\\R"))
			if (line.contains("ObjectiveValues"))
				set.add(line.substring(line.indexOf("ObjectiveValues") + 15).trim());
		return set;
	}

	/** the listed solutions with their objective values, for the evaluators of the last run */
	private static List<Architecture> front(Set<String> values) {
		List<Architecture> front = new ArrayList<Architecture>();
		for (String line : values) {
			String[] cols = line.split("\\s+");
			List<Attribute> attributes = new ArrayList<Attribute>();
			for (int i = 0; i < cols.length; i++) {
				ArchitectureEvaluator evaluator = Conf.instance().getEvaluators().get(i);
				Attribute attribute = new Attribute(evaluator);
				double value = Double.parseDouble(cols[i]);
				attribute.setOptimizerValue(evaluator.isMinimisationObjective() ? evaluator.getMaxValue() - value : value);
				attributes.add(attribute);
			}
			Architecture solution = new OriginalDeploymentSolution(3, 6);
			solution.setAttributeList(attributes);
			front.add(solution);
		}
		return front;
	}

	@Test(timeout = 60000)
	public void exactFrontCoversARunsFront() throws Exception {
		String problem = TestRuns.generate(3, 6, 2, 0);
		Set<String> exactValues = values(TestRuns.run(DEPLOYMENT, problem, TestRuns.RELIABILITY_AND_COST, ORIGINAL,
				BruteForce.class, 1, 1, ""));
		Set<String> runValues = values(TestRuns.run(DEPLOYMENT, problem, TestRuns.RELIABILITY_AND_COST, ORIGINAL,
				NSGA.class, 1, 20, NSGA_PARAMS));
		List<Architecture> exact = front(exactValues);
		List<Architecture> run = front(runValues);
		BinaryCoverageMeasure coverage = new BinaryCoverageMeasure();
		BinaryEpsilonIndicator epsilon = new BinaryEpsilonIndicator();
		SumEpsilonIndicator sumEpsilon = new SumEpsilonIndicator();

		// every solution of the run is matched or beaten by the exact front
		assertEquals(1.0, coverage.calculateBinaryCoverageMeasure(exact, run), 0.0);
		assertTrue(epsilon.calculateEpsilonValue(exact, run) <= 0);
		assertTrue(sumEpsilon.calculateEpsilonValue(exact, run) <= 0);
		// the run covers exactly the optimal solutions it found
		Set<String> found = new TreeSet<String>(exactValues);
		found.retainAll(runValues);
		double share = (double) found.size() / exactValues.size();
		assertEquals(share, coverage.calculateBinaryCoverageMeasure(run, exact), 1e-12);
		assertEquals(share == 1.0, epsilon.calculateEpsilonValue(run, exact) <= 0);
		assertTrue(sumEpsilon.calculateEpsilonValue(run, exact) >= epsilon.calculateEpsilonValue(run, exact));
		// a front against itself
		assertEquals(0.0, epsilon.calculateEpsilonValue(run, run), 0.0);
		assertEquals(0.0, sumEpsilon.calculateEpsilonValue(run, run), 1e-300);
		assertEquals(0.0, coverage.calculateBinaryCoverageMeasure(new ArrayList<Architecture>(), exact), 0.0);
	}
}
