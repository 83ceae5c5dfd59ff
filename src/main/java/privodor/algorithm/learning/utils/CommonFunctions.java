package privodor.algorithm.learning.utils;

import privodor.conf.Conf;

import java.util.List;
import java.util.Random;

/**
 * 
 * A class containing general methods to be used in other classes of the algorithm 
 * 
 *
 */
public class CommonFunctions {

	/**
	 * Method that does a roulette wheel selection 
	 * 
	 * @param arrWeights double[] - the weights
	 * @return iIndex int - the index of the selected value
	 */
	public static int doRoulette(double[] arrWeights) {
		// Picks an index with probability proportional to |weight|, so negative weights count by
		// magnitude. All-zero weights always give 0; an empty array throws
		// ArrayIndexOutOfBoundsException.
		Random r = Conf.instance().random;
		double dSum = 0;
		for (int i=0; i<arrWeights.length; i++) {
			dSum += Math.abs(arrWeights[i]);
		}
		double dTh = r.nextDouble() * dSum;
		int iIndex = 0;
		double dCum = Math.abs(arrWeights[iIndex]);
		while (dCum < dTh) {
			iIndex++;
			dCum += Math.abs(arrWeights[iIndex]);
		}
		return iIndex;
	}

	
	/**
	 * Method that does a roulette wheel selection with exploration mechanism
	 * 
	 * @param arrWeights double[] - the weights
	 * @param dExplorationRate double - a double value between 0 and 1 representing the exploration rate of the roulette wheel
	 * @return iIndex int - the index of the selected value
	 */
	public static int doRouletteWithExploration(double[] arrWeights, double dExplorationRate) 
	{
		Random r = Conf.instance().random;
		// An out-of-range rate returns 0, the same result as a real pick of index 0.
		if ((dExplorationRate > 1) || (dExplorationRate < 0)) 
		{
			System.err.println("doRouletteWithExploration : rate should be within (0,1)");
			return 0;
		}			
			
		double dSum = 0;
			
		for (int i=0; i<arrWeights.length; i++) 
		{
			dSum += Math.abs(arrWeights[i]);
		}				

		// Each index gets an equal extra share; e.g. weights [3, 1] and rate 0.5 give sum 4, share
		// 1 and total 6, so index 0 is picked with probability 4/6 and index 1 with 2/6.
		double dExplore = (dExplorationRate * dSum) / arrWeights.length;
			
		dSum *= (1 + dExplorationRate);
			
		double dTh = r.nextDouble() * dSum;
		int iIndex = 0;
		double dCum = Math.abs(arrWeights[iIndex]) + dExplore;
		while (dCum < dTh) 
		{
			iIndex++;
			dCum += Math.abs(arrWeights[iIndex]) + dExplore;
		}
		return iIndex;
	}

	
	/**
	 * Returns the average of the values in a list
	 * @param lstVals - list with values
	 * @return average value
	 */
	public double getAverage(List<Double> lstVals)
	{
		// An empty list averages to 0; a null element throws NullPointerException on unboxing.
		int iCnt = lstVals.size();

		if (iCnt == 0){
			return 0;
		}

		double dSum = 0;
		for (Double d: lstVals)
		{
			dSum += d;
		}

		return  (dSum/(double)iCnt);
	}
		
	/**
	 * Returns the average of the values in an array
	 * @param adVals - the array with values
	 * @return average value
	 */
	public static double getAverage(double[] adVals)
	{
		int iCnt = adVals.length;

		if (iCnt == 0){
			return 0;
		}

		double dSum = 0;
		for (int i=0;i<iCnt;i++)
		{
			dSum += adVals[i];
		}

		return  (dSum/(double)iCnt);		
	}

	
	/**
	 * Calculates and returns the number of values reaching a defined threshold
	 * 
	 * @param lstVals List - the values
	 * @param dTh double - the threshold
	 * @return iCnt int - the calculated number of outperformers
	 */
	public static int getOutperformerCount(List<Double> lstVals, double dTh) {
		int iCnt = 0;
		
		for (Double d: lstVals) {
			// The threshold is inclusive: values equal to dTh count.
			if (d >= dTh) {
				iCnt++;
			}
		}
		return iCnt;
	}
	
	
	/**
	 * Returns the indices 0..n-1 of the values in an array
	 * @param adVals - the array with values
	 * @return the index set
	 */
	public static double [] getIndexSet(double[] adVals)
	{
		double [] adIdx = new double [adVals.length];
		
		for (int i=0;i<adIdx.length;i++)
		{
			adIdx[i] = i;
		}
		return adIdx;
	}

	
	/**
	 * Returns the one-based indices 1..n of the values in an array
	 * @param adVals - the array with values
	 * @return the index set
	 */
	public static int [] getIntIndexSet(double[] adVals)
	{
		int [] adIdx = new int [adVals.length];
		
		for (int i=0;i<adIdx.length;i++)
		{
			adIdx[i] = i+1;
		}
		return adIdx;
	}
	
	
	public static double getMin (double [] adVals)
	{
		// An empty array returns Double.MAX_VALUE, and NaN entries are never chosen.
		double dMin = Double.MAX_VALUE;
		for (int i=0;i< adVals.length;i++)
		{
			if (dMin > adVals[i])
				dMin = adVals[i];
		}
		
		return dMin;
	}
	
	public static double getMax (double [] adVals)
	{
		// An empty array returns -Double.MAX_VALUE.
		double dMax = -Double.MAX_VALUE;
		for (int i=0;i< adVals.length;i++)
		{
			if (dMax < adVals[i])
				dMax = adVals[i];
		}
		
		return dMax;
	}
	
	
}
