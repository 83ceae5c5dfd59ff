package privodor.experiments;

/**
 * Fixed-size ring buffer. iSize must be at least 1, or add fails.
 */
public class SlidingWindow
{
    private int i_Size = 0;
    private int i_NextIndex = 0;
    private boolean b_IsFilled = false;
    private double[] ad_Values = null;

    public SlidingWindow(int iSize)
    {
        i_Size = iSize;
        ad_Values = new double [i_Size];
        i_NextIndex = 0;
        b_IsFilled = false;
    }

    public void add(double dVal)
    {
        ad_Values[i_NextIndex] = dVal;
        i_NextIndex++;
        if (i_NextIndex >= i_Size)
        {
            i_NextIndex = 0;
            b_IsFilled = true;
        }
    }

    public double[] getValues()
    {
        // Before the first wrap, only the values written so far are copied. After it, the live
        // array is returned, and its order is not insertion order.
        if (!b_IsFilled)
        {
            double[] arrTemp = new double [i_NextIndex];
            for (int i=0; i < i_NextIndex; i++)
                arrTemp[i] = ad_Values[i];
            return arrTemp;
        }
        return ad_Values;
    }

    public double getRelativeError()
    {
        double[] arr = getValues();
        double n = arr.length;
        double dSumX = 0.0;
        double dSumX2 = 0.0;
        for (int i=0; i < n; i++)
        {
            dSumX += arr[i];
            dSumX2 += (arr[i] * arr[i]);
        }

        double dMean = dSumX / n;
        // Population standard deviation, dividing by n; rounding can make the variance of equal
        // values slightly negative, which counts as 0. An empty window or a zero mean gives NaN
        // or infinity.
        double dSD = Math.sqrt(Math.max(0.0, (dSumX2/n) - (dMean*dMean)));

        // Example: {1, 3} gives mean 2 and SD 1, so the result is 3.92 / (2 * sqrt 2) ≈ 1.386.
        return (3.92*dSD) / (Math.sqrt(n) * dMean);
    }
}
