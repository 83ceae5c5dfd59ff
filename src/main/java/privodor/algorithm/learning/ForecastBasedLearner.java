/*
 * Chooses each solution's next bin for every controlled parameter by roulette over the bins'
 * predicted performance instead of their average. learn seeds the predictions for the first three
 * iterations with the recorded average. doFinalTasks prints each bin's success-rate history beside
 * its predicted history.
 */
package privodor.algorithm.learning;

import privodor.algorithm.learning.utils.Bin;
import privodor.algorithm.learning.utils.CommonFunctions;
import privodor.algorithm.learning.utils.Parameter;
import privodor.solution.Architecture;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ForecastBasedLearner<T> extends LearningAlgorithm<T> {

    public void prepareInstancesForNextIteration(List<T> population, int iCompletedIteration) {
        for (T sol : population) {
            prepareInstancesForNextIteration(sol, iCompletedIteration);
        }
    }

    public void learn(int iCompletedIteration, List<T> pop) {
        // Only iterations 0, 1 and 2 get a prediction here; from iteration 3 on, this method
        // records none.
        if (iCompletedIteration < 3) {
            Iterator<Map.Entry<Object, Parameter>> mapAsIter = lstParametersToControl.entrySet().iterator();
            while (mapAsIter.hasNext()) {
                Map.Entry<Object, Parameter> paramEntry = mapAsIter.next();
                Parameter param = paramEntry.getValue();

                // Use the average performance as the prediction for the first iterations
                for (Bin bin : param.getListBins()) {
                    bin.getBinPerformance().addPredictedPerformance(iCompletedIteration, bin.getBinPerformance().getAveragePerformance(
                            iCompletedIteration));
                }
            }
        }

    }

    public void doFinalTasks(List<T> population) {
        // Print success rate history per bin
        Iterator<Map.Entry<Object, Parameter>> mapAsIter = lstParametersToControl.entrySet().iterator();
        while (mapAsIter.hasNext()) {
            Map.Entry<Object, Parameter> paramEntry = mapAsIter.next();
            Parameter param = paramEntry.getValue();
            for (Bin bin : param.getListBins()) {
                // The loop bound comes from the success-rate history, so the predicted history
                // must hold at least as many entries.
                for (int i = 0; i < bin.getBinPerformance().getSuccessRateHistory().size(); i++) {
                    System.out.println("Parameter," + param.getName() + ",Bin," + bin.getAlias() + ",Itr," + (i) + ","
                            + "SucessRate," + bin.getBinPerformance().getSuccessRateHistory().get(i) + ",PredictedSuccessRate,"
                            + bin.getBinPerformance().getPredictedSuccessRateHistory().get(i));
                }
            }
        }
    }

    @Override
    public void prepareInstancesForNextIteration(T solution, int iCompletedIteration) {
        double[] pv = null;
        int iBinIndex = 0;
        Iterator<Map.Entry<Object, Parameter>> mapAsIter = null;
        HashMap<Object, Parameter> solParameterMap = new HashMap<Object, Parameter>();
        mapAsIter = lstParametersToControl.entrySet().iterator();
        while (mapAsIter.hasNext()) {
            Map.Entry<Object, Parameter> paramEntry = mapAsIter.next();
            //Prepare Probability Vector for current Parameter Selection
            Parameter param = paramEntry.getValue();
            // The choice is made on a clone, and that clone is what the solution receives.
            Parameter newParameter = param.clone();
            List<Bin> lstBins = param.getListBins();
            pv = new double[lstBins.size()];
            for (int i = 0; i < lstBins.size(); i++) {
                // The weights are the predicted performances for the completed iteration, where
                // the base class uses averages.
                pv[i] = lstBins.get(i).getBinPerformance().getPredictedPerformance(iCompletedIteration);
            }
            // Determine Bin Index through Roulette Selection
            iBinIndex = CommonFunctions.doRoulette(pv);
            // The index picked from the original's bins is used on the clone, relying on both
            // listing their bins in the same order.
            Bin newCurrentBin = newParameter.getBin(iBinIndex);
            newParameter.setCurrentBin(newCurrentBin);

            //Assign Bin to Solution for current Parameter Selection
            solParameterMap.put(newParameter.getName(), newParameter);
            // One line is printed per parameter for every solution, so output grows with
            // population size times parameter count.
            System.out.println("Iteration:" + iCompletedIteration + ":Parameter:" + newParameter.getName() + ":Value:" + newParameter.getBin(iBinIndex).getValue());
        }
        ((Architecture) solution).setParameterMap(solParameterMap);
    }
}
