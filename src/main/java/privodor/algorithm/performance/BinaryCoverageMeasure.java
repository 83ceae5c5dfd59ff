package privodor.algorithm.performance;

import privodor.solution.Architecture;

import java.util.List;

/**
 * Utility Class for calculating the Binary coverage measure
 *
 */
public class BinaryCoverageMeasure {
    /* the dimension of each set of data */
    int dim_;

    /* objective type (0: Mimimization, 1: Maximization) */
    int[] obj_;

    /* method type */
    int method_;

    /**
     * Calculates the binary coverage measure C(A, B) from sets A and B (fronts 1 and 2)
     *
     * @param lstFront1
     * @param lstFront2
     * @return
     */
    public double calculateBinaryCoverageMeasure(List<Architecture> lstFront1, List<Architecture> lstFront2)
    {
        // The share of front 2 that some solution of front 1 weakly dominates (no optimiser value
        // larger), e.g. 1 of 4 gives 0.25. An empty front 2 gives NaN.
        double percentage = 0.0;
        for (Architecture oSol2 : lstFront2)
            for (Architecture oSol1 : lstFront1)
                if (oSol2.isDominated(oSol1)) {
                    percentage++;
                    break;
                }
        return percentage / lstFront2.size();
    }
}
