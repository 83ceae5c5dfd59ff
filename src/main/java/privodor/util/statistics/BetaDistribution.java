/*
 * Evaluates the density, cumulative probability and quantiles of a beta distribution by delegating
 * to commons-math3. It prints itself as "Beta,p,q", which getBufString returns for problem files.
 * inverse rejects probabilities outside [0,1] before the library sees them.
 */
package privodor.util.statistics;

/**
 * Beta distribution with shape parameters p (alpha) and q (beta); the numerics are done by
 * commons-math3.
 */
public class BetaDistribution extends ProbabilityDistribution {
	private static final long serialVersionUID = 1L;

	private org.apache.commons.math3.distribution.BetaDistribution m_Beta;

	public BetaDistribution(double dP, double dQ) {
		s_Name = PD_BETA;
		// dP and dQ become alpha and beta, which getDegreesOfFreedomP and getDegreesOfFreedomQ
		// read back.
		m_Beta = new org.apache.commons.math3.distribution.BetaDistribution(null, dP, dQ);
	}

	public double getDegreesOfFreedomP() {
		return m_Beta.getAlpha();
	}

	public double getDegreesOfFreedomQ() {
		return m_Beta.getBeta();
	}

	@Override
	public double probability(double dX) {
		return m_Beta.density(dX);
	}

	@Override
	public double cumulative(double dX) {
		return m_Beta.cumulativeProbability(dX);
	}

	@Override
	public double inverse(double dProbability) {
		checkRange(dProbability);
		return m_Beta.inverseCumulativeProbability(dProbability);
	}

	@Override
	public String toString() {
		return PD_BETA + "," + m_Beta.getAlpha() + "," + m_Beta.getBeta();
	}
}
