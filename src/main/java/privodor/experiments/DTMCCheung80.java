/*
 * Builds a random sparse square transition-weight matrix whose off-diagonal cells are each driven
 * by one of the given distributions, then returns entry (0, n-1) of (I - P)^-1 for the
 * row-normalised matrix. parameterizeMatrix fixes which cells each parameter drives. resetToMeans,
 * getRandom and getDelta then write mean or sampled values into those cells of m_P, and Compute
 * reads m_P. The constructor runs these in that order, so the point estimate is taken with every
 * driven cell at its parameter's mean.
 */
package privodor.experiments;

import privodor.util.matrix.Matrix;
import privodor.util.probability.Distribution;
import privodor.util.probability.MonteCarlo;
import privodor.util.statistics.ProbabilityDistribution;

import java.io.Serializable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DTMCCheung80 implements Serializable
{
    private static final Log log = LogFactory.getLog(DTMCCheung80.class);
    /**
     * Indexed by parameter: each list holds the cells whose value that parameter sets, and each
     * generated cell is in exactly one list.
     */
    private ProbabilityDistribution[] arr_PDFs;
    private List<Ref> [] arr_Subscribers;
    private int i_nParams;
    private int i_MatrixSize;
    private double d_PointEstimate;
    private Matrix m_P;
    /**
     * Chance that an off-diagonal cell outside the skipped row gets a parameter; cells that get
     * none stay 0.0.
     */
    private double d_InteractionProbability = 0.8;
    public DTMCCheung80(int iMatrixSize, ProbabilityDistribution[] arrPDFs)
    {
        arr_PDFs = arrPDFs;
        i_nParams = arr_PDFs.length;
        i_MatrixSize = iMatrixSize;
        m_P = new Matrix(i_MatrixSize, i_MatrixSize, 0.0);
        parameterizeMatrix();
        resetToMeans();
        d_PointEstimate = Compute();
        if (log.isTraceEnabled())
            log.debug("PE=" + d_PointEstimate + "  matrix=" + m_P.toString());
    }
    /**
     * Value from construction, with every parameter at its mean; later calls to getRandom or
     * getDelta do not update it.
     */
    double getPointEstimate()
    {
        return d_PointEstimate;
    }
    private class Ref implements Serializable
    {
        public int iX;
        public int iY;
        public Ref(int X, int Y)
        {
            iX = X;
            iY = Y;
        }
        public String toString()
        {
            return "(" + iX + "," + iY + ")";
        }
    }
    private void parameterizeMatrix()
    {
        arr_Subscribers = new Vector [i_nParams];
        for (int iE=0; iE < i_nParams; iE++)
            arr_Subscribers[iE] = new Vector<Ref>();
        Random rnd = new Random();
        // Row in [1, n-1] left without entries, so row 0 is never skipped; needs a matrix size of
        // at least 2, since Random.nextInt rejects a bound of 0.
        int iIgoreRow = (1 + rnd.nextInt(i_MatrixSize-1));
        // now regenerate all the connections
        for (int i=0; i < i_MatrixSize; i++)
        {
            if (i == iIgoreRow)
                continue;
            for (int j=0; j < i_MatrixSize; j++)
            {
                double dVal = rnd.nextDouble();
                // Diagonal cells never get a parameter, so no state moves to itself.
                if ((dVal >= this.d_InteractionProbability) || (i==j))
                    continue;
                // generated interaction. find out which parameter should connect it to
                int iParam = rnd.nextInt(i_nParams);
                Ref oRef = new Ref(i, j);
                arr_Subscribers[iParam].add(oRef);
            }
        }
        if (log.isTraceEnabled())
            for (int iE=0; iE < i_nParams; iE++)
                log.debug("Subscribers of Param[" + iE + "] =" + getSubscribersList(iE));
    }
    public String getSubscribersList(int iParam)
    {
        return arr_Subscribers[iParam].toString();
    }
    private void updateSubscribers(int iParam, double dValue)
    {
        for (Ref oRef: arr_Subscribers[iParam])
            m_P.set(oRef.iX, oRef.iY, dValue);
    }
    public Matrix resetToMeans()
    {
        for (int iParam=0; iParam <i_nParams; iParam++)
        {
            ProbabilityDistribution oPDF = arr_PDFs[iParam];
            double dMean = Distribution.getAnalyticalMean(oPDF);
            updateSubscribers(iParam, dMean);
        }
        return m_P;
    }
    /**
     * Overwrites every driven cell with a fresh sample and returns m_P itself, unnormalised, so
     * the caller sees later changes to it.
     */
    public Matrix getRandom()
    {
        MonteCarlo oMC = new MonteCarlo();
        for (int iParam=0; iParam <i_nParams; iParam++)
        {
            ProbabilityDistribution oPDF = arr_PDFs[iParam];
            double dSample = oMC.Sample(oPDF);
            updateSubscribers(iParam, dSample);
        }
        return m_P;
    }
    /**
     * Resamples only this parameter, leaves all other cells at their current values, and returns
     * the sample written.
     */
    public double getDelta(int iParamID)
    {
        MonteCarlo oMC = new MonteCarlo();
        ProbabilityDistribution oPDF = arr_PDFs[iParamID];
        double dSample = oMC.Sample(oPDF);
        updateSubscribers(iParamID, dSample);
        getNormalizedCopy();
        return dSample;
    }
    private Matrix getNormalizedCopy()
    {
        Matrix P = m_P.copy();
        for (int i=0; i < i_MatrixSize; i++)
        {
            double dRowSum = 0.0;
            for (int j=0; j < i_MatrixSize; j++)
            {
                double dVal = P.get(i,j);
                dRowSum += dVal;
            }
            // Rows summing to 0, such as the skipped row, stay all zero; others are scaled to sum
            // 1, e.g. 0.2 and 0.6 become 0.25 and 0.75.
            if (dRowSum > 0.0)
                for (int j=0; j < i_MatrixSize; j++)
                {
                    double dVal = P.get(i,j);
                    P.set(i, j, dVal / dRowSum);
                }
        }
        return P;
    }
    public double Compute()
    {
        // step a. Create the stat. matrix P from the existing transition prob. matrix.
        Matrix mP = getNormalizedCopy();
          // step b. create the identity matrix I[nxn]
        Matrix mI = Matrix.identity(i_MatrixSize, i_MatrixSize);
        // step d. Compute (I - P(n))^-1
        Matrix mT = mI.minus(mP);
        // An exact zero determinant is treated as singular, and the returned 0.0 cannot be told
        // apart from a computed 0.0.
        if (mT.det() == 0.0)
        {
            log.error("Det = 0.0");
            return 0.0;
        }
        mT = mT.inverse();
        // In absorbing-chain terms, the expected number of visits to the last state when starting
        // from state 0.
        double dRel = mT.get(0, i_MatrixSize-1);
        return dRel;
    }
}
