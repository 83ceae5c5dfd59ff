/*
 * Generates a problem of 3 hosts and 6 components, rebuilds it as a Deployment and runs the
 * feasibility check with standard output captured. It then parses the progress lines that the
 * check prints and tests the last one.
 */
package privodor.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.deployment.Deployment;
import privodor.problem.generators.embeddedSystem;

public class FeasibilityCheckTest {

	@Test(timeout = 60000)
	public void estimatesTheShareOfFeasibleRandomDeployments() {
		EmbeddedSystemProblem generated = embeddedSystem.instance().generateInstance(3, 6, 2, 0);
		EmbeddedSystemProblem problem = new Deployment(generated.getECUs(), generated.getComponents(),
				generated.getNetworkMatrix(), generated.getInteractionsMatrix());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The print stream flushes on each line, and the finally block puts the real output back
		// even if the check throws.
		System.setOut(new PrintStream(out, true));
		try {
			new FeasibilityCheck(problem).checkFeasibility();
		} finally {
			System.setOut(stdout);
		}
		// the last progress line: about 240,000 deployments drawn, a share strictly between 0 and 1
		Matcher m = Pattern.compile("N=(\\d+) Feasible=(\\d+) P=(\\S+) Er=(\\S+)").matcher(out.toString());
		String n = null, feasible = null, p = null;
		// Each match overwrites the previous one, so after the loop the variables hold the last
		// progress line.
		while (m.find()) {
			n = m.group(1);
			feasible = m.group(2);
			p = m.group(3);
		}
		assertEquals("240000", n);
		double share = Double.parseDouble(p);
		// The printed share is expected to be the feasible count divided by 240001, one more than
		// the N printed.
		assertEquals(Integer.parseInt(feasible) / 240001.0, share, 1e-12);
		assertTrue(p, share > 0 && share < 1);
	}
}
