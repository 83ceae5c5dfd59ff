package privodor.solution;

import privodor.problem.EmbeddedSystemProblem;

/**
 * 
 * Interface to be shown by any Architecture class that is to pe partially repaired.
 * 
 */
public interface Repairable {

	/**
     * Interface declaration for a function that is to be called when an architecture is supposed to be repaired/fixed
     * @param oProblem
     * @throws OutOfOptionsException
     */
    public void attemptRepair(EmbeddedSystemProblem oProblem) 
        throws OutOfOptionsException;

}
