/*
 * For each ECU, the Mem values of the components deployed on it are subtracted from the host's own
 * Mem. Validate stops at the first host that overflows. quantifySatisfaction goes through every
 * host and adds up how far each one overflows, in the same Mem units.
 */
package privodor.problem.deployment.constraints;

import privodor.constraints.ConstraintHandler;
import privodor.problem.Component;
import privodor.problem.Host;
import privodor.problem.deployment.Deployment;
import privodor.problem.deployment.solution.DeploymentSolution;
import privodor.solution.Architecture;

import java.io.Serializable;
import java.util.List;

/**
 * Ensures that the total memory of the components deployed on an ECU does not exceed
 * the memory value of that ECU.
 * @see privodor.constraints.ConstraintHandler
 */

public class DeploymentMemoryConstraint extends ConstraintHandler implements Serializable{
	public DeploymentMemoryConstraint(Deployment oProblem) {
		super(oProblem);
	}

	@Override
	protected boolean Validate(Architecture oArch) {
		DeploymentSolution oDep = (DeploymentSolution)oArch;
		int iECUs = m_Problem.getECUCount();
		List<Host> lstECUS = m_Problem.getECUs();
		for(int iHost=0;iHost<iECUs;iHost++) {
			Host oHost = lstECUS.get(iHost);
			int iRemainingHM = oHost.getIntProperty("Mem");
			List<Component> lstComps = oDep.getComponentListForHost(iHost,m_Problem);
			for(int i=0;i<lstComps.size();i++) {
				Component oComp = lstComps.get(i);
				iRemainingHM -= oComp.getIntProperty("Mem");
				// Fails only once the remaining memory goes below zero, so components that fill a
				// host exactly are allowed.
				if(iRemainingHM<0){
					return false;
				}
			}
		}
		return true;
	}

	
	/**
	 * 0 means that the constraint is not violated, bigger values define ''stronger'' violations
	*/
	@Override
	public int quantifySatisfaction(Architecture oArch) {
		int violations = 0;
		DeploymentSolution oDep = (DeploymentSolution)oArch;
		int iECUs = m_Problem.getECUCount();
		List<Host> lstECUs = m_Problem.getECUs();
		for(int iHost=0;iHost<iECUs;iHost++) {
			Host oHost = lstECUs.get(iHost);
			int iRemainingHM = oHost.getIntProperty("Mem");
			List<Component> lstComps = oDep.getComponentListForHost(iHost,m_Problem);
			for(int i=0;i<lstComps.size();i++) {
				Component oComp = lstComps.get(i);
				iRemainingHM -= oComp.getIntProperty("Mem");
			}
			if(iRemainingHM<0){
				// Adds this host's overflow: Mem 100 with components of 60 and 70 leaves -30 and
				// adds 30. Hosts with room to spare add nothing.
				violations += -iRemainingHM;
			}
		}
		return violations;
	}
	

}
