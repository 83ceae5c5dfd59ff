/*
 * Checks that Summary treats a weight as a repeat count: the value 1 with weight 2 plus an
 * unweighted 3 must give the same moments and confidence intervals as the data 1, 1, 3, both
 * through update and through the static methods that take parallel value and weight arrays.
 */
package privodor.util.statistics.timeseries.ARIMA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SummaryTest {

	@Test
	public void aWeightCountsAsThatManyValues() {
		// 1 with weight 2, then 3 unweighted, is the data 1, 1, 3
		double[] data = {1, 1, 3};
		Summary weighted = new Summary(), plain = new Summary();
		weighted.update(1, 2);
		weighted.update(3);
		plain.update(data);
		assertEquals(plain.getMean(), weighted.getMean(), 1e-12);
		// The mean is 5/3 and the squared deviations are 4/9 + 4/9 + 16/9 = 24/9, which divided by
		// the count 3 gives 8/9.
		assertEquals(8.0 / 9, weighted.getVariance(), 1e-12);
		assertArrayEquals(new double[] {plain.getSampleVariance(), plain.getSkewness(), plain.getKurtosis()},
				new double[] {weighted.getSampleVariance(), weighted.getSkewness(), weighted.getKurtosis()}, 1e-12);
		assertArrayEquals(plain.confidenceMean(0.95), weighted.confidenceMean(0.95), 1e-12);
		assertArrayEquals(plain.confidenceVariance(0.95), weighted.confidenceVariance(0.95), 1e-12);
		// the same data through the static methods
		double[] values = {1, 3}, weights = {2, 1};
		assertArrayEquals(
				new double[] {Summary.variance(data), Summary.sampleVariance(data), Summary.skewness(data), Summary.kurtosis(data)},
				new double[] {Summary.variance(values, weights), Summary.sampleVariance(values, weights),
						Summary.skewness(values, weights), Summary.kurtosis(values, weights)}, 1e-12);
	}
}
