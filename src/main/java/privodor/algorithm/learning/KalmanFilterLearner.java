package privodor.algorithm.learning;

import privodor.algorithm.learning.utils.Bin;
import privodor.algorithm.learning.utils.BinPerformance;
import privodor.algorithm.learning.utils.Parameter;
import privodor.solution.comparator.GenericComparator;

import java.util.List;

import org.apache.commons.math3.filter.DefaultMeasurementModel;
import org.apache.commons.math3.filter.DefaultProcessModel;
import org.apache.commons.math3.filter.KalmanFilter;
import org.apache.commons.math3.filter.MeasurementModel;
import org.apache.commons.math3.filter.ProcessModel;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.random.JDKRandomGenerator;
import org.apache.commons.math3.random.RandomGenerator;

/**
 * Forecasts each bin's performance with a scalar Kalman filter that has identity transition and
 * measurement. The forecast is stored as the bin's predicted performance.
 */
public class KalmanFilterLearner<T> extends ForecastBasedLearner<T> {

    /**
     * The Kalman filter object.
     */
    private KalmanFilter filter;
    /**
     * The process noise.
     */
    private RealVector pNoise;
    /**
     * The measurement noise.
     */
    private RealVector mNoise;
    /**
     * The state model.
     */
    private RealMatrix A;
    /**
     * The initial state.
     */
    private RealVector x;
    /**
     * The measurement matrix.
     */
    private RealMatrix H;
    /**
     * The process noise driving the update.
     */
    private double processNoise = 1e-5;

    public KalmanFilterLearner() {
    }

    public void initialise(GenericComparator comp, List<Parameter> parameters) {
        super.initialise(comp, parameters);
        // State transition matrix A
        // which is just 1 in the scalar case :
        // x = A * x + w
        A = new Array2DRowRealMatrix(new double[]{1d});

        // No control input model B
        RealMatrix B = null;

        // Initial state estimate; at 0 the simulated state adds next to nothing to the measured
        // average performance below.
        x = new ArrayRealVector(new double[]{0d});

        // Measurement matrix H.

        // Observation = H * x
        H = new Array2DRowRealMatrix(new double[]{1d});

        // Process noise covariance matrix
        RealMatrix Q = new Array2DRowRealMatrix(new double[]{processNoise});

        // Measurement noise covariance matrix, set to zero
        RealMatrix R = new Array2DRowRealMatrix(new double[]{0d});

        // State estimate error covariance matrix
        RealMatrix P0 = new Array2DRowRealMatrix(new double[]{1d});

        ProcessModel pm = new DefaultProcessModel(A, B, Q, x, P0);
        MeasurementModel mm = new DefaultMeasurementModel(H, R);
        filter = new KalmanFilter(pm, mm);

        // Single-entry scratch vectors, overwritten on every step.
        pNoise = new ArrayRealVector(1);
        mNoise = new ArrayRealVector(1);
    }

    @Override
    public void learn(int iCompletedIteration, List<T> pop) {
        for (Parameter param : lstParametersToControl.values()) {
            List<Bin> lstBins = param.getListBins();
            RandomGenerator generator = new JDKRandomGenerator();
            for (int i = 0; i < lstBins.size(); i++) {
                BinPerformance binPerf = lstBins.get(i).getBinPerformance();
                double performance = binPerf.getAveragePerformance(iCompletedIteration);

                // One filter is shared by every bin of every parameter. Each bin's estimate
                // therefore carries state from the bins processed before it, in the map's
                // iteration order.
                filter.predict();

                pNoise.setEntry(0, processNoise * generator.nextGaussian());
                // The simulated state drifts by Gaussian noise scaled by processNoise (1e-5).
                x = ((A.operate(x)).add(pNoise));

                mNoise.setEntry(0, performance);
                // The measurement is the simulated state plus the bin's average performance. With
                // x near 0 and an average of 0.3, z is about 0.3.
                RealVector z = H.operate(x).add(mNoise);
                filter.correct(z);

                // The corrected estimate becomes this bin's prediction for the completed
                // iteration.
                double next = filter.getStateEstimation()[0];
                binPerf.addPredictedPerformance(iCompletedIteration, next);

            }
        }
    }
}
