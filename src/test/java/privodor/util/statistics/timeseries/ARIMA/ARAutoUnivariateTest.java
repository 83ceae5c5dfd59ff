/*
 * Fits ARAutoUnivariate, with maximum order 5, to the seeded AR(2) series from AutoARIMATest. It
 * checks order selection, coefficients, constant and innovation variance under the default method
 * and under method of moments and maximum likelihood. It also requires maximum likelihood to throw
 * on an explosive series, and a backward origin to turn forecasts into one-step predictions of the
 * last observed values.
 */
package privodor.util.statistics.timeseries.ARIMA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ARAutoUnivariateTest {

	@Test
	public void selectsTheOrderAndForecastsAnAR2() throws Exception {
		double[] x = AutoARIMATest.ar2();
		ARAutoUnivariate ar = new ARAutoUnivariate(5, x);
		ar.compute();
		assertEquals(2, ar.getOrder());
		// Wide tolerances because the estimates come from 300 noisy values.
		assertArrayEquals(new double[] {0.5, 0.3}, ar.getAR(), 0.06);
		assertEquals(1.0, ar.getInnovationVariance(), 0.15);
		assertArrayEquals(AutoARIMATest.trueForecasts(x, 3), ar.getForecast(3), 0.3);
	}

	@Test
	public void everyEstimationMethodFindsTheCoefficients() throws Exception {
		double[] x = AutoARIMATest.ar2();
		for (int method : new int[] {ARAutoUnivariate.METHOD_OF_MOMENTS, ARAutoUnivariate.MAX_LIKELIHOOD}) {
			ARAutoUnivariate ar = new ARAutoUnivariate(5, x);
			ar.setEstimationMethod(method);
			ar.compute();
			assertArrayEquals(new double[] {0.5, 0.3}, ar.getAR(), 0.06);
			// the constant is mean * (1 - 0.5 - 0.3) = 10 * 0.2
			assertEquals(2.0, ar.getConstant(), 0.5);
			assertEquals(1.0, ar.getInnovationVariance(), 0.15);
		}
	}

	@Test(expected = ARMAMaxLikelihood.NonStationaryException.class)
	public void aFailedMaximumLikelihoodFitThrows() throws Exception {
		// the least-squares start of an explosive series is not stationary
		double[] x = new double[50];
		for (int t = 0; t < x.length; t++)
			x[t] = Math.pow(1.1, t) + Math.sin(t);
		ARAutoUnivariate ar = new ARAutoUnivariate(3, x);
		ar.setEstimationMethod(ARAutoUnivariate.MAX_LIKELIHOOD);
		// getAR alone triggers the fit, without compute.
		ar.getAR();
	}

	@Test
	public void backwardOriginForecastsTheLastValuesOneStepAhead() throws Exception {
		double[] x = AutoARIMATest.ar2();
		ARAutoUnivariate ar = new ARAutoUnivariate(5, x);
		// Moving the origin back two values and forecasting one step ahead gives 2 + 1 = 3
		// forecasts: of x[n-2], of x[n-1], and of the first value past the data.
		ar.setBackwardOrigin(2);
		double[] forecast = ar.getForecast(1);
		double c = ar.getConstant();
		double[] phi = ar.getAR();
		int n = x.length;
		assertEquals(3, forecast.length);
		assertEquals(c + phi[0] * x[n - 3] + phi[1] * x[n - 4], forecast[0], 1e-9);
		assertEquals(c + phi[0] * x[n - 2] + phi[1] * x[n - 3], forecast[1], 1e-9);
		assertEquals(c + phi[0] * x[n - 1] + phi[1] * x[n - 2], forecast[2], 1e-9);
		// Residual 1 pairs forecast[1] with x[n-1]; forecast[2] has no observation to compare
		// with.
		assertEquals(x[n - 1] - forecast[1], ar.getResiduals()[1], 1e-9);
		// the one-step interval half-width is 1.96 sigma
		assertEquals(1.959964 * Math.sqrt(ar.getInnovationVariance()), ar.getDeviations()[0], 1e-5);
	}
}
