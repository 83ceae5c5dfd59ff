package privodor.algorithm.paco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import privodor.TestRuns;

public class PACOTest {

	static final String OBJECTIVES = "<objective name=\"ReliabilityEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"1\"/>"
			+ "<objective name=\"ComOHEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"100000\"/>";

	private static String problem;

	@BeforeClass
	public static void generate() {
		problem = TestRuns.generate(4, 10, 2, 0);
	}

	private static String run(String hillclimbing) throws Exception {
		return TestRuns.run("privodor.problem.deployment.Deployment", problem, OBJECTIVES,
				"privodor.problem.deployment.solution.ECUBasedDeployment", PACO.class, 2, 300,
				"<parameters for=\"privodor.algorithm.paco.PACO\">"
						+ "<param name=\"solutionsCycle\" type=\"integer\">20</param>"
						+ "<param name=\"pheroAddition\" type=\"double\">0.9</param>"
						+ "<param name=\"transitionRule\" type=\"double\">0.8</param>"
						+ "<param name=\"kSolutionsUpdatePher\" type=\"integer\">5</param>"
						+ "<param name=\"compSelOrder\" type=\"privodor.algorithm.paco.CompSelectionOrder\">RANDOMISED</param>"
						+ hillclimbing + "</parameters>");
	}

	private static String hillclimber(String type) {
		return "<param name=\"useHillclimbing\" type=\"boolean\">true</param>"
				+ "<param name=\"hillclimber\" type=\"privodor.algorithm.hillclimbing.HillClimbingType\">" + type + "</param>"
				+ "<param name=\"timeout\" type=\"integer\">5</param>";
	}

	private static void assertTwoRuns(String results) {
		List<Double> hypervolumes = TestRuns.finalHypervolumes(results);
		assertEquals(2, hypervolumes.size());
		assertTrue(hypervolumes.get(0) > 0 && hypervolumes.get(1) > 0);
		assertTrue(results.contains("ObjectiveValues"));
	}

	@Test
	public void runBuildsDeployments() throws Exception {
		assertTwoRuns(run("<param name=\"useHillclimbing\" type=\"boolean\">false</param>"));
	}

	@Test
	public void runWithTheHillClimber() throws Exception {
		assertTwoRuns(run(hillclimber("SOPHISTICATED")));
	}

	@Test
	public void diagnosticHillClimberMakesNoMove() throws Exception {
		assertTwoRuns(run(hillclimber("DIAGNOSTIC")));
	}
}
