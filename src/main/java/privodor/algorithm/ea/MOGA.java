package privodor.algorithm.ea;

import privodor.algorithm.PopulationGenerator;
import privodor.algorithm.Stats;
import privodor.conf.Conf;
import privodor.evaluation.Attribute;
import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;
import privodor.util.PropertyMap;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Multi-Objective Genetic Algorithm (MOGA) implementation.
 */
public class MOGA extends EA {

    private static final Log                    log         = LogFactory.getLog(MOGA.class);


    /**
     * Every child whose loop index is divisible by this ratio is made by mutation, the rest by
     * crossover. With a ratio of 3, children 0, 3 and 6 are mutated. It is crossoverRate /
     * mutationRate + 1, e.g. 0.9 and 0.45 give 3, so mutationRate must be above 0.
     */
    private int                                 i_CtoMRatio;                                                // Ratio of crossovers to mutations

    /** {@inheritDoc} */
    @Override
    public void initialise(final EmbeddedSystemProblem problem, final PropertyMap params, final Collection<Architecture> partialInitPop,
            final PopulationGenerator popGenerator) {

        super.initialise(problem, params, partialInitPop, popGenerator);
        i_CtoMRatio = (int) Math.round(crossoverProbability / mutationProbability) + 1;

        if (log.isDebugEnabled()) {
            log.debug( m_Watch.GetElapsed() + " H" + i_ECUs + "_C" + i_Comps + " PopSize=" + populationSize + " MaxEvals=" + maxEvaluations);
        }

        UpdateSolutions(population);
        printCurrentNondominatedSolutions("INITIAL");

        if (log.isDebugEnabled()) {
            log.debug( m_Watch.GetElapsed() + ": INITIAL POPULATION: Avg.F= " + (d_SumOfFitness / populationSize) );
        }

        // The population must stay sorted by comp. PerformReproduction inserts children by binary
        // search, and PerformExpiring drops solutions from the front.
        Collections.sort(population, comp);
        
    }

    /** {@inheritDoc} */
    @Override
    public void oneIteration() {

        // Reproduction inserts children in sorted position. Expiring then removes
        // solutions from the low end of the comp order down to popSize.
        PerformReproduction();
        PerformExpiring();

        if (log.isDebugEnabled()) {
            log.debug( m_Watch.GetElapsed() + ": Itr: " + (currIteration+1) + " Evals=" + Stats.instance().getEvaluationCounter() +  
                    " Avg.F= " + (d_SumOfFitness / populationSize));
        }

        UpdateSolutions(population);

        incrementIteration();
    }

    /** {@inheritDoc} */
    @Override
    public void finalise() {
        GetParetoSet();
        log.debug("Pareto SET");
        for (int i = 0; i < population.size(); i++) {
            Architecture oDep = population.get(i);
            log.debug("POP" + i + "," + oDep.toString());
        }
        super.finalise();
    }

    /**
     * Method GetParetoSet: Get the Pareto Set of the final population (Solutions not dominated by any other solution).
     */
    private void GetParetoSet() {
        // When solution j is dominated by solution i, j is removed and its fitness is taken out of
        // d_SumOfFitness.
        for (int i = 0; i < population.size(); i++) {
            for (int j = 0; j < population.size(); j++) {
                if (i == j) {
                    continue;
                }
                if (population.get(j).isDominated(population.get(i))) {
                    d_SumOfFitness -= population.get(j).d_Fitness;
                    population.remove(j);
                    // A removal shifts later elements left by one, so i moves back if it sat after
                    // j. j steps back so the loop increment lands on the element that moved into
                    // its slot.
                    i = i > j ? i - 1 : i;
                    j--;
                }
            }
        }
    }

    /**
     * Method PerformReproduction: Create new offspring with specified ratio of crossovers and mutations. Add the offspring to the population
     */
    private void PerformReproduction() {
        int iIndex1, iIndex2, iNewIndex, iTry;
        boolean bSuccess;
        Architecture oDep1, oDep2, oChild, // Parents and child
                     oMutator;             // Mutation target
        Architecture [] oChildren = new Architecture [] { null, null }; //children after crossover

        Random random = Conf.instance().random;

        for (int i = 0; i < childrenPerIteration; i++) {

            // Parents are drawn uniformly and may be the same solution. This relies on
            // populationSize matching population.size(), which the end of each pass maintains.
            iIndex1 = random.nextInt(populationSize); // Select
            iIndex2 = random.nextInt(populationSize);

            oDep1 = population.get(iIndex1);
            oDep2 = population.get(iIndex2);

            oChild = null;
            oChildren = new Architecture [] {null, null};
            oMutator = null;

            if (i % i_CtoMRatio == 0) { // Mutation

                // The parent with the lower d_Fitness is mutated. On a tie, oDep1 is chosen.
                if (oDep1.d_Fitness > oDep2.d_Fitness) {
                    oMutator = oDep2;
                }
                else {
                    oMutator = oDep1;
                }

                try {
                    oChild = operators.swapMutation(oMutator, problem);
                    if (!problem.validate(oChild)) {
                        continue; // an invalid mutant is skipped, as a failed crossover is
                    }
                }
                 catch (OutOfOptionsException ex) {
                    // The failure is only logged, and no child is added.
                    Logger.getLogger(MOGA.class.getName()).log(Level.SEVERE, null, ex);
                    continue;
                }
            }
            else {
                bSuccess = false;

                for (iTry = 0; iTry < i_Comps && !bSuccess; iTry++) {
                    // Produkcia potomka krizenim oboch rodicov
                    try {
                        oChildren = operators.singlePointCrossover(oDep1, oDep2, problem);
                        oChild = oChildren[0];
                        bSuccess = problem.validate(oChild);
                    } catch (OutOfOptionsException ex) {
                        Logger.getLogger(MOGA.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                if (bSuccess == false) { // Nevydari sa vytvorit platny
                    if (log.isDebugEnabled()) {
                         log.debug("Crossover FAILED :" + oDep1 + oDep2);
                    }
                    continue;
                }
            }

            problem.evaluateAttributes(oChild);

            d_SumOfFitness += calculateFitness(oChild);

            // Insert
            iNewIndex = Collections.binarySearch(population, oChild, comp);

            if (iNewIndex < 0) {
                population.add(-iNewIndex - 1, oChild);
            }
            else {
                population.add(iNewIndex, oChild);
            }

            // This keeps the selection range in step with the children just inserted.
            populationSize = population.size();
        }
    }

    /**
     * Method PerformExpiring: Throw away a specified amount of solutions from the front of the sorted population
     */
    private void PerformExpiring() {
        // This removes the first entries of the sorted list down to popSize, so failed children
        // do not shrink the population, and keeps d_SumOfFitness consistent.
        while (population.size() > params.getInt(PARAM_POP_SIZE)) {
            d_SumOfFitness -= population.get(0).d_Fitness;
            population.remove(0);
        }
        populationSize = population.size();
    }

    /**
     * Method GenerateLocalPopulation: Create local population from defined subpopulation
     * 
     * @param lstPopulation Linked list of architectures
     * @param iPopSize Ignored; the current population size is used
     */
    private void GenerateLocalPopulation(final LinkedList<Architecture> lstPopulation, final int iPopSize) {

        // The list is refilled to populationSize by cycling through lstPopulation. With 3 entries
        // and a size of 7, the indices used are 0,1,2,0,1,2,0. An empty lstPopulation throws once
        // a slot is requested.
        population.clear();

        int iPopIndex = 0;
        for (int i = 0; i < populationSize; i++) {

            if (iPopIndex >= lstPopulation.size()) {
                iPopIndex = 0;
            }

            // Each slot receives a clone, not the list entry itself.
            Architecture oDep = (lstPopulation.get(iPopIndex)).clone();

            problem.evaluateAttributes(oDep);

            final List<Attribute> lstAttributes = oDep.getAttributeList();
            for (int j = 0; j < lstAttributes.size(); j++) {
                final Attribute oAtt = lstAttributes.get(j);
                // The attribute's position j selects which running maximum it updates.
                updateMaxAttributeValues(oAtt, j);
            }

            population.add(oDep);
            iPopIndex++;
        }

        //Calculate fitness
        d_SumOfFitness = 0.0;
        for (int i = 0; i < populationSize; i++) {
            d_SumOfFitness += calculateFitness(population.get(i));
        }
    }

}
