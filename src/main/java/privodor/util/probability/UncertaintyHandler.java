package privodor.util.probability;

import privodor.problem.RobustnessMeasure;

import java.io.Serializable;

/**
 * Monte Carlo settings and run counting for evaluators subject to uncertainty. The settings are
 * shared by all handlers, so a change through instance() reaches every evaluator's own handler;
 * only the run counter belongs to each handler.
 */
public class UncertaintyHandler implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final UncertaintyHandler m_Instance = new UncertaintyHandler();

	private static MCStopCriteria e_MCStopCriteria = MCStopCriteria.FIXED_RUNS;
	private static int i_MCRuns = 100;
	private static int i_MCEpochSize = 10;
	private static double d_MCErrorTh = 0.01;
	private static RobustnessMeasure e_RobustnessMeasure = RobustnessMeasure.NON_PARAMETRIC;
	private static double d_RobustnessConfidance = 0.95;

	/** Counts the runs; made on the first reset, since a MonteCarlo builds a handler itself. */
	private transient MonteCarlo m_MonteCarlo;

	public static UncertaintyHandler instance() {
		return m_Instance;
	}

	public void ResetRuns() {
		if (m_MonteCarlo == null)
			m_MonteCarlo = new MonteCarlo();
		m_MonteCarlo.ResetRuns();
	}

	/** Counts one run per call; call ResetRuns first. */
	public boolean hasMoreRuns(MyStatistics oStat) {
		return m_MonteCarlo.hasMoreRuns(oStat);
	}

	public double getEstimate(MyStatistics oStat) {
		return oStat.getEstimate();
	}

	public MCStopCriteria getMCStopCriteria() {
		return e_MCStopCriteria;
	}

	public int getMCRuns() {
		return i_MCRuns;
	}

	public void setMCRuns(int iRuns) {
		i_MCRuns = iRuns;
	}

	public int getMCEpochSize() {
		return i_MCEpochSize;
	}

	public double getMCErrorTh() {
		return d_MCErrorTh;
	}

	public RobustnessMeasure getRobustnessMeasure() {
		return e_RobustnessMeasure;
	}

	public double getRobustnessConfidance() {
		return d_RobustnessConfidance;
	}
}
