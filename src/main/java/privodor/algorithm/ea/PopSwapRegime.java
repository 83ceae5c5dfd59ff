package privodor.algorithm.ea;

/**
 * <p>Regime to use when swapping populations between different algorithm
 * instantiations in a parallelisation scheme. See
 * <a href="ParallelNSGA.html">parallel-NSGA implementation</a>.</p>
 *
 */
public enum PopSwapRegime {
	/** The leading solutions, as many as the smallest feasible count of the
	 * instances, are exchanged between the instances' populations */
	ALL_FEASIBLE, 
	/** All solutions are randomly reassigned to each of the instances' populations */
	RANDOMLY_REALLOCATE;
}
