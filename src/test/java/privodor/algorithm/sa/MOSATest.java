package privodor.algorithm.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import privodor.TestRuns;

public class MOSATest {

	@Test
	public void runAnnealsDeployments() throws Exception {
		String problem = TestRuns.generate(4, 10, 2, 0);
		String results = TestRuns.run("privodor.problem.deployment.Deployment", problem,
				"<objective name=\"ReliabilityEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"1\"/>"
						+ "<objective name=\"ComOHEvaluator\" active=\"true\" minvalue=\"0\" maxvalue=\"100000\"/>",
				"privodor.problem.deployment.solution.ECUBasedDeployment", MOSA.class, 2, 300,
				"<parameters for=\"privodor.algorithm.sa.MOSA\">"
						+ "<param name=\"samplingThreshold\" type=\"integer\">30</param>"
						+ "<param name=\"additionalSamples\" type=\"integer\">20</param>"
						+ "<param name=\"lengthOfEpoch\" type=\"integer\">10</param>"
						+ "<param name=\"noOfEpoches\" type=\"integer\">10</param>"
						+ "<param name=\"activePeriod\" type=\"double\">0.75</param></parameters>");
		List<Double> hypervolumes = TestRuns.finalHypervolumes(results);
		assertEquals(2, hypervolumes.size());
		assertTrue(hypervolumes.get(0) > 0 && hypervolumes.get(1) > 0);
		assertTrue(results.contains("ObjectiveValues"));
	}
}
