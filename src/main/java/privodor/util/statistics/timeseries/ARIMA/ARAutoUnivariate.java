package privodor.util.statistics.timeseries.ARIMA;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
* <p>The <code>ARAutoUnivariate</code> class fits an autoregressive (AR) model to a univariate real-valued 
* time series. The order of the AR model is selected automatically from zero up to the maximum 
* autoregressive order specified by the user, minimizing the chosen information criterion.   
* The order of an AR model corresponds to the number of lagged observations of the
* series from <code>t - 1,...,t - maxlag</code>.</p>
* <p>Usage:</p>
* <ol>
* <li>Create a <code>ARAutoUnivariate</code> object by passing the maximum order and a double array.
* The mean is computed from the input data unless it is set with <code>setMean</code>.</li>
* <li>Optionally choose the estimation method and the model selection criterion 
* (AIC, AICC or BIC). Least squares is the default estimation method.</li>
* <li>Optionally choose the maximum number of iterations and the convergence tolerance.</li>
* <li>Compute the fit by calling the method <code>compute</code>.</li>
* </ol>
* 
* <p>A program sketch for this class is: </p>
* <ul>
* <li><code>double[] x; // time series array</code></li>
* <li><code>int maxLag; // maximum order or lag</code></li>
* <li><code>...</code></li>
* <li><code>try {
*	ARAutoUnivariate iar = new ARAutoUnivariate(maxLag, x);
*	iar.setModelSelectionCriterion(ARAutoUnivariate.AICC);
*	iar.setEstimationMethod(ARAutoUnivariate.LEAST_SQUARES);
*	iar.setMaxIterations(100);
*	iar.compute();
*	constant = iar.getConstant();
*	ar = iar.getAR();
*	cvar = iar.getInnovationVariance();
*	forecasts = iar.getForecast(5);
*	residuals = iar.getResiduals();
*	deviations = iar.getDeviations();
*	likelihood = iar.getLikelihood();
*	order = iar.getOrder();
* } catch(Exception e) {
* }
*	</code></li>
*	</ul>
*	
* <p>The AR model can be selected from the set of parameters =
* [<i>
* &phi;<sub>1</sub>,&phi;<sub>2</sub>,...,&phi;<sub>maxlag</sub>
* </sub>
* ]</i>',
* where <i>maxlag</i> is the maximum order of the model, the superscript <i>'</i>
* represents the transpose of the matrix and &phi;<sub>0</sub> is the y-intercept 
* of the AR process.
*	The model is
* </p>
*	<p>&nbsp;&nbsp;&nbsp;&nbsp;<i>x</i>(<i>t</i>) = &phi;<sub>0</sub> + 
* &phi;<sub>1</sub>*<i>x</i>(<i>t</i>-1) + &phi;<sub>2</sub>*<i>x</i>(<i>t</i>-2)</i>+...+&phi;<sub>maxlag</sub>*<i>x</i>(<i>t</i>-maxlag)+<i>&#949;</i>(<i>t</i>)</p>
*	<p>where {<i>&#949;</i>(<i>t</i>)} consists of independent normal random variables 
* with zero mean and unknown variance <i>&sigma;</i><sup>2</sup>&gt;<i>0</i>.
*
*/
public class ARAutoUnivariate implements Serializable {

	
					public static class Formatter extends java.util.logging.Formatter {


					public Formatter() 
						{
								super();
						};
   			 /**
   			* This custom formatter "format" the LogRecord, specially the ParameterArray.
   			* 
   			* @see java.util.logging.Formatter#format(LogRecord)
   			*/
						// This method is called for every log records

   			 @Override
   			 public String format(LogRecord record) 
						{
								// The stored message is used as it is, without substituting the
								// parameters into it.
								String predefined = record.getMessage();
								Object[] myparray = record.getParameters();
								return (predefined + myparray + NEWLINE);				    
   			 
   			 };


					};
				
					
					/**
					 * Thrown by l_a5to_uni_ar when a lag column of the data matrix reduces to
					 * zero.
					 */
					public static class TriangularMatrixSingularException extends Exception {

				 	private static final long serialVersionUID = -463665995292370597L;

													public TriangularMatrixSingularException(String key) 
														{
															super(key);
     												}
     											public TriangularMatrixSingularException(String key, Object[] myarray) 
														{
															super(key + myarray);
     												}

	
					};	
	

			
	/**
	 * This stays positive infinity until compute runs.
	 */
	private double  aic = Double.POSITIVE_INFINITY;
				
	private double  aicc = Double.POSITIVE_INFINITY;
	
	
				
	private double  bic = Double.POSITIVE_INFINITY;
	
				
	/**
	 * 0, 1 and 2 match AIC, AICC and BIC. 0 is the default.
	 */
	private int     l_infoCriterion = AIC;

				
	private double  confidence = 0.95;
	
							
	private double  constant = 0.0D;
	
	
				
	private int     iprint = 0;
	
				
	private int     maxit = 300;
	
				
	private int     maxlag = 10;
	private int     method = LEAST_SQUARES;

	
	private double  variance = Double.NaN;


				
	private double  armaVar = Double.NaN;

	
				
	private boolean center = true;

	private double  z_mean = 0.0D;
	private double[] p_constant;


				
	private double  armaConstant;
	private double[] par;

	
				
	private double[] armaAR;
	private boolean success = true;
	private double[] z;
	private int     nobs;

				
	private int     npar;

				
	private int     backwardOrigin = 0;
	/**
	 * The flag is true after a completed compute. setMaxIterations and setEstimationMethod clear
	 * it.
	 */
	private boolean compute_flag = false;
	private double  l_convergence_tolerance;

				
	private double[][]   forecast_matrix;
	private double[] l_forecast;
	
	
 private double[] l_dev;

				
	private double[] l_psiWeights;

			    
	private double[] residuals;

				
	/**
	 * Only the maximum likelihood method sets this value.
	 */
	private double  maxarma_likelihood = 0.0D;



	private static final String NEWLINE =
			System.getProperty("line.separator");
	
	
	private Logger logger;

	public String  nameClass;
	public String nameMethod;
	public String keyMessage;
	public static final int METHOD_OF_MOMENTS = 0;
	
				
	public static final int LEAST_SQUARES    = 1;
	
				
	public static final int MAX_LIKELIHOOD   = 2;

	public static final int AIC = 0;
				
	public static final int AICC = 1;
	
				
	public static final int BIC = 2;

  private static final double[] EMPTY_DOUBLE_VECTOR = new double[0];

		/**
   * <p>Constructs a <code>ARAutoUnivariate</code> object 
   * from a univariate real-valued time-series data and a specified <em>maxlag</em>. 
   * A message is printed if the time series has fewer than two values or if
   * <code>maxLag</code> is not between 1 and half the length of the time series.
   * Least squares is the default estimation method for the intercept 
   * and AR coefficients.
   * Function <code>compute</code> 
   * automatically selects a model from zero to <code>maxlag</code>, 
   * which minimizes an information criterion, the default being 
   * the Akaike Information Criterion.</p>
   * 
   * 
   * @param maxLag maximum order or number of lags.
   * @param z time series array of <em>double</em> type.
   * 
   */

	
	public ARAutoUnivariate(int maxLag, double[] z) 
	{
		// Validate parameters

				if(z.length <= 1) 
					{
    					// Invalid input is only printed, and construction continues. A null z
    					// fails at z.length, and a negative maxLag fails at new double[maxLag].
    					Object myargs[] = {
								"z.length", 
								z.length, 
								0
								 };
								 
								 System.out.println("NotLargeEnough" + myargs);
					}
				    // maxLag must lie in 1..z.length/2 with integer division. For 21 observations
				    // the upper bound is 10.
				    if(maxLag < 1 || maxLag > z.length / 2) 
				    	{
							    Object myargs[] = {				
										"maxlag", 
										maxLag, 
										0, 
										z.length / 2 
								};
								 System.out.println("GreaterLess" + myargs);
					     }
       
       // end of parameter validation
        
        // Initialize
        p_constant = new double[1];
        par = new double[maxLag];
        
			    // The series is kept as a private copy, so later changes to the caller's array do
			    // not reach the fit.
			    System.arraycopy(z, 0, this.z = new double[z.length], 0, z.length);
        nobs = z.length;
        maxlag = maxLag;
        backwardOrigin = 0;
        // npar holds maxLag until compute replaces it with the selected order.
        npar = maxLag;

        // eps^(2/3) is about 3.7e-11, below 1.0E-9, so the default tolerance is 1.0E-9.
        l_convergence_tolerance = Math.max(1.0E-9D,
                                                                                                       Math.pow(2.220446049250313E-16D, 2.0D / 3.0D));
	}


        /**
   * <p>Computes the automatic fit of an AR model to a univariate time series. 
   * The default fit method is <b>Least Squares</b> with model selection for
   * the minimum information criterion, the default being minimize the 
   * Akaike Information Criterion (AIC). These fitting parameters can be
   * changed by the user using a "set" method such as <code>setModelSelectionCriterion</code>. 
   * Similarly, the optional nonlinear solver parameters can be set by the user
   * by calling <code>setMaxIterations</code>. Be sure to call this method after
   * changing the default values of any of the fitting parameters to get the 
   * right output. This member function not only upates the fields of the class
   * but also logs messages when appropriate.</p>
   * 
   */

 public void compute() throws ARMA.MatrixSingularException,
                                                                           ARMA.TooManyCallsException,
                                                                           ARMA.IncreaseErrRelException,
                                                                           ARMA.NewInitialGuessException,
                                                                           ARMA.IllConditionedException,
                                                                           ARMA.TooManyITNException,
                                                                           ARMA.TooManyFcnEvalException,
                                                                           ARMA.TooManyJacobianEvalException,
                                                                           ARMA.NoProgressException,
                           TriangularMatrixSingularException,
                                                                           ARMAMaxLikelihood.NonStationaryException,
                                                                           ARMAMaxLikelihood.NonInvertibleException,
                                                                           ARMAMaxLikelihood.InitialMAException 
                                                                           {
        // iprint is 1 for CONFIG or FINE and 2 for FINER or FINEST. The checks run in rising
        // detail, so the most detailed loggable level wins. Without a logger, iprint keeps its
        // current value.
        if(logger != null) 
        {
            if(logger.isLoggable(Level.CONFIG)) 
            {
                nameClass = "ARAutoUnivariate";
                nameMethod = "compute";
           
                     iprint = 1;
                 
            }
            if(logger.isLoggable(Level.FINE)) 
            {
               nameClass = "ARAutoUnivariate";
                nameMethod = "compute";
                
                     iprint = 1;
                 
            }
            if(logger.isLoggable(Level.FINER)) 
            {	nameClass = "ARAutoUnivariate";
                nameMethod = "compute";
                iprint = 2;
                
            }
          
            if(logger.isLoggable(Level.FINEST)) 
            {
            	nameClass = "ARAutoUnivariate";
                nameMethod = "compute";
                iprint = 2;
            }
        }
            l_a2to_uni_ar();
            // The flag is set only after the fit returns. If l_a2to_uni_ar throws, the flag stays
            // false and the next getter retries the fit.
            compute_flag = true;
      
    }

        /**
   * <p>Gets the Akaike Information Criterion (AIC) of the selected model.</p>
   * 
   * @return a double variable containing the Akaike Information Criterion.
   * 
   */
	public double getAIC() throws ARMA.MatrixSingularException,
            ARMA.TooManyCallsException,
            ARMA.IncreaseErrRelException,
            ARMA.NewInitialGuessException,
            ARMA.IllConditionedException,
            ARMA.TooManyITNException,
            ARMA.TooManyFcnEvalException,
            ARMA.TooManyJacobianEvalException,
            ARMA.NoProgressException,
                                                                           TriangularMatrixSingularException,
                                                                           ARMAMaxLikelihood.NonStationaryException,
                                                                           ARMAMaxLikelihood.NonInvertibleException,
                                                                           ARMAMaxLikelihood.InitialMAException 
                                                                           {
// Each getter of fit results fits lazily on first use.
if(!compute_flag) 
{
compute();
}
// The stored aic includes ak*ln(2*pi) + 1 with ak = z.length - maxlag, and this removes it. For ak
// = 90, 166.41 is subtracted, so a stored 172.41 returns 6.00. getAICC and getBIC keep their
// constant terms.
return aic - (z.length - maxlag) * Math.log(2D * Math.PI) - 1.0D;
}


                                                                           
  /**
   * <p>Gets the corrected Akaike Information Criterion (AICC) of the selected model.</p>
   * 
   * @return a double variable containing the AICC.
   * 
   */
        public double getAICC() throws ARMA.MatrixSingularException,
                                                                           ARMA.TooManyCallsException,
                                                                           ARMA.IncreaseErrRelException,
                                                                           ARMA.NewInitialGuessException,
                                                                           ARMA.IllConditionedException,
                                                                           ARMA.TooManyITNException,
                                                                           ARMA.TooManyFcnEvalException,
                                                                           ARMA.TooManyJacobianEvalException,
                                                                           ARMA.NoProgressException,
                                           TriangularMatrixSingularException,
                                                                           ARMAMaxLikelihood.NonStationaryException,
                                                                           ARMAMaxLikelihood.NonInvertibleException,
                                                                           ARMAMaxLikelihood.InitialMAException {
                if(!compute_flag) {
                        compute();
                }

		return aicc;
	}

  /**
   * <p>Gets the Bayesian Information Criterion (BIC) of the selected model.</p>
   * 
   * @return a double variable containing the Bayesian Information Criterion (BIC).
   * 
   */

        public double getBIC() throws ARMA.MatrixSingularException,
                                                                           ARMA.TooManyCallsException,
                                                                           ARMA.IncreaseErrRelException,
                                                                           ARMA.NewInitialGuessException,
                                                                           ARMA.IllConditionedException,
                                                                           ARMA.TooManyITNException,
                                                                           ARMA.TooManyFcnEvalException,
                                                                           ARMA.TooManyJacobianEvalException,
                                                                           ARMA.NoProgressException,
                                           TriangularMatrixSingularException,
                                                                           ARMAMaxLikelihood.NonStationaryException,
                                                                           ARMAMaxLikelihood.NonInvertibleException,
                                                                           ARMAMaxLikelihood.InitialMAException {
                if(!compute_flag) {
                        compute();
                }

		return bic;
	}

        
    /**
   * <p>Gets the confidence level used for the forecast confidence intervals.
   * The default is 0.95.</p>
   * 
   * @return a double variable containing the level of confidence.
   * 
   */


        public double getConfidence() {
            return confidence;
        }

        /**
   * <p>Returns the number of backward or past values used as forecast origin 
   * in the <code>forecast</code> method.</p> 
   * @return an integer containing the backward origin
   * 
   */


        public int getBackwardOrigin() {
                return backwardOrigin;
        }

        /**
   * <p>Gets the constant term computed from the mean and the AR coefficients 
   * returned by <code>getTimsacAR</code>.</p>
   * 
   * @return a double variable containing the constant term.
   * 
   */

        public double getTimsacConstant() throws ARMA.MatrixSingularException,
                                                                           ARMA.TooManyCallsException,
                                                                           ARMA.IncreaseErrRelException,
                                                                           ARMA.NewInitialGuessException,
                                                                           ARMA.IllConditionedException,
                                                                           ARMA.TooManyITNException,
                                                                           ARMA.TooManyFcnEvalException,
                                                                           ARMA.TooManyJacobianEvalException,
                                                                           ARMA.NoProgressException,
                                           TriangularMatrixSingularException,
                                                                           ARMAMaxLikelihood.NonStationaryException,
                                                                           ARMAMaxLikelihood.NonInvertibleException,
                                                                           ARMAMaxLikelihood.InitialMAException {
                if(!compute_flag) {
                        compute();
                }

		// This comes from the order-selection coefficients, not from the chosen estimation method.
		return p_constant[0];
	}

    /**
   * <p> Gets the constant term (y-intercept) of the AR model estimated 
   * with the chosen estimation method.</p>
   * 
   * @return a double variable containing the constant term.
   * 
   */


        public double getConstant() throws ARMA.MatrixSingularException,
                                                                           ARMA.TooManyCallsException,
                                                                           ARMA.IncreaseErrRelException,
                                                                           ARMA.NewInitialGuessException,
                                                                           ARMA.IllConditionedException,
                                                                           ARMA.TooManyITNException,
                                                                           ARMA.TooManyFcnEvalException,
                                                                           ARMA.TooManyJacobianEvalException,
                                                                           ARMA.NoProgressException,
                                           TriangularMatrixSingularException,
                                                                           ARMAMaxLikelihood.NonStationaryException,
                                                                           ARMAMaxLikelihood.NonInvertibleException,
                                                                           ARMAMaxLikelihood.InitialMAException {
                if(!compute_flag) {
                        compute();
                }

		return armaConstant;
	}

   /**
   * <p>Gets the time series.</p>
   * 
   * @return a double array containing the time series.
   * 
   */


        public double[] getTimeSeries() {
                // This returns the stored array itself. Writing into it changes the data a later
                // compute uses.
                return z;
        }


      /**
   * <p>Sets the backward origin, the number of values at the end of the time series
   * that are forecasted by <code>forecast</code> from an earlier origin. A message is 
   * printed if the value is negative or larger than the length of the time series 
   * minus the order.</p>
   * 
   * @param bo the backward origin
   * 
   * @see ARAutoUnivariate#getBackwardOrigin
   * 
   */

        public void setBackwardOrigin(int bo) {


		// Out-of-range values are printed and then stored anyway.
		if(bo < 0) 
		   {
					Object myargs[] = {"backwardOrigin", bo };
					System.out.println("NotPositive" + myargs);
				}
			// npar is maxLag before compute and the selected order after it, so the allowed range
			// depends on whether compute has run.
			if(bo > z.length - npar) 
			{
					Object myargs[] = {
							"backwardOrigin", 
							bo, 
							npar 
					};
					System.out.println("LessThan" + myargs);
			}

                backwardOrigin = bo;
    }

  /**
   * <p>Computes forecasts with the fitted AR model, using an ARMA model with no 
   * moving average component. The standard deviations of the forecasts are available 
   * through <code>getDeviations</code> and, if the backward origin is positive, the 
   * residuals of the backward forecasts through <code>getResiduals</code>.</p>
   * 
   * @param fdp number of forecasted data points
   * @return a double matrix, <code>forecast_matrix</code>, or <code>null</code> if 
   * <code>fdp</code> is not positive.
   * 
   */


        public double[][] forecast(int fdp) throws ARMA.MatrixSingularException,
                                                                           ARMA.TooManyCallsException,
                                                                           ARMA.IncreaseErrRelException,
                                                                           ARMA.NewInitialGuessException,
                                                                           ARMA.IllConditionedException,
                                                                           ARMA.TooManyITNException,
                                                                           ARMA.TooManyFcnEvalException,
                                                                           ARMA.TooManyJacobianEvalException,
                                                                           ARMA.NoProgressException,
                                           TriangularMatrixSingularException,
                                                                           ARMAMaxLikelihood.NonStationaryException,
                                                                           ARMAMaxLikelihood.NonInvertibleException,
                                                                           ARMAMaxLikelihood.InitialMAException {

                ARMA arma = null;

		// This is checked before fitting, so a non-positive fdp never starts a fit.
		if(fdp <= 0) {

			return null;
		}
		if(!compute_flag) {
			compute();
		}

          //Creates an ARMA model with no moving average component 
                arma = new ARMA(npar, 0, z);
                // The coefficients come from the chosen estimation method, not from getTimsacAR.
                arma.setArmaInfo(getConstant(), getAR(), new double[0], getInnovationVariance());
                arma.setBackwardOrigin(backwardOrigin);
                arma.setConfidence(confidence);
                arma.setConvergenceTolerance(l_convergence_tolerance);

          // Computes the forecast.
          forecast_matrix = arma.forecast(fdp);
                arma.getPsiWeights();
                if(backwardOrigin > 0) {
          // Every call replaces l_dev and residuals. The layout is backwardOrigin copies of the
          // one-step deviation followed by fdp forecast deviations. For bo 2 and fdp 3 it is
          // dev[0], dev[0], dev[0], dev[1], dev[2].
          l_dev = new double[backwardOrigin + fdp];

          double[] dev = arma.getDeviations();

          // Calculate residuals for the backward forecasts.
          residuals = new double[backwardOrigin];
                        for(int i = 0; i < backwardOrigin; i++) {
                                // These are the last backwardOrigin observations. For 100 values
                                // and bo 3, z[97], z[98] and z[99] are compared with row 0,
                                // columns 0..2.
                                int li = z.length - backwardOrigin + i;
                                residuals[i] = z[li] - forecast_matrix[0][i]; 
				l_dev[i] = dev[0];
                        }

			// Copy in the forecast standard deviations.
			for(int i = backwardOrigin; i < backwardOrigin + fdp; i++) {
                        	l_dev[i] = dev[i - backwardOrigin];
			}

		} else {
			// With no backward origin, the deviations are taken as ARMA returns them and the
			// residuals are cleared.
			l_dev = arma.getDeviations();
			residuals = null;
		}
		return forecast_matrix;
	}
	/** 
   * <p>Gets the forecasts of the backward origin values followed by the 
   * <code>fdp</code> forecasts of future values, computed with <code>forecast</code>.</p>
   * 
   * @param fdp number of finite data points to be forecasted
   * @return a double array containing the forecast, or <code>null</code> if 
   * <code>fdp</code> is not positive.
   * 
   */


        public double[] getForecast(int fdp) throws ARMA.MatrixSingularException,
                                                                           ARMA.TooManyCallsException,
                                                                           ARMA.IncreaseErrRelException,
                                                                           ARMA.NewInitialGuessException,
                                                                           ARMA.IllConditionedException,
                                                                           ARMA.TooManyITNException,
                                                                           ARMA.TooManyFcnEvalException,
                                                                           ARMA.TooManyJacobianEvalException,
                                                                           ARMA.NoProgressException,
                                           TriangularMatrixSingularException,
                                                                           ARMAMaxLikelihood.NonStationaryException,
                                                                           ARMAMaxLikelihood.NonInvertibleException,
                                                                           ARMAMaxLikelihood.InitialMAException {


		int i;

		if(fdp <= 0) {
			return null;

		}
		if(!compute_flag) {
			compute();
		}

		// Calling forecast also refreshes getDeviations and getResiduals.
		double[][] f = forecast(fdp);

		// The layout is backwardOrigin values from row 0, then column backwardOrigin down rows
		// 0..fdp-1. For bo 2 and fdp 3: f[0][0], f[0][1], f[0][2], f[1][2], f[2][2].
		l_forecast = new double[fdp + backwardOrigin];
		for(i = 0; i < backwardOrigin; i++) {
			l_forecast[i] = f[0][i];
		}
		for(i = 0; i < fdp; i++) {
			l_forecast[i + backwardOrigin] = f[i][backwardOrigin];
		}

		// A copy is returned, so callers cannot change l_forecast.
		double[] copy = new double[l_forecast.length];
		System.arraycopy(l_forecast, 0, copy, 0, copy.length);


		return copy;
	}
	
	
	 /** 
   * <p>Gets the standard deviations computed by the last call of <code>forecast</code>.</p>
   * 
   * @return a double array containing the standard deviations, or <code>null</code>
   * if no forecast has been computed.
   * 
   */

        public double[] getDeviations() {
            // This is null until forecast has run. Otherwise a copy is returned.
            if(l_dev == null) {
                return null;
            }
            double[] dev = new double[l_dev.length];
            System.arraycopy(l_dev, 0, dev, 0, dev.length);
            return dev;
        }

        
  /** 
   * <p>Gets the likelihood of the fitted model. For the maximum likelihood method 
   * this is the likelihood of the maximum likelihood estimation, otherwise it is 
   * computed from the AIC and the order.</p>
   * 
   * @return a double scalar containing the likelihood.
   * 
   */

        public double getLikelihood() throws ARMA.MatrixSingularException,
                                                                           ARMA.TooManyCallsException,
                                                                           ARMA.IncreaseErrRelException,
                                                                           ARMA.NewInitialGuessException,
                                                                           ARMA.IllConditionedException,
                                                                           ARMA.TooManyITNException,
                                                                           ARMA.TooManyFcnEvalException,
                                                                           ARMA.TooManyJacobianEvalException,
                                                                           ARMA.NoProgressException,
                                           TriangularMatrixSingularException,
                                                                           ARMAMaxLikelihood.NonStationaryException,
                                                                           ARMAMaxLikelihood.NonInvertibleException,
                                                                           ARMAMaxLikelihood.InitialMAException {
                if(!compute_flag) {
                        compute();
                }

                if(method == MAX_LIKELIHOOD) {
                        return maxarma_likelihood;
                }

		// This inverts AIC = -2 ln L + 2*npar using the stored aic with its constant terms. For
		// aic 172.41 and npar 2 it gives exp(-84.2), about 2.7e-37. Long series push the result to
		// 0.0.
		return Math.exp(-0.5D * (aic - 2.0D * npar));
	}
	
	 /** 
   * <p>Gets the residual variance of the selected model from the order selection.</p>
   * 
   * @return a double variable containing the variance.
   * 
   */

        public double getTimsacVariance() throws ARMA.MatrixSingularException,
                                                                           ARMA.TooManyCallsException,
                                                                           ARMA.IncreaseErrRelException,
                                                                           ARMA.NewInitialGuessException,
                                                                           ARMA.IllConditionedException,
                                                                           ARMA.TooManyITNException,
                                                                           ARMA.TooManyFcnEvalException,
                                                                           ARMA.TooManyJacobianEvalException,
                                                                           ARMA.NoProgressException,
                                           TriangularMatrixSingularException,
                                                                           ARMAMaxLikelihood.NonStationaryException,
                                                                           ARMAMaxLikelihood.NonInvertibleException,
                                                                           ARMAMaxLikelihood.InitialMAException {
                if(!compute_flag) {
                        compute();
                }

		return variance;
	}

         /** 
   * <p>Gets the innovation variance or the variance of the residuals 
   * (also known as the white noise error term).</p>
   * 
   * @return a double variable containing the innovation variance of the residuals.
   * 
   */

        public double getInnovationVariance() throws ARMA.MatrixSingularException,
                                                                           ARMA.TooManyCallsException,
                                                                           ARMA.IncreaseErrRelException,
                                                                           ARMA.NewInitialGuessException,
                                                                           ARMA.IllConditionedException,
                                                                           ARMA.TooManyITNException,
                                                                           ARMA.TooManyFcnEvalException,
                                                                           ARMA.TooManyJacobianEvalException,
                                                                           ARMA.NoProgressException,
                                           TriangularMatrixSingularException,
                                                                           ARMAMaxLikelihood.NonStationaryException,
                                                                           ARMAMaxLikelihood.NonInvertibleException,
                                                                           ARMAMaxLikelihood.InitialMAException {
                if(!compute_flag) {
                        compute();
                }

		return armaVar;
	}

        
  /** 
   * <p>Gets the mean of the time series, either computed from the data 
   * or set with <code>setMean</code>.</p>
   * 
   * @return a double variable containing the time series (data) mean.
   * 
   */


        public double getMean() throws ARMA.MatrixSingularException,
                                                                           ARMA.TooManyCallsException,
                                                                           ARMA.IncreaseErrRelException,
                                                                           ARMA.NewInitialGuessException,
                                                                           ARMA.IllConditionedException,
                                                                           ARMA.TooManyITNException,
                                                                           ARMA.TooManyFcnEvalException,
                                                                           ARMA.TooManyJacobianEvalException,
                                                                           ARMA.NoProgressException,
                                           TriangularMatrixSingularException,
                                                                           ARMAMaxLikelihood.NonStationaryException,
                                                                           ARMAMaxLikelihood.NonInvertibleException,
                                                                           ARMAMaxLikelihood.InitialMAException {
                if(!compute_flag) {
                        compute();
                }

		return z_mean;
	}

        /** 
   * <p>Sets the mean of the time series. The mean is then no longer computed 
   * from the data.</p>
   * 
   * @param m double variable containing the time series mean
   */


        public void setMean(double m) {
                // set mean to m
                center = false;
                // compute now subtracts m instead of the sample mean. compute_flag is left as is,
                // so results already computed keep the earlier mean until compute is called again.
                z_mean = m;
                return;
        }


        /**
   * <p>Sets the convergence tolerance. 
   * Convergence tolerance should lie in the range 0.0 &le; <code>convergenceTolerance</code> &lt; 1.0;
   * a message is printed otherwise. The default is the maximum of 1.0E-09 and the 
   * machine precision to the power 2/3.</p>
   * @param t convergence tolerance
   * 
   */


        public void setConvergenceTolerance(double t) {
                
		// An out-of-range value is printed and stored anyway. It is used by the least-squares and
		// maximum likelihood refits and by forecast, not by order selection. compute_flag is not
		// cleared.
		if(t < 0.0D || t >= 1.0D) {
                        Object myargs[] = {
                                "convergenceTolerance", t,
                                0.0D, 1.0D };
					System.out.println("OutOfRange" + myargs);
                }
                l_convergence_tolerance = t;
        }

        public double getConvergenceTolerance() {
                return l_convergence_tolerance;
	}


         /**
   * <p>Sets the maximum number of iterations used by the estimation methods. 
   * The default number of iterations is 300.
   * If zero or a negative number is given, a message is printed and the value is ignored.</p>
   * 
   * @param it maximum number of iterations
   * 
   */

        public void setMaxIterations(int it) {
                // A non-positive value is ignored and the previous count, 300 by default, is kept.
                if(it <= 0) {
                       
                        Object myargs[] = {
                                "MaxIterations", it };
                        System.out.println("NotPositive" + myargs);
                } else {
                        maxit = it;
                }
                // The flag is cleared even when the value was ignored, so the next getter refits.
                compute_flag = false;
        }


         /**
   * <p>Sets the confidence level used for the forecast confidence intervals,
   * for example 0.95 for a 95% confidence level. A message is printed if
   * the value is not strictly between 0 and 1.</p>  
   * 
   * @param c confidence level
   * 
   */

        public void setConfidence(double c) {
                // The value is stored even out of range. forecast reads it on every call, so no
                // refit is needed.
                if(c <= 0.0D || c >= 1.0D) {
                        
                        Object myargs[] = {
                                "confidence", c, 0.0D, 1.0D };
                       System.out.println("GreaterLess" + myargs);
                }
                confidence = c;
        }

  /**
   * <p>Returns the maximum number of iterations used in 
   * finding the fit.</p>
   * 
   * @return an integer containing the maximum number of iterations
   * 
   */
        public int getMaxIterations() {
                return maxit;
        }
        
         /** 
   * <p>Sets the estimation method for the intercept and autoregressive coefficients.
   * Least squares is the default estimation method.
   * </p>
   * 
   * @param est Could set as:
   * <ul>
   * <li><code>ARAutoUnivariate.METHOD_OF_MOMENTS</code>, the method of moments.
   * <li><code>ARAutoUnivariate.LEAST_SQUARES</code>, least squares method.
   * <li><code>ARAutoUnivariate.MAX_LIKELIHOOD</code>, maximum likelihood method.
   * </ul>
   * 
   */


        public void setEstimationMethod(int est) {
                // The valid values 0..2 are METHOD_OF_MOMENTS, LEAST_SQUARES and MAX_LIKELIHOOD.
                // An invalid value keeps the previous method.
                if(est >= 0 && est <= 2) {
                        method = est;
				} else {
        System.out.println("ARAutoUnivariate.InvalidEstimationMethod");
                }
                // The flag is cleared regardless of validity, so the next getter refits.
                compute_flag = false;
        }

        public int getEstimationMethod() {
                return method;
        }

        
   /** 
   * <p>Gets the AR coefficients of the selected model as found by the 
   * least squares order selection.</p>
   * 
   * @return a double array containing the autoregressive (AR) coefficients of the selected order.
   * 
   */

        public double[] getTimsacAR() throws ARMA.MatrixSingularException,
                                                                           ARMA.TooManyCallsException,
                                                                           ARMA.IncreaseErrRelException,
                                                                           ARMA.NewInitialGuessException,
                                                                           ARMA.IllConditionedException,
                                                                           ARMA.TooManyITNException,
                                                                           ARMA.TooManyFcnEvalException,
                                                                           ARMA.TooManyJacobianEvalException,
                                                                           ARMA.NoProgressException,
                                           TriangularMatrixSingularException,
                                                                           ARMAMaxLikelihood.NonStationaryException,
                                                                           ARMAMaxLikelihood.NonInvertibleException,
                                                                           ARMAMaxLikelihood.InitialMAException {
                if(!compute_flag) {
                        compute();
                }

		// Only the first npar entries are copied, so trailing NaN entries are never returned.
		// Order 0 gives an empty array.
		double[] arTimsac = new double[npar];
		System.arraycopy(par, 0, arTimsac, 0, npar);

		return arTimsac;
	}

        /** 
   * <p>Gets the AR parameter estimates of the selected model estimated with 
   * the chosen estimation method.</p>
   * 
   * @return a double array containing the autoregressive (AR) coefficients for an AR model of a particular order.
   * 
   */


        public double[] getAR() throws ARMA.MatrixSingularException,
                                                                           ARMA.TooManyCallsException,
                                                                           ARMA.IncreaseErrRelException,
                                                                           ARMA.NewInitialGuessException,
                                                                           ARMA.IllConditionedException,
                                                                           ARMA.TooManyITNException,
                                                                           ARMA.TooManyFcnEvalException,
                                                                           ARMA.TooManyJacobianEvalException,
                                                                           ARMA.NoProgressException,
                                           TriangularMatrixSingularException,
                                                                           ARMAMaxLikelihood.NonStationaryException,
                                                                           ARMAMaxLikelihood.NonInvertibleException,
                                                                           ARMAMaxLikelihood.InitialMAException {
                if(!compute_flag) {
                        compute();
                }

		double[] arBrockwell = new double[npar];
		System.arraycopy(armaAR, 0, arBrockwell, 0, npar);

		return arBrockwell;
	}
	
   /**
   * <p>Gets the residuals of the backward forecasts computed by the last call 
   * of <code>forecast</code>.</p>
   * 
   * @return Double array of residuals, or <code>null</code> if none were computed
   * 
   */


        public double[] getResiduals() {

                // This is null before forecast has run or when the last forecast used backward
                // origin 0.
                if(residuals == null) {
                        return null;
                }

                double[] r = new double[residuals.length];
                System.arraycopy(residuals, 0, r, 0, r.length);

                return r;
        }
        /** 
   * <p>Returns the order of the AR model found by model selection.</p>
   * 
   * @return an integer containing the order of the AR model.
   * 
   */

        public int getOrder() throws ARMA.MatrixSingularException,
                                                                           ARMA.TooManyCallsException,
                                                                           ARMA.IncreaseErrRelException,
                                                                           ARMA.NewInitialGuessException,
                                                                           ARMA.IllConditionedException,
                                                                           ARMA.TooManyITNException,
                                                                           ARMA.TooManyFcnEvalException,
                                                                           ARMA.TooManyJacobianEvalException,
                                                                           ARMA.NoProgressException,
                                           TriangularMatrixSingularException,
                                                                           ARMAMaxLikelihood.NonStationaryException,
                                                                           ARMAMaxLikelihood.NonInvertibleException,
                                                                           ARMAMaxLikelihood.InitialMAException {
                if(!compute_flag) {
                        compute();
                }

		return npar;
	}



        /** 
   * <p>Returns the maximum lag used in any fit.</p>
   * 
   * @return an integer containing the maximum lag used.
   * 
   */


        public int getMaxlag() {
                return maxlag;
        }

  /**
   * <p>Sets the model selection criterion to be minimized: the 
   * Akaike Information Criterion (AIC), the 
   * corrected Akaike Information Criterion (AICC) or the 
   * Bayesian Information Criterion (BIC). The default is the Akaike Information Criterion.</p>
   * 
   * @param c order selection criterion
   * 
   */


        public void setModelSelectionCriterion(int c) {
                // A value outside 0..2 is still stored. aicDisplay then runs no selection loop and
                // order 0 is chosen. compute_flag is not cleared.
                if(c < 0 || c > 2) {
                        
                        Object myargs[] = {
                                "infoCriterion", c, "0",
                                "2"
                        };
                        System.out.println("GreaterEqual" + myargs);
                }
                l_infoCriterion = c;
        }

       /**
   * <p>Gets object's <code>Logger</code>.</p>
   * 
   * @return object's <code>Logger</code>
   * 
   */

        public Logger getLogger() {
                return logger;
        }

  /**
   * <b>Computes a univariate AR model, which is best according to some information criterion. 
   * (A2TO_UNI_AR)</b>
   */


        private void l_a2to_uni_ar() throws ARMA.MatrixSingularException,
                                                               ARMA.TooManyCallsException,
                                                               ARMA.IncreaseErrRelException,
                                                               ARMA.NewInitialGuessException,
                                                               ARMA.IllConditionedException,
                                                               ARMA.TooManyITNException,
                                                               ARMA.TooManyFcnEvalException,
                                                               ARMA.TooManyJacobianEvalException,
                                                               ARMA.NoProgressException,
                                                TriangularMatrixSingularException,
                                                               ARMAMaxLikelihood.NonStationaryException,
                                                               ARMAMaxLikelihood.NonInvertibleException,
                                                               ARMAMaxLikelihood.InitialMAException {


      double cpot = 0.0D;
                int icc = 0;
      
      // a holds (nobs+1)^2 doubles with row stride ldim1 = nobs + 1. For example, 1000
      // observations need 1,002,001 doubles, about 8 MB.
      double[] a = new double[(nobs + 1) * (nobs + 1)];
                int maxlag1 = maxlag;
      double[] z0 = new double[nobs];
      double[] work = new double[nobs];

      // Receives the AR coefficients of the selected order.
      double[] work1 = new double[maxlag];
                aic = 0.0D;
                aicc = 0.0D;
                bic = 0.0D;
                // Entries beyond the selected order stay NaN. The getters copy only the first npar
                // entries.
                for(int i = 0; i < maxlag; i++) {
                        par[i] = Double.NaN;
                }
                // npar is reset before icc becomes 2. aicDisplay sets the final order.
                npar = icc;
                int ldim1 = nobs + 1;
                // icc = 2 asks l_a3to_uni_ar and aicDisplay for per-order solutions and the
                // selection log.
                icc = 2;
                BLAS.set((nobs + 1) * (nobs + 1), 0.0D, a, 0);

      int n = nobs;

                // Centering works on the copy z0. z stays as given, and the ARMA estimators below
                // receive the uncentered z.
                System.arraycopy(z, 0, z0, 0, nobs);

      // Subtract mean from the input time series.
      if(center) {
                        // The sample mean is used only when setMean has not been called; otherwise
                        // the stored z_mean is used.
                        z_mean = BLAS.sum(n, z0, 0, 1) / n;
                }
                BLAS.add(n, -z_mean, z0, 0, 1);

      // cpot is the mean square of the centered data, using divisor n. It is used only in the
      // FINER log.
      cpot = BLAS.dot(n, z0, 0, z0, 0) / n;

                // iprint rises above 0 only in compute, and only when logger is non-null.
                if(iprint == 2) {
                        keyMessage = "ARAutoUnivariate.FinerOutput1";
                        Object myargs1[] = {
                                Double.toString(z_mean), Double.toString(cpot) };
                     logger.logp(Level.FINER, nameClass, nameMethod,
                                        keyMessage, myargs1);
                        keyMessage = "ARAutoUnivariate.BlankLine";
                     logger.logp(Level.FINER, nameClass, nameMethod,
                                        keyMessage, myargs1);
                }
      // Householder reduction of the lagged data matrix.
      int m = n - maxlag1;
                int mp = maxlag1;

      hhReduction(z0, work, m, 0, mp, ldim1, maxlag1, a);


                // The scalar arguments are passed by value. The fields npar, variance, aic, aicc
                // and bic are set inside aicDisplay, which is why npar is read right after this
                // call.
                l_a3to_uni_ar(a, mp, maxlag1, m, icc, ldim1, iprint, work1, variance, npar, aic, aicc, bic);


                for(int i = 0; i < npar; i++) {
                        par[i] = work1[i];
                }

                // The intercept is phi0 = mean*(1 - sum of phi). For mean 10 and AR (0.5, 0.3)
                // this gives 10*0.2 = 2.0. For order 0 the intercept is the mean.
                if(npar > 0) {
                        p_constant[0] = z_mean * (1.0D - BLAS.sum(npar, work1, 0, 1));
                } else {
                        p_constant[0] = z_mean;
                }
                if(iprint > 0) {
                        keyMessage = "ARAutoUnivariate.FinerOutput2";
                        Object myargs1[] = {
                                Integer.toString(npar) };
                     logger.logp(Level.FINE, nameClass, nameMethod,
                                        keyMessage, myargs1);

                        if(l_infoCriterion == AIC) {
                                keyMessage = "ARAutoUnivariate.FinerOutput3";
                                Object myargs2[] = { Double.toString(aic) };
                              logger.logp(Level.FINE, nameClass,
                                                nameMethod,
                                                keyMessage, myargs2);
                                keyMessage = "ARAutoUnivariate.BlankLine";
                              logger.logp(Level.FINE, nameClass,
                                                nameMethod,
                                                keyMessage, myargs2);
                              logger.logp(Level.FINE, nameClass, nameMethod,
                                                keyMessage, myargs2);

                        } else if(l_infoCriterion == AICC) {
                                keyMessage = "ARAutoUnivariate.FinerOutput31";
                                Object myargs2[] = { Double.toString(aicc) };
                              logger.logp(Level.FINE, nameClass,
                                                nameMethod,
                                                keyMessage, myargs2);
                                keyMessage = "ARAutoUnivariate.BlankLine";
                              logger.logp(Level.FINE, nameClass,
                                                nameMethod,
                                                keyMessage, myargs2);
                              logger.logp(Level.FINE, nameClass, nameMethod,
                                                keyMessage, myargs2);

                        } else {
                                keyMessage = "ARAutoUnivariate.FinerOutput32";
                                Object myargs2[] = { Double.toString(bic) };
                              logger.logp(Level.FINE, nameClass,
                                                nameMethod,
                                                keyMessage, myargs2);
                                keyMessage = "ARAutoUnivariate.BlankLine";
                              logger.logp(Level.FINE, nameClass,
                                                nameMethod,
                                                keyMessage, myargs2);
                              logger.logp(Level.FINE, nameClass, nameMethod,
                                                keyMessage, myargs2);

                        }
                }

                // Order selection above always uses the Householder least-squares fit. The chosen
                // method only refits the selected order.
                if(method == METHOD_OF_MOMENTS) {
                        // For order 0 the variance is the mean square of the centered data and the
                        // constant is the mean.
                        if(npar != 0) {
                                armaAR = new double[npar];

                                ARMA momentsArma = new ARMA(npar, 0, z);
                                momentsArma.setMethod(METHOD_OF_MOMENTS);
                                momentsArma.setMaxIterations(maxit);
                                momentsArma.compute();
                                armaConstant = momentsArma.getConstant();
                                armaAR = momentsArma.getAR();
                                armaVar = momentsArma.getInnovationVariance();

                        } else {

                                armaAR = EMPTY_DOUBLE_VECTOR;
                                armaVar = BLAS.dot(n, z0, 0, z0, 0) / n;
                                armaConstant = z_mean;

                        }
                } else if(method == MAX_LIKELIHOOD) {

                        // The maximum likelihood fit starts from the least-squares coefficients in
                        // work1, with the mean held at z_mean.
                        ARMAMaxLikelihood maxLikelihood = new ARMAMaxLikelihood(npar, 0, z);

                        armaAR = new double[npar];
                        for(int i = 0; i < npar; i++) {
                                armaAR[i] = work1[i];
                        }

                        // Any failure of the maximum likelihood fit is caught here. The results
                        // become NaN and an empty AR array, a message is printed, and the
                        // exception is thrown on, so compute does not set compute_flag.
                        try {
                                maxLikelihood.setAR(armaAR);
                                maxLikelihood.setMaxIterations(maxit);
                                maxLikelihood.setMean(z_mean);
                                maxLikelihood.setTolerance(l_convergence_tolerance);

                                maxLikelihood.compute();

                                armaVar = maxLikelihood.getInnovationVariance();
                                armaConstant = maxLikelihood.getConstant();
                                armaAR = maxLikelihood.getAR();
                                maxarma_likelihood = maxLikelihood.getLikelihood();
                        } catch(Exception e) {

                                armaVar = Double.NaN;
                                armaAR = EMPTY_DOUBLE_VECTOR;
                                armaConstant = Double.NaN;

																System.out.println(e.toString());
																throw e;
                        }

                } else if(npar > 0) {

                        // Least squares is the default method. It refits the selected order with
                        // an ARMA model with no moving average part.
                        armaAR = new double[npar];

                        ARMA leastSquaresArma = new ARMA(npar, 0, z);
                        leastSquaresArma.setMethod(LEAST_SQUARES);
                        leastSquaresArma.setBackcasting(0, 1.0E-6D);
                        leastSquaresArma.setMaxIterations(maxit);
                        leastSquaresArma.setConvergenceTolerance(l_convergence_tolerance);
                        leastSquaresArma.compute();

                        armaConstant = leastSquaresArma.getConstant();
                        armaAR = leastSquaresArma.getAR();
                        armaVar = leastSquaresArma.getInnovationVariance();

                } else {

                        // Order 0 is handled the same way as in the method-of-moments branch.
                        armaVar = BLAS.dot(n, z0, 0, z0, 0) / n;
                        armaConstant = z_mean;
                        armaAR = EMPTY_DOUBLE_VECTOR;
                }

        }



        
        // Computes the information criteria for all orders, selects the best order
        // and solves for its AR coefficients.
        private void l_a3to_uni_ar(double[] a, 
                                                                     int mp, 
                                                                     int maxlg, 
                                                                     int mo, 
                                                                     int icc, 
                                                                     int ldim,
                                                                     int iprint, 
                                                                     double[] arfit, 
                                                                     double variance, 
                                                                     int nfitex, 
                                                                     double aic1, 
                                                                     double aicc1,
                                                                     double bic1) {


                if(iprint == 2) {


                        keyMessage = "ARAutoUnivariate.BlankLine";
                    


                        Object[] myargs1 = {""};
                        logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, myargs1);


                        logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, myargs1);



                        keyMessage = "ARAutoUnivariate.FinerOutput4";
                       

                        logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, myargs1);
                        keyMessage = "ARAutoUnivariate.BlankLine";

                        logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, myargs1);
                }

                // These arrays are indexed by order 0..maxlg. The local aic, aicc and bic shadow
                // the fields, and aicDisplay writes the fields through this.
                double[] s2 = new double[maxlg + 1];
                double[] aic = new double[maxlg + 1];
                double[] aicc = new double[maxlg + 1];
                double[] bic = new double[maxlg + 1];


                
                
                l_a4to_uni_ar(a, mo, mp, ldim, s2, aic, aicc, bic);
                aicDisplay(aic, aicc, bic, s2, mp, icc);

                // With icc >= 2, coefficients of every order 1..mp are solved, but only for the
                // FINER log. Each pass overwrites arfit.
                if(icc >= 2) {
                        int ii = 0;


                        if(iprint == 2) {


                                keyMessage = "ARAutoUnivariate.BlankLine";
                                

                                Object[] myargs1 = {""};
                               logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, myargs1);
                               logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, myargs1);
                                keyMessage = "ARAutoUnivariate.FinerOutput5";


                                logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, myargs1);
                                keyMessage = "ARAutoUnivariate.BlankLine";

                                logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, myargs1);
                                keyMessage = "ARAutoUnivariate.FinerOutput6";


                                Object[] myargs3 = {Integer.toString(ii), Integer
                                        .toString(ii), Double.toString(s2[0]) };
                                        logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, myargs3);

                        }

                        for(int i = 1; i <= mp; i++) {
                                int ip = i + 1;

                                l_a8to_uni_ar(a, i, mp, ldim, arfit);

                                if(iprint == 2) {

                                        keyMessage = "ARAutoUnivariate.FinerOutput6";



                                        Object[] myargs2 = {Integer.toString(i), Integer
                                                .toString(ip - 1), Double.toString(s2[ip - 1])};

                                            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, myargs2);


                                        for(int j = 1; j <= i; j++) {

                                                keyMessage = "ARAutoUnivariate.FinerOutput7";

                                                Object[] myargs4 = {"a", Integer
                                                        .toString(j - 1), Double.toString(arfit[j - 1])};

                                            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, myargs4);
                                        }
                                        keyMessage = "ARAutoUnivariate.BlankLine";

                                        Object[] myargs5 = {""};

                                        logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, myargs5);
                                }

                        }

                }

                // This final solve must come after the loop, because the loop overwrote arfit. For
                // order 0, arfit is left as the caller passed it.
                if(npar >= 1) {
                        l_a8to_uni_ar(a, npar, mp, ldim, arfit);
                }


        }

        

        
        // Computes the residual variances and the AIC, AICC and BIC for the orders 0 to maxlg.
        private void l_a4to_uni_ar(double[] a, 
                                                                     int mo, 
                                                                     int maxlg, 
                                                                     int ldim,
                                           double[] s2, 
                                                                     double[] aic, 
                                                                     double[] aicc,
                                                                     double[] bic) {


                int i = 0;
                double norm = 0.0D;
                double tj = 0.0D;
                double ak = 0.0D;

                // ak is the number of regression rows, n - maxlag, and it is the same for every
                // order, so the criteria of different orders are comparable. For example, 100
                // observations with maxlag 10 give ak = 90.
                ak = mo;
                i = maxlg + 1;
                norm = 0.0D;
                
                // After the reduction, column maxlg of a holds the transformed target. Its part in
                // rows k..maxlg is the residual that lags 1..k cannot explain. Summing squares
                // from the bottom row upward gives the sum for order maxlg first and for order 0
                // last, so s2[k] never increases as k grows.
                for(int j = 1; j <= i; j++) {
                        int ii = j - 1;
                        int jj = i - j + 1;
                        // This reads row jj - 1 of the target column. For maxlg = 2 the loop reads
                        // rows 2, 1 and 0 and fills s2[2], s2[1] and s2[0] in that order.
                        tj = a[(jj - 1) * ldim + i - 1];

                        norm += tj * tj;
                        s2[jj - 1] = norm / ak;

                        double twoPi = 2 * Math.PI;


                        // With a zero variance, log() would give negative infinity. All three
                        // criteria get -1.0E30 instead, so the order stays finite and still wins
                        // the selection.
                        if(s2[jj - 1] == 0.0D) {
                                aic[jj - 1] = -1.0E30D;
                                aicc[jj - 1] = -1.0E30D;
                                bic[jj - 1] = -1.0E30D;
                        } else {
                                // The penalty counts jj = order + 1 parameters. Worked example
                                // with ak = 90, s2 = 1.0 and order 2: 0 + 6 + 90*ln(2*pi) + 1 = 6
                                // + 165.41 + 1 = 172.41.
                                aic[jj - 1] = ak * Math.log(s2[jj - 1]) + 2.0D * jj + (ak * Math.log(twoPi) + 1.0D);


                                // The correction is 2*jj*ak/(ak - jj - 1), and the constant term
                                // here is ak*(ln(2*pi) + 1). For ak = 90 and order 2 the
                                // correction is 540/86, about 6.28. The denominator is zero when
                                // jj = ak - 1, for example n = 8 and maxlag = 4 give ak = 4 and a
                                // zero denominator at order 2. Double arithmetic then yields an
                                // infinity rather than an exception.
                                aicc[jj - 1] = ak * Math.log(s2[jj - 1]) + (2.0D * jj * ak) / (ak - jj - 1.0D) + ak * (Math.log(twoPi) + 1.0D);

                                // The penalty is jj*ln(ak). For ak = 90 and order 2 it is 3*4.50,
                                // about 13.5.
                                bic[jj - 1] = ak * Math.log(s2[jj - 1]) + jj * Math.log(ak) + ak * (Math.log(twoPi) + 1.0D);
                        }
                }

        }

        

        
        // Householder triangularization of the first mp rows of the matrix a.
        private void l_a5to_uni_ar(double[] a, 
                                                                     double[] rinv, 
                                                                     int ldim, 
                                                                     int mp, 
                                                                     int maxlg)
                                            throws TriangularMatrixSingularException {


                // This is an in-place Householder reduction of columns 1..maxlg over the first mp
                // rows. Afterwards the upper triangle holds R, and the last column, the target,
                // ends with plus or minus the residual norm of the full-order fit on its diagonal.
                // rinv is scratch space for the reflection vector and needs at least mp entries.
                double zero = 0.0D;


                double tol = 0.0D;

                int i = 0;
                int i1 = 0;
                int ii = 0;

                double temp = 0.0D;
                double temp1 = 0.0D;
                double temp2 = 0.0D;
                double ssq = 0.0D;

				      // The tolerance is ten times double machine epsilon. A column whose
				      // remaining sum of squares is at or below it is treated as already zero.
				      tol = 2.2204460492503E-15;
				for(int j = 1; j <= maxlg; j++) {
                        i = j - 1;
                        ssq = zero;
                        
                        // This gathers column j from the diagonal downward into rinv and
                        // accumulates its squared norm.
                        for(int k = j; k <= mp; k++) {
                                i1 = k - 1;
                                rinv[i1] = a[i1 * ldim + i];
					ssq += rinv[i1] * rinv[i1];
				}

                        
                        if(ssq <= tol) {
                                temp1 = zero;
                        } else {
                                temp1 = Math.sqrt(ssq);
                                temp2 = a[i * ldim + i];
                                // The sign is chosen opposite to the diagonal so that temp2 -
                                // temp1 adds magnitudes instead of cancelling. For a diagonal of 3
                                // and a norm of 5, temp1 = -5 and rinv gets 8 rather than -2.
                                if(temp2 >= zero) {
                                        temp1 = -temp1;
                                }

                                rinv[i] = temp2 - temp1;
                                // ssq becomes |x|^2 - x1*alpha, which is half of v'v. Dividing by
                                // it below therefore applies I - 2vv'/(v'v). For x = (3, 4), ssq =
                                // 25 + 15 = 40, v = (8, 4) and v'v = 80.
                                ssq +=
                                        (-temp2) * temp1;
                                ii = j + 1;
                                
                                // Entries below the diagonal are set to zero directly instead of
                                // being computed by the reflection.
                                for(int k = ii; k <= mp; k++) {
                                        int ik = k - 1;
                                        a[ik * ldim + i] = zero;
					}

                                // The reflection is applied to the remaining columns j+1..maxlg,
                                // including the target column.
                                if(j != maxlg) {
                                        
                                        for(int k = ii; k <= maxlg; k++) {
                                                int kk = k - 1;
                                                temp = zero;
                                                
						for(int l = j; l <= mp; l++) {
                                                        int ll = l - 1;
                                                        temp += rinv[ll] * a[ll * ldim + kk];
							}
                                                temp /= ssq;
                                                
						for(int l = j; l <= mp; l++) {
                                                        int ll = l - 1;
                                                        a[ll * ldim + kk] += (-rinv[ll]) * temp;
							}
						}
					}
			}
                        a[i * ldim + i] = temp1;

                        // A zero diagonal on a lag column would make back substitution divide by
                        // zero, so it is reported. A zero on the last column, the target, only
                        // means a perfect fit.
                        if(j != maxlg) {
                                if(a[i * ldim + i] == zero) {
                                        
                                	Object[] myargs = {
							i
						};

					
                                throw new TriangularMatrixSingularException("ARAutoUnivariate.SingularTriMatrix" + myargs);
				}
			}
		}
	}



        
        // Selects the order with the smallest value of the chosen information criterion.
        private void aicDisplay(double[] aic, 
                                                                     double[] aicc, 
                                                                     double[] bic,
                                                                     double[] s2, 
                                                                     int maxlg, 
                                                                     int icc) {


                // Order 0 is the starting candidate. The comparisons below are strict, so ties
                // keep the lower order. Because s2 never increases with order, the first order
                // with zero variance (criteria -1.0E30) is kept over higher ones.
                npar = 0;
                variance = s2[0];
                this.aic = aic[0];
                this.aicc = aicc[0];
                this.bic = bic[0];

                // Only the values 0, 1 and 2 run a selection loop. Any other stored criterion
                // leaves order 0.
                if(l_infoCriterion == AIC) {
                        for(int j = 1; j <= maxlg; j++) {
                                int jj = j - 1;
                                // The two criteria not being minimized are taken at the same
                                // order, so all three fields describe the selected model.
                                if(aic[jj + 1] < this.aic) {
                                        npar = j;
                                        variance = s2[jj + 1];
                                        this.aic = aic[jj + 1];
                                        this.aicc = aicc[j];
                                        this.bic = bic[j];
                                }
                        }
                }
                if(l_infoCriterion == AICC) {
                        
                        for(int j = 1; j <= maxlg; j++) {
                                int jj = j - 1;
                                if(aicc[jj + 1] < this.aicc) {
                                        npar = j;
                                        variance = s2[jj + 1];
                                        this.aicc = aicc[jj + 1];
                                        this.aic = aic[j];
                                        this.bic = bic[j];
                                }
                        }
                }
                if(l_infoCriterion == BIC) {
                        
                        for(int j = 1; j <= maxlg; j++) {
                                int jj = j - 1;
                                if(bic[jj + 1] < this.bic) {
                                        npar = j;
                                        variance = s2[jj + 1];
                                        this.bic = bic[jj + 1];
                                        this.aic = aic[j];
                                        this.aicc = aicc[j];
                                }
                        }
                }

                // icc only controls logging here; the selection is already done.
                if(icc <= 0) {
                        return;
                }
                        if(iprint == 2) {
                                if(l_infoCriterion == AIC) {


                                        keyMessage = "ARAutoUnivariate.FinerOutput8";

                                        Object[] myargs1 = {""};





                                  logger.logp(Level.FINER, nameClass, 
                                                nameMethod, keyMessage, myargs1);

                                        keyMessage = "ARAutoUnivariate.FinerOutput9";

                                        Object[] myargs2 = {Integer.toString(npar), 
						Double.toString(variance), Double.toString(this.aic)};


                                  logger.logp(Level.FINER, nameClass, nameMethod, 
                                                keyMessage, myargs2);
                                } else if(l_infoCriterion == AICC) {


                                        keyMessage = "ARAutoUnivariate.FinerOutput81";


                                        Object[] myargs1 = {""};



                                     logger.logp(Level.FINER, nameClass, 
                                                nameMethod, keyMessage, myargs1);

                                        keyMessage = "ARAutoUnivariate.FinerOutput9";

                                        Object[] myargs2 = {Integer.toString(npar), 
						Double.toString(variance), Double.toString(this.aicc)};



											logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, myargs2);

                                } else {


                                        keyMessage = "ARAutoUnivariate.FinerOutput82";
                                          Object[] myargs1 = {""};

                                     logger.logp(Level.FINER, nameClass, 
                                                nameMethod, keyMessage, myargs1);

                                        keyMessage = "ARAutoUnivariate.FinerOutput9";
                                    
                                        Object[] myargs2 = {Integer.toString(npar), 
						Double.toString(variance), Double.toString(this.bic)};


                                    logger.logp(Level.FINER, nameClass, 
                                              nameMethod, keyMessage, myargs2);
				}
			}

        }



        
        // Back substitution for the AR coefficients of order i from the triangular matrix a.
        private void l_a8to_uni_ar(double[] a, 
                                                                     int i, 
                                                                     int maxlg,
                                           int ldim, 
                                                                     double[] a1) {


                // The lag columns are ordered lag 1, lag 2, and so on. The leading i-by-i block of
                // R, together with the first i entries of the target column ip - 1, is therefore
                // the reduced system for AR(i), so one reduction serves every order. Only
                // a1[0..i-1] is written.
                int ip = maxlg + 1;

                // For i = 1 this is the whole solution: a1[0] = target entry of row 0 divided by
                // R[0][0].
                a1[i - 1] = a[(i - 1) * ldim + (ip - 1)] / a[(i - 1) * ldim + (i - 1)];

                if(i != 1) {
                        
                        // Rows i - 2 down to 0 are solved, and each uses the later coefficients
                        // already stored in a1.
                        for(int j = 1; j <= i - 1; j++) {
                                int jj = j - 1;
                                int jjj = i - j;


																double temp2 = a[(jjj - 1) * ldim + (ip - 1)];

																
																for(int k = jjj + 1; k <= i; k++) {

                                        int kk = k - 1;

																	temp2 += (-a1[kk]) * a[(jjj - 1) * ldim + kk];
                                }
                                a1[jjj - 1] = temp2 / a[(jjj - 1) * ldim + (jjj - 1)];
			}
		}
	}
	
	// Householder reduction of the lagged data matrix, processed in blocks of rows.
	private void hhReduction(double[] z, double[] sm, int m, int origin, int np, int ldim, 
	                         int maxlg, double[] rm) throws TriangularMatrixSingularException {
        // Rows are reduced in blocks no larger than ldim. The first block starts at row 0. Each
        // later block is copied below the ngroup rows already reduced, and those rows are reduced
        // together, so R accumulates without holding all rows at once.
        int mq = 0;
        int next = 1;
        // l_a2to_uni_ar passes ldim = nobs + 1 while m = nobs - maxlag, so there iend = m and the
        // early return is taken. The block loop runs only when m exceeds ldim.
        int iend = Math.min(m, ldim);
        // ngroup covers the np lag columns plus the target column.
        int ngroup = np + 1;
        int jstart = iend;
        
        l_a10o_uni_ar(z, origin, iend, np, ldim, mq, maxlg, rm);
        l_a5to_uni_ar(rm, sm, ldim, iend, ngroup);
        
        if(jstart >= m) {
            return;
        }
        int nrows;
        for(; jstart < m; jstart += nrows) { 
                // A block holds at most ldim - ngroup new rows, because the first ngroup rows
                // carry R. For example, ldim 50 and ngroup 11 give 39 new rows per block.
                nrows = Math.min(m - jstart, ldim - ngroup);

                int ngrpl = nrows + ngroup;
                int jtemp = origin + jstart;
                // The intercept flag value 1 places the new rows after the ngroup carried rows.
                l_a10o_uni_ar(z, jtemp, nrows, np, ldim, next, maxlg, rm);

                l_a5to_uni_ar(rm, sm, ldim, ngrpl, ngroup);
        }
    }
    
    // Copies m rows of lagged observations into rm, after the already reduced rows if intercept is 1.
    private void l_a10o_uni_ar(double[] z, 
                                                                     int origin, 
                                                                     int m, 
                                                                     int np, 
                                                                     int ldim,
                                                                     int intercept, 
                                                                     int index,
                                                                     double[] rm) {

        // An intercept column is added only when np differs from index. hhReduction passes equal
        // values, so the regression has no intercept, and the data were centered by the mean
        // before this.
        boolean constant = false;
        if(np != index) {
            constant = true;
        }
        int ngroup1 = np + 1;
        int starting = 0;
        // With intercept 1, writing starts after the ngroup1 carried rows; with 0 it starts at row
        // 0.
        if(intercept == 1) {
            starting = ngroup1;
        }


        for(int ii2 = 1; ii2 <= m; ii2++) { 
            int ii = ii2 + starting;


            // incd is the 1-based position of the target observation. With origin 0, index 2 and
            // ii2 = 1, the target is z[2] and the lag columns get z[1] and z[0].
            int incd = origin + index + ii2;

            rm[(ii - 1) * ldim + (ngroup1 - 1)] = z[incd - 1];


            for(int neq = 1; neq <= index; neq++) {
                incd = incd - 1;
                // With an intercept column, the lag columns shift right by one.
                int neqc = neq + (constant?1:0);

                rm[(ii - 1) * ldim + (neqc - 1)] = z[incd - 1];
            }
        }

        if(!constant)
            return;

        for(int ii2 = 1; ii2 <= m; ii2++) {
            rm[(ii2 - 1) * ldim + 0] = 1.0D;
        }
    }
}
