/*
 * Updates operator selection probabilities by pursuit: the operator with the best quality moves
 * toward p_max and all others move toward p_min.
 */
package privodor.algorithm.learning.benchmarks;

public class AdaptPursuit extends ProbMatching
{
	double p_max, beta;

	public AdaptPursuit(int N_operators, double P_min, double Alpha, double Beta)
	{
		super(N_operators, P_min, Alpha);
		// Example: 4 operators with P_min 0.05 give p_max 0.85, so p_max plus the three minimums
		// sums to 1.
		p_max = 1.0 - (n_operators-1.0)*P_min;
		beta = Beta;
        alpha = Alpha;
	}

	@Override
	public void updateProbabilityVector()
	{
	     int i,opmax=0;
		 double qualmax=0.0;

		/*
		 * get argmax_i(Q_t(i))
		 */
		 for(i=0; i<n_operators; i++)
		 {
		    // The comparison is strict and starts from 0, so ties go to the lowest index, and if
		    // no quality is above 0, operator 0 is pursued.
		    if (quality[i] > qualmax)
            {
		        qualmax =  quality[i];
			    opmax = i;
            }
         }
		 /*
		  * update probability vector
		  */
          prob[opmax] = prob[opmax] + beta * (p_max - prob[opmax]);
	      for (i=0; i<n_operators; i++)
	      {
		      if (i != opmax)
		      {
			    prob[i] = prob[i] + beta * (p_min - prob[i]);
		      }
	      }
	}

}
