/*
 * Adds nothing to LocalSearch, so it runs the inherited one-flip search unchanged.
 */
package privodor.algorithm.localSearch;

import privodor.solution.Architecture;

public class MultiOperator<T extends Architecture> extends LocalSearch {

}
