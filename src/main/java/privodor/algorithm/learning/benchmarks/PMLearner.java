/*
 * Controls parameter bins by turning changes in each bin's average performance into rewards for a
 * selector per parameter. initialise creates, for each controlled parameter, a ProbMatching
 * selector keyed by parameter name, with one windowed credit record per bin. After each completed
 * iteration from the second on, learn gives every bin the change in its average performance since
 * the previous iteration and lets the selector update from it. prepareInstancesForNextIteration
 * then asks the selector for a bin index for each parameter of each solution. initialise must run
 * before learn or selection, since both look up opSelector.
 */
package privodor.algorithm.learning.benchmarks;

import privodor.algorithm.learning.LearningAlgorithm;
import privodor.algorithm.learning.utils.Bin;
import privodor.algorithm.learning.utils.BinPerformance;
import privodor.algorithm.learning.utils.Parameter;
import privodor.solution.Architecture;
import privodor.solution.comparator.GenericComparator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Learner that carries out the Probability Matching mechanism
 */

public class PMLearner<T extends Architecture>
        extends LearningAlgorithm<T> {    
    
	protected double p_min = 0.15;
    protected double alpha = 0.8;
    /**
     * Window length for every credit record, also passed to the bandit selectors of subclasses.
     */
    protected int W=50;
    /**
     * Credit type given to every record: 0 best, 1 window average, 2 last reward.
     */
    protected int typeCAS=0;    
    protected boolean normalized = false;
    /**
     * Keyed by parameter name; subclasses replace the whole map after calling this initialise.
     */
    protected HashMap<Object,OperatorSelection> opSelector;
    protected int timeTotal=4;
 
    
    @Override
    public void initialise(GenericComparator comp, List<Parameter> parameters) {
        super.initialise(comp, parameters);

        opSelector = new HashMap<Object,OperatorSelection>();
        for (Map.Entry<Object, Parameter> paramEntry : lstParametersToControl.entrySet()) {
            Parameter param = paramEntry.getValue();

            ProbMatching opS = new ProbMatching(param.getNumberBins(), p_min, alpha);
            opS.credit=new LinkedList<CreditAssignment>();

            List<Bin> lstBins = param.getListBins();
            int inBins = lstBins.size();
            for (int i = 0; i < inBins; i++) {
                // true stores fitness deltas, but learn calls addReward, so rewards enter the
                // window unchanged either way.
                CreditAssignment crA = new CreditAssignment(W, true, typeCAS, normalized);
                opS.credit.add(crA);                
            }            

            opSelector.put(param.getName(), opS);
        }
    }

    @Override
    protected void learn(int iCompletedIteration, List<T> pop) {
    	
    	int iMinimumIterations = 2;
    	// Iterations 0 and 1 are skipped, so the first reward compares iteration 2 with iteration
    	// 1.
    	if (iCompletedIteration<iMinimumIterations){
            return;
    	}
    	else{    		
    		for (Map.Entry<Object, Parameter> paramEntry : lstParametersToControl.entrySet()) {
    			Parameter param = paramEntry.getValue();

    			List<Bin> lstBins = param.getListBins();
    			for (Bin bin : lstBins) {
    				BinPerformance bPer = bin.getBinPerformance();

    				// An average that rises from 0.6 to 0.9 gives 0.3; a drop gives a negative
    				// reward, which still enters the window.
    				double reward = bPer.getAveragePerformance(iCompletedIteration) - bPer.getAveragePerformance(iCompletedIteration - 1);

    				// The bin's index selects its credit record, so bin indices must match list
    				// positions from 0 upward.
    				opSelector.get(param.getName()).credit.get(bin.getBinIndex()).addReward(reward);
    				// Follows addReward so the selector reads the reward just stored.
    				opSelector.get(param.getName()).applyReward(bin.getBinIndex());
    			}
    		}    		
    	}
    }
    

    @Override
    public void prepareInstancesForNextIteration(List<T> population, int iCompletedIteration) {
        for (T sol : population) {
            prepareInstancesForNextIteration(sol, iCompletedIteration);
        }
    }

    @Override
    public void prepareInstancesForNextIteration(T sol, int iCurrentIteration) {
            for (Parameter param : sol.getParameterMap().values()) {
                List<Bin> lstBins = param.getListBins();
                // Each solution draws independently. Nothing changes timeTotal, so
                // every call passes 4.
                int iBinIndex = opSelector.get(param.getName()).selectOperator(timeTotal);
                // The returned index is used as a list position, so it must be below the number of
                // bins.
                param.setCurrentBin(lstBins.get(iBinIndex));
            }
    }
}
