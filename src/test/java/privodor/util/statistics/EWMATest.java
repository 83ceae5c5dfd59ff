/*
 * Checks that EWMA predicts by weighting each new value with lambda and the previous prediction
 * with 1 - lambda, starting from the first value.
 */
package privodor.util.statistics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EWMATest {

	@Test
	public void newestValueWeighsLambda() {
		// 1, then 0.5*2 + 0.5*1 = 1.5, then 0.5*3 + 0.5*1.5 = 2.25
		assertEquals(2.25, new EWMA(new double[] {1, 2, 3}, 0.5).getNextPrediction(), 1e-12);
	}
}
