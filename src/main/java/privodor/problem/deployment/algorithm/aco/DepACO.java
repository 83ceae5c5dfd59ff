package privodor.problem.deployment.algorithm.aco;

import privodor.algorithm.aco.ACO;
import privodor.algorithm.aco.Ant;
import privodor.algorithm.aco.PheromoneMap;
import privodor.conf.Conf;
import privodor.solution.ArchitectureComparator;

/**
 * Deployment specific ACO, which treats attributes and creates a sepcific ACO to work on it.
 * @see ACO
 */
public class DepACO extends ACO {
	
	public DepACO() {
	}
	
	public Ant CreateAnt(int iAnt) {
		// Each ant receives its own index and the total ant count.
		return new DeploymentAnt(this, iAnt, i_Ants);
	}
        /**
         * Creates one pheromone map and one comparator per evaluator, indexed by attribute, so
         * both arrays must hold at least getNEvaluators() entries.
         */
        public void CreateObjects() {
            int iAttributes = Conf.instance().getNEvaluators();
            for(int i=0;i<iAttributes;i++){
                arr_PhMap[i] = new PheromoneMap(i_Comps, i_ECUs);
                arr_Comparator[i] = new ArchitectureComparator(i);
            }
        }
        
        
}
