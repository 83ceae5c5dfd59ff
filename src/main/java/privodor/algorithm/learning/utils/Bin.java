package privodor.algorithm.learning.utils;

/**
 * 
 *  A class representing a bin for a parameter of the algorithm 
 * 
 *
 */
public class Bin {

	/**
	 * A bin pairs a parameter value with its index and its own performance record; both
	 * constructors always create the record.
	 */
	protected Object value;
	protected int index;
	protected BinPerformance binPerformance;


	/////////////////////////////////////////////////////////////////////////
	/**
	 * Initializes the bin
	 *
	 */
	public void initialise(int ind) {
		// Only the index changes; value and performance are kept.
		this.index = ind;
	}


	/////////////////////////////////////////////////////////////////////////
	/**
	 * Sets the Bin Performance of the Bin
	 *
	 * @param newBinP BinPerformance - the input BinPerformance
	 *
	 */
	public void setBinPerformance(BinPerformance newBinP) 
	{
		// A clone is stored, so later changes to newBinP do not reach this bin.
		binPerformance = newBinP.clone();	
	}


	/////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the bin's index
	 *
	 * @return int the bin's index
	 */
	public int getBinIndex() 
	{		
		return this.index;
	}


	/////////////////////////////////////////////////////////////////////////
	/**
	 * Sets the bin's index
	 * 
	 * @param i int - the input index
	 */
	public void setBinIndex(int i)
	{
		this.index = i;
	}


	/////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the value represented by the bin
	 * 
	 * @return Object the value represented by the bin
	 */
	public Object getValue() {		
		return this.value;
	}


	/////////////////////////////////////////////////////////////////////////
	/**
	 * Sets the bin's value
	 * 
	 * @param newValue Object - the new value of the bin
	 */
	public void setValue(Object newValue) 
	{ 
		this.value = newValue;
	}


	/////////////////////////////////////////////////////////////////////////
	/**
	 * A constructor with the index of the bin
	 * 
	 * @param ind int - the index of the bin
	 */
	public Bin(int ind)
	{			
		this.index = ind;
		binPerformance = new BinPerformance();
	}


	/////////////////////////////////////////////////////////////////////////
	/**
	 * A constructor with parameters
	 * 
	 * @param newValue Object - the new value of the bin
	 * @param ind int - the index of the bin
	 */
	public Bin(Object newValue, int ind)
	{
		this.index = ind;
		binPerformance = new BinPerformance();
		this.value = newValue;
	}


	/////////////////////////////////////////////////////////////////////////
	/** Override the clone method for the bin class
	 * 
	 * @return newBin Bin - the new clone of the bin
	 */
	@Override
	public Bin clone()
	{
		Bin newBin = new Bin(this.index);

		newBin.setValue(value);
		newBin.setBinIndex(index);		
		
		// setBinPerformance clones again, so the copy shares no history list with this bin; value
		// is the same object in both.
		newBin.setBinPerformance(binPerformance.clone());

		return newBin;
	}


	/////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the binPerformance 
	 * 
	 * @return binPerformance BinPerformance - the binPerformance
	 */
	public BinPerformance getBinPerformance()
	{
		// Never returns null; a missing record is replaced by an empty one.
		if (binPerformance == null){
			binPerformance = new BinPerformance();
		}
		return binPerformance;
	}

	
	/////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the alias of the bin, which is the bin itself
	 * 
	 * @return Object the alias
	 */
	public Object getAlias() {
		// The bin itself, not a copy: changes made through the alias change this bin.
		return this;
	}
}
