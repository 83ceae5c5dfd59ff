package privodor.algorithm.localSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import privodor.TestRuns;
import privodor.algorithm.localSearch.predictors.ConstraintPredictor;
import privodor.algorithm.localSearch.predictors.FitnessPredictor;

public class LocalSearchRunsTest {

	/** runs the algorithm on a generated problem: it must end and record its solution and a hypervolume */
	private static void assertRunRecordsHypervolume(Class<?> algorithm) throws Exception {
		String problem = TestRuns.generate(3, 6, 1, 0);
		String results = TestRuns.run("privodor.problem.deployment.Deployment", problem, TestRuns.RELIABILITY_AND_COST,
				"privodor.problem.deployment.solution.OriginalDeploymentSolution", algorithm, 1, 200, "");
		assertTrue(results.contains("3,6,"));
		List<Double> hypervolumes = TestRuns.finalHypervolumes(results);
		assertEquals(1, hypervolumes.size());
		assertTrue(hypervolumes.get(0) > 0);
	}

	@Test(timeout = 30000)
	public void localSearch() throws Exception {
		assertRunRecordsHypervolume(LocalSearch.class);
	}

	@Test(timeout = 30000)
	public void multiOperator() throws Exception {
		assertRunRecordsHypervolume(MultiOperator.class);
	}

	@Test(timeout = 30000)
	public void steepestDescent() throws Exception {
		assertRunRecordsHypervolume(SteepestDescent.class);
	}

	@Test(timeout = 30000)
	public void adaptiveMultiOperator() throws Exception {
		assertRunRecordsHypervolume(AdaptiveMultiOperator.class);
	}

	@Test(timeout = 30000)
	public void fitnessPredictor() throws Exception {
		assertRunRecordsHypervolume(FitnessPredictor.class);
	}

	@Test(timeout = 30000)
	public void constraintPredictor() throws Exception {
		assertRunRecordsHypervolume(ConstraintPredictor.class);
	}
}
