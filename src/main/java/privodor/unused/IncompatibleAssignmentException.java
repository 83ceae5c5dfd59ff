package privodor.unused;

/**
 * Thrown if the machine type / instance group assignments
 * are incompatible with the assigned SW units/services.
 */
public class IncompatibleAssignmentException extends Exception {
    /**
     * A fixed UID keeps serialized instances readable while the class stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public IncompatibleAssignmentException() {
        super();
    }

    public IncompatibleAssignmentException(String msg) {
        super(msg);
    }

}
