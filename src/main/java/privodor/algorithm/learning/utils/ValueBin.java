package privodor.algorithm.learning.utils;

import privodor.conf.Conf;

import java.io.Serializable;
import java.util.Random;

/**
 * This class implements Bins which has a actual values (like double, integer numbers)
 *
 */
public class ValueBin extends Bin implements Serializable {

    //Maximum value for this bin
    private double maxValue;
    //Minimum value for this bin
    private double minValue;

    @Override
    public Object getAlias() {
        return "Max," + maxValue
                + ",Min," + minValue;
    }

    public ValueBin(double dMin, double dMax, int ind) {
        super(ind);
        maxValue = dMax;
        minValue = dMin;
    }

    public Bin clone() {
        // The copy keeps the range, index and value, and gets a cloned performance record, so
        // performance updates on one bin never reach the other.
        Bin newBin = new ValueBin(minValue, maxValue, index);
        newBin.setValue(value);

        newBin.setBinPerformance(getBinPerformance().clone());

        return newBin;
    }

    public double getMin() {
        return minValue;
    }

    public double getMax() {
        return maxValue;
    }

    public void setMin(double min) {
        minValue = min;
    }

    public void setMax(double max) {
        maxValue = max;
    }

    //Assigns a random value for this bin
    public void setCurrentValueRandomly() {
        Random r = Conf.instance().random;

        // Draws uniformly in [min, max); e.g. min 2, max 4 and a draw of 0.25 give 2.5.
        value = minValue + r.nextDouble() * (maxValue - minValue);
    }
}
