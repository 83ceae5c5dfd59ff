package privodor.algorithm.ea;

import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Crowding distance calculation.
 */
public abstract class CrowdingUtils
{
  /**
   * This comparator allows comparing the solutions on the basis
   * of their crowding distances. If first solution has greater crowding
   * distance than the second, then the first is regarded to have smaller
   * rank and sorted to be earlier during sorting of arrays.
   */
  public static final Comparator<Architecture> CROWDING_DISTANCE_COMPARATOR = new Comparator<Architecture>()
      {
        // Descending by crowding distance, so infinite-distance solutions sort first.
        public int compare(Architecture o1, Architecture o2)
        {
          double c1 = o1.getCrowdingDistance();
          double c2 = o2.getCrowdingDistance();
          if (c1 > c2)
            return -1;
          else if (c1 < c2)
            return +1;
          else
            return 0;
        }};

  /**
   * Calculate crowding distances for a set of architectures.
   * @param front Local population of architectures.
   * @param frontStart First index to be considered.
   * @param frontEnd Last index to be considered.
   * @param context Problem context.
   */
  public static void assignCrowdingDistance(List<Architecture> front, int frontStart, int frontEnd,
    EmbeddedSystemProblem context)
  {
    // TODO: Crowding distances of duplicate solutions in the population
    // should be made infinity. Otherwise the oscillation phenomenon is too
    // easy. At the same time, for faster duplicate check, it should be done
    // in a separate method in the Architecture class.


    int frontSize = frontEnd - frontStart + 1;

    // Helper comparator for sorting objectives.
    ObjectiveDistanceComparator objDistComparator = new ObjectiveDistanceComparator(0);

    // Handle frontsize <= 2 with special cases
    if (frontSize <= 2)
    {
      // Fronts of one or two get infinite distance without reading objectives. An empty range
      // still reads front.get(frontStart).
      front.get(frontStart).setCrowdingDistance(Double.POSITIVE_INFINITY);
      if (frontSize == 2)
        front.get(frontEnd).setCrowdingDistance(Double.POSITIVE_INFINITY);
      return;
    }

    // Number of objectives
    int nObjectives = front.get(frontStart).getAttributeList().size();

    // Make objective-sorted copies of front
    Architecture[][] frontByObjective = new Architecture[nObjectives][frontSize];
    // Row 0 receives the range and zeroed distances. Later rows are copied from it after it is
    // sorted.
    int i = 0;
    for (int fi = frontStart; fi <= frontEnd; fi++)
    {
      frontByObjective[0][i] = front.get(fi);
      frontByObjective[0][i].setCrowdingDistance(0.0);
      i++;
    }

    // For each objective
    for (int obj = 0; obj < nObjectives; obj++)
    {
      // Start from a copy of the list sorted by the first objective.
      if (obj > 0)
        System.arraycopy(frontByObjective[0], 0, frontByObjective[obj], 0, frontSize);

      // Sort the instances in frontByObjective[obj]
      objDistComparator.setCurrObjective(obj);
      // Ascending by this objective. The sort is stable, so ties keep the order copied from row 0.
      Arrays.sort(frontByObjective[obj], objDistComparator);

      // Infinite crowding distances for boundary solutions
      frontByObjective[obj][0].setCrowdingDistance(Double.POSITIVE_INFINITY);
      // Boundaries are marked before any increments, so a solution that is extreme in any
      // objective stays infinite.
      frontByObjective[obj][frontSize - 1].setCrowdingDistance(Double.POSITIVE_INFINITY);
    }

    // Calculate crowding distance contributions one objective at a time.
    int lastI = frontSize - 1;
    // Each interior solution adds (next - prev) / range per objective, then the sum is divided by
    // nObjectives. Values 0, 2, 10 give the middle 10/10 = 1.0; over two objectives that
    // contributes 0.5. A zero range is skipped to avoid dividing by zero.
    for (int obj = 0; obj < nObjectives; obj++)
    {
      // Range between the extreme ends of the sorted list for this objective.
      double objRange = frontByObjective[obj][lastI].getAttributeValue(obj) -
                        frontByObjective[obj][0].getAttributeValue(obj);

      // Do not modify CDs if objective has no range.
      if (objRange == 0.0)
        continue;

      // Increment CDs for each objective point, except for the boundary
      // solutions which retain its CDs == INFINITY.
      for (int j = 1; j < lastI; j++)
        if (frontByObjective[obj][j].getCrowdingDistance() != Double.POSITIVE_INFINITY)
          frontByObjective[obj][j].incrementCrowdingDistance(
            (frontByObjective[obj][j+1].getAttributeValue(obj) -
             frontByObjective[obj][j-1].getAttributeValue(obj))/objRange);
    }

    // Average the distances over the number of objectives.
    for (Architecture sol: frontByObjective[0])
      if (sol.getCrowdingDistance() != Double.POSITIVE_INFINITY)
        sol.setCrowdingDistance(sol.getCrowdingDistance()/nObjectives);
  }

  public static void assignCrowdingDistanceAndSort(List<Architecture> front, EmbeddedSystemProblem context)
  {
    // An empty list gives frontEnd -1 and fails at front.get(0). The list is reordered in place.
    assignCrowdingDistance(front, 0, front.size()-1, context);
    Collections.sort(front, CROWDING_DISTANCE_COMPARATOR);
  }

  //===================================================
  //---------------------------------------------------
  //              STATIC NESTED CLASSES
  //---------------------------------------------------
  //===================================================

  /**
   * Comparison of objective values for calculation of crowding distance.
   */
  public static class ObjectiveDistanceComparator implements Comparator<Architecture>
  {
    /** Objective index to use for comparison. */
    private int currObjective = 0;

    public ObjectiveDistanceComparator(int currObjective)
    {
      setCurrObjective(currObjective);
    }

    public int getCurrObjective()
    {
      return currObjective;
    }

    public void setCurrObjective(int currObjective)
    {
      this.currObjective = currObjective;
    }

    /**
     * Ascending by currObjective. The setter makes one instance reusable across objectives, but
     * not across concurrent sorts.
     */
    public int compare(Architecture o1, Architecture o2)
    {
      double obj1 = o1.getAttributeValue(currObjective);
      double obj2 = o2.getAttributeValue(currObjective);
      if (obj1 < obj2)
        return -1;
      else if (obj1 > obj2)
        return 1;
      else
        return 0;
    }
  }
}
