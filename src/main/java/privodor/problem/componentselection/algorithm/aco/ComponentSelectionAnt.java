/*
 * Builds one candidate component selection per ant for ant colony optimisation. Travel walks the
 * components in index order and picks an option for each with decideOption, which blends the
 * pheromone maps using the ant's weights. It repairs invalid picks and evaporates pheromone on
 * every option it keeps. UpdateTrack then deposits pheromone along the finished selection, and it
 * and toString read the same m_Memory that Travel filled.
 */
package privodor.problem.componentselection.algorithm.aco;

import privodor.algorithm.Stats;
import privodor.algorithm.aco.ACO;
import privodor.algorithm.aco.Ant;
import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.componentselection.solution.ComponentSelectionSolution;

import java.util.LinkedList;
import java.util.Random;

public class ComponentSelectionAnt extends Ant {

    public LinkedList<Integer> m_CompsToAllocate;
    protected Component      m_StartPoint;

    public ComponentSelectionAnt (ACO oAlgo, int iIndex) {
        m_Algo = oAlgo;
        m_Memory = new ComponentSelectionSolution(m_Algo.getProblem());
        m_CompsToAllocate = new LinkedList<Integer>();
        
        int iArrSize = (m_Algo.getPheromoneMapsCount() > 1 ? m_Algo.getPheromoneMapsCount() : 2 );

        ad_Weights = new double[iArrSize];
        // Ants are split into one block per pheromone map, and an ant in block p leans toward map
        // p by iTick steps of dMid/iSteps. Example: batch 10 with two maps gives dMid 0.5 and
        // iSteps 5, so ant 7 has iPriority 1, iTick 2 and weights 0.3 and 0.7. The batch size must
        // be at least the map count, or iSteps is zero and the modulo throws ArithmeticException.
        double dMid = 1.0 / m_Algo.getPheromoneMapsCount();
        int iSteps = (int) ((double) m_Algo.getBatchSize() /
                            m_Algo.getPheromoneMapsCount());
        int iPriority = (int) (iIndex /((double) m_Algo.getBatchSize() /
                                       m_Algo.getPheromoneMapsCount()));

        int iTick = iIndex % iSteps;
        for (int i = 0; i < m_Algo.getPheromoneMapsCount(); i++) {
            if (i == iPriority)
                ad_Weights[i] = dMid + iTick * (dMid / iSteps);
            else
                ad_Weights[i] = dMid - iTick * (dMid / iSteps);
        }
    }
    
    public ComponentSelectionAnt (ComponentSelectionSolution oCA, ACO algorithm, int iIndex, int iMax) {
        m_Algo = algorithm;
        m_Memory = oCA;
        m_CompsToAllocate = new LinkedList<Integer>();
        // Needs at least two evaluators. The first two weights split by iIndex/iMax, so 3 of 10
        // gives 0.3 and 0.7, and any others stay zero.
        ad_Weights = new double[Conf.instance().getNEvaluators()];
        ad_Weights[0] = ((double)iIndex/(double)iMax);
        ad_Weights[1] = (1.0- ad_Weights[0]);
    }

    @Override
    public boolean Travel() {
        m_Memory.reset();
        Random rnd = Conf.instance().random;
        for (int iCompIndex = 0; iCompIndex < m_Algo.getProblem().getComponentCount(); iCompIndex ++) {

            int iOption = decideOption (iCompIndex);
            ComponentSelectionSolution mySelections = (ComponentSelectionSolution) m_Memory;
            mySelections.changeSelection(iCompIndex, iOption);

            // The partial solution is validated after each choice. On failure, every option is
            // tried once from a random start, wrapping to zero, so four options starting at 2 try
            // 2, 3, 0, 1. If none passes, Travel returns false.
            if (!m_Algo.getProblem().validate(m_Memory)) {
                iOption = rnd.nextInt (mySelections.getNOptions(iCompIndex));
                boolean bSuccess = false;
                for (int iTry = 0; iTry < mySelections.getNOptions(iCompIndex); iTry ++) {
                    mySelections.changeSelection(iCompIndex, iOption);
                    if (m_Algo.getProblem().validate(m_Memory)) {
                        bSuccess = true;
                        break;
                    } else {
                        iOption ++;
                        iOption = (iOption == mySelections.getNOptions(iCompIndex) ? 0 : iOption);
                        Stats.instance().l_CntRndD++;
                    }
                    
                }
                if (!bSuccess)
                    return false;           
            }
            
            // Local update: the kept option, which may be the repaired one, is evaporated in every
            // map.
            for (int iAtt = 0; iAtt < m_Algo.getPheromoneMapsCount(); iAtt++) {
                double dPM = m_Algo.getPheromoneValue(iAtt, iCompIndex, iOption);
                dPM = m_Algo.evaporatePheromone(dPM);
                m_Algo.setPheromeneValue(iAtt, iCompIndex, iOption, dPM);
            }

        }
        
        return true;
    }
    
    /**
     * Weights each option's pheromone across the maps and keeps running totals. A total under
     * 0.0001 gives a uniform pick. Otherwise, with probability getThPheormone the strongest option
     * wins, the first on ties. Failing that, a roulette draw returns the first option whose total
     * reaches a point in [0, total); for example, values 1, 3, 2 give totals 1, 4, 6, and a draw
     * of 3.5 yields option 1.
     */
    private int decideOption(int iCompIndex) {
        LinkedList<Double> lstCum = new LinkedList<Double>();
        double dTot = 0.0;
        double dMax = 0.0;
        int iMaxIndex = 0;
        ComponentSelectionSolution mySelections = (ComponentSelectionSolution)m_Memory;
        for (int iOption = 0; iOption < mySelections.getNOptions(iCompIndex); iOption++) {
            
            double dF = 0.0;
            for (int iAttr = 0; iAttr < m_Algo.getPheromoneMapsCount(); iAttr++)
                dF += (m_Algo.getPheromoneValue(iAttr, iCompIndex, iOption) * ad_Weights[iAttr]);
            
            dTot += dF;
            if (dF > dMax) {
                dMax = dF;
                iMaxIndex = iOption;
            }
            
            lstCum.add(dTot);
        }
            
        Random rnd = Conf.instance().random;
        if (dTot < 0.0001) {
            Stats.instance().l_CntRndD++;
            return rnd.nextInt (mySelections.getNOptions(iCompIndex));
        }

        double dQ = rnd.nextDouble();
        if (dQ <= m_Algo.getThPheormone()) {
            Stats.instance().l_CntMPU++;
            return iMaxIndex;
        }

        double dTh = (rnd.nextDouble() * dTot);
        int iOptionIndex = 0;
        while (lstCum.get(iOptionIndex) < dTh) iOptionIndex++;
        Stats.instance().l_CntPPU++;
        return iOptionIndex;
        
        
    }

    /**
     * Deposits only in map iAtt and only at each component's selected option, replacing that value
     * with calculateNewPheromone of the old value and iQuantity.
     */
    @Override
    public void UpdateTrack(int iAtt, int iQuantity) {
        for (int i = 0; i < m_Algo.getProblem().getComponentCount(); i++){
            LinkedList<Double> lstRow = m_Algo.getPheromoneMap(iAtt).GetRow(i);
            int j = ((ComponentSelectionSolution) m_Memory).getCurrentSelection(i);
            double dPmOld = lstRow.get(j);
            double dPm = m_Algo.calculateNewPheromone(dPmOld,iQuantity);
            m_Algo.setPheromeneValue (iAtt, i, j, dPm);
        }
    }

    @Override
    public String toString() {
        return m_Memory.toString();
    }

}
