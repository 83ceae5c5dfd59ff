package privodor.algorithm.exact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import privodor.TestRuns;

public class BruteForceTest {

	@Test
	public void runEnumeratesTheDeploymentsAndRecordsAHypervolume() throws Exception {
		String problem = TestRuns.generate(3, 4, 2, 0);
		// one evaluation allowed: a single iteration, which enumerates the whole space
		String results = TestRuns.run("privodor.problem.deployment.Deployment", problem, TestRuns.RELIABILITY_AND_COST,
				"privodor.problem.deployment.solution.OriginalDeploymentSolution", BruteForce.class, 1, 1, "");
		assertTrue(results.contains("3,4,"));
		List<Double> hypervolumes = TestRuns.finalHypervolumes(results);
		assertEquals(1, hypervolumes.size());
		assertTrue(hypervolumes.get(0) > 0);
	}
}
