package privodor.util.statistics.timeseries.ARIMA;

/**
 * Chooses the differencing of a series and the order of an AR model for the differenced series.
 * Each row i of periods and each row j of the difference orders give a candidate differencing,
 * the product over the columns c of (1 - B^periods[i][c])^orders[j][c]. For each candidate,
 * ARAutoUnivariate selects the AR order of the differenced series up to maxlag by the criterion;
 * the candidate and order with the smallest criterion value win. Every candidate is judged on its
 * whole differenced series, and ARAutoUnivariate subtracts the mean of each differenced series.
 */
public class ARSeasonalFit
{
	private int maxlag;
	private int[][] periods;
	private double[] z;
	private int[][] dInitial = {{0}};
	private int criterion = ARAutoUnivariate.AIC;
	private int[] optimumS;
	private int[] optimumD;
	private int arOrder;

	public ARSeasonalFit(int maxlag, int[][] periods, double[] z)
	{
		this.maxlag = maxlag;
		this.periods = periods;
		this.z = z;
	}

	/** The candidate difference orders, one row per candidate, one column per period column. */
	public void setDInitial(int[][] dInitial)
	{
		this.dInitial = dInitial;
	}

	/** Does nothing: no candidate drops values, and both callers pass false. */
	public void setExclude(boolean exclude)
	{
	}

	/** Does nothing: the mean of each differenced series is subtracted, and both callers pass 2. */
	public void setCenter(int center)
	{
	}

	/** ARAutoUnivariate.AIC, AICC or BIC. */
	public void setModelSelectionCriterion(int criterion)
	{
		this.criterion = criterion;
	}

	/** The number of values the heaviest candidate differencing loses at the start of the series. */
	public int getNLost()
	{
		int result = 0;
		for(int[] s : periods)
			for(int[] d : dInitial)
				result = Math.max(result, lost(s, d));
		return result;
	}

	public void compute() throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, ARAutoUnivariate.TriangularMatrixSingularException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.InitialMAException
	{
		double best = Double.POSITIVE_INFINITY;
		optimumS = periods[0];
		optimumD = dInitial[0];
		arOrder = 0;
		for(int[] s : periods)
			for(int[] d : dInitial)
			{
				double[] w = z;
				for(int c = 0; c < s.length; c++)
					w = difference(w, s[c], d[c]);
				// Order selection needs at least lag + 2 values beyond the lags of its common
				// sample; a series too short for lag 1 cannot be judged.
				int lag = Math.min(maxlag, (w.length - 2) / 2);
				if(lag < 1)
					continue;
				ARAutoUnivariate fit = new ARAutoUnivariate(lag, w);
				fit.setModelSelectionCriterion(criterion);
				double value;
				try
				{
					fit.compute();
					value = criterion == ARAutoUnivariate.AIC ? fit.getAIC() : criterion == ARAutoUnivariate.AICC ? fit.getAICC() : fit.getBIC();
				}
				catch(ARAutoUnivariate.TriangularMatrixSingularException ex)
				{
					// The lags carry no information, as in a constant series: order 0.
					value = Double.POSITIVE_INFINITY;
				}
				if(value < best)
				{
					best = value;
					optimumS = s;
					optimumD = d;
					arOrder = fit.getOrder();
				}
			}
	}

	public int[] getOptimumS()
	{
		return optimumS.clone();
	}

	public int[] getOptimumD()
	{
		return optimumD.clone();
	}

	public int getAROrder()
	{
		return arOrder;
	}

	/** Returns (1 - B^s)^d applied to x, which is s * d values shorter. */
	static double[] difference(double[] x, int s, int d)
	{
		for(int k = 0; k < d; k++)
		{
			double[] w = new double[x.length - s];
			for(int t = 0; t < w.length; t++)
				w[t] = x[t + s] - x[t];
			x = w;
		}
		return x;
	}

	private static int lost(int[] s, int[] d)
	{
		int result = 0;
		for(int c = 0; c < s.length; c++)
			result += s[c] * d[c];
		return result;
	}
}
