package privodor.algorithm.learning.benchmarks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.LinkedList;

import org.junit.Test;

import privodor.algorithm.learning.utils.Parameter;
import privodor.algorithm.learning.utils.ValueParameter;
import privodor.solution.Architecture;

public class BanditRestartTest {

	/** rewards 1, 1, 1 then 0 pass a threshold of 0.2: the bandit starts again, its operator untried */
	@Test
	public void detectedChangeRestartsTheOptions() {
		BanditRestart bandit = new BanditRestart(2, false, 0.5, 0.2, 0);
		bandit.credit = new LinkedList<CreditAssignment>();
		for (int op = 0; op < 2; op++)
			bandit.credit.add(new CreditAssignment(10, true, 2, false));
		for (double reward : new double[] { 1, 1, 1, 0 }) {
			bandit.credit.get(0).addReward(reward);
			bandit.applyReward(0);
		}
		assertTrue(bandit.getRestart());
		assertFalse(bandit.lst_option.get(0).getTried());
	}

	/** DMABLearner's bandit holds its window's best reward: 1 leaving the window of 50 is a drop well below its gamma of 100 */
	@Test
	public void dmabRestartsOnlyPastItsGamma() {
		DMABLearner<Architecture> learner = new DMABLearner<Architecture>();
		Parameter rate = new ValueParameter("rate", 2, 0, 1);
		rate.initialiseBins();
		learner.initialise(null, Collections.singletonList(rate));
		BanditRestart bandit = (BanditRestart) learner.opSelector.get("rate");
		for (int i = 0; i <= 50; i++) {
			bandit.credit.get(0).addReward(i == 0 ? 1 : 0);
			bandit.applyReward(0);
			assertFalse("reward " + i, bandit.getRestart());
		}
	}
}
