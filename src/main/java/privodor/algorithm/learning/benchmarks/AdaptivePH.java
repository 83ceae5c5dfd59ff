package privodor.algorithm.learning.benchmarks;

/**
 * Page-Hinkley change detector over per-operator rewards, with bandit-style bookkeeping over
 * candidate gamma thresholds.
 */
public class AdaptivePH
{
    /**
     * to know how many times the selection has been performed
     */
    int times;
    /**
     * to tell if the last reward produced a PH change
     */
    boolean restart;

    /**
     * Number of operators
     */
    int n_ops;
    /**
     * Number of discrete GammaValues
     */
    int n_gamma;

    /**
     * gamma threshold of the Page-Hinkley test
     */
    double v_gamma;
    /**
     * epsilon on DMAB
     */
    double epsilon;

    int chosen_gamma;

    /**
     * Gammas data
     */
    int times_gm[];
    double expectation_gm[];
    double multiply_gm[];

    /**
     * Operators data
     */
    int times_op[];
    double expectation_op[];
    double cumm_diff_op[];
    double max_cumm_diff_op[];

    /**
     * Constructor
     * 
     * @param _n_ops
     *            [int]
     * @param _v_gamma
     *            [double]
     */

    protected AdaptivePH(int _n_ops, double _v_gamma)
    {
        int i;

        n_ops = _n_ops;
        v_gamma = _v_gamma;

        // With one gamma, the step is (2 - 0) / 2 = 1, and the only multiplier is 1.0.
        n_gamma = 1;
        epsilon = 0.1;
        times = 0;
        restart = false;

        double upper_gamma = 2.0, lower_gamma = 0.0;
        double step = (upper_gamma - lower_gamma) / (n_gamma + 1.0);

        multiply_gm = new double[n_gamma];
        times_gm = new int[n_gamma];
        expectation_gm = new double[n_gamma];

        for (i = 0; i < n_gamma; ++i)
        {
            multiply_gm[i] = lower_gamma + (i + 1.0) * step;
            times_gm[i] = 0;
            expectation_gm[i] = 0.0;
        }
        /* operators */
        times_op = new int[n_ops];
        expectation_op = new double[n_ops];
        cumm_diff_op = new double[n_ops];
        max_cumm_diff_op = new double[n_ops];

        for (i = 0; i < n_ops; ++i)
        {
            times_op[i] = 0;
            expectation_op[i] = 0.0;
            cumm_diff_op[i] = 0.0;
            max_cumm_diff_op[i] = 0.0;
        }

    }

    /**
     * Restart: reset all expectations, times and cumm_diffs
     */
    public void Restart()
    {

        // Clears gamma statistics from index 0 through chosen_gamma inclusive, so chosen_gamma
        // must not be negative. Before any selection it is 0.
        for (int i = 0; i <= chosen_gamma; i++)
        {
            times_gm[i] = 0;
            expectation_gm[i] = 0.0;
        }

        for (int i = 0; i < n_ops; i++)
        {
            times_op[i] = 0;
            expectation_op[i] = 0.0;
            cumm_diff_op[i] = 0.0;
            max_cumm_diff_op[i] = 0.0;
        }
    }

    /**
     * HasOptionNotTried: try each gamma (bandit style)
     * 
     */
    int HasOptionNotTried()
    {
        int sum = 0;
        for (int i = 0; i < n_gamma; i++)
            if (times_gm[i] == 0) sum++;
        return sum;
    }

    /**
     * Selects a gamma value: untried gammas first, otherwise the one with
     * the biggest expectation.
     */
    void SelectGamma()
    {
        int i, j, k, imax, count;
        char flag;

        chosen_gamma = -1;
        // Number of gammas that have never received a reward.
        count = HasOptionNotTried();
        if (count != 0)
        {
            /* try the untried ones, starting from a fixed offset */
            flag = 'A';
            i = 5;
            for (j = 0; j < n_gamma; j++)
            {
                // With n_gamma 1 and one untried gamma, k = 5 % 1 = 0.
                k = (i + j) % count;
                if (times_gm[k] == 0)
                {
                    chosen_gamma = k;
                    break;
                }
            }
        }
        else if (count == 3)
        {
            flag = 'B';
            chosen_gamma = 0;
        }
        else
        {
            flag = 'C';
            // Any expectation above -1 wins. If every expectation is -1 or lower, imax stays -1
            // and the check below ends the process.
            double qmax = -1.0;
            imax = -1;

            /* only Q is important */
            for (int i2 = 0; i2 < n_gamma; i2++)
            {
                if (expectation_gm[i2] > qmax)
                {
                    qmax = expectation_gm[i2];
                    imax = i2;
                }
            }
            /* set as chosen gamma */
            chosen_gamma = imax;
        }
        // If no gamma was chosen, the JVM exits with status 1.
        if (chosen_gamma == -1)
        {
            System.out.println(" We are in big trouble: %c \n" + flag);
            System.exit(1);
        }
    }

    /**
     * GetGamma: get the gamma value for the corresponding index. The same
     * value is returned for every index.
     * 
     * @param which
     * @return
     */
    double GetGamma(int which)
    {
        return v_gamma;
    }

    /**
     * Test the PH condition.
     * 
     * @param op
     * @param reward
     * @return
     */
    boolean CheckPH(int op, double reward)
    {
        double diff;

        /* update expectation of the chosen arm */
        expectation_op[op] = (times_op[op] * expectation_op[op] + reward) / (times_op[op] + 1.0);
        times_op[op]++;

        /* update CUMM difference */
        cumm_diff_op[op] += (reward - expectation_op[op] + AdaptivePH.C_delta);
        if (Math.abs(cumm_diff_op[op]) > max_cumm_diff_op[op]) max_cumm_diff_op[op] = Math.abs(cumm_diff_op[op]);

        /* get the difference from the maximum */
        diff = Math.abs(max_cumm_diff_op[op] - Math.abs(cumm_diff_op[op]));
        /* contribute to parameter (with diff in hand) to those options whose gamma is larger */
        for (int i = 0; i < n_gamma; i++)
        {
            // Gammas whose threshold tolerates this diff fold the reward into their mean.
            if (diff <= GetGamma(i))
            {
                expectation_gm[i] = (times_gm[i] * expectation_gm[i] + reward) / (times_gm[i] + 1.0);
                times_gm[i]++;
            }
        }

        // Runs after the gamma statistics are updated. Every index yields v_gamma, so the test
        // compares diff with v_gamma.
        SelectGamma();
        /* check condition */
        if (diff > GetGamma(chosen_gamma))
            restart = true;
        else
            restart = false;

        times++;
        /* return true if a change has been detected */
        if (diff > GetGamma(chosen_gamma))
            return true;
        else return false;
    }

    /**
     * Getter for CUMM difference<br>
     * Warning: Only to debug. Modifying the vector of cumm_diff may be fatal,
     * so we are not allowed to do so.
     * 
     * @param op
     * @return
     */
    double getCummDiff(int op)
    {
        return cumm_diff_op[op];
    }

    /**
     * Getter for the Maximum CUMM difference. Only for monitoring purposes.
     * Modifying it may be fatal.
     * 
     * @param op
     * @return
     */
    double getMaxCummDiff(int op)
    {
        return max_cumm_diff_op[op];
    }

    /**
     * Static, so the value is shared by every detector.
     */
    static double C_delta = 0.15;

}
