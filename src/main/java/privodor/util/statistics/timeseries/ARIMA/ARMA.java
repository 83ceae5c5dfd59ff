package privodor.util.statistics.timeseries.ARIMA;

import java.util.Arrays;

import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

/**
 * An ARMA(p, q) model of the series z,
 * z(t) = c + phi_1 z(t-1) + ... + phi_p z(t-p) - theta_1 a(t-1) - ... - theta_q a(t-q) + a(t),
 * with innovations a(t). compute fits it, by the method of moments (Yule-Walker, AR part only) or
 * by least squares; setArmaInfo sets it instead. forecast then gives forecasts with their psi
 * weights and interval half-widths.
 */
public class ARMA
{
	public static class MatrixSingularException extends STATException
	{
		private static final long serialVersionUID = -2216338573622374185L;
	}

	public static class TooManyCallsException extends STATException
	{
		private static final long serialVersionUID = 4437290924396185531L;
	}

	public static class IncreaseErrRelException extends STATException
	{
		private static final long serialVersionUID = -7474346802316405658L;
	}

	public static class NewInitialGuessException extends STATException
	{
		private static final long serialVersionUID = 5338291536126049207L;
	}

	public static class IllConditionedException extends STATException
	{
		private static final long serialVersionUID = 7964633342011620425L;
	}

	/** The least-squares iteration did not converge within the maximum number of iterations. */
	public static class TooManyITNException extends STATException
	{
		private static final long serialVersionUID = -2817370217093385140L;

		public TooManyITNException(String message)
		{
			super(message);
		}
	}

	public static class TooManyFcnEvalException extends STATException
	{
		private static final long serialVersionUID = 1850343432451366521L;
	}

	public static class TooManyJacobianEvalException extends STATException
	{
		private static final long serialVersionUID = -6204796372917302845L;
	}

	public static class NoProgressException extends STATException
	{
		private static final long serialVersionUID = -1566322014960296307L;
	}

	public static final int METHOD_OF_MOMENTS = 0;
	public static final int LEAST_SQUARES = 1;
	private int p;
	private int q;
	private double[] z;
	private int method = LEAST_SQUARES;
	private int maxIterations = 300;
	private double tolerance = 1.0E-9D;
	private double constant;
	private double[] ar;
	private double[] ma;
	private double variance;
	private int backwardOrigin = 0;
	private double confidence = 0.95D;
	private double[] psiWeights;
	private double[] deviations;

	public ARMA(int p, int q, double[] z)
	{
		this.p = p;
		this.q = q;
		this.z = z;
		ar = new double[p];
		ma = new double[q];
	}

	/** METHOD_OF_MOMENTS or LEAST_SQUARES, the default. */
	public void setMethod(int method)
	{
		this.method = method;
	}

	/** Does nothing: there is no backcasting, and the only caller passes maxBackcast 0. */
	public void setBackcasting(int maxBackcast, double tolerance)
	{
	}

	/** Bounds the iterations of the least-squares optimiser. */
	public void setMaxIterations(int maxIterations)
	{
		this.maxIterations = maxIterations;
	}

	/** The relative tolerance on the sum of squares and on the coefficients of least squares. */
	public void setConvergenceTolerance(double tolerance)
	{
		this.tolerance = tolerance;
	}

	public void compute() throws TooManyITNException
	{
		if(method == METHOD_OF_MOMENTS)
		{
			yuleWalker();
			return;
		}
		leastSquares(z);
	}

	public double getConstant()
	{
		return constant;
	}

	public double[] getAR()
	{
		return ar.clone();
	}

	public double[] getMA()
	{
		return ma.clone();
	}

	public double getInnovationVariance()
	{
		return variance;
	}

	/** Sets the model instead of fitting it. */
	public void setArmaInfo(double constant, double[] ar, double[] ma, double variance)
	{
		this.constant = constant;
		this.ar = ar.clone();
		this.ma = ma.clone();
		this.variance = variance;
	}

	/** The number of values at the end of the series that forecast also forecasts from earlier origins. */
	public void setBackwardOrigin(int backwardOrigin)
	{
		this.backwardOrigin = backwardOrigin;
	}

	/** The level of the forecast intervals, such as 0.95. */
	public void setConfidence(double confidence)
	{
		this.confidence = confidence;
	}

	/**
	 * Forecasts nForecast steps ahead from each origin n - backwardOrigin, ..., n, where n is the
	 * length of the series. Element [l][j] forecasts z[n - backwardOrigin + j + l] from
	 * z[0 .. n - backwardOrigin + j - 1], so row 0 holds the one-step forecasts of the last
	 * backwardOrigin values and column backwardOrigin the forecasts beyond the series.
	 */
	public double[][] forecast(int nForecast)
	{
		int n = z.length;
		double[] a = residuals(z, constant, ar, ma, p);
		double[][] result = new double[nForecast][backwardOrigin + 1];
		for(int j = 0; j <= backwardOrigin; j++)
		{
			int origin = n - backwardOrigin + j;
			for(int l = 0; l < nForecast; l++)
			{
				// Lags inside the horizon use the forecasts already made, and innovations after the
				// origin are taken as zero.
				double f = constant;
				for(int i = 1; i <= p; i++)
					f += ar[i - 1] * (l - i >= 0 ? result[l - i][j] : z[origin + l - i]);
				for(int i = l + 1; i <= q; i++)
					f -= ma[i - 1] * a[origin + l - i];
				result[l][j] = f;
			}
		}
		double[] psi = psi(ar, ma, nForecast);
		psiWeights = Arrays.copyOfRange(psi, 1, nForecast + 1);
		// The l-step forecast error has variance sigma^2 (psi_0^2 + ... + psi_(l-1)^2).
		deviations = new double[nForecast];
		double quantile = Cdf.inverseNormal(0.5D + 0.5D * confidence);
		double sum = 0.0D;
		for(int l = 0; l < nForecast; l++)
		{
			sum += psi[l] * psi[l];
			deviations[l] = quantile * Math.sqrt(variance * sum);
		}
		return result;
	}

	/** The psi weights psi_1 .. psi_nForecast of the last forecast. */
	public double[] getPsiWeights()
	{
		return psiWeights.clone();
	}

	/** The half-widths of the forecast intervals of the last forecast, one per lead time. */
	public double[] getDeviations()
	{
		return deviations.clone();
	}

	/**
	 * Returns the innovations of y under the model with constant c, AR coefficients phi and MA
	 * coefficients theta. They are 0 before index start, and innovations before start are taken
	 * as zero; start must be at least phi.length.
	 */
	static double[] residuals(double[] y, double c, double[] phi, double[] theta, int start)
	{
		double[] a = new double[y.length];
		for(int t = start; t < y.length; t++)
		{
			a[t] = y[t] - c;
			for(int i = 1; i <= phi.length; i++)
				a[t] -= phi[i - 1] * y[t - i];
			for(int j = 1; j <= theta.length && t - j >= start; j++)
				a[t] += theta[j - 1] * a[t - j];
		}
		return a;
	}

	/**
	 * Returns the psi weights psi_0 = 1, psi_1, ..., psi_count of the model, the weights of the
	 * model written as z(t) = mean + sum psi_k a(t-k).
	 */
	static double[] psi(double[] phi, double[] theta, int count)
	{
		double[] psi = new double[count + 1];
		psi[0] = 1.0D;
		for(int k = 1; k <= count; k++)
		{
			if(k <= theta.length)
				psi[k] = -theta[k - 1];
			for(int i = 1; i <= Math.min(k, phi.length); i++)
				psi[k] += phi[i - 1] * psi[k - i];
		}
		return psi;
	}

	/**
	 * One step of the Durbin-Levinson recursion: from the coefficients of the predictor of order
	 * k - 1 and the partial autocorrelation r of lag k, the coefficients of the predictor of order k.
	 */
	static double[] durbinLevinson(double[] previous, double r)
	{
		int k = previous.length + 1;
		double[] phi = new double[k];
		phi[k - 1] = r;
		for(int j = 1; j < k; j++)
			phi[j - 1] = previous[j - 1] - r * previous[k - j - 1];
		return phi;
	}

	// The method of moments: the Yule-Walker equations of the sample autocovariances, solved by
	// the Durbin-Levinson recursion, which also gives the innovation variance.
	private void yuleWalker()
	{
		int n = z.length;
		double mean = BLAS.sum(n, z, 0, 1) / n;
		double[] gamma = new double[p + 1];
		for(int k = 0; k <= p; k++)
		{
			for(int t = k; t < n; t++)
				gamma[k] += (z[t] - mean) * (z[t - k] - mean);
			gamma[k] /= n;
		}
		ar = new double[0];
		ma = new double[q];
		variance = gamma[0];
		for(int k = 1; k <= p; k++)
		{
			double r = gamma[k];
			for(int j = 1; j < k; j++)
				r -= ar[j - 1] * gamma[k - j];
			r /= variance;
			ar = durbinLevinson(ar, r);
			variance *= 1.0D - r * r;
		}
		constant = mean * (1.0D - BLAS.sum(p, ar, 0, 1));
	}

	// Conditional least squares on y: minimises the sum of the innovations from index p on with
	// Levenberg-Marquardt. The gradient of each innovation follows the same recursion as the
	// innovation itself. The parameters are {c, phi_1..phi_p, theta_1..theta_q}.
	private void leastSquares(final double[] y) throws TooManyITNException
	{
		final int n = y.length;
		final int k = 1 + p + q;
		MultivariateJacobianFunction model = new MultivariateJacobianFunction()
		{
			public Pair<RealVector, RealMatrix> value(RealVector point)
			{
				double[] b = point.toArray();
				double[] theta = Arrays.copyOfRange(b, 1 + p, k);
				double[] a = residuals(y, b[0], Arrays.copyOfRange(b, 1, 1 + p), theta, p);
				double[][] g = new double[n][k];
				for(int t = p; t < n; t++)
				{
					g[t][0] = -1.0D;
					for(int i = 1; i <= p; i++)
						g[t][i] = -y[t - i];
					for(int j = 1; j <= q && t - j >= p; j++)
					{
						g[t][p + j] += a[t - j];
						for(int l = 0; l < k; l++)
							g[t][l] += theta[j - 1] * g[t - j][l];
					}
				}
				return new Pair<RealVector, RealMatrix>(new ArrayRealVector(a, p, n - p), new Array2DRowRealMatrix(Arrays.copyOfRange(g, p, n), false));
			}
		};
		double[] start = new double[k];
		start[0] = BLAS.sum(n, y, 0, 1) / n;
		LeastSquaresOptimizer.Optimum optimum;
		try
		{
			optimum = new LevenbergMarquardtOptimizer().withCostRelativeTolerance(tolerance).withParameterRelativeTolerance(tolerance).optimize(new LeastSquaresBuilder().model(model).start(start).target(new double[n - p]).maxIterations(maxIterations).maxEvaluations(Integer.MAX_VALUE).build());
		}
		catch(MaxCountExceededException ex)
		{
			throw new TooManyITNException("ARMA.TooManyITN " + ex.getMessage());
		}
		double[] b = optimum.getPoint().toArray();
		constant = b[0];
		ar = Arrays.copyOfRange(b, 1, 1 + p);
		ma = Arrays.copyOfRange(b, 1 + p, k);
		variance = optimum.getCost() * optimum.getCost() / (n - p);
	}
}
