package privodor.util.statistics.timeseries.ARIMA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fits an ARIMA model to a series and finds its outliers, in the manner of Chen and Liu.
 * <p>
 * compute fits the model by least squares to the series differenced by (1 - B^s)^d. It then tries
 * every time point T from the first with a full lag history, and the outlier kinds
 * <ul>
 * <li>0, innovational: an innovation at T, acting through the psi weights;</li>
 * <li>1, additive: the value at T alone;</li>
 * <li>2, level shift: every value from T on;</li>
 * <li>3, temporary change: the value at T + k by delta^k;</li>
 * </ul>
 * the effect of each on the residuals is the residual filter of the model applied to it. The
 * least-squares weight omega of that effect against the residuals gives the t-statistic
 * omega * |effect| / sigma, with sigma the median absolute residual times 1.483, which outliers
 * do not inflate. If the largest statistic passes the critical value, its effect is removed from
 * the series, the model is refitted, and the search repeats until no statistic passes. Where two
 * kinds reach the largest statistic within the relative error, as at the last time point where
 * all effects are the same single value, the kind is 4, unable to identify, and the effect is
 * taken as innovational.
 */
public class ARMAOutlierIdentification
{
	private double[] z;
	private double delta = 0.7D;
	private double critical = 3.0D;
	private double epsilon = 0.001D;
	private double relativeError = 2.220446049250313E-12D;
	private double[] residual;
	private double[] outlierFree;
	private int[][] outlierStatistics;
	private double[] omega;
	private double sigma;
	private double aic;
	private double aicc;
	private double bic;
	private double constant;
	private double[] ar;
	private double[] ma;

	public ARMAOutlierIdentification(double[] z)
	{
		this.z = z;
	}

	/** The decay per step of a temporary change, between 0 and 1. */
	public void setDelta(double delta)
	{
		this.delta = delta;
	}

	/** The t-statistic an outlier must pass. */
	public void setCriticalValue(double critical)
	{
		this.critical = critical;
	}

	/** The convergence tolerance of the least-squares fits. */
	public void setAccuracyTolerance(double epsilon)
	{
		this.epsilon = epsilon;
	}

	/** The relative difference below which two t-statistics count as equal. */
	public void setRelativeError(double relativeError)
	{
		this.relativeError = relativeError;
	}

	/** Fits the model {p, q, s, d} and finds the outliers. */
	public void compute(int[] model) throws ARMA.TooManyITNException
	{
		int p = model[0];
		int q = model[1];
		int s = model[2];
		int d = model[3];
		int n = z.length;
		int start = p + s * d;
		double[] y = z.clone();
		boolean[] found = new boolean[n];
		List<int[]> stats = new ArrayList<int[]>();
		List<Double> weights = new ArrayList<Double>();
		while(true)
		{
			ARMA arma = new ARMA(p, q, ARSeasonalFit.difference(y, s, d));
			arma.setConvergenceTolerance(epsilon);
			arma.compute();
			constant = arma.getConstant();
			ar = arma.getAR();
			ma = arma.getMA();
			double[] phi = expand(ar, s, d);
			residual = ARMA.residuals(y, constant, phi, ma, start);
			double[] psi = ARMA.psi(phi, ma, n);
			double[] absolute = new double[n - start];
			for(int t = start; t < n; t++)
				absolute[t - start] = Math.abs(residual[t]);
			Arrays.sort(absolute);
			double robustSigma = 1.483D * absolute[absolute.length / 2];
			if(!(robustSigma > 0.0D))
				break;
			double bestTau = critical;
			int bestTime = -1;
			int bestType = 0;
			double bestOmega = 0.0D;
			double[] bestEffect = null;
			for(int time = start; time < n; time++)
			{
				if(found[time])
					continue;
				double[][] effect = new double[4][n];
				double[] weight = new double[4];
				double[] tau = new double[4];
				for(int type = 0; type < 4; type++)
				{
					for(int t = time; t < n; t++)
						effect[type][t] = type == AutoARIMA.INNOVATIONAL ? psi[t - time] : type == AutoARIMA.ADDITIVE ? (t == time ? 1.0D : 0.0D) : type == AutoARIMA.LEVEL_SHIFT ? 1.0D : Math.pow(delta, t - time);
					double[] x = ARMA.residuals(effect[type], 0.0D, phi, ma, time);
					double xx = 0.0D;
					double xe = 0.0D;
					for(int t = time; t < n; t++)
					{
						xx += x[t] * x[t];
						xe += x[t] * residual[t];
					}
					weight[type] = xe / xx;
					tau[type] = Math.abs(xe) / Math.sqrt(xx) / robustSigma;
				}
				int type = 0;
				for(int k = 1; k < 4; k++)
					if(tau[k] > tau[type])
						type = k;
				if(tau[type] > bestTau)
				{
					bestTau = tau[type];
					bestTime = time;
					bestType = type;
					for(int k = 0; k < 4; k++)
						if(k != type && tau[k] >= tau[type] * (1.0D - relativeError))
							bestType = AutoARIMA.UNABLE_TO_IDENTIFY;
					int kind = bestType == AutoARIMA.UNABLE_TO_IDENTIFY ? AutoARIMA.INNOVATIONAL : type;
					bestOmega = weight[kind];
					bestEffect = effect[kind];
				}
			}
			if(bestTime < 0)
				break;
			found[bestTime] = true;
			stats.add(new int[] {bestTime + 1, bestType});
			weights.add(bestOmega);
			for(int t = bestTime; t < n; t++)
				y[t] -= bestOmega * bestEffect[t];
		}
		outlierFree = y;
		outlierStatistics = stats.toArray(new int[stats.size()][]);
		omega = new double[weights.size()];
		for(int i = 0; i < omega.length; i++)
			omega[i] = weights.get(i);
		// Gaussian -2 ln L at the innovation variance, and the criteria, counting the constant, the
		// coefficients and the outlier weights as parameters.
		int m = n - start;
		double variance = BLAS.dot(n, residual, 0, residual, 0) / m;
		int k = 1 + p + q + omega.length;
		double minusTwoLogLikelihood = m * (Math.log(2.0D * Math.PI * variance) + 1.0D);
		aic = minusTwoLogLikelihood + 2.0D * k;
		aicc = aic + 2.0D * k * (k + 1) / (m - k - 1);
		bic = minusTwoLogLikelihood + k * Math.log(m);
		sigma = Math.sqrt(variance);
	}

	/** The residuals of the fit to the outlier-free series, 0 before the first full lag history. */
	public double[] getResidual()
	{
		return residual.clone();
	}

	/** The series with the effects of the outliers removed. */
	public double[] getOutlierFreeSeries()
	{
		return outlierFree.clone();
	}

	public int getNumberOfOutliers()
	{
		return omega.length;
	}

	public double getResidualStandardError()
	{
		return sigma;
	}

	/** One row {time, kind} per outlier, time counted from 1. */
	public int[][] getOutlierStatistics()
	{
		return outlierStatistics;
	}

	/** The weight of each outlier. */
	public double[] getOmegaWeights()
	{
		return omega.clone();
	}

	public double getAIC()
	{
		return aic;
	}

	public double getAICC()
	{
		return aicc;
	}

	public double getBIC()
	{
		return bic;
	}

	/** The constant c of the differenced series w, w(t) = c + sum phi_i w(t-i) - sum theta_j a(t-j) + a(t). */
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

	// The coefficients of x(t-1) .. x(t-p-s*d) of the AR polynomial multiplied by (1 - B^s)^d.
	// Differencing the coefficients of 1 - phi_1 B - ... - phi_p B^p, with s*d zeros on either
	// side, multiplies the polynomial by (1 - B^s)^d.
	private static double[] expand(double[] ar, int s, int d)
	{
		double[] padded = new double[s * d + ar.length + 1 + s * d];
		padded[s * d] = 1.0D;
		for(int i = 1; i <= ar.length; i++)
			padded[s * d + i] = -ar[i - 1];
		double[] polynomial = ARSeasonalFit.difference(padded, s, d);
		double[] result = new double[polynomial.length - 1];
		for(int i = 0; i < result.length; i++)
			result[i] = -polynomial[i + 1];
		return result;
	}
}
