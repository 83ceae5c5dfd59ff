package privodor.util.statistics;

/**
 * Normal distribution given by its mean and variance; the numerics are done by commons-math3.
 * A variance that is not above 0 (all Monte Carlo samples equal, or -1e-18 from rounding) gives a
 * point mass at the mean.
 */
public class NormalDistribution extends ProbabilityDistribution {
	private static final long serialVersionUID = 1L;

	private double d_Mean, d_Var;
	private org.apache.commons.math3.distribution.NormalDistribution m_Normal;

	public NormalDistribution(double dMean, double dVar) {
		s_Name = PD_NORMAL;
		d_Mean = dMean;
		d_Var = dVar;
		// commons-math3 takes the standard deviation; the null generator saves seeding one
		if (dVar > 0)
			m_Normal = new org.apache.commons.math3.distribution.NormalDistribution(null, dMean, Math.sqrt(dVar));
	}

	public double getMean() {
		return d_Mean;
	}

	@Override
	public double probability(double dX) {
		if (m_Normal == null)
			return (dX == d_Mean) ? Double.POSITIVE_INFINITY : 0.0;
		return m_Normal.density(dX);
	}

	@Override
	public double cumulative(double dX) {
		if (m_Normal == null)
			return (dX < d_Mean) ? 0.0 : 1.0;
		return m_Normal.cumulativeProbability(dX);
	}

	@Override
	public double inverse(double dProbability) {
		checkRange(dProbability);
		if (m_Normal == null)
			return d_Mean;
		return m_Normal.inverseCumulativeProbability(dProbability);
	}

	@Override
	public String toString() {
		return PD_NORMAL + "," + d_Mean + "," + d_Var;
	}
}
