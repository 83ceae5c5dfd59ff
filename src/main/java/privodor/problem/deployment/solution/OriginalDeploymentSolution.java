package privodor.problem.deployment.solution;

import privodor.evaluation.Attribute;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;
import privodor.solution.Repairable;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Deployment held as one host index per component, -1 for a component that is not placed, so
 * that set(component, host) needs no problem. Random allocation and repair follow
 * GeneralDeploymentSolution, which does them on a copy.
 */
public class OriginalDeploymentSolution extends DeploymentSolution implements Repairable{
	private static final long serialVersionUID = 1L;
	private int[] ai_Alloc;//index = Component ID, value = assigned host index or -1

	/** Creates a deployment with every component unplaced. */
	public OriginalDeploymentSolution(int iHosts, int iComps){
		this.i_Hosts = iHosts;
		this.i_Components = iComps;
		this.ai_Alloc = new int[iComps];
		reset();
	}

	/** Creates a complete, randomly allocated deployment for the problem. */
	public OriginalDeploymentSolution(EmbeddedSystemProblem problem){
		this(problem.getECUCount(), problem.getComponentCount());
		randomlyAllocate(problem.getCompsSortedByPossibleAssignments());
	}

	/**
	 * Copies the allocation, and the attributes when the source has been evaluated.
	 */
	public OriginalDeploymentSolution(OriginalDeploymentSolution solution){
		super(solution);
		this.i_Hosts = solution.i_Hosts;
		this.i_Components = solution.i_Components;
		this.ai_Alloc = solution.ai_Alloc.clone();
		if(solution.getAttributeList() != null){
			this.lst_Attributes = new LinkedList<Attribute>();
			for(Attribute att : solution.getAttributeList())
				this.lst_Attributes.add(new Attribute(att));
		}
	}

	public OriginalDeploymentSolution clone() {
		return new OriginalDeploymentSolution(this);
	}

	/** Places the component on the host; a host of -1 unplaces it. */
	public void set(int iCompIndex, int iHostIndex){
		ai_Alloc[iCompIndex] = iHostIndex;
	}

	public int getHostIndex(int iCompIndex) {
		return ai_Alloc[iCompIndex];
	}

	public List<Component> getComponentListForHost(int iHostIndex, EmbeddedSystemProblem oProblem) {
		List<Component> comps = new LinkedList<Component>();
		for(int i=0; i<i_Components; i++)
			if(ai_Alloc[i] == iHostIndex)
				comps.add(oProblem.getComponent(i));
		return comps;
	}

	public void reset(){
		Arrays.fill(ai_Alloc, -1);
	}

	public boolean isSameAs(Architecture other) {
		return Arrays.equals(ai_Alloc, ((OriginalDeploymentSolution)other).ai_Alloc);
	}

	/**
	 * Same format as GeneralDeploymentSolution: 2 hosts and 3 components with the middle one
	 * unplaced give "2,3,0,-1,1,".
	 */
	public String getSerializedString() {
		StringBuilder info = new StringBuilder(i_Hosts + "," + i_Components + ",");
		for(int host : ai_Alloc)
			info.append(host).append(",");
		return info.toString();
	}

	/**
	 * Reads the format of getSerializedString. The attributes are cleared, so the solution must be
	 * evaluated again.
	 */
	public void initializeFromString(String sStr, EmbeddedSystemProblem oProblem) {
		String[] arrString = sStr.split(",");
		this.i_Hosts = Integer.parseInt(arrString[0]);
		this.i_Components = Integer.parseInt(arrString[1]);
		this.d_Fitness = 0;
		this.lst_Attributes = null;
		this.ai_Alloc = new int[i_Components];
		for(int i=0; i<i_Components; i++)
			ai_Alloc[i] = Integer.parseInt(arrString[i+2]);
	}

	/**
	 * Places the listed components (and their must-colocate partners) into an empty deployment
	 * by GeneralDeploymentSolution.randomlyAllocate.
	 */
	public void randomlyAllocate(List<Component> lst_sortedComponents) {
		GeneralDeploymentSolution general = new GeneralDeploymentSolution(i_Hosts, i_Components);
		general.randomlyAllocate(lst_sortedComponents);
		takePlacements(general);
	}

	/**
	 * Memory repair by GeneralDeploymentSolution.attemptRepair; every component must be placed. The
	 * moves made are kept even when the repair fails.
	 */
	public void attemptRepair(EmbeddedSystemProblem problem)
			throws OutOfOptionsException {
		GeneralDeploymentSolution general = new GeneralDeploymentSolution(i_Hosts, i_Components);
		for(int i=0; i<i_Components; i++)
			general.set(i, ai_Alloc[i], problem);
		try {
			general.attemptRepair(problem);
		} finally {
			takePlacements(general);
		}
	}

	/** Copies the host of every component placed in general. */
	private void takePlacements(GeneralDeploymentSolution general) {
		for(int i=0; i<i_Components; i++)
			if(general.getHostIndex(i) != -1)
				ai_Alloc[i] = general.getHostIndex(i);
	}
}
