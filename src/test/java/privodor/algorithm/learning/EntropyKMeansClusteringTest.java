package privodor.algorithm.learning;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EntropyKMeansClusteringTest {

	/**
	 * parameter values 1 to 9 labelled 0,0,0,1,0,0,0,0,1: the cut that leaves the least entropy puts
	 * the last value alone on the right, whether found in one pass or in the passes of dynamicCluster
	 */
	@Test(timeout = 10000)
	public void cutWeighsTheLastPatternToo() {
		List<Double> values = Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0);
		for (boolean dynamic : new boolean[] { false, true }) {
			EntropyKMeansClustering clustering = new EntropyKMeansClustering();
			clustering.initialise(2, 2, values, values);
			clustering.getMembershipMatrix().moveAllPatterns(new int[] { 0, 0, 0, 1, 0, 0, 0, 0, 1 });
			if (dynamic)
				clustering.dynamicCluster();
			else
				clustering.cluster();
			assertEquals(9.0, clustering.getCutPoint()[0], 0);
		}
	}
}
