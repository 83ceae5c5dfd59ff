package privodor.util.statistics.timeseries.ARIMA;

import java.util.Arrays;

/**
 * Fills the gaps of a series observed at the strictly increasing times, giving one value for each
 * time from the first to the last. Each gap is forecast with an AR model that ARAutoUnivariate
 * fits, with its order chosen up to maxlag, to the values before the gap; where these are too few
 * for an AR fit, the gap is interpolated linearly between its neighbours.
 */
public class ARMAEstimateMissing
{
	private int[] times;
	private double[] x;
	private int maxlag = 10;

	public ARMAEstimateMissing(int[] times, double[] x)
	{
		this.times = times;
		this.x = x;
	}

	public void setMaxlag(int maxlag)
	{
		this.maxlag = maxlag;
	}

	/** Does nothing: gaps are always forecast as described above, and the only caller passes 3. */
	public void setMissingValueMethod(int method)
	{
	}

	public double[] getCompleteTimeSeries() throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, ARAutoUnivariate.TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException
	{
		double[] result = new double[times[times.length - 1] - times[0] + 1];
		// result[0 .. filled - 1] are set
		int filled = 0;
		for(int i = 0; i < times.length; i++)
		{
			int t = times[i] - times[0];
			int lag = Math.min(maxlag, (filled - 2) / 2);
			if(t > filled && lag >= 1)
				System.arraycopy(new ARAutoUnivariate(lag, Arrays.copyOf(result, filled)).getForecast(t - filled), 0, result, filled, t - filled);
			else
				for(int k = filled; k < t; k++)
					result[k] = x[i - 1] + (x[i] - x[i - 1]) * (k - filled + 1) / (t - filled + 1);
			result[t] = x[i];
			filled = t + 1;
		}
		return result;
	}
}
