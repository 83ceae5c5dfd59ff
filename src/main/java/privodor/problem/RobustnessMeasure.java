package privodor.problem;

/**
 * How the robustness of an objective is estimated from its Monte Carlo samples.
 */
public enum RobustnessMeasure {
	NON_PARAMETRIC, NORMAL_ESTIMATE, RMS_VALUE
}
