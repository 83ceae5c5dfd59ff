package privodor.algorithm.paco;

import privodor.algorithm.Algorithm;
import privodor.algorithm.PopulationGenerator;
import privodor.algorithm.Stats;
import privodor.algorithm.hillclimbing.HillClimbing;
import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.problem.deployment.solution.ECUBasedDeployment;
import privodor.reporting.HypervolumeDevelopment;
import privodor.solution.Architecture;
import privodor.solution.ArchitectureComparator;
import privodor.solution.OutOfOptionsException;
import privodor.util.PropertyMap;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class implementing a Pareto Ant Colony Optimization (PACO) algorithm.
 */
public class PACO extends Algorithm {
	/**
	 * Logs progress and the diagnostics for failed construction attempts.
	 */
	private static final Log log = LogFactory.getLog( PACO.class );
	private static final Log resultsLog = LogFactory.getLog( "Results" );

	//Parameter keys for the PACO algorithm
	public static final String PAR_SOL_PER_CYCLE = "solutionsCycle";
	public static final String PAR_PHERO_ADDITION = "pheroAddition";
	public static final String PAR_TRANS_RULE = "transitionRule";
	public static final String PAR_BUILD_PHER_FROM_K = "kSolutionsUpdatePher";
	public static final String PAR_COMP_SEL_ORDER = "compSelOrder";

	//Algo specific variables
	private int solPerCycle;
	private double pheroAddition;
	private double transitionRule;
	private int kSolsToBuildPher;
	private int evalCount;
	private int timeout;

	private CompSelectionOrder compSelOrder;
	private boolean doHillclimbing;


	private HillClimbing hillclimber;

	private PheromoneMatrix pheroMatrix;

	/**
	 * Working data structure that stores the partial list of non-dominated solutions selected
	 * by findPartialFront for the pheromone trail update
	 */
	List<Architecture> selectedNondominated;

	/**
	 * The list of Comparator that orders the solutions assuming one objective value at a time. <br>
	 * Used by <code>findPartialFront</code> to sort the solutions by a randomly chosen objective.
	 */
	ArchitectureComparator[] comparator;

	/**
	 * The random variable
	 */
	private Random rnd;

	/**
	 * The list of components
	 */
	private List<Component> components;
	private List<Component> orderedComponents;

	/**
	 * The list of ECUs.
	 */
	private List<Host> ecus;

	/**
	 * Collection of architectures that are currently in the front.
	 */
	LinkedList<Architecture> currFront;

	/**
	 * Solutions sorted by front, filled by the fast non-dominated sort.
	 */
	List<Architecture> sortedNondominated;

	/**
	 * Exception to be thrown if a component cannot be assigned to any ECU.
	 */
	OutOfOptionsException ooex;

	/**
	 * Builds one comparator per objective index, so findPartialFront can sort by any objective
	 * from 0 to evalCount-1.
	 */
	public PACO() {
		super();
		evalCount = Conf.instance().getEvaluatorsCount();
		rnd = Conf.instance().random;
		// Limits consecutive failed construction attempts before oneIteration ends the run, and
		// consecutive failed hill-climbing moves from one architecture before doLocalSearch skips it.
		timeout = 30;
		selectedNondominated = new LinkedList<Architecture>();
		comparator = new ArchitectureComparator[ evalCount ];
		for ( int i = 0; i < evalCount; i++ ) {
			comparator[ i ] = new ArchitectureComparator( i );
		}
		currFront = new LinkedList<Architecture>();
		sortedNondominated = new LinkedList<Architecture>();
	}

	@Override
	public void initialise( EmbeddedSystemProblem problem, PropertyMap newParams,
			Collection<Architecture> partialInitPop, PopulationGenerator popGenerator ) {
		super.initialise( problem, newParams, partialInitPop, popGenerator );
		// One exception instance is created here and rethrown by every failed construction.
		ooex = new OutOfOptionsException( "No ECU options because of enemy assignments" );

		solPerCycle = params.getInt( PAR_SOL_PER_CYCLE );
		pheroAddition = params.getDouble( PAR_PHERO_ADDITION );
		transitionRule = params.getDouble( PAR_TRANS_RULE );
		kSolsToBuildPher = params.getInt( PAR_BUILD_PHER_FROM_K );

		// The parameter must hold a CompSelectionOrder value, because it is cast directly.
		compSelOrder = ( CompSelectionOrder ) params.get( PAR_COMP_SEL_ORDER );
		doHillclimbing = params.getBoolean( HillClimbing.PAR_HILLCLIMBING );

		switch ( compSelOrder ) {
		case RANDOMISED:
			orderedComponents = new Vector<Component>( problem.getComponents() );
			break;
		case DEFAULT:
			orderedComponents = problem.getComponents();
			break;
		case FEWEST_ASSIGNMENTS:
			orderedComponents = problem.getCompsSortedByPossibleAssignments();
			break;
		case FEWEST_ASSIGNMENTS_LARGEST_SIZE:
			orderedComponents = problem.getCompsSortedByPossibleAssignmentsAndSize();
			break;
		}

		initialiseZeroArray( solPerCycle );

		// initialise local pheromone trail
		ecus = problem.getECUs();

		// The matrix is sized from the component and ECU counts, so component and host indexes
		// must lie below these.
		pheroMatrix = new PheromoneMatrix( i_Comps, i_ECUs, pheroAddition );
		components = problem.getComponents();

		if ( doHillclimbing ) {
			hillclimber = new HillClimbing( problem, params );
		}
		printCurrentNondominatedSolutions( "Intial" );
	}

	@Override
	public void oneIteration() {
		ECUBasedDeployment solution = null;
		int attempts = 0;

		if ( log.isDebugEnabled() ) {
			log.debug( m_Watch.GetElapsed() + ": Itr: " + ( currIteration + 1 ) + " Evals="
					+ Stats.instance().getEvaluationCounter() );
		}
		// The pheromone trail is reset every iteration, so it reflects only the solutions chosen
		// from the current front below.
		pheroMatrix.init();
		population.clear();

		// Select k solutions, partially build pheromone matrix table
		if ( ! nondominatedSolutions.isEmpty() ) {
			// Only a contiguous window of the front, sorted by one random objective, deposits
			// pheromone.
			findPartialFront( nondominatedSolutions, selectedNondominated );
			assert selectedNondominated.size() > 0 && selectedNondominated.size() <= kSolsToBuildPher;
			pheroMatrix.updatePheromones( selectedNondominated );
		}

		// k counts successful constructions only. A failed attempt does not advance k and is
		// retried.
		for ( int k = 0, incomplete = 0; k < solPerCycle; ) {
			try {
				solution = constructNewSolution();

				problem.evaluateAttributes( solution );
				
				population.add( solution );

				// The failure counter restarts after each success, so only failures in a row count
				// against the timeout.
				attempts = 0;
				k++;
			} catch ( OutOfOptionsException oe ) {
				incomplete++;
				if ( log.isDebugEnabled() ) {
					log.debug( m_Watch.GetElapsed() + "Failed PACO attempt " + oe.getMessage() );
				}
				attempts++;
				// After more than timeout failures in a row, for example 31 with the default of
				// 30, this iteration keeps the solutions built so far and the run ends (no more
				// evaluations), so it is finalised with its results.
				if ( attempts > timeout ) {
					if ( log.isInfoEnabled() ) {
						log.info( m_Watch.GetElapsed() + "No solution after " + timeout + " attempts. Giving up." );
					}
					maxEvaluations = 0;
					break;
				}
			}
		}

		// Merges this iteration's solutions into the running nondominated set in place.
		findNondominatedFront( (LinkedList<Architecture>) (nondominatedSolutions), population );

		if ( doHillclimbing ) {
			doLocalSearch( nondominatedSolutions );
		}

		if ( log.isDebugEnabled() ) {
			log.debug( m_Watch.GetElapsed() + ": Itr: " + ( currIteration + 1 ) + " Evals="
					+ Stats.instance().getEvaluationCounter() );
			printCurrentNondominatedSolutions( "Iteration :" + ( currIteration + 1 ) );
		}

		// The hypervolume is recorded against the evaluations used so far, after any local search.
		double hv = computeBalancedHypervolume( nondominatedSolutions );
		HypervolumeDevelopment.getInstance().addHypervolumeForIteration( hv, getNumberEvaluations() );

		incrementIteration();
	}

	@Override
	public void finalise() {
		super.finalise();
		Collections.sort( nondominatedSolutions, comp );
		printCurrentNondominatedSolutions( "Final" );

		if ( doHillclimbing ) {
			double avgImprovingMoves = hillclimber.getAverageImprovingMoves();

			log.info( "Hillclimber made an average " + avgImprovingMoves + " improving moves." );
			log.info( "Hillclimber used "
					+ ( ( double ) hillclimber.getNumberOfUsedEvaluations() / Stats.instance()
							.getEvaluationCounter() ) + " of the evaluations." );
		}
	}

	/**
	 * Construction of the solution for a single ant.
	 * 
	 * @return Deployment.
	 */
	public ECUBasedDeployment constructNewSolution() throws OutOfOptionsException {

		List<Host> possibleEcus = new LinkedList<Host>();
		ECUBasedDeployment solution = new ECUBasedDeployment( i_ECUs, i_Comps );
		int ecuIndex = 0;
		BitSet compBits = new BitSet();
		compBits.set( 0, i_Comps );
		int[] memConstraints = new int[ i_ECUs ];

		// Set bits mark components not yet assigned. The loop ends when every component has a
		// host.
		while ( !compBits.isEmpty() ) {
			Component comp = selectNextComponent( compBits );

			possibleEcus.clear();
			possibleEcus.addAll( comp.getCanUseHosts() );

			// Only enemies already assigned, meaning their bit is cleared, can rule out a host.
			// Enemies placed later are checked when their own turn comes.
			for ( Component c : comp.getMustNotColocateWith() ) {
				if ( !compBits.get( c.index ) ) {
					possibleEcus.remove( ecus.get( solution.getHostIndex( c.index ) ) );
				}
			}

			// Throwing here discards the whole partial deployment, and oneIteration then starts a
			// new ant.
			if ( possibleEcus.isEmpty() ) {
				throw ooex;
			}
			
			boolean memOk = false;
			while ( !memOk ) {
				// transitionRule is the chance of the greedy max choice. With 0.8, about 20% of
				// picks use the roulette wheel.
				if ( rnd.nextDouble() >= transitionRule ) {
					ecuIndex = pheroMatrix.rouletteSelect( comp.index, possibleEcus );
				} else {
					ecuIndex = pheroMatrix.maxSelect( comp.index, possibleEcus );
				}

				// Apply memory constraint repair
				if ( memConstraints[ ecuIndex ] + comp.getIntProperty( "Mem" ) > ecus.get( ecuIndex ).getIntProperty(
						"Mem" ) ) {
					if ( log.isTraceEnabled() ) {
						log.trace( m_Watch.GetElapsed() + ": " + " H" + i_ECUs + "_C" + i_Comps + ": "
								+ "Memory constraint violation ..." );
					}
					// A host that would overflow its memory is dropped from the candidates for
					// this component only, and the selection is drawn again.
					possibleEcus.remove( ecus.get( ecuIndex ) );
					if ( possibleEcus.isEmpty() ) {
						if ( log.isTraceEnabled() ) {
							log.trace( m_Watch.GetElapsed() + ": " + " H" + i_ECUs + "_C" + i_Comps + ": "
									+ "Solution Creation Error! No possible ECU's" );
						}
						throw ooex;
					}
				} else {
					// Memory is booked only once the host is accepted, so rejected hosts keep
					// their running totals.
					memConstraints[ ecuIndex ] += comp.getIntProperty( "Mem" );
					memOk = true;
				}
			}

			solution.assignComponent( comp, ecuIndex );

			if ( log.isTraceEnabled() ) {
				log.trace( "Assigned component " + comp.index + " to ECU " + ecuIndex );
			}

			// Clearing the bit after assignment makes this component count as placed for later
			// enemy checks.
			compBits.clear( comp.index );
		}
		if ( log.isTraceEnabled() ) {
			log.trace( "\n" );
		}

		return solution;
	}

	/**
	 * Selects the next component to assign based on the preconfigured strategy.
	 * 
	 * @param available
	 *            Bitmap of available component (not yet assigned to ECUs).
	 * @return The selected component.
	 */
	protected Component selectNextComponent( BitSet available ) {
		int chosen;
		switch ( compSelOrder ) {
		case RANDOMISED:
			break;
		case DEFAULT:
			// DEFAULT takes the lowest unassigned index from the list, so list position must equal
			// component index.
			return orderedComponents.get( available.nextSetBit( 0 ) );
		case FEWEST_ASSIGNMENTS:
		case FEWEST_ASSIGNMENTS_LARGEST_SIZE:
			// The list is presorted, so the first component still unassigned is the one with the
			// fewest options left.
			for ( chosen = 0; chosen < i_Comps; chosen++ ) {
				if ( available.get( orderedComponents.get( chosen ).index ) ) {
					return orderedComponents.get( chosen );
				}
			}
			break;
		default:
			return null;
		}
		
		// RANDOMISED, and sorted orders that found nothing, draw a uniformly random unassigned
		// component.
		return orderedComponents.get( getRndIndex( available ) );
	}

	/**
	 * Selects a random index among the set bits of <code>available</code>.
	 * 
	 * @param available
	 *            Bitmap of available component (not yet assigned to ECUs).
	 * @return The selected index, or -1 if no bit is set.
	 */
	protected int getRndIndex( BitSet available ) {
		int index = -1;

		int bitCount = available.cardinality();
		if ( bitCount == 0 ) {
			return index;
		}

		// Walks target+1 set bits from the start. With bits {2,5,7} and target 1, this returns 5.
		int target = rnd.nextInt( bitCount );

		for ( int i = 0; i <= target; i++ ) {
			index = available.nextSetBit( index + 1 );
		}

		return index;
	}

	/**
	 * Selects randomly the subset of nondominated solutions from present population 
	 * to used to update Pheromone.
	 *
	 * @param nondominatedSolutions
	 *            The nondominated solutions to select from.
	 * @param selectedNondominated
	 *            The list to store the selected solutions in.
	 */
	public void findPartialFront( List<Architecture> nondominatedSolutions, List<Architecture> selectedNondominated ) {

		// select objective randomly
		Collections.sort( nondominatedSolutions, comparator[ rnd.nextInt( evalCount ) ] );

		// The window is centred on a random solution and holds at most 2*range+1 <= k entries.
		// With 10 solutions and k=5, a centre of 5 gives indexes 3..7, and a centre of 0 clips to
		// 0..2.
		int solutionsCount = nondominatedSolutions.size();
		int k = Math.min( solutionsCount, kSolsToBuildPher );
		int range = ( k - 1 ) / 2;
		int intRnd = rnd.nextInt( solutionsCount );
		int iLower = Math.max( 0, intRnd - range );
		int iUpper = Math.min( solutionsCount, intRnd + range + 1 );

		selectedNondominated.clear();
		selectedNondominated.addAll( nondominatedSolutions.subList( iLower, iUpper ) );
	}

	public void findNondominatedFront( LinkedList<Architecture> currNondominated,
			List<Architecture> newSolutions ) {

		int i = 0;
		int j = 0;

		if ( newSolutions.isEmpty() ) {
			return;
		}
		// An empty front is seeded with the first new solution, which then has nothing to be
		// compared against.
		if ( currNondominated.isEmpty() ) {
			currNondominated.add( newSolutions.get( 0 ) );
			i = 1;
		}

		for ( ; i < newSolutions.size(); i++ ) {
			Architecture solution = newSolutions.get( i );

			// The candidate is appended tentatively. The scan stops before the last slot so the
			// candidate is never compared with itself.
			currNondominated.add( solution );
			boolean isNondominated = true; // assume nodominance first
			j = 0;

			// scan the tentative set of nondominated seekSet (currNondominated) to
			// update or not
			while ( isNondominated && j < currNondominated.size() - 1 ) {
				Architecture domSolution = currNondominated.get( j );
				// a solution from population dominates new solution
				if ( domSolution.isDominated( solution ) ) {
					// j is not advanced, because removal shifts the next entry into slot j.
					currNondominated.remove( j );
				} // remove the dominated solution and scan next solution in population
				// seekSet. Similar to -- j; ++j;
				else if ( solution.isDominated( domSolution ) )
					//already nondominating at this point, thus -- j could be skipped
				{
					isNondominated = false;
					// The candidate is always the last element, so removeLast drops exactly it.
					currNondominated.removeLast(); // drop new solutions in the tentative seekSet
				} else {
					j++; // check next solution in the tentative nondominated seekSet
				}
			}
		}

	}

	/**
	 * NSGA-II's fast non-dominated sort. Sorts the current population of solutions given by the field
	 * {@link #population} together with the nondominated solutions, keeps up to {@link #solPerCycle} best
	 * solutions sorted by front and stores the first front in the field {@link #nondominatedSolutions}.
	 * <p>
	 * This method also sets the field {@link #frontSizes} which is used to generate the output data.
	 */
	private void fastNonDominatedSort() {

		// Start fresh
		population.addAll( nondominatedSolutions );
		currFront.clear();
		sortedNondominated.clear();
		Set<Architecture> allFronts = new HashSet<Architecture>();

		System.arraycopy( allZeroes, 0, frontSizes, 0, frontSizes.length );

		int rank = 0;
		while ( sortedNondominated.size() < solPerCycle ) {
			rank++;
			currFront.clear();
			extractNondominatedFront( population, currFront, allFronts );
			int currFrontSize = currFront.size();
			for ( Architecture sol : currFront ) {
				sol.setRank( rank );
			}

			// add fronts if size is smaller than population size
			if ( sortedNondominated.size() + currFront.size() <= solPerCycle ) {
				sortedNondominated.addAll( currFront );
				// add to fast lookup set of all non-dominated archs
				allFronts.addAll( currFront );
			} else {
				currFrontSize = solPerCycle - sortedNondominated.size();
				for ( int i = 0; i < currFrontSize; i++ ) {
					sortedNondominated.add( currFront.get( i ) );
				}
			}

			// Keep track of front sizes for output generation
			frontSizes[ rank - 1 ] = currFrontSize;
		}

		nondominatedSolutions.clear();
		nondominatedSolutions.addAll( sortedNondominated.subList( 0, frontSizes[ 0 ] ) );
	}

	/**
	 * Extracts the non-dominated front of a population.
	 * 
	 * @param lstSourcePop
	 *            The source population.
	 * @param lstNondominated
	 *            The list to store the non-dominated solutions in.
	 * @param otherFronts
	 *            Solutions to skip because they already belong to other fronts; may be null.
	 */
	public void extractNondominatedFront( List<Architecture> lstSourcePop,
			LinkedList<Architecture> lstNondominated, Set<Architecture> otherFronts ) {

		lstNondominated.clear();
		if ( lstSourcePop.isEmpty() ) {
			return;
		}

		// Skips leading solutions already in earlier fronts. At least one source solution must lie
		// outside otherFronts.
		Architecture firstInclusion;
		int first = 0;
		do {
			firstInclusion = lstSourcePop.get( first );
			first++;
			if ( otherFronts == null ) {
				break;
			}
		} while ( otherFronts.contains( firstInclusion ) );

		lstNondominated.add( firstInclusion );

		int popSize = lstSourcePop.size();
		for ( int i = first; i < popSize; ++i ) {
			Architecture sol = lstSourcePop.get( i );

			// Assume unique population members
			assert ! ( lstNondominated.contains( sol ) );

			// Check if the solution is in any fronts
			if ( otherFronts != null && otherFronts.contains( sol ) ) {
				continue;
			}
			lstNondominated.add( sol );
			boolean isNondominated = true;

			// Same tentative append-and-scan scheme as findNondominatedFront, with the candidate
			// kept last.
			int j = 0; // always point to the first entry => j < size-1
			// Scan the tentative set of non-dominated solutions (lstNondominated) to update or not
			while ( isNondominated && j < lstNondominated.size() - 1 ) {
				Architecture otherSol = lstNondominated.get( j );

				// Check if otherSol is dominated by sol with respect to all
				// objective functions
				if ( otherSol.isDominated( sol ) ) {
					// remove dominated solution otherSol from nondominated set
					lstNondominated.remove( j );
					// Because the dominance relationship is transitive
					// we don't need to check for additional "otherSol" elements
					// in lstNondominated that are dominated by sol

					// Check if sol is dominated by otherSol with respect to all
					// objective functions
				} else if ( sol.isDominated( otherSol ) ) {
					// Because the dominance relationship is transient, i>j. It
					// will lead to an error if the dominated solution otherSol
					// is skipped here
					isNondominated = false;
					lstNondominated.removeLast(); // drop new solution in the tentative seekSet
				} else {
					j++; // check next solution in the tentative non-dominated seekSet
				}

			}
		}
	}

	/**
	 * Executes a local search to nondominate the solutions
	 * 
	 * @param nondominatedSolutions
	 */
	private void doLocalSearch( List<Architecture> nondominatedSolutions ) {
		currFront.clear(); // only the current non-dominated set is searched
		currFront.addAll( nondominatedSolutions );
		boolean added = false;
		int hcSuccessCounter = 0;
		int repeats;

		// Starts with one attempt per architecture, and the retries of each move are added below.
		int attempts = currFront.size();

		for ( Architecture architecture : currFront ) {
			ECUBasedDeployment deployment = null;
			// Starting at -1 means a move that succeeds first time adds no retries.
			repeats = -1; // pre-decrement as, in some cases my methods return null

			switch ( hillclimber.hcType ) {
			case SWAP:
				while ( deployment == null && repeats < timeout ) {
					deployment = hillclimber.newSolutionThroughSwapMove( ( ECUBasedDeployment ) architecture );
					repeats++;
				}
				break;
			case SIMPLE:
				while ( deployment == null && repeats < timeout ) {
					deployment = hillclimber.newSolutionThroughSimpleReassignment( ( ECUBasedDeployment ) architecture );
					repeats++;
				}
				break;
			case SOPHISTICATED:
				while ( deployment == null && repeats < timeout ) {
					deployment = hillclimber.newSolutionThroughFollowOnMoves( ( ECUBasedDeployment ) architecture );
					repeats++;
				}
				break;
			default:
				// DIAGNOSTIC has no move
				return;

			}
			// After more than timeout failed tries in a row, no move is made from this architecture
			if ( deployment == null ) {
				attempts += repeats;
				continue;
			}
			// Evaluate new architecture
			problem.evaluateAttributes( deployment );

			// Try updating the NDS, return if dominated
			added = !checkDominance( deployment );
			if ( added ) {
				hcSuccessCounter++;
			}

			attempts += repeats; // sum the number of instantiations, including the failed ones

			// When the evaluation budget runs out, the method returns before the statistics are
			// recorded.
			if ( !hasMoreFunctionEvaluations() ) {
				return;
			}
		}

		hillclimber.addHillClimbingStats( hcSuccessCounter, attempts - hcSuccessCounter );
	}
}
