package privodor.util.statistics.timeseries.ARIMA;

/**
 * Holds the exception of a Cholesky factorisation. The package names only the exception, in the
 * throws clauses of AutoARIMA.
 */
public class Cholesky
{
	/** The matrix is not symmetric positive definite. */
	public static class NotSPDException extends STATException
	{
		private static final long serialVersionUID = -3722345016392358012L;
	}
}
