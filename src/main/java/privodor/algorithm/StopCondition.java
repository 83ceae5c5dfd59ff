package privodor.algorithm;

/**
 * Defines which stop condition to use.
 * <br>
 * If {@link #AFTER_N_ITERATIONS} is selected the algorithm runs a 
 * previously defined number of iterations.
 * <br>
 * If {@link #AFTER_N_EVALUATIONS} is selected the algorithm runs 
 * a previously defined number of evaluations.
 * <br>
 * if {@link #AFTER_N_ITERS_OR_M_EVALS} is selected the algorithm will run a
 * previously defined number of iterations OR a previously defined number of
 * evaluations, depending on which of these happens first.
 *
 */
public enum StopCondition {

    /**
     *  the algorithm runs a 
     * previously defined number of iterations.
     */
    AFTER_N_ITERATIONS,

    /**
     * the algorithm runs 
     * a previously defined number of evaluations.
     */
    AFTER_N_EVALUATIONS,

    /**
     * the algorithm will run a
     * previously defined number of iterations OR a previously defined number of
     * evaluations, depending on which of these happens first.
     */
    AFTER_N_ITERS_OR_M_EVALS;
}
