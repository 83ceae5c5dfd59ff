/*
 * Builds one candidate redundancy allocation per ant for the ACO search. Travel walks the
 * components in index order and picks a level for each with DecideRAlevelIndex. It repairs an
 * invalid pick by trying the other levels, then lowers the pheromone on each chosen cell in every
 * map. The per-map weights set in the constructor decide how much each objective's pheromone
 * counts in a choice. UpdateTrack reads the levels that Travel wrote into m_Memory, so it belongs
 * after a successful Travel.
 */
package privodor.problem.redundancy.algorithm.aco;

import privodor.algorithm.Stats;
import privodor.algorithm.aco.ACO;
import privodor.algorithm.aco.Ant;
import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.redundancy.solution.RedundancyAlloc;

import java.util.LinkedList;
import java.util.Random;

/**
 * An ant implementation for redundancy allocation
 * problem.
 */
public class RedundancyAnt extends Ant {

    //! Components to add to the allocation
    public LinkedList<Integer> m_CompsToAllocate;
    protected Component m_StartPoint;
    /**
     * Number of redundancy levels from the configuration; levels are indexed 0 to i_MaxRALevel - 1
     * in both the pheromone maps and the allocation.
     */
    private int i_MaxRALevel;

    public RedundancyAnt(ACO oAlgo, int iIndex, int iMax){
        m_Algo = oAlgo;
        i_MaxRALevel = Conf.instance().getMaxRedundancyLevel();
        m_Memory = new RedundancyAlloc(m_Algo.getProblem().getComponentCount(), i_MaxRALevel);
        m_CompsToAllocate = new  LinkedList<Integer>();
        int iArrSize = m_Algo.getPheromoneMapsCount() >1 ? m_Algo.getPheromoneMapsCount() : 2;
        ad_Weights = new double [iArrSize];
        double dMid = 1.0/m_Algo.getPheromoneMapsCount();
        int iSteps = (int) ( (double) m_Algo.getBatchSize()/  m_Algo.getPheromoneMapsCount() );
        // Ants are split into blocks of iSteps, one block per pheromone map; iPriority is the
        // block holding this index and iTick the position inside it. For a batch of 10 and 2 maps,
        // dMid is 0.5 and iSteps is 5; index 7 gives iPriority 1 and iTick 2, so map 1 weighs 0.7
        // and map 0 weighs 0.3.
        int iPriority = (int) ( iIndex / ((double) m_Algo.getBatchSize()/  m_Algo.getPheromoneMapsCount()));
        int iTick = iIndex % iSteps;
        for (int i=0;i< m_Algo.getPheromoneMapsCount();i++){

            if (i==iPriority){
                    ad_Weights[i] = dMid + iTick * (dMid/iSteps);
            }else{
                    ad_Weights[i] = dMid - iTick * (dMid/iSteps);
            }
        }

        

    }

	public RedundancyAnt(RedundancyAlloc oRA, ACO oAlgo, int iIndex, int iMax){
            m_Algo = oAlgo;
            i_MaxRALevel = Conf.instance().getMaxRedundancyLevel();
            m_Memory = oRA;
            m_CompsToAllocate = new  LinkedList<Integer>();
            ad_Weights = new double[Conf.instance().getNEvaluators()];
            // Splits the weight between the first two maps linearly by index, cast to double so
            // the division is not truncated; index 3 of 10 gives 0.3 and 0.7.
            ad_Weights[0] =(double) iIndex / iMax;
            ad_Weights[1] = 1 - ad_Weights[0];
           
        }
    /**
     * Builds a redundancy allocation by choosing a level for every component.
     * If the chosen level is not valid, the remaining levels are tried
     * starting from a random one.
     * @return true if a valid allocation was built, false otherwise
     */
    @Override
    public boolean Travel(){

                // Starts from an empty allocation; validate is then called on the partly built
                // allocation after each component.
                m_Memory.reset ();
                Random rnd = Conf.instance().random;
                for (int iCompIndex=0;iCompIndex<m_Algo.getProblem().getComponentCount();iCompIndex++){
                        int iRALevelIndex = DecideRAlevelIndex(iCompIndex);
                        ((RedundancyAlloc) m_Memory).setRALevel(iCompIndex, iRALevelIndex);
                        if (!m_Algo.getProblem().validate(m_Memory)){
                            // Repair tries every level once, cycling from a random start and
                            // wrapping to 0; with 4 levels, a start of 2 tries 2, 3, 0, 1. If none
                            // passes, the whole ant fails.
                            iRALevelIndex = rnd.nextInt(i_MaxRALevel);
                            boolean bSuccess = false;
                            for (int iTry=0;iTry<i_MaxRALevel;iTry++){
                                ((RedundancyAlloc) m_Memory).setRALevel(iCompIndex, iRALevelIndex);
                                if (m_Algo.getProblem().validate(m_Memory)){
                                    bSuccess=true;
                                    break;
                                }
                                iRALevelIndex++;
                                iRALevelIndex = (iRALevelIndex == i_MaxRALevel) ? 0 : iRALevelIndex;
                                Stats.instance().l_CntRndD++;
                                }
                            if (!bSuccess){
                                    return false;
                                }
                            }

                         //Evaporate all the pheromone
                         for (int iAtt=0;iAtt<m_Algo.getPheromoneMapsCount();iAtt++){
                                // iRALevelIndex holds the level finally kept, so after a repair
                                // the evaporation hits the repaired cell.
                                double dPM= m_Algo.getPheromoneValue(iAtt, iCompIndex, iRALevelIndex);
                                dPM = m_Algo.evaporatePheromone(dPM);
                                m_Algo.setPheromeneValue(iAtt, iCompIndex, iRALevelIndex, dPM);
                         }
                    }

		return true;
	}

        private int DecideRAlevelIndex(int iCompIndex){
            LinkedList<Double> lstCum = new LinkedList<Double>();
            double dTot=0;
            double dMax=0;
            int iMaxIndex=0;

            // Scores each level as the weighted sum of its pheromone over all maps and keeps
            // running totals in lstCum. The strict greater-than keeps the lowest index on ties.
            for (int iRALevelIndex =0;iRALevelIndex<i_MaxRALevel;iRALevelIndex++){
                double dF=0;
               

                 for (int iAttr=0;iAttr< m_Algo.getPheromoneMapsCount();iAttr++){
                	 dF += m_Algo.getPheromoneValue(iAttr, iCompIndex, iRALevelIndex) * ad_Weights[iAttr];
                 }

                 dTot +=dF;
                 if (dF >dMax){
                     dMax = dF;
                     iMaxIndex = iRALevelIndex;
                 }
                 lstCum.add(dTot);


            }

            Random rnd = Conf.instance().random;
            //Hardly any pheromone left, pick randomly
            if (dTot<0.0001){
                Stats.instance().l_CntRndD++;
                return rnd.nextInt(i_MaxRALevel);
            }
            //EPS
            double dQ = rnd.nextDouble();
            // With probability equal to the threshold, takes the best-scoring level outright;
            // otherwise it falls through to roulette selection.
            if (dQ <= m_Algo.getThPheormone()){
                Stats.instance().l_CntMPU++;
                 return iMaxIndex;
            }


            //Picking randomly proportional to its pheorome value
            double dTh = rnd.nextDouble()*dTot;
            // Roulette picks the first level whose running total reaches dTh. Scores 0.2, 0.5, 0.3
            // give totals 0.2, 0.7, 1.0, so dTh = 0.65 picks level 1.
            int iRALevelIndex=0;


            while (lstCum.get(iRALevelIndex)<dTh) iRALevelIndex++;
            Stats.instance().l_CntPPU++;
            return iRALevelIndex;
        }


        /**
         * Reinforces map iAtt along this ant's allocation: for every component, the cell at its
         * chosen level gets the value calculateNewPheromone derives from the old value and
         * iQuantity.
         */
        @Override
        public void UpdateTrack(int iAtt,int iQuantity)
        {
           
            //Update all the components
            for (int i = 0;i<m_Algo.getProblem().getComponentCount();i++){
                LinkedList<Double> lstRow = m_Algo.getPheromoneMap(iAtt).GetRow(i);
                int j= ((RedundancyAlloc)m_Memory).getRALevel(i);
                double dPmOld = lstRow.get(j);
                double dPm = m_Algo.calculateNewPheromone(dPmOld,iQuantity);
                m_Algo.setPheromeneValue(iAtt, i, j, dPm);
            }
        }

    /**
     * Prints out the current RA
     * @return String representation of the RA
     */
    @Override
    public String toString() {
              return m_Memory.toString();

    }

   
 
    
}
