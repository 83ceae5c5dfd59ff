package privodor.util.probability;

/**
 * Selects how MonteCarlo.hasMoreRuns decides when to stop.
 */
public enum MCStopCriteria {
	FIXED_RUNS, //Fixed number of runs
	DYNAMIC; //Estimate number of runs-check after epoch runs if Error EPS<Dynamic_ERR

}
