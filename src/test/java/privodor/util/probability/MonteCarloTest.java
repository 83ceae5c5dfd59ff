/*
 * Checks the probability helpers. Each distribution parsed from its string form is sampled 20000
 * times and must average near its analytical mean. A run count set on the UncertaintyHandler
 * singleton must govern a newly constructed handler. A normal estimate at zero or slightly
 * negative variance must return the mean. Discrete, triangular and shifted beta densities and
 * cumulatives are checked at interior and end points. MyStatistics must build distributions from
 * its kept values and merge every counted value.
 */
package privodor.util.probability;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import privodor.util.io.XMLParser;
import privodor.util.statistics.ProbabilityDistribution;

public class MonteCarloTest {

	@Test
	public void sampledMeansMatchTheDistributions() {
		// The triangle lies beyond [0,1] and the discrete values are drawn at their own level.
		String[] asDist = {"Normal,10,4", "Beta,2,3", "Triangular,10,20,30", "Discrete,1,0.2,3,0.8", "Exp,0.2"};
		// Tolerances follow asDist in order and grow with the spread, for example 0.2 for the
		// triangle on [10,30] with mean 20.
		double[] adTolerance = {0.1, 0.01, 0.2, 0.05, 0.01};
		MonteCarlo oMC = new MonteCarlo();
		for (int i = 0; i < asDist.length; i++) {
			ProbabilityDistribution oDist = XMLParser.parseProbabilityDistribution(asDist[i]);
			MyStatistics oStat = new MyStatistics();
			for (int j = 0; j < 20000; j++)
				oStat.update(oMC.Sample(oDist), false);
			assertEquals(asDist[i], Distribution.getAnalyticalMean(oDist), oStat.getMean(), adTolerance[i]);
		}
	}

	@Test
	public void runCountSetOnTheInstanceReachesEveryHandler() {
		// Set on the singleton, not on the handler built below; that handler must still run
		// exactly this many times.
		UncertaintyHandler.instance().setMCRuns(3);
		try {
			UncertaintyHandler oHandler = new UncertaintyHandler();
			oHandler.ResetRuns();
			int iRuns = 0;
			// After ResetRuns each true answer stands for one run, so the loop counts the runs.
			while (oHandler.hasMoreRuns(null))
				iRuns++;
			assertEquals(3, iRuns);
		} finally {
			// Restored in finally so that later tests see 100 runs even if the assertion fails.
			UncertaintyHandler.instance().setMCRuns(100);
		}
	}

	@Test
	public void zeroVarianceGivesTheMeanAsNormalEstimate() {
		// All Monte Carlo samples equal: the variance is 0, or slightly below from rounding.
		assertEquals(0.9, Distribution.getNormalEstimate(0.9, 0.0, 0.95), 0.0);
		assertEquals(0.9, Distribution.getNormalEstimate(0.9, -1e-18, 0.95), 0.0);
	}

	@Test
	public void discreteDistributionGivesTheProbabilityOfEachValue() {
		DiscreteDistribution oDist = new DiscreteDistribution(new double[] {1, 0.2, 3, 0.8});
		// Values 1 and 3 with probabilities 0.2 and 0.8: the cumulative is 0.2 at 1, stays 0.2
		// between the values at 2, and is 1 past the largest value at 5.
		assertEquals(0.8, oDist.probability(3), 0.0);
		assertEquals(0.2, oDist.cumulative(1), 0.0);
		assertEquals(0.2, oDist.cumulative(2), 0.0);
		assertEquals(1.0, oDist.cumulative(5), 0.0);
	}

	@Test
	public void triangleWithItsPeakAtAnEnd() {
		TriangularDistribution oStart = new TriangularDistribution(0, 0, 1), oEnd = new TriangularDistribution(0, 1, 1);
		// With the peak at the lower end the density there is 2/(1-0) = 2 and the cumulative is
		// 1-(1-x)^2, so 1-0.9^2 = 0.19 inverts to 0.1.
		assertEquals(2.0, oStart.probability(0), 0.0);
		assertEquals(0.0, oStart.cumulative(0), 0.0);
		assertEquals(0.1, oStart.inverse(0.19), 1e-9); // a sample: cumulative(0) was NaN, so the solver threw
		// Mirrored: the cumulative is x^2, giving density 2 and cumulative 1 at the peak 1.
		assertEquals(2.0, oEnd.probability(1), 0.0);
		assertEquals(1.0, oEnd.cumulative(1), 0.0);
		TriangularDistribution oPoint = new TriangularDistribution(2, 2, 2); // peak at both ends
		assertEquals(1.0, oPoint.cumulative(2), 0.0);
		// A triangle of zero width puts all its mass at 2, so every quantile is 2.
		assertEquals(2.0, oPoint.inverse(0.5), 0.0); // a sample: the solver threw on the interval [2,2]
	}

	@Test
	public void shiftedBetaOverItsRange() {
		// Beta(2,1) stretched over [10,20]: at 15 the standard density 2*0.5 = 1 is divided by the
		// width 10, giving 0.1.
		ShiftedBetaDistribution oDist = new ShiftedBetaDistribution(10, 20, 2, 1); // density 2x on [0,1]
		assertEquals(0.0, oDist.cumulative(5), 0.0);
		assertEquals(1.0, oDist.cumulative(25), 0.0);
		assertEquals(0.1, oDist.probability(15), 1e-12);
		// Below the range the density is 0 even for a shape parameter under 1.
		assertEquals(0.0, new ShiftedBetaDistribution(10, 20, 0.5, 2).probability(5), 0.0);
	}

	@Test
	public void distributionsOfTheKeptValuesAndMergeOfAll() {
		MyStatistics oStat = new MyStatistics();
		// Eleven values, 0 to 10, are kept, so the fractions below have denominator 11.
		for (int i = 0; i <= 10; i++)
			oStat.update(i, true);
		oStat.update(20, false); // counted, not kept
		Map<Double, Double> mapCum = oStat.getCumulativeDistribution(5);
		assertEquals(3 / 11.0, mapCum.get(2.0), 1e-12);
		assertEquals(1.0, mapCum.get(10.0), 1e-12);
		assertEquals(3 / 11.0, oStat.getFreqDistribution(5).get(1.0), 1e-12);
		MyStatistics oMerged = new MyStatistics();
		oMerged.update(oStat);
		// The merge takes every counted value, 12 with the unkept 20, which is also the maximum.
		assertEquals(12, oMerged.getCount());
		assertEquals(20.0, oMerged.getMaximum(), 0.0);
		assertEquals(oStat.getMean(), oMerged.getMean(), 1e-12);
	}
}
