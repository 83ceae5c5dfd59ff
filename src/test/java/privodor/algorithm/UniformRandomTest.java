/*
 * Runs UniformRandom twice on one generated deployment problem with three hosts and six
 * components, under three settings: constraint-guided construction, the SWAP hill climber without
 * constraints, and hosts cut to 85 memory units. Each setting must still leave two runs with
 * positive hypervolumes and written solutions.
 */
package privodor.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import privodor.TestRuns;

public class UniformRandomTest {

	private static String problem;

	@BeforeClass
	public static void generate() {
		// on this instance some components have no other usable host holding a component to swap with
		problem = TestRuns.generate(3, 6, 2, 0);
	}

	/**
	 * Each call writes conf.xml afresh with two runs of 300 evaluations on reliability and ComOH.
	 * The text in more is spliced into UniformRandom's own parameter block, after solutionsCycle
	 * and compSelOrder.
	 */
	private static String run(String problemFile, String more) throws Exception {
		return TestRuns.run("privodor.problem.deployment.Deployment", problemFile,
				"<objective name=\"ReliabilityEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"1\"/>"
						+ "<objective name=\"ComOHEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"100000\"/>",
				"privodor.problem.deployment.solution.ECUBasedDeployment", UniformRandom.class, 2, 300,
				"<parameters for=\"privodor.algorithm.UniformRandom\">"
						+ "<param name=\"solutionsCycle\" type=\"integer\">20</param>"
						+ "<param name=\"compSelOrder\" type=\"privodor.algorithm.paco.CompSelectionOrder\">RANDOMISED</param>"
						+ more + "</parameters>");
	}

	private static void assertTwoRuns(String results) {
		List<Double> hypervolumes = TestRuns.finalHypervolumes(results);
		assertEquals(2, hypervolumes.size());
		assertTrue(hypervolumes.get(0) > 0 && hypervolumes.get(1) > 0);
		assertTrue(results.contains("ObjectiveValues"));
	}

	@Test(timeout = 60000)
	public void runBuildsFeasibleDeployments() throws Exception {
		assertTwoRuns(run(problem, "<param name=\"useHillclimbing\" type=\"boolean\">false</param>"
				+ "<param name=\"useConstraints\" type=\"boolean\">true</param>"));
	}

	@Test(timeout = 60000)
	public void runWithTheSwapHillClimber() throws Exception {
		// This timeout is a parameter of the hill climber; the 60000 ms test timeout bounds the
		// whole run.
		assertTwoRuns(run(problem, "<param name=\"useHillclimbing\" type=\"boolean\">true</param>"
				+ "<param name=\"hillclimber\" type=\"privodor.algorithm.hillclimbing.HillClimbingType\">SWAP</param>"
				+ "<param name=\"timeout\" type=\"integer\">5</param>"
				+ "<param name=\"useConstraints\" type=\"boolean\">false</param>"));
	}

	/** hosts of 85 memory units: the runs give up building solutions, and each ends with those it found */
	@Test(timeout = 60000)
	public void runThatGivesUpKeepsItsSolutions() throws Exception {
		// withHostMemory writes the copy under the name M85 followed by the problem's file name
		// and returns that name, so the results file is then looked up under the copy's name.
		assertTwoRuns(run(TestRuns.withHostMemory(problem, 85), "<param name=\"useHillclimbing\" type=\"boolean\">false</param>"
				+ "<param name=\"useConstraints\" type=\"boolean\">true</param>"));
	}
}
