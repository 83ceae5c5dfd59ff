package privodor.util.statistics.timeseries.ARIMA;

import java.io.Serializable;

/**
 * This class contains method for computing an ANOVA table.
 */
public class ANOVA implements Serializable, Cloneable
{
  private static final long serialVersionUID = 5165916116763962117L;
  private double[][] groupData;

  /**
   * Fifteen table values in the slot order set by compute; every getter reads a fixed index, so
   * the order of slots must not change.
   */
  private double[] anovaValues;
  private double[] groupStdev;
  /**
   * Each row holds group index, non-missing count, mean and standard deviation. Column 3 briefly
   * holds the within-group sum of squares before the deviation replaces it.
   */
  private double[][] groupStats;
  private int nmissing;
  private int ngroups;

  //ANOVA Comparison Methods
  /**
   * Identifies The Tukey Multiple Comparison Method.
   */
  public static final int TUKEY = 0;
  /**
   * Identifies The Tukey-Kramer Multiple Comparison Method.
   */
  public static final int TUKEY_KRAMER = 1;
  /**
   * Identifies The Dunn-Sidak Multiple Comparison Method.
   */
  public static final int DUNN_SIDAK = 2;
  /**
   * Identifies The Bonferroni Multiple Comparison Method.
   */
  public static final int BONFERRONI = 3;
  /**
   * Identifies The Scheffe Multiple Comparison Method.
   */
  public static final int SCHEFFE = 4;
  /**
   * Identifies The One At A Time Multiple Comparison Method.
   */
  public static final int ONE_AT_A_TIME = 5;

  /**
   * Constructor
   * @param groups the observations of each group
   */
  public ANOVA(double[][] groups)
  {
    // The comparison methods divide by groupData[i].length, which counts NaN entries as well as
    // valid ones.
    groupData = groups;
    int validGroups = groups.length;
    int totalMissing = 0;
    boolean isNaN;
    double runningSum = 0;
	// Tracks whether every non-NaN observation is equal. If so, both sums of squares stay 0 and
	// group deviations become 0 or NaN.
	boolean initializeCheckOfYs = true;
    boolean notEqualFirstY = false;
	double firstY = 0;
    int obsCounter = 0;
	int nTotal = 0;
    int[] nGroups = new int[groups.length];
    double[] groupMeans = new double[groups.length];
	double runningTotal = 0;
	ngroups = groups.length;
	groupStdev = new double[groups.length]; 
    groupStats = new double[groups.length][4];
    // get group means, missing values...
    for (int i=0; i < groups.length; i++)
    {
      int missingPerGroup = 0;
      runningSum = 0;
      // loop over the observations for the ith group
      for (int j=0; j < groups[i].length; j++)
      {
        int index = obsCounter + j;
        // NaN marks a missing observation and is left out of every sum and count.
        isNaN = (Double.isNaN(groups[i][j]));
        if (isNaN)
        {
          ++totalMissing;
          ++missingPerGroup;
        }
        else
        {
          // keep track of the running total
          runningSum += groups[i][j];
          // check to see if all observations are the same
          if (initializeCheckOfYs)
          {
            firstY = groups[i][j];
            initializeCheckOfYs = false;
          }
          else
          {
            if (!notEqualFirstY)
            {
              if (groups[i][j] != firstY)
              {
                notEqualFirstY = true;
              }
            }
          }
        }
  
      }

      nmissing = totalMissing;
      // A group that is empty or all NaN does not count toward the treatment degrees of freedom.
      if (missingPerGroup == groups[i].length)
      {
        validGroups--;
      }
      obsCounter += groups[i].length;

      // first col is group
      groupStats[i][0] = i;
      // second col is number in group
      groupStats[i][1] = groups[i].length - missingPerGroup;
      nGroups[i] = groups[i].length - missingPerGroup;
      nTotal = nTotal + (groups[i].length - missingPerGroup);

      // third col is group mean
      groupMeans[i] = runningSum / (double) nGroups[i];
      groupStats[i][2] = groupMeans[i];
      runningTotal += runningSum;
    }

    // With no valid observations at all, nTotal is 0 and the grand mean is NaN.
    double mean = runningTotal / nTotal;

    // compute the model sum of squares and the group standard deviations for the
    // following table element: "nGroups | mean | std dev "
    double ssModel = 0;
    double ssError = 0;

    // comupute model SS
    if (notEqualFirstY)
    {
      for (int i=0; i < groups.length; i++)
      {
        // Groups with no valid observations are skipped so their NaN mean stays out of ssModel.
        if (nGroups[i] > 0)
        {
          double dif = (groupMeans[i] - mean);
          ssModel += nGroups[i] * dif * dif;
          // compute SS error for this group's observations
          for (int j=0; j < groups[i].length; j++)
          {
            isNaN = (Double.isNaN(groups[i][j]));
            if (!isNaN)
            {
              dif = (groups[i][j] - groupMeans[i]);
              // groupStdev holds the within-group sum of squares here. It must be summed into
              // ssError below before the next loop turns it into a deviation.
              groupStdev[i] += dif * dif;
            }
          }
        }
        groupStats[i][3] = groupStdev[i];
      }
      for (int i = 0; i < groupStdev.length; i++)
      {
        ssError += groupStdev[i];
      }
    }

    // get sd for the groups
    for (int i=0; i < groups.length; i++)
    {
      // The max keeps an empty group at 0 rather than -1. A one-observation group divides 0 by 0
      // and gets NaN.
      int degFreedomGroup = Math.max(0,nGroups[i]-1);  // to catch groups with one observation
      if (!notEqualFirstY)
      {
        if (degFreedomGroup == 0)
        {
          groupStdev[i] = Double.NaN;
        }
        else // there will be no variance for this group if all values are equal
        {
          groupStdev[i] = 0;
        }

      }
      else
      {
        // Example: group {1, 3} has mean 2, sum of squares 2 and df 1, giving sd sqrt(2), about
        // 1.414.
        groupStdev[i] = Math.sqrt(groupStdev[i] / degFreedomGroup);
      }
      groupStats[i][3] = groupStdev[i];
    }

    int dfTreatment = 0;
    int errorDegFreedom = 0;
    // With no valid group both df stay 0, so compute divides by zero and the mean squares come out
    // infinite or NaN.
    if (validGroups > 0)
    {
      dfTreatment = validGroups - 1;
      // Example: 3 valid groups and 10 valid observations give treatment df 2 and error df 7.
      errorDegFreedom = (nTotal - dfTreatment - 1);
    }
    compute(dfTreatment, ssModel, errorDegFreedom, ssError, mean);
  }

  /**
   * Constructor
   * @param dfTreatment degrees of freedom treatment
   * @param ssTreatment treatment sums of squares
   * @param errDegFreedom erroneous degrees of freedom
   * @param errSS error sums of squares
   * @param mean mean
   */
  public ANOVA(double dfTreatment, double ssTreatment,
               double errDegFreedom, double errSS,
               double mean)
  {
    compute(dfTreatment, ssTreatment,errDegFreedom,errSS,mean);
  }

  /**
   * Fills the ANOVA table from the degrees of freedom, sums of squares and mean.
   */
  private void compute(double dfTreatment, double ssTreatment,
               double errDegFreedom, double errSS,
               double mean)
  {
    anovaValues = new double[15];
    anovaValues[0] = dfTreatment; // 0 -- treatment df
    anovaValues[1] = errDegFreedom; // 1 -- error df
    anovaValues[2] = (dfTreatment + errDegFreedom); // 2 -- total df
    anovaValues[3] = ssTreatment;  // 3 -- ssTreatment
    anovaValues[4] = errSS; // 4 -- errSS
    anovaValues[5] = (ssTreatment + errSS); // 5 -- total SS
    anovaValues[6] = (ssTreatment / dfTreatment); // 6 -- model MS
    anovaValues[7] = (errSS / errDegFreedom); // 7 -- error MS
    anovaValues[8] = anovaValues[6] / anovaValues[7];  //8 -- F
    // A NaN F gives a NaN P, and an infinite F gives P 0. Only a finite F reaches
    // Cdf.complementaryF.
    if (Double.isNaN(anovaValues[8]))
    {
      anovaValues[9] = Double.NaN;
    }
    else if (anovaValues[8] == Double.POSITIVE_INFINITY)
    {
      anovaValues[9] = 0;
    }
    else
    {
      anovaValues[9] = Cdf.complementaryF(anovaValues[8],dfTreatment, errDegFreedom);  //9 -- P
    }
    // R^2 is a percentage. Example: ssTreatment 30 and errSS 70 give 30.
    double rSquared = (100 * ssTreatment / anovaValues[5]);
    anovaValues[10] = rSquared; // 10 -- R^2
    // Adjusted R^2 = 100 * (1 - MSE / (total SS / total df)). A ratio above 1 is clamped to 0, and
    // NaN passes through. Example: total SS 100, df 9, MSE 10 give a ratio of 0.9 and 10.
    double modelVariance = anovaValues[5] /  anovaValues[2];
    rSquared = anovaValues[7] / modelVariance;
    if (!Double.isNaN(rSquared))
    {
      if (rSquared > 1)
      {
        rSquared = 0;
      }
      else
      {
        rSquared = 100 * (1 - rSquared);
      }
    }
    anovaValues[11] = rSquared; // Adj. R^2
    if (Double.isNaN(anovaValues[7]))
    {
      anovaValues[12] = Double.NaN; // root MSE
      anovaValues[14] = Double.NaN; // coeff var
    }
    else
    {
      double tmp = Math.sqrt(anovaValues[7]);
      anovaValues[12] = tmp;
      // The coefficient of variation is a percentage of the mean, so a mean of 0 makes it infinite
      // or NaN.
      tmp = (100 * tmp / mean);
      anovaValues[14] = tmp;
    }
    anovaValues[13] = mean;
  }

  /**
   * @return a clone of the internal array
   */
  public double[] getArray()
  {
    double[] tmp = new double[anovaValues.length];
    System.arraycopy(anovaValues,0,tmp,0,anovaValues.length);
    return tmp;
  }

  /**
   * @return the degrees of freedom for the model
   */
  public double getDegreesOfFreedomForModel()
  {
    return anovaValues[0];
  }

  /**
   * @return the degrees of freedom for the error
   */
  public double getDegreesOfFreedomForError()
  {
    return anovaValues[1];
  }

  /**
   * @return the degrees of freedom for the total
   */
  public double getTotalDegreesOfFreedom()
  {
    return anovaValues[2];
  }

  /**
   * @return the sum of squares due to the model
   */
  public double getSumOfSquaresForModel()
  {
    return anovaValues[3];
  }

  /**
   * @return the sum of squares due to the error
   */
  public double getSumOfSquaresForError()
  {
    return anovaValues[4];
  }

  /**
   * @return the total sum of squares
   */
  public double getTotalSumOfSquares()
  {
    return anovaValues[5];
  }

  /**
   * @return the mean square due to the model
   */
  public double getModelMeanSquare()
  {
    return anovaValues[6];
  }

  /**
   * @return the mean square due to the error
   */
  public double getErrorMeanSquare()
  {
    return anovaValues[7];
  }

  /**
   * @return the F-test statistic
   */
  public double getF()
  {
    return anovaValues[8];
  }

  /**
   * @return the probability &gt; F
   */
  public double getP()
  {
    return anovaValues[9];
  }

  /**
   * @return the R-squared value
   */
  public double getRSquared()
  {
    return anovaValues[10];
  }


  /**
   * @return adjusted R-squared value
   */
  public double getAdjustedRSquared()
  {
    return anovaValues[11];
  }

  /**
   * @return the model error standard deviation
   */
  public double getModelErrorStdev()
  {
    return anovaValues[12];
  }

  /**
   * @return the mean of Y
   */
  public double getMeanOfY()
  {
    return anovaValues[13];
  }

  /**
   * @return the total number of missing values
   */
  public int getTotalMissing()
  {
    return nmissing;
  }

  /**
   * @return the coefficient of variation
   */
  public double getCoefficientOfVariation()
  {
    return anovaValues[14];
  }

  /**
   * @return a copy of the information for each group
   */
  public double[][] getGroupInformation()
  {
    double[][] tmp = new double[groupStats.length][4];
    for (int i=0; i < groupStats.length; i++)
    {
      System.arraycopy(groupStats[i], 0, tmp[i],0, 4);
    }
    return tmp;
  }

  /**
   * Returns the Dunn-Sidak comparison interval between groups i and j.
   * @param i index for group 1
   * @param j index for group 2
   * @return the Dunn-Sidak value
   */
  public double getDunnSidak(int i, int j)
  {
    // An out-of-range index is only printed. The groupData lookup below then throws
    // ArrayIndexOutOfBoundsException.
    if ((i >= groupData.length) | (i < 0))
    {
        Object[] args = {"i",i, 0,groupData.length-1};
        System.out.println("OutOfRange" + args);
    }
    if ((j >= groupData.length) | (j < 0))
    {
        Object[] args = {"j",j, 0,groupData.length-1};
        System.out.println("OutOfRange" + args);
    }

    double mse = anovaValues[4]/anovaValues[1];
    double invrij = mse / groupData[i].length;
    double invrjj = mse / groupData[j].length;
    // The level is fixed at 95%, split over m = k(k-1)/2 pairs. Example: k=3 gives m=3, 0.95^(1/3)
    // ≈ 0.98305 and a quantile probability ≈ 0.99152.
    double tmp = 0.5+(0.5*Math.pow(0.9500000000,1.0 / ((ngroups * (ngroups - 1)) / 2.0)));
    tmp = Cdf.inverseStudentsT(tmp,this.getDegreesOfFreedomForError());
    // The half-width is t * sqrt(MSE/ni + MSE/nj).
    tmp = tmp * Math.sqrt(invrij+invrjj);
    return tmp;
  }

  /**
   * @param conLevel the level of confidence (0 to 100)
   * @param i index for group 1
   * @param j index for group 2
   * @param method the method with which to get the confidence interval
   * @return the confidence interval
   */
  public double[] getConfidenceInterval(double conLevel, int i, int j, int method)
  {
    if ((i >= groupData.length) | (i < 0))
    {
        Object[] args = {"i",i, 0, groupData.length-1};
        System.out.println("OutOfRange" + args);
    }
    if ((j >= groupData.length) | (j < 0))
    {
        Object[] args = {"j",j, 0,groupData.length-1};
        System.out.println("OutOfRange" + args);
    }

    // Layout is [i, j, mean difference, low, high]. An unknown method leaves the half-width 0, so
    // low equals high.
    double[] interval = new double[5];
	double halfWidth = 0;
    // TUKEY with unequal group lengths is handled here as Tukey-Kramer.
    if (((method == TUKEY) && (groupData[i].length != groupData[j].length)) || (method == TUKEY_KRAMER))
    {
    // unbalanced tukey or tukey kramer
	  if ((conLevel < 0) || (conLevel > 100))
	  {
	    Object[] args = {"conLevel", conLevel,0.0,100.0};
	    System.out.println("OutOfRange" + args);
	  }
	  double mse = anovaValues[4]/anovaValues[1];
	  double invrij = mse / groupData[i].length;
	  double invrjj = mse / groupData[j].length;
	  double prob = conLevel/100.0;
      halfWidth = l_srin(prob,this.getDegreesOfFreedomForError(),ngroups);
	  // With equal lengths this equals the balanced form q * sqrt(MSE/n).
	  halfWidth = halfWidth * Math.sqrt((invrij+invrjj) * .5);
    }
    else if (method == TUKEY)
	{
      // balanced tukey
      if ((conLevel < 90) || (conLevel > 99))
      {
        Object[] args = {"conLevel", conLevel,90.0,99.0};
        System.out.println("OutOfRange" + args);
      }

      if (groupData[i].length != groupData[j].length)
      {
        Object[] args = {"NotBalanced", groupData[i].length,groupData[j].length};
        System.out.println("NotBalanced" + args);
      }
      double mse = anovaValues[4]/anovaValues[1];
      double invrjj = mse / groupData[i].length;
      double prob = conLevel/100.0;
      halfWidth = l_srin(prob,this.getDegreesOfFreedomForError(),ngroups);
      halfWidth = halfWidth * Math.sqrt(invrjj);
	}
    else if (method == DUNN_SIDAK)
	{
	  // Dunn Sidak
      if ((conLevel < 0) || (conLevel >= 100))
      {
        Object[] args = {"conLevel", conLevel,0.0,100.0};
        System.out.println("OutOfRange" + args);
      }
      double mse = anovaValues[4]/anovaValues[1];
      double invrij = mse / groupData[i].length;
      double invrjj = mse / groupData[j].length;
      double prob = conLevel/100.0;
      // Example: conLevel 95 and k=4 give m=6, 0.95^(1/6) ≈ 0.99149 and prob ≈ 0.99574.
      prob = Math.pow(prob,1.0 / ((ngroups * (ngroups-1)) / 2.0));
      prob = 0.5 + 0.5 * prob;
      halfWidth = Cdf.inverseStudentsT(prob,this.getDegreesOfFreedomForError());
      halfWidth = halfWidth * Math.sqrt(invrij+invrjj);
	}
    else if (method == BONFERRONI)
	{
	  // bonferroni
	  if ((conLevel < 0) || (conLevel >= 100))
	  {
	    Object[] args = {"conLevel", conLevel,0.0,100.0};
	    System.out.println("OutOfRange" + args);
	  }
      double mse = anovaValues[4]/anovaValues[1];
      double invrij = mse / groupData[i].length;
      double invrjj = mse / groupData[j].length;
      double prob = 1.0-conLevel/100.0;
      // This reduces to alpha / (k(k-1)). Example: conLevel 95 and k=3 give 0.05/6 ≈ 0.00833, so
      // the quantile probability is ≈ 0.99167.
      prob = prob / (2 * (ngroups * (ngroups-1)) / 2.0);
      prob = 1.0 - prob;
      halfWidth = Cdf.inverseStudentsT(prob,this.getDegreesOfFreedomForError());
      halfWidth = halfWidth * Math.sqrt(invrij+invrjj);
	}
    else if (method == SCHEFFE)
	{
	  if ((conLevel < 0) || (conLevel >= 100))
	  {
	    Object[] args = {"conLevel", conLevel,0.0,100.0};
	    System.out.println("OutOfRange" + args);
	  }
      double mse = anovaValues[4]/anovaValues[1];
      double invrij = mse / groupData[i].length;
      double invrjj = mse / groupData[j].length;
      double prob = conLevel/100.0;
      // The half-width is sqrt((k-1) * F(conLevel; k-1, error df) * (MSE/ni + MSE/nj)).
      halfWidth = Cdf.inverseF(prob,ngroups-1,this.getDegreesOfFreedomForError()) * (invrij+invrjj);
      halfWidth = Math.sqrt((ngroups - 1) * halfWidth);
	}
    else if (method == ONE_AT_A_TIME)
	{
	  if ((conLevel < 0) || (conLevel >= 100))
	  {
	    Object[] args = {"conLevel", conLevel,0.0,100.0};
	    System.out.println("OutOfRange" + args);
	  }
      double mse = anovaValues[4]/anovaValues[1];
      double invrij = mse / groupData[i].length;
      double invrjj = mse / groupData[j].length;
      // This is a two-sided t quantile at 1 - alpha/2. Example: conLevel 95 gives 0.975.
      double prob = (1.0-conLevel/100.0)/2.0;
      prob = 1.0 - prob;
      halfWidth = Cdf.inverseStudentsT(prob,this.getDegreesOfFreedomForError());
      halfWidth = halfWidth * Math.sqrt(invrij+invrjj);
	}
    else
    {
      System.out.println("ANOVA.InvalidCompMethod");
    }

    interval[0] = i; // group1
    interval[1] = j; // group2
    interval[2] = (this.groupStats[i][2] - this.groupStats[j][2]); // difference
    interval[3] = (interval[2] - halfWidth); // low
    interval[4] = (interval[2] + halfWidth); // high

    return interval;
  }

  // quantile of the studentized range, refined from the initial estimate by secant steps
  private double l_srin (double f0, double dfin, double ngroups2)
  {
    double tmp1 = 0;
    double tmp = 0;
    double tmp4 = 0;

    // Accepts the first estimate when its probability is within 0.001 of f0.
    double tmp3 = l_s3in(f0,dfin,ngroups2);
    double tmp2 = l_srdf(tmp3,dfin,ngroups2);
    tmp = tmp3;
    if (Math.abs(tmp2 - f0) < .001)
    {
      return tmp;
    }
    // The second estimate is taken for a probability on the other side of f0; tmp2 stays the
    // probability of tmp3 for the secant steps.
    if (tmp2 > f0)
    {
      tmp1 = 1.75 * f0 - 0.75 * tmp2;
    }
    else
    {
      if (tmp2 < f0)
      {
        tmp1 = f0 + (f0 - tmp2) * (1 - f0) / (1 - tmp2) * 0.75;
      }
    }

    // let 0.8 <= tmp1 <= 0.995
    if (tmp1 < 0.8)
    {
        tmp1 = 0.8;
    }
    else if (tmp1 > 0.995)
    {
        tmp1 = 0.995;
    }

    tmp4 = l_s3in(tmp1,dfin,ngroups2);

    // Takes at most 7 secant steps and returns the last estimate even if it has not converged.
    for (int i=2; i <= 8; i++)
    {
      double tmp5 = l_srdf(tmp4,dfin,ngroups2);
      double tmp6 = tmp2 - f0;
      double tmp7 = tmp5 - f0;
      // Secant step through (tmp3, tmp2) and (tmp4, tmp5) toward the root of cdf - f0.
      tmp = (tmp7*tmp3 - tmp6*tmp4)/(tmp7-tmp6);
      // tmp3/tmp2 always keep the point with the smaller probability error.
      if (Math.abs(tmp6) >= Math.abs(tmp7))
      {
        tmp3 = tmp4;
        tmp2 = tmp5;
      }
      // Convergence is tested on the retained point's probability, not on the new estimate.
      if (Math.abs(tmp2 - f0) < .005)
      {
        return tmp;
      }
      tmp4 = tmp;
    }
    return tmp;
  }

  // initial estimate of the studentized range quantile
  private double l_s3in(double f0,double dfin,double ngroups2)
  {
    double tmp = 0;
    double tmp2 = Cdf.inverseNormal(0.5 + 0.5 * f0);

    // Below 120 df, finite-df corrections are added. From 120 up, only the large-df form is used.
    if (dfin < 120)
    {
      tmp2 = tmp2 + (tmp2*tmp2*tmp2 + tmp2) / dfin / 4.0;
    }
    tmp = 0.8843 - 0.2368 * tmp2;

    if (dfin < 120)
    {
      tmp = tmp + -1.214/dfin + 1.208 * tmp2/dfin;
    }
    // ngroups2 must exceed 1, since log(0) is negative infinity.
    tmp = tmp2 * (tmp * Math.log(ngroups2-1) + 1.4142);
    return tmp;
  }

  // distribution function of the studentized range for the given width
  private double l_srdf(double width,double dfin,double ngroupin)
  {
    boolean first = true;
    double[] wprob = new double[60];
    double[] ul = new double[60];
    double[] c = new double[4];
    if (first)
    {
      first = false;
      c[0] = 0.318309886;
      c[1] = -0.00268132716;
      c[2] = .00347222222;
      c[3] = .0833333333;
    }
    double sum = 0;
    double tmp4 = 0;
    double tmp3 = 0.45 * Math.pow(ngroupin,-0.2);
    double tmp9 = 0.5 * Math.log(ngroupin);
    double tmp10 = ngroupin - 1;
    double tmp11 = ngroupin * tmp3 * 0.398942280;
    tmp11 = Math.log(tmp11);
    // Up to 120 df, an inner sum over the ul/wprob points is added. Above that, only the outer sum
    // runs. df 1 and 2 use fixed values instead of the series.
    if (dfin <= 120.0)
    {
      tmp4 = 0.45 / Math.sqrt(dfin);
      double halfDf = 0.5 * dfin;
      if (dfin == 1)
      {
        tmp11 = 0.193064705;
      }
      else if (dfin ==2)
      {
        tmp11 = 0.293525326;
      }
      else
      {
        double tmp7 = Math.sqrt(halfDf);
        tmp11 = c[0] * tmp7 / (1 + ((c[1]/halfDf + c[2]) / halfDf + c[3])/halfDf);
      }
      tmp11 = Math.log(tmp11 * ngroupin * tmp3 * tmp4);
    }
    double tmp5 = tmp3;
    // -1 marks ul points not yet computed. They are filled on first use and reused by later outer
    // points.
    ul[0] = -1.0;
    ul[15] = -1.0;
    // contributions of the last two integration points
    double prev1 = 1.0;
    double prev2 = 1.0;
    for (int i=1; i <= 15; i++)
    {
      tmp5 = tmp5 - tmp3;
      // Step i visits +d and -d, where d = (i-1) * tmp3. Step 1 visits only 0.
      do
      {
        tmp5 = - tmp5;
        double tmp6 = tmp9 + tmp5;
        double tmp2 = 0;
        // After step 7, a point is skipped once the contribution two points back is at most 1e-4.
        if ((prev2 > 1.0E-4) || (i <= 7))
        {
          double tmp7 = tmp11 - tmp6 * tmp6 * .5;
          double tmp8 = Cdf.normal(-tmp6);
          double tmp1 = Cdf.normal(-tmp6 + width) - tmp8;
          if (tmp1 > 0 )
          {
            tmp2 = Math.exp(tmp7 + tmp10 * Math.log(tmp1));
          }

          if (dfin <= 120)
          {
            int j = -15;
            // Runs twice, once with positive and once with negative tmp4, using ul slots 0-14 and
            // then 15-29. The two flips restore tmp4's sign.
            do
            {
              j = j + 15;

              for (int jj=1; jj <= 15; jj++)
              {
                int tmp14 = jj + j;
                if (ul[tmp14-1] <= 0.0)
                {
                  double tmp15 = tmp4 * jj;
                  if (jj < 15)
                  {
                    ul[tmp14] = -1.0;
                  }
                  double tmp = Math.exp(tmp15);
                  ul[tmp14-1] = width * tmp;
                  wprob[tmp14-1] = dfin * (tmp15 + 0.5 - tmp *tmp * 0.5);
                }
                double term = 0;
                double tmp12 = Cdf.normal(-tmp6 + ul[tmp14-1]) - tmp8;
                if (tmp12 > 0)
                {
                  term = Math.exp(tmp7 + wprob[tmp14-1] + tmp10 * Math.log(tmp12));
                }
                tmp2 = tmp2 + term;
                // The inner series stops at a term of at most 3e-5, but during the first 7 steps
                // not before index 4.
                if ((term <= 3.0E-5) && ((tmp14 > 3) || (i > 7)))
                {
                  break; // out of jj loop
                }
              }
              tmp4 = - tmp4;
            } while (tmp4 < 0);
          }
        }
        sum += tmp2;
        // Returns early once two successive outer contributions are both at most 1e-4 after step
        // 7.
        if ((i > 7) && (tmp2 <= 1.0E-4) && (prev1 <= 1.0E-4))
        {
          return sum;
        }
        prev2 = prev1;
        prev1 = tmp2;
      } while (tmp5 > 0);
    }
    return sum;
  }
}
