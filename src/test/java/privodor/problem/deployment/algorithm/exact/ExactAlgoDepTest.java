/*
 * Runs the exact deployment algorithm and brute force on the same generated instance of 3 hosts
 * and 6 components. The two runs must list the same set of ObjectiveValues lines, and the exact
 * run must report exactly one final hypervolume, which must be above zero.
 */
package privodor.problem.deployment.algorithm.exact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import privodor.TestRuns;
import privodor.algorithm.exact.BruteForce;

public class ExactAlgoDepTest {

	/** the solution lines of a results file */
	private static Set<String> solutions(String results) {
		// A TreeSet, so neither the order nor repeats of lines affect the equality check.
		Set<String> set = new TreeSet<String>();
		for (String line : results.split("\\R")) {
			if (line.contains("ObjectiveValues")) {
				set.add(line);
			}
		}
		return set;
	}

	@Test(timeout = 30000)
	public void findsTheSameNondominatedSetAsBruteForce() throws Exception {
		String problem = TestRuns.generate(3, 6, 1, 0);
		// one evaluation allowed: a single iteration, which enumerates every deployment
		String exact = TestRuns.run("privodor.problem.deployment.Deployment", problem, TestRuns.RELIABILITY_AND_COST,
				"privodor.problem.deployment.solution.OriginalDeploymentSolution", ExactAlgoDep.class, 1, 1, "");
		String bruteForce = TestRuns.run("privodor.problem.deployment.Deployment", problem, TestRuns.RELIABILITY_AND_COST,
				"privodor.problem.deployment.solution.OriginalDeploymentSolution", BruteForce.class, 1, 1, "");
		// Without this, two runs that listed nothing would compare equal.
		assertFalse(solutions(exact).isEmpty());
		assertEquals(solutions(bruteForce), solutions(exact));
		assertEquals(1, TestRuns.finalHypervolumes(exact).size());
		assertTrue(TestRuns.finalHypervolumes(exact).get(0) > 0);
	}
}
