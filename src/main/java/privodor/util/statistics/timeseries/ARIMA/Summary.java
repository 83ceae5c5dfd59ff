package privodor.util.statistics.timeseries.ARIMA;

import java.io.Serializable;
import java.util.Random;

/**
 *  Efficient summary statistics computation with provision for weights and
 *  missing values.
 *  <P>
 *    The object maintains information necessary to compute and update minimum,
 *    maximum, mean, variance, skewness and excess kurtosis
 *    for weighted or unweighted data.
 *   </P>
 *   <P>
 *    Use the <I>static methods</I> to compute the same statistics directly
 *    from an array of values.
 *   </P>
 */

public class Summary
   implements Serializable, Cloneable
{
   /**
    * Keep this value fixed so that serialized instances stay readable.
    */
   private static final long serialVersionUID = 8891031865797959919L;
                                //  Number of valid observations
   private int    nObs ;

                                //  Current sum of ( observation * frequency )
   private double sumx ;

                                //  Current sum of squared centered values
   private double sumx2 ;

                                //  Current sum of cubed centered values
   private double sumx3 ;

                                //  Current sum of quartic centered values
   private double sumx4 ;

                                //  Current sum of observation frequencies
   private double sumw = 0 ;

                                //  Minimum value of valid observations
   private double min ;

                                //  Maximum value of valid observations
   private double max ;

   /**
    *  Construct a Summary object.
    */

   public Summary() 
   { 
      // sumx4 and sumw start at 0 through their field defaults or initializer, not through this
      // chain.
      sumx3 =  
      sumx2 =  
      sumx  =  0 ;

      // NaN here means that no valid value has been seen yet. update tests for it.
      max =
      min = Double.NaN ;
   }

   /**
    *  Revise current statistics for the a new value.
    *
    *  @param  value   The value to treat as a new observation.
    */

   public synchronized void update( double value )
   {
      // NaN marks a missing value. Such a value changes no count, sum or bound.
      if ( ! Double.isNaN( value ) )
      {
         // With no observations yet, 0 stands in for the old mean so that 0/0 is not computed. It
         // has no effect because every term that uses it is multiplied by sumw, sumx2 or sumx3,
         // and all of these are still 0.
         double previousMean = ( nObs != 0 ) ? sumx / sumw : 0 ;
         double newX = sumx + value ;
         // The existing data carry their total weight sumw, as in the weighted update with weight
         // 1, so earlier weighted updates count with their weights.
         double newMean = newX / ( sumw + 1 ) ;
         double del = value - newMean ;
       
         double del2 = del * del ;
         double delPrev = newMean - previousMean ;
         double delPrev2 = delPrev * delPrev ;
       
         // The moment sums are updated from highest to lowest because each uses the older lower
         // sums. sumx4 needs the old sumx3 and sumx2, and sumx3 needs the old sumx2. Reordering
         // these three statements would change the results.
         sumx4 += del2 * del2 + sumw * delPrev2 * delPrev2 - 
                  4.0 * delPrev * sumx3 + 6.0 * delPrev2 * sumx2 ;
    
         sumx3 += del * del2 - sumw * delPrev * delPrev2 - 
                  3.0 * delPrev * sumx2 ;
    
         // Worked example for values 1 then 3. The first update leaves sumx2 at 0. The second has
         // previousMean 1, newMean 2, del 1 and delPrev 1, so sumx2 becomes 0 + 1 + 1*1 = 2, the
         // squared deviations about 2.
         sumx2 += del2 + sumw * delPrev2  ;
       
         sumx  = newX ;

         sumw += 1 ;
       
         // min stays NaN only until the first valid value, because NaN values never reach this
         // point. max is set together with it, so the two become valid at the same time.
         if ( Double.isNaN( min ) )
         {
            max =
            min = value ;
         }
         else
         {
            min = ( value < min ) ? value : min ;
            max = ( value > max ) ? value : max ; 
         }

         ++nObs ;
      }
   }

   /**
    *  Revise the current statistics for a new value and its frequency.  
    *
    *  @param  value   The value to treat as a new observation.
    *  @param  weight  The number of occurrences of this value.
    */

   public synchronized void update( double value, double weight )
   {
      if ( ! Double.isNaN( value ) )
      {
         double previousMean = ( nObs != 0 ) ? sumx / sumw : 0 ;
         double newX = sumx + weight * value ;
         // The new mean is taken over the total weight including this value, so a weight of 2
         // counts the value twice in the mean.
         double newMean = newX / ( sumw + weight ) ;
         double del = value - newMean ;
       
         double del2 = del * del ;
         double delPrev = newMean - previousMean ;
         double delPrev2 = delPrev * delPrev ;
       
         // These are the same recurrences as the unweighted update. The new point carries its
         // weight, and the existing data carries sumw, the total weight seen so far.
         sumx4 += weight * del2 * del2 + sumw * delPrev2 * delPrev2 - 
                  4.0 * delPrev * sumx3 + 6.0 * delPrev2 * sumx2 ;
    
         sumx3 += weight * del * del2 - sumw * delPrev * delPrev2 - 
                  3.0 * delPrev * sumx2 ;
    
         sumx2 += weight * del2 + sumw * delPrev2 ;
       
         sumx  = newX ;
         sumw += weight ;
       
         if ( Double.isNaN( min ) )
         {
            max =
            min = value ;
         }
         else
         {
            min = ( value < min ) ? value : min ;
            max = ( value > max ) ? value : max ; 
         }

         ++nObs ;
      }
   }

   /**
    *  Revise the summary for an array of values.
    *
    *  @param  values  An array of observations.
    */

   public synchronized void update( double[] values )
   {
      // The lock is held for the whole array, so other synchronized updates cannot interleave with
      // this batch. The inner calls re-enter the same lock.
      for ( int i = 0 ; i < values.length ; i ++ )
         update( values[ i ] ) ;
   }

   /**
    *  Revise the summary for an array of values and their frequencies.
    *
    *  @param  values  An array of value observations.
    *  @param  weights An array of the number of occurrences of each 
    *                   observations.
    *
    *  @exception ArrayIndexOutOfBoundsException If the weights array is
    *                   shorter than the values array.
    */

   public synchronized void update( double[] values, double[] weights )
   {
      for ( int i = 0 ; i < values.length ; i ++ )
         update( values[ i ], weights[ i ] ) ;
   }

   /**
    *  Return the minimum of the data.
    *
    *  @return  The minumum valid value supplied since construction. (NaN if
    *           none)
    */
   
   public double getMinimum() { return min ; }
   
   /**
    *  Return the maximum of the data.
    *
    *  @return  The maximum valid value supplied since construction. (NaN if
    *           none)
    */

   public double getMaximum() { return max ; }

   /**
    *  Return the current estimate of the mean of the data.
    *
    *  @return  A number or NaN.
    */

   public double getMean() { return sumx / sumw ; }

   /**
    *  Return the current estimate of the variance of the data.
    *
    *  @return  A valid variance or NaN if the estimate is unavailable or
    *           undefined.
    */

   public double getVariance() 
   { return sumx2 / sumw ; }

   /**
    *  Return the current estimate of a sample variance.
    *
    *  @return  A valid variance or NaN if unavailable or undefined.
    */

   public double getSampleVariance() 
   { return sumx2 / ( sumw - 1 ) ; }

   /**
    *  Return the standard deviation.
    *
    *  @return  The current square root of the (population) variance.
    */

   public double getStandardDeviation() 
   { return Math.sqrt( getVariance() ) ; }


   /**
    *  Return the standard deviation.
    *
    *  @return  The current square root of the sample variance.
    */

   public double getSampleStandardDeviation() 
   { return Math.sqrt( getSampleVariance() ) ; }

   /**
    *  Return the current estimate of the skewness.
    *
    *  @return  The current skewness estimate or NaN.
    */

   public double getSkewness()
   {
      double variance = getVariance() ;
      // Population third central moment divided by variance to the power 1.5.
      return (sumx3 / sumw) / 
             ( Math.sqrt( variance ) * variance) ;
   }

   /**
    *  Return the current estimate of the excess kurtosis.
    *
    *  @return  The current excess kurtosis estimate or NaN.
    */

   public double getKurtosis()
   {
      double variance = getVariance() ;
      // Subtracting 3 makes a normal distribution give 0.
      return (sumx4 / sumw ) / ( variance * variance ) 
             - 3.0 ;
   }

   /**
    *  Return a confidence interval for the mean.
    *
    *  @param  p   The probability that the interval contains the parameter
    *              of interest.
    *
    *  @return  A 2 element array with the confidence interval.
    */

   public double[] confidenceMean( double p )
   {
      // An out-of-range p is only written to standard output. The interval is still computed with
      // that p.
      if ( p < 0 || p > 1 )
      {
         Object[] args =
            { "p", p, 0.0, 1.0 };

         System.out.println( "OutOfRange" + args ) ;
      }

      // Two-sided interval: for p = 0.95 this takes the 0.975 quantile with sumw - 1 degrees of
      // freedom.
      double t = Cdf.
                 inverseStudentsT( 0.5 + 0.5*p, this.sumw - 1 ) ;
      double mean = this.getMean() ;
      double margin = t * this.getSampleStandardDeviation() /
                      Math.sqrt( this.sumw ) ;
 
      double[] boundMean = { mean - margin, mean + margin } ;
      
      return boundMean ;
   }

   /**
    *  Return a confidence interval for the underlying population's variance.
    *
    *  @param  p   The probability that the interval contains the parameter
    *              of interest.
    *
    *  @return  A 2 element array with the confidence interval.
    */

   public double[] confidenceVariance( double p )
   {
      if ( p < 0 || p > 1 )
      {
         Object[] args =
            { "p", p, 0.0, 1.0 };

         System.out.println( "OutOfRange" + args ) ;
      }

      double df = this.sumw - 1 ;

      // Dividing by the larger quantile gives the lower bound. For p = 0.9 the two quantiles are
      // taken at 0.95 and 0.05.
      double chiHi = Cdf.inverseChi( 0.5 + 0.5*p, df ) ;
      double chiLo = Cdf.inverseChi( 0.5 - 0.5*p, df ) ;

      double varS2 = this.getSampleVariance() ;

      // The bounds are df times the sample variance, divided first by the upper and then by the
      // lower chi-square quantile.
      double[] bounds = { ( varS2 * df ) / chiHi, 
                          ( varS2 * df ) / chiLo } ;

      return bounds ;
   }

   /**
    *  Compute the minimum value of a supplied data set.
    *
    *  @param  values  The values to measure.
    *
    *  @return A minimum value if any value is not NaN otherwise NaN.
    */

   public static double minimum( double[] values )
   {
      int n = values.length ;

      if ( n == 0 ) { return Double.NaN ; }

      // The result is seeded with values[0], even if it is NaN. The NaN test below lets the first
      // valid value replace it. For example, {NaN, 2, 1} gives 1.
      double min = values[ 0 ] ;

      for ( int i = 1 ; i < n ; i ++ )
      {
         if ( ! Double.isNaN( values[ i ] ) )
            min = Double.isNaN( min ) ? values[ i ] : Math.min( min, values[ i ] ) ;
      }

      return min ;
   }

   /**
    *  Compute the minimum value of a supplied data set.
    *
    *  @param  values  The values to measure.
    *
    *  @return The minimum value.
    */

   public static int minimum( int[] values )
   {
      // An empty array throws ArrayIndexOutOfBoundsException here. No NaN is returned for int
      // arrays.
      int min = values[ 0 ] ;

      for ( int i = 1 ; i < values.length ; i ++ )
         min = Math.min( min, values[ i ] ) ;

      return min ;
   }

   /**
    *  Compute the maimum value of a supplied data set.
    *
    *  @param  values  The values to measure.
    *
    *  @return A maximum value if there is at least one non NaN, otherwise
    *          NaN.
    */

   public static double maximum( double[] values )
   {
      int n = values.length ;

      if ( n == 0 ) { return Double.NaN ; }

      double max = values[ 0 ] ;

      for ( int i = 1 ; i < n ; i ++ )
      {
         if ( ! Double.isNaN( values[ i ] ) )
            max = Double.isNaN( max ) ? values[ i ] : Math.max( max, values[ i ] ) ;
      }

      return max ;
   }

   /**
    *  Compute the maximum value of a supplied data set.
    *
    *  @param  values  The values to measure.
    *
    *  @return The maximum value.
    */

   public static int maximum( int[] values )
   {
      int max = values[ 0 ] ;

      for ( int i = 1 ; i < values.length ; i ++ )
         max = Math.max( max, values[ i ] ) ;

      return max ;
   }

   /**
    *  Compute the mean of a supplied data set.
    *
    *  @param  values  The values to measure.
    *
    *  @return A number if any value is not NaN, otherwise NaN.
    */

   public static double mean( double[] values )
   {
                                //  If the collection is empty, return NaN:
      int n = values.length ;

      if ( n == 0 ) { return ( Double.NaN ) ; }

      double sum = 0 ;
      int    count = 0 ;

      for ( int i = 0 ; i < n ; i ++ )
      {
         // NaN entries are skipped. If every entry is NaN, count stays 0 and NaN is returned.
         if ( ! Double.isNaN( values[ i ] ) )
         {
            sum += values[ i ] ;
            ++count ;
         }
      }

      return ( count != 0 ) ? ( sum / count ) : Double.NaN ;
   }

   /**
    *  Compute the weighted mean of a supplied data set.
    *
    *  @param  values  The values to measure.
    *  @param  weights  The relative weights.
    *
    *  @return  The weighted mean of the data.
    *
    *  @exception ArrayIndexOutOfBoundsException When the weights array is
    *             shorter than the values array.
    */

   public static double mean( double[] values, double[] weights )
   {
      int n = values.length ;

      if ( n == 0 ) { return ( Double.NaN ) ; }

      double sumx = 0 ;
      double sumw = 0 ;
      int    count = 0 ;

      for ( int i = 0 ; i < n ; i ++ )
      {
         // Weights paired with NaN values do not enter sumw, so they do not dilute the mean.
         if ( ! Double.isNaN( values[ i ] ) )
         {
            sumx += weights[ i ] * values[ i ] ;
            sumw += weights[ i ] ;
            count ++ ;
         }
      }

      return ( count != 0 ) ? ( sumx / sumw ) : Double.NaN ;
   }

   /**
    *  Compute the variance of a supplied data set.
    *
    *  @param  values  The values to measure.
    *
    *  @return The variance of the data set.
    */

   public static double variance( double[] values )
   {
      int n = values.length ;

      // This checks the raw length. The count test below applies the same minimum of 2 after NaN
      // entries are skipped.
      if ( n < 2 ) { return ( Double.NaN ) ; }

      double mean = mean( values ) ;
      double sum2 = 0 ;

      int    count = 0 ;

      for ( int i = 0 ; i < n ; i ++ )
      {
         if ( ! Double.isNaN( values[ i ] ) )
         {
            sum2 += ( values[ i ] - mean ) * ( values[ i ] - mean ) ;
            count ++ ;
         }
      }

      // Population variance: this divides by the number of valid values.
      return ( count < 2 ) ?  Double.NaN :
                              ( sum2 / count ) ;
   }

   /**
    *  Compute the variance of a weighted data set.
    *
    *  @param  values  The values to measure.
    *  @param  weights  The corresponding weights.
    *
    *  @return The variance of the data set.
    */

   public static double variance( double[] values, double[] weights )
   {
      int n = values.length ;

      if ( n < 2 ) { return ( Double.NaN ) ; }

      double mean = mean( values, weights ) ;

      double sum2 = 0 ;
      double sumw = 0 ;

      int    count = 0 ;

      for ( int i = 0 ; i < n ; i ++ )
      {
         if ( ! Double.isNaN( values[ i ] ) )
         {
            sum2 += weights[ i ] * 
                    ( values[ i ] - mean ) * ( values[ i ] - mean ) ;
            sumw += weights[ i ] ;
            count ++ ;
         }
      }

      // This divides by the total of the weights of the valid values, as the mean does.
      return ( count < 2 ) ?  Double.NaN :
                              ( sum2 / sumw ) ;
   }

   /**
    *  Compute the sample variance of a supplied data set.
    *
    *  @param  values  The values to measure.
    *
    *  @return The sample variance of the data set.
    */

   public static double sampleVariance( double[] values )
   {
      int n = values.length ;

      if ( n == 0 ) { return ( Double.NaN ) ; }

      double mean = mean( values ) ;
      double sum2 = 0 ;

      int    count = 0 ;

      for ( int i = 0 ; i < n ; i ++ )
      {
         if ( ! Double.isNaN( values[ i ] ) )
         {
            sum2 += ( values[ i ] - mean ) * ( values[ i ] - mean ) ;
            count ++ ;
         }
      }

      // With one valid value this is 0/0, giving NaN.
      return ( count == 0 ) ?  Double.NaN :
                               ( sum2 / ( count - 1 ) ) ;
   }

   /**
    *  Compute the sample variance of a weighted data set.
    *
    *  @param  values  The values to measure.
    *  @param  weights  The corresponding weights.
    *
    *  @return The sample variance of the data set.
    */

   public static double sampleVariance( double[] values, double[] weights )
   {
      int n = values.length ;

      if ( n == 0 ) { return ( Double.NaN ) ; }

      double mean = mean( values, weights ) ;
      double sum2 = 0 ;
      double sumw = 0 ;

      int    count = 0 ;

      for ( int i = 0 ; i < n ; i ++ )
      {
         if ( ! Double.isNaN( values[ i ] ) )
         {
            sum2 += weights[ i ] * 
                    ( values[ i ] - mean ) * ( values[ i ] - mean ) ;
            sumw += weights[ i ] ;
            count ++ ;
         }
      }

      return ( count == 0 ) ?  Double.NaN :
                               ( sum2 / ( sumw - 1 ) )   ;
   }


   /**
    *  Return the (population) standard deviation of a collection of 
    *  observations.
    *
    *  @param  values  An array of values to aggregate.
    *
    *  @return A standard deviation or NaN if undefined.
    */

   public static double standardDeviation( double[] values )
   { return Math.sqrt( variance( values ) ) ; }

   /**
    *  Return the (population) standard deviation of a collection of 
    *  weighted observations.
    *
    *  @param  values  An array of values to aggregate.
    *  @param  frequencies  The corresponding weights.
    *
    *  @return A standard deviation or NaN if undefined.
    *
    *  @exception java.lang.ArrayIndexOutOfBoundsException If the frequencies
    *             array is shorter than the values array.
    */

   public static double standardDeviation( double[] values, double[] frequencies )
   { return Math.sqrt( variance( values , frequencies ) ) ; }

   /**
    *  Return the (sample) standard deviation of a collection of observations.
    *
    *  @param  values  An array of values to aggregate.
    *
    *  @return A standard deviation or NaN if undefined.
    */

   public static double sampleStandardDeviation( double[] values )
   { return Math.sqrt( sampleVariance( values ) ) ; }

   /**
    *  Return the (sample) standard deviation of a collection of 
    *  weighted observations.
    *
    *  @param  values  An array of values to aggregate.
    *  @param  frequencies  The corresponding weights.
    *
    *  @return A standard deviation or NaN if undefined.
    *
    *  @exception java.lang.ArrayIndexOutOfBoundsException If the frequencies
    *             array is shorter than the values array.
    */

   public static double sampleStandardDeviation( double[] values, double[] frequencies )
   { return Math.sqrt( sampleVariance( values , frequencies ) ) ; }

   /**
    *  Compute the skewness of a supplied data set.
    *
    *  @param  values  The values to measure.
    *
    *  @return The skewness of the data set.
    */


   public static double skewness( double[] values )
   {
      int n = values.length ;

      if ( n == 0 ) { return ( Double.NaN ) ; }

      double mean = mean( values ) ;
      double sum2 = 0 ;
      double sum3 = 0 ;
      int    count = 0 ;

      for ( int i = 0 ; i < n ; i ++ )
      {
         if ( ! Double.isNaN( values[ i ] ) )
         {
            double dx = values[ i ] - mean ;
            double dx2 = dx * dx ;

            sum2 += dx2 ;
            sum3 += dx * dx2 ;

            count ++ ;
         }
      }

      // An all-NaN array passes the length test, so an empty count is checked again here.
      if ( count == 0 ) { return Double.NaN ; }

      sum2 /= count ;
      sum3 /= count ;

      return (sum3) / ( Math.sqrt(sum2) * sum2 ) ;
   }

   /**
    *  Compute the skewness of a weighted data set.
    *
    *  @param  values  The observations.
    *  @param  weights  The corresponding weights.
    *
    *  @return The skewness of the data set.
    *
    *  @exception ArrayIndexOutOfBoundsException When the weights array is
    *             shorter than the values array.
    */

   public static double skewness( double[] values, double[] weights )
   {
      int n = values.length ;

      if ( n == 0 ) { return ( Double.NaN ) ; }

      double mean = mean( values, weights ) ;
      double sum2 = 0 ;
      double sum3 = 0 ;
      double sumw = 0 ;
      int    count = 0 ;

      for ( int i = 0 ; i < n ; i ++ )
      {
         if ( ! Double.isNaN( values[ i ] ) )
         {
            double dx = values[ i ] - mean ;
            double dx2 = dx * dx ;

            sum2 += weights[ i ] * dx2 ;
            sum3 += weights[ i ] * dx * dx2 ;
            sumw += weights[ i ] ;

            count ++ ;
         }
      }

      if ( count == 0 ) { return Double.NaN ; }

      sum2 /= sumw ;
      sum3 /= sumw ;

      return (sum3) / ( Math.sqrt(sum2) * sum2 ) ;
   }

   /**
    *  Compute the excess kurtosis of a supplied data set.
    *
    *  @param  values  The values to measure.
    *
    *  @return The kurtosis of the data set.
    */


   public static double kurtosis( double[] values )
   {
      int n = values.length ;

      if ( n == 0 ) { return ( Double.NaN ) ; }

      double mean = mean( values ) ;

      double sum2 = 0 ;
      double sum4 = 0 ;
      int    count = 0 ;

      for ( int i = 0 ; i < n ; i ++ )
      {
         if ( ! Double.isNaN( values[ i ] ) )
         {
            double dx = values[ i ] - mean ;
            double dx2 = dx * dx ;

            sum2 += dx2 ;
            sum4 += dx2 * dx2 ;

            count ++ ;
         }
      }

      if ( count == 0 ) { return Double.NaN ; }

      sum2 /= count ;
      sum4 /= count ;

      return (sum4) / ( sum2 * sum2 ) - 3.0 ;
   }

   /**
    *  Compute the excess kurtosis of a weighted data set.
    *
    *  @param  values  The values to measure.
    *  @param  weights  The corresponding weights.
    *
    *  @return The kurtosis of the data set.
    */


   public static double kurtosis( double[] values, double[] weights )
   {
      int n = values.length ;

      if ( n == 0 ) { return ( Double.NaN ) ; }

      double mean = mean( values, weights ) ;

      double sum2 = 0 ;
      double sum4 = 0 ;
      double sumw = 0 ;
      int    count = 0 ;

      for ( int i = 0 ; i < n ; i ++ )
      {
         if ( ! Double.isNaN( values[ i ] ) )
         {
            double dx = values[ i ] - mean ;
            double dx2 = dx * dx ;

            sum2 += weights[ i ] * dx2 ;
            sum4 += weights[ i ] * dx2 * dx2 ;
            sumw += weights[ i ] ;

            count ++ ;
         }
      }

      if ( count == 0 ) { return Double.NaN ; }

      sum2 /= sumw ;
      sum4 /= sumw ;

      return (sum4) / ( sum2 * sum2 ) - 3.0 ;
   }

   /**
    *  Compute the median of a supplied data set.
    *
    *  @param  values  The values to measure.
    *
    *  @return The statistical median.
    */

   public static double median( double[] values )
   {
                                //  If there are no values, return NaN:
      int n = values.length ;

      if ( n == 0 ) { return ( Double.NaN ) ; }

      // Sorting a copy leaves the caller's array in its given order.
      double[] x = new double[ values.length ] ;
      System.arraycopy( values, 0, x, 0, values.length ) ;

                                //  Sort the data so we can find the median:
      Sort.ascending( x ) ;

      if ( n == 0 ) { return ( Double.NaN ) ; }

                                //  Median for odd number of observations:
      if ( n % 2 == 1 ) { return ( x[ n / 2 ] ) ; }

                                //  Median for even number of observations:
      return ( 0.5 * (x[ ( n / 2 ) - 1 ] + x[ n / 2 ]) ) ;
   }

   /**
    *  Compute the statistical mode of a supplied data set.
    *
    *  @param  values  The data to analyze.
    *
    *  @return The value that is repeated most often in the data set, the
    *          smallest value if no value occurs more than once, or NaN if
    *          the data set is empty.
    */


   public static double mode( double[] values )
   {
      int n = values.length ;

      if ( n == 0 ) { return ( Double.NaN ) ; }

      double[] x = new double[ values.length ] ;
      System.arraycopy( values, 0, x, 0, values.length ) ;

                                //  Sort the values and then count occurrence
                                //  of each repeated sequence:
      Sort.ascending( x ) ;

      // Ties between equally frequent values are broken at random, so repeated calls on the same
      // data can return different modes. For {1,1,2,2}, the run of 1s sets the best count to 2.
      // The run of 2s then ties it and replaces it roughly half the time.
      Random r = new Random() ;
      double v = x[ 0 ] ;
      double bestValue = x[ 0 ] ;
      int  cc = 1 ;
      // bestCount starts at 0 and bestValue at x[0]. If no value repeats, the smallest value is
      // returned.
      int  bestCount = 0 ;

      for ( int i = 1 ; i < n ; i ++ )
      { 
         // Sorting puts equal values next to each other, so a run of equal neighbours is one
         // value's frequency. NaN never equals itself, so each NaN forms a run of length 1.
         if ( x[ i ] == v ) 
         {
            ++cc ;

            // A tie is only detected at the moment a run reaches the current best count. A run
            // that passes the best count then replaces it outright.
            if ( cc == bestCount )
            {
                                //  Pick one of the tied values at random:
               if ( r.nextFloat() > 0.5 )
                  bestValue = v ;
            }
            else if ( cc > bestCount )
            {
               bestValue = v ;
               bestCount = cc ;
            }
         }
         else
         {
            cc = 1 ;
            v  = x[ i ] ;
         }
      }

      return ( bestValue ) ;
   }
}
