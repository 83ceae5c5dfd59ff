package privodor.algorithm.learning.utils;

import java.util.LinkedList;
import java.util.List;

/**
 * 
 * A class representing the performance of a bin for a parameter of the algorithm
 * 
 *
 */
public class BinPerformance 
{
	/** A history of the fitness values achieved using the bin */
	private List<LinkedList<Double>> performanceHistory;
	
	/** A history of the average performance values achieved using the bin */
	private List <Double> averagePerformance;
	
	/** A history of clusters created using the bin */
	private List <LinkedList <Integer>> classifierHistory;

	/** A history of the usage of the bin */
	private List<LinkedList<Object>> usageHistory;

	/** A predicted probability of usage of the bin for the next iteration */
	private List<Double> predictedPerformanceHistory;

	/** A history for the success rate of the bin */
	private List<Double> successRateHistory;
	
	/** A history for the predicted success rate of the bin */
	private List<Double> predictedSuccessRateHistory;


	/////////////////////////////////////////////////////////////////////////
	/** The constructor */
	public BinPerformance() 
	{
		// Every history is a list indexed by iteration number; the performance, classifier and
		// usage histories hold one inner list of values per iteration.
		this.predictedPerformanceHistory = new LinkedList <Double>();
		this.performanceHistory = new LinkedList<LinkedList<Double>>();
		this.successRateHistory = new LinkedList<Double>();
		this.predictedSuccessRateHistory = new LinkedList<Double>();
		this.usageHistory = new LinkedList<LinkedList<Object>>();
		this.averagePerformance = new LinkedList <Double>();
		this.classifierHistory = new LinkedList <LinkedList <Integer>> ();
	}
	
	/////////////////////////////////////////////////////////////////////////
	/** Override the clone method for the bin performance class
	 * 
	 * @return newBinPerformace BinPerformance - the new clone of the bin performance
	 */
	@Override
	public BinPerformance clone()
	{
		// Every history is copied into new lists.
		BinPerformance newBinPerformace = new BinPerformance();
		
		newBinPerformace.addAveragePerformance(this.averagePerformance);
		newBinPerformace.addPredictedPerformanceHistory(this.predictedPerformanceHistory);
		
		newBinPerformace.addPredictedSuccessRateHistory(this.predictedSuccessRateHistory);
		newBinPerformace.addSuccessRateHistory(successRateHistory);
		newBinPerformace.addUsageHistory(usageHistory);
		newBinPerformace.addPerformanceHistory(performanceHistory);
		newBinPerformace.addClassifierInformationHistory(classifierHistory);

		return newBinPerformace;	
	}

	
	/**
	 * Merges rather than replaces: each iteration's labels are appended to any already held, and
	 * copying stops at the first null iteration. A null argument does nothing.
	 */
	public void addClassifierInformationHistory (List <LinkedList <Integer>> newHistory)
	{
		if (newHistory != null)
		{
			if (this.classifierHistory == null)
			{
				classifierHistory = new LinkedList<LinkedList <Integer>> ();
			}
			
			for (int i=0;i<newHistory.size();i++)
			{
				if (newHistory.get(i) == null)
				{
					break;
				}
				if (classifierHistory.isEmpty() ||classifierHistory.size() <= i)
				{
					classifierHistory.add(i, new LinkedList ());
				}					
				
				for (int j=0;j<newHistory.get(i).size();j++)
				{
					classifierHistory.get(i).add(newHistory.get(i).get(j));
				}
			}	
		}
	}
	
	/**
	 * Adds a cluster label at the end of the specified iteration
	 * @param iHistoryIndex - the iteration in the past
	 * @param value - the cluster label
	 */
	public void addClassifierInformation(int iHistoryIndex, Integer value) 
	{
		if (classifierHistory == null)
		{
			classifierHistory = new LinkedList<LinkedList <Integer>> ();
		}
		
		// Adds one list at iHistoryIndex only, so the index may be at most one past the end; a
		// larger one makes LinkedList.add throw IndexOutOfBoundsException.
		if (classifierHistory.isEmpty() || classifierHistory.size() <= iHistoryIndex )
		{
			classifierHistory.add (iHistoryIndex, new LinkedList <> ());
		}
		classifierHistory.get(iHistoryIndex).add(value);		
	}
	
	public List <LinkedList <Integer>> getClassifierHistory ()
	{
		return this.classifierHistory;
	}
	
	public void addAveragePerformance (int iHistoryIndex, Double value)
	{
		if (this.averagePerformance == null)
		{
			averagePerformance = new LinkedList<Double> ();
		}						
		// Pads with value until the index exists; an entry already at iHistoryIndex is never
		// overwritten. E.g. size 2 and index 4 append value three times.
		while (this.averagePerformance.isEmpty() || averagePerformance.size() < iHistoryIndex + 1 )
		{
			averagePerformance.add(value);
		}		
	}
	
	public void addAveragePerformance (List<Double> newPerformance)
	{
		if (newPerformance != null)
		{
			this.averagePerformance = new LinkedList<Double> ();
			for (int i=0;i<newPerformance.size();i++)
			{				
				averagePerformance.add(newPerformance.get(i));
			}
		
		}
	}
	
	public List<Double> getAveragePerformance ()
	{
		return averagePerformance;
	}
	
	public void addUsage (int iHistoryIndex, Object value) 
	{
		if (this.usageHistory == null)
		{
			usageHistory = new LinkedList<LinkedList <Object>> ();
		}						
		// Grows the list to at least iHistoryIndex+2 entries; e.g. index 3 leaves 5 or more.
		while (this.usageHistory.isEmpty() || usageHistory.size() <= iHistoryIndex + 1)
		{
			usageHistory.add(new LinkedList <Object> ());
		}		
		usageHistory.get(iHistoryIndex).add(value);
		
	}
	
	public List <LinkedList<Object>> getUsageHistory()
	{
		return this.usageHistory;
	}
	
	/**
	 * Replaces the usage history. Copying stops at the first null iteration, and the stored
	 * objects are shared, not copied. A null argument keeps the old history.
	 */
	public void addUsageHistory (List <LinkedList<Object>> newUsage)
	{
		if (newUsage != null)
		{
			usageHistory = new LinkedList <LinkedList <Object>> ();
			for (int i=0;i<newUsage.size();i++)
			{
				if (newUsage.get(i) == null)
				{
					break;
				}
				if (this.usageHistory.isEmpty() ||usageHistory.size() <= i)
				{
					this.usageHistory.add(i, new LinkedList <Object> ());
				}							
				
				for (Object ob: newUsage.get(i))
				{
					this.usageHistory.get(i).add(ob);					
				}
			}	
		}
	}
	
	/**
	 * newHistory must not be null. Values go in at position j, ahead of any values the iteration
	 * already held.
	 */
	public void addPerformanceHistory(List<LinkedList<Double>> newHistory) 
	{
		if (this.performanceHistory == null)
		{
			performanceHistory = new LinkedList<LinkedList<Double>>();
		}						
		
		for (int i=0;i<newHistory.size();i++)
		{
			if (this.performanceHistory.isEmpty() || this.performanceHistory.size() <= i)
			{
				this.performanceHistory.add(i,new LinkedList <Double> ());
			}	
			for (int j=0;j<newHistory.get(i).size();j++)
			{
				this.performanceHistory.get(i).add(j, newHistory.get(i).get(j));
			}			
		}
	}
	
	public double getPredictedPerformance(int iter) 
	{
		// Iterations without a stored prediction read as 0.01.
		if (predictedPerformanceHistory.size() > iter)
		{
			return predictedPerformanceHistory.get(iter);
		}
		else 
		{
			return 0.01;
		}
	}

	public void addPredictedPerformance(int iHistoryIndex, Double dValue) 
	{		
		if (predictedPerformanceHistory == null)
		{
			predictedPerformanceHistory= new LinkedList <Double>();
		}
		
		// Gaps are filled with 0.01, the same value getPredictedPerformance returns past the end.
		while (predictedPerformanceHistory.size() <= iHistoryIndex)
		{
			predictedPerformanceHistory.add(0.01);
		}
		predictedPerformanceHistory.set(iHistoryIndex,dValue);		
	}

	public void addPredictedPerformanceHistory(List<Double> predictedHistory) 
	{
		// Replaces the predictions; a null argument throws NullPointerException.
		this.predictedPerformanceHistory = new LinkedList <Double>();
		for (Double val: predictedHistory)
		{
			this.predictedPerformanceHistory.add(val);
		}
	}


	/////////////////////////////////////////////////////////////////////////
	/**
	 * Clears the performance history
	 *
	 */
	public void clearHistory() 
	{
		// Only the fitness history is cleared; success rates, predictions, usage and labels stay.
		if (performanceHistory != null)
		{
			performanceHistory.clear();
		}
	}
	
	public List<LinkedList<Double>> getPerformanceHistory()
	{
		if (this.performanceHistory == null)
			performanceHistory = new LinkedList<LinkedList<Double>> ();
		return this.performanceHistory;
	}
	
	
	public void addSuccessRate(int iHistoryIndex, Double dValue) 
	{
		if (successRateHistory == null)
		{
			successRateHistory = new LinkedList<Double>();
		}
		
		// Gaps are filled with dValue itself, not a default; e.g. an empty list and index 2 give
		// [v, v, v].
		while (successRateHistory.size()<= iHistoryIndex)
		{
			successRateHistory.add(dValue);
		}
		successRateHistory.set(iHistoryIndex, dValue);
	}
	
	/**
	 * Internal method. Does not check the indeces
	 * @param history
	 */
	private void addSuccessRateHistory(List<Double> history) 
	{
		this.successRateHistory = new LinkedList <Double>();
		for (Double dVal: history)
		{
			successRateHistory.add(dVal);
		}
	}
	
	public List<Double> getSuccessRateHistory()
	{
		// Returns the live list, so changes by the caller alter this record.
		return this.successRateHistory;		
	}
	
	
	public List<Double> getPredictedSuccessRateHistory()
	{
		return this.predictedSuccessRateHistory;		
	}
	
	
	public void addPredictedSuccessRate(int iHistoryIndex, Double dValue) 
	{		
		if (predictedSuccessRateHistory == null)
		{
			predictedSuccessRateHistory= new LinkedList <Double>();
		}
		
		while (predictedSuccessRateHistory.size() <= iHistoryIndex)
		{
			predictedSuccessRateHistory.add(0.01);
		}
		predictedSuccessRateHistory.set(iHistoryIndex,dValue);		
	}

	/**
	 * Internal method. Does not check the indeces
	 * @param predictedHistory
	 */
	private void addPredictedSuccessRateHistory(List<Double> predictedHistory) 
	{
		this.predictedSuccessRateHistory = new LinkedList <Double>();
		for (Double val: predictedHistory)
		{
			this.predictedSuccessRateHistory.add(val);
		}
	}

	
	
	
	
	
	
	public void addPerformance(int iHistoryIndex, Double dVal) 
	{
		if (performanceHistory == null)
		{
			performanceHistory = new LinkedList<LinkedList<Double>> ();
		}					
		
		// Same growth as addUsage: at least iHistoryIndex+2 lists.
		while (this.performanceHistory.isEmpty() || performanceHistory.size() <= iHistoryIndex+1)
		{
			this.performanceHistory.add(new LinkedList <Double> ());
		}

		this.performanceHistory.get(iHistoryIndex).add(dVal);
		
	}
	
	public double getAverageSuccessInWindow(int window, int iHistoryIndex)
	{
		double avg=0;
		// Averages entries iHistoryIndex down to iHistoryIndex-window+1, as far as they exist, so
		// iHistoryIndex must be below the list size.
		for (int i=0;i<window && i<=iHistoryIndex;i++)
		{
			avg += this.successRateHistory.get(iHistoryIndex-i);
		}			
		avg = avg / (double)Math.min(window, iHistoryIndex + 1);
		return avg;
	}
	
	public double getExtremeSuccessInWindow(int window, int iHistoryIndex)
	{
		double max=0;
		
		for (int i=0;i<window && i<=iHistoryIndex;i++)
		{
			if (max < this.successRateHistory.get(iHistoryIndex-i))
				max = this.successRateHistory.get(iHistoryIndex-i);
		}			
		
		return max;
	}
	
	public double getAveragePerformance(int iteration) 
	{
		// Returns 0 both for an unknown iteration and for one with no values, so these cannot be
		// told apart from a true zero average.
		if (this.performanceHistory == null || this.performanceHistory.size() < 1 || 
				this.performanceHistory.size() < iteration +1){
			return 0;
		}			
		
		int iCnt = this.performanceHistory.get(iteration).size();

		if (iCnt == 0){
			return 0;
		}

		double dSum = 0;
		for (Double d: this.performanceHistory.get(iteration))
		{
			dSum += d;
		}

		return (dSum/(double)iCnt);
	}
	
	/////////////////////////////////////////////////////////////////////////
	/**
	 * Calculates and returns the number of fitness values of an iteration reaching a defined threshold
	 * 
	 * @param pMetric Object - not used
	 * @param dTh double - the threshold
	 * @param itr int - the iteration
	 * @param maximise boolean - a boolean variable indicating if the problem is maximisation or minimisation
	 * @return iCnt int - the calculated number of outperformers
	 */
	public int getOutperformerCount(Object pMetric, double dTh,int itr, boolean maximise) {

		int iCnt = 0;
		
		// pMetric is ignored. Both comparisons include the threshold, and an unknown iteration
		// counts 0.
		if (this.performanceHistory == null || this.performanceHistory.size() <= 0 || 
				this.performanceHistory.size() <= itr){
			return iCnt;
		}
		
		List<Double> perf=this.performanceHistory.get(itr);
				
		if (maximise) {
			for (Double d: perf) {
				if (d >= dTh) {
					iCnt++;
				}
			}
		} 
		else {
			for (Double d: perf) {
				if (d <= dTh) {
					iCnt++;
				}
			}
		}
		return iCnt;
	}
	
	/** Get the number of times this bin was used */
	public int getUsage(int iCompletedIteration) 
	{
		// The number of usage entries for the iteration, or 0 past the end of the history.
		if (usageHistory.size() > iCompletedIteration)
			return usageHistory.get(iCompletedIteration).size();
		else 
		{
			return 0;
		}
	}	
	


}

///////////////////////////////////////////////////////////////////////////////////////
/// END OF FILE
///////////////////////////////////////////////////////////////////////////////////////
