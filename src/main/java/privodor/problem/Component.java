package privodor.problem;

import privodor.util.PropertyMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A software component of the embedded system. Its relations to hosts and other components are
 * set by the EmbeddedSystemProblem it belongs to, from the hosts' "LocalisationList" (0 forbids a
 * host) and the components' "CoLocalisationList" (1 must colocate, -1 must not colocate).
 */
public class Component extends ObjectWithProperties {

	public static final String INITILIZE_PROB_DT = "InitializeProbabilityDT";

	private List<Host> canUseHosts = new ArrayList<Host>();
	private List<Component> mustColocateWith = new ArrayList<Component>();
	private List<Component> mustNotColocateWith = new ArrayList<Component>();

	public Component(String name, int index, PropertyMap properties) {
		super(name, index, properties);
	}

	void setRelations(List<Host> canUseHosts, List<Component> mustColocateWith, List<Component> mustNotColocateWith) {
		this.canUseHosts = canUseHosts;
		this.mustColocateWith = mustColocateWith;
		this.mustNotColocateWith = mustNotColocateWith;
	}

	public List<Host> getCanUseHosts() {
		return canUseHosts;
	}

	public int getCanUseHostListLength() {
		return canUseHosts.size();
	}

	/**
	 * @return the i-th host this component may use (a position in the option list, not a host index)
	 */
	public Host getHostOption(int i) {
		return canUseHosts.get(i);
	}

	public boolean isCompatibleHost(Host host) {
		return canUseHosts.contains(host);
	}

	/**
	 * @return the other members of this component's must-colocate group
	 */
	public List<Component> getMustColocateWith() {
		return mustColocateWith;
	}

	public boolean mustColocate() {
		return !mustColocateWith.isEmpty();
	}

	public List<Component> getMustNotColocateWith() {
		return mustNotColocateWith;
	}

	public boolean canColocateWith(Component other) {
		return !mustNotColocateWith.contains(other);
	}

	/**
	 * @return true if a component of the list must not be colocated with this one
	 */
	public boolean conflicts(List<Component> components) {
		for (Component other : components) {
			if (!canColocateWith(other)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the number of implementation options for component selection
	 */
	public int getNumberOptions() {
		return getDoubleListProperty("OptionReliability").size();
	}
}
