/*
 * Abstract operator set that ACO uses to build its ants and one pheromone map per evaluator.
 */
package privodor.algorithm.aco;

import privodor.algorithm.Operators;
import privodor.problem.EmbeddedSystemProblem;

public abstract class ACOOperators implements Operators {
  public abstract Ant CreateAnt(ACO algo, int iAnts);
  public abstract PheromoneMap createPheromoneMap(EmbeddedSystemProblem problem);

}
