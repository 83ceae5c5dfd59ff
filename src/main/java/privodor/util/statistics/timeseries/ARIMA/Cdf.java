package privodor.util.statistics.timeseries.ARIMA;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.special.Beta;

/**
 * Distribution functions and their inverses, handed on to the commons-math3 distributions. The
 * distributions are made without a random generator, since none of them is sampled.
 */
public class Cdf
{
	/** P(Z <= x) for the standard normal Z. */
	public static double normal(double x)
	{
		return new NormalDistribution(null, 0.0D, 1.0D).cumulativeProbability(x);
	}

	/** The x with P(Z <= x) = p for the standard normal Z. */
	public static double inverseNormal(double p)
	{
		return new NormalDistribution(null, 0.0D, 1.0D).inverseCumulativeProbability(p);
	}

	/** The t with P(T <= t) = p for Student's T with df degrees of freedom. */
	public static double inverseStudentsT(double p, double df)
	{
		return new TDistribution(null, df).inverseCumulativeProbability(p);
	}

	/** P(T > t) for Student's T with df degrees of freedom, read from the lower tail by symmetry. */
	public static double complementaryStudentsT(double t, double df)
	{
		return new TDistribution(null, df).cumulativeProbability(-t);
	}

	/** P(F > f) for the F distribution with df1 and df2 degrees of freedom. */
	public static double complementaryF(double f, double df1, double df2)
	{
		// P(F > f) is the regularized incomplete beta I_x(df2/2, df1/2) at x = df2/(df2 + df1 f),
		// which keeps its precision in the upper tail.
		return Beta.regularizedBeta(df2 / (df2 + df1 * f), 0.5D * df2, 0.5D * df1);
	}

	/** The f with P(F <= f) = p for the F distribution with df1 and df2 degrees of freedom. */
	public static double inverseF(double p, double df1, double df2)
	{
		return new FDistribution(null, df1, df2).inverseCumulativeProbability(p);
	}

	/** The x with P(X <= x) = p for the chi-squared X with df degrees of freedom. */
	public static double inverseChi(double p, double df)
	{
		return new ChiSquaredDistribution(null, df).inverseCumulativeProbability(p);
	}
}
