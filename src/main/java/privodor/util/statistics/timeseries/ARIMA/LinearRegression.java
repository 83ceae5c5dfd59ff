package privodor.util.statistics.timeseries.ARIMA;

import java.io.Serializable;

/**
 * This is a least squares fit built incrementally: each observation is rotated into an
 * upper-triangular R, so storage stays (nVariables + 1)^2 however many rows are added. beta and
 * anova are transient caches rebuilt on demand.
 */
public class LinearRegression
      implements Serializable, Cloneable {

   private static final long serialVersionUID = -9070175427330103613L;

   private int nVariables;

   private int nObservations;

   private int intcep;

   private int ncoef;

   private boolean hasIntercept;

   private double[][] matrixR;

   private double[] rhs;

   private double sumY;

   private double sumW;

   private double sst;

   private double dfe;

   private double sse;

   private double dfesv;

   private double pcmsv;

   private double pcpsv;

   private double tmsv;

   private double tpsv;

   private double rank;

   private boolean initialized;

   private transient ANOVA anova;

   private transient double[] beta;

   private transient double rotC;

   private transient double rotS;


   /**
    * Diagnostics for one case, computed on first access from the enclosing regression's current R,
    * coefficients and ANOVA.
    */
   public class CaseStatistics {

      private double[] kase = new double[12]; /* kase: predicted and case diagnostics.
                               * 0 - observed response
                               * 1 - predicted response
                               * 2 - residual
                               * 3 - leverage
                               * 4 - standardized residual
                               * 5 - jackknife residual
                               * 6 - Cook's distance
                               * 7 - DFFITS
                               * 8 - confidence interval
                               * 9 - confidence interval
                               * 10 - prediction interval
                               * 11 - prediction interval */

      private double[] confInt = new double[2];

      private double[] predInt = new double[2];

      private double[] x;

      private double y;

      private boolean caseSolved;

      private double CONPCP;

      private double CONPCM;

      private double conw;

      private int conpred;

      private int IEF;

      /**
       * Directly calculates predicted response and 
       * case diagnostics for an input case X 
       * 
       * @param xCase input x Case
       * @param yCase input y Case
       * @param weight weight
       * @param predCount number of future cases to predict
       * @return the case statistics
       */
      private double[] solveForCase(
            double[] xCase,
            double yCase,
            double weight,
            int predCount) {

         int n;
         double tm = 0.;
         double tp = 0.;

         // make sure the coefficients are available
         if (beta == null) {
            beta = getCoefficients();
         }
         ncoef = beta.length;
         double[] xwy = new double[ncoef + 1];

         int[] mcta = new int[1];
         int[] index = new int[1];

         double[] dw = new double[1];

         // -1 is the constructors' default and means one future observation.
         if (predCount == -1) {
            predCount = 1;
         }

         if (hasIntercept) {
            // IEF must hold the negated count of non-intercept coefficients before the copy loop
            // below. The constructors leave it at x.length, which would make that loop run zero
            // times. With an intercept and 3 predictors, ncoef = 4 and IEF = -3.
            setEffects(-ncoef + 1);
         } else {
            setEffects(-ncoef);
         }

         if (!initialized) {

            initialized = true;

            /*	Gather together some initialization info.
                  intcep	if there is an intercept in the mdl, 1 else 0
                  ncoef	the number of coefficients in the mdl */
            intcep = 0;

            ncoef = beta.length;
            if (hasIntercept) {
               intcep = 1;
            }

            rank = getRank();

            // if anova is null, dfe and sse are computed here
            if (anova == null) {
               dfe = nObservations - rank;
               double sse0 = 0.0;
               // This uses the same identity as getANOVA: SSE = sst - beta · rhs, clamped at zero.
               for (int i = 0; i < nVariables; i++) {
                  sse0 += beta[i] * rhs[i];
               }
               sse = sst - sse0;
               sse = Math.max(0, sse);
            } else {
               // Index 1 of the ANOVA array is the error degrees of freedom and index 4 the error
               // sum of squares, the same entries CoefficientTTests reads.
               dfe = anova.getArray()[1];
               sse = anova.getArray()[4];
            }

            dfesv = dfe;
            pcmsv = CONPCM;
            pcpsv = CONPCP;
            if (dfe > 0.0) {
               // (100 + 100 * level) / 200 = (1 + level) / 2, the upper quantile of a two-sided
               // interval; a level of 0.95 gives 0.975.
               tmsv = (100. + (CONPCM * 100.)) / 200.0;
               tmsv = Cdf.inverseStudentsT(tmsv, dfe);
               tpsv = (100. + (CONPCP * 100.)) / 200.0;
               tpsv = Cdf.inverseStudentsT(tpsv, dfe);
            }
         }

         // mean square error
         double se;
         if (dfe == 0.0) {
            se = Double.NaN;
         } else {
            se = sse / dfe;
         }

         double diag3;
         if (dfe + rank == 0.0) {
            diag3 = 0.0;
         } else {
            diag3 = 2 * rank / (dfe + rank);
         }

         // reuse the saved inverse t values when dfe and the levels are unchanged
         if (dfe > 0.0) {
            // When dfe <= 0, tm and tp stay 0 and both intervals collapse onto the prediction.
            if (dfe == dfesv && CONPCM == pcmsv) {
               tm = tmsv;
            } else {
               tm = (100. + (CONPCM * 100.)) / 200.0;
               tm = Cdf.inverseStudentsT(tm, dfe);
            }
            if (dfe == dfesv && CONPCP == pcpsv) {
               tp = tpsv;
            } else {
               tp = (100. + (CONPCP * 100.)) / 200.0;
               tp = Cdf.inverseStudentsT(tp, dfe);
            }
         }

         /* Estimate y-values and compute diagnostics.
               If any x value is missing, the predicted
               response is not computed. */

         BLAS.set(12, Double.NaN, kase, 0);

         // add input y to kase array
         kase[0] = yCase;

         // add input x for xwy array
         boolean abort = false;
         // The layout of xwy is a leading 1 when there is an intercept, then the x values, then
         // the weight in slot ncoef when the weight is positive.
         if (hasIntercept) {
            xwy[0] = 1.0;
         }
         for (int i1 = 0; i1 < -IEF; i1++) {
            xwy[intcep + i1] = xCase[i1];
         }

         // check for missing values in xwy
         for (int i2 = 0; i2 < ncoef; i2++) {
            // A NaN regressor leaves the prediction NaN, and with it the residual and both
            // intervals.
            if (Double.isNaN(xwy[i2])) {
               abort = true;
            }
         }

         double dot = Double.NaN;
         if (!abort) {
            dot = BLAS.dot(ncoef, beta, 0, xwy, 0);
         }

         kase[1] = dot;

         // residual
         if (Double.isNaN(yCase) || Double.isNaN(dot)) {
            dw[0] = Double.NaN;
         } else {
            dw[0] = yCase - dot;
         }

         int nusecol = ncoef - intcep;
         double dweq1 = weight;
         // A nonpositive weight, including the constructors' default of -1, is treated as 1 and is
         // not stored in xwy.
         if (dweq1 > 0.0) {
            xwy[ncoef] = dweq1;
            nusecol++;
         } else {
            dweq1 = 1.0;
         }

         n = -(ncoef - intcep); /* Pass ncoef-intcep rows of b */

         // dw passes the residual in, and kase receives entries 2 to 7.
         r2tin(1, nusecol, xCase, 1, intcep, n, mcta, dweq1, matrixR, nVariables, dfe,
               sse, dw, kase, 1, index, xwy);

         // The half widths are t * sqrt(se * h / w) for the mean and t * sqrt(se / (w * m) + se *
         // h / w) for m future observations. With se 2, h 0.5, w 1, m 1 and t 2, these give ±2 and
         // ±3.46.
         if (!Double.isNaN(dweq1) && dweq1 != 0.0 && !Double.isNaN(dot) && !Double.isNaN(se)) {

            // Compute confidence and prediction intervals.
            double sdci = (se * kase[3]) / dweq1;
            double cim = tm * Math.sqrt(sdci);
            kase[8] = dot - cim;
            kase[9] = dot + cim;

            if (Double.isNaN(predCount)) {
               return kase;
            }

            double sdpi = Math.sqrt((se / (dweq1 * predCount)) + sdci);
            cim = tp * sdpi;
            kase[10] = dot - cim;
            kase[11] = dot + cim;
         }

         // This is set only after a full run; afterwards the getters return the stored values
         // without solving again.
         caseSolved = true;

         return kase;
      }

      /** Calculates case statistics:<br>	
       * <table><tr><td>0:</td><td>y</td><td>observed response</td></tr>
       * <tr><td>1:</td><td>yprdct</td><td>predicted response</td></tr>
       * <tr><td>2:</td><td>r</td><td>residual</td></tr>
       * <tr><td>3:</td><td>lvrge</td><td>leverage</td></tr>
       * <tr><td>4:</td><td>esrs</td><td>studentized residual</td></tr>
       * <tr><td>5:</td><td>jrs</td><td>jackknife residual</td></tr>
       * <tr><td>6:</td><td>cookds</td><td>cooks distance</td></tr>
       * <tr><td>7:</td><td>dffits</td><td>DFFITS</td></tr>
       * <tr><td>8:</td><td>ci[0]</td><td>confidence interval</td></tr>
       * <tr><td>9:</td><td>ci[1]</td><td>confidence interval</td></tr>
       * <tr><td>10:</td><td>pi[0]</td><td>prediction interval</td></tr>  
       * <tr><td>11:</td><td>pi[1]</td><td>prediction interval</tr></table>
       * 
       * @return cases statistics
       */
      public double[] getCaseStatistics() {
         // Confidence levels set after the first solve have no effect on the returned values.
         if (!caseSolved) {
            kase = solveForCase(x, y, conw, conpred);
         }
         // A copy is returned, so callers cannot alter kase.
         double[] statistics = new double[kase.length];
         System.arraycopy(kase, 0, statistics, 0, kase.length);
         return statistics;
      }

      public double getObservedResponse() {
         if (!caseSolved) {
            kase = solveForCase(x, y, conw, conpred);
         }
         return kase[0];
      }

      public double getPredictedResponse() {
         if (!caseSolved) {
            kase = solveForCase(x, y, conw, conpred);
         }
         return kase[1];
      }

      public double getResidual() {
         if (!caseSolved) {
            kase = solveForCase(x, y, conw, conpred);
         }
         return kase[2];
      }

      public double getLeverage() {
         if (!caseSolved) {
            kase = solveForCase(x, y, conw, conpred);
         }
         return kase[3];
      }

      public double getStandardizedResidual() {
         if (!caseSolved) {
            kase = solveForCase(x, y, conw, conpred);
         }
         return kase[4];
      }

      public double getJackknifeResidual() {
         if (!caseSolved) {
            kase = solveForCase(x, y, conw, conpred);
         }
         return kase[5];
      }

      public double getCooksDistance() {
         if (!caseSolved) {
            kase = solveForCase(x, y, conw, conpred);
         }
         return kase[6];
      }

      public double getDFFITS() {
         if (!caseSolved) {
            kase = solveForCase(x, y, conw, conpred);
         }
         return kase[7];
      }

      public double[] getConfidenceInterval() {
         if (!caseSolved) {
            kase = solveForCase(x, y, conw, conpred);
         }
         // The same confInt array is returned and overwritten on every call.
         confInt[0] = kase[8];
         confInt[1] = kase[9];
         return confInt;
      }

      public double[] getPredictionInterval() {
         if (!caseSolved) {
            kase = solveForCase(x, y, conw, conpred);
         }
         predInt[0] = kase[10];
         predInt[1] = kase[11];
         return predInt;
      }

      public void setConLevelPred(double conLevelPred) {
         // An out-of-range level is only printed, and the previous level is kept.
         if (conLevelPred < 0. || conLevelPred > 1.) {
            Object[] arguments = {"ConLevelPred", conLevelPred, 0.0, 1.0};
            System.out.println("GreaterEqual" + arguments);
         } else {
            CONPCP = conLevelPred;
         }
      }

      public void setConLevelMean(double conLevelMean) {
         if (conLevelMean < 0. || conLevelMean > 1.) {
            Object[] arguments = {"ConLevelMean", conLevelMean, 0.0, 1.0};
            System.out.println("GreaterEqual" + arguments);
         } else {
            CONPCM = conLevelMean;
         }
      }

      /**
       * Sets the effects; the negated value is the number of
       * non-intercept coefficients.
       */
      public void setEffects(int i) {
         if (i > 0) {
            Object[] arguments = {i};
            System.out.println("LinearRegression.Effects" + arguments);
         }

         if (beta == null) {
            beta = getCoefficients();
         }
         ncoef = beta.length;

         if (hasIntercept && ncoef != 1 - i) {
            Object[] arguments = {ncoef - 1, ncoef,
                                  -i, ncoef - 1};
            System.out.println("LinearRegression.Effects1" + arguments);
         } else if (!hasIntercept && ncoef != -i) {
            Object[] arguments = {ncoef, -i, ncoef};
            System.out.println("LinearRegression.Effects2" + arguments);
         }

         IEF = i;

      }

      /** model case statistics */
      public CaseStatistics(double[] x, double y) {

         int intx;
         if (hasIntercept) {
            intx = 1;
         } else {
            intx = 0;
         }

         // check xrow
         if (x.length != nVariables - intx) {
            Object[] arguments = {0, x.length, nVariables - intx};
            System.out.println("LinearRegression.updateXYrow" + arguments);
         }

         caseSolved = false;

         // x is copied, so later changes to the caller's array do not affect the case. The
         // defaults are no weight (-1), one future observation (-1) and levels of 0.95.
         this.x = new double[x.length];
         System.arraycopy(x, 0, this.x, 0, x.length);
         this.y = y;
         conw = -1.;
         conpred = -1;
         CONPCP = 0.95;
         CONPCM = 0.95;
         IEF = x.length;

      }

      /** model case statistics */
      public CaseStatistics(double[] x, double y, double weight) {

         int intx;
         if (hasIntercept) {
            intx = 1;
         } else {
            intx = 0;
         }

         // check xrow
         if (x.length != nVariables - intx) {
            Object[] arguments = {0, x.length, nVariables - intx};
            System.out.println("LinearRegression.updateXYrow" + arguments);
         }

         if (weight < 0.) {
            Object[] arguments = {0, weight};
            System.out.println("NegativeWeight" + arguments);
         }

         caseSolved = false;

         this.x = new double[x.length];
         System.arraycopy(x, 0, this.x, 0, x.length);
         this.y = y;
         conw = weight;
         conpred = -1;
         CONPCP = 0.95;
         CONPCM = 0.95;
         IEF = x.length;

      }

      /** model case statistics */
      public CaseStatistics(double[] x, double y, double weight, int conpred) {

         int intx;
         if (hasIntercept) {
            intx = 1;
         } else {
            intx = 0;
         }

         // check xrow
         if (x.length != nVariables - intx) {
            Object[] arguments = {0, x.length, nVariables - intx};
            System.out.println("LinearRegression.updateXYrow" + arguments);
         }

         if (weight < 0.) {
            Object[] arguments = {0, weight};
            System.out.println("NegativeWeight" + arguments);
         }

         if (conpred < 0.) {
            Object[] arguments = {0, conpred};
            System.out.println("LinearRegression.FutureObservation" + arguments);
         }

         caseSolved = false;

         this.x = new double[x.length];
         System.arraycopy(x, 0, this.x, 0, x.length);
         this.y = y;
         conw = weight;
         this.conpred = conpred;
         CONPCP = 0.95;
         CONPCM = 0.95;
         IEF = x.length;

      }

      /** model case statistics */
      public CaseStatistics(double[] x, double y, int conpred) {

         int intx;
         if (hasIntercept) {
            intx = 1;
         } else {
            intx = 0;
         }

         // check xrow
         if (x.length != nVariables - intx) {
            Object[] arguments = {0, x.length, nVariables - intx};
            System.out.println("LinearRegression.updateXYrow" + arguments);
         }

         if (conpred < 0.) {
            Object[] arguments = {0, conpred};
            System.out.println("LinearRegression.FutureObservation" + arguments);
         }

         caseSolved = false;

         this.x = new double[x.length];
         System.arraycopy(x, 0, this.x, 0, x.length);
         this.y = y;
         conw = -1;
         this.conpred = conpred;
         CONPCP = 0.95;
         CONPCM = 0.95;
         IEF = x.length;

      }

   }

   /**
    * This class represents t-tests of the coefficients. The probability distributions
    * of the coefficients in the regression model suggest that each coefficient should
    * be about zero. If a t-statistic's p-value (getPValue(i)) is small (near zero), it
    * indicates that a non-zero value for that coefficient is necessary; in other words,
    * the multiple regression equation is better off with that term in it. This class returns
    * the coefficients computed by the regression. For each coefficient, a t-value, a
    * standard error for the coefficent, and the coefficient's p-value are returned as well.
    */
   public class CoefficientTTests implements Serializable {

      private static final long serialVersionUID = -8916227984228664483L;

      /**
       * returns the coefficient of the input variable
       */
      public double getCoefficient(int i) {
         return coef[i];
      }

      /**
       * returns the standard error of the input variable
       */
      public double getStandardError(int i) {
         return stderr[i];
      }

      /**
       * the t-statistic's measurement of its variables distance from zero
       */
      public double getTStatistic(int i) {
         return tstat[i];
      }

      /**
       * the t-statistic's  variables p-value
       */
      public double getPValue(int i) {
         return pValue[i];
      }

      private double[] coef;

      private double[] stderr;

      private double[] tstat;

      private double[] pValue;

      /**
       * returns the inverse of R^T R, where R is from the QR decomposition
       */
      private double[][] inverse() {
         double[] unit;
         double[][] inv = null;
         unit = new double[nVariables];
         inv = new double[nVariables][nVariables];
         // Solving R^T R x = e_i for each unit vector gives column i of (R^T R)^-1, the unscaled
         // covariance of the coefficients.
         for (int i = 0; i < nVariables; i++) {
            unit[i] = 1.0;
            inv[i] = solve(unit);
            unit[i] = 0.0;
         }
         return inv;
      }

      /**
       * Every diagonal of R must be nonzero, since both substitutions divide by each one.
       */
      private double[] solve(double[] b) {
         double[] x = new double[b.length];
         System.arraycopy(b, 0, x, 0, b.length);
         double sum;

         // forward substitution with R^T
         for (int i = 0; i < nVariables; i++) {
            sum = 0.0;
            for (int k = 0; k < i; k++) {
               sum += matrixR[k][i] * x[k];
            }
            x[i] -= sum;
            x[i] /= matrixR[i][i];
         }

         // back substitution with R
         for (int i = nVariables - 1; i >= 0; i--) {
            sum = 0.0;
            for (int k = i + 1; k < nVariables; k++) {
               sum += matrixR[i][k] * x[k];
            }
            x[i] -= sum;
            x[i] /= matrixR[i][i];
         }
         return x;
      }

      private CoefficientTTests() {
         coef = getCoefficients();
         double[] anovaArray = getANOVA().getArray();
         double SSE = anovaArray[4];
         double DFerror = anovaArray[1];
         stderr = new double[nVariables];
         tstat = new double[nVariables];
         pValue = new double[nVariables];
         double[][] r = inverse();
         // The standard error is sqrt(inv_ii * SSE / DFerror), and the p-value is two-sided. Index
         // 0 is the intercept when there is one.
         for (int i = 0; i < nVariables; i++) {
            stderr[i] = Math.sqrt(r[i][i] * SSE / DFerror);
            tstat[i] = coef[i] / stderr[i];
            pValue[i] = 2.0 * Cdf.complementaryStudentsT(Math.abs(tstat[i]), DFerror);
         }
      }
   }

   /**
    * <P>
    * Constructs a LinearRegression object and adjusts for the intercept.</P>
    *
    * @param nVariables Number of variables.
    * @param hasIntercept Should an intercept be included?
    */
   public LinearRegression(int nVariables, boolean hasIntercept) {
      if (nVariables < 1) {
         Object[] arguments = {"nVariables", nVariables};
         System.out.println("NotStrictlyPositive" + arguments);
      }

      this.hasIntercept = hasIntercept;
      if (hasIntercept) {
         // The intercept is an extra leading column, so nVariables counts it from here on.
         nVariables++;
      }
      this.nVariables = nVariables;

      rhs = new double[nVariables];
      sumY = 0.0;
      sumW = 0.0;
      sst = 0.0;

      beta = null;
      anova = null;

      // This has one row and one column more than the coefficients. The last row is scratch space
      // for the incoming observation. The last column carries the rotated y, which solve() reads
      // back as the right-hand side. The observations themselves are not kept.
      matrixR = new double[nVariables + 1][nVariables + 1];

      initialized = false;

      dfesv = 0.0;
      pcmsv = 0.0;
      pcpsv = 0.0;
      tmsv = 0.0;
      tpsv = 0.0;

   }

   /**
    * Adds the observation (x, y) with weight one.
    * @param x
    * @param y
    */
   public void update(double[] x, double y) {
      update(x, y, 1.0);
   }

   /**
    * Adds the observation (x, y) to the regression data set.
    * <p>
    * The weighted row is rotated into the R matrix with Givens rotations.</P>
    *
    * @param x The x data (independent variables).
    * @param y The y data (dependent variables).
    * @param weight the weight of the vector (x, y).
    */
   public synchronized void update(double[] x, double y, double weight) {
      int xOffset = hasIntercept ? 1 : 0;
      if (x.length != nVariables - xOffset) {
         Object[] arguments = {x.length, nVariables};
         System.out.println("LinearRegression.updateX" + arguments);
      }

      // A new observation makes the cached coefficients and ANOVA stale, and with them the rank,
      // error degrees of freedom and SSE that the case statistics keep; all are rebuilt lazily.
      beta = null;
      anova = null;
      initialized = false;

      // The intercept column is implicitly all ones, so its right-hand-side entry accumulates
      // weight * y. rhs = X^T W y is kept alongside R for the sums of squares in getANOVA.
      if (hasIntercept) {
         rhs[0] += weight * y;
      }
      for (int i = 0; i < x.length; i++) {
         rhs[i + xOffset] += weight * x[i] * y;
      }

      updateMatrix(x, y, weight);

      sumY += weight * y;
      sumW += weight;
      sst += weight * y * y;

      // This counts rows, not weight, so a zero-weighted row still adds one to the error degrees
      // of freedom.
      nObservations = nObservations + 1;

   }

   /**
    * Adds the observations (x[], y[]) to the regression model.
    * <p>
    * The default weight, <code>w</code> for these observations is one.</P>
    *
    * @param x A double matrix where each row represents a set of independent ('x')
    * variables used to determine the model. Use one row for each data point.
    * @param y A double array where each value is a data point resulting
    * from the 'x' parameters.
    */
   public void update(double[][] x, double[] y) {
      int xOffset = hasIntercept ? 1 : 0;
      if (x.length != y.length) {
         Object[] arguments = {x.length, y.length};
         System.out.println("LinearRegression.updateXY" + arguments);
      }
      // Size mismatches are only printed. Rows are then added in order up to y.length.
      for (int i = 0; i < y.length; i++) {
         if (x[i].length != nVariables - xOffset) {
            Object[] arguments = {i, x[i].length, nVariables - xOffset};
            System.out.println("LinearRegression.updateXYrow" + arguments);
         }
      }

      for (int i = 0; i < y.length; i++) {
         update(x[i], y[i], 1.0);
      }
   }

   /**
    * Adds the observations (x[i], y[i], w[i]) to the regression model.
    *
    * @param x A double matrix where each row represents a set of independent ('x')
    * variables used to determine the model. Use one row for each data point.
    * @param y A double array where each value is a data point resulting
    * from the 'x' parameters.
    * @param w A double array of the weights associated with each data point.
    */
   public void update(double[][] x, double[] y, double[] w) {
      int xOffset = hasIntercept ? 1 : 0;
      if (x.length != y.length) {
         Object[] arguments = {x.length, y.length};
         System.out.println("LinearRegression.updateXY" + arguments);
      }
      for (int i = 0; i < y.length; i++) {
         if (x[i].length != nVariables - xOffset) {
            Object[] arguments = {i, x[i].length, nVariables - xOffset};
            System.out.println("LinearRegression.updateXYrow" + arguments);
         }
      }
      if (y.length != w.length) {
         Object[] arguments = {w.length, y.length};
         System.out.println("LinearRegression.updateWY" + arguments);
      }

      for (int i = 0; i < y.length; i++) {
         update(x[i], y[i], w[i]);
      }
   }

   /**
    * Returns the array of coefficients computed by regression.
    *
    * @return the coefficients.
    */
   public synchronized double[] getCoefficients() {
      // The cached array itself is returned. A caller that changes it also changes the
      // coefficients used by getANOVA and the case statistics until the next update.
      if (beta == null) {
         beta = solve();
      }
      return beta;
   }

   /**
    * Returns the R matrix of the least squares solution.
    *
    * @return a copy of the R matrix.
    */
   public synchronized double[][] getR() {
      // Only the nVariables square block is copied, without the scratch row or the y column.
      double[][] R = new double[nVariables][nVariables];
      for (int i = 0; i < nVariables; i++) {
         System.arraycopy(matrixR[i], 0, R[i], 0, nVariables);
      }
      return R;
   }

   /**
    * <P>
    * Generate the anova.</P>
    */
   public synchronized ANOVA getANOVA() {
      if (anova == null) {
         // nVariables already counts the intercept column, which is removed from the model degrees
         // of freedom.
         double modelDF = hasIntercept ? nVariables - 1.0 : nVariables * 1.0;
         double errorDF = nObservations - getRank();

         // With no observations sumW is zero, so the mean is NaN.
         double mean = sumY / sumW;

         if (beta == null) {
            getCoefficients();
         }

         // regression and error sums of squares
         double SSR = 0.0;
         // beta · rhs equals beta^T X^T W y, the uncorrected fitted sum of squares, so SSE = sst -
         // SSR needs no residuals.
         for (int j = 0; j < nVariables; j++) {
            SSR += beta[j] * rhs[j];
         }
         double SSE = sst - SSR;

         // With an intercept, SSR is centred by subtracting sumY^2 / sumW, the weighted n *
         // mean^2; SSE was taken before this correction. For y = 1, 2, 3 with unit weights this
         // subtracts 36 / 3 = 12.
         if (hasIntercept) {
            SSR -= sumY * sumY / sumW;
         }

         // Rounding can leave either sum slightly negative, so both are clamped at zero.
         SSR = Math.max(0, SSR);
         SSE = Math.max(0, SSE);

         anova = new ANOVA(modelDF, SSR, errorDF, SSE, mean);
      }
      return anova;
   }

   /**
    * Computes the diagnostics of a single case against the current R matrix.
    * <p>
    * The residual is taken from resid[0]; diag4[2] to diag4[7] receive the
    * residual, leverage, standardized residual, jackknife residual, Cook's
    * distance and DFFITS. ibad[0] counts the diagnostics that could not be
    * computed.</p>
    *
    * @param nextRow row to process
    * @param nRows number of columns in use
    * @param xIn x values of the case
    * @param xOffset offset of the x values
    * @param intcep if model has an intercept (1-true)
    * @param negCoefCount -(number of non intercept coefficients)
    * @param n not used
    * @param weight weight of the case
    * @param rMat the R matrix
    * @param leadDim leading dimension of rMat
    * @param df degrees of freedom
    * @param sse sum of squares error
    * @param resid residual of the case
    * @param diag4 array of diagnostics
    * @param outOffset offset in the diagnostics array
    * @param ibad count of diagnostics not computed
    * @param b work array for the case row
    * @return false
    */
   private final boolean r2tin (
         int nextRow,
         int nRows,
         double[] xIn,
         int xOffset,
         int intcep,
         int negCoefCount,
         int[] n,
         double weight,
         double[][] rMat,
         int leadDim,
         double df,
         double sse,
         double[] resid,
         double[] diag4,
         int outOffset,
         int[] ibad,
         double[] b) {

      int[] index = new int[1];
      double[][] girtsOut = new double[1][1];
      boolean abort = false;
      int nCoefs = Math.abs(negCoefCount);
      int origNcoef = intcep + nCoefs;
      int nextcol = intcep + 1;
      ibad[0] = 0;

      double dd = resid[0];
      diag4[2] = dd;

      if (Double.isNaN(weight)) {
         ibad[0]++;
      } else {
         if (intcep == 1) {
            b[0] = 1.0;
         }
         boolean missing = false;
         for (int i = 0; i < -negCoefCount; i++) {
            b[intcep + i] = xIn[i];
            if (Double.isNaN(xIn[i])) {
               missing = true;
            }
         }

         if (missing) {
            ibad[0]++;
         } else {
            // girts reads row k of its factor as column k of R, so R goes in transposed
            abort = Girts.girts(origNcoef, Matrix.transpose(rMat), leadDim, 1, b, origNcoef, 2, index, b, 0, 1, girtsOut, 1);

            if (abort) {
               System.out.println(this + "LinearRegression.CoefficientsNonestimable");
               abort = false;
            }

            // count the estimable coefficients
            index[0] = 0;
            // A diagonal <= 0 marks a coefficient as non-estimable. Its entry in b is zeroed so it
            // adds nothing to the leverage, and index[0] counts the remaining coefficients as the
            // divisor in Cook's distance.
            for (int j = 0; j < origNcoef; j++) {
               if (rMat[j][j] <= 0.0) {
                  b[j] = 0.0;
               } else {
                  index[0]++;
               }
            }

            // leverage of the case
            double sum = weight * BLAS.dot(origNcoef, b, 0, b, 0);

            // A leverage within ten machine epsilons below 1 is snapped to 1, and one more than
            // about a thousand epsilons above 1 is also reported. At exactly 1 the ratios below
            // would divide by 1 - h = 0, so they are skipped.
            if (!Double.isNaN(dd) && sum > 0.9999999999999978) {
               if (sum > 1.000000000000222) {
                  Object[] arguments = {sum};
                  System.out.println(this + "LinearRegression.LeverageTooHigh" + arguments);
               }
               sum = 1.0;
            }

            diag4[3] = sum;

            if (!Double.isNaN(dd) && df != 0. && weight != 0. && sum != 1.0) {
               double extra = 1.0 - sum;
               // onew = (1 - h) / w, so dd * dd / onew = w * e^2 / (1 - h).
               double onew = extra / weight;
               double mse = sse / df;

               if (mse != 0.0 && onew != 0.0) {
                  // standardized residual
                  diag4[4] = c1div(dd, Math.sqrt(mse * onew));

                  // Cook's distance
                  if (index[0] == 0) {
                     diag4[6] = Double.NaN;
                  } else {
                     // Cook's distance is w * e^2 * h / (p * (1 - h)^2 * mse), with p the count of
                     // estimable coefficients.
                     diag4[6] = c1div(dd * dd * weight * sum / index[0], mse * extra * extra);
                  }

                  // With one error degree of freedom, deleting the case leaves none, so the
                  // jackknife residual and DFFITS stay NaN and are counted as bad.
                  if (df == 1.) {
                     ibad[0]++;
                  } else {
                     // mean square error with the case deleted
                     double se = (sse - dd * dd / onew) / (df - 1.0);
                     // usule is the sum with the case's term added, and it is used only as a scale
                     // for the tolerance below. For example, with sse 12, df 6, e 2, h 0.5 and w
                     // 1, the standardized residual is 2, se = (12 - 8) / 5 = 0.8, and the
                     // jackknife residual is 2 / sqrt(0.4) ≈ 3.16.
                     double usule = (sse + dd * dd / onew) / (df - 1.0);

                     // A deleted mean square under ten machine epsilons times usule is rounding
                     // noise and is set to 0. A value below -100 times that tolerance is reported
                     // first.
                     if (se < 2.220446049250313e-15 * usule) {
                        if (se < -2.220446049250313e-13 * usule) {
                           Object[] arguments = {se};
                           System.out.println(this + "LinearRegression.DeletedResidualMean" + arguments);
                        }
                        se = 0.;
                     }
                     // jackknife residual and DFFITS
                     diag4[5] = c1div(dd, Math.sqrt(se * onew));
                     diag4[7] = c1div(dd * Math.sqrt(weight * sum), Math.sqrt(se) * extra);
                  }
               }
            } else {
               ibad[0]++;
            }
         }
      }
      return abort;
   }

   /**
    * Calculates and returns the rank.
    *
    * @return The rank
    */
   public int getRank() {

      int ntrue = matrixR.length - 1;
      double epsilon = 1.0E-13;

      int rank = 0;
      double r_infinity_norm = matrixR[0][0];
      for (int i = 1; i < ntrue; i++) {
         r_infinity_norm = Math.max(r_infinity_norm, Math.abs(matrixR[i][i]));
      }

      // A diagonal below 1e-13 times the largest |diagonal| counts as zero; with a largest
      // diagonal of 1e4 the tolerance is 1e-9. ntrue leaves out the scratch row.
      double small_tol = epsilon * r_infinity_norm;

      for (int i = 0; i < ntrue; i++) {
         if (Math.abs(matrixR[i][i]) > small_tol) {
            rank++;
         }
      }
      return rank;
   }

   /**
    * Rotates the weighted row [x, y] into the R matrix.
    */
   private synchronized void updateMatrix(double[] x, double y, double weight) {

      // updating matrix with [x,y]
      if (weight == 1.0) {
         if (hasIntercept) {
            matrixR[nVariables][0] = 1.0;
            for (int i = 1; i < nVariables; i++) {
               matrixR[nVariables][i] = x[i - 1];
            }
            matrixR[nVariables][nVariables] = y;
         } else {
            for (int i = 0; i < nVariables; i++) {
               matrixR[nVariables][i] = x[i];
            }
            matrixR[nVariables][nVariables] = y;
         }
      } else {
         // The row is scaled by sqrt(weight) so that its square adds weight * x * x^T to R^T R; a
         // weight of 4 doubles the row. Weights must be >= 0, because Math.sqrt of a negative
         // number gives NaN.
         weight = Math.sqrt(weight);
         if (hasIntercept) {
            matrixR[nVariables][0] = weight;
            for (int i = 1; i < nVariables; i++) {
               matrixR[nVariables][i] = weight * x[i - 1];
            }
            matrixR[nVariables][nVariables] = weight * y;
         } else {
            for (int i = 0; i < nVariables; i++) {
               matrixR[nVariables][i] = weight * x[i];
            }
            matrixR[nVariables][nVariables] = weight * y;
         }
      }

      /* row i is the target,
         row nVariables the rotation row. */
      for (int i = 0; i < nVariables + 1; i++) {
         drotg(matrixR[i][i], matrixR[nVariables][i]);
         double[] r1 = matrixR[i];
         double[] r2 = matrixR[nVariables];
         for (int j = 0; j < nVariables + 1; j++) {
            double temp = rotC * r1[j] + rotS * r2[j];
            r2[j] = -rotS * r1[j] + rotC * r2[j];
            r1[j] = temp;
         }
         // A rotation can leave a negative diagonal, since r takes the sign of the larger of its
         // two inputs. The row is negated from the diagonal onward so every diagonal stays
         // nonnegative. The test is written as !(>= 0) so that a NaN diagonal is negated too.
         // getRank seeds its norm with the unsigned matrixR[0][0], and r2tin treats a diagonal <=
         // 0 as non-estimable, so both rely on this.
         if (!(matrixR[i][i] >= 0)) {
            for (int j = i; j < nVariables + 1; j++) {
               matrixR[i][j] = -matrixR[i][j];
            }
         }
      } // end loop over variables

   }

   /**
    * Solves the Least Squares problem.
    *
    * @return double[ncoef] coefficients.
    */
   private synchronized double[] solve() {

      double[] b = new double[nVariables];
      for (int i = 0; i < nVariables; i++) {
         b[i] = matrixR[i][nVariables];
      }

      int rank = getRank();

      // Rank deficiency is only reported; a solution is still returned.
      if (rank < nVariables) {
         Object[] arguments = {rank};
         System.out.println(this + "LinearRegression.NotFullRank" + arguments);
      }

      // getRank's tolerance: a diagonal at or below it marks a dependent column
      double tol = 0.0;
      for (int i = 0; i < nVariables; i++) {
         tol = Math.max(tol, 1.0E-13 * Math.abs(matrixR[i][i]));
      }

      // back substitution with R; the components of dependent columns are set to zero
      for (int i = nVariables - 1; i >= 0; i--) {
         if (Math.abs(matrixR[i][i]) <= tol) {
            b[i] = 0.0;
         } else {
            double sum = 0.0;
            for (int k = i + 1; k < nVariables; k++) {
               sum += matrixR[i][k] * b[k];
            }
            b[i] = (b[i] - sum) / matrixR[i][i];
         }
      }
      return b;
   }

   /**
    * Constructs the Givens rotation (rotC, rotS) that zeroes b against a.
    */
   private synchronized void drotg(double a, double b) {
      double r;
      // r = ±sqrt(a^2 + b^2) is formed by scaling by the larger magnitude, so the squares cannot
      // overflow. For a = 3, b = 4 the else branch gives u = 8, v = 0.375, r = 8 * sqrt(0.390625)
      // = 5, rotS = 0.8 and rotC = 0.6.
      if (Math.abs(a) > Math.abs(b)) {
         double u = a + a;
         double v = b / u;
         r = u * Math.sqrt(0.25 + v * v);
         rotC = a / r;
         rotS = v * (rotC + rotC);
      } else if (b == 0.0) {
         rotC = 1.0;
         rotS = 0.0;
      } else {
         double u = b + b;
         double v = a / u;
         r = u * Math.sqrt(0.25 + v * v);
         rotS = b / r;
         rotC = v * (rotS + rotS);
      }
   }

   /**
    * returns an instance of the CoefficientTTests class that is a representation of the
    * coefficient t-tests.
    */
   public CoefficientTTests getCoefficientTTests() {
      return new CoefficientTTests();
   }

   /**
    * returns an instance of CaseStatistics with given xrow
    * @param x
    * @param y
    */
   public CaseStatistics getCaseStatistics(double[] x, double y) {
      return new CaseStatistics(x, y);
   }

   /**
    * returns an instance of CaseStatistics with given xrow and weight
    * @param x
    * @param y
    * @param weight
    */
   public CaseStatistics getCaseStatistics(double[] x, double y, double weight) {
      return new CaseStatistics(x, y, weight);
   }

   /**
    * returns an instance of CaseStatistics with given xrow and num of future
    * @param x
    * @param y
    * @param conpred
    */
   public CaseStatistics getCaseStatistics(double[] x, double y, int conpred) {
      return new CaseStatistics(x, y, conpred);
   }

   /**
    * returns an instance of CaseStatistics with given xrow, weight and num of future
    * @param x
    * @param y
    * @param weight
    * @param conpred
    */
   public CaseStatistics getCaseStatistics(double[] x, double y, double weight, int conpred) {
      return new CaseStatistics(x, y, weight, conpred);
   }

   /**
    * Computes a / b without overflow: NaN for NaN input or 0 / 0,
    * a signed infinity on overflow and 0 on underflow.
    */
   private double c1div(double a, double b) {
      double R;

      if (Double.isNaN(a) || Double.isNaN(b)) {
         R = Double.NaN;
      } else if (Math.abs(b) <= 1.0) {
         // denominator <= 1.0 may overflow
         if (Math.abs(a) >= Double.MAX_VALUE * Math.abs(b)) {
            if (a == 0.0) {
               R = Double.NaN;
            } else if (b>=0) {
               if (a>=0) {
                  R = Double.POSITIVE_INFINITY;
               } else {
                  R = Double.NEGATIVE_INFINITY;
               }
            } else {
               if (a>=0) {
                  R = Double.NEGATIVE_INFINITY;
               } else {
                  R = Double.POSITIVE_INFINITY;
               }
            }
         } else {
            R = a / b;
         }
      } else {
         // 2.2250738585072014E-308 is Double.MIN_NORMAL; a quotient that would fall below it is
         // returned as 0.
         if (Math.abs(a) < Double.MIN_NORMAL * Math.abs(b)) {
            R = 0.0;
         } else {
            R = a / b;
         }
      }
      return R;
   }

}
