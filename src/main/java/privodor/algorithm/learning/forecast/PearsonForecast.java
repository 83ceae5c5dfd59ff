package privodor.algorithm.learning.forecast;

import privodor.algorithm.learning.ForecastBasedLearner;
import privodor.algorithm.learning.utils.Bin;
import privodor.algorithm.learning.utils.Parameter;
import privodor.util.CommonFunctions;

import java.util.List;
import java.util.Map;

import jsc.datastructures.PairedData;
import jsc.regression.PearsonCorrelation;

/**
 * A class used for forecasting the performance of each parameter bin in the next iteration by fitting a regression line
 * to its average performance history
 * 
 * @param <T>
 */

public class PearsonForecast<T extends Object> extends ForecastBasedLearner<T> {

	
	
	
	@Override
	public void learn(int iCompletedIteration, List<T> pop) {
        
		// Iterations 0 to 2 fit no line and reuse the iteration's average fitness as the
		// prediction.
		if (iCompletedIteration < 3) 
		{			
			// iterate all controlled parameters 
			for (Map.Entry <?, Parameter>paramEntry : this.lstParametersToControl.entrySet())
			{
				Parameter param = paramEntry.getValue();
				List<Bin> lstBins = param.getListBins(); 
				
				// iterate all bins (parameter values)
				for (Bin bin : lstBins)
				{					
					// use the average performance of this iteration as the prediction
					bin.getBinPerformance().addPredictedPerformance(iCompletedIteration,bin.getBinPerformance().getAveragePerformance(iCompletedIteration));						 					 					
				} // end bins loop					
			} // end parameters loop			 	
		}		
		else 
		{
			// iterate all controlled parameters 
			for (Parameter param : this.lstParametersToControl.values())
			{
				List<Bin> lstBins = param.getListBins(); 							
				
				// iterate all bins (parameter values)
				for (Bin bin : lstBins)
				{					
					// get the average performance for this bin
					List<Double> adHistory =  bin.getBinPerformance().getAveragePerformance();
										
					// This fits the averagePerformance list against x values 0..n-1.
					double [] history = CommonFunctions.arrayFromList(adHistory);
					double [] adIndexSet = CommonFunctions.getIndexSet(history);
					
					// fit a least squares regression line to the average performance
					if (history.length > 0)
					{
						PairedData o_PairedData = new PairedData (adIndexSet, history);
						
						PearsonCorrelation o_PearsonCorrelation = null;
					  
						try {
						o_PearsonCorrelation = new PearsonCorrelation(o_PairedData);
						}
						catch (Exception ex)
						{
							System.out.println(ex.toString());
							// A failed fit leaves only this bin without a prediction for this
							// iteration (it reads as 0.01); the other bins and parameters get theirs.
							continue;
						}
						double A = o_PearsonCorrelation.getA();
						double B = o_PearsonCorrelation.getB();
						
						// A is the intercept and B the slope on x = 0..n-1. With one entry per
						// iteration 0..iCompletedIteration, x = iCompletedIteration+1 is the next
						// one; e.g. A 0.2, B 0.01 and iteration 5 give 0.26.
						double next = A +  B * (iCompletedIteration +1);						
						
						// store the predicted performance for this bin
						bin.getBinPerformance().addPredictedPerformance (iCompletedIteration , next);						 					 					
					}
				} // end bins loop

			} // end parameters loop
	    }
	} // end learn method
	
	 	
}
