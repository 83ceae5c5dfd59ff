package privodor.algorithm.learning.benchmarks;

public class BanditRestart extends BanditAlone 
{
    boolean change;
    AdaptivePH adaptPH;

    public BanditRestart(int N_operators, boolean User, double v_Scaling,
            double v_Gamma, int _normalize) {
        // Always passes _W = 1, so every option is a DynOption.
        super(N_operators, User, v_Scaling, _normalize, 1);

        adaptPH = new AdaptivePH(n_operators, v_Gamma);
        change = false;
    }

    /**
     * Process a reward and restart when the Page-Hinkley test detects a change.
     * @param op [int]
     * @return
     */
    @Override
    public double applyReward(int op) 
    {
        change = false;

        double rewardPH = super.applyReward(op);
        // On a detected change, reset restarts the options, the best operator and the
        // Page-Hinkley statistics.
        change = adaptPH.CheckPH(op, rewardPH);
        if (change)
            reset();
        return rewardPH;
    }

    @Override
    public void reset() 
    {
        super.reset();
        adaptPH.Restart();
    }

    /**
     * Check if environment has changed.
     */
    public boolean getRestart() 
    {
        return change;
    }
}
