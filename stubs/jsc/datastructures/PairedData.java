/*
 * Stand-in for jsc.datastructures.PairedData of JSC (Java Statistical Classes), which is not
 * available from a package registry. Only the members privodor calls are here.
 */
package jsc.datastructures;

/**
 * Pairs (x[i], y[i]) of observations.
 */
public class PairedData {
	private final double[] x;
	private final double[] y;

	public PairedData(double[] x, double[] y) {
		this.x = x;
		this.y = y;
	}

	public double[] getX() {
		return x;
	}

	public double[] getY() {
		return y;
	}
}
