package privodor.solution;

import java.util.List;

/**
 * Implemented by solutions that refer to components by integer index.
 */
public interface IndexBasedAllocation {
    // Method to get a list of Integer objects, which form a collection of IDs indexing specific objects in another collection.
    public abstract List<Integer> GetComponentsIndexList(int iIndex);
}
