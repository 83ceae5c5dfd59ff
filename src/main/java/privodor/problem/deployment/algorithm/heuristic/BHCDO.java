/*
 * Estimates, for each component and host, how often that placement occurs among the nondominated
 * solutions relative to the whole population, and samples new deployments from those estimates.
 * Each oneIteration first rebuilds the counts and the probability matrix from the previous
 * population and the nondominated set, then clears the population and refills it. createSolution
 * places components in random order by roulette on their matrix row, redrawing until the partial
 * deployment validates, and doExplorationStep crosses each new solution with a random nondominated
 * one. Every new solution is evaluated, added to the population and checked for dominance;
 * subclasses can replace the statistics through initStructures, populateBayesianStructures and
 * createSolution.
 */
package privodor.problem.deployment.algorithm.heuristic;

import privodor.algorithm.Algorithm;
import privodor.algorithm.PopulationGenerator;
import privodor.algorithm.Stats;
import privodor.algorithm.ea.EAOperators;
import privodor.algorithm.ea.EAOperatorsFactory;
import privodor.conf.Conf;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.deployment.solution.DeploymentSolution;
import privodor.problem.deployment.solution.OriginalDeploymentSolution;
import privodor.reporting.HypervolumeDevelopment;
import privodor.solution.Architecture;
import privodor.solution.ConstraintHandling;
import privodor.solution.OutOfOptionsException;
import privodor.solution.Repairable;
import privodor.util.PropertyMap;
import privodor.util.matrix.Matrix;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Description: Implementation of the BHC-DO algorithm.
 *
 */

public class BHCDO extends Algorithm {
    /**
     * Property keys read in initialise; the field values below are the defaults used when a key is
     * absent.
     */
    public static final String PAR_POP_SIZE = "popSize";
    public static final String PAR_EXPLORATION_RATE = "explorationRate";


    protected int populationSize = 100;
    /**
     * Share of each probability row handed to hosts with no elite occurrence, so they keep a
     * chance of being sampled.
     */
    protected double exploraitionRate = 0.1;
    protected Random rnd = Conf.instance().random;

    /**
     * Count arrays indexed [component][host], zeroed and refilled each iteration.
     */
    private int[][] occuranceInEliteSet;
    private int[][] occuranceInTotal;
    /**
     * Row iC holds the sampling weights of component iC over all hosts.
     */
    private Matrix mat_CondProb;

    /**
     * Scratch allocation filled in place by createSolution and copied before it is returned.
     */
    protected OriginalDeploymentSolution currentAllocation;
    
    protected EAOperators operators;

    private static final Log log = LogFactory.getLog(BHCDO.class);

    public void initialise(EmbeddedSystemProblem problem, PropertyMap newParams, Collection<Architecture> partialInitPop, PopulationGenerator oPopGenerator) {
        super.initialise(problem, newParams, partialInitPop, oPopGenerator);

        populationSize = params.get(PAR_POP_SIZE, populationSize);
        exploraitionRate = params.get(PAR_EXPLORATION_RATE, exploraitionRate);
        // Seed solutions are added first, so they are part of the population handed to the
        // generator.
        if(partialInitPop!=null){
        	population.addAll(partialInitPop);
        }
        operators = EAOperatorsFactory.instance().getSuitableOperators(Conf.instance().getSolutionRepresentation());
        population = popGenerator.generatePopulation(population, populationSize, problem, ConstraintHandling.REPAIR);
        currentAllocation = new OriginalDeploymentSolution(i_ECUs, i_Comps);
        // The structures must exist before the first iteration. Evaluating here gives the first
        // oneIteration a nondominated set to learn from.
        initStructures();
        evaluatePopulation();
        printCurrentNondominatedSolutions("Intial");
    }

    protected void initStructures() {
        occuranceInEliteSet = new int[i_Comps][i_ECUs];
        occuranceInTotal = new int[i_Comps][i_ECUs];
        mat_CondProb = new Matrix(i_Comps, i_ECUs, 0.0);
    }

    public void oneIteration() {
        // Must run before clear, because the counts come from the previous population.
        populateBayesianStructures();
        population.clear();

        //Start Modelling & Sampling Phase.
        while (population.size() < populationSize) {
            try {
                DeploymentSolution deployment = createSolution();
                processNewSolution(deployment);

                //Exploration also modifies population.
                doExplorationStep(deployment);

            } catch (OutOfOptionsException ex) {
                if(log.isDebugEnabled())
                    log.debug(m_Watch.GetElapsed() + "No Allocation could be found " + ex.toString());
                //otherwise just continue the loop.
            }
        }

        double hv = computeBalancedHypervolume(nondominatedSolutions);
        HypervolumeDevelopment.getInstance().addHypervolumeForIteration(hv, getNumberEvaluations());

        // Debug output only when the evaluation counter is an exact multiple of 1000.
        if (log.isDebugEnabled() && (Stats.instance().getEvaluationCounter() % 1000 == 0)) {
            log.debug(m_Watch.GetElapsed() + ": Itr: " + (currIteration + 1) + " Evals=" + Stats.instance().getEvaluationCounter());
            printCurrentNondominatedSolutions("Iteration :" + (currIteration + 1));
        }

        incrementIteration();
    }

    protected void doExplorationStep(DeploymentSolution newSolution) {
        //Re-combine the new solution with one non-dominated solution
        Architecture parent1 = newSolution;
        // Needs at least one nondominated solution, because Random.nextInt throws on a zero bound.
        Architecture parent2 = nondominatedSolutions.get(rnd.nextInt(nondominatedSolutions.size()));

        //Check if we can create children and store the new children in the population
        try {
            Architecture[] children = operators.singlePointCrossover(parent1,parent2, problem);
            
            for (int i = 0; i < children.length; i++) {
            	// Each child is validated. Under REPAIR an infeasible child is repaired and
            	// flagged feasible; otherwise its constraint violation is recorded before it is
            	// added.
            	children[i].setFeasible(problem.validate(children[i]));
				if(!children[i].isFeasible()){
					if(constraintHandling == ConstraintHandling.REPAIR){
						((Repairable)children[i]).attemptRepair(problem);
						children[i].setFeasible(true);
					}
					else{
						children[i].setConstraintViolation(problem);
					}
				}
			}

            // Only the first two children are kept.
            processNewSolution(children[0]);
            processNewSolution(children[1]);
        } catch (OutOfOptionsException ex) {
            if(log.isDebugEnabled())
                log.debug(m_Watch.GetElapsed() + "Exploration step failed. " + ex.toString());
        }
    }

    /**
     * Attributes must be evaluated before checkDominance compares them.
     */
    protected void processNewSolution(Architecture newArch) {
        problem.evaluateAttributes(newArch);
        population.add(newArch);
        checkDominance(newArch);
    }

    protected void evaluatePopulation() {
        for (Architecture arch : population) {
            problem.evaluateAttributes(arch);
            checkDominance(arch);
        }
    }

    /**
     * Places components one at a time in random order. If the drawn host makes the partial
     * deployment fail validation, the host is redrawn; after more than 100 redraws for one
     * component the whole sample is abandoned with OutOfOptionsException.
     */
    protected DeploymentSolution createSolution() throws OutOfOptionsException {

        List<Integer> lstCompsToAllocate = new LinkedList<Integer>();

        //Ensure clean solution sheet.
        for (int i = 0; i < i_Comps; i++) {
            lstCompsToAllocate.add(i);
            // A value of -1 marks a component as not yet placed, so hosts from the previous sample
            // never linger in the partial deployment.
            currentAllocation.set(i, -1);
        }
        
        
        //Allocate all the components.
        while (lstCompsToAllocate.size() > 0) {
            int iCIdx = rnd.nextInt(lstCompsToAllocate.size());
            int iC = lstCompsToAllocate.remove(iCIdx);
            int iAttempts = 0;
            currentAllocation.set(iC, selectHostBayesian(iC));
            while (!problem.validate(currentAllocation)) { 
                currentAllocation.set(iC, selectHostBayesian(iC));
                iAttempts++;
                if (iAttempts > 100) {                	
                    throw new OutOfOptionsException();
                }
            }
        }

        // Returned as a copy so the scratch allocation can be reused on the next call.
        return new OriginalDeploymentSolution(currentAllocation);
    }

    private int selectHostBayesian(int iC) {
        double[] adWeighs = new double[i_ECUs];

         for (int i = 0; i < i_ECUs; i++) {
           adWeighs[i] = mat_CondProb.get(iC,i);
         }

        return doRoulette(adWeighs);
    }

    /**
     * For each component, sets every host's entry to its elite count divided by its total count,
     * then reshapes the row. Hosts with no elite occurrence share explorationRate equally, and the
     * rest are divided by sum/(1 - rate). Example with two hosts, totals {8,2}, elite {4,0} and
     * rate 0.1: the ratios are {0.5,0}, the divisor is 0.5/0.9, and the row becomes {0.9,0.1}.
     */
    protected void populateBayesianStructures() {
        resetCounts();

        for (Architecture arch : population) {
            for (int iC = 0; iC < i_Comps; iC++) {
                int iH = ((DeploymentSolution) arch).getHostIndex(iC);
                occuranceInTotal[iC][iH]++;
            }
        }

        for (Architecture arch : nondominatedSolutions)
        {
            for (int iC = 0; iC < i_Comps; iC++) {
                int iH = ((DeploymentSolution) arch).getHostIndex(iC);
                occuranceInEliteSet[iC][iH]++;
            }
        }

        //Estimate Probabilites and apply preventing degeneration compensation.
        for(int iC = 0; iC<i_Comps; iC++)
            {
                //Compute Sum of conditional probabilities prior normalization.
                double dSumCP = 0;
                //track empty cells in the row.
                int inEmptyCells = 0;
                for(int iH = 0; iH<i_ECUs; iH++)
                {
                    double dE = occuranceInEliteSet[iC][iH];
                    double dT = occuranceInTotal[iC][iH];
                    double dCP = 0;
                    // Hosts never seen in the population get ratio 0 instead of a division by
                    // zero.
                    if(dT>0)
                        dCP = dE/dT;
                    dSumCP += dCP;                    
                    mat_CondProb.set(iC, iH, dCP);
                    if(occuranceInEliteSet[iC][iH] <=0)
                        inEmptyCells++;                    
                }

                ///Normalise row.
                double dRowSum = dSumCP/(1 - exploraitionRate);
                double dCompensation = 0;
                // When no cell is empty there is no compensation and the row sums to 1 - rate.
                // When every cell is empty each host gets rate/i_ECUs. Both are fine, because
                // doRoulette only uses relative weights.
                if(inEmptyCells>0)
                  dCompensation = exploraitionRate/inEmptyCells;
                
                for(int iH = 0; iH<i_ECUs; iH++)
                    {
                        double dCP = mat_CondProb.get(iC, iH);

                        if(occuranceInEliteSet[iC][iH] <=0)
                          dCP = dCompensation;
                        else
                           dCP/=dRowSum;
                        mat_CondProb.set(iC, iH, dCP);                 
                    }
            }
    }

    private void resetCounts() {
        for (int iC = 0; iC < i_Comps; iC++) {
            for (int iH = 0; iH < i_ECUs; iH++) {
                occuranceInEliteSet[iC][iH] = 0;
                occuranceInTotal[iC][iH] = 0;
            }
        }
        mat_CondProb.reInit(0.0);
    }

    /**
     * Picks an index with probability proportional to its weight: it draws a threshold in [0, sum)
     * and walks the running total until the total reaches it. Weights {0.9,0.1} with a draw of
     * 0.95 reach index 1; all-zero weights give threshold 0 and return index 0.
     */
    protected int doRoulette(double[] arrWeights) {
        //Get the total sum of weights.
        double dSum = 0;

        for (int i = 0; i < arrWeights.length; i++) {
            dSum += arrWeights[i];
        }

        //Find threshold.
        double dTh = rnd.nextDouble() * dSum;
        int iIndex = 0;
        double dCum = arrWeights[iIndex];

        while (dCum < dTh) {
            iIndex++;
            dCum += arrWeights[iIndex];
        }

        return iIndex;
    }
}
