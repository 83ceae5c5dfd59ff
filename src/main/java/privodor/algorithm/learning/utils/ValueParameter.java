package privodor.algorithm.learning.utils;

import java.io.Serializable;

/**
 * This class enables to define a Parameter that has real values, i.e. double, integer values
 *
 */
public class ValueParameter extends Parameter implements Serializable {

	//Maximum parameter value
	private double maxValue;
	//Minimum parameter value
	private double minValue;

	public ValueParameter(Object sName, int numberBins, double dMin, double dMax) {
		super(sName, numberBins);

		minValue = dMin;
		maxValue = dMax;
	}

	/**
	 * Since the copy is a ValueParameter, setCurrentBin runs the override below, so the copy's
	 * current value is redrawn rather than kept.
	 */
	public Parameter clone() {
		Parameter newParameter = new ValueParameter(name, nBins, minValue, maxValue);

		if (currentBin != null) {
			newParameter.setCurrentBin(currentBin);
		}

		if (listBins != null) {
			newParameter.setListBins(listBins);
		}

		return newParameter;
	}

	public double getMinValue() {
		return minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	//Assigns the given bin as the current bin, but it also 
	//assigns a new value as the current value, based on the new bin
	@Override
	public void setCurrentBin(Bin newBin) {
		super.setCurrentBin(newBin);
		((ValueBin)currentBin).setCurrentValueRandomly();
	}

	/**
	 * The index overload stores the list entry itself, so the redrawn value is written into the
	 * shared bin.
	 */
	public void setCurrentBin(int binIndex) {
		super.setCurrentBin(binIndex);
		((ValueBin)currentBin).setCurrentValueRandomly();
	}

	//Fills the bins list, based on the maximum and minimum values
	public void initialiseBins() {
		super.initialiseBins();

		// Splits [min, max] into nBins equal intervals, each pulled in at the top by a
		// hundred-thousandth of its width. For example, min 0, max 10 and nBins 2 give [0,
		// 4.99995] and [5, 9.99995]. With nBins 0 the list stays empty.
		double intervalLength = (maxValue - minValue) / nBins;

		for (int iLvl = 0; iLvl < nBins; iLvl++) {
			double mn = minValue + iLvl * intervalLength;
			double mx = minValue + (iLvl + 1) * intervalLength - intervalLength / 100000;
			Bin b = new ValueBin(mn, mx, iLvl);
			listBins.add(b);
		}
	}

	public String toString() {
		String st = "Parameter," + name.toString() + ",List of Bins";
		for (Bin bin : listBins) {
			st += ("," + ((ValueBin) bin).getMin() + "," + ((ValueBin) bin).getMax()
					+ ",Performance," + bin.getBinPerformance().getAveragePerformance());
		}
		return st;
	}
}
