/*
 * Represents a deployment as two views kept in step. One is a component-indexed list of hosts,
 * with null meaning unassigned; the other is a host-indexed list of components. The set method
 * updates both views together, and the parsing, allocation and repair code goes through it, while
 * reset clears both. A compact comma-separated form stores one host index per component, with -1
 * for none. Repair moves components and their must-colocate partners off hosts whose memory
 * availability is negative.
 */
package privodor.problem.deployment.solution;

import privodor.conf.Conf;
import privodor.evaluation.Attribute;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.problem.deployment.Deployment;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;
import privodor.solution.Repairable;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public final class GeneralDeploymentSolution extends DeploymentSolution implements Repairable{
	private static final long serialVersionUID = 1L;
	private List<Host> compAlloc;//index = Component ID, value = assigned ECU
	/**
	 * Host index to the components on it; the inverse view of compAlloc.
	 */
	private ArrayList<LinkedList<Component>> ecuAlloc;
	
	/**
	 * Returns the live component-to-host list, not a copy.
	 */
	public List<Host> getAllocation(){
		return compAlloc;
	}
	
	/**
	 * Starts with every component unassigned (null) and every host empty.
	 */
	public GeneralDeploymentSolution(int ecuCount, int compCount){
		this.i_Hosts = ecuCount;
		this.i_Components = compCount;
		compAlloc = new Vector<Host>();
		ecuAlloc = new ArrayList<LinkedList<Component>>();
		for(int i=0; i<i_Hosts; i++)
			ecuAlloc.add(new LinkedList<Component>());
		for(int i=0; i<i_Components; i++)
			compAlloc.add(null);	
	}

	/** Creates a new GeneralDeployment Solution, randomly allocated if requested
	 * @param ecuCount
	 * @param compCount
	 * @param problem
	 * @param doRandomlyAllocate
	 */
	protected GeneralDeploymentSolution(int ecuCount, int compCount, EmbeddedSystemProblem problem, boolean doRandomlyAllocate){
		this(ecuCount, compCount);
		if(doRandomlyAllocate)
			randomlyAllocate(problem.getCompsSortedByPossibleAssignments());
	}

	/** Creates a new, empty GeneralDeployment Solution 
	 * @param problem
	 */
	public GeneralDeploymentSolution(EmbeddedSystemProblem problem){
		this(problem.getECUCount(), problem.getComponentCount());
	}
	
	/** Creates a new, allocated GeneralDeployment Solution 
	 * @param problem
	 * @param doRandomlyAllocate
	 */
	public GeneralDeploymentSolution(EmbeddedSystemProblem problem, boolean doRandomlyAllocate){
		this(problem.getECUCount(), problem.getComponentCount());
		if(doRandomlyAllocate)
			randomlyAllocate(problem.getCompsSortedByPossibleAssignments());
	}
	
	/**
	 * Keeps references to the same Host and Component objects but builds new per-host lists. Each
	 * attribute is rebuilt through Attribute's copy constructor.
	 */
	public GeneralDeploymentSolution(GeneralDeploymentSolution solution){
		super(solution);
		this.i_Hosts = solution.i_Hosts;
		this.i_Components = solution.i_Components;
		this.d_Fitness = solution.d_Fitness;
		this.compAlloc = new Vector<Host>();
		this.ecuAlloc = new ArrayList<LinkedList<Component>>();
		this.compAlloc.addAll(solution.compAlloc);
		for(LinkedList<Component> hostComps : solution.ecuAlloc)
			this.ecuAlloc.add(new LinkedList<Component>(hostComps));

        this.lst_Attributes = new LinkedList<Attribute>();
		for(Attribute att : solution.getAttributeList())
			this.lst_Attributes.add(new Attribute(att));
	}
	
	/**
	 * 
	 * Constructor for use with strings
	 * @param solString
	 * @param problem
	 */
	public GeneralDeploymentSolution(String solString, EmbeddedSystemProblem problem){
		this.initializeFromString(solString, problem);
	}

	public void initializeFromString(String solString,
			EmbeddedSystemProblem problem) {
			// The format is "hosts,components,h0,h1,...," as written by getSerializedString. The
			// trailing comma adds no piece because split drops trailing empty strings, so a
			// well-formed string has components + 2 pieces.
			String[] arrString = solString.split(",");
			
			this.i_Hosts = Integer.parseInt(arrString[0]);
			this.i_Components = Integer.parseInt(arrString[1]);
			
			// Example: "2,3,1,-1,0," splits into five pieces, matching 3 + 2. A mismatch is only
			// printed, and parsing continues.
			if(arrString.length != i_Components + 2)//since the string contains the number of hosts and number of components 
				System.out.println("String Sizes not mach! " + arrString.length + "," + (i_Components + 2));
			
			
			// Fitness and attribute values are not part of the string, so they are reset here.
			this.d_Fitness = 0;
			this.lst_Attributes = null;
			this.compAlloc = new Vector<Host>();
			this.ecuAlloc = new ArrayList<LinkedList<Component>>();
			for(int i=0; i<i_Hosts; i++)
				ecuAlloc.add(new LinkedList<Component>());
			for(int i=0; i<i_Components; i++)
				compAlloc.add(null);
			int index; 
			for(int i=2; i<arrString.length; i++){
				index = Integer.parseInt(arrString[i]);
				// Piece i holds the host of component i-2.
				this.set(problem.getComponent(i-2),index==-1 ? null : problem.getECU(index));//-1 marks an unassigned component
			}
	}

	/**
	 * Example: components on hosts 1, none and 0, with two hosts, give "2,3,1,-1,0,".
	 */
	public String getSerializedString() {
		String info = i_Hosts + "," + i_Components+ ",";
		for(Host e: compAlloc){
			if(e == null) info += -1 + "," ;
			else info += e.index + "," ;
		}
		return info;
	}
	
	/**
	 * Writes "hosts,components: " followed by one line "\ti{c1,c2,}" per host, listing component
	 * indices.
	 */
	public String getSerializedStringEcus() {
		String info = i_Hosts + "," + i_Components + ": "+System.getProperty("line.separator");
		
		for (int i = 0; i < ecuAlloc.size(); i++ ) {
			info += "\t" + i + "{";
			for (Component c: ecuAlloc.get(i)){
				info += c.index+",";
			}
			info += "}"+System.getProperty("line.separator");
		}
		
		return info;
	}

	
	public GeneralDeploymentSolution clone() {
		return new GeneralDeploymentSolution(this);
	}
	
	/**
	 * An ecuIndex of -1 unassigns the component; any other value is looked up as a host in the
	 * problem.
	 */
	public void set(int compIndex, int ecuIndex, EmbeddedSystemProblem problem){
		if(ecuIndex == -1)
			set(problem.getComponent(compIndex), null);
		else
			set(problem.getComponent(compIndex), problem.getECU(ecuIndex));
	}
	
	/**
	 * Removes the component from its previous host's list before adding it to the new one, then
	 * records the new host, which keeps both views consistent. A null host simply unassigns it.
	 */
	public void set(Component comp, Host ecu){
		Host oldEcu = compAlloc.get(comp.index);
		if(oldEcu != null)
			ecuAlloc.get(oldEcu.index).remove(comp);	
		if(ecu != null)
			ecuAlloc.get(ecu.index).add(comp);
		compAlloc.set(comp.index, ecu);
	}

	public void reset(){
		for(int i = 0; i < i_Components; i++)
			compAlloc.set(i, null);
		for(int i = 0; i < i_Hosts; i++)
			ecuAlloc.get(i).clear();
	}
	
	/**
	 * Compares host indices component by component; the cast means other must be a
	 * GeneralDeploymentSolution.
	 */
	public boolean isSameAs(Architecture other) {
		if(compAlloc.size() != ((GeneralDeploymentSolution)other).compAlloc.size())
			return false;
		for(int i=0;i<compAlloc.size();i++)
			if(compAlloc.get(i).index!=((GeneralDeploymentSolution)other).compAlloc.get(i).index)
				return false;
		return true;
	}

	public int getHostIndex(int compIndex) {
		Host ecu = compAlloc.get(compIndex);
		return ecu==null?-1:ecu.index;
	}

	public Host getHost(int compIndex){
		return compAlloc.get(compIndex);
	}
	
	/**
	 * Builds a new list of indices, so a caller can walk it while set moves components between
	 * hosts.
	 */
	public List<Integer> getComponentsIndexList(int hostIndex){
		List<Integer> compIndexes = new Vector<Integer>();
		for(Component c : ecuAlloc.get(hostIndex))
			compIndexes.add(c.index);
		return compIndexes;
	}

	public List<Component> getComponentListForHost(int iHostIndex, EmbeddedSystemProblem oProblem) {
		return ecuAlloc.get(iHostIndex);
	}
	
	/**
	 * Places each component on a host drawn uniformly from all hosts, without consulting host
	 * options or co-location rules.
	 */
	public void randomlyAllocate(EmbeddedSystemProblem problem){
		Random rnd = Conf.instance().random;
		
		for(int i=0; i<i_Components; i++)
			this.set(problem.getComponent(i), problem.getECU(rnd.nextInt(i_Hosts)));
	}

	/**
	 * Walks components in the given order and skips those already placed with a partner. For each
	 * other component, it redraws a random host option until no must-not-colocate component of it
	 * or its must-colocate partners is already there. It then assigns the component and its
	 * partners through set.
	 */
	public void randomlyAllocate(List<Component> lstSortedComponents) {
	Component comp;
		
		Random random = Conf.instance().random;

		// assignedToHosts[h] records the component indices this call placed on host h; assigned
		// records every component placed so far.
		BitSet[] assignedToHosts = new BitSet[i_Hosts];
		for(int i=0; i<i_Hosts; i++)
			assignedToHosts[i] = new BitSet(i_Components);
		BitSet assigned = new BitSet(i_Components);
		
		Iterator<Component> comp_iterator = lstSortedComponents.iterator();
		while(comp_iterator.hasNext()){
			comp = comp_iterator.next();
			
			if(assigned.get(comp.index))
				continue;

			boolean okToAssign = true;
			Host ecu;
			do {
				int opt = random.nextInt(comp.getCanUseHostListLength());
				ecu = comp.getHostOption(opt);
				okToAssign = true;
				for(Iterator<Component> mustNotColocateWith = comp.getMustNotColocateWith().iterator(); mustNotColocateWith.hasNext() && okToAssign;){
					okToAssign = !assignedToHosts[ecu.index].get(mustNotColocateWith.next().index);
				}
				for(Iterator<Component> buddies = comp.getMustColocateWith().iterator(); buddies.hasNext() && okToAssign;){
					for(Iterator<Component> mustNotColocateWith = buddies.next().getMustNotColocateWith().iterator(); mustNotColocateWith.hasNext() && okToAssign;){
						okToAssign = !assignedToHosts[ecu.index].get(mustNotColocateWith.next().index);
					}
				}
			} while(!okToAssign);
			
			set(comp, ecu);
			assigned.set(comp.index);
			assignedToHosts[ecu.index].set(comp.index);
			for(Component otherComp : comp.getMustColocateWith()){
				set(otherComp, ecu);
				assigned.set(otherComp.index);
				assignedToHosts[ecu.index].set(otherComp.index);
			}
		}
	}
	
	/**
	 * Visits each component's host unless that host is already marked repaired, and fetches its
	 * memory availability. If the value is negative, each component on the host is tried in turn.
	 * The candidate moves, with its partners, to the first host option that is a different host
	 * with enough memory for the group and no conflict. After each candidate the availability is
	 * read again; at zero or above the host is marked done. If no candidate helps,
	 * OutOfOptionsException is thrown.
	 */
	public void attemptRepair(EmbeddedSystemProblem problem)
			throws OutOfOptionsException {
		
		Deployment dep = (Deployment)problem;
		// Marks hosts whose violation has been repaired. Hosts found within memory are not marked,
		// so they are checked again whenever another of their components comes up.
		boolean[] hostDone = new boolean[i_Hosts];
		int memViol = 0;
		List<Component> colocations = null;
		Host candHost;
		Component cand;
		int memReq;
		boolean violationSolved = false;
		for(int i=0; i<compAlloc.size(); i++){
			
			if(!hostDone[compAlloc.get(i).index]){
				violationSolved = false;
				memViol = dep.getMemoryAvailabilityForHost(compAlloc.get(i).index , this);
				if(memViol<0){
					// A fresh index list, so moving components with set does not alter the list
					// being walked.
					List<Integer> componentsForHost = getComponentsIndexList(compAlloc.get(i).index);
					for(int candComp = 0; candComp < componentsForHost.size(); candComp++){
						cand = problem.getComponent(componentsForHost.get(candComp));
						// The group's requirement counts the candidate plus all its must-colocate
						// partners, since they move together.
						memReq = cand.getIntProperty("Mem");
						if(cand.mustColocate()){
							colocations = cand.getMustColocateWith();
							for(Component colcomp : colocations)
								memReq += colcomp.getIntProperty("Mem");
						}
	
						for(int j=0;j<cand.getCanUseHostListLength();j++){
							candHost = cand.getHostOption(j);

							// skip the current host, hosts without enough memory and conflicting hosts
							if(candHost.index==compAlloc.get(i).index
									|| dep.getMemoryAvailabilityForHost(candHost.index, this)<memReq
									|| cand.conflicts(getComponentListForHost(candHost.index,problem)))
								continue;
							set(cand, candHost);
							// Partners follow the candidate to the new host so co-location still
							// holds.
							if(cand.mustColocate())
								for(Component colcomp : colocations)
									set(colcomp, candHost);
							break;
						}				
						// Reads the availability again after the attempt to see whether the
						// violation is gone.
						memViol = dep.getMemoryAvailabilityForHost(compAlloc.get(i).index, this);
						if(memViol>=0){
							violationSolved = true;
							hostDone[compAlloc.get(i).index] = true;
							break;
						}
					}
					if(!violationSolved){
						throw new OutOfOptionsException("Can't fix memory constraint violation for host" + i);
					}
				}
			}
		}
	}
}
