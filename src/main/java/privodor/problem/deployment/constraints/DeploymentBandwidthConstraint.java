/*
 * Checks whether the interaction traffic between components on each ordered pair of ECUs stays
 * within that pair's data rate. Validate and quantifySatisfaction both visit every ordered host
 * pair. Validate stops at the first pair whose remaining rate falls to zero or below, while
 * quantifySatisfaction adds up a deficit for every pair. Both per-pair helpers read the same
 * network and interaction properties and run the same three-pass subtraction.
 */
package privodor.problem.deployment.constraints;

import privodor.constraints.ConstraintHandler;
import privodor.problem.Component;
import privodor.problem.deployment.Deployment;
import privodor.problem.deployment.solution.DeploymentSolution;
import privodor.solution.Architecture;

import java.util.List;

public class DeploymentBandwidthConstraint extends ConstraintHandler{
	public DeploymentBandwidthConstraint(Deployment oProblem) {
		super(oProblem);
	}

	@Override
	protected boolean Validate(Architecture oArch) {
		DeploymentSolution oDep = (DeploymentSolution)oArch;
		int iECUs = m_Problem.getECUCount();

		for(int iHi=0;iHi<iECUs;iHi++)
			for(int iHj=0;iHj<iECUs;iHj++) {
				// Returns false as soon as one pair fails, so the remaining pairs are never
				// checked.
				if(!checkBandwidthCapacityBetweenTwoHosts(oDep,iHi,iHj))
					return false;
			}
		return true;
	}

	private boolean checkBandwidthCapacityBetweenTwoHosts(DeploymentSolution oDep, 
			int iHi, int iHj) {
		Deployment oDepProblem = (Deployment)m_Problem;
		List<Component> lstCompsi = oDep.getComponentListForHost(iHi,oDepProblem);
		List<Component> lstCompsj = oDep.getComponentListForHost(iHj,oDepProblem);


		// Host pairs without network properties (a host with itself) are not limited, as in the
		// violation count below.
		if (oDepProblem.getNetworkProperties(iHi,iHj)==null)
			return true;
		// The rate is an int, so each compound subtraction of a double load truncates the result
		// toward zero: 100 minus 33.5 leaves 66.
		int iDRij =oDepProblem.getNetworkProperties(iHi,iHj).getInt("DataRateInKBPS");
		// the interaction loads are subtracted three times
		for(int obj=0;obj<3;obj++) {
			for(int i=0;i<lstCompsi.size();i++) {
				int iCi = lstCompsi.get(i).index;
				for(int j=0;j<lstCompsj.size();j++) {
					int iCj = lstCompsj.get(j).index;
					if(oDepProblem.areInteracting(iCi, iCj)) {	
						// a single load, or one load per service of which the first is used
						Object oCL = oDepProblem.getInteractionProperties(iCi, iCj).get("CommunicationLoadInKB");
						double dCLij = (oCL instanceof List) ? ((List<Double>) oCL).get(0) : (Double) oCL;
						double dFRij = oDepProblem.getInteractionProperties(iCi, iCj).getDouble("Frequency");
						iDRij -= (dCLij * dFRij);
					}
					// This check runs after every component pair, interacting or not, so the host
					// pair fails at the first point where the remaining rate is zero or less. For
					// example, a rate of 100 with one interacting pair of load 20 at frequency 2
					// goes to 60, then 20, then -20 on the third pass, and false is returned.
					if(iDRij<=0) {
						return false;
					}
				}
			}
		
		}

		return true;
	}
	
	
	private int getBandwidthViolationBetweenTwoHosts(DeploymentSolution oDep, 
			int iHi, int iHj) {
		int violation = 0;
		Deployment oDepProblem = (Deployment)m_Problem;
		List<Component> lstCompsi = oDep.getComponentListForHost(iHi,oDepProblem);
		List<Component> lstCompsj = oDep.getComponentListForHost(iHj,oDepProblem);

		if (oDepProblem.getNetworkProperties(iHi,iHj)!=null){
			int iDRij =oDepProblem.getNetworkProperties(iHi,iHj).getInt("DataRateInKBPS");
			// the interaction loads are subtracted three times
			for(int obj=0;obj<3;obj++) {
				for(int i=0;i<lstCompsi.size();i++) {
					int iCi = lstCompsi.get(i).index;
					for(int j=0;j<lstCompsj.size();j++) {
						int iCj = lstCompsj.get(j).index;
						if(oDepProblem.areInteracting(iCi, iCj)) {	
							Object oCL = oDepProblem.getInteractionProperties(iCi, iCj).get("CommunicationLoadInKB");
							double dCLij = (oCL instanceof List) ? ((List<Double>) oCL).get(0) : (Double) oCL;
							double dFRij = oDepProblem.getInteractionProperties(iCi, iCj).getDouble("Frequency");
							iDRij -= (dCLij * dFRij);
						}
						if(iDRij<=0) {
							// Once the rate is at or below zero, the current deficit is added
							// after every later component pair, so it is counted again at each
							// step. In the example of rate 100, load 20 and frequency 2 the result
							// is 20, and a rate of exactly 0 adds nothing.
							violation -= iDRij;
						}
					}
				}

			}
		}
		
		return violation;
	}

	
	/**
	 * 0 means that the constraint is not violated, bigger values define ''stronger'' violations.
	 * The violations of all host pairs are summed up.
	*/
	@Override
	public int quantifySatisfaction(Architecture oArch) {
		int violations = 0;
		DeploymentSolution oDep = (DeploymentSolution)oArch;
		int iECUs = m_Problem.getECUCount();
		for(int iHi=0;iHi<iECUs;iHi++)
			for(int iHj=0;iHj<iECUs;iHj++) 
				violations += getBandwidthViolationBetweenTwoHosts(oDep,iHi,iHj);
		return violations;
		
	}
}
