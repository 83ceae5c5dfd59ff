/*
 * Configures the learner to choose bins with a restarting bandit instead of probability matching.
 * After the parent builds its selectors, initialise replaces the map with one BanditRestart per
 * controlled parameter, keyed by parameter name and given the scaling, gamma and window settings.
 * Each selector also gets one windowed credit record per bin. Learning and bin selection are
 * inherited from PMLearner.
 */
package privodor.algorithm.learning.benchmarks;

import privodor.algorithm.learning.utils.Bin;
import privodor.algorithm.learning.utils.Parameter;
import privodor.solution.Architecture;
import privodor.solution.comparator.GenericComparator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
* Dynamic Multi-Armed Bandit Learner.
 */

public class DMABLearner<T extends Architecture>
        extends PMLearner<T> {

    protected double scalingC = 0.5;
    protected double gamma = 100;
    protected double decay = 0.5;
    protected boolean user = false;


    @Override
    public void initialise(GenericComparator comp, List<Parameter> parameters) {
        super.initialise(comp, parameters);

        // Discards the ProbMatching selectors built by super.initialise, so only the bandit
        // selectors remain.
        opSelector = new HashMap<>();
        for (Map.Entry<Object, Parameter> paramEntry : lstParametersToControl.entrySet()) {
            Parameter param = paramEntry.getValue();

            BanditRestart opS = new
            		BanditRestart(param.getNumberBins(), user, scalingC, gamma, W);
            
            opS.credit = new LinkedList<CreditAssignment>();
            List<Bin> lstBins = param.getListBins();
            int inBins = lstBins.size();
            for (int i = 0; i < inBins; i++) {
                CreditAssignment crA = new CreditAssignment(W, true, typeCAS, normalized);
                opS.credit.add(crA);
            }
            opSelector.put(param.getName(), opS);
        }
    }
}
