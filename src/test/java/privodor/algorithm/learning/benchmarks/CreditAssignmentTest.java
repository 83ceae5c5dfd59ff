package privodor.algorithm.learning.benchmarks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CreditAssignmentTest {

	/** a window of 2 rewards: the oldest leaves, so the best and the last come from the newest two */
	@Test
	public void windowDropsTheOldestReward() {
		CreditAssignment best = new CreditAssignment(2, true, 0, false);
		CreditAssignment last = new CreditAssignment(2, true, 2, false);
		for (double reward : new double[] { 5, 1, 2, 3 }) {
			best.addReward(reward);
			last.addReward(reward);
		}
		assertEquals(3, best.getReward(false), 0);
		assertEquals(3, last.getReward(false), 0);
	}
}
