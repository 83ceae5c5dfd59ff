/*
 * Runs the deployment ant colony with a single pheromone map and a fitness comparator. Each new
 * ant solution is checked against the archive and may raise the recorded attribute maxima before
 * it gets its fitness. Whenever a maximum rises, every population member's fitness is recomputed.
 * Reinforcement deposits on map 0 through two randomly chosen population members.
 */
package privodor.problem.deployment.algorithm.aco;

import privodor.algorithm.aco.ACO;
import privodor.algorithm.aco.Ant;
import privodor.algorithm.aco.PheromoneMap;
import privodor.conf.Conf;
import privodor.evaluation.Attribute;
import privodor.solution.Architecture;
import privodor.solution.FitnessComparator;

import java.util.List;
import java.util.Random;

public class DepFitnessACO extends ACO {

    @Override
    protected void ReinitLocalObjects() {
        arr_PhMap[0].reset();
    }

    protected void ProcessNewSolution(Ant oAnt) {
        //Update Arcive
        checkDominance(oAnt.m_Memory);
        //Update Max 
        List<Attribute> lstAttributes = oAnt.m_Memory.getAttributeList();
        for (int j = 0; j < lstAttributes.size(); j++) {
            Attribute oAtt = lstAttributes.get(j);
            // A rise in a maximum triggers a full population recalculation, which can happen once
            // per attribute for the same ant.
            if (updateMaxAttributeValues(oAtt, j)) {
                //Re assess solutions
                ReCalculateBatchFitness();
            }
        }
        calculateFitness(oAnt.m_Memory);
    }
    
    private void ReCalculateBatchFitness(){
        for(int i=0;i<population.size();i++){
            Architecture oArch = population.get(i);
            calculateFitness(oArch);
        }
    }

    public Ant CreateAnt(int iAnt) {
        return new DepFitnessAnt(this, iAnt, i_Ants);
    }

    public void CreateObjects() {
        arr_PhMap[0] = new PheromoneMap(i_Comps, i_ECUs);
        arr_Comparator[0] = new FitnessComparator(); 
        
    }

    @Override
    protected void CallUpdateTrack() {
        Random rnd = Conf.instance().random;
        if (population.size() >= 1) {
            for (int iupdates = 0; iupdates < 2; iupdates++) {//two random solutions from the population.
                int iIndex = rnd.nextInt(population.size());
                // Picks are made with replacement, so one member can be reinforced twice. Each
                // member's user data must hold its Ant.
                Ant oAnt = (Ant) population.get(iIndex).m_UserData;
                oAnt.UpdateTrack(0, 10);//Make update with a large quantity.
            }
        }
    }
}
