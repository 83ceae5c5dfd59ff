/*
 * Holds the parameters and population that evolutionary algorithms share, and sets them up before
 * any iteration runs. The constructor stores defaults in params. initialise first lets the
 * superclass handle the problem and the external parameters. It then picks the operator set for
 * the configured solution representation, copies each setting from params into fields, and derives
 * childrenPerIteration. Next it seeds the population with any adopted solutions, hands it to the
 * generator with the target size, and finally calls processNewPopulation. updatePopulation and
 * changeParameters rebuild the population through the same generator and processNewPopulation
 * path.
 */
package privodor.algorithm.ea;

import privodor.algorithm.Algorithm;
import privodor.algorithm.PopulationGenerator;
import privodor.conf.Conf;
import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;
import privodor.util.PropertyMap;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Evolutionary Algorithm base class
 *
 */
public abstract class EA extends Algorithm {

    // properties
    public static final String PARAM_POP_SIZE = "popSize";
    public static final String PARAM_GENERATION_RATE = "generationRate";
    public static final String PARAM_MUTATION_RATE = "mutationRate";
    public static final String PARAM_CROSSOVER_RATE = "crossoverRate";
    public static final String PARAM_MUTATION_OP_ID = "mutationOpID";
    public static final String PARAM_CROSSOVER_OP_ID = "crossoverOpID";
    public static final String PARAM_MUTATION_POINTS = "mutationPoints";


    protected int populationSize;
    /** if the generation rate is 1, the number of children is equal to the size of the population*/
    protected int childrenPerIteration;
    /** controls whether a new population of size populationSize is created during an iteration (1) or more children for recombinations (>1) */
    protected double generationRate;
    protected double mutationProbability;
    protected MutationOperator mutationOperator;
    protected CrossoverOperator crossoverOperator;
    protected double crossoverProbability;
    protected int mutationPoints;
    /** when the population is loaded/dumped from/to a file, this property stores the path of the file */
    protected String populationFile;
    
    //stats
    protected double d_SumOfFitness;
    
    protected EAOperators operators;


    protected EA() {
        // These defaults sit in params before initialise runs, so a setting that super.initialise
        // does not replace keeps the value given here.
        params.put(PARAM_POP_SIZE, 100);
        params.put(PARAM_GENERATION_RATE, 0.8);
        params.put(PARAM_MUTATION_RATE, 0.9);
        params.put(PARAM_CROSSOVER_RATE, 0.9);
        params.put(PARAM_MUTATION_OP_ID, MutationOperator.SINGLE_POINT_MUTATION);
        population = new LinkedList<Architecture>();
    }

    @Override
    public void initialise(EmbeddedSystemProblem newProblem, PropertyMap externalParams, Collection<Architecture> partialInitPop, PopulationGenerator popGenerator) {
        super.initialise(newProblem, externalParams, partialInitPop, popGenerator);
        // Resolved once per initialise from the configured representation; the reproduction code
        // in subclasses calls every mutation and crossover through this object.
        operators = EAOperatorsFactory.instance().getSuitableOperators(Conf.instance().getSolutionRepresentation());
        nondominatedSolutions.clear();
        m_Watch.Reset();
        d_SumOfFitness = 0.0;

        populationSize = params.getInt(PARAM_POP_SIZE);
        generationRate = params.getDouble(PARAM_GENERATION_RATE);
        // The cast truncates toward zero: with the defaults, 100 * 0.8 gives 80 children per
        // iteration, and a rate of 1.5 would give 150.
        childrenPerIteration =(int) (populationSize * generationRate);

        mutationProbability = params.getDouble(PARAM_MUTATION_RATE);
        mutationOperator = (MutationOperator) params.get(PARAM_MUTATION_OP_ID);
        crossoverOperator = (CrossoverOperator) params.get(PARAM_CROSSOVER_OP_ID);
        crossoverProbability = params.getDouble(PARAM_CROSSOVER_RATE);
        mutationPoints = params.getInt(PARAM_MUTATION_POINTS);

        // Adopted solutions go in first, so the generator receives them already in the list
        // together with the target populationSize.
        if (partialInitPop != null) {
            population.addAll(partialInitPop);
        }
        popGenerator.generatePopulation(population, populationSize, problem, constraintHandling);
        processNewPopulation();
    }

    /**
     * Assumes that the problem is not changed, just the population
     */
    @Override
    public void updatePopulation(Collection<Architecture> newPopulation) {
        // The problem stays fixed; only the members are replaced, and then they pass through the
        // generator and evaluation like a fresh population.
        population.clear();
        population.addAll(newPopulation);
        popGenerator.generatePopulation(population, populationSize, problem, constraintHandling);
        processNewPopulation();
    }

    @Override
    public synchronized void changeParameters(PropertyMap newParameters) {
        super.changeParameters(newParameters);
        // The new size is stored before the rebuild, so updatePopulation, which subclasses may
        // override, works toward the new target.
        populationSize = newParameters.getInt(PARAM_POP_SIZE);

            // A copy is needed because updatePopulation clears population before adding the passed
            // members back.
            LinkedList<Architecture> oldPopulation = new LinkedList<Architecture>();
            oldPopulation.addAll(population);
            updatePopulation(oldPopulation);

        // Reads the rate from newParameters directly because the generationRate field is only
        // assigned at the end of the method.
        childrenPerIteration =(int) (populationSize * newParameters.getDouble(PARAM_GENERATION_RATE));

        mutationProbability = newParameters.getDouble(PARAM_MUTATION_RATE);
        mutationOperator = (MutationOperator) newParameters.get(PARAM_MUTATION_OP_ID);
        crossoverOperator = (CrossoverOperator) newParameters.get(PARAM_CROSSOVER_OP_ID);
        crossoverProbability = newParameters.getDouble(PARAM_CROSSOVER_RATE);

        mutationPoints = newParameters.getInt(PARAM_MUTATION_POINTS);
        generationRate = newParameters.getDouble(PARAM_GENERATION_RATE);
    }
}
