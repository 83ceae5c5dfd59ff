/*
 * Runs deployment, redundancy and component-selection problems through TestRuns with various
 * objective sets, some computed through an external PCTL command or under uncertainty. Each run's
 * results text is parsed into rows of objective values, and the test asserts that every objective
 * varies across the listed solutions. Other tests call evaluators directly on a generated or
 * hand-built problem to check how visits, replicas, sampled transitions and missing links enter
 * the value. The Monte Carlo test writes the population file that MCTestAlgorithm reads and then
 * checks the chart files it saves.
 */
package privodor.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import privodor.TestRuns;
import privodor.algorithm.ea.NSGA;
import privodor.experiments.MCTestAlgorithm;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.problem.componentselection.solution.ComponentSelectionSolution;
import privodor.problem.deployment.Deployment;
import privodor.problem.deployment.solution.ECUBasedDeployment;
import privodor.problem.deployment.solution.OriginalDeploymentSolution;
import privodor.problem.redundancy.solution.RedundancyAlloc;
import privodor.util.PropertyMap;
import privodor.util.io.ProblemXMLParser;
import privodor.util.probability.UncertaintyHandler;

/** each objective in a -run, with its settings and under uncertainty, and the terms that some objectives weigh */
public class ObjectiveRunsTest {

	private static final String DEPLOYMENT = "privodor.problem.deployment.Deployment";
	private static final String ECU_BASED = "privodor.problem.deployment.solution.ECUBasedDeployment";
	private static final String ORIGINAL = "privodor.problem.deployment.solution.OriginalDeploymentSolution";

	/**
	 * the stand-in for PRISM, on this JVM's class path; its JVM logs the classes it loads, so it
	 * writes more than a pipe holds before its result, as PRISM's verbose log can
	 */
	private static final String PRISM = "<parameters for=\"privodor.evaluation.PCTLEvaluator\">"
			+ "<param name=\"prismCommand\" type=\"string\">" + System.getProperty("java.home")
			+ "/bin/java -Xlog:class+load=debug -cp "
			+ System.getProperty("java.class.path") + " prism.PrismCL</param>%s</parameters>";

	/**
	 * The subjectuncertainty switch, placed inside the parameters block of whichever evaluator
	 * class should sample under uncertainty.
	 */
	private static final String UNCERTAIN = "<param name=\"subjectuncertainty\" type=\"boolean\">true</param>";

	@BeforeClass
	public static void headless() {
		// Set before any test runs so that AWT code, such as the chart saving in
		// monteCarloTestSavesCharts, runs without a display.
		System.setProperty("java.awt.headless", "true");
	}

	/**
	 * Builds one objective element with range 0 to max; the id attribute is written only when id
	 * is not null.
	 */
	private static String objective(String name, String id, double max) {
		return "<objective name=\"" + name + "\" active=\"true\"" + (id == null ? "" : " id=\"" + id + "\"")
				+ " minvalue=\"0\" maxvalue=\"" + max + "\"/>";
	}

	/** the objective values of each solution that a results file lists */
	private static List<List<Double>> solutions(String results) {
		// A line can give values in two forms: cells written as "=;value;", and the columns after
		// "ObjectiveValues" (15 characters long); both go into the same row, in the order they
		// appear.
		List<List<Double>> rows = new ArrayList<List<Double>>();
		for (String line : results.split("\\R")) {
			List<Double> row = new ArrayList<Double>();
			Matcher m = Pattern.compile("=;([^;]+);").matcher(line);
			while (m.find())
				row.add(Double.parseDouble(m.group(1)));
			if (line.contains("ObjectiveValues"))
				for (String v : line.substring(line.indexOf("ObjectiveValues") + 15).trim().split("\\s+"))
					row.add(Double.parseDouble(v));
			// Lines that hold no value, such as headers and hypervolume lines, add no row.
			if (!row.isEmpty())
				rows.add(row);
		}
		return rows;
	}

	/** every objective of the run takes more than one value over the listed solutions */
	private static List<List<Double>> assertValuesVary(String results, int objectives) {
		// Row i must hold at least the given number of values, or get(i) throws; the columns are
		// taken in the order of the objectives passed to the run.
		List<List<Double>> rows = solutions(results);
		for (int i = 0; i < objectives; i++) {
			Set<Double> values = new HashSet<Double>();
			for (List<Double> row : rows)
				values.add(row.get(i));
			// Fewer than two distinct values means the objective did not vary, for example when
			// the evaluator returns a constant.
			assertTrue("objective " + i + " takes one value in\n" + results, values.size() > 1);
		}
		return rows;
	}

	@Test(timeout = 120000)
	public void deploymentObjectives() throws Exception {
		String problem = TestRuns.generate(4, 8, 2, 0);
		// Seven objectives, so assertValuesVary checks the first seven columns of each row.
		String objectives = objective("ReliabilityEvaluator", null, 1) + objective("ResponseTimeEvaluator", null, 100000)
				+ objective("AvailabilityEvaluator", null, 1) + objective("CostEvaluator", null, 100000)
				+ objective("DataComRelEvaluator", null, 1) + objective("ComOHEvaluator", null, 100000)
				+ objective("SchedulingLengthEvaluator", null, 100000);
		String results = TestRuns.run(DEPLOYMENT, problem, objectives, ECU_BASED, NSGA.class, 1, 300,
				TestRuns.nsgaParams(20, 0.5));
		assertValuesVary(results, 7);
	}

	/** PCTL values come from the stand-in solving the DTMC: close to the reliability of the same deployment */
	@Test(timeout = 120000)
	public void pctlThroughPrismStandIn() throws Exception {
		String problem = TestRuns.generate(4, 8, 2, 0);
		String objectives = objective("PCTLEvaluator", null, 1) + objective("ReliabilityEvaluator", null, 1)
				+ objective("DataComRelEvaluator", null, 1) + objective("ComOHEvaluator", null, 100000);
		String results = TestRuns.run(DEPLOYMENT, problem, objectives, ORIGINAL, NSGA.class, 1, 6,
				TestRuns.nsgaParams(6, 0.5) + String.format(PRISM, ""));
		// Column 0 holds the PCTL value and column 1 the reliability of the same solution; they
		// must agree within 0.05.
		for (List<Double> row : assertValuesVary(results, 4))
			assertEquals(row.get(1), row.get(0), 0.05);
	}

	/** per service, under uncertainty; response time is minimised with an id too */
	@Test(timeout = 120000)
	public void perServiceObjectivesUnderUncertainty() throws Exception {
		// Two Monte Carlo runs per uncertain evaluation.
		UncertaintyHandler.instance().setMCRuns(2);
		String problem = TestRuns.generate(3, 6, 1, 2);
		String objectives = objective("ReliabilityEvaluator", "0", 1) + objective("RobustReliabilityEvaluator", "1", 1)
				+ objective("PCTLEvaluator", "1", 1) + objective("ResponseTimeEvaluator", "0", 1000);
		String results = TestRuns.run(DEPLOYMENT, problem, objectives, ORIGINAL, NSGA.class, 1, 6,
				TestRuns.nsgaParams(6, 0.5) + String.format(PRISM, UNCERTAIN)
						+ "<parameters for=\"privodor.evaluation.ReliabilityEvaluator\">" + UNCERTAIN + "</parameters>");
		assertValuesVary(results, 4);
		// The first run's final hypervolume must exceed 0.5.
		assertTrue(TestRuns.finalHypervolumes(results).get(0) > 0.5);
	}

	/**
	 * the last component (no interaction leaves it) counts as often as it is visited: in the response
	 * time of a component selection and in the reliability of a redundancy allocation
	 */
	@Test
	public void componentsCountByTheirVisits() throws Exception {
		EmbeddedSystemProblem problem = ProblemXMLParser.loadProblem(TestRuns.generate(3, 6, 1, 0),
				EmbeddedSystemProblem.class);
		// The last component is the one from which no interaction leaves.
		int last = problem.getComponentCount() - 1;
		Component comp = problem.getComponent(last);
		ResponseTimeEvaluator time = new ResponseTimeEvaluator();
		ComponentSelectionSolution selection = new ComponentSelectionSolution(problem);
		// Option 0 is evaluated first; this call also fills mat_Vi, which is read after switching
		// to option 1.
		selection.changeSelection(last, 0);
		double time0 = time.evaluate(problem, selection);
		selection.changeSelection(last, 1);
		double visits = time.mat_Vi.get(last, 0);
		// With visits near 1 the check below could not tell weighting by visits from counting the
		// component once.
		assertTrue(Math.abs(visits - 1) > 0.01);
		// Only the last component's option changes, so the rise in response time equals the rise
		// in its sojourn time times its expected visits.
		assertEquals((comp.getDoubleFromListProperty("OptionSojournTime", 1)
				- comp.getDoubleFromListProperty("OptionSojournTime", 0)) * visits,
				time.evaluate(problem, selection) - time0, 1e-9);

		ReliabilityEvaluator reliability = new ReliabilityEvaluator();
		RedundancyAlloc alloc = new RedundancyAlloc(problem.getComponentCount(), 3);
		// Level 0 first for the baseline, then level 1, which adds one replica to the last
		// component.
		alloc.setRALevel(last, 0);
		double rel0 = reliability.evaluate(problem, alloc);
		alloc.setRALevel(last, 1);
		// one replica turns the component's reliability r into 1 - (1 - r)^2 = r (2 - r)
		double r = Math.exp(-comp.getDoubleProperty("FailureRate") * comp.getDoubleProperty("SojournTime") / 360000);
		// Per visit the reliability goes from r to r(2 - r), a factor of 2 - r; over the visits
		// the ratio is (2 - r)^visits, e.g. r = 0.9 and visits = 2 give 1.1^2 = 1.21.
		assertEquals(Math.pow(2 - r, visits), reliability.evaluate(problem, alloc) / rel0, 1e-9);
	}

	/** sampled transition rows go into the working matrix (both reliability evaluators) */
	@Test
	public void sampledTransitionsReachTheWorkingMatrix() throws Exception {
		EmbeddedSystemProblem problem = ProblemXMLParser.loadProblem(TestRuns.generate(3, 6, 1, 0),
				EmbeddedSystemProblem.class);
		for (ReliabilityEvaluator evaluator : Arrays.asList(new ReliabilityEvaluator(), new RobustReliabilityEvaluator())) {
			// The problem is set directly and the visits matrix recomputed, which fills mat_Pij
			// before sampling.
			evaluator.m_Problem = problem;
			evaluator.ReComputeExpectedVisitsMatrix();
			// A copy, because applyUncertainty is expected to change the working matrix in place.
			double[][] before = evaluator.mat_Pij.getArrayCopy();
			evaluator.applyUncertainty();
			assertFalse(Arrays.deepEquals(before, evaluator.mat_Pij.getArray()));
		}
	}

	/** interacting components on two hosts without a link: the link counts as reliability 0 in both forms of deployment */
	@Test
	public void dataComRelOfUnlinkedHosts() {
		List<Host> hosts = Arrays.asList(new Host("ECU0", 0, new PropertyMap()), new Host("ECU1", 1, new PropertyMap()));
		List<Component> comps = Arrays.asList(new Component("component0", 0, new PropertyMap()),
				new Component("component1", 1, new PropertyMap()));
		PropertyMap interaction = new PropertyMap();
		interaction.put("Frequency", 1.0);
		// Every cell of the network matrix is null, so no host pair is linked.
		List<List<PropertyMap>> unlinked = Arrays.asList(Arrays.asList(null, null), Arrays.asList((PropertyMap) null, null));
		Deployment problem = new Deployment(hosts, comps, unlinked,
				Arrays.asList(Arrays.asList(null, interaction), Arrays.asList((PropertyMap) null, null)));
		ECUBasedDeployment ecuBased = new ECUBasedDeployment(2, 2);
		// Both forms put component 0 on host 0 and component 1 on host 1, so the interaction must
		// cross the missing link.
		ecuBased.assignComponent(comps.get(0), 0);
		ecuBased.assignComponent(comps.get(1), 1);
		OriginalDeploymentSolution original = new OriginalDeploymentSolution(2, 2);
		original.set(0, 0);
		original.set(1, 1);
		assertEquals(0.0, new DataComRelEvaluator().evaluate(problem, original), 0);
		assertEquals(0.0, new DataComRelEvaluator().evaluate(problem, ecuBased), 0);
	}

	/** the robust reliability needs no subjectuncertainty setting */
	@Test(timeout = 120000)
	public void redundancyObjectives() throws Exception {
		String problem = TestRuns.generate(4, 8, 2, 0);
		String objectives = objective("ReliabilityEvaluator", null, 1) + objective("RobustReliabilityEvaluator", null, 1)
				+ objective("ResponseTimeEvaluator", null, 100000) + objective("CostEvaluator", null, 100000);
		// The base problem class with RedundancyAlloc solutions, as a redundancy allocation run.
		String results = TestRuns.run("privodor.problem.EmbeddedSystemProblem", problem, objectives,
				"privodor.problem.redundancy.solution.RedundancyAlloc", NSGA.class, 1, 200, TestRuns.nsgaParams(10, 0.5));
		assertValuesVary(results, 4);
	}

	@Test(timeout = 120000)
	public void componentSelectionUnderUncertainty() throws Exception {
		UncertaintyHandler.instance().setMCRuns(2);
		String problem = TestRuns.generate(4, 8, 2, 0);
		String objectives = objective("ReliabilityEvaluator", null, 1) + objective("ResponseTimeEvaluator", null, 100000);
		String results = TestRuns.run("privodor.problem.componentselection.ComponentSelection", problem, objectives,
				"privodor.problem.componentselection.solution.ComponentSelectionSolution", NSGA.class, 1, 200,
				TestRuns.nsgaParams(10, 0.5) + "<parameters for=\"privodor.evaluation.ArchitectureEvaluator\">"
						+ UNCERTAIN + "</parameters>");
		assertValuesVary(results, 2);
	}

	/** the frequency chart of the fifth solution's Monte Carlo reliability, over 100 buckets */
	@Test(timeout = 120000)
	public void monteCarloTestSavesCharts() throws Exception {
		String problem = TestRuns.generate(4, 8, 2, 0);
		// The file starts with the solution class name, followed by one solution per line.
		String pop = ORIGINAL + "\n";
		for (int i = 0; i < 5; i++)
			pop += "[4,8," + i % 4 + ",0,1,2,3," + (i + 1) % 4 + ",2,1,]\n";
		Files.write(Paths.get("Population.txt"), pop.getBytes(StandardCharsets.UTF_8));
		// Old chart files are deleted so that the checks below only pass if this run wrote them.
		new File("Histogram.dat").delete();
		new File("Histogram.jpg").delete();
		String results = TestRuns.run(DEPLOYMENT, problem, objective("ReliabilityEvaluator", null, 1), ORIGINAL,
				MCTestAlgorithm.class, 1, 1, "<parameters for=\"privodor.evaluation.ReliabilityEvaluator\">" + UNCERTAIN
						+ "</parameters>");
		assertTrue(results.contains("4,8,0,0,1,2,3,1,2,1,"));
		assertTrue(new File("Histogram.jpg").exists());
		double sum = 0;
		int buckets = 0;
		for (String line : Files.readAllLines(Paths.get("Histogram.dat"))) {
			if (!line.trim().isEmpty()) {
				// The second tab-separated column is the bucket's relative frequency, so over all
				// 100 buckets they sum to 1.
				sum += Double.parseDouble(line.split("\t")[1]);
				buckets++;
			}
		}
		assertEquals(100, buckets);
		assertEquals(1.0, sum, 1e-9);
	}
}
