package privodor.util.statistics.timeseries.ARIMA;

/**
 * Custom Base Exception class
 */

public abstract class STATException extends Exception {

    public STATException() {
    }

    public STATException(String message) {
        super(message);
    }

    /**
     * The message is callClass, a space, msgcode, then msgobj's toString text.
     */
    public STATException(String callClass, String msgcode, Object[] msgobj) {
        this(callClass + " " + msgcode + msgobj);
    }
}
