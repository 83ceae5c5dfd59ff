/*
 * Fits LinearRegression, with the intercept flag set, to six fixed observations of two predictors,
 * adding the rows one at a time with update. One test repeats the first predictor and expects the
 * repeat to get a zero coefficient and to leave every leverage unchanged. The other expects case
 * statistics read partway through to follow the rows added afterwards.
 */
package privodor.util.statistics.timeseries.ARIMA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinearRegressionTest {

	static final double[][] X = {{1, 2}, {2, 1}, {3, 5}, {4, 3}, {5, 8}, {6, 2}};
	static final double[] Y = {3, 5, 9, 8, 14, 10};

	static LinearRegression fit(double[][] x, int rows) {
		// With the intercept the coefficient vector leads with it, so the full fit has three
		// coefficients and the repeated design four.
		LinearRegression regression = new LinearRegression(x[0].length, true);
		for (int i = 0; i < rows; i++)
			regression.update(x[i], Y[i]);
		return regression;
	}

	@Test
	public void aRepeatedPredictorGetsNoCoefficientAndChangesNoLeverage() {
		// the first predictor twice, before the second
		double[][] repeated = new double[X.length][];
		for (int i = 0; i < X.length; i++)
			repeated[i] = new double[] {X[i][0], X[i][0], X[i][1]};
		LinearRegression full = fit(X, X.length), deficient = fit(repeated, X.length);
		double[] b = full.getCoefficients();
		// The repeated column, at index 2, gets 0, and all other coefficients match the full fit.
		assertArrayEquals(new double[] {b[0], b[1], 0, b[2]}, deficient.getCoefficients(), 1e-9);
		double sum = 0;
		for (int i = 0; i < X.length; i++) {
			double leverage = full.getCaseStatistics(X[i], Y[i]).getLeverage();
			assertEquals(leverage, deficient.getCaseStatistics(repeated[i], Y[i]).getLeverage(), 1e-9);
			sum += leverage;
		}
		// the leverages add up to the number of coefficients
		assertEquals(3, sum, 1e-9);
	}

	@Test
	public void caseStatisticsFollowLaterObservations() {
		LinearRegression regression = fit(X, 4);
		// Reads the statistics after four rows, so any result kept from this call would be stale
		// once the last two rows arrive.
		regression.getCaseStatistics(X[0], Y[0]).getCaseStatistics();
		for (int i = 4; i < X.length; i++)
			regression.update(X[i], Y[i]);
		assertArrayEquals(fit(X, X.length).getCaseStatistics(X[0], Y[0]).getCaseStatistics(),
				regression.getCaseStatistics(X[0], Y[0]).getCaseStatistics(), 1e-9);
	}
}
