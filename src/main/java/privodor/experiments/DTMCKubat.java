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

/**
 * Like DTMCCheung80, but also keeps a random vector Q of start probabilities. Compute raises each
 * state's reliability to its expected number of visits, the matching entry of (I - P^T)^-1 Q, and
 * multiplies the results.
 */
public class DTMCKubat implements Serializable
{
    private static final Log log = LogFactory.getLog(DTMCKubat.class);
    private ProbabilityDistribution[] arr_PDFs;
    private List<Ref> [] arr_Subscribers;
    private int i_nParams;
    private int i_MatrixSize;
    private Matrix m_P;
    private Matrix m_Q;
    private double d_InteractionProbability = 0.8;
    public DTMCKubat(int iMatrixSize, ProbabilityDistribution[] arrPDFs)
    {
         arr_PDFs = arrPDFs;
        i_nParams = arr_PDFs.length;
        i_MatrixSize = iMatrixSize;
        m_P = new Matrix(i_MatrixSize, i_MatrixSize, 0.0);
        // Column vector of length n, filled and scaled to sum 1 in parameterizeMatrix.
        m_Q = new Matrix(i_MatrixSize, 1, 0.0);
        parameterizeMatrix();
        resetToMeans();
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
        // Needs i_MatrixSize >= 2 for nextInt. Row 0 is never the skipped row.
        int iIgoreRow = (1 + rnd.nextInt(i_MatrixSize-1));
        // now regenerate all the connections
        for (int i=0; i < i_MatrixSize; i++)
        {
            if (i == iIgoreRow)
                continue;
            for (int j=0; j < i_MatrixSize; j++)
            {
                double dVal = rnd.nextDouble();
                // Off-diagonal cells are linked with probability 0.8. The diagonal is always left
                // at 0.0.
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
        // now generate an arbitrary vector Q
        double dSum = 0.0;
        // Q is drawn from the same generator after the subscriber links, so it differs with every
        // construction.
        for (int i=0; i < i_MatrixSize; i++)
        {
            m_Q.set(i, 0, rnd.nextDouble());
            dSum += m_Q.get(i, 0);
        }
        // Scales Q so its entries sum to 1. For example, [0.2, 0.6] becomes [0.25, 0.75].
        if (dSum > 0.0)
            for (int i=0; i < i_MatrixSize; i++)
            {
                m_Q.set(i, 0, m_Q.get(i, 0) / dSum);
            }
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
            // Rows with no entries stay zero, including the skipped row.
            if (dRowSum > 0.0)
                for (int j=0; j < i_MatrixSize; j++)
                {
                    double dVal = P.get(i,j);
                    P.set(i, j, dVal / dRowSum);
                }
        }
        return P;
    }
    public double Compute(double[] adRel)
    {
        // adRel needs exactly one reliability per state. A wrong length is logged and gives 0.0.
        if (adRel.length != i_MatrixSize)
        {
            log.error("Reliability array length(" + adRel.length + ") != matrix size(" + i_MatrixSize + ")");
            return 0.0;
        }
        Matrix mV = new Matrix(i_MatrixSize, 1, 0.0);
        // step a. Create the stat. matrix P from the existing transition prob. matrix.
        Matrix mP = getNormalizedCopy();
          // step b. create the identity matrix I[nxn]
        Matrix mI = Matrix.identity(i_MatrixSize, i_MatrixSize);
        // step d. Compute (I - P(n)^T)^-1; P is indexed [from][to], so the visits need the transpose
        Matrix mT = mI.minus(mP.transpose());
        // A singular I - P^T also yields 0.0, so a result of 0.0 alone does not tell the cases
        // apart.
        if (mT.det() == 0.0)
        {
            log.error("Det = 0.0");
            return 0.0;
        }
        mT = mT.inverse();
            // step e. Multiply (I - P(n)^T)^-1 by Q
        mV = mT.times(m_Q);
            // step f. Raise each reliability to the power of the matching element of V
        double dRel = 1.0;
        // Example: adRel {0.9, 0.99} with V {1.0, 2.0} gives 0.9 * 0.9801 = 0.88209.
        for (int i=0; i < i_MatrixSize; i++)
            dRel *= Math.pow(adRel[i], mV.get(i,0));
        return dRel;
    }
}
