/*
 * Gives ARIMAForecast two bins' average-performance histories over iterations 0 to 30, calling
 * learn after each new entry. Bin 0 rises by 0.02 per step with small Gaussian noise, and bin 1
 * stays at 0.5. The flat bin's prediction must be exactly 0.5 once there are enough points. The
 * rising bin's final prediction must be the history mean plus roughly one step.
 */
package privodor.algorithm.learning.forecast;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;

import org.junit.Test;

import privodor.algorithm.learning.utils.BinPerformance;
import privodor.algorithm.learning.utils.Parameter;
import privodor.algorithm.learning.utils.ValueParameter;

public class ARIMAForecastTest {

	@Test
	public void predictsEachBinFromItsAveragePerformanceHistory() {
		ARIMAForecast<Object> learner = new ARIMAForecast<Object>();
		Parameter rate = new ValueParameter("mutationRate", 2, 0.01, 0.5);
		rate.initialiseBins();
		learner.initialise(null, Collections.singletonList(rate));
		BinPerformance rising = rate.getBin(0).getBinPerformance();
		BinPerformance flat = rate.getBin(1).getBinPerformance();
		// A fixed seed makes the noise, and so the forecast, the same on every run.
		Random random = new Random(1);
		int last = 30;
		double sum = 0;
		for (int i = 0; i <= last; i++) {
			double value = 0.05 + 0.02 * i + 0.002 * random.nextGaussian();
			sum += value;
			rising.addAveragePerformance(i, value);
			flat.addAveragePerformance(i, 0.5);
			learner.learn(i, new LinkedList<Object>());
			// Checks begin once four entries (iterations 0 to 3) are in the history.
			if (i >= 3)
				assertEquals(0.5, flat.getPredictedPerformance(i), 1e-9);
		}
		// the forecast difference, about 0.02, is added to the mean of the history
		assertEquals(sum / (last + 1) + 0.02, rising.getPredictedPerformance(last), 0.005);
	}
}
