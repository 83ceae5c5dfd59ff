/*
 * Evaluates the density, cumulative probability and quantiles of an exponential distribution
 * through commons-math3, and prints itself as "Exp,mean" for problem files.
 */
package privodor.util.statistics;

/**
 * Exponential distribution given by its mean (not its rate): "Exp,0.2" has mean 0.2. The
 * numerics are done by commons-math3.
 */
public class ExponentialDistribution extends ProbabilityDistribution {
	private static final long serialVersionUID = 1L;

	private org.apache.commons.math3.distribution.ExponentialDistribution m_Exp;

	public ExponentialDistribution(double dMean) {
		s_Name = PD_EXP;
		m_Exp = new org.apache.commons.math3.distribution.ExponentialDistribution(null, dMean);
	}

	public double getMean() {
		return m_Exp.getMean();
	}

	@Override
	public double probability(double dX) {
		// The density is 0 for negative dX.
		return m_Exp.density(dX);
	}

	@Override
	public double cumulative(double dX) {
		return m_Exp.cumulativeProbability(dX);
	}

	@Override
	public double inverse(double dProbability) {
		checkRange(dProbability);
		// For example, inverse(0.5) is the median, mean times ln 2, so about 0.139 for mean 0.2.
		return m_Exp.inverseCumulativeProbability(dProbability);
	}

	@Override
	public String toString() {
		return PD_EXP + "," + m_Exp.getMean();
	}
}
