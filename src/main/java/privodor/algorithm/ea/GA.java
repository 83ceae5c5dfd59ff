/*
 * Runs a single-objective genetic algorithm whose fitness is attribute 0 of each solution, copied
 * into d_Fitness by processNewPopulation. Each oneIteration call sorts the population and fills
 * the mating pool by stochastic universal selection over fitness. It then appends children made by
 * mutation and crossover to the same population list and has the generator resize it toward
 * populationSize. Finally it re-evaluates every member and records the hypervolume of the
 * non-dominated front. initialise and changeParameters add the mating pool and tournament sizes to
 * the inherited settings. The population and mating pool are fields shared by these steps, so
 * selection has to run before reproduction in each iteration.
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
import privodor.solution.comparator.SolutionComparator;
import privodor.util.PropertyMap;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements a single objective GA algorithm. Objective 0 is used as the optimisation target.
 *
 * 
 */
public class GA extends EA {

    private static final Log log = LogFactory.getLog(NSGA.class);
    // properties
    public static final String PARAM_MATING_POOL_SIZE = "matingPoolSize";
    public static final String PARAM_MATING_TOURNAMENT_SIZE = "matingTournamentSize";
    /**
     * The number of parents drawn per iteration; under stochastic universal selection it is also
     * the number of evenly spaced pointers.
     */
    private int matingPoolSize;
    /**
     * Read only by the tournament selection in createMatingPool, where it must not exceed the
     * population size.
     */
    private int matingTournamentSize;
    private List<Architecture> matingPool;
    /**
     * Scratch list for createMatingPool holding the current tournament's entrants in draw order,
     * so that winnerIndex can point back into it.
     */
    List<Architecture> lstSelected = null;
    /**
     * A failure is an OutOfOptionsException from an operator and yields no child; the other two
     * counters count attempts, including failed ones.
     */
    private int crossoverFailureCounter = 0;
    private int mutationFailureCounter = 0;
    private int mutationCounter = 0;
    private int crossoverCounter = 0;

    public GA() {
        super();
        matingPool = new LinkedList<Architecture>();
        lstSelected = new LinkedList<Architecture>();
    }

    @Override
    public void initialise(EmbeddedSystemProblem problem, PropertyMap externalParams, Collection<Architecture> partialInitPop, PopulationGenerator popGenerator) {
        // super.initialise already builds and evaluates the population, so the mating settings
        // read below play no part in that step.
        super.initialise(problem, externalParams, partialInitPop, popGenerator);

        log.info(Conf.instance());

        matingPoolSize = params.getInt(PARAM_MATING_POOL_SIZE);
        matingTournamentSize = params.getInt(PARAM_MATING_TOURNAMENT_SIZE);
        initialiseZeroArray(populationSize);
        nondominatedSolutions.clear();
        m_Watch.Reset();
        lst_MaxAttribValues.clear();

        // Counts adopted solutions only; a null argument is reported as 0.
        System.out.println("Size of adopted population " + ((partialInitPop==null) ? 0 : partialInitPop.size()));

        if (log.isDebugEnabled()) {
            log.debug(m_Watch.GetElapsed() + ":Starting " + " H" + i_ECUs + "_C" + i_Comps +
                    " PopSize=" + populationSize + " MaxEvals=" + maxEvaluations);
        }

        UpdateSolutions(population);
        printCurrentNondominatedSolutions("Intial");
        if (log.isDebugEnabled()) {
            log.debug(m_Watch.GetElapsed() + ": INITIAL POPULATION");
            printSolutions("Solutions: ", population);
        }
        
        //Dump population to File
        if (Conf.instance().getPopulationFileName() == null) {
            // The generated population is written out only when no population file is configured,
            // under a name built from i_ECUs and i_Comps, for example ./POP_H4_C10.txt for 4 and
            // 10.
            DefaultPopulationGenerator.dumpPopulationToFile(population, "./POP_H" + i_ECUs + "_C" + i_Comps + ".txt");
        }
    }
    
    @Override
    public synchronized void changeParameters(PropertyMap pms) {
        super.changeParameters(pms);

        // A non-positive value in the new map means the setting from params is used instead; for
        // example, a matingPoolSize of 0 falls back to params.
        if (pms.getInt(PARAM_MATING_POOL_SIZE) > 0) {
            matingPoolSize = pms.getInt(PARAM_MATING_POOL_SIZE);
        } else {
            matingPoolSize = params.getInt(PARAM_MATING_POOL_SIZE);
        }

        if (pms.getInt(PARAM_MATING_TOURNAMENT_SIZE) > 0) {
            matingTournamentSize = pms.getInt(PARAM_MATING_TOURNAMENT_SIZE);
        } else {
            matingTournamentSize = params.getInt(PARAM_MATING_TOURNAMENT_SIZE);
        }

        // The zero array only grows here, when the population outgrows it; it is never shrunk.
        if (allZeroes.length < populationSize){
            initialiseZeroArray(populationSize);
        }
    }

    
    /**
     * Assumes that the problem is not changed, just the population
     */
    @Override
    public void updatePopulation(Collection<Architecture> newPopulation) {
        population.clear();
        population.addAll(newPopulation);
        // This asks the generator to resize instead of generate. Because EA.changeParameters calls
        // this override, changing the size of a GA population resizes the existing members.
        popGenerator.resizePopulation(population, populationSize, problem, constraintHandling);
        processNewPopulation();
    }

    @Override
    public void oneIteration() {    
        SolutionComparator comparator = new SolutionComparator();
        comparator.setObjectiveForComparison(0);
        // Selection reads the first and last members as the lowest and highest fitness, so it
        // relies on this sort putting d_Fitness in ascending order.
        Collections.sort(population, comparator);
        doStochasticUniversalSelection();
        // Children are appended to population itself, so after this step the list holds the
        // parents plus at least childrenPerIteration children until the resize below.
        performReproduction();
        popGenerator.resizePopulation(population, populationSize, problem, constraintHandling);
        // Gives the new children their d_Fitness, which processChild does not set, so the next
        // iteration sorts on current values.
        processNewPopulation();
        nondominatedSolutions.clear();
        // With REPAIR, solIsDominated falls through to plain dominance, and the ratio 1.0 is never
        // read.
        extractNondominatedFront(population, (LinkedList<Architecture>) nondominatedSolutions, ConstraintHandling.REPAIR, 1.0);
        double hv = computeBalancedHypervolume(nondominatedSolutions);
        HypervolumeDevelopment.getInstance().addHypervolumeForIteration(hv, getNumberEvaluations());

        if (log.isDebugEnabled()){
            log.debug(m_Watch.GetElapsed() +
                ": Itr: " + (currIteration + 1) + " Evals=" + Stats.instance().getEvaluationCounter());
            printCurrentNondominatedSolutions("Iteration :" + (currIteration +1));
            printSolutions("Iteration :" + (currIteration +1), population);
        }

        incrementIteration();
    }

    /**
     * Tests the first argument against the second under the given constraint mode. Only PENALTY
     * uses feasibilityRatio, and REPAIR or any other mode uses plain dominance.
     */
    private boolean solIsDominated(Architecture sol1, Architecture sol2, ConstraintHandling constraintHandling, double feasibilityRatio){
        switch (constraintHandling){
            case PENALTY:
                return sol1.isPenaltyDominated(problem, sol2, feasibilityRatio);
            case CONSTRAIN_DOMINANCE:
                return sol1.isConstrainDominated(sol2);
            default:
                return sol1.isDominated(sol2);
        }          
    }

    private void performReproduction(){
        // nextInt needs a positive bound, so the mating pool must be non-empty when reproduction
        // starts.
        int iMatingPoolSize = matingPool.size();
        Architecture children[] = {null, null};
        int childrenCounter = 0;
        Random rnd = Conf.instance().random;
        int iMutantIndex;
        Architecture child = null;

        // One pass can add up to three children, one mutant and two crossover offspring, and the
        // count is checked only at the top. With 80 wanted and 79 made, such a pass ends at 82. A
        // pass where both probability draws miss or both operators throw adds nothing, and the
        // loop simply draws again.
        while (childrenCounter < childrenPerIteration){
            child = null;
            // Uniform mutation runs on every pass whatever mutationProbability is, which it takes
            // as a per-entry rate instead; its child skips the validate and repair step used
            // below.
            if (mutationOperator == MutationOperator.UNIFORM_MUTATION){
                iMutantIndex = rnd.nextInt(iMatingPoolSize);
                Architecture mutant = matingPool.get(iMutantIndex);
                child = operators.uniformMutation(mutant, problem, mutationProbability);
                processChild(child);
                childrenCounter++;
            }
            else if (rnd.nextDouble() < mutationProbability ){ //do mutation?
                iMutantIndex = rnd.nextInt(iMatingPoolSize);
                Architecture mutant = matingPool.get(iMutantIndex);

                try{
                    // Incremented before the call, so the count includes attempts that end in
                    // OutOfOptionsException.
                    mutationCounter++;
                    
                    if (mutationOperator == MutationOperator.SINGLE_POINT_MUTATION) {
                        child = operators.singlePointMutation(mutant, problem);
                    }
                    else if (mutationOperator == MutationOperator.SWAP_MUTATATION) {
                        child = operators.swapMutation(mutant, problem);
                    }
                    else {
                        // any other operator falls back to swap mutation
                        child = operators.swapMutation(mutant, problem);
                    }

                    // recalculate validity
                    child.setFeasible(problem.validate(child));
                    if (!child.isFeasible()){
                        // Under REPAIR the child has to implement Repairable, or the cast throws
                        // ClassCastException. It is then flagged feasible without a second
                        // validate, and processNewPopulation re-checks every member later.
                        if (constraintHandling == ConstraintHandling.REPAIR){
                            ((Repairable) child).attemptRepair(problem);
                            child.setFeasible(true);
                        }
                        else{
                            // Other modes keep the infeasible child and record its constraint
                            // violation.
                            child.setConstraintViolation(problem);
                        }
                    }
                    processChild(child);  
                    childrenCounter++;
                }
                catch (OutOfOptionsException ex) {
                    // no action, child is not added to the population
                    mutationFailureCounter++;
                }
            }

            // Uniform crossover is likewise not gated by crossoverProbability and always adds two
            // children. The parents are drawn independently, so both can be the same pool entry.
            if (crossoverOperator == CrossoverOperator.UNIFORM_CROSSOVER){
                Architecture parent1 = matingPool.get(rnd.nextInt(iMatingPoolSize));
                Architecture parent2 = matingPool.get(rnd.nextInt(iMatingPoolSize));

                children = operators.uniformCrossover(parent1, parent2, problem, crossoverProbability);
                processChild(children[0]);
                childrenCounter++;
                processChild(children[1]);
                childrenCounter++;
            }
            else if (rnd.nextDouble() < crossoverProbability){
                Architecture parent1 = matingPool.get(rnd.nextInt(iMatingPoolSize));
                Architecture parent2 = matingPool.get(rnd.nextInt(iMatingPoolSize));
                try{
                    crossoverCounter++;
                    // An OutOfOptionsException from the operator skips validation and both
                    // additions, so the pass adds no crossover children.
                    children = operators.singlePointCrossover(parent1, parent2, problem);
                    for (int i = 0; i < children.length; i++){
                        children[i].setFeasible(problem.validate(children[i]));
                        if (!children[i].isFeasible()){
                            if (constraintHandling == ConstraintHandling.REPAIR){
                                ((Repairable) children[i]).attemptRepair(problem);
                                children[i].setFeasible(true);
                            }
                            else{
                                children[i].setConstraintViolation(problem);
                            }
                        }
                    }

                    processChild(children[0]);
                    childrenCounter++;
                    processChild(children[1]);
                    childrenCounter++;
                }
                catch (OutOfOptionsException ooe){
                    crossoverFailureCounter++;
                }
            }
        }
    }

    private void doStochasticUniversalSelection(){
        matingPool.clear();
        // Assumes ascending order: index 0 gives the lowest fitness and the last index the
        // highest.
        double min = population.get(0).d_Fitness;
        double max = population.get(population.size() - 1).d_Fitness;
        // Dividing by matingPoolSize + 1 keeps the last pointer below max. For example, min 0, max
        // 10 and a pool of 4 give an interval of 2, and an offset of 1.5 places the pointers at
        // 1.5, 3.5, 5.5 and 7.5.
        double interval = (max - min) / (matingPoolSize + 1);
        // The random offset lies in [min, min + interval), so every pointer stays within the
        // sorted range. If all fitness values are equal, interval is 0 and every pointer falls on
        // the first pair.
        double currentLocation = population.get(0).d_Fitness + Conf.instance().random.nextDouble() * interval;

        // Each pointer adds at most one entry, and a solution near several pointers can be added
        // several times. A population of one has no adjacent pairs, so the pool stays empty.
        for(int i = 0; i < matingPoolSize; i++, currentLocation += interval){
            // pick the neighbour of the pointer that lies closer to it
            for(int j = 0; j < population.size() - 1; j++){
                Architecture sol1 = population.get(j);
                Architecture sol2 = population.get(j+1);
                // A pointer that lands exactly on a fitness value matches the first pair holding it.
                if ((currentLocation >= sol1.d_Fitness) && (currentLocation <= sol2.d_Fitness)){
                    // Inside the pair both differences are zero or negative, so the larger one
                    // belongs to the nearer neighbour. With sol1 = 2, sol2 = 5 and a pointer at 3,
                    // the values are -1 and -2, so sol1 is chosen; a tie picks sol2.
                    if ((sol1.d_Fitness - currentLocation) > (currentLocation - sol2.d_Fitness)){
                        matingPool.add(sol1);
                    }
                    else{
                        matingPool.add(sol2);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Performs the parent selection whereby a random subset of the population is selected
     * and compared by rank and crowding distance. The winning solution is selected to become
     * part of the mating pool.
     */
    private void createMatingPool() {
        Random rnd = Conf.instance().random;
        matingPool.clear();
        lstSelected.clear();
        int mergedPopSize = population.size();
        // Marks indices already drawn in the current tournament so entrants are distinct. The
        // retry loop below therefore needs matingTournamentSize to be at most the population size,
        // or it finds no free index.
        BitSet selectedIndices = new BitSet(mergedPopSize);
        int[] ranks = new int[matingTournamentSize];
        double[] crowdingDistances = new double[matingTournamentSize];
        for (int poolSize = 0; poolSize < matingPoolSize; poolSize++) {
            selectedIndices.clear();
            lstSelected.clear();
            // If no entrant's rank is below populationSize, firstMinPos stays 0 and the first
            // entrant becomes the starting winner.
            int minRank = populationSize;
            int firstMinPos = 0;
            for (int i = 0; i < matingTournamentSize; i++){
                int selectedI;
                do{
                    selectedI = rnd.nextInt(mergedPopSize);
                } while (selectedIndices.get(selectedI));
                selectedIndices.set(selectedI);                
                Architecture candidate = population.get(selectedI);
                lstSelected.add(candidate);
                ranks[i] = candidate.getRank();
                crowdingDistances[i] = candidate.getCrowdingDistance();
                if (ranks[i] < minRank){
                    minRank = ranks[i];
                    firstMinPos = i;
                }
            }
            int winnerIndex = firstMinPos;
            // Among entrants sharing the lowest rank, the largest crowding distance wins, and the
            // earliest drawn wins on equal distance. Ranks 2, 1, 1 with distances 0.9, 0.3, 0.7
            // select the third entrant.
            for (int i = firstMinPos + 1; i < matingTournamentSize; i++){
                if (ranks[i] == minRank &&  crowdingDistances[i] > crowdingDistances[winnerIndex]){
                    winnerIndex = i;
                }
            }
            matingPool.add(lstSelected.get(winnerIndex));
        }
    }

    // Sets up the new solution and adds it to the population of children
    private void processChild(Architecture child){
        // Only attributes are computed here. Feasibility comes from the caller or the operator,
        // and d_Fitness is left for processNewPopulation.
        problem.evaluateAttributes(child);
        if (constraintHandling == ConstraintHandling.REPAIR){
            if (!child.isFeasible()){
                System.out.println("INVALID !");
            }
        }
        // Children join the same list as their parents, so the later resize and evaluation treat
        // both alike.
        population.add(child);
    }  
    
    /**
     * Builds the front incrementally and keeps source order. Each candidate is appended and
     * compared with every earlier member; it removes the members it dominates, or is removed
     * itself when one dominates it. With A, B, C where B dominates both A and C, the list goes
     * [A], [B], [B]. An empty source leaves the output cleared.
     */
    public void extractNondominatedFront(List<Architecture> lstSourcePop,
            LinkedList<Architecture> lstNondominated, ConstraintHandling constraintHandling, double feasibilityRatio){
        lstNondominated.clear();
        if (lstSourcePop.isEmpty()){
            return;
        }

        int first = 0;
        Architecture firstInclusion = lstSourcePop.get(first);
        lstNondominated.add(firstInclusion);
        int popSize = lstSourcePop.size();
        for (int i = first + 1; i < popSize; i++){            
            Architecture sol = lstSourcePop.get(i);
            // Checked only when assertions are enabled; it requires the source to hold distinct
            // entries.
            assert !lstNondominated.contains(sol);

            lstNondominated.add(sol);
            boolean isNondominated = true;
            int j = 0;
            // The bound size - 1 leaves out the candidate at the end. After remove(j), j is not
            // advanced because the next member has shifted into slot j.
            while (isNondominated && j < lstNondominated.size() - 1){
                Architecture otherSol = lstNondominated.get(j);
                if (solIsDominated(otherSol, sol, constraintHandling, feasibilityRatio)){
                    // otherSol is dominated by sol and is dropped from the
                    // non-dominated set
                    lstNondominated.remove(j);
                } else if (solIsDominated(sol, otherSol, constraintHandling, feasibilityRatio)){
                    isNondominated = false;
                    // The candidate is always the last element here, so removeLast drops exactly
                    // it.
                    lstNondominated.removeLast();
                } else {
                    j++;
                }
            }
        }
    }

    /**
     * Counts members whose feasible flag is set; processNewPopulation refreshes that flag from
     * validate.
     */
    public int getFeasibleCount() {
        int feasible = 0;
        for(Architecture sol : population){
            if (sol.isFeasible()){
                feasible++;
            }
        }
        return feasible;
    }

    /**
     * @return returns the fraction of the population that is feasible
     */
    private double getFeasibilityRatio(){
        // An empty population gives 0.0 / 0 in double arithmetic, which is NaN rather than an
        // exception.
        return (double) getFeasibleCount() / population.size();
    }

    @Override
    protected synchronized void processNewPopulation() {
        int attribIndex;
        int infeasiblesCounter = 0;
        // Re-evaluates every member, including children that processChild already evaluated. This
        // sets d_Fitness and re-validates, so a feasible flag set after repair is replaced by the
        // validate result.
        for (Architecture sol : population){ //recalculate solution validities
            problem.evaluateAttributes(sol);
            sol.d_Fitness = sol.getAttributeValue(0);
            attribIndex = 0;
            for (Attribute attribute : sol.getAttributeList()) {
                // The index is the attribute's position in the list, so position n of every
                // solution updates the same running maximum.
                updateMaxAttributeValues(attribute, attribIndex++);
            }
            sol.setFeasible(problem.validate(sol));
            // Infeasible members stay in the population with their violation recorded; only the
            // count is reported.
            if (!sol.isFeasible()){
                sol.setConstraintViolation(problem);
                infeasiblesCounter++;
            }
        }
        System.out.println("Still infeasible "+infeasiblesCounter);
    }
}
