/*
 * Configures the learner to choose bins with a plain multi-armed bandit. initialise first lets
 * PMLearner build its selectors, then replaces the map with one BanditAlone per controlled
 * parameter, keyed by parameter name. Each selector also gets one windowed credit record per bin
 * that stores fitness deltas. Rewards and bin selection follow the inherited learn and prepare
 * methods.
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
* Multi-Armed Bandit parameter control
 */

public class MABLearner<T extends Architecture> extends PMLearner<T>  {

        protected double scalingC = 0.5;
        protected double gamma=100;
        protected double decay=0.5;
        protected boolean user=false;

    @Override
    public void initialise(GenericComparator comp, List<Parameter> parameters) {
        super.initialise(comp, parameters);

        opSelector = new HashMap<>();
        for (Map.Entry<Object, Parameter> paramEntry : lstParametersToControl.entrySet()) {
            Parameter param = paramEntry.getValue();

            // The fourth argument is 0 here, where DMABLearner passes gamma.
            BanditAlone opS = new BanditAlone(param.getNumberBins(), user, scalingC, 0, W);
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
