package privodor.util.statistics.timeseries.ARIMA;

import org.apache.commons.math3.special.Gamma;

/**
 * Special functions for AutoARIMA's binomial coefficients.
 */
public class Sfun
{
	/**
	 * Returns the correction term of Stirling's formula, ln Gamma(x) - [(x - 1/2) ln x - x +
	 * ln(2 pi)/2], which is about 1/(12x) for large x.
	 */
	public static double r9lgmc(double x)
	{
		return Gamma.logGamma(x) - ((x - 0.5D) * Math.log(x) - x + 0.5D * Math.log(2D * Math.PI));
	}
}
