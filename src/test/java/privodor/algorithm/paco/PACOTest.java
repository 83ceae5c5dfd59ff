package privodor.algorithm.paco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import privodor.Main;
import privodor.TestRuns;
import privodor.conf.Conf;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.deployment.Deployment;
import privodor.util.io.ProblemXMLParser;

public class PACOTest {

	static final String OBJECTIVES = "<objective name=\"ReliabilityEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"1\"/>"
			+ "<objective name=\"ComOHEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"100000\"/>";

	private static String problem;

	@BeforeClass
	public static void generate() {
		problem = TestRuns.generate(4, 10, 2, 0);
	}

	private static String run(String problemFile, String hillclimbing) throws Exception {
		return TestRuns.run("privodor.problem.deployment.Deployment", problemFile, OBJECTIVES,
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
		assertTwoRuns(run(problem, "<param name=\"useHillclimbing\" type=\"boolean\">false</param>"));
	}

	@Test
	public void runWithTheHillClimber() throws Exception {
		assertTwoRuns(run(problem, hillclimber("SOPHISTICATED")));
	}

	@Test
	public void diagnosticHillClimberMakesNoMove() throws Exception {
		assertTwoRuns(run(problem, hillclimber("DIAGNOSTIC")));
	}

	/**
	 * component 0 may use host 0 only: the moves leave it there and put the components they move,
	 * swap or evict on hosts those may use
	 */
	@Test(timeout = 60000)
	public void hillClimbersKeepEachComponentOnItsHosts() throws Exception {
		String localisation = "(?<=name=\"LocalisationList\" type=\"integerlist\">)";
		String bound = "B" + problem;
		Files.write(Paths.get(bound), new String(Files.readAllBytes(Paths.get(problem)), StandardCharsets.UTF_8)
				.replaceAll(localisation + "\\d", "0").replaceFirst(localisation + "0", "1").getBytes(StandardCharsets.UTF_8));
		EmbeddedSystemProblem deployment = ProblemXMLParser.loadProblem(bound, Deployment.class);
		for (String type : new String[] { "SOPHISTICATED", "SWAP" }) {
			String results = run(bound, hillclimber(type));
			assertTwoRuns(results);
			// each host's line of a solution, e.g. "\t2{1,7,}"
			Matcher host = Pattern.compile("\t(\\d+)\\{([\\d,]*)\\}").matcher(results);
			while (host.find()) {
				for (String comp : host.group(2).split(",")) {
					assertTrue(type + host.group(), comp.isEmpty() || deployment.getComponents().get(Integer.parseInt(comp))
							.isCompatibleHost(deployment.getECU(Integer.parseInt(host.group(1)))));
				}
			}
		}
	}

	/** on one host no move can be built: the local search skips each solution and the runs end */
	@Test(timeout = 60000)
	public void hillClimbersWithoutAMoveGiveUp() throws Exception {
		String single = TestRuns.generate(1, 4, 1, 0);
		for (String type : new String[] { "SIMPLE", "SOPHISTICATED", "SWAP" })
			assertTwoRuns(run(single, hillclimber(type)));
	}

	/**
	 * on two hosts and two components one deployment dominates, so each iteration builds 20
	 * solutions and climbs from the one in the front: 21 evaluations
	 */
	@Test(timeout = 60000)
	public void localSearchClimbsTheCurrentFrontOnly() throws Exception {
		Conf.instance().random.setSeed(1); // a 2-host problem on which one deployment dominates
		String small = TestRuns.generate(2, 2, 1, 0);
		run(small, hillclimber("SOPHISTICATED"));
		// again, recording the hypervolume after each iteration at its evaluation count
		Files.write(Paths.get("conf.xml"), new String(Files.readAllBytes(Paths.get("conf.xml")), StandardCharsets.UTF_8)
				.replace("AFTER_N_EVALUATIONS</param>", "AFTER_N_ITERATIONS</param>"
						+ "<param name=\"MaxIterations\" type=\"integer\">1000</param>").getBytes(StandardCharsets.UTF_8));
		Main.main(new String[] { "-run", "conf.xml" });
		String results = TestRuns.results(small, PACO.class);
		Matcher evaluations = Pattern.compile("(?m)^(\\d+) [\\d.]+$").matcher(
				results.substring(results.indexOf("Averaged hypervolumes"), results.indexOf("Final hypervolumes")));
		assertTrue(results, evaluations.find());
		do
			assertEquals(results, 0, Integer.parseInt(evaluations.group(1)) % 21);
		while (evaluations.find());
	}

	/** hosts of 90 memory units: the runs give up building solutions, and each ends with those it found */
	@Test
	public void runThatGivesUpKeepsItsSolutions() throws Exception {
		assertTwoRuns(run(TestRuns.withHostMemory(problem, 90), "<param name=\"useHillclimbing\" type=\"boolean\">false</param>"));
	}
}
