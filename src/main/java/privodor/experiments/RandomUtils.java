/*
 * Draws random probability distributions for experiments: getRandomPDF picks one of six fixed or
 * randomly parameterised kinds, and getRandomDiscretePDF builds a discrete distribution on evenly
 * spaced points with random normalised weights.
 */
package privodor.experiments;

import privodor.util.probability.DiscreteDistribution;
import privodor.util.probability.TriangularDistribution;
import privodor.util.statistics.BetaDistribution;
import privodor.util.statistics.ExponentialDistribution;
import privodor.util.statistics.NormalDistribution;
import privodor.util.statistics.ProbabilityDistribution;

import java.util.Random;

public class RandomUtils
{
    private Random m_Rnd = new Random();
    /**
     * return a random distribution
     * @return one of six randomly chosen distributions
     */
    public ProbabilityDistribution getRandomPDF()
    {
        ProbabilityDistribution pdf = null;
        // Values 0 to 5, one per case and each equally likely, so pdf is always set before the
        // return.
        int iType = m_Rnd.nextInt(6);
        switch (iType)
        {
        case 0 : // Normal
            double dMean = m_Rnd.nextDouble();
            double dVar = m_Rnd.nextDouble();
            // The second argument is the variance: the mean lies four standard deviations above 0,
            // in [0, 5), so a drawn transition probability is practically never negative.
            dMean += 4.0*Math.sqrt(dVar);
            pdf = new NormalDistribution(dMean, dVar);

            break;
        case 1 : // Beta
            pdf = new BetaDistribution(2.0, 10.0);
            break;
        case 2 : // Beta
            pdf = new BetaDistribution(10.0, 2.0);
            break;
        case 3 : // Exponential
            pdf = new ExponentialDistribution(m_Rnd.nextDouble());
            break;
        case 4 : // Triangular
            // Middle argument drawn uniformly in [0, 1), between the fixed 0.0 and 1.0.
            pdf = new TriangularDistribution(0.0, m_Rnd.nextDouble(), 1.0);
            break;
        case 5 : // Discrete
            pdf = getRandomDiscretePDF(0.0, 1.0);
            break;
        }
        return pdf;
    }
    public DiscreteDistribution getRandomDiscretePDF(double dMin, double dMax)
    {
        // Between 1 and 10 intervals, hence iLevels + 1 points, each stored as a point followed by
        // its weight.
        int iLevels = m_Rnd.nextInt(10) + 1;
        int iArrSize = ((iLevels +1) * 2);
        double [] params = new double [iArrSize];
        double dSum = 0.0;
        double dNextDataPoint = dMin;
        // Steps by (dMax - dMin) / iLevels, so points run from dMin to dMax; e.g. dMin 0, dMax 1,
        // iLevels 2 gives points 0, 0.5, 1 in a six-element array.
        for (int i=0; i < iArrSize; i+= 2)
        {
            params[i] = dNextDataPoint;
            dNextDataPoint += ((dMax - dMin) / iLevels);
            params[i + 1] = m_Rnd.nextDouble();
            dSum += params[i + 1];
        }
        // Weights are divided by their total so they sum to 1.
        for (int i=0; i < iArrSize; i+= 2)
            params[i + 1] = params[i + 1] / dSum;

        return new DiscreteDistribution(params);
    }
}
