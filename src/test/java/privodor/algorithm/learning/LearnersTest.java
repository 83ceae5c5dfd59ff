package privodor.algorithm.learning;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import privodor.algorithm.learning.benchmarks.APLearner;
import privodor.algorithm.learning.benchmarks.AverageCreditAssignment;
import privodor.algorithm.learning.benchmarks.DMABLearner;
import privodor.algorithm.learning.benchmarks.ExtremeCreditAssignment;
import privodor.algorithm.learning.benchmarks.MABLearner;
import privodor.algorithm.learning.benchmarks.PMLearner;
import privodor.algorithm.learning.forecast.ARIMAForecast;
import privodor.algorithm.learning.forecast.EWMAForecast;
import privodor.algorithm.learning.forecast.PearsonForecast;
import privodor.algorithm.learning.utils.ValueParameter;
import privodor.conf.Conf;
import privodor.evaluation.Attribute;
import privodor.evaluation.ReliabilityEvaluator;
import privodor.problem.deployment.solution.OriginalDeploymentSolution;
import privodor.solution.Architecture;
import privodor.solution.comparator.SolutionComparator;

/**
 * Drives each learner as the adaptive algorithms do: initialise with the controlled parameter, give
 * the population random values, then after each iteration credit the solutions and let the learner
 * choose their next values.
 */
@RunWith(Parameterized.class)
public class LearnersTest {

	/** the learner and the largest share of its last choices that may come from the worse bin */
	@Parameters(name = "{0}")
	public static Collection<Object[]> learners() {
		double quarter = 0.25;
		return Arrays.asList(new Object[][] { { PMLearner.class, quarter }, { APLearner.class, quarter },
				{ MABLearner.class, 0.0 }, { DMABLearner.class, 0.0 }, { SuccessBasedLearner.class, quarter },
				{ ParameterRangeLearner.class, quarter }, { AverageCreditAssignment.class, quarter },
				{ ExtremeCreditAssignment.class, quarter }, { ParameterRangeClusterer.class, quarter },
				{ KalmanFilterLearner.class, quarter }, { EWMAForecast.class, quarter }, { PearsonForecast.class, quarter },
				{ ARIMAForecast.class, quarter } });
	}

	@Parameter(0)
	public Class<? extends LearningAlgorithm<Architecture>> learnerClass;

	/** the bandits give every solution the bin with the best score */
	@Parameter(1)
	public double maxLowerShare;

	/** values in the upper half of the range do better each iteration, values in the lower half worse */
	@Test(timeout = 10000)
	public void choosesMoreValuesFromTheBinThatDidWell() throws Exception {
		Conf.instance().random.setSeed(2); // on seed 2 a clusterer whose last bin lost its performance chose the bottom bin only
		LearningAlgorithm<Architecture> learner = learnerClass.newInstance();
		privodor.algorithm.learning.utils.Parameter rate = new ValueParameter("rate", 2, 0, 1);
		rate.initialiseBins();
		learner.initialise(new SolutionComparator(), Collections.singletonList(rate));
		ReliabilityEvaluator evaluator = new ReliabilityEvaluator();
		evaluator.setMaxValue(1);
		List<Architecture> population = new ArrayList<Architecture>();
		for (int i = 0; i < 40; i++) {
			Architecture sol = new OriginalDeploymentSolution(1, 1);
			sol.setAttributeList(Collections.singletonList(new Attribute(evaluator)));
			population.add(sol);
		}
		learner.assignRandomParametersToSolutions(population, 0);
		int upper = 0;
		int lower = 0;
		for (int iteration = 0; iteration < 12; iteration++) {
			for (Architecture sol : population) {
				double value = (Double) sol.getParameterMap().get("rate").getCurrentBin().getValue();
				if (iteration >= 8) {
					if (value >= 0.5)
						upper++;
					else
						lower++;
				}
				sol.getAttributeList().get(0).setOptimizerValue(0.5 + (value >= 0.5 ? 0.04 : -0.04) * iteration);
			}
			learner.onIterationComplete(population, iteration);
		}
		assertTrue(upper + " upper, " + lower + " lower", lower <= maxLowerShare * (upper + lower));
	}
}
