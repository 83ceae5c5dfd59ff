package privodor.algorithm.learning;

import privodor.algorithm.learning.utils.Bin;
import privodor.algorithm.learning.utils.CommonFunctions;
import privodor.algorithm.learning.utils.Parameter;
import privodor.algorithm.learning.utils.ValueBin;
import privodor.algorithm.learning.utils.ValueParameter;
import privodor.solution.Architecture;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Re-partitions each controlled parameter's value range at cut points found by clustering the
 * performance and usage samples that its bins recorded in the iteration just completed.
 */
public class ParameterRangeClusterer<T> extends LearningAlgorithm<T>
{
    /**
     * Clustering used to identify the cut points for creating new bins
	 */
	protected GenericClustering clustering;

	/**
	 * Runs in two phases: first every parameter gets its cut points, then adaptParameterBins
	 * rebuilds all bin lists from them.
	 */
	@Override
	protected void learn(int iCompletedIteration, List<T> pop)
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
            // Samples from every bin are appended in bin-list order into one sequence; the
            // clustering orders them by value, which keeps the bins' samples together in that order.
            List<Double> binsPerformance = new LinkedList<Double>();
            List<Double> binsUsage = new LinkedList<Double>();
	        for (Bin xbin : lstBins)
	        {
	            // A bin that no solution has used since it was made has no samples.
	            if (xbin.getBinPerformance().getPerformanceHistory().size() <= iCompletedIteration)
	                continue;
	            LinkedList<Double> performance = xbin.getBinPerformance().getPerformanceHistory().get(iCompletedIteration);
	            Iterator<Double> iterator = performance.iterator();
	            while (iterator.hasNext())
	            {
	                binsPerformance.add(iterator.next());
	            }
	            List<Object> usage = xbin.getBinPerformance().getUsageHistory().get(iCompletedIteration);
	            if (usage != null)
	            {
	                for (Object us : usage)
	                    binsUsage.add((Double)us);
	            }
	        }
	        try
	        {
	            // A new clustering instance is created for each parameter, so no cluster state
	            // carries across parameters. An exception here is printed and ends learn, so no
	            // bins are rebuilt from a clustering that failed.
	            clustering = (GenericClustering) Class.forName("privodor.algorithm.learning.EntropyKMeansClustering").newInstance();
	            clustering.initialise(2, 2, binsPerformance, binsUsage);
	            clustering.classify();
	            clustering.cluster();
	        }
	        catch (Exception ex)
	        {
	            System.out.println(this.toString() + ex.toString());
	            throw new RuntimeException(ex);
	        }
	        /**
	         * Get the cluster membership of bins
	         */
	        int clusters[] = clustering.getMembershipMatrix().getClusters();
	        // The cast requires the created instance to be an EntropyKMeansClustering. The cut
	        // points stored here are what adaptParameterBins reads.
	        double cutPoints[] = ((EntropyKMeansClustering)clustering).getCutPoint();
	        param.setCutPoints(cutPoints);
	        /**
             * Update BinPerformanceCharateristics  
             */
            int i,index = 0 ;
            
            // Records one cluster label for each performance sample, walking the bins in the same
            // order, so each bin gets the labels of its own samples.
            for (Bin xbin : lstBins)
            {
            	if (xbin.getBinPerformance().getPerformanceHistory().size() <= iCompletedIteration)
            		continue;
            	for ( i = 0 ; i < xbin.getBinPerformance().getPerformanceHistory().get(iCompletedIteration).size() ; i++)
    	            xbin.getBinPerformance().addClassifierInformation(iCompletedIteration, clusters[i+index]);
            	index += i;
            }
	    }
	    // Adapt bins
	    adaptParameterBins(iCompletedIteration);
	}

    /**
     * Resize the bins of each parameter  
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
            List<Bin> newLstBins = new LinkedList<Bin>();
            /**
             * Foreach cut point
             */
            double cutpoints[] = param.getCutPoints();
            // Builds cutpoints.length + 1 contiguous bins, in the order the cut points are stored.
            // For example, min 0, cut points {2, 5} and a last old max of 10 give [0,2], [2,5] and
            // [5,10], with aliases 0, 1 and 2. Requires a ValueParameter with ValueBins.
            double newMin = ((ValueParameter)param).getMinValue();
            List<Bin> lstBins = param.getListBins();
            int index=0;
            for (double point : cutpoints)
            {
                double newMax = point;
                Bin newBin = new ValueBin(newMin, newMax, index++);
                takeMiddlePerformance(newBin, newMin, newMax, lstBins);
                newLstBins.add(newBin);
                newMin = point;
            }
            // Needs at least one existing bin. An empty list throws here.
            Bin lastBin = lstBins.get(lstBins.size()-1);
            double newMax = ((ValueBin)lastBin).getMax();
            Bin newBin = new ValueBin(newMin, newMax, index);
            takeMiddlePerformance(newBin, newMin, newMax, lstBins);
            newLstBins.add(newBin);
            param.setListBins(newLstBins);
        }
    }

    /** The new bin [min, max] takes the performance of the old bin that holds its middle. */
    private static void takeMiddlePerformance(Bin newBin, double min, double max, List<Bin> lstBins)
    {
        for (Bin oldBin : lstBins)
            if ((min + max) / 2 >= ((ValueBin) oldBin).getMin() && (min + max) / 2 <= ((ValueBin) oldBin).getMax())
                newBin.setBinPerformance(oldBin.getBinPerformance().clone());
    }
	
    @Override
    public void prepareInstancesForNextIteration(List<T> population, int iCompletedIteration)
    {
        for (T sol: population)
            prepareInstancesForNextIteration(sol, iCompletedIteration);
    }

    /**
     * This function finds out which bin is associated with this instance at this point of optimization.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void prepareInstancesForNextIteration(T sol, int iCompletedIteration)
    {
        // Gives this solution its own clone of every parameter, with a current bin picked by
        // roulette.
        HashMap<Object, Parameter> solParameterMap = new HashMap<Object, Parameter>();
        Iterator<Map.Entry<Object, Parameter>> itrSet = lstParametersToControl.entrySet().iterator();
        while (itrSet.hasNext())
        {
            Map.Entry<Object, Parameter> paramEntry = itrSet.next();
            Parameter param = paramEntry.getValue();
            Parameter newParameter = param.clone();
            List<Bin> lstBins = newParameter.getListBins();
            // The weight of a bin is its average performance times its width. For example,
            // averages 0.5 and 0.5 with widths 1 and 3 give weights 0.5 and 1.5.
            double adProbValues[] = new double[lstBins.size()];
            for (int i = 0; i < lstBins.size(); i++)
                adProbValues[i] = lstBins.get(i).getBinPerformance().getAveragePerformance(iCompletedIteration) *
                        (((ValueBin)lstBins.get(i)).getMax() - ((ValueBin)lstBins.get(i)).getMin()) ;
            int iBinIndex = CommonFunctions.doRoulette(adProbValues);
            // Set Current Bin
            Bin newBin = lstBins.get(iBinIndex);
            newParameter.setCurrentBin(newBin);
            // Keyed by parameter name. The new map replaces the solution's previous one, and the
            // cast requires T to be an Architecture.
            solParameterMap.put(newParameter.getName(), newParameter);
        }
        ((Architecture) sol).setParameterMap(solParameterMap);
    }

}
