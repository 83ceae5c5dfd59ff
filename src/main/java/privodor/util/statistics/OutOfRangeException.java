package privodor.util.statistics;

/**
 * Thrown when a distribution is given an argument outside its range, such as a probability
 * outside [0,1]. It is unchecked, so constructors and sampling loops need not declare it.
 */
public class OutOfRangeException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	public OutOfRangeException(String sMessage) {
		super(sMessage);
	}
}
