/*
 * Scores a deployment by averaging, over all ECUs, the total computation placed on each ECU
 * divided by its processing speed. Any other architecture scores 0.
 */
package privodor.evaluation;

import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.problem.deployment.solution.DeploymentSolution;
import privodor.solution.Architecture;

import java.util.List;

/**
 * Average scheduling length over all ECUs
 */
public class SchedulingLengthEvaluator extends ArchitectureEvaluator
{
  	public SchedulingLengthEvaluator() { super("SchedulingLength", true);}
	
	public SchedulingLengthEvaluator(String sName) { super(sName, true); }
	
	public double evaluate(EmbeddedSystemProblem oProblem, Architecture oArch)
	{
		double dAvgSL = 0;
		
		if(oArch instanceof DeploymentSolution) {
			DeploymentSolution oDep = (DeploymentSolution)oArch;
			
			List<Host> lstECUs = oProblem.getECUs();
			double dSumSL=0;
			for(Host oECU: lstECUs)
			{				
				int iMIPS = oECU.getIntProperty("ProcSpeed");
				
				List<Component> lstOtherComps = oDep.getComponentListForHost(oECU.index, oProblem);
				double dMI=0;
				for(Component oComp: lstOtherComps) {
					// A list value holds per-service amounts and is summed. A missing value counts
					// as 0.
					Object oComMI = oComp.getPropertyMap().get("ComputationsInMI");
					if(oComMI instanceof List) {
						List<Double> lstMIs = (List<Double>) oComMI;
						for(Double dSrvMI:lstMIs)
							dMI+=dSrvMI;
					}
					else
						dMI+= (oComMI == null) ? 0.0 : (Double) oComMI;
				}
				
				dSumSL += dMI/iMIPS;				
			}
			// For example, 300 MI on an ECU of speed 100 and 200 MI on one of speed 50 give (3 +
			// 4) / 2 = 3.5.
			dAvgSL = dSumSL/oProblem.getECUCount();
		}
		else
			dAvgSL = 0;
		
		return dAvgSL;
	}
}
