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
}
