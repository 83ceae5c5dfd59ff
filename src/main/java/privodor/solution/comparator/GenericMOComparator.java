/*
 * Base for multi-objective comparators: it adds population-size and feasible-count fields for
 * subclasses to fill, and a readiness flag that unprepare clears and isPrepared reports.
 */
package privodor.solution.comparator;

import privodor.solution.Architecture;

public class GenericMOComparator<T extends Architecture>
extends GenericComparator<T> {

    protected boolean prepared = false;
    protected int feasibleSolutionCount;
    protected int popSize;

    public GenericMOComparator() {

    }

    @Override
    public void unprepare() {
        prepared = false;
    }

    public boolean isPrepared() {
        return prepared;
    }

    protected int getFeasibleSolutionCount() {
        return feasibleSolutionCount;
    }

}
