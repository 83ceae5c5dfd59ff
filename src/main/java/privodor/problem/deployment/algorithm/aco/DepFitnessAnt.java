/*
 * Ant for the fitness-based colony that reads and evaporates only pheromone map 0 and ignores the
 * per-attribute weights. Trip construction and repair come from DeploymentAnt.
 */
package privodor.problem.deployment.algorithm.aco;

import privodor.algorithm.Stats;
import privodor.algorithm.aco.ACO;
import privodor.conf.Conf;
import privodor.solution.Architecture;

import java.util.LinkedList;
import java.util.Random;

public class DepFitnessAnt extends DeploymentAnt{

    public DepFitnessAnt(ACO oAlgo, int iIndex, int iMax) {
        super(oAlgo, iIndex, iMax);
    }
    public DepFitnessAnt( Architecture oDep, ACO oAlgo, int iIndex, int iMax) {
        super(oDep, oAlgo, iIndex, iMax);
    }

    @Override
    protected void DoLocalPheromoneUpdate(int iCompIndex, int iHostIndex) {
        //Local update on the single pheromone map
        int iAtt = 0;
        // Evaporates only the chosen component-host cell of map 0.
        double dPM = m_Algo.getPheromoneValue(iAtt, iCompIndex, iHostIndex);
        dPM = m_Algo.evaporatePheromone(dPM);
        m_Algo.setPheromeneValue(iAtt, iCompIndex, iHostIndex, dPM);
    }
    
    @Override
    protected int DecideHostIndex(int iCompIndex){

        LinkedList<Double> lstCum = new LinkedList<Double>();
        double dTot = 0;
        double dMax = 0;
        int iMaxIndex = 0;
        for (int iHostIndex = 0; iHostIndex < i_ECUs; iHostIndex++) {
            double dF = m_Algo.getPheromoneValue(0, iCompIndex, iHostIndex);
            dTot += dF;
            if (dF > dMax) {
                dMax = dF;
                iMaxIndex = iHostIndex;
            }
            lstCum.add(dTot);
        }
        Random rnd = Conf.instance().random;
        // When all hosts together hold almost no pheromone, a host is chosen uniformly at random.
        if (dTot < 0.0001) {
            Stats.instance().l_CntRndD++;
            return rnd.nextInt(i_ECUs);
        }
        double dQ = rnd.nextDouble();
        // With probability equal to the threshold, the host with the most pheromone is taken; on
        // ties the lowest index wins, because the comparison is strict.
        if (dQ <= m_Algo.getThPheormone()) {//Max Pheormone Update
            Stats.instance().l_CntMPU++;
            return iMaxIndex;
        } else {//Chose on probability
            // Roulette over cumulative sums: pheromones 1 and 3 give totals 1 and 4, so a draw of
            // 2.5 passes the first entry and picks host 1.
            double dTh = rnd.nextDouble() * dTot;
            int iHostIndex = 0;
            while (lstCum.get(iHostIndex) < dTh) {
                iHostIndex++;
            }
            Stats.instance().l_CntPPU++;
            return iHostIndex;
        }
        
    }
}
