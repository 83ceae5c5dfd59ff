/*
 * Replaces the fixed probability matrix with conditioning on choices already made. Each iteration
 * copies the host vectors of the population and of the nondominated set into int arrays. While
 * sampling, after a component is placed, both sets are narrowed to vectors that put it on the same
 * host, so later components are weighed only by allocations that agree with the partial
 * deployment. Random ordering, redraw limits and exploration are inherited from the superclass.
 */
package privodor.problem.deployment.algorithm.heuristic;

import privodor.problem.deployment.solution.DeploymentSolution;
import privodor.problem.deployment.solution.OriginalDeploymentSolution;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the BHC-DO algorithm enchanced by restriction.
 *
 */
public class BHCDO2 extends BHCDO {

    private static final Log log = LogFactory.getLog(BHCDO2.class);
    /**
     * Host vectors of the nondominated solutions and of the population, rebuilt in
     * populateBayesianStructures.
     */
    private List<int[]> localEliteSet;
    private List<int[]> localTotalSet;

    @Override
    protected void initStructures() {
        localEliteSet = new LinkedList<int[]>();
        localTotalSet = new LinkedList<int[]>();
        currentAllocation = new OriginalDeploymentSolution(i_ECUs, i_Comps);
    }
    
    @Override
    protected void populateBayesianStructures()
    {        
       localEliteSet.clear();
      
       for(Architecture arch:nondominatedSolutions)
       {         
          // Host indices are copied into plain arrays so filtering never touches the solutions
          // themselves.
          int[] arrArc = new int[i_Comps];
          DeploymentSolution dep = (DeploymentSolution)arch;
          for (int iC = 0; iC < i_Comps; iC++) {             
              arrArc[iC]=dep.getHostIndex(iC);
           }         
          localEliteSet.add(arrArc);
       }              
       
       localTotalSet.clear();
       for(Architecture arch:population)
       {         
          int[] arrArc = new int[i_Comps];
          DeploymentSolution dep = (DeploymentSolution)arch;
          for (int iC = 0; iC < i_Comps; iC++) {             
              arrArc[iC]=dep.getHostIndex(iC);
           }         
          localTotalSet.add(arrArc);
       }                 
    }
    
    /**
     * Returns a new list of the vectors that place component iC on host iH; the source list itself
     * is not modified.
     */
    private List<int[]> filterAllocations(List<int[]> sourceList, int iC, int iH)
    {
        List<int[]> tempList = new LinkedList<int[]>();
        for(int[] arr:sourceList)
        {
            if(arr[iC] == iH)
                tempList.add(arr);
        }

        return tempList;
    }
    
    /**
     * Counts, per host, how many vectors put component iC there; every stored host index must lie
     * in 0..i_ECUs-1.
     */
    private int[] getHostCounts(List<int[]> lstDep, int iC)
    {
      int[] arrCounts = new int[i_ECUs];

      for(int iH = 0; iH < i_ECUs; iH++)
            arrCounts[iH]=0;

       for(int[] arrDep:lstDep){
            arrCounts[arrDep[iC]]++;
        }
        return arrCounts;
    }    
         
    @Override
    protected DeploymentSolution createSolution() throws OutOfOptionsException {

        // Working copies that shrink as components are placed, while the stored sets stay whole
        // for the next sample.
        List<int[]> currentEliteSet = new LinkedList<int[]>();
        currentEliteSet.addAll(localEliteSet);
        List<int[]> currentTotalSet = new LinkedList<int[]>();
        currentTotalSet.addAll(localTotalSet);
        List<Integer> lstCompsToAllocate = new LinkedList<Integer>();

        //Ensure clean solution sheet.
        for (int i = 0; i < i_Comps; i++) {
            lstCompsToAllocate.add(i);
            currentAllocation.set(i, -1);
        }

        //Allocate all the components.
        while (lstCompsToAllocate.size() > 0) {
            int iCIdx = rnd.nextInt(lstCompsToAllocate.size());
            int iC = lstCompsToAllocate.remove(iCIdx);
            int iAttempts = 0;
            currentAllocation.set(iC, selectHostBayesian(iC,currentTotalSet,currentEliteSet));
            while (!problem.validate(currentAllocation)) {
               currentAllocation.set(iC, selectHostBayesian(iC,currentTotalSet,currentEliteSet));
               iAttempts++;
               if (iAttempts > 100) {
                    throw new OutOfOptionsException();
                }
            }

            //No Need to Filter at the last round
            if(lstCompsToAllocate.size()>0){              
              currentTotalSet=filterAllocations(currentTotalSet,iC, currentAllocation.getHostIndex(iC));
              currentEliteSet=filterAllocations(currentEliteSet,iC, currentAllocation.getHostIndex(iC));
            }
        }

        return new OriginalDeploymentSolution(currentAllocation);
    }

    private int selectHostBayesian(int iC, List<int[]> totalSet, List<int[]> eliteSet) {

          double[] adWeighs = computeConditionalProbabilities(iC, totalSet, eliteSet);        
          return doRoulette(adWeighs);
    }

    /**
     * Per host, divides the elite count by the total count for component iC within the filtered
     * sets. Every host then gets an equal compensation share before the row is normalised; hosts
     * absent from the total set get ratio 0.
     */
    private double[] computeConditionalProbabilities(int iC, List<int[]> totalSet, List<int[]> eliteSet)
    {
        //Compute Sum of conditional probabilities prior normalization.
        double dSumCP = 0;
        double[] adCP = new double[i_ECUs];

        int[] arrE = getHostCounts(eliteSet,iC);
        int[] arrT = getHostCounts(totalSet,iC);

        for(int iH = 0; iH<i_ECUs; iH++)
        {
            double dE = arrE[iH];
            double dT = arrT[iH];
            double dCP = 0;
            if(arrT[iH]!=0)
              dCP = dE/dT;

            dSumCP += dCP;
            adCP[iH]=dCP;
        }
        // With no elite allocation left that agrees with the choices so far (an emptied filtered
        // set), every host gets the same weight.
        if(dSumCP == 0)
        {
            Arrays.fill(adCP, 1.0/i_ECUs);
            return adCP;
        }
        ///Compute Possibilities and Normalise
        double dRowSum = dSumCP*(1 + exploraitionRate);
        // Adds dSumCP*rate/i_ECUs to every host. The row then totals dSumCP*(1+rate), so the
        // weights sum to 1. Two hosts with {0.6, 0} and rate 0.1 give {0.9545, 0.0455}.
        double dCompensation = (dSumCP*exploraitionRate)/i_ECUs;
        for(int iH = 0; iH<i_ECUs; iH++)
            {
                double dCP = adCP[iH];
                dCP = (dCP+dCompensation)/dRowSum;
                adCP[iH]=dCP;
            }
        return adCP;

    }

  }
