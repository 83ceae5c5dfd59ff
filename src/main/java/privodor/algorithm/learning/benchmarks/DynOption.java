/*
 * Bandit arm whose expectation and pull count decay with the time since it was last used, scaled
 * by W. With W=50, no elapsed time and timesDyn=1, expectation gains 0.5·reward and timesDyn
 * becomes 1.5.
 */
package privodor.algorithm.learning.benchmarks;

public class DynOption extends Option{
	private double W;
	private double timeLast;
	private double timesDyn;

	protected DynOption(int Num, double vScaling, int _W) {
		super(Num, vScaling);
		W=_W;
		timeLast=0;
		timesDyn=1;
	}
	
	@Override
	void applyReward(double reward, double timeNow, boolean used){
		expectation = expectation*(W/(W+(timeNow-timeLast)))+(1/(timesDyn+1))*reward;
		timesDyn = timesDyn*(W/(W+(timeNow-timeLast))+(1/(timesDyn+1)));	  
		if (used){
			timeLast=timeNow;
			times++;
			tried=true;   		
		}
	}
	
    @Override
    double getExploration(double nb_total) {
    	// Uses the decayed count timesDyn in place of times.
    	return (v_scaling * Math.sqrt(2 * Math.log(nb_total) / (timesDyn)));
    }
    
    @Override
    double getTimesDyn(){
    	return timesDyn;
    }
	
}
