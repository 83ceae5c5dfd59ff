package privodor.algorithm.ea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import privodor.Main;
import privodor.TestRuns;
import privodor.algorithm.Algorithm;
import privodor.algorithm.hybrid.Hybrid;
import privodor.algorithm.localSearch.AdaptiveMultiOperator;
import privodor.conf.Conf;
import privodor.evaluation.Attribute;
import privodor.evaluation.CostEvaluator;
import privodor.evaluation.ReliabilityEvaluator;
import privodor.problem.deployment.Deployment;
import privodor.problem.deployment.solution.OriginalDeploymentSolution;
import privodor.solution.Architecture;
import privodor.util.io.ProblemXMLParser;

public class EvolutionaryRunsTest {

	private static final String DEPLOYMENT = "privodor.problem.deployment.Deployment";
	private static final String ECU_BASED = "privodor.problem.deployment.solution.ECUBasedDeployment";
	private static final String ORIGINAL = "privodor.problem.deployment.solution.OriginalDeploymentSolution";

	/** each algorithm gets the blocks of its class and its ancestors: GA's matingPoolSize is a count, NSGA's a fraction */
	private static final String EA_PARAMS = "<parameters for=\"privodor.algorithm.ea.EA\">"
			+ "<param name=\"popSize\" type=\"integer\">10</param>"
			+ "<param name=\"generationRate\" type=\"double\">1.0</param>"
			+ "<param name=\"crossoverRate\" type=\"double\">0.9</param>"
			+ "<param name=\"mutationRate\" type=\"double\">0.3</param>"
			+ "<param name=\"mutationOpID\" type=\"privodor.algorithm.ea.MutationOperator\">SINGLE_POINT_MUTATION</param>"
			+ "</parameters><parameters for=\"privodor.algorithm.ea.NSGA\">"
			+ "<param name=\"matingPoolSize\" type=\"double\">0.5</param>"
			+ "<param name=\"matingTournamentSize\" type=\"integer\">2</param>"
			+ "</parameters><parameters for=\"privodor.algorithm.ea.GA\">"
			+ "<param name=\"matingPoolSize\" type=\"integer\">5</param>"
			+ "</parameters><parameters for=\"privodor.algorithm.ea.ParallelNSGA\">"
			+ "<param name=\"itersBetweenSolSwaps\" type=\"integer\">3</param>"
			+ "</parameters>";

	/** Hybrid runs NSGA, then MOGA */
	private static String hybridParams(boolean swapEachIteration) {
		return "<parameters for=\"privodor.algorithm.hybrid.Hybrid\">"
				+ "<param name=\"algorithms\" type=\"classlist\">privodor.algorithm.ea.NSGA|privodor.algorithm.ea.MOGA</param>"
				+ "<param name=\"swapEachIteration\" type=\"boolean\">" + swapEachIteration + "</param></parameters>";
	}

	/** runs the algorithm twice on the problem; each run must end with solutions and a hypervolume above 0 */
	private static String assertRunsRecordHypervolumes(Class<?> algorithm, String solutionRep, String problem,
			String more) throws Exception {
		String results = TestRuns.run(DEPLOYMENT, problem, TestRuns.RELIABILITY_AND_COST, solutionRep, algorithm, 2, 200,
				EA_PARAMS + more);
		assertTrue(results.contains("ObjectiveValues"));
		List<Double> hypervolumes = TestRuns.finalHypervolumes(results);
		assertEquals(2, hypervolumes.size());
		assertTrue(hypervolumes.get(0) > 0 && hypervolumes.get(1) > 0);
		return results;
	}

	/** a solution with the given reliability and cost (of at most 100) */
	private static Architecture solution(double reliability, double cost) {
		CostEvaluator costEvaluator = new CostEvaluator();
		costEvaluator.setMaxValue(100);
		Attribute rel = new Attribute(new ReliabilityEvaluator());
		rel.setOptimizerValue(reliability);
		Attribute costs = new Attribute(costEvaluator);
		costs.setOptimizerValue(100 - cost);
		Architecture solution = new OriginalDeploymentSolution(3, 6);
		solution.setAttributeList(new ArrayList<Attribute>(Arrays.asList(rel, costs)));
		return solution;
	}

	/** runs conf.xml, as the last run wrote it, again with the given replacements (pairs of old and new text) */
	private static String rerun(String problem, Class<?> algorithm, String... replacements) throws Exception {
		String conf = new String(Files.readAllBytes(Paths.get("conf.xml")), StandardCharsets.UTF_8);
		for (int i = 0; i < replacements.length; i += 2)
			conf = conf.replace(replacements[i], replacements[i + 1]);
		Files.write(Paths.get("conf.xml"), conf.getBytes(StandardCharsets.UTF_8));
		Main.main(new String[] { "-run", "conf.xml" });
		return TestRuns.results(problem, algorithm);
	}

	/** without mutationOpID, NSGA mutates with its default, SINGLE_POINT_MUTATION */
	@Test(timeout = 60000)
	public void nsga() throws Exception {
		String problem = TestRuns.generate(3, 6, 1, 0);
		List<Double> hypervolumes = TestRuns.finalHypervolumes(assertRunsRecordHypervolumes(NSGA.class, ECU_BASED, problem, ""));
		assertEquals(hypervolumes, TestRuns.finalHypervolumes(rerun(problem, NSGA.class,
				"<param name=\"mutationOpID\" type=\"privodor.algorithm.ea.MutationOperator\">SINGLE_POINT_MUTATION</param>", "")));
	}

	/** GA that counts the parents of its mating pool that were not in the population of their iteration */
	public static class PoolProbe extends GA {
		static int stale;

		@Override
		public void oneIteration() {
			List<Architecture> current = new ArrayList<Architecture>(population);
			super.oneIteration();
			try {
				Field pool = GA.class.getDeclaredField("matingPool");
				pool.setAccessible(true);
				for (Object parent : (List<?>) pool.get(this))
					if (!current.contains(parent))
						stale++;
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** GA breeds from parents of the population of the iteration only */
	@Test(timeout = 60000)
	public void ga() throws Exception {
		assertRunsRecordHypervolumes(PoolProbe.class, ORIGINAL, TestRuns.generate(3, 6, 1, 0), "");
		assertEquals(0, PoolProbe.stale);
	}

	@Test(timeout = 60000)
	public void moga() throws Exception {
		assertRunsRecordHypervolumes(MOGA.class, ECU_BASED, TestRuns.generate(3, 6, 1, 0), "");
	}

	@Test(timeout = 60000)
	public void adaptiveGA() throws Exception {
		assertRunsRecordHypervolumes(AdaptiveGA.class, ECU_BASED, TestRuns.generate(3, 6, 1, 0), "");
	}

	@Test(timeout = 60000)
	public void parallelNSGA() throws Exception {
		assertRunsRecordHypervolumes(ParallelNSGA.class, ECU_BASED, TestRuns.generate(3, 6, 1, 0), "");
	}

	/** the maximum of the minimised cost is the best optimiser value, so the cheaper solution's fitness is 1 */
	@Test
	public void fitnessIsTheShareOfTheMaxima() {
		final Architecture dear = solution(0.5, 90), cheap = solution(0.5, 10);
		assertEquals(1.0, new MOGA() {
			double fitnessOfCheap() {
				for (Architecture sol : Arrays.asList(dear, cheap))
					for (int i = 0; i < 2; i++)
						updateMaxAttributeValues(sol.getAttributeList().get(i), i);
				return calculateFitness(cheap);
			}
		}.fitnessOfCheap(), 1e-12);
	}

	/** the last solution dominates the others: both go, also the one that moves into slot 0 */
	@Test
	public void paretoSetsDropEveryDominatedSolution() throws Exception {
		List<Architecture> solutions = Arrays.asList(solution(0.2, 10), solution(0.3, 20), solution(0.4, 5));
		List<Architecture> front = Algorithm.extractNondominatedSet(solutions);
		assertEquals(1, front.size());
		assertSame(solutions.get(2), front.get(0));
		MOGA moga = new MOGA();
		moga.getPopulation().addAll(solutions);
		Method paretoSet = MOGA.class.getDeclaredMethod("GetParetoSet");
		paretoSet.setAccessible(true);
		paretoSet.invoke(moga);
		assertEquals(1, moga.getPopulation().size());
		assertSame(solutions.get(2), moga.getPopulation().get(0));
	}

	/** the algorithms take turns every iteration, round their list */
	@Test(timeout = 60000)
	public void hybrid() throws Exception {
		assertRunsRecordHypervolumes(Hybrid.class, ORIGINAL, TestRuns.generate(3, 6, 1, 0), hybridParams(true));
	}

	/** a run without evaluations ends before any hand-over, with the front of NSGA's initial population */
	@Test(timeout = 60000)
	public void hybridShowsTheFirstAlgorithmsFront() throws Exception {
		String results = TestRuns.run(DEPLOYMENT, TestRuns.generate(3, 6, 1, 0), TestRuns.RELIABILITY_AND_COST, ORIGINAL,
				Hybrid.class, 1, 0, EA_PARAMS + hybridParams(false));
		assertTrue(results, results.substring(results.lastIndexOf("Non-dom Final")).contains("ObjectiveValues"));
	}

	/** MOGA starts from NSGA's final front, so its front is at least as good as that of NSGA alone */
	@Test(timeout = 60000)
	public void hybridHandsOverTheFront() throws Exception {
		String problem = TestRuns.generate(3, 6, 1, 0);
		List<Double> nsga = TestRuns.finalHypervolumes(assertRunsRecordHypervolumes(NSGA.class, ORIGINAL, problem, ""));
		List<Double> hybrid = TestRuns.finalHypervolumes(
				assertRunsRecordHypervolumes(Hybrid.class, ORIGINAL, problem, hybridParams(false)));
		assertTrue(hybrid.get(0) >= nsga.get(0) && hybrid.get(1) >= nsga.get(1));
	}

	/** the learner's parameter draws, ParallelNSGA's two instances and Monte Carlo samples must follow the seed */
	@Test(timeout = 60000)
	public void sameSeedGivesSameResults() throws Exception {
		String problem = TestRuns.generate(3, 6, 1, 0);
		for (Class<?> algorithm : new Class<?>[] { AdaptiveGA.class, ParallelNSGA.class }) {
			assertEquals(assertRunsRecordHypervolumes(algorithm, ORIGINAL, problem, ""),
					assertRunsRecordHypervolumes(algorithm, ORIGINAL, problem, ""));
		}
		String robust = "<objective name=\"RobustReliabilityEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"1\"/>"
				+ "<objective name=\"CostEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"100000\"/>";
		assertEquals(TestRuns.run(DEPLOYMENT, problem, robust, ORIGINAL, NSGA.class, 1, 100, EA_PARAMS),
				TestRuns.run(DEPLOYMENT, problem, robust, ORIGINAL, NSGA.class, 1, 100, EA_PARAMS));
	}

	/** under DISCARD an infeasible child is dropped, so the final set holds feasible solutions only */
	@Test(timeout = 60000)
	public void discardKeepsOnlyFeasibleSolutions() throws Exception {
		String problem = TestRuns.generate(5, 12, 2, 0);
		TestRuns.run(DEPLOYMENT, problem, TestRuns.RELIABILITY_AND_COST, ORIGINAL, NSGA.class, 1, 600, EA_PARAMS);
		String results = rerun(problem, NSGA.class, "CONSTRAIN_DOMINANCE", "DISCARD");
		Deployment deployment = (Deployment) ProblemXMLParser.loadProblem(problem, Deployment.class);
		int solutions = 0;
		for (String line : results.substring(results.lastIndexOf("Non-dom Final")).split("\\R")) {
			if (line.contains("ObjectiveValues")) {
				OriginalDeploymentSolution solution = new OriginalDeploymentSolution(5, 12);
				solution.initializeFromString(line.substring(0, line.indexOf('\t')), deployment);
				assertTrue(line, deployment.validate(solution));
				solutions++;
			}
		}
		assertTrue(solutions > 0);
	}

	/** run 2 of a run from seed 1 gives what a lone run from seed 2 gives: each run starts afresh */
	@Test(timeout = 60000)
	public void aRepeatEqualsALoneRunFromItsSeed() throws Exception {
		String problem = TestRuns.generate(5, 12, 2, 0);
		for (Class<?> algorithm : new Class<?>[] { AdaptiveGA.class, Hybrid.class, AdaptiveMultiOperator.class }) {
			List<Double> repeats = TestRuns.finalHypervolumes(TestRuns.run(DEPLOYMENT, problem,
					TestRuns.RELIABILITY_AND_COST, ORIGINAL, algorithm, 2, 600, EA_PARAMS + hybridParams(true)));
			List<Double> lone = TestRuns.finalHypervolumes(rerun(problem, algorithm, "repeats=\"2\"", "repeats=\"1\"",
					"<firstRandomSeed>1<", "<firstRandomSeed>2<"));
			assertEquals(algorithm.getSimpleName(), repeats.get(1), lone.get(0));
		}
	}

	/** run k reads V_k.xml: the runs are on 3 and on 4 hosts */
	@Test(timeout = 60000)
	public void problemVariesPerRun() throws Exception {
		Files.copy(Paths.get(TestRuns.generate(3, 6, 1, 0)), Paths.get("V_1.xml"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Paths.get(TestRuns.generate(4, 8, 1, 0)), Paths.get("V_2.xml"), StandardCopyOption.REPLACE_EXISTING);
		String results = TestRuns.run(DEPLOYMENT, "V.xml", true, TestRuns.RELIABILITY_AND_COST
				+ "<objective name=\"ResponseTimeEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"1000000\"/>"
				+ "<objective name=\"RobustReliabilityEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"1\"/>",
				ORIGINAL, NSGA.class, 2, 200, "", EA_PARAMS);
		assertTrue(results.contains("\n3,6,") && results.contains("\n4,8,"));
		List<Double> hypervolumes = TestRuns.finalHypervolumes(results);
		assertTrue(hypervolumes.get(0) > 0 && hypervolumes.get(1) > 0);
	}

	/**
	 * a run without evaluations ends with the front of its initial population: all from the file, also
	 * when the problem varies per run (both versions are the file's problem); the solutions past popSize
	 * are dropped by the seeded random
	 */
	@Test(timeout = 60000)
	public void nsgaStartsFromPopulationFile() throws Exception {
		// the file holds the 10 solutions of run 2 (seed 2); the seeded runs below have seed 1
		assertRunsRecordHypervolumes(NSGA.class, ORIGINAL, TestRuns.generate(4, 10, 1, 0), "");
		String population = new String(Files.readAllBytes(Paths.get("POP_H4_C10.txt")), StandardCharsets.UTF_8);
		String seeded = "<populationFileName>POP_H4_C10.txt</populationFileName>";
		String fewer = EA_PARAMS.replace("\"popSize\" type=\"integer\">10", "\"popSize\" type=\"integer\">6");
		try {
			assertEquals(TestRuns.run(DEPLOYMENT, "H4_C10.xml", false, TestRuns.RELIABILITY_AND_COST, ORIGINAL, NSGA.class,
					1, 100, seeded, fewer), TestRuns.run(DEPLOYMENT, "H4_C10.xml", false, TestRuns.RELIABILITY_AND_COST,
					ORIGINAL, NSGA.class, 1, 100, seeded, fewer));
			Files.copy(Paths.get("H4_C10.xml"), Paths.get("W_1.xml"), StandardCopyOption.REPLACE_EXISTING);
			Files.copy(Paths.get("H4_C10.xml"), Paths.get("W_2.xml"), StandardCopyOption.REPLACE_EXISTING);
			for (String problem : new String[] { "H4_C10.xml", "W.xml" }) {
				String results = TestRuns.run(DEPLOYMENT, problem, problem.equals("W.xml"), TestRuns.RELIABILITY_AND_COST,
						ORIGINAL, NSGA.class, 1, 0, seeded, fewer);
				String[] parts = results.split("ObjectiveValues");
				assertTrue(parts.length > 1);
				for (int i = 0; i < parts.length - 1; i++) {
					String solution = parts[i].substring(parts[i].lastIndexOf('\n') + 1).trim();
					assertTrue(solution, population.contains("[" + solution + "]"));
				}
			}
		} finally {
			Conf.instance().setPopulationFileName(null);
		}
	}
}
