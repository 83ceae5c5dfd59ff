package privodor.util.statistics;

/**
 * Gamma distribution with the given shape and scale 1, so its mean is the shape; the numerics are
 * done by commons-math3.
 */
public class GammaDistribution extends ProbabilityDistribution {
	private static final long serialVersionUID = 1L;

	private org.apache.commons.math3.distribution.GammaDistribution m_Gamma;

	public GammaDistribution(double dShape) {
		s_Name = PD_GAMMA;
		m_Gamma = new org.apache.commons.math3.distribution.GammaDistribution(null, dShape, 1.0);
	}

	@Override
	public double probability(double dX) {
		return m_Gamma.density(dX);
	}

	@Override
	public double cumulative(double dX) {
		return m_Gamma.cumulativeProbability(dX);
	}

	@Override
	public double inverse(double dProbability) {
		checkRange(dProbability);
		return m_Gamma.inverseCumulativeProbability(dProbability);
	}

	@Override
	public String toString() {
		return PD_GAMMA + "," + m_Gamma.getShape();
	}
}
