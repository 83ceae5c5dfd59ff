/*
 * Reshapes each controlled parameter's value bins after every iteration, using the success rates
 * the parent learner has just recorded. learn first lets the parent score every bin.
 * adaptParameterBins then reads those scores for the same iteration. It splits each bin at the top
 * rate, folds each bin at the bottom rate into the bin before it, and copies the rest. The rebuilt
 * list replaces the parameter's bins, so later bin selection sees the new ranges.
 */
package privodor.algorithm.learning;

import privodor.algorithm.learning.utils.Bin;
import privodor.algorithm.learning.utils.Parameter;
import privodor.algorithm.learning.utils.ValueBin;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ParameterRangeLearner<T> extends SuccessBasedLearner<T>
{
	@Override
	public void learn(int iCompletedIteration, List<T> pop)
	{
	    // Must run first: it stores this iteration's success rate for every bin, and
	    // adaptParameterBins reads that entry back.
	    super.learn(iCompletedIteration, pop);
	    adaptParameterBins(iCompletedIteration);
	}
	
	/**
	 * Splits the best bins and merges the worst bins into their predecessor.
	 * @param iCompletedIteration
	 */
    public void adaptParameterBins(int iCompletedIteration)
	{
	    Iterator<Map.Entry<Object, Parameter>> itrSet = lstParametersToControl.entrySet().iterator();
	    /**
	     * Foreach Parameter
	     */
	    while (itrSet.hasNext())
	    {
	        Map.Entry<Object, Parameter> paramEntry = itrSet.next();
	        Parameter param = paramEntry.getValue();
	        List<Bin> lstBins = param.getListBins();
	        // Both extremes start from the second bin, so each parameter needs at least two bins.
	        double bestBinPerformance = lstBins.get(1).getBinPerformance().getSuccessRateHistory().get(iCompletedIteration);
	        double worstBinPerformance = bestBinPerformance;
	        for (Bin bin : lstBins)
	        {
	            double binPerformance = bin.getBinPerformance().getSuccessRateHistory().get(iCompletedIteration);
	            if (binPerformance > bestBinPerformance)
	                bestBinPerformance = binPerformance;
	            if (binPerformance < worstBinPerformance)
	                worstBinPerformance = binPerformance;
	            // The 0.01 is recorded after this bin's rate has already taken part in the best
	            // and worst comparisons, so it does not change them.
	            if (binPerformance == 0)
	                bin.getBinPerformance().addSuccessRate(iCompletedIteration, 0.01);
	        }
	        List<Bin> newLstBins = new LinkedList<Bin>();
	        for (Bin xbin : lstBins)
	        {
	            ValueBin bin = (ValueBin) xbin;
	            double binPerformance = bin.getBinPerformance().getSuccessRateHistory().get(iCompletedIteration);
	            double oldMax = bin.getMax();
	            double oldMin = bin.getMin();
	            // Ties at the top are all split. If every bin has the same rate, best equals worst
	            // and this branch catches every bin, so no bin is merged.
	            if (binPerformance >= bestBinPerformance)
	            {
	                double intervalLength = (oldMax - oldMin) / 2; 
	                // Example: a bin [0, 8] gives intervalLength 4, newMax 2 and newMin 2.0001, so
	                // the two copies cover [0, 2] and [2.0001, 8].
	                double newMax = oldMin + (intervalLength / 2); 
	                double newMin = oldMin + (intervalLength / 2) + .0001;
	                Bin newBin1 = bin.clone();
	                ((ValueBin) newBin1).setMax(newMax);
	                Bin newBin2 = bin.clone();
	                ((ValueBin) newBin2).setMin(newMin);
	                newLstBins.add(newBin1);
	                newLstBins.add(newBin2);
	            }
	            else
	            {
	                if (binPerformance <= worstBinPerformance)
	                {
	                    // A worst bin is dropped and its range is added to the last bin already in
	                    // the new list. While that list is still empty, a worst bin whose max
	                    // differs from the last bin's max is kept as a copy.
	                    if (newLstBins.size() > 0 || bin.getMax() == ((ValueBin) param.getListBins().get(lstBins.size() - 1)).getMax())
	                    {
	                        ((ValueBin) newLstBins.get(newLstBins.size() - 1)).setMax(oldMax);
	                    }
	                        
	                    else
	                    {
	                        Bin newBin = bin.clone();
	                        newLstBins.add(newBin);
	                    }
	                }
	                else
	                {
	                    Bin newBin = bin.clone();
	                    newLstBins.add(newBin);
	                }
	            }
	                
	        }
	        // Copies keep their old index, so the bins are numbered by position again, as the
	        // crediting of solutions to bins expects.
	        for (Bin newBin : newLstBins)
	            newBin.setBinIndex(newLstBins.indexOf(newBin));
	        // Set new Parameter Bins
	        param.setListBins(newLstBins);
	    }
	}
	
    

}
