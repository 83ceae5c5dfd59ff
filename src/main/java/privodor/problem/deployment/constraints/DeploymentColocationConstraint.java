/*
 * Checks that no component sits on an ECU whose localisation list forbids it. It reads each host's
 * LocalisationList property and compares it with the host index that the solution gives each
 * component. Validate answers yes or no, and quantifySatisfaction counts the forbidden placements.
 */
package privodor.problem.deployment.constraints;

import privodor.constraints.ConstraintHandler;
import privodor.problem.Component;
import privodor.problem.Host;
import privodor.problem.deployment.Deployment;
import privodor.problem.deployment.solution.DeploymentSolution;
import privodor.solution.Architecture;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeploymentColocationConstraint extends ConstraintHandler{

    private static final Log log = LogFactory.getLog(DeploymentColocationConstraint.class);

    public DeploymentColocationConstraint(Deployment oProblem) {
        super(oProblem);
    }

	@Override
	protected boolean Validate(Architecture oArch) {
		DeploymentSolution oDep = (DeploymentSolution)oArch;
		int iECUs = m_Problem.getECUCount();
		int iComps = m_Problem.getComponentCount();
		List<Host> lstECUs = m_Problem.getECUs();
		
		boolean valid = true;
		
		for(int iHost=0;iHost<iECUs;iHost++) {
			Host oECU = lstECUs.get(iHost);
			List<Integer> lstLoc = oECU.getIntListProperty("LocalisationList");

			for(int iCompIndex=0;iCompIndex<iComps;iCompIndex++) {
				// Each host's list must hold an entry for every component index. Only the value 0
				// forbids the component on that host; any other value allows it.
				int iLoc = lstLoc.get(iCompIndex);
				if(iLoc==0 && oDep.getHostIndex(iCompIndex)==iHost) {
					if (log.isTraceEnabled()) {
						log.debug("Loc violated. C[" + iCompIndex + "] , H[" + iHost + "] =" + iLoc);
						log.debug("We have an Ecu list of ");
						List<Component> lstComps = m_Problem.getComponents();
						for(int x=0;x< lstComps.get(iCompIndex).getCanUseHostListLength();x++){
							log.debug(lstComps.get(iCompIndex).getHostOption(x).index + ", ");
						}
						log.debug("\n");
					}
					// The flag is cleared instead of returning at once, so the scan goes on and
					// trace logging reports every violated placement.
					valid = false;
				}
			}
		
		}
		return valid;
	}

	
	/**
	 * 0 means that the constraint is not violated, bigger values define ''stronger'' violations.
	 * Counts the components deployed on a host whose localisation entry for them is 0.
	*/
	@Override
	public int quantifySatisfaction(Architecture oArch) {
		int violations = 0;
		DeploymentSolution oDep = (DeploymentSolution)oArch;
		int iECUs = m_Problem.getECUCount();
		int iComps = m_Problem.getComponentCount();

		List<Host> lstECUs = m_Problem.getECUs();
		
		for(int iHost=0;iHost<iECUs;iHost++) {
			Host oECU = lstECUs.get(iHost);
			List<Integer> lstLoc = oECU.getIntListProperty("LocalisationList");

			for(int iCompIndex=0;iCompIndex<iComps;iCompIndex++) {
				// Each forbidden placement adds one. For example, if component 3 is on host 1 and
				// host 1's list has 0 at index 3, the count goes up by 1. The Integer from the
				// list is unboxed here, so the comparison is by value.
				if(lstLoc.get(iCompIndex)==0 && oDep.getHostIndex(iCompIndex)==iHost) {					
					violations+=1;
				}
			}
		
		}
		return violations;		
	}
}
