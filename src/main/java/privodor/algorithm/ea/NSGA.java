/*
 * Runs NSGA-II over architectures of an embedded-system problem, keeping the population sorted by
 * front rank and crowding distance between iterations. Each iteration builds a mating pool by
 * tournaments on rank and crowding distance, then evolve appends crossover and mutation children
 * to the population. fastNonDominatedSort then ranks the merged population into fronts and cuts it
 * back to populationSize, and the first front becomes nondominatedSolutions, whose hypervolume is
 * recorded. initialise has to run first, because it sets the pool and tournament sizes and
 * produces the ranks that the first tournament reads.
 */
package privodor.algorithm.ea;

import privodor.algorithm.DefaultPopulationGenerator;
import privodor.algorithm.PopulationGenerator;
import privodor.algorithm.Stats;
import privodor.conf.Conf;
import privodor.evaluation.Attribute;
import privodor.problem.EmbeddedSystemProblem;
import privodor.reporting.HypervolumeDevelopment;
import privodor.solution.Architecture;
import privodor.solution.ConstraintHandling;
import privodor.solution.OutOfOptionsException;
import privodor.solution.Repairable;
import privodor.util.PropertyMap;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An implementation of the NSGAII.
 */
public class NSGA extends EA {

    private static final Log log = LogFactory.getLog(NSGA.class);
    
    /**
     * Key of a fraction of populationSize, not a count: a value of 0.5 with a population of 100
     * gives a pool of 50 parents.
     */
    public static final String PARAM_MATING_POOL_SIZE = "matingPoolSize";
    
    /**
     * Key of the number of distinct candidates drawn per tournament, which can be at most the
     * population size because createMatingPool draws indices without repeats.
     */
    public static final String PARAM_MATING_TOURNAMENT_SIZE = "matingTournamentSize";
    
    /**
     * Parents picked per iteration; the int cast floors, so 0.5 of 101 gives 50.
     */
    protected int matingPoolSize;
    
    private int matingTournamentSize;
    
    /**
     * Pool of parents for crossover and mutation.
     */
    protected List <Architecture> matingPool;   
    

    /**
     * Reused for each rank in fastNonDominatedSort and cleared before each front is extracted.
     */
    private LinkedList <Architecture> currFront = null;
    /**
     * Collects the fronts in rank order until populationSize solutions are held; it becomes the
     * next population.
     */
    private List <Architecture> sortedNondominated = null;
    /**
     * Candidates of the current tournament in draw order, so a winning position in the rank and
     * distance arrays maps back to its solution.
     */
    List <Architecture> lstSelected = null;
    
    /**
     * The four counters are only incremented in evolve; crossoverCounter and mutationCounter count
     * attempts, including those that then fail.
     */
    protected int crossoverFailureCounter = 0;
    protected int mutationFailureCounter = 0;
    protected int mutationCounter = 0;
    protected int crossoverCounter = 0;
    
    /**
     * Every random draw in the tournaments and in evolve comes from this shared generator.
     */
    protected Random rnd = Conf.instance().random;


    /**
     * Default constructor.
     */
    public NSGA () {
        // The working lists are created once here; the methods clear them instead of allocating
        // new ones.
        super();
        matingPool = new LinkedList <Architecture> ();
        currFront = new LinkedList <Architecture> ();
        sortedNondominated = new LinkedList <Architecture> ();
        lstSelected = new LinkedList <Architecture> ();
    }

    
    /** {@inheritDoc} */
    @Override
    public void initialise ( final EmbeddedSystemProblem problem,
            final PropertyMap externalParams,
            final Collection<Architecture> partialInitPop,
            final PopulationGenerator popGenerator) {
        
        // The base setup has to come first, because params and populationSize are read right
        // below.
        super.initialise(problem, externalParams, partialInitPop, popGenerator);
        
        log.info(Conf.instance());
               
        // Gives the same floor-of-fraction sizing as changeParameters.
        matingPoolSize = (int) (params.getDouble(PARAM_MATING_POOL_SIZE) * 
                populationSize);
        
        
        matingTournamentSize = params.getInt(PARAM_MATING_TOURNAMENT_SIZE);
        
        //max sizes
        initialiseZeroArray(populationSize);
        
        nondominatedSolutions.clear();
        
        m_Watch.Reset();
        
        lst_MaxAttribValues.clear();

        
        System.out.println("Size of adopted population "+ (partialInitPop == null? 0 : partialInitPop.size()));
        
        // Ranks and crowding distances have to exist before the first createMatingPool reads them;
        // this call also cuts the population to populationSize.
        fastNonDominatedSort(); 
        UpdateSolutions (population);
        printCurrentNondominatedSolutions("Intial");


        if (log.isDebugEnabled()) {
            log.debug( m_Watch.GetElapsed() + ": " + "INITIAL POPULATION");
            printSolutions("Solutions: ", population);
        }
        
        // The generated population is written out only when none was read from a population file.
        if (Conf.instance().getPopulationFileName() == null)
        DefaultPopulationGenerator.dumpPopulationToFile(this.population, 
                "./POP_H" + i_ECUs + "_C" + i_Comps + ".txt");
    
    }
    
    
    /** {@inheritDoc} */
    @Override
    public synchronized void changeParameters ( final PropertyMap newParameters ) {
        
        super.changeParameters(newParameters);
        
        // A positive new value replaces the fraction; otherwise the stored one is used again.
        // Either way the size is recomputed against the current populationSize, for example after
        // it has grown.
        if (newParameters.getDouble(PARAM_MATING_POOL_SIZE) > 0) {
            matingPoolSize = (int) (newParameters.getDouble(PARAM_MATING_POOL_SIZE) * 
                    populationSize);
        } else {
            matingPoolSize = (int) (params.getDouble(PARAM_MATING_POOL_SIZE) * 
                    populationSize);            
        }
        
        if (newParameters.getInt(PARAM_MATING_TOURNAMENT_SIZE) > 0) {
            matingTournamentSize = newParameters.getInt(PARAM_MATING_TOURNAMENT_SIZE);
        } else {
            matingTournamentSize = params.getInt(PARAM_MATING_TOURNAMENT_SIZE);
        }
        
        // The zero array used to reset frontSizes is enlarged only when the population has
        // outgrown it.
        if (allZeroes.length < populationSize ) {
            initialiseZeroArray(populationSize);
        }

    }
    
    /**
     * Updates the population with a new population. The new population is
     * completed by the PopulationGenerator object and then processed to make
     * it ready for the main loop of the algorithm.
     * 
     * @param newPopulation The new population that must be evaluated and put
     * into the population array.
     */
    @Override
    public void updatePopulation (final Collection <Architecture> newPopulation) {
        population.clear();
        population.addAll(newPopulation);
        // The generator tops the given solutions up to populationSize, and processNewPopulation
        // then evaluates all of them.
        popGenerator.generatePopulation(this.population, populationSize, 
                problem, constraintHandling);
        processNewPopulation();
    }
    
    /** {@inheritDoc} */
    @Override
    public void oneIteration() {
        
        // The order matters: the pool reads the ranks from the last sort, evolve grows the
        // population past populationSize, and the sort cuts it back.
        createMatingPool();
        evolve();
        
        fastNonDominatedSort();

        // Only the first front from the sort goes into the hypervolume.
        double hv = computeHypervolume(nondominatedSolutions);
        
        HypervolumeDevelopment.getInstance().
                    addHypervolumeForIteration(hv, getNumberEvaluations());

        if (log.isDebugEnabled()) {
            log.debug(m_Watch.GetElapsed() + ":Itr: " + (currIteration+1) + 
                    ":Evals:" +  Stats.instance().getEvaluationCounter() + 
                    ":Hypervolume:" +   hv);        
        }

        incrementIteration();
    }        
 

    /**
     * Evolves one generation
     */
    public void evolve() {

        int iMatingPoolSize = matingPool.size();
        
        Architecture [] children = new Architecture [] {null, null };
        int childrenCounter = 0;

        //repeat until children number expires
        while (childrenCounter < childrenPerIteration) {

            // Both parents are drawn with replacement, so the same solution can mate with itself.
            children[0] = matingPool.get(rnd.nextInt(iMatingPoolSize));
            children[1] = matingPool.get(rnd.nextInt(iMatingPoolSize));

            // Crossover and mutation are decided on their own, so a pass adds 0, 2 or 4 children.
            // If neither fires, the loop simply runs again. childrenCounter can overshoot
            // childrenPerIteration: with a target of 5 it can end at 8.
            if (rnd.nextDouble() < crossoverProbability) {

                try {
                    //crossover
                    crossoverCounter ++;
                    children = operators.singlePointCrossover(
                            children[0], 
                            children[1], 
                            problem);
                    
                    //constraint Handling
                    for (int i = 0; i < children.length ; i++) {
                        
                        // A repaired child is marked feasible without being validated again.
                        children[i].setFeasible (problem.validate(children[i]));
                        
                        if (!children[i].isFeasible()) { //if infeasible
                            if (constraintHandling == ConstraintHandling.REPAIR){

                                ((Repairable) children[i]).attemptRepair(
                                        problem);
                                children[i].setFeasible(true);
                            } else {
                                // The violation feeds constraint domination; under DISCARD,
                                // processChild drops such a child instead.
                                children[i].setConstraintViolation(problem);
                            }
                        }
                    }
                    
                    processChild (children[0]);
                    childrenCounter++;
                    processChild (children[1]);
                    childrenCounter++;
                    
                    
                }
                catch (OutOfOptionsException ex) {
                    
                    crossoverFailureCounter++;
                    // After a failed crossover the pair skips mutation, and no child is added on
                    // this pass.
                    continue;
                }

            }
            
            
            // Mutation acts on the crossover children when crossover ran, and otherwise on the two
            // drawn parents.
            if (rnd.nextDouble() < mutationProbability) {

                try {
                    //mutation
                    mutationCounter++;

                                                
                    // For an operator value not matched below, the pair is passed on unchanged and
                    // is still validated and added.
                    if (super.mutationOperator == 
                            MutationOperator.SINGLE_POINT_MUTATION) {
                        children[0] = operators.singlePointMutation(
                            children[0], 
                            problem);

                        children[1] = operators.singlePointMutation(
                            children[1], 
                            problem);
                    } else if (super.mutationOperator == 
                            MutationOperator.SWAP_MUTATATION) {

                        children[0] = operators.swapMutation(
                            children[0], 
                            problem);

                        children[1] = operators.swapMutation(
                            children[1], 
                            problem);
                    } else if (super.mutationOperator == 
                            MutationOperator.UNIFORM_MUTATION) {

                        // mutationProbability is passed here as an argument as well as gating the
                        // mutation step above.
                        children[0] = operators.uniformMutation(
                            children[0], 
                            problem,
                            mutationProbability);

                        children[1] = operators.uniformMutation(
                            children[1], 
                            problem,
                            mutationProbability);
                        
                    }

                    //constraint handling
                    children[0].setFeasible(
                            problem.validate(children[0])
                    );
                    // Both children are validated again after mutation, since the operators can
                    // make a feasible solution infeasible.
                    children[1].setFeasible(
                            problem.validate(children[1])
                    );
                   
                    //constraint handling:
                    if (!children[0].isFeasible()) { //if infeasible
                        if (super.constraintHandling == 
                                ConstraintHandling.REPAIR) {

                            ((Repairable) children[0]).attemptRepair(
                                    problem);
                            children[0].setFeasible(true);
                        } else {
                            children[0].setConstraintViolation(problem);
                        }
                    }
                    
                    if (!children[1].isFeasible()) { //if infeasible
                        if (constraintHandling == ConstraintHandling.REPAIR){

                            ((Repairable) children[1]).attemptRepair(
                                    problem);
                            children[1].setFeasible(true);
                        } else {
                            children[1].setConstraintViolation(problem);
                        }
                    }
                    
                    processChild (children[0]);
                    childrenCounter ++;
                    processChild (children[1]);
                    childrenCounter ++;
                    
                }
                catch (OutOfOptionsException ex) {
                    // A failed mutation is counted and the pair is dropped; the loop keeps going
                    // until enough children are counted.
                    System.err.println(ex.getMessage());
                    mutationFailureCounter++;
                }

            } 

            
        } //while children

        
    }
    
    /**
     * This method gets the pool and fills it with mating candidates. 
     * 
     * Mating pool must be already in place.
     */
    private void createMatingPool () {
        
        // The pool is rebuilt from scratch each iteration, and the same solution can win several
        // tournaments.
        matingPool.clear();
        lstSelected.clear();
        
        // The pool is built right after a sort, so this is populationSize at that point.
        int mergedPopSize = population.size();
        // Marks the indices already drawn for the current tournament; it is cleared before each
        // tournament.
        BitSet selectedIndices = new BitSet(mergedPopSize);
        
        int[]    ranks = new int[matingTournamentSize];
        double[] crowdingDistances = new double[matingTournamentSize];
        
        
        for (int poolSize = 0; poolSize < matingPoolSize; poolSize ++) {

            //clear all
            selectedIndices.clear();
            lstSelected.clear();
            
            //by default r is solutionsSize.
            int minRank = populationSize;
            
            
            int firstMinPos = 0;
            
            //select the tournament candidates and track the minimum rank
            for (int i = 0; i < matingTournamentSize; i++) {

                // do not select the same index twice
                int selectedI;
                do {
                    selectedI = rnd.nextInt(mergedPopSize);
                } while (selectedIndices.get(selectedI));

                selectedIndices.set(selectedI);
                Architecture candidate = population.get(selectedI);
                lstSelected.add(candidate);
                
                ranks[i] = candidate.getRank();
                crowdingDistances[i] = candidate.getCrowdingDistance();
                
                // The strict comparison keeps the first position at which the lowest rank appears.
                if(ranks[i] < minRank )

                {
                    minRank = ranks[i] ;
                    firstMinPos = i;
                }

            }
            
            int winnerIndex = firstMinPos;
            
            // compute maximal crowding distance within th minimum-rank soutions.
            for(int i = firstMinPos + 1; i < matingTournamentSize ; i ++)
            {
                // Ties in distance keep the candidate drawn earlier.
                if (ranks[i] == minRank && 
                    crowdingDistances[i] > crowdingDistances[winnerIndex])
                {
                    winnerIndex = i ;
                }
            }
            
            matingPool.add(lstSelected.get(winnerIndex));    
        }
    }
    
    
    /**
     * This method processes a valid child solution.
     *
     * 1. A child is evaluated for the attributes.
     * 2. A child is added to the population.
     *
     * @param child -> The child is expected to be valid to add to the
     * population. *
     */
    protected void processChild (final Architecture child) {
        // Under DISCARD an infeasible child is dropped before evaluation, yet evolve still counts
        // it.
        if (constraintHandling == ConstraintHandling.DISCARD && !child.isFeasible()) {
            return; // discarded unevaluated
        }
        // An evaluation error is only printed, and the child is still added to the population.
        try {
            problem.evaluateAttributes(child); // evaluate attributes
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }

        //add to population
        population.add(child);

    }
    
    /**
     * Find frontier solutions under constraints - constraint domination. The
     * population is sorted into ranked nondominated fronts and reduced to the
     * first populationSize solutions.
     */
    public void fastNonDominatedSort() {
        
        sortedNondominated.clear(); //clear, where we want to have what we want        

        // Holds the solutions of fronts already placed in full and is passed to each extraction
        // round.
        Set <Architecture> allFronts = new HashSet <> ();
        
        // Worked out once, on the merged population before it is cut down.
        double feasibilityRatio = getFeasibleCount() / (double) population.size();
        
        // Resets the front sizes left over from the last sort.
        System.arraycopy(allZeroes, 0, frontSizes, 0, frontSizes.length);
        
        int rank = 0;
        while (sortedNondominated.size() < populationSize) {
            
            rank ++;
            
            currFront.clear();
            extractNondominatedFront(population, 
                    currFront, 
                    allFronts, 
                    constraintHandling,
                    feasibilityRatio);
            
            int currFrontSize = currFront.size();
            
            // Slot rank-1 holds that front's full size before any cut; slot 0 is read below as the
            // length of the first front.
            frontSizes[rank - 1] = currFrontSize;

            //assign the rank to each
            for (Architecture sol : currFront) {
                sol.setRank(rank);
            }
            // the least crowded first, for the tournaments and for truncating the last front
            CrowdingUtils.assignCrowdingDistanceAndSort(currFront, problem);
            
            // With populationSize 100, 90 placed and a front of 15, 105 exceeds 100, so the else
            // branch adds the first 10.
            if (sortedNondominated.size() + currFront.size() <= 
                    populationSize) {
                //if the current front can be inserted completely
                
                sortedNondominated.addAll(currFront);
                allFronts.addAll(currFront);
            } else {
                // Only the last front is truncated, its least crowded solutions kept.
                currFrontSize = populationSize - sortedNondominated.size();
                for (int i = 0; i < currFrontSize ; i ++) {
                    sortedNondominated.add(currFront.get(i));
                }
            }
        }

        // The population now holds exactly the sorted, cut-down solutions.
        population.clear(); //has the new population
        population.addAll(sortedNondominated);
        
        //fill the non-dominated solutions
        nondominatedSolutions.clear();
        
        // The first frontSizes[0] entries are the rank-1 front. When that front was larger than
        // populationSize, subList throws and the set is extracted from the population instead.
        try {
            nondominatedSolutions.addAll(
                    population.subList( 0, frontSizes[0]));
        } catch (Exception ex) {
            nondominatedSolutions = 
                extractNondominatedSet(population);
        }
    }
    
    /**
     * Get number of feasible solutions in the population.
     * 
     * @return number of feasible solutions in the population.
     */
    public int getFeasibleCount() {
        
        // Used by fastNonDominatedSort to get the feasible share of the merged population.
        int feasible = 0;
        for (Architecture sol: population) {
            if (sol.isFeasible()) {
                feasible ++;
            }
        }
        return feasible;
    }
    
    /**
     * Prepares solutions that were added from outside: it evaluates each one, raises the running
     * attribute maxima by attribute position, and records feasibility and, for infeasible ones,
     * the constraint violation.
     */
    @Override
    protected synchronized void processNewPopulation () {
        int infeasiblesCounter = 0;
        for (Architecture sol: population) {
            
            //evaluate attributes

            problem.evaluateAttributes(sol);

            //fill the max attribute values
            int attribIndex = 0;
            for (Attribute attribute : sol.getAttributeList())
            {
                updateMaxAttributeValues (attribute, attribIndex++);
            }

            sol.setFeasible(problem.validate(sol));
            
            if (!sol.isFeasible() ) {
                sol.setConstraintViolation(problem);
                infeasiblesCounter++;
            }
        }
    }
    
}
