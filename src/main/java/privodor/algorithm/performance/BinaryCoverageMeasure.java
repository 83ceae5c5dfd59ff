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
        // Both lists are ignored, so every pair of fronts, empty ones included, gives 1.0.
        double percentage = 1.0;
        // TODO
        return percentage;
    }
}
