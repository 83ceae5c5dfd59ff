/*
 * Sets up one adaptive pursuit selector for each controlled parameter, treating the parameter's
 * bins as its operators.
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

public class APLearner<T extends Architecture> extends PMLearner<T>
{
	/**
	 * Pursuit rate handed to every AdaptPursuit built here.
	 */
	double beta = 0.8;

	@Override
	public void initialise(GenericComparator performanceMetric, List<Parameter> lstParamtersToControl)
	{
	    super.initialise(performanceMetric, lstParamtersToControl);
        // Create an operator selector for each parameter.
        opSelector =  new HashMap<>();
        // Replaces any selector map set before this call, building a new selector for each
        // parameter; each entry is keyed by parameter name.
        for (Map.Entry<Object, Parameter> paramEntry : lstParametersToControl.entrySet()) 
        {
            Parameter param = paramEntry.getValue();
            // Create an adaptive pursuit selector over the parameter's bins
            AdaptPursuit opS = new AdaptPursuit(param.getNumberBins(),
                    p_min, alpha, beta);
            opS.credit = new LinkedList<>();
            List<Bin> lstBins = param.getListBins();
            for (Bin bin : lstBins)
            {
                // Create Credit assignment for each bin.
                CreditAssignment crA = new CreditAssignment(W, true, typeCAS, normalized);
                // Credits are added in bin order, so credit i belongs to bin i of this parameter.
                opS.credit.add(crA);
            }
            opSelector.put(param.getName(), opS);
        }
	    
	}

	
	

}
