package privodor.algorithm.learning.forecast;

import privodor.algorithm.learning.ForecastBasedLearner;
import privodor.algorithm.learning.utils.Bin;
import privodor.algorithm.learning.utils.Parameter;
import privodor.util.CommonFunctions;
import privodor.util.statistics.timeseries.ARIMA.AutoARIMA;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A class used for forecasting the performance of each parameter bin in the next iteration by fitting an AutoARIMA model
 * to the differenced average performance history of the bin
 * 
 * @param <T>
 */

public class ARIMAForecast<T extends Object> extends ForecastBasedLearner<T> {

	static public  String  AUTOREGRESSION_DEPTH ="AutoregressionDepth";
	static public String   MOVING_AVERAGE_DEPTH ="MovingAverageDepth";
	static public String   MUTIPLICITY = "Multiplicity";
	
	@Override
	public void learn(int iCompletedIteration, List<T> pop) {
        
		// Iterations 0 to 2 fit no model: each bin's prediction is the average fitness it reached
		// in the iteration just completed, or 0 if it has none.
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
					// fit the AutoARIMA model to the average performance of the bin
					List<Double> adHistory =  lstBins.get(i).getBinPerformance().getAveragePerformance();
					
					// make the differenced series
					List <Double> diffSeries = new LinkedList <Double> ();
					// Index 0 holds 0.0 so that index j is history[j]-history[j-1]; e.g. history
					// [0.2, 0.5, 0.4] gives [0.0, 0.3, -0.1]. An empty history still yields [0.0].
					diffSeries.add(0,0.0); // no value for index 0
					for (int j=1;j<adHistory.size();j++)
					{
						diffSeries.add(j, adHistory.get(j) - adHistory.get(j-1));
					}
					
					int[] adIntIndexSet = CommonFunctions.getIntIndexSet(diffSeries);
					double [] dHis = CommonFunctions.arrayFromList(diffSeries);				
					
					AutoARIMA autoArima = new AutoARIMA(adIntIndexSet, dHis);
					
					try 
					{
						autoArima.compute(5);
					}
					catch (Exception ex)
					{
						System.out.println(ex.toString());
						// A failed fit leaves only this bin without a prediction for this
						// iteration (it reads as 0.01); the other bins and parameters get theirs.
						continue;
					}
					autoArima.forecast(1);
					
					double []outlierForecast = autoArima.getForecast();
					
					double average = CommonFunctions.getAverage(adHistory);
					
					// The model forecasts the next difference, which is added to the mean of the
					// whole history, not to its last value; e.g. mean 0.4 and forecast 0.05 give
					// 0.45.
					adProbValues[i] = outlierForecast[0] + average;
					
					// store the forecast for this bin
					lstBins.get(i).getBinPerformance().addPredictedPerformance (iCompletedIteration, adProbValues[i]);					 										
				} 
			} 
	    }
	} // end learn method
	
	 	
}
