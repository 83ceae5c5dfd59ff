/*
 * Builds DTMCs of N states with transition probabilities drawn from a beta, a triangular and a
 * random discrete distribution, and checks what DTMCKubat and DTMCCheung80 compute against the
 * state where runs end and against a random walk. The last test checks that normal distributions
 * from RandomUtils put almost no mass below zero and tests SlidingWindow's relative error.
 */
package privodor.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import privodor.util.matrix.Matrix;
import privodor.util.probability.TriangularDistribution;
import privodor.util.statistics.BetaDistribution;
import privodor.util.statistics.NormalDistribution;
import privodor.util.statistics.ProbabilityDistribution;

/** DTMCs of 8 states whose transition probabilities are drawn from three distributions */
public class DTMCExperimentsTest {

	private static final int N = 8;

	private static ProbabilityDistribution[] distributions() {
		// The random discrete distribution spans 0.1 to 1.0.
		return new ProbabilityDistribution[] { new BetaDistribution(2, 10), new TriangularDistribution(0.2, 0.5, 0.9),
				new RandomUtils().getRandomDiscretePDF(0.1, 1.0) };
	}

	/** the state without outgoing links, where every run ends */
	private static int exitState(Matrix p) {
		for (int i = 0; i < N; i++)
			if (p.getMatrix(i, i, 0, N - 1).normInf() == 0)
				return i;
		return -1;
	}

	@Test
	public void kubatVisitsTheExitStateOncePerRun() {
		DTMCKubat dtmc = new DTMCKubat(N, distributions());
		double[] reliabilities = new double[N];
		Arrays.fill(reliabilities, 1.0);
		// All states get reliability 1 except the exit state, which gets 0.5, so the result is 0.5
		// only if the exit state is counted exactly once.
		reliabilities[exitState(dtmc.resetToMeans())] = 0.5;
		// whatever the start and the transition probabilities, the exit state is visited once
		assertEquals(0.5, dtmc.Compute(reliabilities), 1e-9);
		// Draws new transition probabilities; the result must not change.
		dtmc.getRandom();
		assertEquals(0.5, dtmc.Compute(reliabilities), 1e-9);
	}

	@Test
	public void cheungGivesTheExpectedVisitsOfTheLastStateFromTheFirst() {
		DTMCCheung80 dtmc = new DTMCCheung80(N, distributions());
		Matrix p = dtmc.getRandom();
		double drawn = dtmc.getDelta(0);
		// Each "(i,j)" cell listed for parameter 0 must hold exactly the value drawn for that
		// parameter.
		Matcher cells = Pattern.compile("\\((\\d+),(\\d+)\\)").matcher(dtmc.getSubscribersList(0));
		while (cells.find())
			assertEquals(drawn, p.get(Integer.parseInt(cells.group(1)), Integer.parseInt(cells.group(2))), 0.0);
		// walk the chain from state 0 until the exit, with the row-normalised probabilities
		Random random = new Random(1);
		int visits = 0, walks = 20000;
		for (int walk = 0; walk < walks; walk++)
			for (int state = 0; state >= 0;) {
				if (state == N - 1)
					visits++;
				// For a non-negative row the infinity norm is the row sum, so scaling u by it
				// normalises the row; the exit row sums to 0, so u is 0, no next state is chosen
				// and the walk ends with -1.
				double u = random.nextDouble() * p.getMatrix(state, state, 0, N - 1).normInf();
				int next = -1;
				for (int j = 0; j < N && next < 0 && u > 0; j++)
					if ((u -= p.get(state, j)) < 0)
						next = j;
				state = next;
			}
		// The average count of visits to state N - 1 over 20000 walks estimates the expected
		// visits that Compute returns.
		assertEquals((double) visits / walks, dtmc.Compute(), 0.1);
		dtmc.resetToMeans();
		// After resetToMeans the computed value equals the point estimate exactly.
		assertEquals(dtmc.getPointEstimate(), dtmc.Compute(), 0.0);
	}

	@Test
	public void randomNormalsLieAboveZeroAndWindowsOfEqualValuesHaveNoError() {
		RandomUtils random = new RandomUtils();
		for (int i = 0; i < 300; i++) {
			ProbabilityDistribution pdf = random.getRandomPDF();
			if (pdf instanceof NormalDistribution)
				assertTrue(pdf.toString(), pdf.cumulative(0) < 1e-4);
		}
		SlidingWindow window = new SlidingWindow(3);
		for (int i = 0; i < 4; i++)
			window.add(0.1);
		// Four equal values leave three equal values in the window, so the standard deviation and
		// the error are zero.
		assertEquals(0.0, window.getRelativeError(), 0.0);
		window.add(0.3);
		// {0.1, 0.3, 0.1}: 3.92 * SD / (sqrt(3) * mean) with mean 1/6 and SD 0.0942809
		assertEquals(1.2802666, window.getRelativeError(), 1e-6);
	}
}
