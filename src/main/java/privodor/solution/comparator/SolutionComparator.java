/*
 * Orders solutions ascending by one chosen objective value, which is objective 0 unless
 * setObjectiveForComparison changes it.
 */
package privodor.solution.comparator;

import privodor.solution.Architecture;

import java.util.Comparator;

/**
 * The overridden comparator class (Comparator) of Java in order to provide
 * an easy way to compare
 */
public class SolutionComparator
    extends
        GenericComparator<Architecture>
    implements
        Comparator<Architecture> {

    private int compareByObjectiveNo;

    public SolutionComparator() {
        compareByObjectiveNo = 0;
    }

    public void setObjectiveForComparison(int x) {
        compareByObjectiveNo = x;
    }

    /**
     * Returns the sign of the difference. If either value is NaN, both tests fail and the result
     * is 0, so the two are treated as equal.
     */
    public int compare(Architecture oD1, Architecture oD2) {
        if(oD1.getAttributeValue(compareByObjectiveNo)
            > oD2.getAttributeValue(compareByObjectiveNo)) {
            return 1;
        } else if(oD1.getAttributeValue(compareByObjectiveNo)
            < oD2.getAttributeValue(compareByObjectiveNo)) {
            return -1;
        } else {
            return 0;
        }
    }
}
