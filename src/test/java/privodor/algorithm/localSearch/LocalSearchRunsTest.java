/*
 * Tests local searches in two ways. Full runs through TestRuns must produce exactly one positive
 * final hypervolume. Direct calls use a Deployment from deployment(), with 100 evaluations and
 * constrain-dominance from params(). deployment() seeds and rewrites the shared Conf singleton, so
 * it must run before each initialise. The direct tests check kOpt against a brute-force best swap,
 * that FitnessPredictor searches only the solutions it draws, and how predictors are selected and
 * compared by Canberra distance.
 */
package privodor.algorithm.localSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import privodor.Main;
import privodor.TestRuns;
import privodor.algorithm.Algorithm;
import privodor.algorithm.localSearch.predictors.ConstraintPredictor;
import privodor.algorithm.localSearch.predictors.FitnessPredictor;
import privodor.conf.Conf;
import privodor.evaluation.ReliabilityEvaluator;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.deployment.Deployment;
import privodor.problem.deployment.solution.OriginalDeploymentSolution;
import privodor.problem.generators.embeddedSystem;
import privodor.solution.ConstraintHandling;
import privodor.util.PropertyMap;

public class LocalSearchRunsTest {

	/** runs the algorithm on a generated problem: it must end and record its solution and a hypervolume */
	private static void assertRunRecordsHypervolume(Class<?> algorithm) throws Exception {
		String problem = TestRuns.generate(3, 6, 1, 0);
		String results = TestRuns.run("privodor.problem.deployment.Deployment", problem, TestRuns.RELIABILITY_AND_COST,
				"privodor.problem.deployment.solution.OriginalDeploymentSolution", algorithm, 1, 200, "");
		// The results text must include the problem's size as passed to generate.
		assertTrue(results.contains("3,6,"));
		List<Double> hypervolumes = TestRuns.finalHypervolumes(results);
		// One repeat was requested, so exactly one final hypervolume is expected.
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

	/** kOpt makes the best of the swaps (j, j+2) of a deployment, not the last one that improves it */
	@Test(timeout = 30000)
	public void kOptMakesTheBestSwap() {
		// Built before initialise so that the seeded Conf and the reliability evaluator are in
		// place.
		Deployment problem = deployment(LocalSearch.class);
		LocalSearch search = new LocalSearch();
		search.initialise(problem, params(), null, null);
		OriginalDeploymentSolution sol = (OriginalDeploymentSolution) search.solution;
		// Starting from the unswapped value means that, if no swap helps, kOpt must leave the
		// value unchanged.
		double best = sol.getAttributeValue(0);
		// With 10 components, j runs from 0 to 7, giving 8 candidate swaps.
		for (int j = 0; j + 2 < 10; j++) {
			// Each swap starts from a fresh clone, so the swaps never build on one another.
			OriginalDeploymentSolution swapped = sol.clone();
			swapped.set(j, sol.getHostIndex(j + 2));
			swapped.set(j + 2, sol.getHostIndex(j));
			problem.evaluateAttributes(swapped);
			best = Math.max(best, swapped.getAttributeValue(0));
		}
		search.kOpt(0, 2, sol);
		// A delta of 0 requires kOpt to reach exactly the brute-force maximum.
		assertEquals(best, sol.getAttributeValue(0), 0);
	}

	/** a 4-host, 10-component deployment generated from seed 1, scored for reliability (objective 0) */
	private static Deployment deployment(Class<?> algorithm) {
		// Seeding first makes generateInstance return the same instance on every call.
		Conf.instance().random.setSeed(1);
		EmbeddedSystemProblem generated = embeddedSystem.instance().generateInstance(4, 10, 1, 0);
		Deployment problem = new Deployment(generated.getECUs(), generated.getComponents(),
				generated.getNetworkMatrix(), generated.getInteractionsMatrix());
		Conf.instance().setAlgorithmClass(algorithm);
		// Clearing first leaves reliability as the only evaluator, so it becomes objective 0.
		Conf.instance().clearEvaluators();
		Conf.instance().addEvaluator(ReliabilityEvaluator.class, null).setMaxValue(1);
		return problem;
	}

	private static PropertyMap params() {
		PropertyMap params = new PropertyMap();
		params.put(Algorithm.PARAM_MAX_EVALUATIONS, 100);
		params.put(Algorithm.PARAM_CONSTRAINT_HANDLING, ConstraintHandling.CONSTRAIN_DOMINANCE);
		return params;
	}

	/** the predictor climbs the solutions it draws and scores, never the inherited one, so initialise stores predictors that differ */
	@Test(timeout = 30000)
	public void fitnessPredictorSearchesTheSolutionsItDraws() {
		List<OriginalDeploymentSolution> searched = new ArrayList<OriginalDeploymentSolution>();
		// Records every solution passed to neighbourhoodSearch before running the real search.
		FitnessPredictor predictor = new FitnessPredictor() {
			@Override
			public boolean neighbourhoodSearch(int start, OriginalDeploymentSolution sol) {
				searched.add(sol);
				return super.neighbourhoodSearch(start, sol);
			}
		};
		predictor.initialise(deployment(FitnessPredictor.class), params(), null, null);
		assertTrue(predictor.getCanberraDistance() > 0);
		predictor.oneIteration();
		// assertNotSame compares identity, so a searched copy with equal contents would still
		// pass.
		for (OriginalDeploymentSolution sol : searched)
			assertNotSame(predictor.solution, sol);
	}

	/** on one host no search changes component 0, and the predictor's collection still ends */
	@Test(timeout = 30000)
	public void fitnessPredictorEndsWhenNoSearchChangesAnything() throws Exception {
		String problem = TestRuns.generate(1, 4, 1, 0);
		String results = TestRuns.run("privodor.problem.deployment.Deployment", problem, TestRuns.RELIABILITY_AND_COST,
				"privodor.problem.deployment.solution.OriginalDeploymentSolution", FitnessPredictor.class, 1, 200, "");
		assertEquals(1, TestRuns.finalHypervolumes(results).size());
	}

	/** two walks from different solutions differ, so the Canberra distance, a sum of |a - b| / (|a| + |b|), is above 0 */
	@Test(timeout = 30000)
	public void constraintPredictorsDifferByAbsoluteDiffs() {
		ConstraintPredictor predictor = new ConstraintPredictor();
		predictor.initialise(deployment(ConstraintPredictor.class), params(), null, null);
		predictor.oneOpt();
		predictor.oneOpt();
		assertTrue(predictor.getCanberraDistance() > 0);
	}

	/** run 2 of a run from seed 1 records and prints what a lone run from seed 2 does: each run collects its own predictors */
	@Test(timeout = 60000)
	public void aRepeatCollectsItsOwnPredictors() throws Exception {
		String problem = TestRuns.generate(3, 6, 1, 0);
		for (Class<?> algorithm : new Class<?>[] { FitnessPredictor.class, ConstraintPredictor.class }) {
			ByteArrayOutputStream repeats = new ByteArrayOutputStream();
			ByteArrayOutputStream lone = new ByteArrayOutputStream();
			// Standard output is restored in finally, so later tests do not keep printing into the
			// buffers.
			PrintStream stdout = System.out;
			String results;
			try {
				System.setOut(new PrintStream(repeats, true));
				results = TestRuns.run("privodor.problem.deployment.Deployment", problem, TestRuns.RELIABILITY_AND_COST,
						"privodor.problem.deployment.solution.OriginalDeploymentSolution", algorithm, 2, 200, "");
				// The run has written conf.xml, which is rewritten here to one repeat starting at
				// seed 2.
				String conf = new String(Files.readAllBytes(Paths.get("conf.xml")), StandardCharsets.UTF_8);
				Files.write(Paths.get("conf.xml"), conf.replace("repeats=\"2\"", "repeats=\"1\"")
						.replace("<firstRandomSeed>1<", "<firstRandomSeed>2<").getBytes(StandardCharsets.UTF_8));
				System.setOut(new PrintStream(lone, true));
				// Reruns the rewritten configuration, and its printout goes to lone.
				Main.main(new String[] { "-run", "conf.xml" });
			} finally {
				System.setOut(stdout);
			}
			// The two-repeat run's second hypervolume must equal the one that TestRuns.results
			// reads back after the lone run.
			assertEquals(TestRuns.finalHypervolumes(results).get(1),
					TestRuns.finalHypervolumes(TestRuns.results(problem, algorithm)).get(0));
			// The last printed distance lines are compared as text.
			assertEquals(lastCanberraDistance(repeats), lastCanberraDistance(lone));
		}
	}

	/** predictors with diffs (0.5, 0.5) and (0.2, 0.8): 0.45 is nearest the first; the distance sums |a - b| / (|a| + |b|) */
	@Test
	public void predictorsAreChosenAndComparedByAbsoluteDiffs() {
		FitnessPredictor predictor = new FitnessPredictor();
		predictor.addPredictor(0, 0.5, 1.0, null);
		predictor.addPredictor(0, 0.2, 1.0, null);
		// 0.45 is 0.05 from 0.5 but 0.25 from 0.2.
		assertEquals(0.5, predictor.selectPredictor(0.45).getFirstStepFitnessDiff(), 0);
		// 0.3/0.7 ≈ 0.4286 and 0.3/1.3 ≈ 0.2308, so the expected value is about 1.3187.
		assertEquals(2 * (0.3 / 0.7 + 0.3 / 1.3), predictor.getCanberraDistance(), 1e-12);
	}

	/** the last Canberra distance that the runs printed */
	private static String lastCanberraDistance(ByteArrayOutputStream out) {
		String printed = out.toString();
		// \R splits on any line break, keeping only the rest of the last CanberraDistance line.
		return printed.substring(printed.lastIndexOf("CanberraDistance:")).split("\\R")[0];
	}
}
