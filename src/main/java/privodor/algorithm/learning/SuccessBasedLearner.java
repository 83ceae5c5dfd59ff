/*
 * Scores every bin of every controlled parameter by how often the solutions that used it beat a
 * reference solution, and draws each solution's bins from those scores. learn picks the reference
 * at the threshold percentile of the population, then records for each bin the share of this
 * iteration's uses that outperformed it. prepareInstancesForNextIteration reads that same
 * iteration's rates as roulette weights. It gives every solution its own copy of each parameter,
 * with a drawn current bin. learn must therefore run for an iteration before bins are drawn with
 * it.
 */
package privodor.algorithm.learning;

import privodor.algorithm.learning.utils.Bin;
import privodor.algorithm.learning.utils.CommonFunctions;
import privodor.algorithm.learning.utils.Parameter;
import privodor.solution.Architecture;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SuccessBasedLearner<T> extends LearningAlgorithm<T>
{
    /**
     * Percentile passed to getPercentile; with 0.1 the reference sits at index 0.9 times the
     * population size in the sorted order.
     */
    private double threshold = .1;

	@Override
	public void learn(int iCompletedIteration, List<T> population)
	{
	    Iterator<Map.Entry<Object, Parameter>> itrSet = lstParametersToControl.entrySet().iterator();
	    /**
	     * Foreach Parameter
	     */
	    while (itrSet.hasNext())
	    {
	        Map.Entry<Object, Parameter> paramEntry = itrSet.next();
	        Parameter param = paramEntry.getValue();
	        /**
	         * For each bin
	         */
	        Architecture sol = (Architecture) getPercentile(population, threshold);
	        for (Bin bin : param.getListBins())
	        {
                // Counts, for this iteration, the bin's recorded results that outperform the
                // reference's first attribute value under performanceMetric.
                int inAboveAvg = bin.getBinPerformance().getOutperformerCount(performanceMetric,
                        sol.getAttributeValue(0), iCompletedIteration, true);
                int inTotalUsage = bin.getBinPerformance().getUsage(iCompletedIteration);
                // Example: 3 outperformers in 12 uses give 0.25; a bin unused in this iteration
                // gets 0.01 rather than zero.
                double dSuccessProbability = (inTotalUsage > 0) ? (double) inAboveAvg / (double) inTotalUsage : 0.01;
                bin.getBinPerformance().addSuccessRate(iCompletedIteration, dSuccessProbability);
	        }
	    }
	}
	
	/**
	 * Sorts the population and returns the solution at the given percentile.
	 * 
	 * @param population
	 * @param dPercentile
	 * @return
	 */
	
	public T getPercentile(List<T> population, double dPercentile)
	{
	    // Sorts the caller's list in place, so the population order changes for the caller; learn
	    // repeats this sort for each parameter.
	    Collections.sort(population, performanceMetric);
	    // Truncation picks the index: 50 solutions at 0.1 give 0.9 * 50 = 45. The population must
	    // be non-empty and dPercentile above 0 for the index to stay in range.
	    int iIndex = (int) ((1 - dPercentile) * population.size());
	    return population.get(iIndex);
	}
	
    
    public void doFinalTasks(List<T> population)
    {
        Iterator<Map.Entry<Object, Parameter>> itrSet = lstParametersToControl.entrySet().iterator();
        while (itrSet.hasNext())
        {
            Map.Entry<Object, Parameter> paramEntry = itrSet.next();
            Parameter param = paramEntry.getValue();
            for (Bin bin : param.getListBins())
            {
                List<Double> performanceHistory = bin.getBinPerformance().getSuccessRateHistory(); 
                for (int i = 0; i < performanceHistory.size(); i++)
                {
                    String printRes = "Parameter," + param.getName() + ",Bin," + bin.getAlias() + ",Itr," + i + ",SucessRate," + performanceHistory.get(i);
                }
            }
        }
    }
	
    @Override
    public void prepareInstancesForNextIteration(List<T> population, int iCompletedIteration)
    {
        for (T sol: population)
        {
            HashMap<Object, Parameter> solParameterMap = new HashMap<Object, Parameter>();
            Iterator<Map.Entry<Object, Parameter>> itrSet = lstParametersToControl.entrySet().iterator();
            while (itrSet.hasNext())
            {
                Map.Entry<Object, Parameter> paramEntry = itrSet.next();
                Parameter param = paramEntry.getValue();
                Parameter newParameter = param.clone();
                // Weights come from the learner's shared bins, but the chosen bin is taken by
                // position from the clone, so both lists must keep the same order.
                List<Bin> lstBins = param.getListBins();
                double adProbValues[] = new double[lstBins.size()];
                for (int i = 0; i < lstBins.size(); i++)
                    adProbValues[i] =  lstBins.get(i).getBinPerformance().getSuccessRateHistory().get(iCompletedIteration);
                int iBinIndex = CommonFunctions.doRoulette(adProbValues);
                // Set Current Bin                                                   
                Bin newCurrentBin = newParameter.getBin(iBinIndex);
                newParameter.setCurrentBin(newCurrentBin);
                solParameterMap.put(newParameter.getName(), newParameter);
            }
            ((Architecture) sol).setParameterMap(solParameterMap);
        }            
    }


}
