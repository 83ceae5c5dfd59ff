/*
 * Rewards only operator 1, updates both operators, and checks that selectOperator picks operator 1
 * in about 850 of 1000 draws.
 */
package privodor.algorithm.learning.benchmarks;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import org.junit.Test;

public class ProbMatchingTest {

	@Test
	public void rewardedOperatorIsChosenMostOften() {
		ProbMatching pm = new ProbMatching(2, 0.15, 0.8);
		pm.credit = new LinkedList<CreditAssignment>();
		for (int op = 0; op < 2; op++)
			pm.credit.add(new CreditAssignment(50, true, 0, false));
		// Operator 0's credit window stays empty.
		pm.credit.get(1).addReward(1.0);
		pm.applyReward(0);
		pm.applyReward(1);

		// quality 0 and 0.8: P(1) = 0.15 + (1 - 2 * 0.15) * 1 = 0.85
		int chosen = 0;
		for (int i = 0; i < 1000; i++)
			chosen += pm.selectOperator(4);
		// 1000 × 0.85 = 850, with a tolerance of 50 for random variation.
		assertEquals(850, chosen, 50);
	}
}
