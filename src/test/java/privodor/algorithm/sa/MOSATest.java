package privodor.algorithm.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

import privodor.TestRuns;
import privodor.conf.Conf;
import privodor.solution.Architecture;

public class MOSATest {

	/** reliability and communication overhead */
	private static final String OBJECTIVES = "<objective name=\"ReliabilityEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"1\"/>"
			+ "<objective name=\"ComOHEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"100000\"/>";

	private static final String PARAMS = "<parameters for=\"privodor.algorithm.sa.MOSA\">"
			+ "<param name=\"samplingThreshold\" type=\"integer\">30</param>"
			+ "<param name=\"additionalSamples\" type=\"integer\">20</param>"
			+ "<param name=\"lengthOfEpoch\" type=\"integer\">10</param>"
			+ "<param name=\"noOfEpoches\" type=\"integer\">10</param>"
			+ "<param name=\"activePeriod\" type=\"double\">0.75</param></parameters>";

	/** a run ends, and each deployment that it lists holds every component once */
	@Test(timeout = 60000)
	public void runAnnealsDeployments() throws Exception {
		String problem = TestRuns.generate(4, 10, 2, 0);
		String results = TestRuns.run("privodor.problem.deployment.Deployment", problem,
				OBJECTIVES,
				"privodor.problem.deployment.solution.ECUBasedDeployment", MOSA.class, 2, 300,
				PARAMS);
		List<Double> hypervolumes = TestRuns.finalHypervolumes(results);
		assertEquals(2, hypervolumes.size());
		assertTrue(hypervolumes.get(0) > 0 && hypervolumes.get(1) > 0);
		assertTrue(results.contains("ObjectiveValues"));
		for (String listed : results.split("4,10: *\\R")) {
			if (!listed.contains("ObjectiveValues"))
				continue;
			String hosts = listed.substring(0, listed.indexOf("ObjectiveValues")).replaceAll("[^0-9,{]", "");
			List<String> comps = new ArrayList<String>();
			for (String host : hosts.split("\\d+\\{"))
				if (!host.isEmpty())
					comps.addAll(Arrays.asList(host.split(",")));
			Collections.sort(comps, Comparator.comparing(Integer::valueOf));
			assertEquals(listed, Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), comps);
		}
	}

	/** MOSA that counts the mutants better than the current solution and those of them it did not take */
	public static class Probe extends MOSA {
		static int better, notTaken;
		private Architecture mutant;
		private double gain;

		@Override
		protected double evaluateFitness(Architecture solution) {
			double fitness = super.evaluateFitness(solution);
			if (solution != currentSolution) {
				mutant = solution;
				gain = fitness;
			}
			return fitness;
		}

		@Override
		public void oneIteration() {
			mutant = null;
			super.oneIteration();
			if (mutant != null && gain > 0) {
				better++;
				if (currentSolution != mutant)
					notTaken++;
			}
		}
	}

	/** a mutant better than the current solution always becomes the current solution */
	@Test(timeout = 60000)
	public void betterMutantsAreTaken() throws Exception {
		TestRuns.run("privodor.problem.deployment.Deployment", TestRuns.generate(4, 10, 2, 0), OBJECTIVES,
				"privodor.problem.deployment.solution.ECUBasedDeployment", Probe.class, 1, 300, PARAMS);
		assertTrue(Probe.better > 0);
		assertEquals(0, Probe.notTaken);
	}

	/** MOSA that draws dummy points after each iteration and counts the values outside the archive's range */
	public static class Sampler extends MOSA {
		static int drawn, outside;

		@Override
		public void oneIteration() {
			super.oneIteration();
			if (nondominatedSolutions.size() < 2)
				return;
			try {
				java.lang.reflect.Method sample = MOSA.class.getDeclaredMethod("sampleAdditionalPoints");
				sample.setAccessible(true);
				for (Object dummy : (List<?>) sample.invoke(this))
					for (int i = 0; i < 2; i++) {
						double value = ((Architecture) dummy).getAttributeList().get(i).getOptimizerValue();
						double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
						for (Architecture archived : nondominatedSolutions) {
							min = Math.min(min, archived.getAttributeList().get(i).getOptimizerValue());
							max = Math.max(max, archived.getAttributeList().get(i).getOptimizerValue());
						}
						drawn++;
						if (value < min || value > max)
							outside++;
					}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** every objective value of a dummy point lies within the archive's range of that objective */
	@Test(timeout = 60000)
	public void dummyPointsLieInTheArchivesRange() throws Exception {
		TestRuns.run("privodor.problem.deployment.Deployment", TestRuns.generate(4, 10, 2, 0), OBJECTIVES,
				"privodor.problem.deployment.solution.ECUBasedDeployment", Sampler.class, 1, 300, PARAMS);
		assertTrue(Sampler.drawn > 0);
		assertEquals(0, Sampler.outside);
	}

	/**
	 * a problem that varies per run: run 2 moves the components of its own problem, on which (2
	 * hosts, 2 components) one deployment dominates all others, so the archive stays at one
	 */
	@Test(timeout = 60000)
	public void runsOnAProblemThatVariesPerRun() throws Exception {
		Files.copy(Paths.get(TestRuns.generate(4, 10, 2, 0)), Paths.get("V_1.xml"), StandardCopyOption.REPLACE_EXISTING);
		Conf.instance().random.setSeed(1); // a 2-host problem on which one deployment dominates
		Files.copy(Paths.get(TestRuns.generate(2, 2, 1, 0)), Paths.get("V_2.xml"), StandardCopyOption.REPLACE_EXISTING);
		String results = TestRuns.run("privodor.problem.deployment.Deployment", "V.xml", true, OBJECTIVES,
				"privodor.problem.deployment.solution.ECUBasedDeployment", MOSA.class, 2, 300, "", PARAMS);
		assertEquals(2, TestRuns.finalHypervolumes(results).size());
	}
}
