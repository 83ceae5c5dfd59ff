/*
 * Represents a deployment as one list of components per host. The lists are built either by random
 * allocation that honours co-location rules or by parsing a serialized text form. Host lookup,
 * serialization and pair selection read these per-host lists directly. Repair moves components,
 * with their must-colocate partners, off hosts whose memory availability is negative. It caches
 * each host's availability in an array where -1 means not yet fetched from the problem.
 */
package privodor.problem.deployment.solution;

import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.problem.deployment.Deployment;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;
import privodor.solution.Repairable;
import privodor.util.Pair;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

public class ECUBasedDeployment extends DeploymentSolution implements Repairable{
	private static final long serialVersionUID = 1L;
	/**
	 * Per-host component lists indexed by host index. getComponentListForHost hands out these live
	 * lists, so a caller's changes alter the allocation.
	 */
	private ArrayList<List<Component>> lst_Alloc;
	
	/**
	 * Template of -1 values that is copied into memoryAvailabilities at the start of each repair,
	 * marking every host's availability as not yet fetched.
	 */
	private int[] allMinusOnes;
	/**
	 * Per-host memory availability cache used during repair. A -1 entry is filled from the problem
	 * the first time it is needed.
	 */
	private int[] memoryAvailabilities;
	
	public ECUBasedDeployment(int iHosts, int iComps){
		this.i_Hosts = iHosts;
		this.i_Components = iComps;
		this.lst_Alloc = new ArrayList<List<Component>>();
		allMinusOnes = new int[iHosts];
		memoryAvailabilities = new int[iHosts];
		for(int i=0;i<i_Hosts;i++){
			allMinusOnes[i] = -1;
			lst_Alloc.add(new LinkedList<Component>());
		}
	}
	
	/**
	 * Sizes the structures from the problem, then allocates randomly at once, using the problem's
	 * component ordering.
	 */
	public ECUBasedDeployment(EmbeddedSystemProblem problem){
		this.i_Hosts = problem.getECUCount();
		this.i_Components = problem.getComponentCount();
		this.lst_Alloc = new ArrayList<List<Component>>();
		allMinusOnes = new int[i_Hosts];
		memoryAvailabilities = new int[i_Hosts];
		for(int i=0;i<i_Hosts;i++){
			allMinusOnes[i] = -1;
			lst_Alloc.add(new LinkedList<Component>());
		}
		this.randomlyAllocate(problem.getCompsSortedByPossibleAssignments());
	}
	
	/**
	 * Copies host membership into fresh per-host lists. The Component objects themselves are
	 * shared with the other deployment.
	 */
	public ECUBasedDeployment(ECUBasedDeployment other){
		this(other.i_Hosts, other.i_Components);
		for(int ecuID = 0; ecuID < this.i_Hosts; ecuID++){
			this.lst_Alloc.get(ecuID).addAll(other.lst_Alloc.get(ecuID));
		}
	}
	
	/**
	 * Parses the form written by getSerializedString: a header "hosts,components:" and then one
	 * line per host like "2{3,5,}". Each entry is an index into oProblem's component list.
	 */
	@SuppressWarnings("unchecked")
	public void initializeFromString(String sDepString, EmbeddedSystemProblem oProblem){
		StringTokenizer st = new StringTokenizer(sDepString, System.getProperty("line.separator"), false);
		String line = st.nextToken();
		String[] aSt = line.substring(0, sDepString.indexOf(":")).split(",");
		
		LinkedList<Component> lst;
		this.i_Hosts = Integer.parseInt(aSt[0]);
		this.i_Components = Integer.parseInt(aSt[1]);
		lst_Alloc = new ArrayList<List<Component>>();
		memoryAvailabilities = new int[i_Hosts];
		allMinusOnes = new int[i_Hosts];
		for(int i=0; i<i_Hosts; i++){
			allMinusOnes[i] = -1;
			line = st.nextToken();
			line = line.trim();	
			// A line whose leading number differs from the loop position is reported on standard
			// output, but its components are still stored at position i.
			if(Integer.parseInt(line.substring(0, line.indexOf("{"))) != i)
				System.out.println("Wrong host at " + i);
			lst = new LinkedList<Component>();
			// Example: "2{3,5,}" yields the pieces "3" and "5" because split drops trailing empty
			// strings. An empty host "{}" yields a single empty piece, which the length check
			// skips.
			aSt=line.substring(line.indexOf("{")+1, line.indexOf("}")).split(",");
			List<Component> comps = oProblem.getComponents();
			for(int j=0;j<aSt.length;j++){
				if(aSt[j].length() > 0)
					lst.add(comps.get(Integer.parseInt(aSt[j])));
			}
			lst_Alloc.add(lst);
		}	
	}
	
	/**
	 * Empties every host list but keeps the lists and the counts.
	 */
	public void reset(){
		for(int i=0; i < i_Hosts; i++)
			lst_Alloc.get(i).clear();
	}

	public Architecture clone() {
		return new ECUBasedDeployment(this);
	}
	
	/**
	 * Walks the components in the given order and skips any already placed as a must-colocate
	 * partner of an earlier one. For each other component, it keeps drawing a random host option
	 * until no must-not-colocate component of it or of any of its partners is already on that
	 * host. It then places the component and all its partners there.
	 */
	public final void randomlyAllocate(List<Component> lst_sortedComponents){
		Component comp;
	
		Random random = Conf.instance().random;

		// assignedToHosts[h] records the component indices this call placed on host h; assigned
		// records every component placed so far.
		BitSet[] assignedToHosts = new BitSet[i_Hosts];
		for(int i=0; i<i_Hosts; i++)
			assignedToHosts[i] = new BitSet(i_Components);
		BitSet assigned = new BitSet(i_Components);

		Iterator<Component> comp_iterator = lst_sortedComponents.iterator();
		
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
			
			List<Component> ecuList = lst_Alloc.get(ecu.index);
			ecuList.add(comp);
			assigned.set(comp.index);
			assignedToHosts[ecu.index].set(comp.index);

			// Partners get no random draw of their own, since the check above already covered
			// their must-not-colocate sets.
			for(Component otherComp : comp.getMustColocateWith()){
				ecuList.add(otherComp);
				assigned.set(otherComp.index);
				assignedToHosts[ecu.index].set(otherComp.index);
			}
		}
	}
	
	/**
	 * Linear search over all host lists; returns -1 when the component is on no host.
	 */
	public int getHostIndex(int iCompIndex){
		for(int ecuID = 0; ecuID < this.i_Hosts; ecuID++)
			for(Component comp : lst_Alloc.get(ecuID)){
				if(comp.index == iCompIndex)
					return ecuID;
			}
		return -1;
	}
	
	public List<Component> getComponentListForHost(int iHostIndex, EmbeddedSystemProblem oProblem){
		return this.lst_Alloc.get(iHostIndex);
	}
	

	/**
	 * Example for two hosts: "2,5: " followed by the lines "\t0{1,4,}" and "\t1{}", with every
	 * entry followed by a comma.
	 */
	public String getSerializedString() {
		String sRet = i_Hosts+","+i_Components+": "+System.getProperty("line.separator");
		for(int i=0;i<lst_Alloc.size();i++){
			sRet+= "\t"+i+"{";
			for(Component component : lst_Alloc.get(i)){
				sRet+= component.index+",";
			}
			sRet+="}" + System.getProperty("line.separator");
		}
		return sRet;
	}
	
	/**
	 * Compares host by host: list sizes must match and every component of the other list must be
	 * found in this one. The cast means other must be an ECUBasedDeployment.
	 */
	public boolean isSameAs(Architecture other) {
    	List<Component> thisCompList;
    	List<Component> otherCompList;
    	
		for(int i=0; i<lst_Alloc.size(); i++){
			thisCompList = lst_Alloc.get(i);
			otherCompList = ((ECUBasedDeployment)other).lst_Alloc.get(i);
			if(thisCompList.size() != otherCompList.size())
				return false;
			for(Component component : otherCompList){
				if(!thisCompList.contains(component))
					return false;
			}
		}
		return true;
	}

	
	/**
	 * Treats the host lists, skipping empty ones, as one sequence and returns the component index
	 * at position number paired with its host index. Example: sizes [2,0,3] and number 3: host 0
	 * adds 2 to sum, host 1 is skipped, and host 2 gives 2+3>3, so the result is the second
	 * component of host 2 paired with 2.
	 */
	public Pair<Integer> getNextAssignedPair(int number){
		int i=0;
		int sum=0;
		while(i<lst_Alloc.size()){
			if(lst_Alloc.get(i).isEmpty()){
				i++;
				continue;
			}
			if(sum+lst_Alloc.get(i).size()>number){
				break;
			}
			sum+=lst_Alloc.get(i).size();
			i++;
		}
		return new Pair<Integer>(lst_Alloc.get(i).get(number-sum).index,i);
	}

	public void attemptRepair(EmbeddedSystemProblem problem)
			throws OutOfOptionsException {
		repairMemViolation((Deployment)problem);	
	}
	
	public void repairMemViolation(Deployment problem) throws OutOfOptionsException{
		// Resets the cache so each availability is fetched afresh from the problem for the current
		// allocation.
		System.arraycopy(allMinusOnes, 0, memoryAvailabilities, 0, i_Hosts);
		List<Component> colocations = null;
		Host candHost;
		int memReq;
		boolean violationSolved = false;
		for(int i=0; i < lst_Alloc.size(); i++){
			violationSolved = false;
			if(memoryAvailabilities[i] == -1)
				memoryAvailabilities[i] = problem.getMemoryAvailabilityForHost(i, this);
			// Only an over-full host is worked on; its components are tried one by one as move
			// candidates.
			if(memoryAvailabilities[i] < 0){
				Component cand;
				for(int candComp = 0; candComp < lst_Alloc.get(i).size(); candComp++){
					cand = lst_Alloc.get(i).get(candComp);
					// Memory needed on the target counts the candidate plus all its must-colocate
					// partners, since they move together.
					memReq = cand.getIntProperty("Mem");
					if(cand.mustColocate()){
						colocations = cand.getMustColocateWith();
						for(Component colcomp : colocations)
							memReq += colcomp.getIntProperty("Mem");
					}

					//search for next possible candidate host
					int j = (i+1) % cand.getCanUseHostListLength();
					while(true){
						candHost = cand.getHostOption(j);
						j = (j+1) % cand.getCanUseHostListLength();
						if(candHost.index != i){
							if(memoryAvailabilities[candHost.index] == -1)
								memoryAvailabilities[candHost.index] = problem.getMemoryAvailabilityForHost(candHost.index, this);
							// A target must have room for the whole group and hold nothing the
							// candidate conflicts with. Its cached availability is then lowered
							// locally rather than fetched again.
							if(memoryAvailabilities[candHost.index] >= memReq && !cand.conflicts(lst_Alloc.get(candHost.index))){
								lst_Alloc.get(candHost.index).add(cand);
								memoryAvailabilities[candHost.index] -= cand.getIntProperty("Mem");

								lst_Alloc.get(i).remove(cand);
								memoryAvailabilities[i] += cand.getIntProperty("Mem");

								// its must-colocate partners on this host move along
								for(Component colcomp : cand.getMustColocateWith())
									if(lst_Alloc.get(i).remove(colcomp)){
										lst_Alloc.get(candHost.index).add(colcomp);
										memoryAvailabilities[candHost.index] -= colcomp.getIntProperty("Mem");
										memoryAvailabilities[i] += colcomp.getIntProperty("Mem");
									}

								candComp = -1; //start from the beginning again since we removed candidates from this list (the loop's increment makes it 0).
								break;
							}
						}
						// Candidate hosts are scanned round-robin starting after i, and the scan
						// ends once the cursor returns to where it started.
						if(j==(i+1) % cand.getCanUseHostListLength())
							break;
					}
					// Once the host is back within its memory limit, its remaining components stay
					// put and the next host is examined.
					if(memoryAvailabilities[i] >= 0){
						violationSolved = true;
						break;
					}
				}
				// Reached when every component on the host has been tried without bringing its
				// availability to zero or above.
				if(!violationSolved)
					throw new OutOfOptionsException("Can't fix memory constraint violation for host" + i);
			}
		}
	}

	/**
	 * Appends to the host's list without removing the component from any other host's list.
	 */
	public void assignComponent(Component comp,int ECUindex){
		
		lst_Alloc.get(ECUindex).add(comp);
	}
	
	/**
	 * Stores the caller's list object itself as the host's list, so later changes through either
	 * reference affect this deployment.
	 */
	public void assignComponentList(int whichHost,List comps){
		
		lst_Alloc.set(whichHost, comps);
	
	}
	
	
	
	
}
