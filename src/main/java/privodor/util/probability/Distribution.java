/*
 * Static helpers that turn a mean and variance, or raw samples, into a lower-tail estimate at a
 * given confidence. Each estimate fits a normal, triangular or beta distribution, or sorts the
 * data, and then reads the quantile at 1 minus the confidence. Further helpers chart a
 * distribution's density or cumulative curve, and compute the analytical mean of the shown
 * distribution types.
 */
package privodor.util.probability;

import privodor.gui.ChartViewer;
import privodor.util.statistics.BetaDistribution;
import privodor.util.statistics.ExponentialDistribution;
import privodor.util.statistics.NormalDistribution;
import privodor.util.statistics.ProbabilityDistribution;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Distribution {
	private static final Log log=LogFactory.getLog(Distribution.class);
    
    static public double getNormalEstimate(double dMean, double dVar, double dConfidance){
        NormalDistribution oNorm = new NormalDistribution(dMean, dVar);
        // Lower quantile: a confidence of 0.95 returns the 5th percentile.
        return oNorm.inverse(1-dConfidance);
    }

    static public double getTriangularEstimate(double dMean, double dVar, double dConfidance){
        ProbabilityDistribution oDist = getBestfitTriangleDist(dMean, dVar);
        return oDist.inverse(1-dConfidance);
    }
    
    static public TriangularDistribution getBestfitTriangleDist(double dMean, double dVar){
        double dMid = dMean; //Use mean
        // Peak at the mean, half-width 5 × mean × variance: mean 0.5 and variance 0.02 give 0.45
        // to 0.55.
        double dMin = dMid-5*dMean*dVar, dMax=dMid+5*dMean*dVar;
        // Clipping to [0,1] needs a mean within [0,1]; otherwise an end passes the peak and the
        // triangular constructor throws.
        if (dMin<0) dMin=0;
        if (dMax>1) dMax=1;
        return new TriangularDistribution(dMin, dMid, dMax);
    }
    
    static public BetaDistribution getBestfitBetaDist(double dMean, double dVar){
        // Method of moments: alpha = m²(1−m)/v − m and beta = alpha(1−m)/m; mean 0.5 with variance
        // 0.05 gives alpha = beta = 2.
        double dAlpha= dMean*dMean*(1-dMean)/dVar - dMean;
	    double dBeta = dAlpha/dMean - dAlpha;

        //TODO Why does Beta return negative parameters? Uses Moment of Matching I thought it was correct !
        if (dAlpha<0 || dBeta<0){
			// Negative parameters come from a variance above m(1−m); their absolute values are
			// then used.
			if (log.isDebugEnabled()) log.debug("Mean="+dMean+" Var="+dVar+" Alpha="+dAlpha+" Beta ="+dBeta);
			dAlpha=Math.abs(dAlpha);
			dBeta=Math.abs(dBeta);
		}
        return new BetaDistribution(dAlpha, dBeta);
    }

    static public double getBetaEstimate(double dMean, double dVar, double dConfidance){
        ProbabilityDistribution oDist = getBestfitBetaDist(dMean, dVar);
        return oDist.inverse(1-dConfidance);
    }
	  
    static public double getNonParametricEstimate(double[] adRawData, double dConfidance){
		// Sorts the caller's array in place.
		Arrays.sort(adRawData);
        // The index is truncated: 100 values at confidence 0.95 give index 5. A confidence of 0
        // gives an index equal to the length, which is out of bounds.
        int iPos = (int)((1.-dConfidance)*adRawData.length);
        return adRawData[iPos];
    }
    
    static public void plotPDF(ProbabilityDistribution oDist, String sName, double dMin, double dMax, int iSteps, String sPlotName){
        ChartViewer oChart=null;
        // Discrete distributions are drawn as separate points and others as joined lines.
        if (oDist instanceof DiscreteDistribution){
            oChart = new ChartViewer("PDF", ChartViewer.CHART_TYPE_XY_SCATTER, true, false);
        }else {
            oChart = new ChartViewer("PDF", ChartViewer.CHART_TYPE_XY_LINE, true, false);
        }
            oChart.SetData(sName, oDist.getPDF(dMin, dMax, iSteps));
            // A name sends the chart to saveChart; a null name shows it instead.
            if (sPlotName != null)  oChart.saveChart(".", sPlotName);  //Save chart to file
            else oChart.View();
    }

    static public void plotCDF(ProbabilityDistribution oDist, String sName, double dMin, double dMax, int iSteps, String sPlotName){
        ChartViewer oChart=null;
        if (oDist instanceof DiscreteDistribution){
            oChart = new ChartViewer("CDF", ChartViewer.CHART_TYPE_XY_SCATTER, true, false);
        }else {
            oChart = new ChartViewer("CDF", ChartViewer.CHART_TYPE_XY_LINE, true, false);
        }
            oChart.SetData(sName, oDist.getCDF(dMin, dMax, iSteps));
            if (sPlotName != null)  oChart.saveChart(".", sPlotName);  //Save chart to file
            else oChart.View();
    }
    
    static public double getAnalyticalMean(ProbabilityDistribution oDist){
        if (oDist instanceof NormalDistribution) return ((NormalDistribution)oDist).getMean();
        else if (oDist instanceof ExponentialDistribution) return ((ExponentialDistribution)oDist).getMean();
        else if (oDist instanceof DiscreteDistribution) return ((DiscreteDistribution)oDist).getMean();
        else if (oDist instanceof TriangularDistribution) return ((TriangularDistribution)oDist).getMean();
        else if (oDist instanceof BetaDistribution) {
            BetaDistribution oBeta = (BetaDistribution)oDist;
            // Beta mean p/(p+q).
            return oBeta.getDegreesOfFreedomP()/(oBeta.getDegreesOfFreedomP()+oBeta.getDegreesOfFreedomQ());
        }
        
        // Types with no case here are logged and give a mean of 0.
        if (log.isErrorEnabled()) log.error("Analitical mean for Distribution"+ oDist.toString() + "  not implemented!");
        return 0;
    }
}
