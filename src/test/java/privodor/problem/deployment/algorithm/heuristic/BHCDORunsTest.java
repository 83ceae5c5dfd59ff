package privodor.problem.deployment.algorithm.heuristic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import privodor.TestRuns;

public class BHCDORunsTest {

	/** runs without popSize and explorationRate, so the defaults (100, 0.1) apply */
	private static void assertRunRecordsHypervolume(Class<?> algorithm) throws Exception {
		String problem = TestRuns.generate(3, 6, 1, 0);
		String results = TestRuns.run("privodor.problem.deployment.Deployment", problem, TestRuns.RELIABILITY_AND_COST,
				"privodor.problem.deployment.solution.OriginalDeploymentSolution", algorithm, 1, 300, "");
		assertTrue(results.contains("3,6,"));
		List<Double> hypervolumes = TestRuns.finalHypervolumes(results);
		assertEquals(1, hypervolumes.size());
		assertTrue(hypervolumes.get(0) > 0);
	}

	@Test(timeout = 30000)
	public void bhcdo() throws Exception {
		assertRunRecordsHypervolume(BHCDO.class);
	}

	@Test(timeout = 30000)
	public void bhcdo2() throws Exception {
		assertRunRecordsHypervolume(BHCDO2.class);
	}

	/**
	 * at explorationRate 1.0 a drawn host often agrees with no elite allocation; the hosts of the
	 * components after it are then drawn with equal weights, so solutions are still found
	 */
	@Test(timeout = 30000)
	public void bhcdo2PastTheEliteSet() throws Exception {
		String results = TestRuns.run("privodor.problem.deployment.Deployment", TestRuns.generate(6, 24, 2, 0),
				TestRuns.RELIABILITY_AND_COST, "privodor.problem.deployment.solution.OriginalDeploymentSolution",
				BHCDO2.class, 1, 300, "<parameters for=\"privodor.problem.deployment.algorithm.heuristic.BHCDO\">"
						+ "<param name=\"popSize\" type=\"integer\">20</param>"
						+ "<param name=\"explorationRate\" type=\"double\">1.0</param></parameters>");
		assertTrue(TestRuns.finalHypervolumes(results).get(0) > 0);
	}
}
