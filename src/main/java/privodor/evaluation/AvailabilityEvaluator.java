package privodor.evaluation;

import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.problem.deployment.solution.DeploymentSolution;
import privodor.solution.Architecture;

import java.io.Serializable;
import java.util.List;

/**
 * Calculates the Architecture availability, by multiplying the availability of all hosts involved
 *
 */
public class AvailabilityEvaluator extends ArchitectureEvaluator implements Serializable{

	public AvailabilityEvaluator() {
		super("Aval", false);	
	}

	/**
	 * Evaluate the product of the availabilities of the hosts of all components
	 * @param oProblem
	 * @param oArch
	 * @return the availability
	 */
	@Override
	public double evaluate(EmbeddedSystemProblem oProblem, Architecture oArch) {
		double dAval = 1.0;
		List<Host> ecus = oProblem.getECUs();			
		// Any other architecture type gives an availability of 1.0.
		if( oArch instanceof DeploymentSolution) {
			DeploymentSolution oDep = (DeploymentSolution)oArch;
			for(int iCompi=0; iCompi<oProblem.getComponentCount();iCompi++) {
				int iHosti = oDep.getHostIndex(iCompi);				
				Host ecu = ecus.get(iHosti);
				// Both rates are scaled by the same factor, so the scaling cancels in the ratio
				// below.
				double dLi = ecu.getDoubleProperty("FailureRate")*1000;
				double dRr = ecu.getDoubleProperty("RepairRate")*1000;
				// steady-state availability of the host
				dAval *= (1.0 - ((dLi)/(dRr+dLi)));
			}
		}
		return dAval;
		}

}
