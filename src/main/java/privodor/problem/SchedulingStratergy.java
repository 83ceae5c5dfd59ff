package privodor.problem;

/**
 * How a component's sojourn time on a host is scheduled: FIXED counts the computations of all
 * components on the host.
 */
public enum SchedulingStratergy {
	FIXED
}
