package privodor.algorithm.learning.forecast;

import privodor.algorithm.learning.ForecastBasedLearner;
import privodor.algorithm.learning.utils.Bin;
import privodor.algorithm.learning.utils.Parameter;
import privodor.util.CommonFunctions;
import privodor.util.statistics.EWMA;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class used for forecasting the performance of each parameter bin in the next iteration by using a EWMA (exponentially weighted moving average) model.
 * 
 * @param <T>
 */

public class EWMAForecast<T extends Object> extends ForecastBasedLearner<T> {

	private static final Log log = LogFactory.getLog(EWMAForecast.class);
	
	/** The default value for lambda */
	private double d_Lambda = 0.3;
	
	/** The default value for the exploration ratio */
	private double d_ExplorationRatio = 0.1;
	
	
	
	
	@Override
	public void learn(int iCompletedIteration, List<T> pop) {
        
		// Iterations 0 to 2 use no model: each bin's prediction is its average fitness in the
		// iteration just completed, or 0 if it has none.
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
				int inBins = lstBins.size();
				double [] adProbValues = new double [inBins];				
				
				// iterate all bins (parameter values)
				for (int i = 0; i < inBins;i++)
				{					
					// fit the EWMA model to the average performance of the bin
					List<Double> adHistory =  lstBins.get(i).getBinPerformance().getAveragePerformance();
										
					double [] history = CommonFunctions.arrayFromList(adHistory);
					
					// The model is rebuilt from the full average-performance history on every call;
					// nothing carries over between iterations.
					EWMA ewmaModel = new EWMA(history, d_Lambda);
					
					// The forecast is stored under the completed iteration's index, which is the
					// slot getPredictedPerformance reads for that iteration.
					adProbValues[i] = ewmaModel.getNextPrediction();						
					
					// store the forecast for this bin
					lstBins.get(i).getBinPerformance().addPredictedPerformance(iCompletedIteration , adProbValues[i]);					 
				} // end bins loop

			} // end parameters loop
	    }
	} // end learn method
	
	 	
}
