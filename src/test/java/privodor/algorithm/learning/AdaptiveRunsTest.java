/*
 * Runs two adaptive algorithms on a generated deployment problem and checks their logs to confirm
 * that the learner keeps changing which bins it draws parameter values from. assertChosenBinsMove
 * notes the log's length, runs the algorithm once for 200, and decodes only the bytes added after
 * that point. It then groups the SolutionsPerBin texts by parameter name. Each parameter the test
 * names must show at least two distinct texts.
 */
package privodor.algorithm.learning;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import privodor.TestRuns;
import privodor.algorithm.ea.AdaptiveGA;
import privodor.algorithm.localSearch.AdaptiveMultiOperator;

public class AdaptiveRunsTest {

	/**
	 * Extra run arguments, passed only to the AdaptiveGA run.
	 */
	private static final String NSGA_PARAMS = TestRuns.nsgaParams(10, 0.3);

	/**
	 * Group 1 captures the parameter name. Group 2 captures everything after SolutionsPerBin up to
	 * whitespace, and may be empty; two lines differ when this text differs.
	 */
	private static final Pattern USAGE = Pattern.compile("Iteration:\\d+:Parameter:(\\w+):SolutionsPerBin(\\S*)");

	/**
	 * Runs the algorithm and reads the learner's lines in its log: each controlled parameter's values
	 * must come from other bins in some iterations than in others.
	 */
	private static void assertChosenBinsMove(Class<?> algorithm, String more, String... parameters) throws Exception {
		String problem = TestRuns.generate(3, 6, 1, 0);
		File log = new File("Log_H3_C6.log");
		// Only text after this offset belongs to this run, because the same log file may already
		// hold earlier runs. A missing file gives 0, so the whole log is read.
		long start = log.length();
		TestRuns.run("privodor.problem.deployment.Deployment", problem, TestRuns.RELIABILITY_AND_COST,
				"privodor.problem.deployment.solution.OriginalDeploymentSolution", algorithm, 1, 200, more);
		byte[] bytes = Files.readAllBytes(Paths.get(log.getPath()));
		String text = new String(bytes, (int) start, bytes.length - (int) start, StandardCharsets.UTF_8);
		Map<String, Set<String>> binUsages = new HashMap<String, Set<String>>();
		Matcher m = USAGE.matcher(text);
		while (m.find()) {
			// A set keeps one copy of each distinct usage text, so repeating the same bin choice
			// never counts as movement.
			binUsages.computeIfAbsent(m.group(1), k -> new HashSet<String>()).add(m.group(2));
		}
		for (String parameter : parameters) {
			// containsKey is checked first, so a parameter missing from the log fails the
			// assertion with its name rather than throwing.
			assertTrue(parameter + ": " + binUsages.get(parameter),
					binUsages.containsKey(parameter) && binUsages.get(parameter).size() > 1);
		}
	}

	@Test(timeout = 60000)
	public void adaptiveGA() throws Exception {
		assertChosenBinsMove(AdaptiveGA.class, NSGA_PARAMS, "mutationRate", "crossoverRate");
	}

	@Test(timeout = 60000)
	public void adaptiveMultiOperator() throws Exception {
		assertChosenBinsMove(AdaptiveMultiOperator.class, "", "searchStrategy", "neighbourhood");
	}
}
