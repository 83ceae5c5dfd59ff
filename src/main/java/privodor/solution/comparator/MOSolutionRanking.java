/*
 * Stores one integer rank per objective, with the count fixed at construction, and averages them.
 */
package privodor.solution.comparator;

public class MOSolutionRanking {

    private int[] objectiveRankings;

    public MOSolutionRanking(int obj) {
        objectiveRankings = new int[obj];
    }

    public int getRankingForObjective(int obj) {
        return objectiveRankings[obj];
    }

    public void setRankingForObjective(int obj, int value) {
        objectiveRankings[obj] = value;
    }

    /**
     * Sums the ranks and divides by their count: ranks 1, 2 and 6 give 3.0. With zero objectives,
     * 0.0/0 yields NaN.
     */
    public double getAverageRanking() {
        double d = 0.0;
        for(int i = 0; i < objectiveRankings.length; i++)
            d += objectiveRankings[i];
        d /= objectiveRankings.length;
        return d;
    }

}
