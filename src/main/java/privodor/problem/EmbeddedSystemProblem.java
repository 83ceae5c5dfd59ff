package privodor.problem;

import privodor.algorithm.Stats;
import privodor.conf.Conf;
import privodor.constraints.ConstraintHandler;
import privodor.evaluation.ArchitectureEvaluator;
import privodor.evaluation.Attribute;
import privodor.solution.Architecture;
import privodor.util.PropertyMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The description of an embedded system: its hosts, components, the network between the hosts
 * and the interactions between the components (a null matrix entry means no link or no
 * interaction), plus the constraints a solution has to satisfy.
 */
public class EmbeddedSystemProblem {

	protected List<Host> lst_ECUs;
	private List<Component> lst_Comps;
	private List<List<PropertyMap>> mat_Network;
	private List<List<PropertyMap>> mat_Interactions;
	private List<ConstraintHandler> lst_Constraints = new ArrayList<ConstraintHandler>();
	private List<Component> lst_CompsByAssignments;
	private List<Component> lst_CompsByAssignmentsAndSize;

	public EmbeddedSystemProblem(List<Host> oHostList, List<Component> oCompList,
			List<List<PropertyMap>> matNetwork, List<List<PropertyMap>> matInteractions) {
		lst_ECUs = oHostList;
		lst_Comps = oCompList;
		mat_Network = matNetwork;
		mat_Interactions = matInteractions;

		for (Component oComp : lst_Comps) {
			List<Host> lstCanUse = new ArrayList<Host>();
			for (Host oHost : lst_ECUs) {
				List<Integer> lstLoc = oHost.getIntListProperty("LocalisationList");
				if (lstLoc == null || lstLoc.get(oComp.index) != 0) {
					lstCanUse.add(oHost);
				}
			}
			List<Component> lstWith = new ArrayList<Component>();
			List<Component> lstNotWith = new ArrayList<Component>();
			List<Integer> lstCoLoc = oComp.getIntListProperty("CoLocalisationList");
			for (int i = 0; lstCoLoc != null && i < lst_Comps.size(); i++) {
				if (i == oComp.index) continue;
				if (lstCoLoc.get(i) > 0) lstWith.add(lst_Comps.get(i));
				if (lstCoLoc.get(i) < 0) lstNotWith.add(lst_Comps.get(i));
			}
			oComp.setRelations(lstCanUse, lstWith, lstNotWith);
		}

		Comparator<Component> byAssignments = Comparator.comparingInt(Component::getCanUseHostListLength);
		lst_CompsByAssignments = new ArrayList<Component>(lst_Comps);
		Collections.sort(lst_CompsByAssignments, byAssignments);
		lst_CompsByAssignmentsAndSize = new ArrayList<Component>(lst_Comps);
		Collections.sort(lst_CompsByAssignmentsAndSize,
				byAssignments.thenComparing(c -> -c.getIntProperty("Mem")));
	}

	/**
	 * Registers a constraint; registered constraints are enabled.
	 */
	public void addConstraint(ConstraintHandler oConstraint) {
		oConstraint.setEnabled(true);
		lst_Constraints.add(oConstraint);
	}

	public List<ConstraintHandler> getListConstraints() {
		return lst_Constraints;
	}

	/**
	 * @return true if the architecture satisfies every constraint of the problem
	 */
	public boolean validate(Architecture oArch) {
		for (ConstraintHandler oConstraint : lst_Constraints) {
			if (!oConstraint.checkConstraint(oArch)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Evaluates the architecture with each configured evaluator, in order, and sets the
	 * resulting attributes on it. Each call counts as one evaluation.
	 */
	public void evaluateAttributes(Architecture oArch) {
		List<Attribute> lstAttributes = new ArrayList<Attribute>();
		for (ArchitectureEvaluator oEvaluator : Conf.instance().getEvaluators()) {
			Attribute oAttribute = new Attribute(oEvaluator);
			oAttribute.evaluate(this, oArch);
			lstAttributes.add(oAttribute);
		}
		oArch.setAttributeList(lstAttributes);
		Stats.instance().incrementEvaluationCounter();
	}

	/**
	 * @return the memory constraint limit: the largest host memory
	 */
	public double getMaxMemoryConstraint() {
		int iMax = 0;
		for (Host oHost : lst_ECUs) {
			iMax = Math.max(iMax, oHost.getIntProperty("Mem"));
		}
		return iMax;
	}

	public int getComponentCount() {
		return lst_Comps.size();
	}

	public int getECUCount() {
		return lst_ECUs.size();
	}

	public List<Component> getComponents() {
		return lst_Comps;
	}

	public List<Host> getECUs() {
		return lst_ECUs;
	}

	public Component getComponent(int i) {
		return lst_Comps.get(i);
	}

	public Host getECU(int i) {
		return lst_ECUs.get(i);
	}

	public List<List<PropertyMap>> getNetworkMatrix() {
		return mat_Network;
	}

	public List<List<PropertyMap>> getInteractionsMatrix() {
		return mat_Interactions;
	}

	public PropertyMap getNetworkProperties(int iHi, int iHj) {
		return mat_Network.get(iHi).get(iHj);
	}

	public boolean areConnected(int iHi, int iHj) {
		return getNetworkProperties(iHi, iHj) != null;
	}

	public PropertyMap getInteractionProperties(int iCi, int iCj) {
		return mat_Interactions.get(iCi).get(iCj);
	}

	public boolean areInteracting(int iCi, int iCj) {
		return getInteractionProperties(iCi, iCj) != null;
	}

	/**
	 * @return all components, those with the fewest allowed hosts first
	 */
	public List<Component> getCompsSortedByPossibleAssignments() {
		return lst_CompsByAssignments;
	}

	/**
	 * @return all components, those with the fewest allowed hosts first, then the largest first
	 */
	public List<Component> getCompsSortedByPossibleAssignmentsAndSize() {
		return lst_CompsByAssignmentsAndSize;
	}
}
