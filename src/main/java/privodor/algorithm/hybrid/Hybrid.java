package privodor.algorithm.hybrid;

import privodor.algorithm.Algorithm;
import privodor.algorithm.PopulationGenerator;
import privodor.conf.Conf;
import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;
import privodor.util.PropertyMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Runs the algorithms named in the "algorithms" parameter one after another. It exposes the
 * current algorithm's population and nondominated set as its own.
 */
public class Hybrid extends Algorithm {

    public static final String PARAM_SWAP_EACH_ITERATION = "swapEachIteration";
    public static final String PARAM_NUM_CYCLES = "cycles";
    public static final String PARAM_REUSE_NONDOMINATED_ONLY = "reuseNondominatedSolsOnly";
    public static final String PARAM_ALGORITHMS = "algorithms";
    protected boolean swapEachIteration;
    protected int nCycles;
    protected boolean reuseNondominatedSolsOnly;
    protected List<Class<?>> algClasses;
    protected List<Algorithm> algs;
    protected List<PropertyMap> algParams;
    /** Points to the index of the algorithm currently in use in the algs vector */
    protected int currAlgIndex;
    protected Algorithm currAlg;
    protected int currCycle;

    public Hybrid() {
        super();
        params.put(PARAM_SWAP_EACH_ITERATION, false);
        params.put(PARAM_NUM_CYCLES, 2);
        params.put(PARAM_REUSE_NONDOMINATED_ONLY, true);
        // Defaults are two cycles, swapping only when an algorithm runs out of evaluations,
        // handing over only nondominated solutions, and no algorithms.
        params.put(PARAM_ALGORITHMS, Collections.EMPTY_LIST);
    }

    @Override
    public void initialise(EmbeddedSystemProblem problem, PropertyMap params,
            Collection<Architecture> partialInitPop, PopulationGenerator popGenerator) {
        super.initialise(problem, params, partialInitPop, popGenerator);

        swapEachIteration = this.params.getBoolean(PARAM_SWAP_EACH_ITERATION);
        nCycles = this.params.getInt(PARAM_NUM_CYCLES);
        reuseNondominatedSolsOnly = this.params.getBoolean(PARAM_REUSE_NONDOMINATED_ONLY);
        algClasses = this.params.getClassList(PARAM_ALGORITHMS);
        // Must run after the parameters are read, because it instantiates from algClasses. An
        // empty class list makes algs.get(0) below throw.
        instantiateAlgorithms();

        currAlgIndex = 0;
        currAlg = algs.get(currAlgIndex);
        if (swapEachIteration) {
            // The algorithms take turns every iteration, so all are initialised now
            int i = 0;
            for (Algorithm alg : algs) {
                alg.initialise(problem, algParams.get(i++), null, popGenerator);
            }
        } else {
            // Each algorithm is initialised when it takes over,
            // so we only initialise the first now
            currAlg.initialise(problem, algParams.get(currAlgIndex), null, popGenerator);
        }
        population = currAlg.getPopulation();
        nondominatedSolutions = currAlg.getNondominatedSet();
        currCycle = 0;
    }

    @Override
    public synchronized void changeParameters(PropertyMap newParams) {
        super.changeParameters(newParams);
        swapEachIteration = newParams.getBoolean(PARAM_SWAP_EACH_ITERATION);
        nCycles = newParams.getInt(PARAM_NUM_CYCLES);
        reuseNondominatedSolsOnly = newParams.getBoolean(PARAM_REUSE_NONDOMINATED_ONLY);

        // Keep the new parameters so they are applied when an underlying
        // algorithm is told to initialise, and pass them on to each algorithm.
        int c = algs.size();
        for (int i=0; i<c; i++) {
            algParams.get(i).addAll(newParams);
            algs.get(i).changeParameters(newParams);
        }

    }

    protected void instantiateAlgorithms() {
        Conf conf = Conf.instance();
        // new instances for each run
        algs = new Vector<Algorithm>();
        algParams = new Vector<PropertyMap>();
        // Each class needs a public no-argument constructor. Any failure to instantiate is
        // rethrown unchecked.
        for (Class algClass : algClasses) {
            try {
                algs.add((Algorithm)algClass.newInstance());
                // Get and store default params in each case
                algParams.add(conf.getApplicableParameters(algClass));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void oneIteration() {
        currAlg.oneIteration();
        // Hand over either on every iteration or once the current algorithm has used up its
        // function evaluations.
        if (swapEachIteration || !currAlg.hasMoreFunctionEvaluations()) {
            List<Architecture> pop = (reuseNondominatedSolsOnly)? currAlg.getNondominatedSet() : currAlg.getPopulation();
            // Moves on in list order, and from the last algorithm back to the first.
            currAlgIndex = (currAlgIndex + 1) % algs.size();
            currAlg = algs.get(currAlgIndex);
            if (!swapEachIteration) {
                currAlg.initialise(problem, algParams.get(currAlgIndex), pop, popGenerator);
            } else {
                currAlg.injectSolutions(pop);
            }
            // Point the hybrid's own views at the new algorithm so callers see its solutions.
            population = currAlg.getPopulation();
            nondominatedSolutions = currAlg.getNondominatedSet();
        }
    }

}
