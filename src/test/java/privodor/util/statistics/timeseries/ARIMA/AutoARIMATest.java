/*
 * Tests AutoARIMA on simulated series. ar2 builds the seeded AR(2) series that the other ARIMA
 * tests also use, times gives consecutive time stamps starting at 1, and trueForecasts applies the
 * true model recursively from the end of a series. The tests cover automatic and fixed orders,
 * additive and level-shift outliers, a differenced series, a search over MA orders, and filling a
 * missing time stamp. Each test calls compute before reading results and forecast before
 * getForecast.
 */
package privodor.util.statistics.timeseries.ARIMA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class AutoARIMATest {

	/**
	 * Series length, shared with ARAutoUnivariateTest through ar2.
	 */
	static final int N = 300;

	/** x(t) = 2 + 0.5 x(t-1) + 0.3 x(t-2) + a(t), a(t) standard normal, after a burn-in. */
	static double[] ar2() {
		// The fixed seed makes every run produce the same series, so the tolerances below stay
		// valid.
		Random random = new Random(42);
		double[] x = new double[N];
		double x1 = 0, x2 = 0;
		// 100 burn-in steps from zero let the series settle near its mean 2/(1 - 0.5 - 0.3) = 10.
		for (int t = -100; t < N; t++) {
			double v = 2 + 0.5 * x1 + 0.3 * x2 + random.nextGaussian();
			x2 = x1;
			x1 = v;
			if (t >= 0)
				x[t] = v;
		}
		return x;
	}

	static int[] times(int n) {
		int[] times = new int[n];
		for (int i = 0; i < n; i++)
			times[i] = i + 1;
		return times;
	}

	/** The forecasts of the true model from the end of x. */
	static double[] trueForecasts(double[] x, int h) {
		double[] f = new double[h];
		for (int l = 0; l < h; l++) {
			// For l = 0 the lags are x[n-1] and x[n-2]; for l = 1 they are f[0] and x[n-1], since
			// x.length - 2 + 1 = n - 1; from l = 2 on both are forecasts.
			double x1 = l >= 1 ? f[l - 1] : x[x.length - 1];
			double x2 = l >= 2 ? f[l - 2] : x[x.length - 2 + l];
			f[l] = 2 + 0.5 * x1 + 0.3 * x2;
		}
		return f;
	}

	@Test
	public void selectsTheOrderAndForecastsAnAR2() throws Exception {
		double[] x = ar2();
		AutoARIMA arima = new AutoARIMA(times(N), x);
		arima.compute(5);
		arima.forecast(4);
		assertArrayEquals(new int[] {2, 0, 1, 0}, arima.getOptimumModelOrder());
		assertArrayEquals(new double[] {0.5, 0.3}, arima.getAR(), 0.06);
		assertArrayEquals(trueForecasts(x, 4), arima.getForecast(), 0.3);
	}

	@Test
	public void fitsAGivenModel() throws Exception {
		double[] x = ar2();
		AutoARIMA arima = new AutoARIMA(times(N), x);
		arima.compute(2, 0, 1, 0);
		arima.forecast(2);
		assertArrayEquals(new double[] {0.5, 0.3}, arima.getAR(), 0.06);
		assertArrayEquals(trueForecasts(x, 2), arima.getForecast(), 0.3);
	}

	@Test
	public void reportsASpikeAsAdditiveOutlier() throws Exception {
		double[] x = ar2();
		// Index 150 carries time 151 because times start at 1, which is the time the outlier check
		// looks for.
		x[150] += 10;
		AutoARIMA arima = new AutoARIMA(times(N), x);
		arima.compute(5);
		boolean found = false;
		for (int[] outlier : arima.getOutlierStatistics())
			found |= outlier[0] == 151 && outlier[1] == AutoARIMA.ADDITIVE;
		assertTrue(found);
		assertArrayEquals(new double[] {0.5, 0.3}, arima.getAR(), 0.06);
		// the outlier-free series has the spike taken out
		assertEquals(x[150] - 10, arima.getOutlierFreeSeries()[150], 1.0);
	}

	@Test
	public void classifiesALevelShiftAndCannotClassifyTheLastValue() throws Exception {
		double[] x = ar2();
		for (int t = 200; t < N; t++)
			x[t] += 10;
		// The last value is raised a second time, and with no value after it its type cannot be
		// told.
		x[N - 1] += 10;
		AutoARIMA arima = new AutoARIMA(times(N), x);
		arima.compute(2, 0, 1, 0);
		boolean shift = false, last = false;
		for (int[] outlier : arima.getOutlierStatistics()) {
			shift |= outlier[0] == 201 && outlier[1] == AutoARIMA.LEVEL_SHIFT;
			last |= outlier[0] == N && outlier[1] == AutoARIMA.UNABLE_TO_IDENTIFY;
		}
		assertTrue(shift);
		assertTrue(last);
		// the same series at times 101 to 400 forecasts the same
		arima.forecast(2);
		int[] later = times(N);
		for (int i = 0; i < N; i++)
			later[i] += 100;
		// Shifting every time by 100 must not change the forecasts, so only the spacing of the
		// times matters.
		AutoARIMA from101 = new AutoARIMA(later, x);
		from101.compute(2, 0, 1, 0);
		from101.forecast(2);
		assertArrayEquals(arima.getForecast(), from101.getForecast(), 1e-9);
	}

	@Test
	public void forecastsADifferencedSeriesFromItsLevel() throws Exception {
		// the differences follow w(t) = 0.2 + 0.5 w(t-1) + a(t)
		Random random = new Random(3);
		double[] y = new double[N];
		double level = 100, w = 0;
		for (int t = 0; t < N; t++) {
			w = 0.2 + 0.5 * w + random.nextGaussian();
			// y accumulates w, so its first differences follow the AR(1) above, and the forecast
			// is the last level plus the predicted difference 0.2 + 0.5 times the last difference.
			level += w;
			y[t] = level;
		}
		AutoARIMA arima = new AutoARIMA(times(N), y);
		arima.compute(1, 0, 1, 1);
		arima.forecast(1);
		assertEquals(0.5, arima.getAR()[0], 0.1);
		double last = y[N - 1] - y[N - 2];
		assertEquals(y[N - 1] + 0.2 + 0.5 * last, arima.getForecast()[0], 0.3);
	}

	@Test
	public void searchesMAOrders() throws Exception {
		// x(t) = 1 + 0.7 x(t-1) + a(t) + 0.4 a(t-1), so theta_1 = -0.4 in x(t) = c + phi x(t-1) - theta a(t-1) + a(t)
		Random random = new Random(7);
		double[] x = new double[N];
		double previous = 0, a1 = 0;
		for (int t = -100; t < N; t++) {
			double a = random.nextGaussian();
			double v = 1 + 0.7 * previous + a + 0.4 * a1;
			a1 = a;
			previous = v;
			if (t >= 0)
				x[t] = v;
		}
		AutoARIMA arima = new AutoARIMA(times(N), x);
		arima.compute(new int[] {1, 2}, new int[] {0, 1});
		assertArrayEquals(new int[] {1, 1, 1, 0}, arima.getOptimumModelOrder());
		assertEquals(0.7, arima.getAR()[0], 0.1);
		assertEquals(-0.4, arima.getMA()[0], 0.1);
	}

	@Test
	public void fillsMissingTimesFromTheARModel() throws Exception {
		double[] x = ar2();
		// time 251 (index 250) is missing
		int[] times = new int[N - 1];
		double[] observed = new double[N - 1];
		// Skips index 250, leaving 299 values with a one-step gap in time between 250 and 252.
		for (int i = 0, j = 0; i < N; i++)
			if (i != 250) {
				times[j] = i + 1;
				observed[j++] = x[i];
			}
		AutoARIMA arima = new AutoARIMA(times, observed);
		arima.compute(5);
		double[] complete = arima.getCompleteTimeSeries();
		// The complete series has all 300 times again, so from index 251 on it holds the observed
		// values unchanged.
		assertEquals(N, complete.length);
		assertEquals(x[251], complete[251], 0);
		// the gap holds the one-step forecast from the values before it
		assertEquals(2 + 0.5 * x[249] + 0.3 * x[248], complete[250], 0.3);
	}
}
