/*
 * Tracks, for each controlled parameter, how its bins perform, and reassigns bins to solutions
 * between iterations. onIterationComplete credits each solution's result to the bin it used and
 * stores per-bin averages. It then calls learn and finally prepareInstancesForNextIteration, so
 * learn sees this iteration's averages and solutions get their new bins last. Solutions without a
 * parameter map are first given random bins. Every T is cast to Architecture, so solutions must be
 * Architectures at run time.
 */
package privodor.algorithm.learning;

import privodor.algorithm.learning.utils.Bin;
import privodor.algorithm.learning.utils.CommonFunctions;
import privodor.algorithm.learning.utils.Parameter;
import privodor.conf.Conf;
import privodor.solution.Architecture;
import privodor.solution.comparator.GenericComparator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class LearningAlgorithm<T> {

    private static final Log log = LogFactory.getLog(LearningAlgorithm.class);
    protected Map<Object, Parameter> lstParametersToControl;
    protected GenericComparator performanceMetric;
    protected Random random = Conf.instance().random;

    public void initialise(GenericComparator comp, List<Parameter> parameters) {
        performanceMetric = comp;
        lstParametersToControl = new HashMap<Object, Parameter>();

        for (Parameter newParameter : parameters) {
            // The map is keyed by the parameter name's toString; when names repeat, only the last
            // Parameter is kept.
            lstParametersToControl.put(newParameter.getName().toString(), newParameter);
        }

    }

    public void onIterationComplete(List<T> population, int iCurrentIteration) {
        for (T sol : population) {
            // A solution without a parameter map gets random bins first, so it can still be
            // credited below.
            if (((Architecture) sol).getParameterMap() == null) {
                assignRandomParametersToSolutions(sol, iCurrentIteration);
            }
            for (Parameter prm : ((Architecture) sol).getParameterMap().values()) {
                Bin curSolutionBin = prm.getCurrentBin();
                // A name absent from lstParametersToControl leaves controlledParam null; the
                // controlled bin is then found at the index of the solution's current bin.
                Parameter controlledParam = lstParametersToControl.get(prm.getName().toString());
                Bin controlledBin = controlledParam.getBin(curSolutionBin.getBinIndex());
                // Usage records the value held by the solution's own bin.
                controlledBin.getBinPerformance().addUsage(iCurrentIteration, curSolutionBin.getValue());
                // Both versions credit attribute 0 (no solution is given a ranking).
                controlledBin.getBinPerformance().addPerformance(iCurrentIteration, ((Architecture) sol).getAttributeValue(0));
            }
        }

        for (Parameter param : lstParametersToControl.values()) {
            String sUsage = "";
            for (Bin bin : param.getListBins()) {
                // A bin that no solution used in this iteration averages 0.
                bin.getBinPerformance().addAveragePerformance(iCurrentIteration, bin.getBinPerformance().getAveragePerformance(iCurrentIteration));
                // Each bin's usage is appended after a comma, giving one log line per parameter in
                // bin order.
                sUsage += "," + bin.getBinPerformance().getUsage(iCurrentIteration);
            }
            log.info("Iteration:" + iCurrentIteration + ":Parameter:" + param.getName() + ":SolutionsPerBin" + sUsage);
        }

        // learn runs after every bin has this iteration's average, and bin reassignment follows
        // learn so it can use what learn records.
        learn(iCurrentIteration, population);

        prepareInstancesForNextIteration(population, iCurrentIteration);
    }

    /**
     * Handles one solution. Usage and performance are recorded as above, but the average is
     * computed directly from the iteration's performance history, and only when that history
     * already has an entry for the iteration. learn then gets a one-element list, and only this
     * solution is given new bins.
     */
    public void onIterationComplete(T sol, int iCurrentIteration) {

        if (((Architecture) sol).getParameterMap() == null) {
            assignRandomParametersToSolutions(sol, iCurrentIteration);
        }
        for (Parameter prm : ((Architecture) sol).getParameterMap().values()) {
            Bin curSolutionBin = prm.getCurrentBin();
            Parameter controlledParam = lstParametersToControl.get(prm.getName().toString());
            Bin controlledBin = controlledParam.getBin(curSolutionBin.getBinIndex());
            controlledBin.getBinPerformance().addUsage(iCurrentIteration, curSolutionBin.getValue());
            controlledBin.getBinPerformance().addPerformance(iCurrentIteration, ((Architecture) sol).getAttributeValue(0));
        }

        for (Parameter param : lstParametersToControl.values()) {
            String sUsage = "";
            for (Bin bin : param.getListBins()) {
                sUsage += "," + bin.getBinPerformance().getUsage(iCurrentIteration);
                List<LinkedList<Double>> performance = bin.getBinPerformance().getPerformanceHistory();
                if (performance.size() > iCurrentIteration) {
                    List<Double> perf = performance.get(iCurrentIteration);
                    double[] arrPer = new double[perf.size()];
                    for (int i = 0; i < perf.size(); i++) {
                        arrPer[i] = perf.get(i);
                    }
                    double avgPerf = CommonFunctions.getAverage(arrPer);
                    bin.getBinPerformance().addAveragePerformance(iCurrentIteration, avgPerf);
                }
            }
            log.info("Iteration:" + iCurrentIteration + ":Parameter:" + param.getName() + ":SolutionsPerBin" + sUsage);
        }

        List<T> pop = new LinkedList<T>();
        pop.add(sol);
        learn(iCurrentIteration, pop);

        prepareInstancesForNextIteration(sol, iCurrentIteration);
    }

    protected abstract void learn(int iCompletedIteration, List<T> pop);

    protected abstract void prepareInstancesForNextIteration(List<T> population, int iCompletedIteration);

    /**
     * Base selection gives each bin a weight equal to its average performance for the completed
     * iteration and spins the roulette once per controlled parameter. The solution's map is then
     * replaced by a new one holding one cloned Parameter per controlled parameter.
     */
    public void prepareInstancesForNextIteration(T sol, int iCompletedIteration) {
        double[] pv = null;
        int iBinIndex = 0;
        HashMap<Object, Parameter> solParameterMap = new HashMap<Object, Parameter>();
        for (Map.Entry<Object, Parameter> paramEntry : lstParametersToControl.entrySet()) {
            //Prepare Probability Vector for current Parameter Selection
            Parameter param = paramEntry.getValue();
            Parameter newParameter = param.clone();
            List<Bin> lstBins = param.getListBins();
            pv = new double[lstBins.size()];
            for (int i = 0; i < lstBins.size(); i++) {
                pv[i] = lstBins.get(i).getBinPerformance().getAveragePerformance(iCompletedIteration);
            }
            // Determine Bin Index through Roulette Selection
            iBinIndex = CommonFunctions.doRoulette(pv);
            // The bin is taken from the clone, at the index chosen from the original's bins.
            Bin newCurrentBin = newParameter.getBin(iBinIndex);
            newParameter.setCurrentBin(newCurrentBin);


            //Assign Bin to Solution for current Parameter Selection
            solParameterMap.put(newParameter.getName(), newParameter);
        }

        ((Architecture) sol).setParameterMap(solParameterMap);
    }

    public void assignRandomParametersToSolutions(List<T> population, int iCompletedIteration) {
        for (T sol : population) {
            assignRandomParametersToSolutions(sol, iCompletedIteration);
        }
    }

    /**
     * Replaces any existing map with fresh clones of every controlled parameter, each set by
     * initialiseRandomly for the given iteration.
     */
    public void assignRandomParametersToSolutions(T sol, int iCompletedIteration) {
        HashMap<Object, Parameter> solutionParametersMap = new HashMap<Object, Parameter>();
        for (Map.Entry<Object, Parameter> paramEntry : lstParametersToControl.entrySet()) {
            Parameter prm = paramEntry.getValue();
            Parameter newParam = prm.clone();
            newParam.initialiseRandomly(iCompletedIteration);
            solutionParametersMap.put(newParam.getName(), newParam);
        }
        ((Architecture) sol).setParameterMap(solutionParametersMap);
    }
}
