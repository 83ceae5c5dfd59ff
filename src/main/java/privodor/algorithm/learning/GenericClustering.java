/*
 * Holds the patterns and membership shared by the clustering subclasses. The patterns are
 * one-dimensional Vectors, each named after its matching entry in names, and initialise builds
 * them from value and name lists or arrays. The membership then records a cluster index per
 * pattern, which toString, getPatternsWithIndexes and classEntropy read.
 */
package privodor.algorithm.learning;

import privodor.algorithm.learning.utils.Membership;
import privodor.algorithm.learning.utils.Vector;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericClustering {

    protected Vector[] patterns;

    protected Membership mm;

    protected int nClusters;

    protected int nClasses;

    protected final String clusteringType = "";

    public GenericClustering() {
    }

    /**
     * This constructor sizes the membership with nClusters; the initialise overloads pass only the
     * pattern count.
     */
    public GenericClustering(int iClasses, int iClusters, Vector... patts) {
        this.nClasses = iClasses;
        this.nClusters = iClusters;
        patterns = patts;
        mm = new Membership(patterns.length, nClusters);
    }

    public void initialise(int iClasses, int iClusters, List<Double> values, List<Double> names) {
        nClusters = iClusters;
        nClasses = iClasses;
        initialise(values, names);
    }

    /**
     * Pairs values and names by position, so names needs at least as many entries as values; a
     * pattern's name is the Double's toString, for example 2.0 for a name of 2.
     */
    public void initialise(List<Double> values, List<Double> names) {
        List<Vector> observationList = new ArrayList<Vector>();
        for (int i = 0; i < values.size(); i++) {
            observationList.add(new Vector((names.get(i)).toString(), new double[]{values.get(i).doubleValue()}));

        }
        patterns = new Vector[observationList.size()];
        for (int i = 0; i < observationList.size(); i++) {
            patterns[i] = observationList.get(i);
        }

        mm = new Membership(patterns.length);
    }

    public void initialise(double[] values, double[] names) {
        List<Vector> observationList = new ArrayList<Vector>();
        for (int i = 0; i < values.length; i++) {
            observationList.add(new Vector(String.valueOf(names[i]), new double[]{values[i]}));

        }
        patterns = new Vector[observationList.size()];
        for (int i = 0; i < observationList.size(); i++) {
            patterns[i] = observationList.get(i);
        }

        mm = new Membership(patterns.length);
    }

    public abstract void cluster();

    public abstract void classify();

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder("");
        sb.append("pattern \t\t cluster\n");

        int[] clusters = mm.getClusters();

        for (int i = 0; i < patterns.length; i++) {

            sb.append(patterns[i]).append("\t")
                    .append(clusters[i]).append("\n");

        }
        return sb.toString();
    }

    public Membership getMembershipMatrix() {
        return mm;
    }

    /**
     * Returns the stored pattern objects themselves, in the order given by indexes.
     */
    protected Vector[] getPatternsWithIndexes(List<Integer> indexes) {

        Vector[] newPatterns = new Vector[indexes.size()];

        for (int i = 0; i < newPatterns.length; i++) {

            newPatterns[i] = patterns[indexes.get(i)];

        }
        return newPatterns;
    }

    /**
     * Counts membership labels over [a, b) as class indices, so each label must be below nClasses.
     * The divisor is b − a + 1, so labels 0, 0, 1, 1 with a = 0 and b = 4 give −2 × 0.4 × ln 0.4 ≈
     * 0.733.
     */
    public double classEntropy(int a, int b) {
        double entropy = 0;

        int[] ces = new int[nClasses];
        int clLength = b - a + 1;

        for (int i = a; i < b; i++) {
            ces[mm.getClusters()[i]]++;
        }

        for (int i = 0; i < nClasses; i++) {

            if (ces[i] > 0) {
                entropy += (double) ces[i] / clLength * Math.log((double) ces[i] / clLength);
            }
        }
        return -entropy;
    }
}
