package privodor.algorithm.learning.benchmarks;

import privodor.algorithm.learning.SuccessBasedLearner;
import privodor.algorithm.learning.utils.Bin;
import privodor.algorithm.learning.utils.Parameter;
import privodor.solution.Architecture;
import privodor.util.CommonFunctions;

import java.util.List;

/**
 * Type of learner that picks the values for parameters in each new instance by finding window of best
 * successes for the current iteration (for each bin) and then roulette wheel on those values.
 */
public
class ExtremeCreditAssignment <T extends Architecture> extends SuccessBasedLearner<T>
{

    @Override
    public void prepareInstancesForNextIteration(List<T> population, int iCompletedIteration)
    {
        // Only the last 5 iterations are examined for each bin's extreme success.
        int window = 5;
        
        // Every solution draws its own bin, so one population can mix bins.
        for (T sol : population)
        {
            for (Parameter param : sol.getParameterMap().values())
            {
                List<Bin> lstBins = param.getListBins();
                int iBinIndex = 0;
                int inBins = lstBins.size();
                double[] adProbValues = new double[inBins];
                // adProbValues keeps the order of lstBins, so the roulette index maps straight
                // back to a bin.
                for (int i = 0; i < inBins; i++)
                {
                	adProbValues[i] = lstBins.get(i).getBinPerformance().getExtremeSuccessInWindow(window, iCompletedIteration);
                }

                iBinIndex = CommonFunctions.doRoulette(adProbValues);
                param.setCurrentBin(lstBins.get(iBinIndex));
            }
        }
    }
}
