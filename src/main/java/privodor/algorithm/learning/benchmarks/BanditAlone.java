/*
 * Chooses among operators with a bandit: each operator has an option scored from its credit
 * rewards, and the operator with the highest exploitation value is tracked as the best.
 * applyReward feeds a reward into an option and updates the best operator. selectOperator returns
 * an untried operator if one exists; otherwise it refreshes every option from its credit and takes
 * the highest score.
 */
package privodor.algorithm.learning.benchmarks;

import privodor.conf.Conf;

import java.util.LinkedList;
import java.util.Random;

public class BanditAlone extends OperatorSelection 
{
	protected LinkedList<Option> lst_option;
	private boolean normPchapeau = false;
	private double best_pchapeau;

	public BanditAlone(int N_operators, boolean User, double v_Scaling, int _normalize, int _W)
	{
		super(N_operators, User);
		   
		if(_normalize>1) 
			normPchapeau = true;
		
		lst_option = new LinkedList<Option>();
		// A window of 0 gives plain options; any other value gives windowed DynOption instances
		// with that window.
		if(_W==0)
		{	
			for(int i=0; i<n_operators;i++)
			{	
				Option op = new Option(i, v_Scaling);
				lst_option.add(op); 
			}
		}
		else{
			for(int i=0; i<n_operators;i++)
			{				
				DynOption op = new DynOption(i, v_Scaling, _W);
				lst_option.add(op); 
			}
		}
		best_pchapeau = 0;
	}

	void reset() 
	{
		best_pchapeau = 0.0;
		best_op = 0;

		for(int i=0; i<n_operators; i++) 
			lst_option.get(i).initialize();
	}

	@Override
	public double applyReward(int op) 
	{
		double reward = getReward(op);

		// For credit types 3 and up, while the credit has been used at most n_operators times, the
		// reward only marks the option tried and does not reach its statistics.
		if(credit.get(op).getType()>=3 && credit.get(op).getTimes()<=n_operators) 
		{
			lst_option.get(op).setTried(true);
			explore++;
		}
		else 
		{
			if(best_op==op) exploit++;
			else explore++;
			lst_option.get(op).applyReward(reward, credit.get(op).getTimes(), true);
			updateBestOp(op);
			if(normPchapeau) updateNormPchapeau();
		}

		return reward;
	}

	public void updateBestOp(int op) 
	{
		double exploit_op = lst_option.get(op).getExploitation();
		// A full rescan is needed when the best operator's value fell below the stored best, or
		// when the stored best no longer matches it. The rescan keeps the lowest index on ties.
		if(best_op==op && exploit_op<best_pchapeau ||
		  best_op>=0 && lst_option.get(best_op).getExploitation()!=best_pchapeau) 
		{
			best_pchapeau = -1.0;
			best_op = 0;
			double exploit_aux=-1;
			for (int i=0; i<n_operators; i++)
			{
				exploit_aux = lst_option.get(i).getExploitation();
				if (exploit_aux>best_pchapeau) 
				{
					best_pchapeau = exploit_aux;
					best_op = i;
				}
			}
		}
		else if(exploit_op >= best_pchapeau) 
		{
			best_op = op;
			best_pchapeau = exploit_op;
		}
	}

	public void updateNormPchapeau() 
	{
		double divide=1;
		if(best_pchapeau>0)
			divide=best_pchapeau;

		// The divisor is best_pchapeau when that is positive, else 1. Options are only rewritten
		// when the divisor differs from option 0's current one.
		if(divide!=lst_option.get(0).getNormPchapeau()) 
		{
			for(int i=0; i<n_operators;i++) 
				lst_option.get(i).setNormPchapeau(divide);
		}			
	}

	/**
	 * Select the operator to apply from op_list using Bandits
	 * 1. Vector: True if the op is already tried
	 * 2. Not tried operator is put as best
	 * 3. all op tried, apply UCB  
	 * 
	 * @param times_total [int]
	 * @return
	 */

	@Override
	public int selectOperator(int times_total) 
	{
		Random rand = Conf.instance().random;
	    // Example: with 4 operators and a random start of 2, the loop checks 2, 3, 0, 1 and
	    // returns the first untried one.
	    int i = (int) (rand.nextDouble() * n_operators);
	    for (int j = 0; j < n_operators; j++)
	    {
	        int k = ((i + j) % n_operators);
	        if (!lst_option.get(k).getTried())
	            return k;
	    }

		/* update credit values and select best score */
		for(i=0; i<n_operators; i++) 
		{
			lst_option.get(i).applyReward(credit.get(i).getReward(false), credit.get(i).getTimes(),true);
			updateBestOp(i);
		}
		if(normPchapeau) 
			updateNormPchapeau();
		
		/* argmax_i(Q_t(i)+C*sqrt(log(T)/N(i))) */
		int op=0;
		// score_max starts at 0, so if no score is above 0, operator 0 is returned.
		double score_max=0, vscore=0;
		for(i=0; i<n_operators; i++) 
		{
			vscore = lst_option.get(i).score(times_total);
			if(vscore > score_max) 
			{				
				score_max = vscore;
				op = i;
			}
		}
		return op; 
	}

}
