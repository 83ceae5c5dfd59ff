/*
 * Declares a lookup that returns a list of Component objects for an index.
 */
package privodor.solution;

import privodor.problem.Component;

import java.util.List;

public interface ObjectBasedAllocation {
    public abstract List<Component> GetComponentsList(int iIndex);
}
