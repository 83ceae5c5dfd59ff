/*
 * Runs whole optimisations through TestRuns on generated instances and checks the results text
 * each run reports. It covers component selection under MOSA, redundancy allocation and the royal
 * road under NSGA, and the crossovers on a problem of two components. values collects the distinct
 * values of one objective from the solution lines. Most tests require more than one distinct
 * value, so a run that reports a single point fails. The redundancy test rewrites the conf.xml in
 * the working directory between runs and afterwards resets the population file name held by the
 * Conf instance.
 */
package privodor.problem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import privodor.Main;
import privodor.TestRuns;
import privodor.algorithm.ea.NSGA;
import privodor.algorithm.sa.MOSA;
import privodor.conf.Conf;

/** -run on component selection, redundancy allocation and royal road, and on a problem of two components */
public class ProblemKindsRunsTest {

	/**
	 * NSGA settings shared by three of the runs.
	 */
	private static final String NSGA_PARAMS = TestRuns.nsgaParams(10, 0.5);

	/**
	 * Objective fragments that are concatenated into the objectives argument of TestRuns.run.
	 */
	private static final String RESPONSE_TIME = "<objective name=\"ResponseTimeEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"100000\"/>";

	private static final String RELIABILITY = "<objective name=\"ReliabilityEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"1\"/>";

	/** the objective's value of each solution that a results file lists */
	private static Set<String> values(String results, int objective) {
		Set<String> values = new HashSet<String>();
		// \R matches any line break, so "\n" and "\r\n" files split alike.
		for (String line : results.split("\\R")) {
			// In the "=;" format the value follows the (objective + 1)th "=;" up to the next ";":
			// for "a=;1.5;b=;2.0;" and objective 1 the pieces are "a", "1.5;b" and "2.0;", giving
			// "2.0". In the other format, "ObjectiveValues 0.9 120" with objective 1 gives "120".
			if (line.contains("=;"))
				values.add(line.split("=;")[objective + 1].split(";")[0]);
			else if (line.contains("ObjectiveValues"))
				values.add(line.split("ObjectiveValues")[1].trim().split("\\s+")[objective]);
		}
		// A set, so its size counts distinct values and repeated solutions add nothing.
		return values;
	}

	/** the annealing moves through CSSAOperators */
	@Test(timeout = 120000)
	public void componentSelectionWithMOSA() throws Exception {
		String results = TestRuns.run("privodor.problem.componentselection.ComponentSelection",
				TestRuns.generate(4, 8, 2, 0), RELIABILITY + RESPONSE_TIME,
				"privodor.problem.componentselection.solution.ComponentSelectionSolution", MOSA.class, 1, 200,
				"<parameters for=\"privodor.algorithm.sa.MOSA\">"
						+ "<param name=\"samplingThreshold\" type=\"integer\">10</param>"
						+ "<param name=\"additionalSamples\" type=\"integer\">10</param>"
						+ "<param name=\"lengthOfEpoch\" type=\"integer\">20</param>"
						+ "<param name=\"noOfEpoches\" type=\"integer\">5</param>"
						+ "<param name=\"activePeriod\" type=\"double\">0.75</param></parameters>");
		// Both objectives must vary across the listed solutions.
		assertTrue(results, values(results, 0).size() > 1 && values(results, 1).size() > 1);
	}

	/**
	 * A run without evaluations reports the front of its initial population; seeded with the first
	 * run's population file, a run on another seed reports the same front, and evolving it keeps
	 * the levels below the maximum redundancy level (3).
	 */
	@Test(timeout = 120000)
	public void redundancyPopulationReadBack() throws Exception {
		// One instance string for all three runs, so TestRuns.results can find each run's results
		// by the problem and the algorithm.
		String problem = TestRuns.generate(4, 8, 2, 0);
		String first = TestRuns.run("privodor.problem.EmbeddedSystemProblem", problem,
				TestRuns.RELIABILITY_AND_COST + RESPONSE_TIME, "privodor.problem.redundancy.solution.RedundancyAlloc",
				NSGA.class, 1, 0, NSGA_PARAMS);
		// The seed goes from 1 to 2 and the population file is added; this only works if conf.xml
		// holds exactly "<firstRandomSeed>1</firstRandomSeed>".
		String conf = new String(Files.readAllBytes(Paths.get("conf.xml")), StandardCharsets.UTF_8).replace(
				"<firstRandomSeed>1</firstRandomSeed>",
				"<firstRandomSeed>2</firstRandomSeed><populationFileName>POP_H4_C8.txt</populationFileName>");
		String second, evolved;
		// The finally block clears the population file name in Conf even when a run throws, so
		// later runs in the same JVM do not read that file.
		try {
			Files.write(Paths.get("conf.xml"), conf.getBytes(StandardCharsets.UTF_8));
			Main.main(new String[] { "-run", "conf.xml" });
			second = TestRuns.results(problem, NSGA.class);
			// Every integer parameter whose value is 0 becomes 1000, which per the javadoc turns
			// the run without evaluations into one that evolves; the new seed and population file
			// stay in place.
			Files.write(Paths.get("conf.xml"), conf.replace("\"integer\">0<", "\"integer\">1000<")
					.getBytes(StandardCharsets.UTF_8));
			Main.main(new String[] { "-run", "conf.xml" });
			evolved = TestRuns.results(problem, NSGA.class);
		} finally {
			Conf.instance().setPopulationFileName(null);
		}
		assertTrue(first, values(first, 2).size() > 1);
		// Only the text from the "END Configurations" marker on is compared, so the configuration
		// section before it is left out.
		assertEquals(first.substring(first.indexOf("END Configurations")),
				second.substring(second.indexOf("END Configurations")));
		// Each ";[...];" group is a list of levels. "[0, 2, 1]" passes the check, while "[3, 0]"
		// fails it.
		Matcher levels = Pattern.compile(";\\[(.*)\\];").matcher(evolved);
		// find must succeed once before the loop, so a result with no level list fails instead of
		// passing with nothing checked.
		assertTrue(evolved, levels.find());
		do
			assertTrue(evolved, levels.group(1).matches("[012, ]+"));
		while (levels.find());
	}

	/** the royal road's settings come from the parameters of RoyalRoadSolution */
	@Test(timeout = 120000)
	public void royalRoadWithNSGA() throws Exception {
		// The royal road solution's parameters are appended after the NSGA ones in the same
		// parameters argument.
		String results = TestRuns.run("privodor.problem.EmbeddedSystemProblem", TestRuns.generate(4, 8, 2, 0),
				"<objective name=\"RoyalRoadEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"10\"/>"
						+ "<objective name=\"CostEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"100000\"/>",
				"privodor.problem.royalroad.solution.RoyalRoadSolution", NSGA.class, 1, 200, NSGA_PARAMS
						+ "<parameters for=\"privodor.problem.royalroad.solution.RoyalRoadSolution\">"
						+ "<param name=\"blockSize\" type=\"integer\">2</param>"
						+ "<param name=\"gapSize\" type=\"integer\">1</param>"
						+ "<param name=\"levels\" type=\"integer\">1</param>"
						+ "<param name=\"partFitness\" type=\"integer\">1</param>"
						+ "<param name=\"partValue\" type=\"double\">0.1</param>"
						+ "<param name=\"bonusStartValue\" type=\"double\">1</param>"
						+ "<param name=\"bonusValue\" type=\"double\">0.5</param></parameters>");
		assertTrue(results, values(results, 0).size() > 1 && values(results, 1).size() > 1);
	}

	/** the crossovers of component selection and of OriginalDeploymentSolution on two components */
	@Test(timeout = 60000)
	public void crossoverOnTwoComponents() throws Exception {
		// An instance of two hosts and two components.
		String problem = TestRuns.generate(2, 2, 1, 0);
		String selection = TestRuns.run("privodor.problem.componentselection.ComponentSelection", problem,
				RELIABILITY + RESPONSE_TIME, "privodor.problem.componentselection.solution.ComponentSelectionSolution",
				NSGA.class, 1, 100, NSGA_PARAMS);
		// Here it is enough that at least one solution is listed.
		assertTrue(selection, values(selection, 0).size() > 0);
		String deployment = TestRuns.run("privodor.problem.deployment.Deployment", problem, TestRuns.RELIABILITY_AND_COST,
				"privodor.problem.deployment.solution.OriginalDeploymentSolution", NSGA.class, 1, 100, NSGA_PARAMS);
		assertTrue(deployment, values(deployment, 0).size() > 0);
	}
}
