package privodor.util.statistics.timeseries.ARIMA;

/**
 * The elementary functions ZeroPolynomial calls, handed on to java.lang.Math.
 */
public class JMath
{
	public static double log(double x)
	{
		return Math.log(x);
	}

	public static double exp(double x)
	{
		return Math.exp(x);
	}

	public static double cos(double x)
	{
		return Math.cos(x);
	}

	public static double sin(double x)
	{
		return Math.sin(x);
	}

	public static double pow(double x, double y)
	{
		return Math.pow(x, y);
	}
}
