package privodor.problem.redundancy.algorithm.aco;

import privodor.algorithm.aco.ACO;
import privodor.algorithm.aco.Ant;
import privodor.algorithm.aco.PheromoneMap;
import privodor.conf.Conf;
import privodor.solution.ArchitectureComparator;

/**
 * ACO implementation for the redundancy allocation
 * problem. The pheromone map is n x k with n = number of components
 * and k= number of redundancy levels.
 *
 */
public class RedundancyACO extends ACO{

    

    
    
    
    @Override
    public Ant CreateAnt(int index){
        // Each ant receives the colony size as iMax, which only the two-argument weight
        // constructor uses.
        return new RedundancyAnt(this,index,i_Ants);
    }

    @Override
    public void CreateObjects() {
        // One pheromone map and one comparator per evaluator, each sized components by redundancy
        // levels, so later code can index them by attribute.
        int iAttributes = Conf.instance().getNEvaluators();
        for (int i=0;i<iAttributes;i++){
            arr_PhMap[i] = new PheromoneMap(i_Comps, Conf.instance().getMaxRedundancyLevel());
            arr_Comparator[i] = new ArchitectureComparator(i);
                 
        }
    }
    
}
