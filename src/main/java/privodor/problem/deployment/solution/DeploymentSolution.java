/*
 * Abstract base for deployment solutions. It adds host and component counts to Architecture and
 * declares three operations: find a component's host, list a host's components, and allocate
 * randomly from a given component order.
 */
package privodor.problem.deployment.solution;

import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;

import java.util.List;

public abstract class DeploymentSolution extends Architecture{
	protected int i_Components;
	protected int i_Hosts;
	
	public DeploymentSolution(){
		super();
	}
	
	public DeploymentSolution(DeploymentSolution dep){
		super(dep);
	}
	
	public abstract int getHostIndex(int iCompIndex);
	public abstract List<Component> getComponentListForHost(int iHostIndex, EmbeddedSystemProblem oProblem);
	public abstract void randomlyAllocate(List<Component> lst_sortedComponents);
}
