package privodor.util.statistics;

/**
 * Exponentially weighted moving average of a series: S(0) = x(0) and
 * S(t) = lambda*x(t) + (1-lambda)*S(t-1), lambda being the weight of the newest value.
 */
public class EWMA {
	private double[] ad_Series;
	private double d_Lambda;

	public EWMA(double[] adSeries, double dLambda) {
		ad_Series = adSeries;
		d_Lambda = dLambda;
	}

	/** The last smoothed value, which forecasts the next one; 0 for an empty series. */
	public double getNextPrediction() {
		if (ad_Series.length == 0)
			return 0;
		double dS = ad_Series[0];
		for (int i = 1; i < ad_Series.length; i++)
			dS = d_Lambda * ad_Series[i] + (1 - d_Lambda) * dS;
		return dS;
	}
}
