/*
 * Sorts one-dimensional patterns by their numeric names. classify runs k-means from nClasses
 * random starting centres and writes the final assignment into the membership. cluster and
 * dynamicCluster then scan the sorted order for the split with the lowest size-weighted
 * classEntropy of those membership labels and store that pattern's name as a cut point, so the
 * labels must be set before a cut is searched.
 */
package privodor.algorithm.learning;

import privodor.algorithm.learning.utils.Vector;
import privodor.conf.Conf;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class EntropyKMeansClustering extends GenericClustering {

    private LinkedList<Double> cutPoints;

    public EntropyKMeansClustering() {
    }

    public void initialise(int iClasses, int iClusters, List<Double> values, List<Double> names) {
        super.initialise(iClasses, iClusters, values, names);
        // cluster() looks for a cut along the parameter values (the names), so the patterns are
        // put in that order.
        Arrays.sort(patterns, Comparator.comparingDouble((Vector p) -> Double.parseDouble(p.getName())));
        cutPoints = new LinkedList<Double>();
    }

    public double[] getCutPoint() {

        double[] cPoints = new double[cutPoints.size()];

        for (int i = 0; i < cutPoints.size(); i++) {
            cPoints[i] = cutPoints.get(i);
        }

        return cPoints;
    }

    public void cluster() {
        int i;
        // minEntropy starts at 100; if no split scores lower, the cut stays at the first pattern's
        // name.
        double totalEntropy = 0, minEntropy = 100;
        double ce1, ce2;
        // Each call appends an entry, but the search below overwrites only index 0.
        cutPoints.add(Double.parseDouble(patterns[0].getName()));

        int pLength = patterns.length;

        // Splits start at i = 2; for 10 patterns and i = 4 the score is 0.4 × entropy of patterns
        // 0–3 plus 0.6 × entropy of patterns 4–9.
        for (i = 2; i < pLength; i++) {
            ce1 = (double) i / pLength * classEntropy(0, i);
            ce2 = (double) (pLength - i) / pLength * classEntropy(i, pLength);
            totalEntropy = ce1 + ce2;

            if (totalEntropy < minEntropy) {
                minEntropy = totalEntropy;
                cutPoints.set(0, Double.parseDouble(patterns[i].getName()));
            }
        }
    }

    public void dynamicCluster() {
        int i;
        double totalEntropy = 0, minEntropy = 100;
        double ce1, ce2;
        int cIndex = 0;
        cutPoints.add(Double.parseDouble(patterns[cIndex].getName()));

        int pLength = patterns.length;

        // One pass for each cut point held; the passes end once cIndex is past the last one.
        while (cIndex < cutPoints.size()) {
            for (i = 2; i < pLength; i++) {
                ce1 = (double) i / pLength * classEntropy(0, i);
                ce2 = (double) (pLength - i) / pLength * classEntropy(i, pLength);
                totalEntropy = ce1 + ce2;

                if (totalEntropy < minEntropy) {
                    minEntropy = totalEntropy;
                    cutPoints.set(cIndex, Double.parseDouble(patterns[i].getName()));
                }
            }
            cIndex++;
        }
    }

    public void classify() {

        // Starting centres are random patterns drawn with replacement, so two classes can begin at
        // the same pattern.
        Random r = Conf.instance().random;
        Vector[] newZ = new Vector[nClasses];
        for (int i = 0; i < nClasses; i++) {
            newZ[i] = patterns[r.nextInt(patterns.length)];
        }
        Vector[] oldZ = new Vector[nClasses];
        while (true) {

            System.arraycopy(newZ, 0, oldZ, 0, nClasses);
            int[] clusterIndices = new int[patterns.length];
            int i;
            for (i = 0; i < patterns.length; i++) {
                try {
                    clusterIndices[i] = patterns[i].getNearestPointIndex(newZ);
                } catch (java.lang.Exception ex) {
                    System.out.println(ex.toString() + clusterIndices[i] + patterns[i].toString() + newZ);
                }
            }

            mm.moveAllPatterns(clusterIndices);
            for (int j = 0; j < nClasses; j++) {

                Vector[] vec = getPatternsWithIndexes(mm.getPatternIndicesForCluster(j));
                if (vec != null && vec.length > 0) {
                    newZ[j] = calculateCenter(vec);
                }

            }

            // There is no iteration cap: the loop ends only when every centre equals, by
            // element-wise Vector.equals, the centre it had at the start of the pass.
            if (Arrays.equals(newZ, oldZ)) {
                break;
            }

        }
    }

    /**
     * Averages component-wise: the first vector is cloned, the others are added to it, and each
     * component is divided by the count, so (1, 2) and (3, 4) give (2, 3); at least one vector is
     * required and all must share its length.
     */
    public Vector calculateCenter(Vector... vectors) {
        Vector center = vectors[0].clone();
        for (int i = 1; i < vectors.length; i++) {
            if (vectors[i].getValues().length != center.getValues().length) {
                throw new IllegalArgumentException("vector " + i + "'s dimension is not compatible with first vector!");
            }
            for (int j = 0; j < center.getValues().length; j++) {
                center.getValues()[j] += vectors[i].getValues()[j];
            }
        }
        for (int i = 0; i < center.getValues().length; i++) {
            center.getValues()[i] = center.getValues()[i] / vectors.length;
        }
        return center;
    }
}
