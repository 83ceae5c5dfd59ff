package privodor.algorithm.ea;

/**
 * This class serves as an enumeration of mutation operators. This enumeration shall be used to specify the type of mutation operator to execute in
 * mutation tasks.
 */

public enum MutationOperator {
	/**
	 * NSGA.evolve branches on SINGLE_POINT, SWAP and UNIFORM. Any other value leaves children
	 * unmutated.
	 */
	SINGLE_POINT_MUTATION, UNIFORM_MUTATION, SWAP_MUTATATION, MULTIPLE_POINT_MUTATION
}
