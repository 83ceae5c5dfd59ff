package privodor.algorithm.hillclimbing;

import privodor.algorithm.Algorithm;
import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.problem.deployment.solution.ECUBasedDeployment;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;
import privodor.util.PropertyMap;

import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class allows you to use hill climbing - mutational evaluation by small
 * changes to a solution which are accepted only if they worsen neither solution
 * quality nor solution feasibility.
 */
public class HillClimbing extends Algorithm {

    private static final Log log = LogFactory.getLog(HillClimbing.class);
    public static final String HILLCLIMBING_TYPE = "hillclimber";
    public static final String SOLS_TO_HILLCLIMB = "howManyToHillclimb";
    public static final String TIMEOUT = "timeout";
    public static final String PAR_HILLCLIMBING = "useHillclimbing";
    
    private int timeout = 30;
    private int evalCount;
    private int noImprovingMoves;
    private int noUnsuccessfulMoves;
    private int hcEvaluations;
    double successRatio;
    LinkedList<Architecture> currNondominated;
    public final HillClimbingType hcType;
    private Random rnd;
    private EmbeddedSystemProblem problem;
    private int howManyToHillclimb;

    public HillClimbing(EmbeddedSystemProblem problem, PropertyMap newParams) {
        this.problem = problem;

        evalCount = 0;
        rnd = Conf.instance().random;
        noImprovingMoves = 0;
        noUnsuccessfulMoves = 0;
        hcEvaluations = 0;
        hcType = (HillClimbingType) newParams.get(HILLCLIMBING_TYPE);
        howManyToHillclimb = newParams.getInt(SOLS_TO_HILLCLIMB);
        timeout = newParams.get(TIMEOUT, timeout);
        successRatio = 0.0;
    }

    /**
     * For each solution in solsToHillclimb, tries #timeout times to produce
     * local improvements via this.doOneMove and compares then against the elements
     * of compareToList using Pareto-dominance criteria.
     * @param solsToHillclimb
     * @param compareToList 
     */
    public void doHillclimbing(final List<Architecture> solsToHillclimb, final List<Architecture> compareToList) {
        // Holds the last evaluated move result; each move builds a fresh one, so this value is
        // never reused between attempts.
        ECUBasedDeployment deployment = null;
        int attempts;
        for (int i = 0; i < solsToHillclimb.size(); i++) {
            attempts = 0;

            // attempts counts consecutive failures for one solution, so a solution keeps being
            // tried for as long as improvements come, and is dropped after timeout failures in a
            // row.
            while (attempts < timeout) {
                try {
                    // Every move starts again from the entry in solsToHillclimb, not from the last
                    // accepted result.
                    deployment = doOneMove((ECUBasedDeployment) solsToHillclimb.get(i));
                    /* If improvement achieved, reset attempts and add to non-dominated set and
                     * increase counter.
                     */
                    if (hasBeenAddedToNondominated(deployment, compareToList)) {
                        // An accepted move restarts the failure count and skips the unsuccessful
                        // tally below.
                        attempts = 0;
                        noImprovingMoves++;
                        continue;
                    }
                } catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug("Hill Climber can't find possible move.");
                    }
                    // No move could be built, so this solution is dropped and the next one starts;
                    // this attempt is not counted as unsuccessful.
                    break;
                }
                attempts++;
                noUnsuccessfulMoves++;
            }
        }
    }

    /**
     * Based on this.hcType - can be sophisticated/simple/swap move, perform a 
     * small local change on a copy of the solution.
     * @param solution The solution to perform the hillclimbing move on
     * @return The solution, as modified by the hillclimbing move, evaluated.
     * @throws Exception if no move could be found after several attempts.
     */
    public ECUBasedDeployment doOneMove(ECUBasedDeployment solution) throws Exception {
        // Only SIMPLE, SOPHISTICATED and SWAP have a move here. A null from the move builder
        // counts as a failed try. The third null in a row ends in the exception.
        boolean foundNewSol = false;
        ECUBasedDeployment resultingSolution = null;
        int attempts = 0;
        while (!foundNewSol) {
            switch (hcType) {
                case SOPHISTICATED:
                    resultingSolution = newSolutionThroughFollowOnMoves(solution);
                    break;
                case SIMPLE:
                    resultingSolution = newSolutionThroughSimpleReassignment(solution);
                    break;
                case SWAP:
                    resultingSolution = newSolutionThroughSwapMove(solution);
                    break;

            }

            //Check for null
            if (resultingSolution == null) { //if so, then try again.
                attempts++;
            } else {//set exit condition to avoid an infinite loop
                foundNewSol = true;
                //evaluate solution
                problem.evaluateAttributes(resultingSolution);
                hcEvaluations++;
            }
            if (attempts > 2) {
                throw new Exception();
            }
        }
        return resultingSolution;
    }

    /**
     * Moves one random component to another host it can use. Enemies already on the target are
     * moved to other hosts, and then random residents are moved off until memory fits. Returns
     * null when any step runs out of hosts.
     */
    public ECUBasedDeployment newSolutionThroughFollowOnMoves(ECUBasedDeployment solution) {

        // All edits below go to the clone, never to the argument reference.
        solution = (ECUBasedDeployment) solution.clone();

        //Initialise
        Component comp = null;
        Host baseEcu = null;

        //Choose a random component and where it is (base ECU)
        while (comp == null) {
            baseEcu = problem.getECU(rnd.nextInt(problem.getECUCount()));
            List<Component> compList = solution.getComponentListForHost(baseEcu.index, problem);
            if (!compList.isEmpty()) {
                comp = compList.get(rnd.nextInt(compList.size()));
            }
        }

        //Choose a target ECU
        Host targetEcu = null;
        List<Host> possibleEcus = comp.getCanUseHosts();
        // Give up if comp can use no host other than baseEcu
        if (possibleEcus.size() == 1 && possibleEcus.get(0) == baseEcu)
            return null;
        do {
            targetEcu = possibleEcus.get(rnd.nextInt(comp.getCanUseHostListLength()));
        } while (targetEcu == baseEcu);


        int sizeCompsOnTarget = 0;

        List<Component> compsOnBase = solution.getComponentListForHost(baseEcu.index, problem);
        List<Component> compsOnTarget = solution.getComponentListForHost(targetEcu.index, problem);



        if (log.isDebugEnabled()) {
            log.debug("\nBase ECU: " + baseEcu.index);
            for (Component c : compsOnBase) {
                log.debug("Component on base: " + c.index);
            }

            log.debug("\nTarget ECU: " + targetEcu.index);
            for (Component c : compsOnTarget) {
                log.debug("Component on target: " + c.index + "\n");
            }
        }


        //1. CHECK SHIFTING INTO CURRENTLY PLACED
        //1.1 Check if space availability on Target ECU (before adding enemy)
        for (Component c : compsOnTarget) {
            // Memory of everything on the target before any enemy leaves; enemies are subtracted
            // as they move.
            sizeCompsOnTarget += c.getIntProperty("Mem");
        }
        List<Component> remainingOnTarget = new LinkedList<Component>();

        //1.2 Check enemies
        for (Component c : compsOnTarget) {
            if (!comp.canColocateWith(c)) {
                //we have an enemy. Move him somewhere else.
                Host newECU = null;

                try {//try find a place for the enemy
                    // The target is banned so the enemy cannot come back. findNewHomeFor only
                    // picks the host; the add below places the enemy there, and the target's own
                    // list is replaced after this loop.
                    newECU = findNewHomeFor(solution, c, targetEcu);
                    if (log.isDebugEnabled()) {
                        log.debug("Moved enemy: " + c.index + " to ECU " + newECU.index);
                    }

                    //make necessary update to check for space
                    sizeCompsOnTarget -= c.getIntProperty("Mem");


                    //make update of assigned components
                    solution.getComponentListForHost(newECU.index, problem).add(c);
                } catch (OutOfOptionsException ex) {
                    //no other host can take the enemy
                    return null;

                }
            } else {
                //no enemy. Add it to the part to be left on the ECU.
                remainingOnTarget.add(c);
            }
        }
        //update the list on the target ECU to exclude comps brought to other places.
        solution.assignComponentList(targetEcu.index, remainingOnTarget);
        
        //1.3 Shift hillclimbed from ECU base to target ECU
        //simulate movement.
        compsOnBase.remove(comp);
        sizeCompsOnTarget += comp.getIntProperty("Mem");

        //1.4 Do we have space? If not, start slinging comps to other hosts at random
        //or give up, return null
        while (sizeCompsOnTarget > targetEcu.getIntProperty("Mem")) {
            // Only residents left on the target can be moved out; comp is not yet in this list, so
            // it can never be chosen for moving.
            if (remainingOnTarget.isEmpty()) {
                log.debug("Comp to shift is too big for target");
                return null;
            }
            BitSet doneBefore = new BitSet(remainingOnTarget.size());
            int next = 0;
            if (doneBefore.cardinality() == doneBefore.size()) {
                return null;
            }
            do {
                next = rnd.nextInt(remainingOnTarget.size());
            } while (doneBefore.get(next));

            Component compToMove = remainingOnTarget.get(next);

            Host newPlacement;
            try {
                newPlacement = findNewHomeFor(solution, compToMove, targetEcu);
                log.debug("Moved component: " + compToMove.index + " to ECU " + newPlacement.index);
            } catch (OutOfOptionsException ex) {
                return null;
            }
            remainingOnTarget.remove(compToMove);
            sizeCompsOnTarget -= compToMove.getIntProperty("Mem");
            //make necessary update of assigned components
            solution.getComponentListForHost(newPlacement.index, problem).add(compToMove);
        }
        // comp joins the target list only after the capacity loop, for the reason above.
        remainingOnTarget.add(comp);

        if (log.isDebugEnabled()) {
            log.debug("After checks, we have: " + baseEcu.index);
            log.info("Base ECU: " + baseEcu.index);
            for (Component c : compsOnBase) {
                log.info("Component on base: " + c.index);
            }

            log.info("\nTarget ECU: " + targetEcu.index);
            for (Component c : remainingOnTarget) {
                log.info("Component on target: " + c.index);
            }
        }


        return solution;
    }

    /**
     * Moves one random component to a compatible host with enough memory, without touching other
     * components. Each candidate host is tried at most once; returns null when none fits.
     */
    public ECUBasedDeployment newSolutionThroughSimpleReassignment(ECUBasedDeployment solution) {

        solution = (ECUBasedDeployment) solution.clone();
        //Initialise

        Component comp = null;
        Host baseEcu = null;
        //Choose a random component and where it is (base ECU)
        while (comp == null) {
            baseEcu = problem.getECU(rnd.nextInt(problem.getECUCount()));
            final List<Component> compList = solution.getComponentListForHost(baseEcu.index, problem);
            if (compList.size() != 0) {
                comp = compList.get(rnd.nextInt(compList.size()));
            }
        }
        List<Component> compsOnBase = solution.getComponentListForHost(baseEcu.index, problem);

        //Choose a target ECU
        Host targetEcu;
        final List<Host> possibleEcus = comp.getCanUseHosts();
        //Consider all possible target ECUs as BitSet, keep trying until we get a match!
        final BitSet targetsConsidered = new BitSet(comp.getCanUseHostListLength());
        // The base is marked first, so it is never drawn as target and counts toward the
        // considered total.
        targetsConsidered.set(baseEcu.index);
        List<Component> compsOnTarget;

        while (true) {
            // Every host in comp's list has been tried, so give up.
            if (targetsConsidered.cardinality() == comp.getCanUseHostListLength()) {
                return null;
            }
            targetEcu = null;
            do {//so the target ECU is New, and not the old home of the comp
                targetEcu = possibleEcus.get(rnd.nextInt(comp.getCanUseHostListLength()));
            } while (targetsConsidered.get(targetEcu.index));
            // Marked before the checks, so a rejected host is not drawn again.
            targetsConsidered.set(targetEcu.index);
            int sizeCompsOnTarget = 0;
            compsOnTarget = solution.getComponentListForHost(targetEcu.index, problem);

            if (log.isDebugEnabled()) {
                log.debug("\nBase ECU: " + baseEcu.index);
                for (Component c : compsOnBase) {
                    log.debug("Component on base: " + c.index);
                }

                log.debug("\nTarget ECU: " + targetEcu.index);
                for (Component c : compsOnTarget) {
                    log.debug("Component on target: " + c.index + "\n");
                }
            }

            //1. CHECK SHIFTING INTO CURRENTLY PLACED
            boolean impossibleAssignment = false;
            //1.1 Check enemies and compute available space on targetEcu for Component
            for (Component c : compsOnTarget) {
                // No early break: the loop also sums memory, though a single enemy is enough to
                // reject this host.
                if (!comp.canColocateWith(c)) {
                    impossibleAssignment = true;
                }
                sizeCompsOnTarget += c.getIntProperty("Mem");
            }
            if (impossibleAssignment) {
                continue;
            }

            //1.2 Shift hillclimbed from ECU base to target ECU
            //1.2.1 Update size
            sizeCompsOnTarget += comp.getIntProperty("Mem");

            //1.3 Do we have space? If not reroll targetECU, otherwise proceed.
            if (sizeCompsOnTarget <= targetEcu.getIntProperty("Mem")) {
                break; //we have found a valid assignment!
            }


            //Either there's uncompatible Comps on the Target, or insufficient space
            //let's hope for a better fortune with the next iteration.
        }

        // The lists change only after a host passed both checks, so a null return leaves the clone
        // unmoved.
        compsOnBase.remove(comp);
        compsOnTarget.add(comp);


        if (log.isDebugEnabled()) {
            log.debug("After checks, we have: " + baseEcu.index);
            log.info("Base ECU: " + baseEcu.index);
            for (Component c : compsOnBase) {
                log.info("Component on base: " + c.index);
            }

            log.info("\nTarget ECU: " + targetEcu.index);
            for (Component c : compsOnTarget) {
                log.info("Component on target: " + c.index);
            }
        }

        return solution;
    }

    /**
     * Find a new position for a component by trying random ECUs it may use, but
     * don't use the banned one.
     *
     * @param thisDeployment
     * @param comp
     * @param banned
     * @return newEcu, comp was *not* added to the new place.
     * @throws OutOfOptionsException if no ECU can take the component.
     */
    private Host findNewHomeFor(ECUBasedDeployment thisDeployment, Component comp, Host banned) throws OutOfOptionsException {
        //Keep trying hosts until we have it.
        int sizeCompsOnTarget = 0;
        // Marks ECUs already tried, by index; the banned host counts as tried from the start.
        BitSet bs = new BitSet(problem.getECUCount());
        int i = 0;
        bs.set(banned.index);
        boolean canUseThis = true;
        do {
            // Every ECU other than banned has been tried and rejected.
            if (bs.cardinality() >= problem.getECUCount()) {
                throw new OutOfOptionsException();
            }
            do {
                i = rnd.nextInt(problem.getECUCount());
            } while (bs.get(i));
            bs.set(i);
            // only a host that comp may use
            canUseThis = comp.isCompatibleHost(problem.getECU(i));
            sizeCompsOnTarget = 0;
            List<Component> alreadyAssignedToDest = thisDeployment.getComponentListForHost(i, problem);
            for (Component c : alreadyAssignedToDest) {
                // An enemy rules the host out; the partial memory sum is then ignored because
                // canUseThis is false.
                if (!comp.canColocateWith(c)) {
                    canUseThis = false;
                    break;
                }
                sizeCompsOnTarget += c.getIntProperty("Mem");
            }
        } while (!canUseThis || (sizeCompsOnTarget + comp.getIntProperty("Mem")) > problem.getECU(i).getIntProperty("Mem"));
        // comp is not added here; the caller must add it to this host's list.
        return problem.getECU(i);

    }

    /**
     * Exchanges one random component from a base ECU with one from another ECU that comp can use.
     * Returns null if no other host comp can use holds a component, if the other component may not
     * use the base, or if either side gets an enemy or runs out of memory.
     */
    public ECUBasedDeployment newSolutionThroughSwapMove(ECUBasedDeployment solution) {

        solution = (ECUBasedDeployment) solution.clone();

        //Initialise
        //FROM BASE TO TARGET
        Component compBaseToTarget = null;
        Host baseEcu = null;
        List<Component> compsOnBase = null;
        List<Component> compsOnTarget = null;


        //Choose a random component and where it is (base ECU)
        while (compBaseToTarget == null) {
            baseEcu = problem.getECU(rnd.nextInt(problem.getECUCount()));
            compsOnBase = solution.getComponentListForHost(baseEcu.index, problem);
            if (compsOnBase.size() != 0) {
                // Removed before the checks, so base memory and enemies are computed without the
                // outgoing component.
                compBaseToTarget = compsOnBase.remove(rnd.nextInt(compsOnBase.size()));
            }
        }

        //Choose a target ECU
        Host targetEcu = null;
        List<Host> possibleEcus = compBaseToTarget.getCanUseHosts();

        //Give up if no other possible ECU holds a component to swap with
        boolean canSwap = false;
        for (Host h : possibleEcus)
            canSwap |= h != baseEcu && !solution.getComponentListForHost(h.index, problem).isEmpty();
        if (!canSwap)
            return null;

        //Loop until we found something to swap with
        do {
            //so the target ECU is not the same as the base ECU
            targetEcu = possibleEcus.get(rnd.nextInt(compBaseToTarget.getCanUseHostListLength()));
            compsOnTarget = solution.getComponentListForHost(targetEcu.index, problem);
        } while (targetEcu == baseEcu || compsOnTarget.size() == 0);

        //FROM TARGET TO BASE
        Component compTargetToBase = compsOnTarget.remove(rnd.nextInt(compsOnTarget.size()));

        //1. CHECK COMPATIBILITY
        //1.0 Check the target's component may use the base
        if (!compTargetToBase.isCompatibleHost(baseEcu)) {
            return null;
        }
        //1.1 Check enemies on base and compute available space
        int sizeCompsOnTarget = 0;
        int sizeCompsOnBase = 0;
        for (Component c : compsOnBase) {
            if (!compTargetToBase.canColocateWith(c)) {
                return null;
            }
            sizeCompsOnBase += c.getIntProperty("Mem");
        }
        //Check enemies on target, compute size on target
        for (Component c : compsOnTarget) {
            if (!compBaseToTarget.canColocateWith(c)) {
                return null;
            }
            sizeCompsOnTarget += c.getIntProperty("Mem");
        }


        //2. CHECK SIZE
        //2.1 Check if size on base is met, update size
        sizeCompsOnBase += compTargetToBase.getIntProperty("Mem");
        if (sizeCompsOnBase > baseEcu.getIntProperty("Mem")) {
            return null;
        }
        //2.2 Check if size on target is met, update size
        sizeCompsOnTarget += compBaseToTarget.getIntProperty("Mem");
        if (sizeCompsOnTarget > targetEcu.getIntProperty("Mem")) {
            return null;
        }

        //3. PERFORM SHIFT
        compsOnBase.add(compTargetToBase);
        compsOnTarget.add(compBaseToTarget);

        return solution;
    }

    @Override
    public void oneIteration() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Appends newSolution, then compares it with every earlier entry. Entries it dominates are
     * removed; if any entry dominates it, it is taken back off the end.
     */
    public void updateNondominatedFront(List<Architecture> currNondominated, Architecture newSolution) {

        //Start again with addition, then check domination
        currNondominated.add(newSolution);

        if (currNondominated.size() == 1) {
            return; // no need to check dominance, the new solution is the only one
        }

        boolean isNondominated = true;
        int j = 0;
        // size - 1 excludes the appended solution itself, which always stays last.
        while (isNondominated && j < (currNondominated.size() - 1)) { //go through the front and compare all

            Architecture domSolution = currNondominated.get(j);


            //check if new solution is less or equal in all goals and the fitness is worse for someone else
            if (domSolution.isDominated(newSolution)) { //kick out the old, unless it's the one which has just been added
                // j stays put because the next entry shifts into slot j.
                currNondominated.remove(j);
                continue;
            }

            if (newSolution.isDominated(domSolution)) {
                isNondominated = false;
                // The new solution is always the last entry, so it is removed from the end; the
                // flag ends the loop.
                currNondominated.remove(currNondominated.size() - 1);
                //then it means that curSol is worse in some goals.
                continue;
            }
            ++j;
        }
    }

    public double getAverageImprovingMoves() {
        // Share of moves that improved, for example 3 improving and 9 unsuccessful give 0.25. This
        // is NaN when both are zero.
        return (double) noImprovingMoves / ((double) noImprovingMoves + (double) noUnsuccessfulMoves);
    }

    public int howManySolsToHillclimb() {
        return howManyToHillclimb;
    }

    public int getNumberOfUsedEvaluations() {
        return hcEvaluations;
    }

    public void addHillClimbingStats(final int improvements, final int unsuccessful) {
        noImprovingMoves = noImprovingMoves + improvements;
        noUnsuccessfulMoves = noUnsuccessfulMoves + unsuccessful;
    }

    /**This method receives a hillclimbed solution plus a list of already accepted
     * solutions, and compares the solution against the ones in the list. Note that
     * it also operates over the list that you provide: accepted solutions dominated
     * by the new one are removed, and the new one is added unless it is already
     * contained.
     * @param deployment
     * @param nondominatedSolutions
     * @return false if the solution was dominated by one of the contestants,
     * true otherwise.
     */
    protected boolean hasBeenAddedToNondominated(Architecture deployment, List<Architecture> nondominatedSolutions) {

        for (int j = 0; j < nondominatedSolutions.size(); j++) {
            //Check all elements in nondomination list for domination.
            if (deployment.isDominated(nondominatedSolutions.get(j))) {
                //Solution dominated by one of the accepted sols.
                //Do not add it.
                return false;
            }

            if (nondominatedSolutions.get(j).isDominated(deployment)) {
                //deployment dominates the accepted solution j, remove it
                nondominatedSolutions.remove(j);
                // Step back so the entry shifted into slot j is checked too.
                j--;
            }
        }

        // contains uses equals; an equal entry already in the list still counts as added and
        // returns true.
        if (!nondominatedSolutions.contains(deployment)) {
            nondominatedSolutions.add(deployment);
        }
        return true;
    }
}
