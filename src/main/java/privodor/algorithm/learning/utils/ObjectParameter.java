package privodor.algorithm.learning.utils;

import privodor.conf.Conf;

import java.util.Random;

/**
 * 
 *  A class representing the parameters of the algorithm which take values from a given set of objects
 * 
 *
 */
public class ObjectParameter extends Parameter {
	
	private Object [] parameterValues;
	
	/////////////////////////////////////////////////////////////////////////
	/**
	 * The class constructor
	 * 
	 * @param sName Object - the name of the parameter
	 * @param nBins int - the number of bins representing the parameter
	 * @param paramValues Object[] - the values of the parameter
	 */
	public ObjectParameter(Object sName, int nBins, Object [] paramValues)
	{
		super(sName, nBins);
		setParameterValuess(paramValues);
		
	}
	

	/////////////////////////////////////////////////////////////////////////
	/**
	 * Sets a copy of the values of the parameter
	 * 
	 * @param paramValues Object[] - the input values
	 */
	public void setParameterValuess(Object [] paramValues) 
	{
		// Shallow copy: the array is new but its elements are shared. A null array throws
		// NullPointerException.
		this.parameterValues = paramValues.clone();				
	}


	/////////////////////////////////////////////////////////////////////////
	/** Sets the current bin
     * 
     * @param binIndex int - the index of the current bin 
     * 
     */
	@Override
	public void setCurrentBin(int binIndex) 
	{
		super.setCurrentBin(binIndex);
		// binIndex must be below the number of values; the bin's value is always reset from the
		// array.
		this.currentBin.setValue(this.parameterValues[binIndex]);				
	}
	
	
	/////////////////////////////////////////////////////////////////////////
    /** A method which clones a parameter.
    *
    * @return Parameter - the paramter clone.
    */
	@Override
	public Parameter clone()
	{
		// The constructor copies parameterValues again.
		Parameter param = new ObjectParameter(this.name,this.nBins, parameterValues);
		param.setListBins(this.listBins);
		param.setCurrentBin(this.currentBin);
		
		return param;
	}
	

	/////////////////////////////////////////////////////////////////////////
	/** Returns the parameter values represented by the parameter.
	 *
	 * @return the Object containing the parameter supported values
	 */
	public Object [] getParameterValues() 
	{		
		return this.parameterValues;
	}
	
	
	/////////////////////////////////////////////////////////////////////////
	/**
	 * Set the Parameter to a random Bin and set the ParameterValue accordingly
	 * 
	 * @param  iteration int - the current iteration
	 * 
	 */
	@Override
	public void initialiseRandomly(int iteration) 
	{
		Random random = Conf.instance().random;

		// The same index is used into both listBins and parameterValues, so there must be no more
		// bins than values.
		int index = random.nextInt(listBins.size());
		// currentBin is a copy, so its performance record is separate from the one in listBins.
		this.currentBin = listBins.get(index).clone();
		
		this.currentBin.setValue(this.parameterValues[index]);
	}


	@Override
	public void initialiseBins() 
	{
		super.initialiseBins();
		
		// Appends one bin per value, with bin i holding value i; setCurrentBin and
		// initialiseRandomly depend on this match.
		int index=0;
		for (Object pValue: this.parameterValues)
		{
			Bin bin = new Bin (pValue, index++);
			this.listBins.add(bin);			
		}
		
	}
	
	////////////////////////////////////////////////////////////////////////////
	// END OF CLASS
	////////////////////////////////////////////////////////////////////////////
}
