package privodor.algorithm.learning.utils;

import privodor.conf.Conf;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * This class is used to define parameters which can dynamically change the
 * solver's configuration
 *
 */
public class Parameter {
	// Name of the parameter
	protected Object name;
	// List of values for this Parameter
	protected List<Bin> listBins;
	// Current value
	protected Bin currentBin;
	// List of cutPoints for the parameter. Applicable to List Bin type parameters only
	protected double[] cutPoints;
	// Number of bins
	protected int nBins;

	/**
	 * nBins only sets how many bins initialiseBins builds; getNumberBins reports the list size, so
	 * the two differ until the bins are filled.
	 */
	public Parameter(Object sName, int numberBins) {
		nBins = numberBins;
		name = sName;
		listBins = new LinkedList<>();
	}

	//Private constructor used for cloning
	private Parameter() {

	}

	public double[] getCutPoints() {
		return cutPoints;
	}

	public void setCutPoints(double... cPoints) {
		// The varargs array is copied, so later changes to the caller's array do not reach
		// cutPoints.
		cutPoints = new double[cPoints.length];
		System.arraycopy(cPoints, 0, cutPoints, 0, cPoints.length);
	}

	//Returns the bin at the specified index
	public Bin getBin(int index) {
		return listBins.get(index);
	}

	public void setName(Object newName) {
		name = newName;
	}

	public void setListBins(List<Bin> newLstBins) {
		listBins = new LinkedList<>();

		for (Bin bin : newLstBins) {
			listBins.add(bin);
		}
	}

	/**
	 * The copy gets its own list holding the same Bin objects, plus a clone of the current bin.
	 * cutPoints and nBins stay at their defaults in the copy.
	 */
	public Parameter clone() {
		Parameter newParameter = new Parameter();
		newParameter.setName(name);
		if (currentBin != null) {
			newParameter.setCurrentBin(currentBin);
		}
		newParameter.setListBins(listBins);

		return newParameter;
	}

	public Object getName() {
		return name;
	}

	/**
	 * A null bin leaves the current bin unchanged. Otherwise a clone is stored, so later edits to
	 * the argument do not show here.
	 */
	public void setCurrentBin(Bin newBin) {
		if (newBin != null) {
			currentBin = newBin.clone();
		}
	}

	//Sets the bin at the specified index as the current bin.
	//This is very dependant on the type of the value for the Parameter!
	public void setCurrentBin(int binIndex) {
		// Unlike the Bin overload, this stores the list's own entry rather than a clone, so
		// changes to the current bin also change that list element.
		currentBin = listBins.get(binIndex);
	}

	public Bin getCurrentBin() {
		return currentBin;
	}

	public int getNumberBins() {
		return listBins.size();
	}

	//Instantiates the container for the bins
	public void initialiseBins() {
		listBins = new LinkedList<>();
	}

	//Returns the list of bins containing all possible bins/values for the parameter
	public List<Bin> getListBins() {
		return listBins;
	}

	//Randomly selects a bin/value and assigns it as the current value
	public void initialiseRandomly(int iteration) {
		Random random = Conf.instance().random;

		// nextInt throws IllegalArgumentException on an empty list, so the bins must be filled
		// first.
		int index = random.nextInt(listBins.size());

		currentBin = listBins.get(index).clone();   //We clone as the object are passed by reference
	}

	public String toString() {
		String st = "Parameter," + name.toString() + ",List of Bins";
		for (Bin bin : listBins) {
			st += ("," + bin.getValue() + ",");
		}
		return st;
	}
}
