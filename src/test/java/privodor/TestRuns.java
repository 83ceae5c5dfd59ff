package privodor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the program's jobs as a user would, through privodor.Main, in the tests' working
 * directory (target/test-run, one JVM per test class).
 */
public final class TestRuns {

	/** parameters that every algorithm run needs */
	public static final String ALGORITHM_PARAMS = "<parameters for=\"privodor.algorithm.Algorithm\">"
			+ "<param name=\"StopCondition\" type=\"privodor.algorithm.StopCondition\">AFTER_N_EVALUATIONS</param>"
			+ "<param name=\"MaxEvaluations\" type=\"integer\">%d</param>"
			+ "<param name=\"ConstraintHandling\" type=\"privodor.solution.ConstraintHandling\">CONSTRAIN_DOMINANCE</param>"
			+ "</parameters>";

	/** reliability (maximised) and cost (minimised) */
	public static final String RELIABILITY_AND_COST = "<objective name=\"ReliabilityEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"1\"/>"
			+ "<objective name=\"CostEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"100000\"/>";

	/** NSGA's settings: a population of popSize and the given mutation rate */
	public static String nsgaParams(int popSize, double mutationRate) {
		return "<parameters for=\"privodor.algorithm.ea.NSGA\">"
				+ "<param name=\"popSize\" type=\"integer\">" + popSize + "</param>"
				+ "<param name=\"generationRate\" type=\"double\">1.0</param>"
				+ "<param name=\"crossoverRate\" type=\"double\">0.9</param>"
				+ "<param name=\"mutationRate\" type=\"double\">" + mutationRate + "</param>"
				+ "<param name=\"mutationOpID\" type=\"privodor.algorithm.ea.MutationOperator\">SINGLE_POINT_MUTATION</param>"
				+ "<param name=\"matingPoolSize\" type=\"double\">0.5</param>"
				+ "<param name=\"matingTournamentSize\" type=\"integer\">2</param></parameters>";
	}

	private TestRuns() {
	}

	/** runs -gen and returns the name of the problem file it wrote */
	public static String generate(int hosts, int comps, int buses, int services) {
		Main.main(new String[] { "-gen", "" + hosts, "" + comps, "" + buses, "" + services });
		return "H" + hosts + "_C" + comps + ".xml";
	}

	/**
	 * Writes a configuration and runs it with -run.
	 * @param problemType the problem class
	 * @param problemFile the problem definition file
	 * @param objectives the objective elements
	 * @param solutionRep the solution representation class
	 * @param algorithm the algorithm class
	 * @param repeats the number of runs
	 * @param maxEvaluations the evaluations of each run
	 * @param more further elements: parameter blocks, run settings
	 * @return the text of the algorithm's results file
	 */
	public static String run(String problemType, String problemFile, String objectives, String solutionRep,
			Class<?> algorithm, int repeats, int maxEvaluations, String more) throws IOException {
		return run(problemType, problemFile, false, objectives, solutionRep, algorithm, repeats, maxEvaluations, "", more);
	}

	/**
	 * As above, and:
	 * @param varies whether run k reads the problem from problemFile's &lt;name&gt;_k.xml
	 * @param runMore further elements of the run element, e.g. populationFileName
	 */
	public static String run(String problemType, String problemFile, boolean varies, String objectives,
			String solutionRep, Class<?> algorithm, int repeats, int maxEvaluations, String runMore, String more)
			throws IOException {
		String conf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration><problem>"
				+ "<type>" + problemType + "</type><definition varies=\"" + varies + "\">" + problemFile + "</definition>"
				+ "<objectives>" + objectives + "</objectives>"
				+ "<solutionRep>" + solutionRep + "</solutionRep></problem>"
				+ "<run repeats=\"" + repeats + "\"><algorithm>" + algorithm.getName() + "</algorithm>"
				+ "<randomSeedSource>SEQUENTIAL</randomSeedSource><firstRandomSeed>1</firstRandomSeed>" + runMore + "</run>"
				+ String.format(ALGORITHM_PARAMS, maxEvaluations) + more + "</configuration>";
		Files.write(Paths.get("conf.xml"), conf.getBytes(StandardCharsets.UTF_8));
		Main.main(new String[] { "-run", "conf.xml" });
		return results(problemFile, algorithm);
	}

	/** writes a copy of a problem file whose hosts have the given memory each, and returns its name */
	public static String withHostMemory(String problemFile, int mem) throws IOException {
		String xml = new String(Files.readAllBytes(Paths.get(problemFile)), StandardCharsets.UTF_8);
		int hosts = xml.indexOf("<ecu>");
		String name = "M" + mem + problemFile;
		Files.write(Paths.get(name), (xml.substring(0, hosts) + xml.substring(hosts)
				.replaceAll("(?<=name=\"Mem\" type=\"integer\">)\\d+", "" + mem)).getBytes(StandardCharsets.UTF_8));
		return name;
	}

	/** the text of the results file of a run */
	public static String results(String problemFile, Class<?> algorithm) throws IOException {
		String root = problemFile.replaceAll("\\.xml$", "");
		return new String(Files.readAllBytes(Paths.get(root + algorithm.getSimpleName() + "_results.log")),
				StandardCharsets.UTF_8);
	}

	/** the final hypervolume of each run, from a results file */
	public static List<Double> finalHypervolumes(String results) {
		List<Double> lst = new ArrayList<Double>();
		String[] parts = results.split("Final hypervolumes for trials:");
		for (String line : parts[parts.length - 1].trim().split("\\R")) {
			String[] cols = line.trim().split("\\s+");
			if (cols.length == 2) {
				lst.add(Double.parseDouble(cols[1]));
			}
		}
		return lst;
	}
}
