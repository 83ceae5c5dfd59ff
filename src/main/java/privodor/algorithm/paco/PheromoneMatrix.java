package privodor.algorithm.paco;

import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.Host;
import privodor.problem.deployment.solution.ECUBasedDeployment;
import privodor.solution.Architecture;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Encapsulates the pheromone values for assigning each component to each ECU.
 */
public class PheromoneMatrix {
	
	private double[][] pheroMatrix;
	private int compCount;
	private int ecuCount;
	
	private double pheroAddition;
	private double initPheromone;
	
	private Random rnd;
	
	public PheromoneMatrix( int compCount, int ecuCount ){
		this.compCount = compCount;
		this.ecuCount = ecuCount;
		pheroMatrix = new double[compCount][ecuCount];
		// A small positive start value keeps every entry above zero, so maxSelect always finds a
		// maximum and roulette sums are nonzero.
		initPheromone = 0.01;
		pheroAddition = 0.9;
		
		rnd = Conf.instance().random;
	}
	
	/**
	 * 
	 * @param compCount
	 * @param ecuCount
	 * @param pheroAddition
	 */
	public PheromoneMatrix( int compCount, int ecuCount, double pheroAddition ){
		this( compCount, ecuCount );
		this.pheroAddition = pheroAddition;
	}
	
	/**
	 * Initialise Pheromone trail
	 */
	public void init(){
		for ( int i = 0; i < compCount; i++ ){
			for ( int j = 0; j < ecuCount; j++ ){
				pheroMatrix[i][j] = initPheromone;
			}
		}
	}
	
	/**
	 * Returns the pheromone value of component iComp being assigned to ECU iEcu.
	 * 
	 * @param iComp
	 * @param iEcu
	 * @return
	 */
	public double getPheromone( int iComp, int iEcu ){
		return pheroMatrix[iComp][iEcu];
	}
	
	/**
	 * Updates pheromone value of component iComp being assigned to ECU iEcu to pheromone.
	 * 
	 * @param iComp The index of the component.
	 * @param iEcu The index of the ECU.
	 * @param pheromone The new pheromone value.
	 */
	public void setPheromone( int iComp, int iEcu, double pheromone ){
		pheroMatrix[iComp][iEcu] = pheromone;
	}
	
	/**
	 * Update the matrix of pheromone. Called by PACO.oneIteration()
	 * @param solutions The solutions to update pheromones with.
	 */
	protected void updatePheromones( List<Architecture> solutions ){
		int solCount = solutions.size();
		for ( int j = 0; j < solCount; j++ ){
			ECUBasedDeployment sol =  ( ECUBasedDeployment ) solutions.get( j );
			for ( int i = 0; i < ecuCount; i++ ){
				List<Component> ecuSpecificCompList = sol.getComponentListForHost( i, null );
				for ( Component component : ecuSpecificCompList ) {
					// Each solution deposits pheroAddition/solCount, so a component on the same
					// ECU in all solutions gains pheroAddition in total. With 3 solutions and 0.9,
					// each adds 0.3, and the entry goes from 0.01 to 0.91.
					pheroMatrix[ component.index ][ i ] += pheroAddition / solCount;
				}
			}
		}
	}
	
	/**
	 * Selects an ECU for comp iComp using the maximal amount of pheromone on the trail.
	 * 
	 * @param iComp The index of the component to be assigned.
	 * @param ecus The list of possible ECUs.
	 * @return The index of the ECU for iComp with the highest Pheromone value.
	 */
	public int maxSelect( int iComp, List<Host> ecus ){
		// The search starts at 0, which relies on entries being positive so at least one host
		// matches the maximum.
		double value = 0;
		List<Integer> indexes = new LinkedList<Integer>();
		for ( Host e : ecus ){
			if ( pheroMatrix[iComp][e.index] > value ) {
				value = pheroMatrix[iComp][e.index];
			}
		} 
		
		// Get all the indexes that fetched max value
		for (Host e : ecus ){
			// Exact equality is reliable here because both values are read from the same array.
			if ( pheroMatrix[iComp][e.index] == value ) {
				indexes.add( e.index );
			}
		}
		
		// One with max and where multiple indexes has same value, select an index randomly
		return indexes.get( rnd.nextInt( indexes.size() ) );
	}
	
	/**
	 * Selects an ECU for component iComp using roulette-wheel selection with a freshly drawn random value.
	 * 
	 * @param iComp The index of the component to be assigned.
	 * @param ecus The list of possible ECUs.
	 * @return The index of the selected ECU.
	 */
	public int rouletteSelect( int iComp, List<Host> ecus ){
		return rouletteSelect( iComp, ecus, rnd.nextDouble() );
	}
	
	/**
	 * Selects an ECU for comp using roulette-wheel selection, using the supplied rnd as the random value.
	 * 
	 * @param iComp The index of the component to be assigned.
	 * @param ecus The list of possible ECUs.
	 * @param rnd The random value for selection.
	 * @return The index of the selected ECU.
	 */
	public int rouletteSelect( int iComp, List<Host> ecus, double rnd ){
		double sum = 0;
		// Holds running sums of pheromone over the candidate hosts, in list order.
		double[] runningSums = new double[ecus.size()];
		int ecuIndex = 0;
		for ( int i = 0; i < runningSums.length; i++ ){
			sum += pheroMatrix[iComp][ecus.get(i).index];
			runningSums[i] = sum;
		}
		// Picks the first host whose normalised running sum reaches rnd. With pheromones 0.01 and
		// 0.03, the bounds are 0.25 and 1.0, and rnd 0.3 picks the second. The last bound is
		// exactly 1.0, so any rnd up to 1 stops inside the array.
		while ( rnd > runningSums[ecuIndex]/sum ) {
			ecuIndex++;
		}
		// Returns the host's own index, not its position in the candidate list.
		return ecus.get(ecuIndex).index;
	}
}
