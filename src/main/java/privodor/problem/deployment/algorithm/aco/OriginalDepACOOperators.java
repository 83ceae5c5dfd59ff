/*
 * Adapts the generic ACO to deployments: canOperateOn decides which solution class these operators
 * accept, CreateAnt builds a deployment ant from the given index and the algorithm's batch size,
 * and createPheromoneMap sizes the map from the problem's component and host counts.
 */
package privodor.problem.deployment.algorithm.aco;

import privodor.algorithm.aco.ACO;
import privodor.algorithm.aco.ACOOperators;
import privodor.algorithm.aco.Ant;
import privodor.algorithm.aco.PheromoneMap;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.deployment.solution.OriginalDeploymentSolution;

/**
 * ACO operators for deployments: deployment ants and one components by hosts pheromone map per
 * attribute.
 */
public class OriginalDepACOOperators extends ACOOperators {

    @Override
    public Ant CreateAnt(ACO algorithm, int iAnt) {
        return new DeploymentAnt(algorithm, iAnt, algorithm.getBatchSize());
    }

    @Override
    public PheromoneMap createPheromoneMap(EmbeddedSystemProblem problem) {
        return new PheromoneMap(problem.getComponentCount(), problem.getECUCount());
    }

    @Override
    public boolean canOperateOn(Class<?> solRepClass) {
        // Exact class match, so subclasses of OriginalDeploymentSolution are rejected.
        return solRepClass.equals(OriginalDeploymentSolution.class);
    }
}
