/*
 * Base for operator selectors that hold one credit record per operator and turn the stored rewards
 * into a credit value. Rewards and fitness changes go to the record of the chosen operator, or all
 * to the record at index 0 when its type is 3 or more. getReward optionally normalises against the
 * best raw credit among all operators, returns the credit and adds the last raw reward to TCR.
 * Subclasses supply selectOperator, and credit must be filled before any reward method runs.
 */
package privodor.algorithm.learning.benchmarks;

import java.util.LinkedList;

/**
 * Operator abstract class for the benchmarks
 */

public abstract class OperatorSelection {
	protected boolean user;
	protected int n_operators;	//number of operators.
	/**
	 * Running total of the last raw reward read at each getReward call.
	 */
	protected double TCR;
	protected int bestChosen, explore, exploit, best_op;
	protected int fitnessType;
	/**
	 * Indexed by operator; the first entry's type and normalisation flag decide the behaviour for
	 * the whole list.
	 */
	public LinkedList<CreditAssignment> credit;
	
	public OperatorSelection() {
	}
	
	public OperatorSelection(int N_operators, boolean User) {
		TCR=0;
		bestChosen=0;
		explore=0;
		exploit=0;
		n_operators=N_operators;
		user=User;
		best_op=0;
	}

    void setFitnessType(int _fitnessType) {
        fitnessType = _fitnessType;
    }
	
	public double applyReward(int op) {
		double reward = getReward(op);
		return reward;
	}
	
	public abstract int selectOperator(int time);
	
	void addFitnessImprov(int op, double fit_old, double fit_new){
		if(credit.get(0).getType()<3)
			credit.get(op).addFitnessImprov(fit_old, fit_new);
		else
			credit.get(0).addFitnessImprov(fit_old, fit_new);
	}
	
    public void addReward(int op, double reward) {
		if(credit.get(0).getType()<3)
        credit.get(op).addReward(reward);
		else
			credit.get(0).addReward(reward);
    }
    
	void addFitnessImprov(int op, double fit_old1, double fit_old2, double fit_new1, double fit_new2){
		if(credit.get(0).getType()<3)
			credit.get(op).addFitnessImprov(fit_old1, fit_old2, fit_new1, fit_new2);
		else
			credit.get(0).addFitnessImprov(fit_old1, fit_old2, fit_new1, fit_new2);
	}
	
	void verifyRewNormal(int op){
		if (credit.get(0).isNorm()){
			double maxrew=0, temprew=0;
			// Loops over n_operators, so credit must hold at least that many records.
			for (int i=0;i<n_operators;i++){
				temprew=credit.get(i).getReward(true);
			   	if(temprew>maxrew)
			   		maxrew=temprew;
			}
			// Example: raw credits 2, 5 and 1 give a divisor of 5, so operator 0 then reads
			// 2/5=0.4.
			credit.get(op).setMaxReward(maxrew);
		}		
	}
	
	double getReward(int op){
		double reward, instRew;
		if(credit.get(0).getType()<3){
			verifyRewNormal(op); //we first check if rewards needs normalisation	
			reward=credit.get(op).getReward(false);
			// Read without normalisation, so TCR sums raw values, each floored at 0.
			instRew=credit.get(op).getLastReward(true);
		}
		else{
			reward=credit.get(0).getReward(false);
			instRew=credit.get(0).getLastReward(true);
		}
		TCR+=instRew;
			return reward;
	}

}
