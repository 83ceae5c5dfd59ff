package privodor.util.statistics.timeseries.ARIMA;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.MaxIter;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

/**
 * Exact maximum-likelihood fit of the AR part of an ARMA(p, q) model with a known mean and
 * Gaussian innovations, starting from the AR coefficients given to setAR. The MA part is not
 * estimated; its callers pass q = 0.
 * <p>
 * The coefficients are searched through their partial autocorrelations r_1..r_p, each kept in
 * (-1, 1) as tanh of a free value, so every candidate is stationary. The Durbin-Levinson recursion
 * turns them into the coefficients of the predictors of orders 0..p; the prediction error of the
 * t-th value (t &lt; p) then has variance sigma^2 / ((1 - r_(t+1)^2) ... (1 - r_p^2)), and from
 * the p-th value on sigma^2. sigma^2 is concentrated out of the likelihood.
 */
public class ARMAMaxLikelihood
{
	public static class NonStationaryException extends STATException
	{
		private static final long serialVersionUID = 6009713845719546232L;

		public NonStationaryException(String message)
		{
			super(message);
		}
	}

	public static class NonInvertibleException extends STATException
	{
		private static final long serialVersionUID = -5021519651960180223L;
	}

	public static class InitialMAException extends STATException
	{
		private static final long serialVersionUID = 2923958133154722497L;
	}

	private int p;
	private double[] z;
	private double[] ar;
	private double mean;
	private int maxIterations = 300;
	private double tolerance = 1.0E-9D;
	private double variance;
	private double logLikelihood;

	public ARMAMaxLikelihood(int p, int q, double[] z)
	{
		this.p = p;
		this.z = z;
		ar = new double[p];
	}

	/** The initial AR coefficients. */
	public void setAR(double[] ar)
	{
		this.ar = ar.clone();
	}

	public void setMaxIterations(int maxIterations)
	{
		this.maxIterations = maxIterations;
	}

	/** The mean of the series, held fixed in the fit. */
	public void setMean(double mean)
	{
		this.mean = mean;
	}

	/** The relative tolerance on the likelihood between iterations. */
	public void setTolerance(double tolerance)
	{
		this.tolerance = tolerance;
	}

	/** Throws NonStationaryException if the initial coefficients are not those of a stationary AR. */
	public void compute() throws NonStationaryException
	{
		// Step down from the coefficients of order p to the partial autocorrelations.
		double[] u = new double[p];
		double[] phi = ar.clone();
		for(int k = p; k >= 1; k--)
		{
			double r = phi[k - 1];
			if(Math.abs(r) >= 1.0D)
				throw new NonStationaryException("ARMAMaxLikelihood.NonStationary");
			u[k - 1] = 0.5D * Math.log((1.0D + r) / (1.0D - r));
			double[] previous = phi.clone();
			for(int j = 1; j < k; j++)
				phi[j - 1] = (previous[j - 1] + r * previous[k - j - 1]) / (1.0D - r * r);
		}
		if(p > 0)
			u = new SimplexOptimizer(tolerance, tolerance).optimize(new ObjectiveFunction(new MultivariateFunction()
			{
				public double value(double[] point)
				{
					return minusTwoLogLikelihood(point);
				}
			}), GoalType.MINIMIZE, new InitialGuess(u), new NelderMeadSimplex(p), new MaxIter(maxIterations), new MaxEval(Integer.MAX_VALUE)).getPoint();
		logLikelihood = -0.5D * minusTwoLogLikelihood(u);
	}

	public double getInnovationVariance()
	{
		return variance;
	}

	public double getConstant()
	{
		return mean * (1.0D - BLAS.sum(p, ar, 0, 1));
	}

	public double[] getAR()
	{
		return ar.clone();
	}

	/** The likelihood at the estimates. */
	public double getLikelihood()
	{
		return Math.exp(logLikelihood);
	}

	// -2 ln L with sigma^2 concentrated out, for the partial autocorrelations tanh(u). Sets ar and
	// variance to those of u.
	private double minusTwoLogLikelihood(double[] u)
	{
		int n = z.length;
		double[][] predictor = new double[p + 1][];
		predictor[0] = new double[0];
		for(int k = 1; k <= p; k++)
			predictor[k] = ARMA.durbinLevinson(predictor[k - 1], Math.tanh(u[k - 1]));
		double sumSquares = 0.0D;
		double sumLogFactors = 0.0D;
		for(int t = 0; t < n; t++)
		{
			double[] phi = predictor[Math.min(t, p)];
			double e = z[t] - mean;
			for(int i = 1; i <= phi.length; i++)
				e -= phi[i - 1] * (z[t - i] - mean);
			double factor = 1.0D;
			for(int k = t + 1; k <= p; k++)
				factor /= 1.0D - Math.tanh(u[k - 1]) * Math.tanh(u[k - 1]);
			sumSquares += e * e / factor;
			sumLogFactors += Math.log(factor);
		}
		ar = predictor[p];
		variance = sumSquares / n;
		return n * (Math.log(2.0D * Math.PI * variance) + 1.0D) + sumLogFactors;
	}
}
