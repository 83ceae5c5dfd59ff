package privodor.util.statistics.timeseries.ARIMA;

/**
 * Custom Base Exception class
 */

public abstract class STATException extends Exception {

    public STATException() {
    }

    public STATException(String Message) {
        super(Message);
    }

    /**
     * Message is CallClass, a space, msgcode, then msgobj's toString text.
     */
    public STATException(String CallClass, String msgcode, Object[] msgobj) {
        this(CallClass + " " + msgcode + "" + msgobj);
    }
}
