/*
 * Strategies by which PACO picks the next component to assign while building a solution.
 */
package privodor.algorithm.paco;

public enum CompSelectionOrder
{
	DEFAULT,
	RANDOMISED,
	FEWEST_ASSIGNMENTS,
	FEWEST_ASSIGNMENTS_LARGEST_SIZE
}
