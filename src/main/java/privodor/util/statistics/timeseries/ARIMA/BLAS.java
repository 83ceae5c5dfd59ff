package privodor.util.statistics.timeseries.ARIMA;

/**
 * Vector loops in the manner of the BLAS level-1 routines. A vector of n elements starts at index
 * off of its array and steps by inc. As in BLAS, a negative inc walks the vector backwards from
 * off + (n - 1) * |inc|, so off is always the lowest index used.
 */
public class BLAS
{
	/** Returns the 1-based position of the first largest element, or 0 if n is not positive. */
	public static int iimax(int n, int[] x, int off, int inc)
	{
		int result = 0;
		int max = 0;
		for(int i = 0, ix = start(n, off, inc); i < n; i++, ix += inc)
			if(result == 0 || x[ix] > max)
			{
				result = i + 1;
				max = x[ix];
			}
		return result;
	}

	/** Copies the first n elements of x into y. */
	public static void copy(int n, double[] x, double[] y)
	{
		System.arraycopy(x, 0, y, 0, n);
	}

	public static void set(int n, double value, double[] x, int off)
	{
		set(n, value, x, off, 1);
	}

	public static void set(int n, double value, double[] x, int off, int inc)
	{
		for(int i = 0, ix = start(n, off, inc); i < n; i++, ix += inc)
			x[ix] = value;
	}

	public static double sum(int n, double[] x, int off, int inc)
	{
		double result = 0.0D;
		for(int i = 0, ix = start(n, off, inc); i < n; i++, ix += inc)
			result += x[ix];
		return result;
	}

	/** Adds the scalar a to each element of x. */
	public static void add(int n, double a, double[] x, int off, int inc)
	{
		for(int i = 0, ix = start(n, off, inc); i < n; i++, ix += inc)
			x[ix] += a;
	}

	public static double dot(int n, double[] x, int xOff, double[] y, int yOff)
	{
		return dot(n, x, xOff, 1, y, yOff, 1);
	}

	public static double dot(int n, double[] x, int xOff, int xInc, double[] y, int yOff, int yInc)
	{
		double result = 0.0D;
		for(int i = 0, ix = start(n, xOff, xInc), iy = start(n, yOff, yInc); i < n; i++, ix += xInc, iy += yInc)
			result += x[ix] * y[iy];
		return result;
	}

	/** y = a * x + y. */
	public static void axpy(int n, double a, double[] x, int xOff, int xInc, double[] y, int yOff, int yInc)
	{
		for(int i = 0, ix = start(n, xOff, xInc), iy = start(n, yOff, yInc); i < n; i++, ix += xInc, iy += yInc)
			y[iy] += a * x[ix];
	}

	/** x = a * x. */
	public static void scal(int n, double a, double[] x, int off)
	{
		for(int i = 0; i < n; i++)
			x[off + i] *= a;
	}

	// index of the first element visited
	private static int start(int n, int off, int inc)
	{
		return inc < 0 ? off + (1 - n) * inc : off;
	}
}
