package privodor.util.probability;

import privodor.util.statistics.OutOfRangeException;
import privodor.util.statistics.ProbabilityDistribution;

public class TriangularDistribution extends ProbabilityDistribution {

   private double a;//Min, start point
   private double b;//Mid, peak point
   private double c;//Max, end point
   private double h;//Height of Density

   private double m1,m2;

   //PUBLIC CONSTRUCTORS//
   
   /**
    * <p>Creates a new triangular distribution with given triplet (a, b, c).
    * @param dMin start point
    * @param dMid peak point
    * @param dMax end point
    * <p><strong>Note</strong>:
    * <br> It required that a &le; b &le; c.
    **/

   public TriangularDistribution(double dMin,double dMid,double dMax){ 
      s_Name=PD_TRIANGULAR;

      if (dMid<dMin || dMax<dMid) 
          throw new OutOfRangeException("Min= "+dMin+" Mid="+dMid+" Max="+dMax);

      a=dMin;  b=dMid;  c=dMax;

      // A triangle with base c-a and height 2/(c-a) has area 1. For (0,1,4), h = 0.5.
      h = 2.0 / (c-a);  //Normal Height - area = 1
      // Slopes up to and down from the peak. A peak equal to either end, or a equal to c, divides
      // by zero and gives an infinite value; probability and cumulative then read a peak at the start
      // on the falling side and one at the end on the rising side, whose slopes are finite. With a
      // equal to c all the mass is at a: cumulative is 1 there and inverse gives a.
      m1 = h / (b-a);  m2 = h / (c-b);  //Midpoint equals given height
   }
   
    //PUBLIC METHODS//
    public double getMin(){return a;}
    public double getMid(){return b;}
    public double getMax(){return c;}

   /**
    * <p> Returns the probability of the variable with the value <i>x</i>
    *     under this distribution.
    **/
   @Override
   public double probability(double dX){
      if(dX<a) 
         return 0.0;

      else if(dX<=b && a<b)
         return (dX-a) *m1;

      else if(dX<=c)
         return (c-dX) *m2;

      return 0;
   }

   /**
    * <p> Calculates the cumulative distribution function of a triangular distribution.
    *     The cumulative distribution function of <i>x</i> is the probability that a
    *     variable is less than or equal to <i>x</i>.
    **/
   @Override
   public double cumulative(double X){

      if(X<a) return 0.0;
      else if(X<=b && a<b)  return    0.5*(X-a)*(X-a)*m1;
      else if(X<=c && b<c)  return 1.-0.5*(c-X)*(c-X)*m2;
      else  return 1.;
   }

   /**Returns the inverse of the triangular distribution function.
   * <i>x</i> such that cumulative(x) = dProbability.
    */
   @Override
   public double inverse(double dProbability){
      checkRange(dProbability);

      if(dProbability==0.0 || a==c) return a;
      else if(dProbability==1.0) return c;
 
      // Only the end probabilities, and any on a triangle of no width, are answered directly;
      // others are solved numerically by the inherited findRoot with a and c.
      return findRoot(dProbability,0.5, a,c);
      
   }

   /**Calculates the expectation.
    *(min + mid + max)/ 3.
    **/
   public double getMean()
   {
      // For (0,1,4) this is 5/3.
      return (getMin() + getMid() + getMax() ) /3;
   }
   
	    @Override
	  public String getBufString(){
	  // Fields are name,min,mid,max.
	  return PD_TRIANGULAR+","+a+","+b+","+c;
	  }

  	 @Override
 	  public String toString(){
 		  return getName()+"("+df.format(a)+","+df.format(b)+","+df.format(c)+")";
 	  }
}
