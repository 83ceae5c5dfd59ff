package privodor.util.probability;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import privodor.util.io.XMLParser;
import privodor.util.statistics.ProbabilityDistribution;

public class MonteCarloTest {

	@Test
	public void sampledMeansMatchTheDistributions() {
		// The triangle lies beyond [0,1] and the discrete values are drawn at their own level.
		String[] asDist = {"Normal,10,4", "Beta,2,3", "Triangular,10,20,30", "Discrete,1,0.2,3,0.8", "Exp,0.2"};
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
		UncertaintyHandler.instance().setMCRuns(3);
		try {
			UncertaintyHandler oHandler = new UncertaintyHandler();
			oHandler.ResetRuns();
			int iRuns = 0;
			while (oHandler.hasMoreRuns(null))
				iRuns++;
			assertEquals(3, iRuns);
		} finally {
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
		assertEquals(0.8, oDist.probability(3), 0.0);
		assertEquals(0.2, oDist.cumulative(2), 0.0);
		assertEquals(1.0, oDist.cumulative(5), 0.0);
	}
}
