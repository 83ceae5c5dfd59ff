/*
 * Bandit arm scored with an upper-confidence rule: the mean reward divided by dividePchapeau, plus
 * an exploration bonus that shrinks as the arm's pull count grows. applyReward keeps a running
 * mean and count and marks the arm tried. The time argument and the timesDyn accessors have no
 * effect here; DynOption overrides them.
 */
package privodor.algorithm.learning.benchmarks;

public class Option {
    protected int times;
    protected double expectation;
    protected double v_scaling;
    protected int num;
    protected double dividePchapeau;
	protected boolean tried;

    protected Option() {
	}

    protected Option(int Num, double v_Scaling) {
    	v_scaling=v_Scaling;
        num = Num;
        // A divisor of 1 keeps exploitation equal to the raw expectation until setNormPchapeau
        // changes it.
        dividePchapeau= 1;
        initialize();
    }

    double score(double nb_total) {
        return getExploitation()+getExploration(nb_total);
    }

    void setNormPchapeau(double _divide) {
        dividePchapeau= _divide;
    }
    
    double getNormPchapeau() {
        return dividePchapeau;
    }
	
    double getExploration(double nb_total) {
       // With times at 0 and nb_total above 1 the bonus is positive infinity, so untried arms
       // outscore tried ones.
       return (v_scaling * Math.sqrt(2 * Math.log(nb_total) / (times))) ;
    } 
    
    double getExploitation() {
    	return expectation/dividePchapeau;
    }
    
    double getPchapeau() {
       	return expectation;
    }

    void applyReward(double reward, double timeNow, boolean used) {
        // Incremental mean: with times 2, expectation 0.5 and reward 1, expectation becomes 2/3.
        expectation = (times * expectation + reward) / (times + 1);
        times++;
		tried=true;
    }
    
    void setTried(boolean tried_){
    	tried=tried_;
    }

	boolean getTried() {
		return tried;
	}
    
    void initialize() {
        expectation = 0;
        times = 0;
		tried=false;
    }
    
    int getTimes() {   
        return times;
    }
    
    void setTimes(int _times) {   
    	times=_times;
    }
    
    double getTimesDyn() {   
        return 0;
    }
    
    void setTimesDyn(double _times) {   
    	//dummy method
    }

}
