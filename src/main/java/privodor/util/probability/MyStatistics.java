package privodor.util.probability;

import privodor.problem.RobustnessMeasure;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Keeps running sums for every value. The sorted list only holds values added while NON_PARAMETRIC
 * is set or with bSorted true.
 */
public class MyStatistics {

  private LinkedList<Double> lst_SortedValues;          //Keeps values
  private int n = 0;
  private double sum = 0;
  private double sumSqr = 0;
  private double min = Double.POSITIVE_INFINITY;
  private double max = Double.NEGATIVE_INFINITY;
  private double d_Mode = 0;
  
    // Construct an empty statistics stream
    public MyStatistics() {
      lst_SortedValues = new LinkedList<Double>();
    }
    
    /** Update (merge) stats, insert is necessary in non-parametric
     */
    public void update(MyStatistics oMoreStats){
     	// Merged values always go into the sorted list, whatever the current measure. The count,
     	// sums and extremes then take all of the other's values, also those it did not keep.
     	int iN = n; double dSum = sum, dSumSqr = sumSqr;
     	for (Double dVal : oMoreStats.lst_SortedValues){ //Inefficient 
    		update(dVal, true);
    	}
    	n = iN + oMoreStats.n; sum = dSum + oMoreStats.sum; sumSqr = dSumSqr + oMoreStats.sumSqr;
    	min = Math.min(min, oMoreStats.min); max = Math.max(max, oMoreStats.max);
    }

    // Add a number to the stream.
    public void update(double x) {
    if (UncertaintyHandler.instance().getRobustnessMeasure() == RobustnessMeasure.NON_PARAMETRIC){ //Non Parametric	
    	//Sort data using insertion sort //TODO Update SortedList using Parallel Merge sort
    	int iNewIndex = Collections.binarySearch(lst_SortedValues, x);
    	if (iNewIndex<0) lst_SortedValues.add(-iNewIndex-1, x);
    	else lst_SortedValues.add(iNewIndex,x);
    }

      n = n + 1;
      sum += x;
      sumSqr += x*x;
      min = Math.min(x, min);
      max = Math.max(x, max);
    }
    
    public double getEstimate(){
    // Uses the global measure at call time, not the one in force when values were added.
    switch(UncertaintyHandler.instance().getRobustnessMeasure()){
          case NON_PARAMETRIC: return getNonParametricEstimate(UncertaintyHandler.instance().getRobustnessConfidance());
          case NORMAL_ESTIMATE: return Distribution.getNormalEstimate(getMean(), getVariance(), UncertaintyHandler.instance().getRobustnessConfidance());
          case RMS_VALUE: return Math.sqrt(sumSqr/n);
          default: return 0;//Set to zero - Useful if Using Scenarios covering uncertainty space
          }
    }
    

    // Add a number to the stream with additional boolean parameter to avoid sorting
    public void update(double x, boolean bSorted) {
    	if (bSorted == true){ //Sort data using insertion sort //TODO Update SortedList using Parallel Merge sort
			int iNewIndex = Collections.binarySearch(lst_SortedValues, x);
 	    	if (iNewIndex<0) lst_SortedValues.add(-iNewIndex-1, x);
 	    	else lst_SortedValues.add(iNewIndex,x);	
    	}

      n = n + 1;
      sum += x;
      sumSqr += x*x;
      min = Math.min(x, min);
      max = Math.max(x, max);
    }

    // Get the current RMS estimate
    public double getRMS() {
      return Math.sqrt(sumSqr/n);
    }
    
    public double getNonParametricEstimate(double dConfidance){
            // Index is floor((1-dConfidance)*size), so 10 values at 0.9 give index 1. The list
            // must not be empty.
            int iPos = (int)((1.-dConfidance)*lst_SortedValues.size());
            return lst_SortedValues.get(iPos);
	}
    
    // How many numbers so far?
    public int getCount() {
      return n;
    }
    
    // Current estimate of the mean
    public double getMean() {
      return sum/n;
    }

    //Current estimate of the variance
    public double getVariance() {
      // Sample variance with n-1. With n of 0 or 1 the result is NaN.
      return (sumSqr - (sum*sum)/n)/(n-1);
    }

    // Minimum
    public double getMinimum() {
      return min;
    }
    
    // Maximum
    public double getMaximum() {
      return max;
    }
    
 /**
  * Calculates the frequency distribution - when using histogram
  * @param iIntervals 
  * @return HashMap with (KEY=bucket midpoint, VALUE=relative frequency)
  */

    public HashMap<Double, Double> getFreqDistribution(int iIntervals){
	  //Calculate Frequency count
    	HashMap<Double, Double> mapFD = new HashMap<Double, Double>();
    	int n = lst_SortedValues.size(); //Only the kept values have a distribution
    	if (n<1) return mapFD; //EXIT - nothing to return
    	
    	// For values 0..10 and 5 intervals, tick is 2 and the first key is 1.
    	double dTick = (lst_SortedValues.get(n-1)-lst_SortedValues.get(0))/iIntervals;
    	double dHalfTick = 0.5*dTick;
    	double dCurrent = lst_SortedValues.get(0)+dTick;
    	int iCount = 0;
    	int iMaxIndex = n-1;
    	double dModeFreq =0; //Mode Count
    	for (int i=0, iBucket=1; i<=iMaxIndex; iBucket++){
    		// Count the values up to this bucket's edge; the last bucket ends at the maximum, so
    		// rounding in the tick sums loses no value. Empty buckets get a frequency of 0.
    		while (i<=iMaxIndex && (lst_SortedValues.get(i)<=dCurrent || iBucket>=iIntervals)){
    			iCount++;
    			i++;
    		}
    			double dRelFreq = iCount/(double)n;
    			mapFD.put(dCurrent-dHalfTick,dRelFreq);
    			//Estimate Mode
    			if (dRelFreq>dModeFreq){ d_Mode=dCurrent-dHalfTick;dModeFreq=dRelFreq;}
    			iCount = 0;
    			dCurrent = lst_SortedValues.get(0)+(iBucket+1)*dTick;
    	}
    	 
    	return mapFD;
    }

    /** Calculate the Cumulative Distribution
     * 
     * @param iIntervals
     * @return HashMap x,Prob
     */
    public HashMap<Double, Double> getCumulativeDistribution(int iIntervals){
  	  //Calculate Frequency count
      	HashMap<Double, Double> mapFD = new HashMap<Double, Double>();
      	int n = lst_SortedValues.size(); //Only the kept values have a distribution
      	if (n<1) return mapFD; //EXIT - nothing to return
      	
      	double dTick = (lst_SortedValues.get(n-1)-lst_SortedValues.get(0))/iIntervals;
      	double dHalfTick = 0.5*dTick;
      	double dCurrent = lst_SortedValues.get(0)+dTick;
      	int iCount = 0;
      	int iMaxIndex = n-1;
      	for (int i=0, iBucket=1; i<=iMaxIndex; iBucket++){
      		// Count the values up to this bucket's edge, as getFreqDistribution does; the last
      		// edge is the maximum.
      		while (i<=iMaxIndex && (lst_SortedValues.get(i)<=dCurrent || iBucket>=iIntervals)){
      			iCount++;
      			i++;
      		}
      			// iCount is never reset here, so each value is the share of values up to that
      			// edge. Keys are upper edges and the HashMap keeps no order.
      			double dRelFreq = iCount/(double)n;
      			mapFD.put(dCurrent,dRelFreq);
      			dCurrent+=dTick;
      			if (dCurrent>lst_SortedValues.get(iMaxIndex)) dCurrent = lst_SortedValues.get(iMaxIndex);
      	}
      	 
      	return mapFD;
      }
    
    /** Calculate Mode
     * @param iIntervals
     */
    public double getMode(int iIntervals){
    	// Called only to refresh d_Mode.
    	getFreqDistribution(iIntervals);
    
    	return d_Mode;
    }
    
    public double getMedian(){
    	// Index floor(0.5*size), which is the upper middle value for an even count.
    	return getNonParametricEstimate(0.5);
    }
    
    
    public Double[] getSortedValues() {
    	return lst_SortedValues.toArray(new Double[0]);
    }
    
    @Override
    public String toString(){
    	String str="";
    	for (Double dVal : lst_SortedValues){
			str+=dVal+"\n";
    	}
    	
    	return str;
    }
}
