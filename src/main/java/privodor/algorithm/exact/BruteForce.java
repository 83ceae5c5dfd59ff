/*
 * Finds nondominated deployments by enumerating every assignment of components to hosts
 * depth-first, placing a component only on hosts that allow it and still have enough memory.
 * initialise copies component memory, host memory and the localisation flags out of the problem's
 * properties. oneIteration then runs the whole search once, and each complete assignment is
 * evaluated and passed to the dominance check. ai_HM is shared across the recursion as each host's
 * remaining memory and is restored after every branch.
 */
package privodor.algorithm.exact;

import privodor.algorithm.Algorithm;
import privodor.algorithm.PopulationGenerator;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.problem.deployment.solution.OriginalDeploymentSolution;
import privodor.solution.Architecture;
import privodor.util.PropertyMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * This bruteforce Algorithm takes the structure members and simply tests
 * all possible solutions. Only small problems can be solved this way.
 * 
 */
public class BruteForce extends Algorithm {
    private  static final Log log = LogFactory.getLog(BruteForce.class);
	
    /**
     * Indexed [host][component]; a value of 1 lets that component be placed on that host.
     */
    private int ai_Loc[][];
	private int ai_HM[];
	/**
	 * Host index of each component along the current search path, or -1 while it is unplaced.
	 */
	private int ai_Dep[];
	private int ai_CM[];
	private int i_Feasible;

	public BruteForce() {}
	
	@Override
	public void initialise(EmbeddedSystemProblem problem, 
						   PropertyMap params, 
						   Collection<Architecture> partialInitPop,
						   PopulationGenerator popGenerator) {
		super.initialise(problem, params, partialInitPop, popGenerator);
		
		
		ai_Loc = new int[i_ECUs][i_Comps];
		ai_HM = new int[i_ECUs];
		ai_Dep = new int[i_Comps];
		ai_CM = new int[i_Comps];
		
		List<Component> comps = problem.getComponents();
		
		for (int iC = 0; iC < i_Comps; iC++) {
			Component oComp = comps.get(iC);
			this.ai_CM[iC] = oComp.getIntProperty("Mem");
			this.ai_Dep[iC] = -1;
			
		}
		
		List<Host> ecus = problem.getECUs();
		
		for (int iH = 0; iH < i_ECUs; iH++) {
			Host oECU = ecus.get(iH);
			this.ai_HM[iH] = oECU.getIntProperty("Mem");
			for (int iC = 0; iC < i_Comps; iC++) {
				this.ai_Loc[iH][iC] = oECU.getIntFromListProperty("LocalisationList",iC);
			}
			System.out.println("Loc H"+iH+"="+Arrays.toString(this.ai_Loc[iH]));
		}
		System.out.println("Component Memory : "+Arrays.toString(ai_CM));
		System.out.println("Host Memory : "+Arrays.toString(ai_HM));
	}	
	
	@Override
	public void oneIteration() {
		i_Feasible = 0;
		
		if (log.isDebugEnabled())
			log.debug(m_Watch.GetElapsed()+":Starting "+" H"+i_ECUs+"_C"+i_Comps);
		
		enumerateSolutions(0);
		
		if (log.isDebugEnabled()) {
			// The logged space counts all unconstrained assignments, hosts to the power of
			// components: 3 hosts and 4 components give 81.
			log.debug("Search Complete." +
					"Search Space=" + Math.pow(i_ECUs, i_Comps)
					+ " Feasible=" + i_Feasible);
		}
		printCurrentNondominatedSolutions("Final Pareto Set");
		
		incrementIteration();
	}
	
	private void enumerateSolutions(int iCompIndex) {
		// Stop Condition
		if (iCompIndex == i_Comps) {
			// Counts every complete assignment reached, and only those that passed the
			// localisation and memory checks at each step.
			i_Feasible += 1;

			// All Deployed here. Output
			OriginalDeploymentSolution oDep = getCurrentDeployment();
			
			problem.evaluateAttributes(oDep);
			
			// Add to Pareto Set if required
			checkDominance(oDep);
		} else {
			// Add Component to all permissible ECUs
			for (int iH = 0; iH < i_ECUs; iH++) {
				// With 10 units free on a host and a component needing 4, the host drops to 6 for
				// the deeper levels and returns to 10 before the next host is tried.
				if ((this.ai_Loc[iH][iCompIndex] == 1) && (this.ai_HM[iH] >= this.ai_CM[iCompIndex])) {
					// deploy
					int iOldHost = this.ai_Dep[iCompIndex];
					
					if (iOldHost != -1) {
						this.ai_HM[iOldHost] += this.ai_CM[iCompIndex];
					}
					this.ai_Dep[iCompIndex] = iH;
					this.ai_HM[iH] -= this.ai_CM[iCompIndex];
					
					// recurse to next component
					enumerateSolutions(iCompIndex + 1);
					
					// undeploy before trying the next host
					this.ai_HM[iH] += this.ai_CM[iCompIndex];
					this.ai_Dep[iCompIndex] = -1;
				}
			}
		}
	}

	/**
	 * Creates an unevaluated deployment solution from the arrays of integers
	 * used when enumerating.
	 * @return Returns an OriginalDeploymentSolution
	 */
	private OriginalDeploymentSolution getCurrentDeployment() {
		OriginalDeploymentSolution oDep = new OriginalDeploymentSolution(i_ECUs, i_Comps);
		
		for (int iC = 0; iC < i_Comps; iC++) {
			// Copies one component's host choice into the solution.
			oDep.set(iC, this.ai_Dep[iC]);
		}
		
		return oDep;
	}
   
}
