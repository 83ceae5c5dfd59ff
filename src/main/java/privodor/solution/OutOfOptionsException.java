package privodor.solution;

/**
 * Checked exception declared by Repairable.attemptRepair; callers must catch or declare it.
 */
public class OutOfOptionsException extends Exception {

	private static final long serialVersionUID = 1L;

	// Parameterless Constructor
  public OutOfOptionsException() {}

  // Constructor that accepts a message
  public OutOfOptionsException(String msg)
  {
     super(msg);
  }
}
