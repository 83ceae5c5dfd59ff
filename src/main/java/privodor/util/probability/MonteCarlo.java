package privodor.util.probability;

import privodor.conf.Conf;
import privodor.experiments.SlidingWindow;
import privodor.util.statistics.BetaDistribution;
import privodor.util.statistics.GammaDistribution;
import privodor.util.statistics.NormalDistribution;
import privodor.util.statistics.ProbabilityDistribution;

import java.util.Random;

public class MonteCarlo {

  private Random m_Rnd;
  private UncertaintyHandler uh = new UncertaintyHandler();
  private int i_CurrentRun = 0;
  private SlidingWindow m_EstimatesWindow; //Used for Dynamic Runs

  public MonteCarlo() {
    m_Rnd = Conf.instance().random;
    i_CurrentRun = 0;
    // The window size is fixed here, so later changes to the epoch size do not resize it.
    m_EstimatesWindow = new SlidingWindow(uh.getMCEpochSize());
  }

  public void ResetRuns() {
    i_CurrentRun = 0;
  }

  public static MonteCarlo instance() {
    return new MonteCarlo();
  }

  public boolean hasMoreRuns(MyStatistics oStat) {
    // Every call counts as a run, so calling this is what advances the counter. Call it once per
    // run.
    i_CurrentRun++;  //Increase Counter
    
    if (uh.getMCStopCriteria() == MCStopCriteria.FIXED_RUNS) //Fixed number of runs?
      return (i_CurrentRun <= uh.getMCRuns());

    // Under DYNAMIC the first 2*epoch-1 calls always return true before the relative error is
    // consulted. From call epoch on, each call adds the estimate so far to the window, so the
    // window is full when the relative error is first read.
    if (i_CurrentRun < uh.getMCEpochSize()) return true; //Need at least Epoch Size To Start
    m_EstimatesWindow.add(uh.getEstimate(oStat));
    if (i_CurrentRun < 2*uh.getMCEpochSize()){ //Check next Epoch and then start checking if error < Err Threshold
        return true;
    }
    double dRE=m_EstimatesWindow.getRelativeError();
    return (dRE>uh.getMCErrorTh()); //Relative Error to big - needs more runs

  }

  public double Sample(ProbabilityDistribution oDist) {
    if (oDist != null) {
      // Inverse-transform sampling. nextDouble lies in [0,1), so 0 (giving the lower end) is
      // possible and 1 never is.
      return oDist.inverse(m_Rnd.nextDouble());
    }
    else {
      return 0.0d;
    }
  }
  
  public double SampleTriangleDistribution(double dMin, double dMid, double dMax) {
  	ProbabilityDistribution oDist = new TriangularDistribution(dMin, dMid, dMax);
  	return oDist.inverse(m_Rnd.nextDouble());
  }
  
  public double SampleNormal(double dMean, double dVar) {
  	NormalDistribution oDist = new NormalDistribution(dMean, dVar);
  	return oDist.inverse(m_Rnd.nextDouble());
  }
  
  public double SampleBeta(double dMean) {
      // Beta(mean, 1-mean) has mean alpha/(alpha+beta) = dMean. Values outside (0,1) are returned
      // unchanged.
      if (dMean > 0.0d && dMean < 1.0d){
        double dAlpha = dMean;
        double dBeta = 1.0d - dMean;
        BetaDistribution oBeta = new BetaDistribution(dAlpha, dBeta);
        return oBeta.inverse(m_Rnd.nextDouble());
      }
      else{
        return dMean;
      }
  }
  
  public double SampleGamma(double dMean) {
    GammaDistribution oGamma = new GammaDistribution(dMean);
    return oGamma.inverse(m_Rnd.nextDouble());
  }
  
  public double[] SampleDirchelet(double[] adMean){
    //Returns Normalised Values
    double dSum=0;
    int iLen = adMean.length;
    double[] adSamples = new double[iLen];
    for (int i=0; i<iLen; i++){
      // Entries at or below 0 stay 0 in the result. If all are, the zeros are returned without
      // normalising.
      if (adMean[i]>0){ //dont add zero probabilities 
        adSamples[i] = SampleGamma(adMean[i]);//Mean as shape, variance is 1 so no scale required
        dSum += adSamples[i];
      }
    }
    //Normalise
    if (dSum >0){
        // Normalised Gamma draws form a Dirichlet sample summing to 1.
        for (int i=0; i<iLen; i++){
          adSamples[i] /= dSum;
        }
    }
    return adSamples;
  }
  
   /** Approximates a Distribution to an asymmetric triangular distribution
	* @param dVal Real Value - Mid point of Triangular Distribution
	* @param iID is a way to ensure asymmetry - alternates between min and max
	*/
	public double Sample(double dVal, int iID){
	    double dMin, dMid=dVal, dMax;
	   // For dVal 10, even IDs give [8,16] and odd IDs give [4,12]. A negative dVal puts min above
	   // mid and the triangle constructor throws.
	   if (iID%2 ==0){//Add bigger range in either direction to ensure Assymetric
		   dMin=0.8*dMid;
		   dMax=1.6 *dMid;
	   }
	   else{
		   dMin=0.4*dMid;
		   dMax=1.2*dMid;		   
	   }
	   return SampleTriangleDistribution(dMin, dMid, dMax);
   }
}
