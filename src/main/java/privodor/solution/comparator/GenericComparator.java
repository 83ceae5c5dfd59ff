package privodor.solution.comparator;

import privodor.solution.Architecture;

import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Base for population comparators. compare() throws UnsupportedOperationException, so every
 * subclass used for sorting must override it.
 */
public class GenericComparator<T extends Architecture> implements Comparator<T> {

    protected boolean prepared = false;
    protected String optimisation;

    public GenericComparator() {

    }

    public int compare(T sol1, T sol2) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void initialise(Properties props) {
        // The value stays null when "optimisation_type" is absent from props.
        optimisation = props.getProperty("optimisation_type");
    }

    /**
     * Prepare the variables needed for comparing the solutions of a population.
     * Children of this interface must override this method in order to create
     * a meaningful preparation. Children can use the initialised variables of
     * this mother class to prepare their stuff.
     * @param population The population of solutions to be prepared
     */
    public void prepare(List<T> population) {
        prepared = true;
    }

    /**
     * Unprepare the comparator - reset the state of the object, clear out the
     * stuff from the prepare() calls.
     */
    public void unprepare() {
        prepared = false;
    }

    @Override
    public String toString() {
        // Reports the runtime subclass name, not this base class name.
        return this.getClass().getName();
    }
}
