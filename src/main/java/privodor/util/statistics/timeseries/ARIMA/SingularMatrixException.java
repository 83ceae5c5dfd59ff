package privodor.util.statistics.timeseries.ARIMA;

/**
 * Reports a matrix that cannot be inverted. AutoARIMA names it among the exceptions of its compute
 * methods.
 */
public class SingularMatrixException extends STATException
{
	private static final long serialVersionUID = 5189413719236538407L;
}
