package privodor.algorithm.learning.benchmarks;

import privodor.algorithm.learning.utils.CommonFunctions;

/**
 * Probability matching operator selection: each operator keeps a quality estimate that follows
 * its rewards at rate alpha, and is selected with a probability proportional to its share of the
 * total quality, never below p_min.
 */
public class ProbMatching extends OperatorSelection
{
	protected double p_min, alpha;
	protected double[] quality, prob;

	/**
	 * Starts with zero quality and equal probabilities. The credit list is left null for the
	 * caller to fill, one entry per operator.
	 */
	public ProbMatching(int N_operators, double P_min, double Alpha)
	{
		super(N_operators, false);
		p_min = P_min;
		alpha = Alpha;
		quality = new double[n_operators];
		prob = new double[n_operators];
		for (int i=0; i<n_operators; i++)
			prob[i] = 1.0/n_operators;
	}

	/**
	 * P(i) = p_min + (1 - n*p_min) * Q(i) / sum of Q; equal probabilities while every quality is
	 * 0. n*p_min must stay below 1.
	 */
	public void updateProbabilityVector()
	{
		double sum = 0;
		for (int i=0; i<n_operators; i++)
			sum += quality[i];
		for (int i=0; i<n_operators; i++)
			prob[i] = sum == 0 ? 1.0/n_operators : p_min + (1 - n_operators*p_min)*quality[i]/sum;
	}

	@Override
	public double applyReward(int op)
	{
		double reward = getReward(op);
		quality[op] += alpha*(reward - quality[op]);
		updateProbabilityVector();
		return reward;
	}

	/**
	 * Roulette over prob; time is not used.
	 */
	@Override
	public int selectOperator(int time)
	{
		return CommonFunctions.doRoulette(prob);
	}
}
