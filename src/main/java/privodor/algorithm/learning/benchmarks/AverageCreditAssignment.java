/*
 * Draws each solution's next bin for every parameter by roulette over the bins' average success in
 * a recent window.
 */
package privodor.algorithm.learning.benchmarks;

import privodor.algorithm.learning.SuccessBasedLearner;
import privodor.algorithm.learning.utils.Bin;
import privodor.algorithm.learning.utils.Parameter;
import privodor.solution.Architecture;
import privodor.util.CommonFunctions;

import java.util.List;

public class AverageCreditAssignment<T extends Architecture> extends SuccessBasedLearner<T>
{
	@Override
	public void prepareInstancesForNextIteration(List<T> population, int iCompletedIteration)
	{
	    int window = 5;
	    for (T sol: population)
        {
	        // Works on the solution's own parameter objects and sets their current bins in place,
	        // rather than cloning the learner's shared parameters.
	        for (Parameter param: sol.getParameterMap().values())
            {
	            // Do roulette Wheel Selection
	            List<Bin> lstBins = param.getListBins();
                int inBins = lstBins.size();
                double adProbValues[] = new double[inBins];
                for (int i = 0; i < inBins; i ++)
                {
                    // The weight is the bin's average success over a window of 5 iterations, as
                    // computed by getAverageSuccessInWindow for the completed iteration.
                    adProbValues[i] = lstBins.get(i).getBinPerformance().getAverageSuccessInWindow(window, iCompletedIteration);
                    
                }
                // Set New Bin
                int iBinIndex = CommonFunctions.doRoulette(adProbValues);
                param.setCurrentBin(lstBins.get(iBinIndex));
            }
        }
	}

}
