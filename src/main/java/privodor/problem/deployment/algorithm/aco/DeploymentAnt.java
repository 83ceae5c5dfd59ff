/*
 * Builds one deployment per trip by walking the components in index order. For each component it
 * picks a host from the weighted pheromone maps and, if the choice breaks the problem's
 * constraints, tries every host in turn. The trip's result lives in m_Memory, which Travel resets
 * first. Each placement evaporates its pheromone cell locally, and UpdateTrack later deposits
 * pheromone along the whole stored deployment.
 */
package privodor.problem.deployment.algorithm.aco;

import privodor.algorithm.Stats;
import privodor.algorithm.aco.ACO;
import privodor.algorithm.aco.Ant;
import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.deployment.solution.DeploymentSolution;
import privodor.problem.deployment.solution.OriginalDeploymentSolution;
import privodor.solution.Architecture;

import java.util.LinkedList;
import java.util.Random;

public class DeploymentAnt extends Ant {

	public LinkedList<Integer> m_CompsToAllocate;
        protected Component m_StartPoint;
	protected int i_ECUs;
	protected int i_Comps;

	public DeploymentAnt(ACO oAlgo, int iIndex, int iMax) {
            m_Algo = oAlgo;
            i_ECUs = m_Algo.getProblem().getECUCount();
            i_Comps = m_Algo.getProblem().getComponentCount();
            m_Memory = new OriginalDeploymentSolution(i_ECUs, i_Comps);
            m_CompsToAllocate = new LinkedList<Integer>();
            // Stochastic choice needs at least two slots. With one evaluator, the loop below gives
            // weight 1 to the first slot and leaves the second at 0.
            int iArrSize = Conf.instance().getNEvaluators() > 1 ? Conf.instance().getNEvaluators() : 2;
            //1. Select weights
            ad_Weights = new double[iArrSize];//this is for stochastic choice needs two values
            
            
            Random rnd = Conf.instance().random;
            double dRemain = 1.0;
            int i = 0;
            // Each weight takes a random fraction of what remains, and the last evaluator gets the
            // rest, so the weights sum to 1. With three evaluators and draws of 0.4 then 0.5, the
            // weights are 0.4, 0.3 and 0.3.
            do {
                if (i == Conf.instance().getNEvaluators() - 1) {
                    ad_Weights[i] = dRemain;
                    break;
                }
                ad_Weights[i] = rnd.nextDouble() * dRemain;
                dRemain -= ad_Weights[i];
                i++;
            } while (i >= 0);
	}
	public DeploymentAnt( Architecture oDep,ACO oAlgo, int iIndex, int iMax) {
            m_Algo = oAlgo;
            i_ECUs = m_Algo.getProblem().getECUCount();
            i_Comps = m_Algo.getProblem().getComponentCount();
            //1. Memory is restored
            m_Memory = oDep;
            //2. Create working memory
            m_CompsToAllocate = new LinkedList<Integer>();
            //3. Select weights, that are fixed now as many as the ant index and max as max ants 
            int iArrSize = Conf.instance().getNEvaluators() > 1 ? Conf.instance().getNEvaluators() : 2;
            ad_Weights = new double[iArrSize];
            // The split comes from the ant's position: ant 3 of 10 gets 0.3 and 0.7. Any further
            // evaluator slots stay 0.
            ad_Weights[0] = (double)iIndex/(double)iMax;
            ad_Weights[1] = 1.0 - ad_Weights[0];
	}

	@Override
	public boolean Travel() {
            ((DeploymentSolution)m_Memory).reset();
            Random rnd = Conf.instance().random;
            for (int iCompIndex = 0; iCompIndex < i_Comps; iCompIndex++) {
                int iHostIndex = DecideHostIndex(iCompIndex);
                ((OriginalDeploymentSolution) m_Memory).set(iCompIndex, iHostIndex);
                //Attempt to repair the solution by trying the hosts one after another
                if (!m_Algo.getProblem().validate(m_Memory)) {
                    // Repair starts at a random host and cycles through all hosts with
                    // wrap-around, keeping the first valid one. With three hosts and a start at 2,
                    // it tries 2, 0, then 1.
                    iHostIndex = rnd.nextInt(i_ECUs);//Random Host Startpoint
                    boolean bSuccess = false;
                    for (int iTry = 0; iTry < i_ECUs; iTry++) {
                        ((OriginalDeploymentSolution) m_Memory).set(iCompIndex, iHostIndex);
                        if (m_Algo.getProblem().validate(m_Memory)) {
                            bSuccess = true;
                            break;
                        } else {
                            iHostIndex++;
                            iHostIndex = iHostIndex == i_ECUs ? 0 : iHostIndex;
                        }
                        // Counts each rejected host during repair.
                        Stats.instance().l_CntRndD++;
                    }
                    if (!bSuccess) {
                        // A component with no valid host ends the trip, and m_Memory keeps the
                        // partial deployment.
                        return false;//No valid results
                    }
                }
                //Local Udpate Pher
                DoLocalPheromoneUpdate(iCompIndex, iHostIndex);
            }
            
            return true;
	}
        
        /**
         * Evaporates the chosen cell in every pheromone map.
         */
        protected void DoLocalPheromoneUpdate(int iCompIndex, int iHostIndex) {
            //Local Update
            for (int iAtt = 0; iAtt < m_Algo.getPheromoneMapsCount(); iAtt++) {
                double dPM = m_Algo.getPheromoneValue(iAtt, iCompIndex, iHostIndex);
                dPM = m_Algo.evaporatePheromone(dPM);
                m_Algo.setPheromeneValue(iAtt, iCompIndex, iHostIndex, dPM);
            }
	}
	
        protected int DecideHostIndex(int iCompIndex){

        LinkedList<Double> lstCum = new LinkedList<Double>();
        double dTot = 0;
        double dMax = 0;
        int iMaxIndex = 0;
        for (int iHostIndex = 0; iHostIndex < i_ECUs; iHostIndex++) {
            double dF = 0;
            for (int iAttr = 0; iAttr < m_Algo.getPheromoneMapsCount(); iAttr++) {
                // A host's desirability is the weighted sum of all maps' pheromone for this
                // component-host pair.
                dF += m_Algo.getPheromoneValue(iAttr, iCompIndex, iHostIndex) * ad_Weights[iAttr];
            }
            //Track Max
            dTot += dF;
            if (dF > dMax) {
                dMax = dF;
                iMaxIndex = iHostIndex;
            }
            lstCum.add(dTot);
        }
        Random rnd = Conf.instance().random;
        // When the total is near zero there is no usable trail, so a host is drawn uniformly.
        if (dTot < 0.0001) {
            Stats.instance().l_CntRndD++;
            return rnd.nextInt(i_ECUs);
        }
        double dQ = rnd.nextDouble();
        // Exploit with probability equal to the threshold; on ties the first maximum wins.
        if (dQ <= m_Algo.getThPheormone()) {//Max Pheormone Update
            Stats.instance().l_CntMPU++;
            return iMaxIndex;
        } else {//Chose on probability
            // Roulette selection: the first host whose cumulative total reaches the random
            // fraction of the total is chosen.
            double dTh = rnd.nextDouble() * dTot;
            int iHostIndex = 0;
            while (lstCum.get(iHostIndex) < dTh) {
                iHostIndex++;
            }
            Stats.instance().l_CntPPU++;
            return iHostIndex;
        }
        
    }
	@Override
	public String toString() {
		return m_Memory.toString();
	}

        @Override
        public void UpdateTrack(int iAtt, int iQuantity) {
            for (int i = 0; i < i_Comps; i++) {
                // For each component, the cell of its assigned host on map iAtt is replaced by
                // calculateNewPheromone of the old value and the quantity.
                LinkedList<Double> lstRow = m_Algo.getPheromoneMap(iAtt).GetRow(i);
                int j = ((DeploymentSolution) m_Memory).getHostIndex(i);
                double dPmOld = lstRow.get(j);
                //Quantity Function
                double dPm = m_Algo.calculateNewPheromone(dPmOld, iQuantity);
                m_Algo.setPheromeneValue(iAtt, i, j, dPm);
            }
        }
	
}
