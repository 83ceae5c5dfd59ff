/*
 * Runs four ant colony algorithms, each twice for 200 evaluations, on one shared problem of four
 * hosts, ten components and two buses: component selection, two deployment variants and redundancy
 * allocation. Each test only checks that both runs end with a positive hypervolume and that the
 * results file contains the text expected of its solution type.
 */
package privodor.algorithm.aco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import privodor.TestRuns;
import privodor.problem.deployment.algorithm.aco.DepACO;
import privodor.problem.deployment.algorithm.aco.DepFitnessACO;
import privodor.problem.redundancy.algorithm.aco.RedundancyACO;

public class ACORunsTest {

	/**
	 * All four tests share this block, and it is addressed to privodor.algorithm.aco.ACO whichever
	 * algorithm runs.
	 */
	private static final String ACO_PARAMS = "<parameters for=\"privodor.algorithm.aco.ACO\">"
			+ "<param name=\"numberOfAntsPerIteration\" type=\"integer\">20</param>"
			+ "<param name=\"batchSize\" type=\"integer\">10</param>"
			+ "<param name=\"pheromoneDecay\" type=\"double\">0.1</param>"
			+ "<param name=\"transitionRule\" type=\"double\">0.5</param></parameters>";

	private static String problem;

	@BeforeClass
	public static void generate() {
		// The problem is generated once for the class. Each algorithm writes its own results file,
		// named after the problem file and the class's simple name, so the tests do not read one
		// another's results.
		problem = TestRuns.generate(4, 10, 2, 0);
	}

	/** two runs, each with a final front (solutions end in sText) and a hypervolume above 0 */
	private static void assertTwoRuns(String results, String sText) {
		List<Double> hypervolumes = TestRuns.finalHypervolumes(results);
		// There is one value per run, since every test asks for two repeats.
		assertEquals(2, hypervolumes.size());
		assertTrue(hypervolumes.get(0) > 0 && hypervolumes.get(1) > 0);
		assertTrue(results.contains(sText));
	}

	@Test
	public void acoSelectsComponentOptions() throws Exception {
		// This test pairs reliability with response time, unlike the reliability and cost pair of
		// the other three tests.
		String results = TestRuns.run("privodor.problem.componentselection.ComponentSelection", problem,
				"<objective name=\"ReliabilityEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"1\"/>"
						+ "<objective name=\"ResponseTimeEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"100000\"/>",
				"privodor.problem.componentselection.solution.ComponentSelectionSolution", ACO.class, 2, 200, ACO_PARAMS);
		assertTwoRuns(results, "ObjectiveValues");
	}

	@Test
	public void depACODeploysComponents() throws Exception {
		String results = TestRuns.run("privodor.problem.deployment.Deployment", problem, TestRuns.RELIABILITY_AND_COST,
				"privodor.problem.deployment.solution.OriginalDeploymentSolution", DepACO.class, 2, 200, ACO_PARAMS);
		assertTwoRuns(results, "ObjectiveValues");
	}

	@Test
	public void depFitnessACODeploysComponents() throws Exception {
		String results = TestRuns.run("privodor.problem.deployment.Deployment", problem, TestRuns.RELIABILITY_AND_COST,
				"privodor.problem.deployment.solution.OriginalDeploymentSolution", DepFitnessACO.class, 2, 200, ACO_PARAMS);
		assertTwoRuns(results, "ObjectiveValues");
	}

	@Test
	public void redundancyACOAllocatesRedundancyLevels() throws Exception {
		// no redundancy problem class exists: the base problem has no constraints
		String results = TestRuns.run("privodor.problem.EmbeddedSystemProblem", problem, TestRuns.RELIABILITY_AND_COST,
				"privodor.problem.redundancy.solution.RedundancyAlloc", RedundancyACO.class, 2, 200, ACO_PARAMS);
		// RedundancyAlloc solutions are recognised by "Rel=;" rather than by "ObjectiveValues".
		assertTwoRuns(results, "Rel=;");
	}
}
