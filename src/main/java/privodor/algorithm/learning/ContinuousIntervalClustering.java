/*
 * Assigns each pattern, in stored order, to a run of consecutive cluster indices starting at 0,
 * then hands the whole index array to the membership in one moveAllPatterns call; classify is not
 * supported.
 */
package privodor.algorithm.learning;

public class ContinuousIntervalClustering extends GenericClustering {

    public void cluster() {

        int i;
        nClusters = 0;
        int[] clusterIndices = new int[patterns.length];
        clusterIndices[0] = nClusters;
        for (i = 1; i < patterns.length - 1; i++) {
            // Only interior patterns can open a run; the first and last share the run around them.
            if (patterns[i].euclideanNorm(patterns[i - 1]) > patterns[i].euclideanNorm(patterns[i + 1])
                    && !patterns[i].getName().equals(patterns[i - 1].getName())) {
                nClusters++;
            }
            clusterIndices[i] = nClusters;
        }
        clusterIndices[patterns.length - 1] = nClusters;
        mm.moveAllPatterns(clusterIndices);
    }

    public void classify() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
