/*
 * Ranks a population against random target weight vectors, and initialise must run first to fix
 * the objective count and draw the targets. prepare scores each solution against each target by
 * weighted min-max and, while vads is true, by vector-angle-distance scaling. It converts the
 * scores to ranks, sorts each solution's ranks ascending and stores them on the solution, and
 * compare then reads them back.
 */
package privodor.solution.comparator;

import privodor.conf.Conf;
import privodor.solution.Architecture;

import java.util.List;
import java.util.Properties;

public class MSOPSComparator<T extends Architecture>
extends GenericMOComparator<T> {

    private int targets;
    /**
     * Exponent applied to the cosine in the angle score. With 100, a cosine of 0.99 becomes about
     * 0.366, which inflates the score about 2.7 times.
     */
    private int q = 100;
    private boolean vads = true;
    private double[][] targetVectors;
    private int[][] MSOPSRanks;
    private int nObjectives;

    public MSOPSComparator() {

    }

    public void initialise(Properties props) {
        nObjectives = Conf.instance().getNObj();
        targets = Integer.parseInt(props.getProperty("targets"));
        // Too few targets are raised to the objective count after a console warning: 2 targets
        // with 3 objectives becomes 3.
        if(targets < nObjectives) {
            System.out.println("target should be >=" + nObjectives);
            targets = nObjectives;
        }

        targetVectors = new double[targets][nObjectives];
        for(int i = 0; i < targets; i++) {
            for(int j = 0; j < nObjectives; j++) {
                targetVectors[i][j] = Conf.instance().random.nextDouble();
            }
        }
    }

    @Override
    public void prepare(List<T> population) {
        popSize = population.size();
        if(vads)
            MSOPSRanks = new int[popSize][(2 * targets)];
        else
            MSOPSRanks = new int[popSize][targets];

        double[][] minmaxScores = new double[popSize][targets];
        double[][] vadsScores = new double[popSize][targets];


        for(int i = 0; i < population.size(); i++) {
            Architecture sol = population.get(i);
            for(int j = 0; j < targets; j++) {
                minmaxScores[i][j] = weightedMinMax(sol, targetVectors[j]);
                // Ranks start at 1 and grow by one for each solution that scores strictly lower on
                // the same target.
                MSOPSRanks[i][j] = 1;
                if(vads) {
                    vadsScores[i][j] = vectorAngleDistanceScaling(
                        sol, targetVectors[j]);
                    MSOPSRanks[i][j + targets] = 1;
                }
            }
        }
        int factor = (vads) ? 2 : 1;

        // Each pair is visited once with j > i, and pairs with earlier solutions were counted in
        // earlier outer passes. So row i is final when this inner loop ends and can be sorted
        // here. Scores 0.2, 0.5 and 0.5 give ranks 1, 2 and 2.
        for(int i = 0; i < popSize; i++) {
            Architecture sol = population.get(i);
            for(int j = i + 1; j < popSize; j++) {
                for(int k = 0; k < targets; k++) {
                    if(minmaxScores[i][k] > minmaxScores[j][k])
                        MSOPSRanks[i][factor * k]++;
                    else if(minmaxScores[i][k] < minmaxScores[j][k])
                        MSOPSRanks[j][factor * k]++;
                    if(vads) {
                        if(vadsScores[i][k] > vadsScores[j][k])
                            MSOPSRanks[i][factor * k + 1]++;
                        else if(vadsScores[i][k] < vadsScores[j][k])
                            MSOPSRanks[j][factor * k + 1]++;
                    }
                }
            }
            // Sorting ascending drops the link between slot and target, so the stored ranks are
            // compared smallest first rather than per target.
            sortRanks(MSOPSRanks[i]);
            int size_f;
            if(vads) size_f = 2 * targets;
            else size_f = targets;
            for(int k = 0; k < size_f; k++) {
                sol.setMSOPSRank(MSOPSRanks[i][k], k, targets);
            }
        }
    }

    /**
     * In-place exchange sort into ascending order, quadratic in the row length of 2 * targets or
     * targets.
     */
    private void sortRanks(int[] solRanks) {
        for(int i = 0; i < solRanks.length; i++) {
            for(int j = i+1; j < solRanks.length; j++) {
                if(solRanks[i] > solRanks[j]) {
                    int temp = solRanks[i];
                    solRanks[i] = solRanks[j];
                    solRanks[j] = temp;
                }
            }
        }
    }

    /**
     * Returns the largest objective-weight product: objectives 2 and 3 with weights 0.5 and 0.1
     * give 1.0. The result never falls below the -1.0 start.
     */
    private double weightedMinMax(Architecture individual, double[] weights) {
        double maxValue = -1.0;
        double actValue;
        for (int i=0; i<nObjectives; i++) {
            actValue = individual.getAttributeValue(i) * weights[i];
            if (actValue > maxValue) {
                maxValue = actValue;
            }
        }
        return maxValue;
    }

    private double vectorAngleDistanceScaling(Architecture sol,
                                              double[] weights){
        double score = 0.0;
        double[] solWeight = new double[nObjectives];
        double weightMagnitude = 0.0;
        double[] solObjectives = new double[nObjectives];
        double objectivesMagnitude = 0.0;

        // The target direction uses inverted weights. Both vectors are normalised, so score
        // becomes their cosine, and the result is the objective magnitude divided by that cosine
        // to the power q.
        for (int i=0; i<nObjectives; i++){
            weightMagnitude += java.lang.Math.pow(1/weights[i],2.0);
            objectivesMagnitude += java.lang.Math.pow(sol.getAttributeValue(i),
                                                      2.0);
        }
        weightMagnitude = java.lang.Math.sqrt(weightMagnitude);
        objectivesMagnitude = java.lang.Math.sqrt(objectivesMagnitude);

        for (int i=0; i<nObjectives; i++){
            solWeight[i] = (1 / weights[i]) / weightMagnitude;
            solObjectives[i] = sol.getAttributeValue(i) / objectivesMagnitude;
            score += solWeight[i] * solObjectives[i];
        }
        score = objectivesMagnitude / java.lang.Math.pow(score, q);
        return score;
    }

    public int compare(T sola, T solb) {

        int target_size;
        if(vads)
            target_size = 2 * targets;
        else
            target_size = targets;

        // The first position where the ranks differ decides: the larger rank returns -1 and sorts
        // ahead, and equal ranks throughout give 0.
        for (int i=0; i< target_size; i++){
            if (sola.getMSOPSRank(i) > solb.getMSOPSRank(i))
                return -1;
            else if (sola.getMSOPSRank(i) < solb.getMSOPSRank(i))
                return 1;
        }
        return 0;
    }


}
