package privodor.util;

import privodor.conf.Conf;

import java.util.List;

/**
 * Helps to set and get common functions to be used widely.
 */
public class CommonFunctions {
    /**
     * Implements the roulette wheel selection.
     * @param arrWeights The weights on which the selection is based.
     * @return Returned index.
     */
    public static int doRoulette(double[] arrWeights){
        // Weights count by absolute value, so negative weights act like positive ones. For
        // example, {2, -1, 1} sums to 4. arrWeights must be non-empty.
        double dSum = 0;
        for (int i = 0; i < arrWeights.length; i++){
            dSum += Math.abs(arrWeights[i]);
        }
        double dTh = Conf.instance().random.nextDouble() * dSum;
        double dCum;
        int iIndex = 0;
        dCum = Math.abs(arrWeights[iIndex]);
        // Stops at the first index whose cumulative weight reaches dTh. With {2, -1, 1} and dTh =
        // 2.5, cumulative values 2 then 3 select index 1. If all weights are zero, dTh is 0 and
        // index 0 is returned.
        while (dCum < dTh){
            iIndex++;
            dCum += Math.abs(arrWeights[iIndex]);
        }
        return iIndex;
    }

    /**
     * Implements the roulette wheel selection with exploration.
     * @param arrWeights The weights on which the selection is based.
     * @param dExplorationRate The float value which controls the exploration
     *        ratio.
     * @return Returned index.
     */
    public static int doRouletteWithExploration(double[] arrWeights,
                                                double dExplorationRate){
        // A rate outside [0,1] prints a message and returns index 0 rather than throwing.
        if ((dExplorationRate > 1.0) || (dExplorationRate < 0.0)){
            System.err.println("doRouletteWithExploration : rate should be " +
                               "within (0,1)");
            return 0;
        }
        double dSum = 0;
        for (int i = 0; i < arrWeights.length; i++){
            dSum += Math.abs(arrWeights[i]);
        }
        // Every index gets the same extra share, and the extras total rate * dSum, hence the
        // enlarged sum. For weights {3, 1} at rate 0.5, dExplore is 1 and shares are 4 and 2 out
        // of 6, giving 2/3 and 1/3 instead of 3/4 and 1/4.
        double dExplore = dExplorationRate * dSum / arrWeights.length;
        dSum = (1.0 + dExplorationRate) * dSum;
        double dTh = Conf.instance().random.nextDouble() * dSum;
        double dCum;
        int iIndex = 0;
        dCum = Math.abs(arrWeights[iIndex]) + dExplore;
        while (dCum < dTh){
            iIndex++;
            dCum += Math.abs(arrWeights[iIndex]) + dExplore;
        }
        return iIndex;
    }

    /**
     * Calculates the average of a series of doubles in a List<Double>
     * structure.
     * @param lstVals The input series to take the average of.
     * @return The resulting average.
     */
    public static double getAverage(List<Double> lstVals){
        int iCnt = lstVals.size();
        // An empty list gives 0.0 instead of NaN.
        if (iCnt == 0) return 0.0;
        double dSum = 0.0;
        for (Double d : lstVals){
            dSum += d;
        }
        return dSum / iCnt;
    }

    /**
     * Calculates the average of a series of doubles in a double[] structure.
     * @param adVals The input series to take the average of.
     * @return The resulting average.
     */
    public static double getAverage(double[] adVals){
        int iCnt = adVals.length;
        if (iCnt == 0) return 0.0;
        double dSum = 0.0;
        for (int i = 0; i < iCnt; i++){
            dSum += adVals[i];
        }
        return dSum / iCnt;
    }

    /**
     * Counts the number of values in a Double series which reach or exceed a
     * threshold.
     * @param lstVals The input series.
     * @param dTh Threshold.
     * @return Number of outperformers.
     */
    public static int getOutperformerCount(List<Double> lstVals, double dTh){
        int iCnt = 0;
        for (Double d : lstVals){
            // The threshold is inclusive: values equal to dTh count.
            if (d >= dTh){
                iCnt++;
            }
        }
        return iCnt;
    }
    
    /**
     * Creates a <b>double[]</b> variable from a
     * <b>List<Double></b> one.
     * @param source The input List<Double> variable.
     * @return The resulting double[] variable.
     */
    public static double[] arrayFromList(List<Double> source) {
        int size = source.size();
        double[] newArray = new double[size];
        for (int i=0; i<size; i++) {
            newArray[i] = source.get(i);
        }
        return newArray;
    }

    /**
     * Returns with an index set corresponding to the input one.
     * @param adVals The input set.
     * @return The index set.
     */
    public static double[] getIndexSet(double[] adVals){
        // Only the length of adVals matters. Indices are zero-based, so length 3 gives {0, 1, 2}.
        double[] adIdx = new double[adVals.length];
        for (int i = 0; i < adIdx.length; i++){
            adIdx[i] = i;
        }
        return adIdx;
    }

    /**
     * Returns with an index set corresponding to the input one.
     * @param adVals The input set.
     * @return The index set.
     */
    public static int[] getIntIndexSet(List<Double> adVals){
        // One-based, unlike getIndexSet: size 3 gives {1, 2, 3}.
        int[] adIdx = new int[adVals.size()];
        for (int i = 0; i < adIdx.length; i++){
            adIdx[i] = i+1;
        }
        return adIdx;
    }

    /**
     * Returns with an index set corresponding to the input one.
     * @param adVals The input set.
     * @return The index set.
     */
    public static int[] getIntIndexSet(double[] adVals){
        int[] adIdx = new int[adVals.length];
        for (int i = 0; i < adIdx.length; i++){
            adIdx[i] = i+1;
        }
        return adIdx;
    }
    
    /**
     * Returns with the value of the minimum element.
     * @param adVals The array to search.
     * @return The value of the minimum element.
     */
    public static double getMin(double[] adVals){
        // An empty array returns Double.MAX_VALUE. NaN entries are never chosen, because the
        // comparison with NaN is false.
        double dMin = Double.MAX_VALUE;
        for (int i = 0; i < adVals.length; i++){
            if (dMin > adVals[i]){
                dMin = adVals[i];
            }
        }
        return dMin;
    }

    /**
     * Returns with the value of the maximum element.
     * @param adVals The array to search.
     * @return The value of the maximum element.
     */
    public static double getMax(double[] adVals){
        // An empty array returns -Double.MAX_VALUE.
        double dMax = -Double.MAX_VALUE;
        for (int i = 0; i < adVals.length; i++){
            if (dMax < adVals[i]){
                dMax = adVals[i];
            }
        }
        return dMax;
    }
}
