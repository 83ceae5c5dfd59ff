package privodor.util.statistics;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.solvers.UnivariateSolverUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.TreeMap;

import privodor.util.CommonFormats;

/**
 * Base of the probability distributions. The PD_* names are the first cell of a distribution in
 * a problem file ("Normal,0.5,0.01"), and getBufString gives that form back.
 */
public abstract class ProbabilityDistribution implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String PD_NORMAL = "Normal";
	public static final String PD_BETA = "Beta";
	public static final String PD_BETA_SHD = "ShiftedBeta";
	public static final String PD_GAMMA = "Gamma";
	public static final String PD_EXP = "Exp";
	public static final String PD_TRIANGULAR = "Triangular";
	public static final String PD_DISCRETE = "Discrete";

	/** Formats numbers for display only (toString); getBufString writes them in full. */
	protected static final DecimalFormat df = CommonFormats.shortDecimal;

	protected String s_Name;

	/** Density of the variable at dX. */
	public abstract double probability(double dX);

	/** Probability that the variable is at most dX. */
	public abstract double cumulative(double dX);

	/** The x such that cumulative(x) = dProbability. */
	public abstract double inverse(double dProbability);

	public String getName() {
		return s_Name;
	}

	/** Density at iSteps+1 evenly spaced points from dMin to dMax, in ascending x. */
	public Map<Double, Double> getPDF(double dMin, double dMax, int iSteps) {
		Map<Double, Double> mapPDF = new TreeMap<Double, Double>();
		for (int i = 0; i <= iSteps; i++) {
			double dX = dMin + i * (dMax - dMin) / iSteps;
			mapPDF.put(dX, probability(dX));
		}
		return mapPDF;
	}

	/** Cumulative probability at iSteps+1 evenly spaced points from dMin to dMax. */
	public Map<Double, Double> getCDF(double dMin, double dMax, int iSteps) {
		Map<Double, Double> mapCDF = new TreeMap<Double, Double>();
		for (int i = 0; i <= iSteps; i++) {
			double dX = dMin + i * (dMax - dMin) / iSteps;
			mapCDF.put(dX, cumulative(dX));
		}
		return mapCDF;
	}

	/** The form XMLParser.parseProbabilityDistribution reads back: name,p1,p2,... */
	public String getBufString() {
		return toString();
	}

	/** Rejects a probability outside [0,1]. */
	protected void checkRange(double dProbability) {
		if (dProbability < 0.0 || dProbability > 1.0)
			throw new OutOfRangeException("Probability " + dProbability + " is not in [0,1]");
	}

	/**
	 * Solves cumulative(x) = dProbability for x in [dXLo, dXHi] with Brent's method. The bracketing
	 * solver needs no starting point, so dGuess is not used.
	 */
	protected double findRoot(final double dProbability, double dGuess, double dXLo, double dXHi) {
		UnivariateFunction f = new UnivariateFunction() {
			public double value(double dX) {
				return cumulative(dX) - dProbability;
			}
		};
		return UnivariateSolverUtils.solve(f, dXLo, dXHi, 1e-12 * (dXHi - dXLo));
	}
}
