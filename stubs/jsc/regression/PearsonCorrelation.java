/*
 * Stand-in for jsc.regression.PearsonCorrelation of JSC (Java Statistical Classes), which is not
 * available from a package registry. Only the members privodor calls are here; the least squares
 * fit is done by commons-math3's SimpleRegression.
 */
package jsc.regression;

import jsc.datastructures.PairedData;

import org.apache.commons.math3.stat.regression.RegressionResults;
import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Least squares line y = A + B x through paired data.
 */
public class PearsonCorrelation {
	private final double a;
	private final double b;

	/**
	 * @throws org.apache.commons.math3.exception.NoDataException with fewer than three pairs
	 */
	public PearsonCorrelation(PairedData data) {
		SimpleRegression regression = new SimpleRegression();
		double[] x = data.getX();
		double[] y = data.getY();
		for (int i = 0; i < x.length; i++)
			regression.addData(x[i], y[i]);
		RegressionResults results = regression.regress();
		a = results.getParameterEstimate(0);
		b = results.getParameterEstimate(1);
	}

	/** @return the intercept */
	public double getA() {
		return a;
	}

	/** @return the slope */
	public double getB() {
		return b;
	}
}
