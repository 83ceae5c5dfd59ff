package privodor.problem.deployment.algorithm.sa;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import privodor.TestRuns;
import privodor.algorithm.sa.MOSA;
import privodor.conf.Conf;
import privodor.problem.Host;
import privodor.problem.deployment.Deployment;
import privodor.problem.deployment.solution.ECUBasedDeployment;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;
import privodor.util.io.ProblemXMLParser;

/** MOSA's moves through ECUBasedDepSAOperators */
public class ECUBasedDepSAOperatorsTest {

	/**
	 * a component that may use one host only is not moved, and a component that a move evicts
	 * is not put on a host it may not use: every deployment that the run lists is valid
	 */
	@Test(timeout = 60000)
	public void movesKeepComponentsOnTheirHosts() throws Exception {
		Files.copy(Paths.get(System.getProperty("basedir", "../.."), "src/test/resources/privodor/problem/deployment/annealing.xml"),
				Paths.get("annealing.xml"), StandardCopyOption.REPLACE_EXISTING);
		String results = TestRuns.run("privodor.problem.deployment.Deployment", "annealing.xml",
				TestRuns.RELIABILITY_AND_COST, "privodor.problem.deployment.solution.ECUBasedDeployment", MOSA.class, 1,
				300, "<parameters for=\"privodor.algorithm.sa.MOSA\">"
						+ "<param name=\"samplingThreshold\" type=\"integer\">30</param>"
						+ "<param name=\"additionalSamples\" type=\"integer\">20</param>"
						+ "<param name=\"lengthOfEpoch\" type=\"integer\">10</param>"
						+ "<param name=\"noOfEpoches\" type=\"integer\">10</param>"
						+ "<param name=\"activePeriod\" type=\"double\">0.75</param></parameters>");
		Deployment problem = (Deployment) ProblemXMLParser.loadProblem("annealing.xml", Deployment.class);
		StringBuilder text = null;
		int checked = 0;
		for (String line : results.split("\\R")) {
			if (line.matches("3,4: *"))
				text = new StringBuilder();
			if (text != null && line.contains("ObjectiveValues")) {
				ECUBasedDeployment dep = new ECUBasedDeployment(0, 0);
				dep.initializeFromString(text.toString(), problem);
				assertTrue(text.toString(), problem.validate(dep));
				checked++;
				text = null;
			} else if (text != null)
				text.append(line).append(System.lineSeparator());
		}
		assertTrue(results, checked > 0);
	}

	/** a component that a move to a full host evicts is not put on a host it may not use */
	@Test
	public void evictionsKeepComponentsOnTheirHosts() throws Exception {
		Deployment problem = (Deployment) ProblemXMLParser.loadProblem(Paths.get(System.getProperty("basedir", "../.."),
				"src/test/resources/privodor/problem/deployment/annealing.xml").toString(), Deployment.class);
		for (Host host : problem.getECUs())
			host.getPropertyMap().put("Mem", 20);
		// host 0 is full with components 0 and 1, component 2 is on host 1: a move of component 3 to
		// host 0 or of component 1 to host 1 evicts a component to the mover's host, which it may not use
		ECUBasedDeployment dep = new ECUBasedDeployment(3, 4);
		for (int c = 0; c < 4; c++)
			dep.assignComponent(problem.getComponent(c), Math.max(0, c - 1));
		ECUBasedDepSAOperators operators = new ECUBasedDepSAOperators();
		Conf.instance().random.setSeed(1);
		for (int i = 0; i < 100; i++) {
			try {
				Architecture moved = operators.mutationMove(dep, problem);
				assertTrue(moved.toString(), problem.validate(moved));
			} catch (OutOfOptionsException e) {
				// no move that keeps the deployment valid
			}
		}
	}
}
