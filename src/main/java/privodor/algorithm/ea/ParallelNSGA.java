package privodor.algorithm.ea;

import privodor.algorithm.Algorithm;
import privodor.algorithm.PopulationGenerator;
import privodor.conf.Conf;
import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;
import privodor.solution.ConstraintHandling;
import privodor.util.PropertyMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Evolutionary algorithm (see base class) which extends the
 * <a href="NSGA.html">Nondominated Sorting Genetic Algorithm II (NSGA-II)</a>.
 * It runs multiple NSGA-II algorithms in parallel.</p>
 *
 * During each invocation of {@link #oneIteration()}, the system will
 * execute multiple instances of the NSGA-II algorithm in turn. The number of
 * executed iterations of these algorithms is configured
 * by the parameter {@link #PARAM_SWAP_SOLS_AFTER_ITERATIONS itersBetweenSolSwaps}.
 * Between calling oneIteration() on this algorithm instance, EA-specific
 * solutions are periodically exchanged between the population of each of the
 * parallelized NSGA-II runs.
 *
 * @see NSGA
 * @see Algorithm
 * @see #PARAM_SWAP_SOLS_AFTER_ITERATIONS
 *
 */
public class ParallelNSGA extends Algorithm {
	private static final Log log = LogFactory.getLog(ParallelNSGA.class);
	
	public static final String PARAM_SWAP_SOLS_AFTER_ITERATIONS = "itersBetweenSolSwaps";
	public static final String PARAM_ALG_CONSTRAINT_HANDLING = "algConstraintHandling";
	public static final String PARAM_POP_SWAP_REGIME = "popSwapRegime";
	
	/** Number of iterations between swapping the instances' populations */ 
	 protected int swapPeriod;

	 /** Population swap regime used */
	 protected PopSwapRegime swapRegime;
	 
	 protected List<Class<?>> algClasses;
	 
	/** List of algorithms used in this parallel implementation */ 
	protected List<NSGA> algs;
	
	/** Properties storing information about the NSGA algorithms */
	protected List<PropertyMap> algParams;
	
	private List<ConstraintHandling> constraintHandlingUsed;
	
	private List<NSGARunner> runners;
	
	private Object lock = new Object();
	private int numRunning;
	
	public ParallelNSGA() {
		// Defaults
		params.put(PARAM_SWAP_SOLS_AFTER_ITERATIONS, 50);
		// Constraint-handling keys are numbered from 1 with no gaps, because initialise reads keys
		// 1, 2, ... and stops at the first missing one. There must be at least as many keys as
		// algorithm instances.
		params.put(PARAM_ALG_CONSTRAINT_HANDLING + 1, ConstraintHandling.REPAIR);
		params.put(PARAM_ALG_CONSTRAINT_HANDLING + 2, ConstraintHandling.CONSTRAIN_DOMINANCE);
		params.put(PARAM_POP_SWAP_REGIME, PopSwapRegime.ALL_FEASIBLE);
		
		constraintHandlingUsed = new Vector<ConstraintHandling>(2);
		
		runners = new Vector<NSGARunner>();
	}
	
	@Override
	public void initialise(EmbeddedSystemProblem problem, PropertyMap externalParams,
						   Collection<Architecture> partialInitPop, PopulationGenerator popGenerator) {
		super.initialise(problem, externalParams, partialInitPop, popGenerator);
		
		//********* Initialise algorithm **********
		log.info(Conf.instance());
		
		// Initialise EA-specific parameters
		swapPeriod = params.getInt(PARAM_SWAP_SOLS_AFTER_ITERATIONS);
		swapRegime = (PopSwapRegime) params.get(PARAM_POP_SWAP_REGIME);
		
		// Exactly two instances are created. The swap methods and the merge read algs.get(0) and
		// algs.get(1) directly.
		algClasses = Arrays.asList(NSGA.class,NSGA.class);
		constraintHandlingUsed.clear();
		for(int algID=1;params.get(PARAM_ALG_CONSTRAINT_HANDLING + algID) != null;algID++) {
			constraintHandlingUsed.add((ConstraintHandling)  params.get(PARAM_ALG_CONSTRAINT_HANDLING + algID));
		}

		//*********** Allocate memory ***********
		if(algs == null) {
			instantiateAlgorithms();
		}
		
		// Initialise parameters
		PropertyMap nsgaParams = algParams.get(0);
		
		for(int i=0;i<algs.size();i++) {
			NSGA alg = algs.get(i);
			// Every instance gets the same PropertyMap object, and only ConstraintHandling changes
			// between calls. Instance i uses constraint-handling entry i+1.
			nsgaParams.put(PARAM_CONSTRAINT_HANDLING, constraintHandlingUsed.get(i));
			
			alg.initialise(problem, nsgaParams, null, popGenerator);
			
			// This guard keeps runners at one per instance when initialise is called again.
			if(runners.size() < algs.size()) {
				runners.add(new NSGARunner(alg));
			}
		}
	}
	
	public synchronized void changePopulation(Collection<Architecture> newPopulation) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public synchronized void injectSolutions(Collection<Architecture> newSolutions) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public synchronized void changeParameters(PropertyMap params) {
		throw new UnsupportedOperationException("Not implemented yet");
	}
	
	protected void instantiateAlgorithms() {
		Conf conf = Conf.instance();
		
		if(algs == null) {
			algs = new Vector<NSGA>();
			algParams = new Vector<PropertyMap>();
		}
		
		try {
			Class<?> algClass;
			for(Iterator<Class<?>> algClassIterator = algClasses.iterator();
				algClassIterator.hasNext();) {
				algClass = algClassIterator.next();
				algs.add((NSGA) algClass.newInstance());
				algParams.add(conf.getApplicableParameters(algClass));
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public boolean hasMoreIterations() {
		for(NSGA alg : algs)
			if(!alg.hasMoreFunctionEvaluations())
				return false;
		return true;
	}

	/**
	 * Executes a constant amount of iterations of <i>each</i> of the different
	 * sub-algorithms and then grants exchange of desired EA-specific solutions.
	 */
	@Override
	public void oneIteration() {
		// Every runner from the previous call must have reported completion before new runs start.
		assert numRunning == 0;
		
		// Run each algorithm for given number of iterations
		for(NSGARunner runner : runners) {
			startAlg(runner, swapPeriod);
		}
		
		// Wait for all the runs to finish
		synchronized(this) {
			// Each runner notifies once as it finishes, so the count is checked again after every
			// wake-up. An interrupt is only logged, and waiting continues until all runners are
			// done.
			while(numRunning > 0) {
				try {
					this.wait();
				} catch(InterruptedException ie) {
					if(log.isWarnEnabled())
						log.warn("Interrupted while waiting for processing threads to finish executing");
				}
			}
		}
		
		assert numRunning == 0;
		
		// Output report of execution times
		String runnerTimesMsg = "";
		// Runner i and constraint-handling entry i belong to the same instance, so the entry
		// serves as the label.
		for(int i=0;i<runners.size();i++)
			runnerTimesMsg +=
				"\t...with " + constraintHandlingUsed.get(i) + ": " +
				runners.get(i).getElapsedTime() + "ms";
		log.info("Time for " + swapPeriod + " iterations of NSGA" +
				runnerTimesMsg);
		
		// Determine minimum of feasible solutions to be exchanged
		int minFeasible = determineMinFeasibleCount();
		log.info("After " + algs.get(0).currIteration +
				" iterations minimum number of " +
				 "feasible solutions is " + minFeasible);
		
		// Exchange solutions
		if(hasMoreIterations()) {
			swapPopulations(minFeasible);
			mergeAlgorithmFronts();
		}
	}
	
	@Override
	public void finalise() {
		// Merged first, so that the run's one hypervolume is that of the final fronts
		mergeAlgorithmFronts();
		super.finalise();
	}
	
	private int determineMinFeasibleCount() {
		// If algs is empty, Integer.MAX_VALUE is returned.
		int minFeasible = Integer.MAX_VALUE;
		for(NSGA alg : algs)
			minFeasible = Math.min(minFeasible, alg.getFeasibleCount());
		return minFeasible;
	}
	
	private void swapPopulations(int minFeasible) {
		switch(swapRegime) {
		case ALL_FEASIBLE:
			swapFirstNSolutions(minFeasible);
			break;
		case RANDOMLY_REALLOCATE:
			randomlyReallocateIndividuals();
			break;
		}
	}
	
	private void swapFirstNSolutions(int n) {
		// When n is zero or less, nothing is exchanged. n must not exceed either population size.
		if(n > 0) {
			List<Architecture> pop1 = algs.get(0).getPopulation();
			List<Architecture> pop2 = algs.get(1).getPopulation();
			// subList returns views of pop1 and pop2, so the results are copied into new lists
			// before the sources are cleared. For example, with n=3 and sizes 10 and 12, pop1
			// becomes pop2[0..3) plus pop1[3..10), and both sizes are kept.
			List<Architecture> toPop1 = new ArrayList<Architecture>(n);
			List<Architecture> toPop2 = new ArrayList<Architecture>(n);

			// swap the first n solutions
			toPop1.addAll(pop2.subList(0, n));
			toPop1.addAll(pop1.subList(n, pop1.size()));
			toPop2.addAll(pop1.subList(0, n));
			toPop2.addAll(pop2.subList(n, pop2.size()));

			pop1.clear();
			pop1.addAll(toPop1);
			pop2.clear();
			pop2.addAll(toPop2);
		}
	}
	
	
	/**
	 * Randomly reallocate solutions from each of the two algorithms to each
	 * population. 
	 *
	 */
	private void randomlyReallocateIndividuals() {
		Random rand = Conf.instance().random;
		
		// Obtain the population of each of the two algorithms
		List<Architecture> pop1 = algs.get(0).getPopulation();
		List<Architecture> pop2 = algs.get(1).getPopulation();
		// The sizes are recorded before clearing so that each population ends at its original
		// size.
		int pop1TargetSize = pop1.size();
		int pop2TargetSize = pop2.size();
		
		// Create merged population containing all individuals
		List<Architecture> mergedPop =
			new ArrayList<Architecture>(pop1TargetSize + pop2TargetSize);
		mergedPop.addAll(pop1);
		mergedPop.addAll(pop2);
		pop1.clear();
		pop2.clear();
		
		// Sequentially assign solutions to each pop with probability
		int i = 0;
		// Each solution goes to either population with probability 0.5 until one of them is full.
		// The loops after this one place the rest, so each merged solution is assigned exactly
		// once.
		for(;pop1.size() < pop1TargetSize && pop2.size() < pop2TargetSize;) {
			((rand.nextDouble() < 0.5) ? pop1 : pop2).add(mergedPop.get(i++));
		}
		
		// When any of the populations has reached its target size cram the
		//  remaining solutions in the remaining population.
		for(;pop1.size() < pop1TargetSize;) pop1.add(mergedPop.get(i++));
		for(;pop2.size() < pop2TargetSize;) pop2.add(mergedPop.get(i++));
		
		// Finally we have to re-sort the populations to avoid having inconsistent data. 
		for(NSGA alg : algs)
			alg.fastNonDominatedSort();
	}
	
	/**
	 * Extracts, from the algorithms' populations, the solutions that belong to
	 * the first front and merges them into a single array.
	 *
	 */
	private void mergeAlgorithmFronts() {
		// The merged population holds only feasible rank-1 solutions from each instance.
		population.clear();
		for(Algorithm alg : algs)
			extractFirstFront(alg.getPopulation(), population);
		
		// Extract the nondominated solutions of the merged fronts
		// nondominatedSolutions must be a LinkedList, or this cast throws ClassCastException.
		NSGA.extractNondominatedFront(population,
							  (LinkedList<Architecture>) this.nondominatedSolutions,
							  new HashSet<Architecture>(),
							  ConstraintHandling.IGNORE,
							  1d);
	}
	
	/**
	 * The method assumes that the individuals in the input array are sorted by
	 * Pareto front, as does the function
	 * {@link NSGA#fastNonDominatedSort()}. 
	 * @param srcPop Source population from which to extract solutions
	 * @param destPop Target population to which solutions will be added
	 */
	private void extractFirstFront(List<Architecture> srcPop,
									 List<Architecture> destPop) {
		// srcPop must be non-empty, because next() is called without checking hasNext().
		// Collection stops at the first infeasible solution or the first solution whose rank is
		// not 1, which relies on the front ordering.
		Iterator<Architecture> solIter = srcPop.iterator();
		for(Architecture aSol = solIter.next();
				aSol != null && aSol.isFeasible() && 
						aSol.getRank() == 1;
				aSol = solIter.hasNext() ? solIter.next() : null) {
			destPop.add(aSol);
		}
	}
	
	
	/**************************************************************************
	 * MULTITHREADING CONTROL
	 **************************************************************************/
	public void startAlg(NSGARunner runner, int iterationsToRun) {
		// The count is raised before the runner runs, so the waiting loop cannot see zero while
		// this runner is still pending.
		synchronized(lock) {
			runner.iterationsToRun = iterationsToRun;
			numRunning++;
		}
		// Run on this thread: the instances share Conf.random and the evaluation counter, so
		// running them at the same time would make a seeded run unrepeatable.
		runner.run();
	}
	
	protected class NSGARunner implements Runnable {
		int iterationsToRun;
		Algorithm algToRun;
		long start, end;
		
		public NSGARunner(Algorithm algToRun) {
			this.algToRun = algToRun;
		}
		
		public long getElapsedTime() {
			return end - start;
		}
		
		@Override
		public void run() {
			start = System.currentTimeMillis();
			
			for(int i=0;i<iterationsToRun;i++) {
				// The run stops early once this instance's evaluation budget is used up.
				if(algToRun.hasMoreFunctionEvaluations()) {
					algToRun.oneIteration();
				} else {
					break;
				}
			}
			
			// Synchronise and report completion
			synchronized(lock) {
				end = System.currentTimeMillis();
				numRunning--;
				
				// Notify the main thread waiting for the runs to finish
				synchronized(ParallelNSGA.this) {
					ParallelNSGA.this.notify();
				}
			}
		}
	}
}
