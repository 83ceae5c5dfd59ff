/*
 * Fits a seasonally differenced AR/MA model with outlier detection to a series observed at integer
 * times, then forecasts from it. The constructor stores the series and sizes every result array by
 * the span from the first to the last time. Each of the three compute overloads runs
 * l_auto_arima_driver, which fills gaps, fits through ARMAOutlierIdentification and writes results
 * back through single-element and preallocated arrays; it then copies them into the fields the
 * getters read. forecast must come after a compute, because it reads that fitted state to build
 * psi weights, forecasts and interval half-widths for the forecast getters. Setters for
 * tolerances, periods, orders and criterion affect only the next compute, and setConfidence only
 * the next forecast.
 */
package privodor.util.statistics.timeseries.ARIMA;

import java.io.Serializable;

public class AutoARIMA
implements Serializable, Cloneable {	
	private static final long serialVersionUID = -4350310585155725070L;
	/**
	 * Outlier type codes, read from column 1 of each outlier statistics row by the forecast
	 * driver; ADDITIVE has no branch there, so it adds nothing to a forecast.
	 */
	public static final int INNOVATIONAL = 0; 
	public static final int ADDITIVE = 1;  
	public static final int LEVEL_SHIFT = 2; 
	public static final int TEMPORARY_CHANGE = 3; 
	public static final int UNABLE_TO_IDENTIFY = 4; 
	/**
	 * Model selection codes held in l_infoCriterion; the grid search compares only the criterion
	 * that matches this code.
	 */
	public static final int AIC = 0; 
	public static final int AICC = 1; 
	public static final int BIC = 2; 
	/**
	 * isComputed is set at the end of each compute overload and isForecasted at the end of
	 * forecast; the getters test these flags before reading results.
	 */
	private boolean isComputed; 
	private boolean isForecasted; 
	private int n_obs; 
   
	/**
	 * res_sigma and the other single-element arrays (num_outliers, l_aic, l_aicc, l_bic) are
	 * passed into the driver so it can write scalar results back through element 0.
	 */
	private double res_sigma[];
	/**
	 * Length nObsActual, filled by the driver from the chosen fit; forecast reads both the
	 * residuals and the outlier-free series.
	 */
	private double res_series[];
	private double out_free_series[];
	/**
	 * One row per outlier: column 0 is the time on the caller's scale and column 1 the type code;
	 * omega holds the matching weight at the same index.
	 */
	private int outlier_stat[][];
	private double omega[];
	private int num_outliers[];
	private double l_delta;
	private double l_critical;
	private double l_epsilon;
	private double l_relativeError;
	private double l_confidence;
	private double l_aic[];
	private double l_aicc[];
	private double l_bic[];
	/**
	 * Constant at index 0, then p AR coefficients, then q MA coefficients, where p and q are
	 * optimumModel[0] and optimumModel[1].
	 */
	private double l_parameters[];
	/**
	 * Filled by forecast from columns 0, 1 and 2 of the tables built by the forecast driver.
	 */
	private double l_outfree_forecast[];
	private double l_outlier_forecast[];
	private double l_psi_weights[];
	private double l_dev[];
	/**
	 * nObs counts the supplied observations and nObsActual the span of times, first to last
	 * inclusive, which sets the length of every series result.
	 */
	private int nObs;
	private int nObsActual;
	private int l_maxARLag;
	private int l_infoCriterion;
	/**
	 * Each has shape [k][1] and is handed to ARSeasonalFit as the candidate periods and difference
	 * orders; the defaults are one period of 1 and one difference order of 0.
	 */
	private int l_periods[][];
	private int l_orders[][];
	/**
	 * Holds {p, q, s, d}: AR order, MA order, period and difference order, in the layout that
	 * compute(p, q, s, d) writes; it starts as {0, 0, 1, 0}.
	 */
	private int optimumModel[];
	private double l_gapFreeSeries[];
	private int l_completeTimes[];
	private double l_x[];
	private int l_times[];
	/**
	 * Zero-length results shared by all instances when there are no outliers or no coefficients of
	 * a kind.
	 */
	private static final int EMPTY_INTEGER_ARRAY[][] = new int[0][0];
	private static final double EMPTY_DOUBLE_VECTOR[] = new double[0];
	/**
	 * Thrown by the driver when no candidate pair in the grid search gives an accepted fit.
	 */
	public static class NoAcceptableModelFoundException extends Exception
	{         
		public NoAcceptableModelFoundException(String message)
		{
			super(message);
		} 
		 
		public NoAcceptableModelFoundException(String message, Object args[])
		{
			super(message + args);
		} 
	} 

	/**
	 * itimes are integer times matching x one to one; gaps between them are filled later. For
	 * times {1, 2, 5}, nObs is 3 and nObsActual is 5, so every series array has length 5.
	 */
	public AutoARIMA(int itimes[], double x[])
	{
		optimumModel = new int[4];
		l_orders = new int[1][1];
		l_periods = new int[1][1];
		num_outliers = new int[1];
		nObs = itimes.length;
		if(x.length != nObs)
			System.out.println("Error: x " + x.length + " times " + itimes.length);
		nObsActual = (itimes[nObs - 1] - itimes[0]) + 1;
		if(nObs < 2)
			System.out.println("Error: x.length" + x.length + "1");
		for(int i = 1; i < nObs; i++)
			if(itimes[i] <= itimes[i - 1])
				System.out.println(i + itimes[i - 1] + (i + 1) + itimes[i]);

		out_free_series = new double[nObsActual];
		res_series = new double[nObsActual];
		l_gapFreeSeries = new double[nObsActual];
		l_completeTimes = new int[nObsActual];
		res_sigma = new double[1];
		l_aic = new double[1];
		l_aicc = new double[1];
		l_bic = new double[1];
		// x and itimes are kept by reference; the driver and the forecast driver read them again
		// later.
		l_x = x;
		l_times = itimes;
		optimumModel[0] = 0;
		optimumModel[1] = 0;
		optimumModel[2] = 1;
		optimumModel[3] = 0;
		num_outliers[0] = 0;
		l_orders[0][0] = 0;
		l_periods[0][0] = 1;
		l_aic[0] = Double.POSITIVE_INFINITY;
		l_aicc[0] = Double.POSITIVE_INFINITY;
		l_bic[0] = Double.POSITIVE_INFINITY;
		isComputed = false;
		isForecasted = false;
		l_delta = 0.7D;
		l_critical = 3D;
		l_epsilon = 0.001D;
		l_relativeError = 2.220446049250313E-12D;
		// l_confidence is kept as a percentage; setConfidence multiplies its fraction argument by
		// 100 to match.
		l_confidence = 95D;
		l_maxARLag = 10;
		l_infoCriterion = AIC;
	} 

	/**
	 * Method 1: an ARSeasonalFit with at most maxlag AR lags picks the AR order, the period and
	 * the difference order, and q is fixed at 0. This overload uses its argument instead of
	 * l_maxARLag, and params has room for the constant plus maxlag AR coefficients.
	 */
	public final void compute(int maxlag)
	throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, ARAutoUnivariate.TriangularMatrixSingularException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.InitialMAException, SingularMatrixException, NoAcceptableModelFoundException, Cholesky.NotSPDException, ZeroPolynomial.DidNotConvergeException
	{
		byte method = 1;
		int arOrders[] = new int[0];
		int maOrders[] = new int[0];
		if(maxlag < 1 || maxlag >= nObsActual)
		{
			Object args[] = {
					"maxlag", maxlag, "1", nObsActual - 1
			};
			System.out.println("GreaterEqual" + args);
		}
		int p = maxlag;
		int q = 0;
		double params[] = new double[1 + p + q];
		int n = nObsActual;
		// stats and weights get one slot per time point, so the driver can copy as many outliers
		// as it finds without resizing.
		int stats[][] = new int[n][2];
		double weights[] = new double[n];
		num_outliers[0] = 0;
		l_auto_arima_driver(n, l_x, l_times, method, maxlag, optimumModel, l_delta, l_critical, l_epsilon, res_sigma, num_outliers, stats, params, l_aic, l_aicc, l_bic, res_series, weights, out_free_series, l_gapFreeSeries, l_completeTimes, arOrders, maOrders, l_periods, l_orders, l_infoCriterion, l_relativeError);
		int optP = optimumModel[0];
		int optQ = optimumModel[1];
		// Only the first 1 + p + q entries of params belong to the chosen model. Copying them into
		// fresh fields keeps the getters independent of these locals.
		l_parameters = new double[1 + optP + optQ];
		if(num_outliers[0] > 0)
		{
			omega = new double[num_outliers[0]];
			outlier_stat = new int[num_outliers[0]][2];
		} else
		{
			omega = EMPTY_DOUBLE_VECTOR;
			outlier_stat = EMPTY_INTEGER_ARRAY;
		}
		// With zero outliers this copies nothing into the shared empty arrays.
		System.arraycopy(weights, 0, omega, 0, num_outliers[0]);
		for(int i = 0; i < num_outliers[0]; i++)
			System.arraycopy(stats[i], 0, outlier_stat[i], 0, 2);

		System.arraycopy(params, 0, l_parameters, 0, 1 + optP + optQ);
		isComputed = true;
	} 

	/**
	 * Method 2: every pairing of an entry of arOrders with an entry of maOrders is fitted, and the
	 * best one by l_infoCriterion is kept. For example, arOrders {1, 2} and maOrders {0, 1} give
	 * four fits.
	 */
	public final void compute(int arOrders[], int maOrders[])
	throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, ARAutoUnivariate.TriangularMatrixSingularException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.InitialMAException, SingularMatrixException, NoAcceptableModelFoundException, Cholesky.NotSPDException, ZeroPolynomial.DidNotConvergeException
	{
		byte method = 2;
		int nAr = arOrders.length;
		if(nAr == 0)
		{
			Object args[] = {
					"arOrders.length", 0
			};
			System.out.println("NotPositive" + args);
		}
		int nMa = maOrders.length;
		if(nMa == 0)
		{
			Object args[] = {
					"maOrders.length", 0
			};
			System.out.println("NotPositive" + args);
		}
		for(int i = 0; i < nAr; i++)
			if(arOrders[i] < 0)
			{
				Object args[] = {
						"arOrders[" + i + "]", arOrders[i]
				};
				System.out.println("Negative" + args);
			}

		for(int i = 0; i < nMa; i++)
			if(maOrders[i] < 0)
			{
				Object args[] = {
						"maOrders[" + i + "]", maOrders[i]
				};
				System.out.println("Negative" + args);
			}

		// The code subtracts 1 from the iimax result, treating it as a 1-based position. The
		// largest orders size params, so any candidate's coefficients fit.
		int index = BLAS.iimax(nAr, arOrders, 0, 1) - 1;
		int maxP = arOrders[index];
		index = BLAS.iimax(nMa, maOrders, 0, 1) - 1;
		int maxQ = maOrders[index];
		double params[] = new double[1 + maxP + maxQ];
		int n = nObsActual;
		int stats[][] = new int[n][2];
		double weights[] = new double[n];
		num_outliers[0] = 0;
		// l_maxARLag bounds the seasonal AR fit that picks the period and difference order when
		// more than one is supplied.
		l_auto_arima_driver(n, l_x, l_times, method, l_maxARLag, optimumModel, l_delta, l_critical, l_epsilon, res_sigma, num_outliers, stats, params, l_aic, l_aicc, l_bic, res_series, weights, out_free_series, l_gapFreeSeries, l_completeTimes, arOrders, maOrders, l_periods, l_orders, l_infoCriterion, l_relativeError);
		int optP = optimumModel[0];
		int optQ = optimumModel[1];
		l_parameters = new double[1 + optP + optQ];
		if(num_outliers[0] > 0)
		{
			omega = new double[num_outliers[0]];
			outlier_stat = new int[num_outliers[0]][2];
		} else
		{
			omega = EMPTY_DOUBLE_VECTOR;
			outlier_stat = EMPTY_INTEGER_ARRAY;
		}
		System.arraycopy(weights, 0, omega, 0, num_outliers[0]);
		for(int i = 0; i < num_outliers[0]; i++)
			System.arraycopy(stats[i], 0, outlier_stat[i], 0, 2);

		System.arraycopy(params, 0, l_parameters, 0, 1 + optP + optQ);
		isComputed = true;
	} 

	/**
	 * Method 3: the caller fixes all four orders, which are written into optimumModel before the
	 * driver reads them as the model to fit.
	 */
	public final void compute(int p, int q, int s, int d)
	throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, ARAutoUnivariate.TriangularMatrixSingularException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.InitialMAException, SingularMatrixException, NoAcceptableModelFoundException, Cholesky.NotSPDException, ZeroPolynomial.DidNotConvergeException
	{
		byte method = 3;
		int arOrders[] = new int[0];
		int maOrders[] = new int[0];
		if(p < 0)
		{
			Object args[] = {
					"p", p
			};
			System.out.println("Negative" + args);
		}
		if(q < 0)
		{
			Object args[] = {
					"q", q
			};
			System.out.println("Negative" + args);
		}
		if(s < 1)
		{
			Object args[] = {
					"s", s
			};
			System.out.println("NotPositive" + args);
		}
		if(d < 0)
		{
			Object args[] = {
					"d", d
			};
			System.out.println("Negative" + args);
		}
		double params[] = new double[1 + p + q];
		int n = nObsActual;
		int stats[][] = new int[n][2];
		double weights[] = new double[n];
		num_outliers[0] = 0;
		optimumModel[0] = p;
		optimumModel[1] = q;
		optimumModel[2] = s;
		optimumModel[3] = d;
		l_auto_arima_driver(n, l_x, l_times, method, l_maxARLag, optimumModel, l_delta, l_critical, l_epsilon, res_sigma, num_outliers, stats, params, l_aic, l_aicc, l_bic, res_series, weights, out_free_series, l_gapFreeSeries, l_completeTimes, arOrders, maOrders, l_periods, l_orders, l_infoCriterion, l_relativeError);
		// Sized from the arguments, which match optimumModel[0] and optimumModel[1] after the
		// driver.
		l_parameters = new double[1 + p + q];
		if(num_outliers[0] > 0)
		{
			omega = new double[num_outliers[0]];
			outlier_stat = new int[num_outliers[0]][2];
		} else
		{
			omega = EMPTY_DOUBLE_VECTOR;
			outlier_stat = EMPTY_INTEGER_ARRAY;
		}
		System.arraycopy(weights, 0, omega, 0, num_outliers[0]);
		for(int i = 0; i < num_outliers[0]; i++)
			System.arraycopy(stats[i], 0, outlier_stat[i], 0, 2);

		System.arraycopy(params, 0, l_parameters, 0, 1 + p + q);
		isComputed = true;
	} 

	/**
	 * An empty argument restores the single period 1. Each stored row has one column, matching the
	 * [k][1] shape that ARSeasonalFit receives.
	 */
	public void setPeriods(int periods[])
	{
		int n = periods.length;
		if(n == 0)
		{
			l_periods = new int[1][1];
			l_periods[0][0] = 1;
		} else
		{
			l_periods = new int[n][1];
			for(int i = 0; i < n; i++)
				if(periods[i] <= 0)
				{
					Object args[] = {
							"periods[" + i + "]", periods[i]
					};
					System.out.println("NotPositive" + args);
				} else
					l_periods[i][0] = periods[i];

		}
	} 

	/**
	 * An empty argument restores the single difference order 0; a negative entry is not stored, so
	 * its row stays 0.
	 */
	public void setDifferenceOrders(int orders[])
	{
		int n = orders.length;
		if(n == 0)
		{
			l_orders = new int[1][1];
			l_orders[0][0] = 0;
		} else
		{
			l_orders = new int[n][1];
			for(int i = 0; i < n; i++)
				if(orders[i] < 0)
				{
					Object args[] = {
							"orders[" + i + "]", orders[i]
					};
					System.out.println("Negative" + args);
				} else
					l_orders[i][0] = orders[i];

		}
	} 

	/**
	 * Read by the compute overloads for methods 2 and 3; compute(maxlag) uses its own bound.
	 */
	public void setMaximumARLag(int maxARLag)
	{
		if(maxARLag < 1 || maxARLag >= nObsActual)
		{
			Object args[] = {
					"maxARLag", maxARLag, "1", nObsActual - 1
			};
			System.out.println("GreaterEqual" + args);
		}
		l_maxARLag = maxARLag;
	} 

	/**
	 * Returns a copy of {p, q, s, d}. For method 1 these are the fitted orders; for method 2 they
	 * are the winning pair plus the chosen period and difference order.
	 */
	public int[] getOptimumModelOrder()
	{
		if(!isComputed)
		{
			Object args[] = {
					"getOptimumModelOrder"
			};
			System.out.println("ARMAOutlierIdentification.ComputeMethodRequired" + args);
		}
		int result[] = new int[4];
		System.arraycopy(optimumModel, 0, result, 0, 4);
		return result;
	} 

	/**
	 * Passed to ARMAOutlierIdentification, and also used by the forecast driver as the per-step
	 * decay of temporary-change outliers.
	 */
	public void setDelta(double delta)
	{
		if(delta <= 0.0D || delta >= 1.0D)
		{
			Object args[] = {
					"delta", delta, 0.0D, 1.0D
			};
			System.out.println("GreaterLess" + args);
		}
		l_delta = delta;
	} 

	/**
	 * Passed unchanged to ARMAOutlierIdentification on each fit.
	 */
	public void setCriticalValue(double critical)
	{
		if(critical <= 0.0D)
		{
			Object args[] = {
					"critical", critical
			};
			System.out.println("NotPositive" + args);
		}
		l_critical = critical;
	} 

	public void setAccuracyTolerance(double epsilon)
	{
		if(epsilon <= 0.0D)
		{
			Object args[] = {
					"epsilon", epsilon
			};
			System.out.println("NotPositive" + args);
		}
		l_epsilon = epsilon;
	} 

	public void setRelativeError(double relativeError)
	{
		if(relativeError <= 0.0D)
		{
			Object args[] = {
					"relativeError", relativeError
			};
			System.out.println("NotPositive" + args);
		}
		l_relativeError = relativeError;
	} 

	/**
	 * Read from element 0, which the driver writes; before any compute it is the 0 from
	 * allocation.
	 */
	public double getResidualStandardError()
	{
		if(!isComputed)
		{
			Object args[] = {
					"getResidualStandardError"
			};
			System.out.println("ARMAOutlierIdentification.ComputeMethodRequired" + args);
		}
		return res_sigma[0];
	} 

	/**
	 * Returns a copy of length nObsActual, with one residual per filled time point.
	 */
	public double[] getResiduals()
	{
		if(!isComputed)
		{
			Object args[] = {
					"getResiduals"
			};
			System.out.println("ARMAOutlierIdentification.ComputeMethodRequired" + args);
		}
		double result[] = new double[nObsActual];
		System.arraycopy(res_series, 0, result, 0, nObsActual);
		return result;
	} 

	public int getNumberOfOutliers()
	{
		if(!isComputed)
		{
			Object args[] = {
					"getNumberOfOutliers"
			};
			System.out.println("ARMAOutlierIdentification.ComputeMethodRequired" + args);
		}
		return num_outliers[0];
	} 

	/**
	 * Rows are copied, so callers cannot change the stored statistics; column 0 is already on the
	 * caller's time scale.
	 */
	public int[][] getOutlierStatistics()
	{
		if(!isComputed)
		{
			Object args[] = {
					"getOutlierStatistics"
			};
			System.out.println("ARMAOutlierIdentification.ComputeMethodRequired" + args);
		}
		if(num_outliers[0] > 0)
		{
			int result[][] = new int[num_outliers[0]][2];
			for(int i = 0; i < num_outliers[0]; i++)
				System.arraycopy(outlier_stat[i], 0, result[i], 0, 2);

			return result;
		} else
		{
			return EMPTY_INTEGER_ARRAY;
		}
	} 

	/**
	 * For method 2 this is the winning candidate's value, not the last one fitted; before any
	 * compute it is positive infinity.
	 */
	public double getAIC()
	{
		if(!isComputed)
		{
			Object args[] = {
					"getAIC"
			};
			System.out.println("ARMAOutlierIdentification.ComputeMethodRequired" + args);
		}
		return l_aic[0];
	} 

	public double getAICC()
	{
		if(!isComputed)
		{
			Object args[] = {
					"getAICC"
			};
			System.out.println("ARMAOutlierIdentification.ComputeMethodRequired" + args);
		}
		return l_aicc[0];
	} 

	public double getBIC()
	{
		if(!isComputed)
		{
			Object args[] = {
					"getBIC"
			};
			System.out.println("ARMAOutlierIdentification.ComputeMethodRequired" + args);
		}
		return l_bic[0];
	} 

	/**
	 * Also passed to ARSeasonalFit, so it steers the choice of orders in methods 1 and 2.
	 */
	public void setModelSelectionCriterion(int criterion)
	{
		if(criterion < AIC || criterion > BIC)
		{
			Object args[] = {
					"infoCriterion", criterion, "0", "2"
			};
			System.out.println("GreaterEqual" + args);
		}
		l_infoCriterion = criterion;
	} 

	/**
	 * MA coefficients start after the constant and the p AR coefficients. For p 2 and q 1,
	 * l_parameters is {c, a1, a2, m1}, so this returns {m1}.
	 */
	public double[] getMA()
	{
		if(!isComputed)
		{
			Object args[] = {
					"getMA"
			};
			System.out.println("ARMAOutlierIdentification.ComputeMethodRequired" + args);
		}
		int p = optimumModel[0];
		int q = optimumModel[1];
		if(q > 0)
		{
			double result[] = new double[q];
			System.arraycopy(l_parameters, 1 + p, result, 0, q);
			return result;
		} else
		{
			return EMPTY_DOUBLE_VECTOR;
		}
	} 

	/**
	 * AR coefficients occupy indices 1 through p of l_parameters.
	 */
	public double[] getAR()
	{
		if(!isComputed)
		{
			Object args[] = {
					"getAR"
			};
			System.out.println("ARMAOutlierIdentification.ComputeMethodRequired" + args);
		}
		int p = optimumModel[0];
		if(p > 0)
		{
			double result[] = new double[p];
			System.arraycopy(l_parameters, 1, result, 0, p);
			return result;
		} else
		{
			return EMPTY_DOUBLE_VECTOR;
		}
	} 

	public double getConstant()
	{
		if(!isComputed)
		{
			Object args[] = {
					"getConstant"
			};
			System.out.println("ARMAOutlierIdentification.ComputeMethodRequired" + args);
		}
		return l_parameters[0];
	} 

	/**
	 * The series on consecutive times after gap filling, length nObsActual; forecasting uses the
	 * outlier-free series instead.
	 */
	public double[] getCompleteTimeSeries()
	{
		if(!isComputed)
		{
			Object args[] = {
					"getCompleteTimeSeries"
			};
			System.out.println("ARMAOutlierIdentification.ComputeMethodRequired" + args);
		}
		double result[] = new double[nObsActual];
		System.arraycopy(l_gapFreeSeries, 0, result, 0, nObsActual);
		return result;
	} 

	/**
	 * Times run consecutively from the first supplied time; for example, {3, 4, 6} gives {3, 4, 5,
	 * 6}.
	 */
	public int[] getCompleteTimes()
	{
		if(!isComputed)
		{
			Object args[] = {
					"getCompleteTimes"
			};
			System.out.println("ARMAOutlierIdentification.ComputeMethodRequired" + args);
		}
		int result[] = new int[nObsActual];
		System.arraycopy(l_completeTimes, 0, result, 0, nObsActual);
		return result;
	} 

	public double[] getOutlierFreeSeries()
	{
		if(!isComputed)
		{
			Object args[] = {
					"getOutlierFreeSeries"
			};
			System.out.println("ARMAOutlierIdentification.ComputeMethodRequired" + args);
		}
		double result[] = new double[nObsActual];
		System.arraycopy(out_free_series, 0, result, 0, nObsActual);
		return result;
	} 

	/**
	 * Reads the fitted model, residuals, outlier-free series and outlier statistics, so a compute
	 * must come first. In each table, column 0 holds the forecast, column 1 the interval
	 * half-width and column 2 the psi weight; half-widths and psi weights are taken from the
	 * outlier-free table, whose values equal the other's.
	 */
	public final void forecast(int nForecast)
	{
		if(!isComputed)
		{
			Object args[] = {
					"forecast"
			};
			System.out.println("ARMAOutlierIdentification.ComputeMethodRequired" + args);
		}
		if(nForecast <= 0)
		{
			Object args[] = {
					"nForecast", nForecast, 0
			};
			System.out.println("NotLargeEnough" + args);
		}
		double outFreeForecast[] = new double[nForecast];
		double outlierForecast[] = new double[nForecast];
		double outFreeTable[][] = new double[nForecast][3];
		double outlierTable[][] = new double[nForecast][3];
		l_outfree_forecast = new double[nForecast];
		l_outlier_forecast = new double[nForecast];
		l_psi_weights = new double[nForecast];
		l_dev = new double[nForecast];
		// The outlier positions passed here were already shifted onto the caller's time scale by
		// the driver; the forecast driver shifts them back.
		l_ts_outlier_forecast_driver(nObsActual, out_free_series, optimumModel, outlier_stat, omega, res_series, outFreeForecast, outlierForecast, nForecast, num_outliers[0], l_delta, outlierTable, outFreeTable, l_confidence, l_parameters);
		for(int i = 0; i < nForecast; i++)
		{
			l_outfree_forecast[i] = outFreeTable[i][0];
			l_outlier_forecast[i] = outlierTable[i][0];
			l_dev[i] = outFreeTable[i][1];
			l_psi_weights[i] = outFreeTable[i][2];
		}

		isForecasted = true;
	} 

	/**
	 * Takes a fraction and stores a percentage: 0.9 becomes 90, which the forecast driver turns
	 * into alpha 0.1 and the 0.95 normal quantile.
	 */
	public void setConfidence(double confidence)
	{
		if(confidence <= 0.0D || confidence >= 1.0D)
		{
			Object args[] = {
					"confidence", confidence, 0.0D, 1.0D
			};
			System.out.println("GreaterLess" + args);
		}
		confidence *= 100D;
		l_confidence = confidence;
	} 

	/**
	 * Returns z times the forecast standard error for each step ahead; this is the same for both
	 * forecasts.
	 */
	public double[] getDeviations()
	{
		if(!isForecasted)
		{
			Object args[] = {
					"forecast", "getDeviations"
			};
			System.out.println("CallMethodFirst" + args);
		}
		int n = l_dev.length;
		double result[] = new double[n];
		System.arraycopy(l_dev, 0, result, 0, n);
		return result;
	} 

	/**
	 * Returns the forecast that includes the projected effects of the identified outliers.
	 */
	public double[] getForecast()
	{
		if(!isForecasted)
		{
			Object args[] = {
					"forecast", "getForecast"
			};
			System.out.println("CallMethodFirst" + args);
		}
		int n = l_outlier_forecast.length;
		double result[] = new double[n];
		System.arraycopy(l_outlier_forecast, 0, result, 0, n);
		return result;
	} 

	/**
	 * Returns the forecast from the fitted model on the outlier-free series, with no outlier
	 * effects added.
	 */
	public double[] getOutlierFreeForecast()
	{
		if(!isForecasted)
		{
			Object args[] = {
					"forecast", "getOutlierFreeForecast"
			};
			System.out.println("CallMethodFirst" + args);
		}
		int n = l_outfree_forecast.length;
		double result[] = new double[n];
		System.arraycopy(l_outfree_forecast, 0, result, 0, n);
		return result;
	} 

	/**
	 * Element h is the psi weight at lag h + 1.
	 */
	public double[] getPsiWeights()
	{
		if(!isForecasted)
		{
			Object args[] = {
					"forecast", "getPsiWeights"
			};
			System.out.println("CallMethodFirst" + args);
		}
		int n = l_psi_weights.length;
		double result[] = new double[n];
		System.arraycopy(l_psi_weights, 0, result, 0, n);
		return result;
	} 

	// method: 1 = AR order from a seasonal AR fit, 2 = search over the given AR/MA orders, 3 = fixed model
	private void l_auto_arima_driver(int n, double x[], int times[], int method, int maxlag, int model[], 
			double delta, double critical, double epsilon, double resSigma[], int numOutliers[], int outlierStats[][], 
			double params[], double aic[], double aicc[], double bic[], double residuals[], double omegaWeights[], 
			double outFreeSeries[], double gapFreeSeries[], int completeTimes[], int arOrders[], int maOrders[], 
			int periods[][], int orders[][], int criterion, double relativeError)
					throws ARMA.MatrixSingularException, ARMA.TooManyCallsException, ARMA.IncreaseErrRelException, ARMA.NewInitialGuessException, ARMA.IllConditionedException, ARMA.TooManyITNException, ARMA.TooManyFcnEvalException, ARMA.TooManyJacobianEvalException, ARMA.NoProgressException, ARAutoUnivariate.TriangularMatrixSingularException, ARMAMaxLikelihood.NonInvertibleException, ARMAMaxLikelihood.NonStationaryException, ARMAMaxLikelihood.InitialMAException, SingularMatrixException, NoAcceptableModelFoundException, Cholesky.NotSPDException, ZeroPolynomial.DidNotConvergeException
	{
		// The best criterion values start at infinity, so any finite value from the first
		// successful candidate beats them.
		double bestAic = Double.POSITIVE_INFINITY;
		double bestAicc = Double.POSITIVE_INFINITY;
		double bestBic = Double.POSITIVE_INFINITY;
		double bestResiduals[] = null;
		double bestOmega[] = null;
		int bestStats[][] = null;
		double bestOutFree[] = null;
		// Missing time points are filled before any fitting; every later step works on the
		// complete series of length n.
		ARMAEstimateMissing estimateMissing = new ARMAEstimateMissing(times, x);
		estimateMissing.setMaxlag(maxlag);
		estimateMissing.setMissingValueMethod(3);
		double completeSeries[] = estimateMissing.getCompleteTimeSeries();
		// Times are rebuilt as consecutive integers from times[0], matching the length-n layout.
		completeTimes[0] = times[0];
		gapFreeSeries[0] = completeSeries[0];
		for(int i = 1; i < n; i++)
		{
			gapFreeSeries[i] = completeSeries[i];
			completeTimes[i] = completeTimes[i - 1] + 1;
		}

		// The seasonal fit picks the AR order, and the first entries of its optimum period and
		// difference arrays become s and d. With q at 0, only the constant and p AR coefficients
		// go into params.
		if(method == 1)
		{
			ARSeasonalFit seasonalFit = new ARSeasonalFit(maxlag, periods, gapFreeSeries);
			seasonalFit.setDInitial(orders);
			seasonalFit.setExclude(false);
			seasonalFit.setCenter(2);
			seasonalFit.setModelSelectionCriterion(l_infoCriterion);
			seasonalFit.getNLost();
			seasonalFit.compute();
			int optD[] = seasonalFit.getOptimumD();
			int optS[] = seasonalFit.getOptimumS();
			int arOrder = seasonalFit.getAROrder();
			int p = arOrder;
			int q = 0;
			int period = optS[0];
			int diffOrder = optD[0];
			model[0] = p;
			model[1] = q;
			model[2] = period;
			model[3] = diffOrder;
			ARMAOutlierIdentification identification = new ARMAOutlierIdentification(gapFreeSeries);
			identification.setDelta(delta);
			identification.setCriticalValue(critical);
			identification.setAccuracyTolerance(epsilon);
			identification.setRelativeError(relativeError);
			identification.compute(model);
			bestResiduals = identification.getResidual();
			numOutliers[0] = identification.getNumberOfOutliers();
			resSigma[0] = identification.getResidualStandardError();
			bestStats = identification.getOutlierStatistics();
			bestOmega = identification.getOmegaWeights();
			aic[0] = identification.getAIC();
			aicc[0] = identification.getAICC();
			bic[0] = identification.getBIC();
			bestOutFree = identification.getOutlierFreeSeries();
			// Results are copied into arrays the caller owns; outlier rows are copied element by
			// element, so outlierStats keeps its own rows.
			System.arraycopy(bestResiduals, 0, residuals, 0, n);
			System.arraycopy(bestOutFree, 0, outFreeSeries, 0, n);
			if(numOutliers[0] > 0)
				System.arraycopy(bestOmega, 0, omegaWeights, 0, numOutliers[0]);
			for(int i = 0; i < numOutliers[0]; i++)
				System.arraycopy(bestStats[i], 0, outlierStats[i], 0, 2);

			params[0] = identification.getConstant();
			if(p > 0)
			{
				double ar[] = identification.getAR();
				System.arraycopy(ar, 0, params, 1, p);
			}
		}
		// With exactly one period and one difference order, they are used as given and no seasonal
		// fit runs; otherwise the fit chooses among them.
		if(method == 2)
			if(periods.length == 1 && orders.length == 1)
			{
				int period = periods[0][0];
				int diffOrder = orders[0][0];
				model[2] = period;
				model[3] = diffOrder;
			} else
			{
				ARSeasonalFit seasonalFit = new ARSeasonalFit(maxlag, periods, gapFreeSeries);
				seasonalFit.setDInitial(orders);
				seasonalFit.setExclude(false);
				seasonalFit.setCenter(2);
				seasonalFit.setModelSelectionCriterion(l_infoCriterion);
				seasonalFit.compute();
				seasonalFit.getNLost();
				int optD[] = seasonalFit.getOptimumD();
				int optS[] = seasonalFit.getOptimumS();
				seasonalFit.getAROrder();
				int period = optS[0];
				int diffOrder = optD[0];
				model[2] = period;
				model[3] = diffOrder;
			}
		if(method == 2)
		{
			// -1 marks that no candidate has won yet; it lasts to the check after the loop only if
			// every fit threw or none beat infinity.
			int bestP = -1;
			int bestQ = -1;
			ARMAOutlierIdentification identification = new ARMAOutlierIdentification(gapFreeSeries);
			identification.setDelta(delta);
			identification.setCriticalValue(critical);
			identification.setAccuracyTolerance(epsilon);
			identification.setRelativeError(relativeError);
			int nAr = arOrders.length;
			int nMa = maOrders.length;
			// One identification object is reused for every candidate. model[0] and model[1] are
			// overwritten on each pass, so after the loop they must be reset to the winner.
			for(int ia = 0; ia < nAr; ia++)
			{
				for(int iq = 0; iq < nMa; iq++)
				{
					model[0] = arOrders[ia];
					model[1] = maOrders[iq];
					int p = model[0];
					int q = model[1];
					try
					{
						identification.compute(model);
						aic[0] = identification.getAIC();
						aicc[0] = identification.getAICC();
						bic[0] = identification.getBIC();
						// Comparisons are strict, so on a tie the earlier candidate in
						// arOrders/maOrders order is kept. All three criterion values are saved
						// with the winner, whichever criterion makes the choice.
						if(criterion == AIC && aic[0] < bestAic)
						{
							bestResiduals = identification.getResidual();
							numOutliers[0] = identification.getNumberOfOutliers();
							resSigma[0] = identification.getResidualStandardError();
							bestStats = identification.getOutlierStatistics();
							bestOmega = identification.getOmegaWeights();
							bestOutFree = identification.getOutlierFreeSeries();
							params[0] = identification.getConstant();
							// params may still hold coefficients past index p + q from an earlier,
							// larger winner; compute copies only the first 1 + p + q.
							if(model[0] > 0)
							{
								double ar[] = identification.getAR();
								System.arraycopy(ar, 0, params, 1, p);
							}
							if(model[1] > 0)
							{
								double ma[] = identification.getMA();
								System.arraycopy(ma, 0, params, 1 + p, q);
							}
							bestAic = aic[0];
							bestAicc = aicc[0];
							bestBic = bic[0];
							bestP = model[0];
							bestQ = model[1];
						}
						if(criterion == AICC && aicc[0] < bestAicc)
						{
							bestResiduals = identification.getResidual();
							numOutliers[0] = identification.getNumberOfOutliers();
							resSigma[0] = identification.getResidualStandardError();
							bestStats = identification.getOutlierStatistics();
							bestOmega = identification.getOmegaWeights();
							bestOutFree = identification.getOutlierFreeSeries();
							params[0] = identification.getConstant();
							if(model[0] > 0)
							{
								double ar[] = identification.getAR();
								System.arraycopy(ar, 0, params, 1, p);
							}
							if(model[1] > 0)
							{
								double ma[] = identification.getMA();
								System.arraycopy(ma, 0, params, 1 + p, q);
							}
							bestAic = aic[0];
							bestAicc = aicc[0];
							bestBic = bic[0];
							bestP = model[0];
							bestQ = model[1];
						}
						if(criterion == BIC && !(bic[0] >= bestBic))
						{
							bestResiduals = identification.getResidual();
							numOutliers[0] = identification.getNumberOfOutliers();
							resSigma[0] = identification.getResidualStandardError();
							bestStats = identification.getOutlierStatistics();
							bestOmega = identification.getOmegaWeights();
							bestOutFree = identification.getOutlierFreeSeries();
							params[0] = identification.getConstant();
							if(model[0] > 0)
							{
								double ar[] = identification.getAR();
								System.arraycopy(ar, 0, params, 1, p);
							}
							if(model[1] > 0)
							{
								double ma[] = identification.getMA();
								System.arraycopy(ma, 0, params, 1 + p, q);
							}
							bestAic = aic[0];
							bestAicc = aicc[0];
							bestBic = bic[0];
							bestP = model[0];
							bestQ = model[1];
						}
					}
					catch(Exception ex)
					{
						System.out.println(ex.toString());
					}
				}

			}

			// For example, arOrders {1} and maOrders {0} with a fit that throws leave both at -1,
			// which ends in NoAcceptableModelFoundException.
			model[0] = bestP;
			model[1] = bestQ;
			if(model[0] < 0 || model[1] < 0)
				throw new NoAcceptableModelFoundException("AutoARIMA.NoAcceptableModel", null);
			System.arraycopy(bestResiduals, 0, residuals, 0, n);
			System.arraycopy(bestOutFree, 0, outFreeSeries, 0, n);
			if(numOutliers[0] > 0)
				System.arraycopy(bestOmega, 0, omegaWeights, 0, numOutliers[0]);
			for(int i = 0; i < numOutliers[0]; i++)
				System.arraycopy(bestStats[i], 0, outlierStats[i], 0, 2);

			// aic, aicc and bic were overwritten by every candidate in the loop, so the winner's
			// values are restored here.
			aic[0] = bestAic;
			aicc[0] = bestAicc;
			bic[0] = bestBic;
		}
		// model already holds the caller's p, q, s and d, and is fitted once.
		if(method == 3)
		{
			int p = model[0];
			int q = model[1];
			ARMAOutlierIdentification identification = new ARMAOutlierIdentification(gapFreeSeries);
			identification.setDelta(delta);
			identification.setCriticalValue(critical);
			identification.setAccuracyTolerance(epsilon);
			identification.setRelativeError(relativeError);
			identification.compute(model);
			double fitResiduals[] = identification.getResidual();
			numOutliers[0] = identification.getNumberOfOutliers();
			resSigma[0] = identification.getResidualStandardError();
			int fitStats[][] = identification.getOutlierStatistics();
			double fitOmega[] = identification.getOmegaWeights();
			aic[0] = identification.getAIC();
			aicc[0] = identification.getAICC();
			bic[0] = identification.getBIC();
			double fitOutFree[] = identification.getOutlierFreeSeries();
			System.arraycopy(fitResiduals, 0, residuals, 0, n);
			System.arraycopy(fitOutFree, 0, outFreeSeries, 0, n);
			if(numOutliers[0] > 0)
				System.arraycopy(fitOmega, 0, omegaWeights, 0, numOutliers[0]);
			for(int i = 0; i < numOutliers[0]; i++)
				System.arraycopy(fitStats[i], 0, outlierStats[i], 0, 2);

			params[0] = identification.getConstant();
			if(p > 0)
			{
				double ar[] = identification.getAR();
				System.arraycopy(ar, 0, params, 1, p);
			}
			if(q > 0)
			{
				double ma[] = identification.getMA();
				System.arraycopy(ma, 0, params, 1 + p, q);
			}
		}
		// shift outlier positions back onto the caller's time scale
		for(int i = 0; i < numOutliers[0]; i++)
			outlierStats[i][0] += times[0] - 1;

	} 

	/**
	 * Builds the expanded AR coefficients and psi weights and forecasts from the outlier-free
	 * series. It then adds each outlier's projected effect to make the outlier-adjusted forecast,
	 * and fills both tables with the forecast, interval half-width and psi weight for each step.
	 */
	private void l_ts_outlier_forecast_driver(int n, double series[], int model[], int outlierStats[][], 
			double omegaWeights[], double residuals[], double outFreeForecast[], double outlierForecast[], int nForecast, int nOutliers, 
			double delta, double outlierTable[][], double outFreeTable[][], double confidence, double params[])
	{
		int p = model[0];
		int q = model[1];
		int s = model[2];
		int d = model[3];
		// phi needs p + s*d + 1 slots because differencing raises the effective AR order. psi
		// covers lags up to n + nForecast, so the effect of an outlier at any series position can
		// be looked up.
		double phi[] = new double[(p + s * d) + 1];
		double psi[] = new double[n + nForecast + 1];
		double variance = 0.0D;
		// The residual variance uses only points after the first max(p + s*d, q), which lack
		// enough history. For p 2, s 1, d 1, q 1 and n 10, that is 7 residuals from index 3; if n
		// is not above the start, variance stays 0.
		for(int t = Math.max(p + s * d, q); t < n; t++)
			variance += residuals[t] * residuals[t];

		if(n - Math.max(p + s * d, q) > 0)
			variance /= n - Math.max(p + s * d, q);
		// A confidence of 95 gives alpha 0.05 and z as the 0.975 normal quantile, about 1.96.
		double alpha = (100D - confidence) * 0.01D;
		double z = Cdf.inverseNormal(1.0D - alpha / 2D);
		double offset = 0.0D;
		l_compute_psi(params, phi, psi, model, n + nForecast);
		l_compute_forecasts(n, nForecast, offset, model, outFreeForecast, series, residuals, params, phi);
		// The outlier-adjusted forecast starts as a copy of the outlier-free one.
		BLAS.copy(nForecast, outFreeForecast, outlierForecast);
		// add the effect of each identified outlier according to its type
		for(int m = 0; m < nOutliers; m++)
		{
			int type = outlierStats[m][1];
			// outlierStats holds the caller's times; time is the 1-based position in the series
			int time = outlierStats[m][0] - (l_times[0] - 1);
			// The shock at the outlier's time propagates through the psi weights, at a distance of
			// n - time + h + 1 for forecast step h + 1. For n 100, time 98 and h 0, this uses
			// psi[3].
			if(type == INNOVATIONAL || type == UNABLE_TO_IDENTIFY)
			{
				for(int h = 0; h < nForecast; h++)
					outlierForecast[h] += omegaWeights[m] * psi[(n - time) + h + 1];

			}
			// A level shift persists, so its full weight is added to every step.
			if(type == LEVEL_SHIFT)
			{
				for(int h = 0; h < nForecast; h++)
					outlierForecast[h] += omegaWeights[m];

			}
			// A temporary change decays by delta per step. With delta 0.7 and n - time 2, the
			// first step adds omega times 0.7^3 = 0.343.
			if(type == TEMPORARY_CHANGE)
			{
				for(int h = 0; h < nForecast; h++)
					outlierForecast[h] += omegaWeights[m] * Math.pow(delta, n - time + h + 1);

			}
		}

		// Column 2 holds psi at lags 1 through nForecast.
		for(int h = 0; h < nForecast; h++)
		{
			outlierTable[h][2] = psi[h + 1];
			outFreeTable[h][2] = psi[h + 1];
		}

		// Step k uses the variance times 1 plus the squared psi weights of lags 1 to k - 1. With
		// variance 4, z 1.96 and psi[1] 0.5, step 1 gets 3.92 and step 2 gets 1.96 * sqrt(5),
		// about 4.38.
		double psiSum = 0.0D;
		outlierTable[0][1] = z * Math.sqrt(variance);
		outFreeTable[0][1] = z * Math.sqrt(variance);
		for(int h = 2; h <= nForecast; h++)
		{
			psiSum += Math.pow(outlierTable[h - 2][2], 2D);
			outlierTable[h - 1][1] = z * Math.sqrt((1.0D + psiSum) * variance);
			outFreeTable[h - 1][1] = z * Math.sqrt((1.0D + psiSum) * variance);
		}

		for(int h = 0; h < nForecast; h++)
		{
			outlierTable[h][0] = outlierForecast[h];
			outFreeTable[h][0] = outFreeForecast[h];
		}

	} 

	/**
	 * Forecasts recursively with the expanded AR coefficients in phi: lags that reach back into
	 * the data read the series, and lags inside the horizon read earlier forecasts. The MA part
	 * uses residuals only for lags at or beyond the step, since future shocks are taken as zero.
	 * With q 2, step 1 uses residuals[n-1] and residuals[n-2], step 2 uses residuals[n-1], and
	 * later steps use none.
	 */
	private void l_compute_forecasts(int n, int nForecast, double offset, int model[], double forecast[], 
			double series[], double residuals[], double params[], double phi[])
	{
		int p = model[0];
		int q = model[1];
		int s = model[2];
		int d = model[3];
		double constant = params[0];
		for(int h = 1; h <= nForecast; h++)
		{
			forecast[h - 1] = constant;
			for(int lag = 1; lag <= p + s * d; lag++)
				if(h - lag <= 0)
					forecast[h - 1] += phi[lag] * series[(n - 1 + h) - lag];
				else
					forecast[h - 1] += phi[lag] * forecast[(h - lag) - 1];

			for(int lag = h; lag <= q; lag++)
				forecast[h - 1] -= params[p + lag] * residuals[(n - 1 + h) - lag];

		}

	} 

	/**
	 * Fills phi with the differenced AR coefficients and psi with weights from psi[k] = -theta_k +
	 * sum of phi[lag] * psi[k - lag]. For p 1 with coefficient 0.5, s 1 and d 1, phi is {1, 1.5,
	 * -0.5} and psi begins {1, 1.5, 1.75}.
	 */
	private void l_compute_psi(double params[], double phi[], double psi[], int model[], int count)
	{
		int p = model[0];
		int q = model[1];
		int s = model[2];
		int d = model[3];
		// expand the AR polynomial with the seasonal differencing factor (1 - B^s)^d
		phi[0] = 1.0D;
		for(int lag = 1; lag <= p + s * d; lag++)
		{
			if(lag <= p)
				phi[lag] = params[lag];
			else
				phi[lag] = 0.0D;
			// sign is +1 for m = 1 and flips at each step. So a pure differencing lag s*m adds
			// C(d, m) with alternating sign, and a lag of s*m plus an AR lag adds the negated
			// product with that AR coefficient.
			double sign = 1.0D;
			for(int m = 1; m <= d; m++)
			{
				if(lag - s * m == 0)
					phi[lag] += l_binom(d, m) * sign;
				if(lag - s * m > 0 && lag - s * m <= p)
					phi[lag] += l_binom(d, m) * sign * -params[lag - s * m];
				sign *= -1D;
			}

		}

		psi[0] = 1.0D;
		// k runs up to count inclusive, so psi needs count + 1 slots; lags beyond p + s*d have no
		// phi term.
		for(int k = 1; k <= count; k++)
		{
			if(k <= q)
				psi[k] = -params[p + k];
			else
				psi[k] = 0.0D;
			for(int lag = 1; lag <= k; lag++)
			{
				if(lag <= p + s * d)
					psi[k] += psi[k - lag] * phi[lag];
			}

		}

	} 

	/**
	 * Returns C(n, k) as a double, working with the smaller of k and n - k. Small cases multiply
	 * directly: C(4, 2) goes 1 * 4 / 1 = 4, then 4 * 3 / 2 = 6.
	 */
	private double l_binom(int n, int k)
	{
		double maxLog = Math.log(Double.MAX_VALUE) - 0.0001D;
		double result = Double.NaN;
		int m = Math.min(k, n - k);
		result = 1.0D;
		if(m == 0 || n == 1)
			return result;
		double dn = n;
		double np1 = dn + 1.0D;
		double dm = m;
		double mp1 = dm + 1.0D;
		boolean useLogGamma;
		// The direct product is used for m up to 20 unless m * ln n predicts a value beyond the
		// largest double; otherwise the log path is taken.
		if(m <= 20)
		{
			useLogGamma = false;
			if(dm * Math.log(dn) > maxLog)
				useLogGamma = true;
		} else
		{
			useLogGamma = true;
		}
		if(!useLogGamma)
		{
			double factor = 0.0D;
			for(int i = 1; i <= m; i++)
			{
				factor += 1.0D;
				result = (result * (np1 - factor)) / factor;
			}

		} else
		{
			// On the log path, an m below 9 prints an overflow message and returns NaN.
			if(m < 9)
			{
				System.out.println("ANOVAFactorial.BinomialOverflow");
				result = Double.NaN;
				return result;
			}
			double rest = np1 - dm;
			double correction = (Sfun.r9lgmc(np1) - Sfun.r9lgmc(mp1)) - Sfun.r9lgmc(rest);
			// log of the binomial coefficient via Stirling's formula with correction terms
			result = ((mp1 * Math.log(rest / mp1) - np1 * dlnrel(-dm / np1)) - 0.5D * Math.log((np1 * rest) / mp1)) + 1.0D - 0.91893853320467278D + correction;
			// A log above maxLog would overflow Math.exp, so NaN is returned instead.
			if(result > maxLog)
			{
				System.out.println("ANOVAFactorial.BinomialOverflow");
				result = Double.NaN;
				return result;
			}
			result = Math.exp(result);
		}
		if(result < 8.1064793292668928E+015D)
			result = (int)result;
		return result;
	} 

	// evaluates a Chebyshev series
	private double csevl(double x, double coefficients[])
	{
		// Uses Clenshaw's backward recurrence from the last coefficient; the final 0.5 * (b0 - b2)
		// counts the first coefficient at half weight. dlnrel passes x / 0.375, which lies in [-1,
		// 1].
		double b0 = 0.0D;
		double b1 = 0.0D;
		double b2 = 0.0D;
		double twoX = 2D * x;
		int n = coefficients.length;
		for(int i = n - 1; i >= 0; i--)
		{
			b2 = b1;
			b1 = b0;
			b0 = (twoX * b1 - b2) + coefficients[i];
		}

		return 0.5D * (b0 - b2);
	} 

	// computes log(1 + x) accurately for small x
	private double dlnrel(double x)
	{
		double coefficients[] = {
				1.037869356274377D, -0.13364301504908918D, 0.019408249135520562D, -0.0030107551127535777D, 0.0004869461479715485D, -8.105488189317536e-05D, 1.3778847799559525e-05D, -2.380221089435897e-06D, 4.1640416213865184e-07D, -7.359582837807599e-08D, 
				1.3117611876241675e-08D, -2.3546709317742423e-09D, 4.2522773276035e-10D, -7.71908941348408e-11D, 1.407574648135907e-11D, -2.5769072058024682e-12D, 4.734240666629442e-13D, -8.724901267474264e-14D, 1.612461490274055e-14D, -2.9875652015665774e-15D, 
				5.548070120908289e-16D, -1.0324619158271569e-16D, 1.9250239203049852e-17D, -3.595507346526515e-18D, 6.726454253787686e-19D, -1.260262416873522e-19D
		};
		double result = Double.NaN;
		// At or below -1 the log is undefined, giving NaN. For |x| up to 0.375 the argument is
		// scaled to [-1, 1] for the series, which avoids forming 1 + x; larger |x| uses Math.log
		// directly.
		if(x <= -1D)
			result = Double.NaN;
		else
		if(Math.abs(x) <= 0.375D)
			result = x * (1.0D - x * csevl(x / 0.375D, coefficients));
		else
			result = Math.log(1.0D + x);
		return result;
	} 

}
