/*
 * Adapts the generic ACO to redundancy allocation: canOperateOn accepts only the RedundancyAlloc
 * class, CreateAnt builds a redundancy ant from the index and batch size, and createPheromoneMap
 * sizes the map by component count and the configured maximum redundancy level.
 */
package privodor.problem.redundancy.algorithm.aco;

import privodor.algorithm.aco.ACO;
import privodor.algorithm.aco.ACOOperators;
import privodor.algorithm.aco.Ant;
import privodor.algorithm.aco.PheromoneMap;
import privodor.conf.Conf;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.redundancy.solution.RedundancyAlloc;

/**
 * ACO operators for redundancy allocations: redundancy ants and one components by redundancy
 * levels pheromone map per attribute.
 */
public class RAACOOperators extends ACOOperators {

    @Override
    public Ant CreateAnt(ACO algorithm, int iAnt) {
        return new RedundancyAnt(algorithm, iAnt, algorithm.getBatchSize());
    }

    @Override
    public PheromoneMap createPheromoneMap(EmbeddedSystemProblem problem) {
        // The level count comes from the global configuration rather than from the problem.
        return new PheromoneMap(problem.getComponentCount(), Conf.instance().getMaxRedundancyLevel());
    }

    @Override
    public boolean canOperateOn(Class<?> solRepClass) {
        return solRepClass.equals(RedundancyAlloc.class);
    }
}
