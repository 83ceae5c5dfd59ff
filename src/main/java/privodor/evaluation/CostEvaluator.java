package privodor.evaluation;

import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.problem.deployment.solution.DeploymentSolution;
import privodor.problem.redundancy.solution.RedundancyAlloc;
import privodor.solution.Architecture;

import java.util.List;

/**
 * Calculates the cost of the architecture: for a deployment the sum of the cost
 * of all ECUs that have at least one component assigned, for a redundancy
 * allocation the sum of the component costs times their number of replicas <p>
 */
public class CostEvaluator extends ArchitectureEvaluator {

	public CostEvaluator() {
		super("Cost", true);
	}

	@Override
	public double evaluate(EmbeddedSystemProblem oContext, Architecture oArch) {
		double dCost = 0.0;
		int iH, iC;
		// Any other architecture type costs 0.
		if (oArch instanceof DeploymentSolution) {
			List<Host> hosts = oContext.getECUs();
			DeploymentSolution oDep = (DeploymentSolution) oArch;
			int c = oContext.getECUCount();
			for (iH = 0; iH < c; iH++) {
				// An ECU costs its full price once, however many components it hosts.
				if (!oDep.getComponentListForHost(iH, oContext).isEmpty()) {
					// host has at least one component assigned to it, so
					// add its cost
					dCost += hosts.get(iH).getDoubleProperty("Cost");
				}
			}
		} else if (oArch instanceof RedundancyAlloc) {
			List<Component> comps = oContext.getComponents();
			RedundancyAlloc oRA = (RedundancyAlloc) oArch;
			int c = oContext.getComponentCount();
			int iRA;
			for (iC = 0; iC < c; iC++) {
				iRA = oRA.getRALevel(iC);
				// The level counts extra replicas on top of the original, so a cost of 5 at level
				// 2 adds 15.
				dCost += (comps.get(iC)).getDoubleProperty("Cost") * (1 + iRA);
			}
		}

		return dCost;
	}

}
