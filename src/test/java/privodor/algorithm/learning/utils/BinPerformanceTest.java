package privodor.algorithm.learning.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class BinPerformanceTest {

	/** a clone holds the average-performance history, each entry once */
	@Test
	public void cloneKeepsTheAveragePerformanceHistory() {
		BinPerformance performance = new BinPerformance();
		performance.addAveragePerformance(0, 0.2);
		performance.addAveragePerformance(1, 0.4);
		assertEquals(Arrays.asList(0.2, 0.4), performance.clone().getAveragePerformance());
	}

	/** success rates 0.2, 0.4, 0.6, 0.8: a window of 2 at iteration 3 averages 0.6 and 0.8; a window of 5 at iteration 1 averages the two rates there are */
	@Test
	public void averageSuccessInWindowAveragesTheEntriesItReads() {
		BinPerformance performance = new BinPerformance();
		for (int i = 0; i < 4; i++)
			performance.addSuccessRate(i, 0.2 * (i + 1));
		assertEquals(0.7, performance.getAverageSuccessInWindow(2, 3), 1e-12);
		assertEquals(0.3, performance.getAverageSuccessInWindow(5, 1), 1e-12);
	}
}
