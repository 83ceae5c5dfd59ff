package privodor.util.probability;

import privodor.util.statistics.BetaDistribution;
import privodor.util.statistics.ProbabilityDistribution;

/** A defacto Beta distribution but shifted and scaled to any range
 */

public class ShiftedBetaDistribution extends ProbabilityDistribution{
	private double d_Min, d_Span, d_Max;
    private BetaDistribution m_Beta;
	
	  public ShiftedBetaDistribution(double dMin, double dMax,double dAlpha, double dBeta){ 
		 s_Name=PD_BETA_SHD;
		 // Max must exceed Min. Otherwise construction stops early, m_Beta stays null and later
		 // calls throw NullPointerException.
		 if (dMax <=dMin){
		     System.err.println("Invalid arguments for Shifted Beta distribution. Max["+dMax+"]<=Min["+dMin+"]");
		     return;
		 } 
		 d_Min=dMin;
		 d_Max = dMax;
		 d_Span = dMax-dMin;
		 m_Beta = new BetaDistribution(dAlpha, dBeta);
	  }

      private double getBetaX(double dVal){
         if (dVal<d_Min) return 0;
         if (dVal>d_Max) return 1;
         // Maps [min,max] onto [0,1]: with min 10 and max 20, 15 becomes 0.5. Values below the
         // range map to 0 and above it to 1.
         return (dVal-d_Min)/d_Span;
      }
      
       /** Calculates the probability that the variate has the value dVal.
         * @param dVal any value
         * @return probability of parameter dVal
        */
    @Override
        public double probability(double dVal) {
            if (dVal<d_Min || dVal>d_Max) return 0;
            return m_Beta.probability(getBetaX(dVal))/d_Span; //Density per unit of the range
        }

    @Override        
        public double cumulative(double dVal) {
            return m_Beta.cumulative(getBetaX(dVal));
        }

    @Override        
        public double inverse(double dProb){
            double dBetaX = m_Beta.inverse(dProb);
            // Reverses the mapping: with min 10 and max 20, a Beta value of 0.5 gives 15.
            return dBetaX*d_Span+d_Min; //Add on min
        }

        @Override
	public String getBufString(){
		  // Fields are name,min,max,alpha,beta.
		  return PD_BETA_SHD+","+d_Min+","+d_Max+","+m_Beta.getDegreesOfFreedomP()+","+m_Beta.getDegreesOfFreedomQ();
	  }

  	 @Override
 	  public String toString(){
 		  return getName()+"("+df.format(d_Min)+","+df.format(d_Max)+","+df.format(m_Beta.getDegreesOfFreedomP())+
                  ","+df.format(m_Beta.getDegreesOfFreedomQ())+")";
 	  }


}
