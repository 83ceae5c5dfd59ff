package privodor.util.statistics.timeseries.ARIMA;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ANOVATest {

	/** k groups of n values each: 0, 1, ..., n-1, shifted by the group's index. */
	static ANOVA groups(int k, int n) {
		double[][] groups = new double[k][n];
		for (int i = 0; i < k; i++)
			for (int j = 0; j < n; j++)
				groups[i][j] = i + j;
		return new ANOVA(groups);
	}

	@Test
	public void tukeyIntervalsTakeTheStudentizedRangeQuantile() {
		// for two groups the range is sqrt(2) |t|, so Tukey's interval is the t interval
		ANOVA two = groups(2, 6);
		double[] t = two.getConfidenceInterval(99, 0, 1, ANOVA.ONE_AT_A_TIME);
		double[] tukey = two.getConfidenceInterval(99, 0, 1, ANOVA.TUKEY);
		assertEquals(1, (tukey[4] - tukey[2]) / (t[4] - t[2]), 0.005);
		// the half-width is q sqrt(MSE / n), and q(0.95; 3 groups, 60 df) = 3.399
		ANOVA three = groups(3, 21);
		tukey = three.getConfidenceInterval(95, 0, 1, ANOVA.TUKEY);
		assertEquals(3.399, (tukey[4] - tukey[2]) / Math.sqrt(three.getErrorMeanSquare() / 21), 0.003);
	}
}
