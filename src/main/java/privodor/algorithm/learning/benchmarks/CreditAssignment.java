/*
 * Keeps a sliding window of the most recent rewards for one operator and turns it into a single
 * credit value. Rewards enter through updateQueue, either directly from addReward or after
 * addFitnessImprov converts fitness values. The window keeps a running sum and running maximum in
 * step with its contents. getReward then picks the best, the average or the last reward according
 * to type, optionally divides it by a maximum set through setMaxReward, and returns 0 for anything
 * not above zero.
 */
package privodor.algorithm.learning.benchmarks;

import java.util.LinkedList;

/**

*CreditAssignment for computing rewards in different ways

 */

public final class CreditAssignment {
	LinkedList<Double> wRewards = new LinkedList<Double>();
	private int W;
	/**
	 * Values other than 0, 1 and 2 make getReward return 0.
	 */
	int type; // 0: best; 1: average of last W; 2:last reward found;
	double bestReward, sumReward;
	/**
	 * Counts only addReward calls; rewards pushed through addFitnessImprov or updateQueue are not
	 * counted.
	 */
	protected int times;
	//rewards stuff for normalisation;
	boolean normalized;
	double maxReward;
	/**
	 * When true, a fitness change is stored as the raw difference, which may be negative;
	 * otherwise the new fitness or 0 is stored.
	 */
	boolean delta_fitness;
	
	public CreditAssignment(int _W, boolean _delta_fitness, int _type, boolean _norm){
		W=_W;
		times = 0;
		type=_type;
		normalized=_norm;
		delta_fitness = _delta_fitness;	
		clearCredit();
	}
	
	public boolean isNorm() {
		return normalized;
	}
	
	public int getType(){
		return type;
	}
	public int getTimesOp(int op){
		return wRewards.size();
	}
	
	public void addFitnessImprov(double fit_old, double fit_new){
		double diff=fit_new-fit_old;
		if (delta_fitness)
			updateQueue(diff);
		else{
			// A step with no improvement stores 0 rather than the new fitness, e.g. old 5 and new
			// 4 gives 0.
			if (diff<=0)
				fit_new=0;
			updateQueue(fit_new);
		}	
	}

	public void addFitnessImprov(double fit_old1, double fit_old2, double fit_new1, double fit_new2){
		//let's take the best.
		double best_old;
		// The larger value of each pair is compared, e.g. olds 3 and 7 with news 6 and 8 give a
		// difference of 1.
		if(fit_old1>fit_old2)
			best_old=fit_old1;
		else
			best_old=fit_old2;
		double best_new;
		if(fit_new1>fit_new2)
			best_new=fit_new1;
		else
			best_new=fit_new2;
		
		double diff=best_new-best_old;
		if (delta_fitness)
			updateQueue(diff);
		else{
			if (diff<=0)
				best_new=0;
			updateQueue(best_new);
		}		
	}
	
    public void addReward(double reward) {
        times++;
        updateQueue(reward);
    }
    
    public int getTimes() {
        return times;
    }

    public void setMaxReward(double _max){
        if(_max<0)
        	maxReward=0;
        else
        	maxReward=_max;
    }
    
    public double getMaxReward(){
    	return maxReward;
    }
    
	public double getReward(boolean nonorm) {
		if (type==0)
			return getBestReward(nonorm);
		else if(type==1)
			return getAvgReward(nonorm);
		else if (type==2)
			return getLastReward(nonorm);
		else
			return 0;
	}
    
    
    public double getLastReward(boolean nonorm){
    	double reward, instRew, divide;
    	// A maxReward of 0, its initial value, leaves the reward undivided.
    	if (normalized && !nonorm && maxReward!=0)
    		divide=maxReward;
    	else
    		divide=1;    	
    	if (wRewards.size()>0){
    		instRew=wRewards.getLast();    	
    		reward=instRew/divide;
    		if(reward>0)
    		return reward;
    		
    	}
    	return 0;   	
    }  

    public double getBestReward(boolean nonorm) {
		double reward, divide;
		if (normalized && !nonorm && maxReward!=0)
			divide=maxReward;
		else
			divide=1;
		reward = bestReward/divide;
		if(reward>0)
			return reward;
		else
			return 0;
    }      

    public double getAvgReward(boolean nonorm) {		
    	double reward, avg, divide;
		// On an empty window this is 0/0, which is NaN, so the reward>0 test fails and 0 is
		// returned.
		avg=sumReward/wRewards.size();
		if (normalized && !nonorm && maxReward!=0)
			divide=maxReward;
		else
			divide=1;
		reward = avg/divide;
		if(reward>0)
			return reward;
		else
			return 0;
    } 
    
    public void updateQueue(double reward) {
        sumReward += reward;
        wRewards.add(reward);
        // bestReward starts at 0, so negative rewards never become the best.
        if (reward>bestReward){
        	bestReward=reward;
        }
        // Once the window holds more than W values, the oldest is removed. If it equalled the
        // maximum, the maximum is rescanned from the remaining values.
        if (wRewards.size() > W) {
            double back = wRewards.getFirst();
            sumReward -= back;
            wRewards.remove((Double) back);           
            // Example with W=3: the window holds 5,2,1 and then 4 arrives; 5 is dropped, it was
            // the best, and the rescan over 2,1,4 gives 4.
            if (back==bestReward){
            	bestReward=0;
                for (double d : wRewards) {
                    if (d>bestReward){
                    	bestReward=d;
                    }
                }           	
            }
        }
    }
    
    public boolean checkFullQueue(){
    	// True once the window holds W values; updateQueue never lets it grow past W.
    	if (wRewards.size()<W)
    		return false;
    	else
    		return true;
    }
    
    public void printQueue(){
        for (double d : wRewards) {
            System.out.println(d);
        }
    }
    
    public void clearCredit(){
    	if (wRewards!=null){
    		wRewards.clear();
    	}
    	maxReward=0;
    	sumReward=0;
    	bestReward=0;
    }
    

}
