package privodor.problem.deployment.algorithm.sa;

import privodor.algorithm.sa.SAOperators;
import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.problem.deployment.solution.ECUBasedDeployment;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides neighbourhood move operators for the <pre>ECUBasedDeployment</pre>
 * solution representation.
 */
public class ECUBasedDepSAOperators extends SAOperators {
    /**
     * Shared by every instance; only written when a debug-level message is enabled.
     */
    private static final Log log = LogFactory.getLog(ECUBasedDepSAOperators.class);
    
    private Random rnd;
    int noComps;
    int noECUs;

    /**
     * The components and ECUs of the problem that init last ran for; init runs again when a move
     * is asked for on another problem (the factory's one instance serves every run).
     */
    List<Component> componentsList = null;
    List<Host> ecusList = null;
    private int[] compWithGroupSizes;

    public ECUBasedDepSAOperators() {
        rnd = Conf.instance().random;
    }

    @Override
    public Architecture mutationMove(Architecture oArch, EmbeddedSystemProblem oProblem) throws OutOfOptionsException{
        // The mutation move always uses the component move, not swapMutate.
        return newSAMutate(oArch, oProblem);
    }

    @Override
    public boolean canOperateOn(Class<?> solRepClass) {
        // Exact class equality, so subclasses of ECUBasedDeployment are not accepted.
        return solRepClass.equals(ECUBasedDeployment.class);
    }

    private void init(EmbeddedSystemProblem oProblem) {
        noECUs = oProblem.getECUCount();
        noComps = oProblem.getComponentCount();
        componentsList = oProblem.getComponents();
        ecusList = oProblem.getECUs();
        // The array is reused when the component count matches. The -1 fill below resets it,
        // because -1 marks an entry as not yet computed.
        if (compWithGroupSizes == null || compWithGroupSizes.length != noComps)
            compWithGroupSizes = new int[noComps];
        Arrays.fill(compWithGroupSizes, -1);
        for (int i = 0; i < compWithGroupSizes.length; i++) {
            // An entry already filled from a group member is skipped, so each group is summed
            // once. Example: comp 0 (Mem 10) must colocate with comp 3 (Mem 5), so entries 0 and 3
            // both become 15, and i = 3 is skipped.
            if (compWithGroupSizes[i] == -1) {
                int totalSize = componentsList.get(i).getIntProperty("Mem");
                for (Component buddy : componentsList.get(i).getMustColocateWith()) {
                    totalSize += buddy.getIntProperty("Mem");
                }
                compWithGroupSizes[i] = totalSize;
                for (Component buddy : componentsList.get(i).getMustColocateWith()) {
                    compWithGroupSizes[buddy.index] = totalSize;
                }
            }
        }
    }

    /**
     * ECUSwapMutate - selects 2 ECUS to swap contents that can run on the other
     * ECUS. It will continue to try and select a different pair of ECUS never more 
     * than twice as many tries as there are ECUS.
     */
    public Architecture swapMutate(Architecture oArch, EmbeddedSystemProblem context) throws OutOfOptionsException{
        ECUBasedDeployment parent = (ECUBasedDeployment) oArch;
        Random random = Conf.instance().random;
        //how many ECUs?
        int nECUs = context.getECUCount();

        List<Host> hosts = context.getECUs();

        // if we cant find an appropriate pair to swap in 2 * nECUs attempts, give up
        for (int i = 0; i < nECUs * 2; i++) {
            boolean allocationImpossible = false;
            //choose two different hosts
            int iMutationID1 = random.nextInt(nECUs);
            int iMutationID2;
            // Requires at least two ECUs. With one ECU no second distinct index exists and this
            // loop never ends.
            do {
                iMutationID2 = random.nextInt(nECUs);
            } while (iMutationID1 == iMutationID2);

            ECUBasedDeployment oDep = new ECUBasedDeployment(parent);

            //check the list of services on the first
            //will they be able to run on the second?
            Iterator<Component> compsIterator1 =
                oDep.getComponentListForHost(iMutationID1, context).iterator();
            // Only host compatibility is checked in both directions; memory is not checked here.
            while (compsIterator1.hasNext()) {
                if (!compsIterator1.next().isCompatibleHost(hosts.get(iMutationID2))) {
                    allocationImpossible = true;
                    break;
                }
            }
            if (allocationImpossible)
                continue;

            //check the list of services on the second
            //will they be able to run on the first?
            Iterator<Component> compsIterator2 =
                oDep.getComponentListForHost(iMutationID2, context).iterator();
            while (compsIterator2.hasNext()) {
                if (!compsIterator2.next().isCompatibleHost(hosts.get(iMutationID1))) {
                    allocationImpossible = true;
                    break;
                }
            }
            if (allocationImpossible)
                continue;

            oDep.getComponentListForHost(iMutationID1, context).clear();
            oDep.getComponentListForHost(iMutationID2, context).clear();

            // The contents are read from parent, not oDep, because oDep's lists for both hosts
            // were cleared just above.
            oDep.getComponentListForHost(iMutationID1, context).addAll(
                    parent.getComponentListForHost(iMutationID2, context));
            oDep.getComponentListForHost(iMutationID2, context).addAll(
                    parent.getComponentListForHost(iMutationID1, context));
            return oDep;
        }

        throw new OutOfOptionsException("Could not find suitable swap using " + (2 * nECUs)
                + " attempts.");
    }

    /**
     * Selects a component at random. If it can be moved, it is moved, otherwise
     * the base component is moved.
     */
    public Architecture newSAMutate(Architecture oArch, EmbeddedSystemProblem oProblem) 
    throws OutOfOptionsException{
        // Instantiate Architecture/Deployment objects
        ECUBasedDeployment parent = (ECUBasedDeployment) oArch;
        ECUBasedDeployment oChild = new ECUBasedDeployment(parent);

        // Lazy initialisation on the first call for each problem.
        if (componentsList != oProblem.getComponents()) {
            init(oProblem);
        }

        // ==========================
        // === 1. Component Move ===
        // ===========================
        // * select comp: move to a different HW
        // * if needed - comp moves up and bases move down
        //
        // ** select comp randomly
        Component comp = componentsList.get(this.rnd.nextInt(noComps));
        //get list of possible ecusS
        List<Host> possibleEcus = new LinkedList<Host>(comp.getCanUseHosts());
        //find base ecu and remove from list
        Host baseEcu = ecusList.get(oChild.getHostIndex(comp.index));
        // The base host is removed so that the target always differs from the current host.
        possibleEcus.remove(baseEcu);
        if (possibleEcus.isEmpty())
            throw new OutOfOptionsException("Not enough options for Mutation Move[HW].");
        Host targetEcu = possibleEcus.get(this.rnd.nextInt(possibleEcus.size()));

        // Early rejection: the component plus all its must-colocate partners cannot fit on the
        // target even when it is empty.
        int compGroupSize = compWithGroupSizes[comp.index];
        if (compGroupSize > targetEcu.getIntProperty("Mem"))
            throw new OutOfOptionsException("Not enough options for Mutation Move[GRP].");

        // ** check if comp can be moved in and what must be moved out
        // 1. list of comps on target and total memory of comps moved
        int sizeCompsOnTarget = 0;
        int sizeCompsMustMove = 0;
        // The move is applied only through this list and compsOnBase; nothing else changes oChild.
        List<Component> compsOnTarget = oChild.getComponentListForHost(targetEcu.index, oProblem);
        List<Component> compsMustMove = new LinkedList<Component>();
            // Target components that cannot share a host with comp must move to base. The rest
            // stay, and only their memory is summed in sizeCompsOnTarget.
            for (Component c : compsOnTarget) {
                if (!comp.canColocateWith(c)) {
                    compsMustMove.add(c);
                    sizeCompsMustMove += c.getIntProperty("Mem");
                } else {
                    sizeCompsOnTarget += c.getIntProperty("Mem");
                }
            }
  
        // 2. list of comps on base and total memory of comps left
        List<Component> compsOnBase = oChild.getComponentListForHost(baseEcu.index, oProblem);
        // Removes comp and its must-colocate partners from base before the base memory total is
        // computed. The partners found on base move along with comp.
        compsOnBase.remove(comp);
        List<Component> partnersOnBase = new LinkedList<Component>();
        if (comp.mustColocate()) {
            for (Component c : comp.getMustColocateWith()) {
                if (compsOnBase.remove(c))
                    partnersOnBase.add(c);
            }
        }
        int sizeCompsOnBase = 0;
        for (Component c : compsOnBase)
            sizeCompsOnBase += c.getIntProperty("Mem");
        // 3. memory check with compsMustMove
        if (sizeCompsMustMove + sizeCompsOnBase > baseEcu.getIntProperty("Mem")) {
            throw new OutOfOptionsException("Not enough options for Mutation Move [MEM].");
        }

        // 4. MustColocate check with compsMustMove
        if (!compsMustMove.isEmpty()) {
            // Evicted components must be allowed on the base host, and are checked against the
            // remaining base components only, not against each other.
            for (Component m : compsMustMove) {
                if (!m.isCompatibleHost(baseEcu))
                    throw new OutOfOptionsException("Not enough options for Mutation Move[LOC].");
                for (Component b : compsOnBase) {
                    if (!m.canColocateWith(b)) {
                        throw new OutOfOptionsException("Not enough options for Mutation Move[COL].");
                    }
                }
            }
            // valid move
            compsOnBase.addAll(compsMustMove);
            compsOnTarget.removeAll(compsMustMove);
            sizeCompsOnBase += sizeCompsMustMove; 
        }

        boolean compMoved = false;
        // While the target is over memory, a random target component goes to base. If it does not
        // fit, may not use the base host or cannot colocate there, the whole move fails. The loop
        // ends only by placing comp or by throwing.
        while (!compMoved) {
            if (sizeCompsOnTarget + compGroupSize > targetEcu.getIntProperty("Mem")) {
                // NOT ENOUGH MEMORY ON TARGET?
                if (compsOnTarget.isEmpty()) {
                    if (log.isDebugEnabled())
                        log.debug("Comp to shift is too big for target");
                    throw new OutOfOptionsException("Not enough options for Mutation Move[TB].");
                }

                // Picks uniformly among the components still on the target.
                Component compMoveToBase = compsOnTarget.get(this.rnd.nextInt(compsOnTarget.size()));
                // can fit on base, is colocateWith all on base?
                if (compMoveToBase.getIntProperty("Mem") + sizeCompsOnBase <= baseEcu.getIntProperty("Mem")
                        && compMoveToBase.isCompatibleHost(baseEcu)) {
                    for (Component b : compsOnBase) {
                        if (!compMoveToBase.canColocateWith(b)) {
                            throw new OutOfOptionsException("Not enough options for Mutation Move[TD].");
                        }   
                    }
                    // move it from target to base
                    compsOnBase.add(compMoveToBase);
                    compsOnTarget.remove(compMoveToBase);
                    sizeCompsOnBase += compMoveToBase.getIntProperty("Mem");
                    sizeCompsOnTarget -= compMoveToBase.getIntProperty("Mem");
                } else {
                    throw new OutOfOptionsException("Not enough options for Mutation Move[NR].");
                }
            } else {
                compMoved = true;
                compsOnTarget.add(comp);
                compsOnTarget.addAll(partnersOnBase);
            }
        }
        if (!compMoved)
            throw new OutOfOptionsException("Not enough options for Mutation Move[FN].");
        
        return oChild;
    }

}
