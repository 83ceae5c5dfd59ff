/*
 * Runs a search that, each iteration, builds a fresh batch of deployments by randomly assigning
 * components to ECUs and merges the batch into the running nondominated set. initialise reads the
 * parameters and fixes the order in which components are picked. oneIteration then chooses either
 * an unconstrained builder, which keeps only candidates that validate, or a constraint-aware
 * builder, which respects allowed hosts, separation rules and ECU memory while assigning. After
 * merging, the batch may be hill-climbed, and the set's hypervolume is recorded against the
 * evaluation count. Both builders share the component order through selectNextComponent and the
 * random source rnd.
 */
package privodor.algorithm;

import privodor.algorithm.hillclimbing.HillClimbing;
import privodor.algorithm.paco.CompSelectionOrder;
import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.problem.deployment.solution.ECUBasedDeployment;
import privodor.reporting.HypervolumeDevelopment;
import privodor.solution.Architecture;
import privodor.solution.ArchitectureComparator;
import privodor.solution.OutOfOptionsException;
import privodor.util.PropertyMap;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UniformRandom extends Algorithm {

    private static final Log log = LogFactory.getLog(UniformRandom.class);
    
    /**
     * Keys read from the parameter map in initialise: solutions built per iteration, whether the
     * constraint-aware builder is used, and the component selection order, stored as a
     * CompSelectionOrder value.
     */
    public static final String 
        PAR_SOL_PER_CYCLE = "solutionsCycle",
        PAR_USE_CONSTRAINTS = "useConstraints",
        PAR_COMP_SEL_ORDER = "compSelOrder";

    /** Solutions to generate per cycle*/
    private int solPerCycle, feasibleCount, evalCount =
            Conf.instance().getEvaluatorsCount();

    /**
     * Number of consecutive failed constrained constructions tolerated before the run ends.
     */
    private int timeout = 30;
    
    /**
     * Decides both how orderedComponents is built in initialise and how selectNextComponent picks
     * from it.
     */
    private CompSelectionOrder compSelOrder;
    

    private boolean useConstraints;

    /**
     * Created in initialise only when hill climbing is enabled, so it is null otherwise.
     */
    private HillClimbing hillclimber;

    List<Architecture> selectedNondominated = new LinkedList<Architecture>();

    /**
     * One comparator per evaluator, built in the constructor.
     */
    ArchitectureComparator[] comparator;

    /**
     * All random choices in this class draw from the shared generator in Conf.
     */
    private Random rnd = Conf.instance().random;

    private boolean doHillclimbing;

    /**
     * Field initializers run before this body, so evalCount already holds the Conf evaluator
     * count, and comparator i is built with index i.
     */
    public UniformRandom() {
        comparator = new ArchitectureComparator[evalCount];
        for (int i = 0; i < evalCount; i++) {
            comparator[i] = new ArchitectureComparator(i);
        }
    }

    @Override
    public void initialise(EmbeddedSystemProblem problem, PropertyMap newParams,
            Collection<Architecture> partialInitPop, PopulationGenerator popGenerator){
        super.initialise(problem, newParams, partialInitPop, popGenerator);
        solPerCycle = params.getInt(PAR_SOL_PER_CYCLE);
        compSelOrder = (CompSelectionOrder)params.get(PAR_COMP_SEL_ORDER);
        doHillclimbing =  params.getBoolean(HillClimbing.PAR_HILLCLIMBING);
        useConstraints = params.getBoolean(PAR_USE_CONSTRAINTS);
        // feasibleCount tallies feasible solutions of the current iteration in unconstrained mode
        // and is reset after each report.
        feasibleCount = 0;
        switch(compSelOrder){
            case RANDOMISED:
                // RANDOMISED keeps a copy in problem order; the randomness comes from
                // selectNextComponent, which picks a random remaining bit and uses its number
                // directly as a position in this list.
                orderedComponents = new Vector<Component>(problem.getComponents());
                break;
            case DEFAULT:
                orderedComponents = problem.getComponents();
                break;
            case FEWEST_ASSIGNMENTS:
                // The sorted orders are scanned from the front by selectNextComponent, which takes
                // the first component still unassigned.
                orderedComponents = problem.getCompsSortedByPossibleAssignments();
                break;
            case FEWEST_ASSIGNMENTS_LARGEST_SIZE:
                orderedComponents =
                    problem.getCompsSortedByPossibleAssignmentsAndSize();
                break;

        }
        // Indexed by ECU index; used while building to look up hosts and their memory limits.
        ecus = problem.getECUs();

        if (doHillclimbing)
            hillclimber = new HillClimbing(problem, params);
    }

    @Override
    public void oneIteration() {
        if (log.isDebugEnabled())
            log.debug(m_Watch.GetElapsed() + ": Itr: " + (currIteration + 1)
                    + " Evals=" + Stats.instance().getEvaluationCounter());

        // Delete old solutions
        population.clear();
        
        // The population is emptied first, so only this iteration's batch is merged and
        // hill-climbed.
        if (useConstraints) {
            createFeasiblePopulation();
        } else{
            createRandomPopulation();
        }

        // The cast requires nondominatedSolutions to be a LinkedList at run time, since
        // findNondominatedFront removes from its end.
        findNondominatedFront((LinkedList) nondominatedSolutions, population);

        // Hill climbing runs after merging and receives both the batch and the nondominated set.
        if (doHillclimbing)
            hillclimbSolutions(population);
        
        // The hypervolume is scaled by 10 before recording.
        double hv =  computeHypervolume(nondominatedSolutions) * 10;
        // Each iteration records one hypervolume value paired with the evaluation count reached so
        // far.
        HypervolumeDevelopment.getInstance().addHypervolumeForIteration(hv, getNumberEvaluations());

        // write the feasible count of this iteration, then reset it
        if (!useConstraints) {
            // Reported only in unconstrained mode, where feasibleCount is tallied; the ratio
            // divides by the solPerCycle attempts, e.g. 12 feasible out of 40 gives 0.3.
            HypervolumeDevelopment.getInstance().writeToResultFile("Number of feasibles: " + feasibleCount);
            HypervolumeDevelopment.getInstance().writeToResultFile("Ratio: " + (double)feasibleCount/solPerCycle);
            feasibleCount = 0;
        }

        incrementIteration();
    }

    /**
     * Generates solPerCycle random solutions and adds the feasible ones
     * to the population.
    **/
    private void createRandomPopulation() {
        ECUBasedDeployment solution = null;
        int k = 0;

        // Exactly solPerCycle candidates are built, so between 0 and solPerCycle solutions are
        // added.
        while (k < (solPerCycle)) {

            k++;
            solution = constructNewSolution();

            // Attributes are evaluated before validation, for every candidate, including those
            // that are then dropped.
            problem.evaluateAttributes(solution);
            solution.setFeasible( problem.validate(solution) );

            if (solution.isFeasible()) {
                feasibleCount++;
                population.add(solution);
                System.out.println("Number of feasibles "+feasibleCount+" number of attempts " + k); 
            }
        }
    }

    /**
     * Creates solPerCycle solutions respecting the constraints and adds the
     * feasible ones to the population.
     */
    private void createFeasiblePopulation() {
        ECUBasedDeployment solution = null;
        int attempts = 0;
        int k = 0;
        int incomplete = 0;

        // k counts completed constructions, infeasible ones included, so fewer than solPerCycle
        // solutions may be added; failed constructions do not advance k.
        while (k < solPerCycle) {
            try{
                solution = constructNewSolutionUsingConstraints();
                
                problem.evaluateAttributes(solution);
                solution.setFeasible( problem.validate(solution) );
                if (!solution.isFeasible())
                    System.out.println("INFEASIBLE");
                else
                    population.add(solution);
                
                attempts = 0;
                k++;
            } catch(OutOfOptionsException oe) {
                incomplete++;
                if (log.isDebugEnabled())
                    log.debug(m_Watch.GetElapsed() + "Failed PACO attempt "
                            + oe.getMessage());
                
                attempts++;
                // After 31 consecutive failures (more than 30), this iteration keeps the
                // solutions built so far and the run ends (no more evaluations), so it is
                // finalised with its results.
                if (attempts > timeout) {
                    if (log.isInfoEnabled())
                        log.info(m_Watch.GetElapsed() + "No solution after "
                                + timeout + " attempts. Giving up.");
                    maxEvaluations = 0;
                    break;
                }
            } 
        }
    }
    
    /**
     * This method is overridden 
     * We sort the resulting Pareto set then print out information about them
     */
    @Override
    public void finalise() {
        
        super.finalise();

        // Sort the solutions
        Collections.sort(nondominatedSolutions, comp);

        // Print current solutions
        printCurrentNondominatedSolutions("Final");
    }

    /**
     * Assigns components one at a time, each to a random ECU it may use that hosts no
     * already-assigned component it must not colocate with and still has room for its Mem
     * property. Throws OutOfOptionsException as soon as a component has no such ECU, and the
     * partial solution is abandoned.
     */
    public ECUBasedDeployment constructNewSolutionUsingConstraints() 
        throws OutOfOptionsException
    {
        List<Host> possibleEcus = new LinkedList<Host>();
        ECUBasedDeployment solution = new ECUBasedDeployment(
                i_ECUs, i_Comps);

        int ecuIndex = 0;

        BitSet compBits = new BitSet();
        // Set bits mark components not yet assigned; clearing a bit after assignment is what ends
        // the loop.
        compBits.set(0, i_Comps);

        // Memory already used on each ECU by this solution's assignments, indexed by ECU index.
        int memConstraints[] = new int[i_ECUs];

        while (!compBits.isEmpty()) {
            Component comp = selectNextComponent(compBits);
            possibleEcus.clear();
            possibleEcus.addAll(comp.getCanUseHosts());
            for (Component c : comp.getMustNotColocateWith()) {
                // A cleared bit means the conflicting component is already placed, so its ECU is
                // removed from the options.
                if (!compBits.get(c.index)) {
                    possibleEcus.remove(ecus.get(solution.getHostIndex(c.index)));
                }
            }
            if (possibleEcus.isEmpty()) {
                throw new OutOfOptionsException(
                        "No ECU options because of enemy assignments");
            }
            boolean memOk = false;
            while (!memOk) {
                // A random candidate is tried; one without enough room is removed and another is
                // drawn, so each ECU is tried at most once per component.
                ecuIndex = possibleEcus.get(rnd.nextInt(possibleEcus.size())).index;
                // Example: an ECU with Mem 100 and 70 already used rejects a component of Mem 40
                // (110 > 100) but accepts one of Mem 30, since exactly reaching the limit is
                // allowed.
                if (memConstraints[ecuIndex]
                        + comp.getIntProperty("Mem")
                         > ecus.get(ecuIndex).getIntProperty("Mem")) {
                    if (log.isDebugEnabled())
                        log.debug(new StringBuilder().append(
                                        m_Watch.GetElapsed()).append(": ")
                                    .append(" H").append(i_ECUs).append("_C")
                                    .append(i_Comps)
                                    .append(": Memory constraint violation ...")
                                    .toString());

                    possibleEcus.remove(ecus.get(ecuIndex));
                    if (possibleEcus.isEmpty()) {
                        if (log.isDebugEnabled())
                            log.debug(new StringBuilder().append(
                                        m_Watch.GetElapsed()).append(": ")
                                    .append(" H").append(i_ECUs).append("_C")
                                    .append(i_Comps)
                                    .append(": Solution Creation Error! No possible ECU's").toString());

                        throw new OutOfOptionsException("No ECU options for comp " + comp.index);
                    }
                } else {
                    // Memory is charged only once the ECU is finally chosen.
                    memConstraints[ecuIndex] += comp.getIntProperty("Mem");
                    memOk = true;
                }
            }
            solution.assignComponent(comp, ecuIndex);
            if (log.isDebugEnabled())
                log.debug("Assigned component " + comp.index + " to ECU "
                        + ecuIndex);

            compBits.clear(comp.index);
        }
        if (log.isDebugEnabled())
            log.debug("\n");

        return solution;
    }

    /**
     * Assigns every component to a uniformly random ECU with no checks at all; the selection order
     * only decides which random number each component receives.
     */
    public ECUBasedDeployment constructNewSolution() {
        ECUBasedDeployment solution = new ECUBasedDeployment(
                i_ECUs, i_Comps);

        int ecuIndex = 0;

        BitSet compBits = new BitSet();
        compBits.set(0, i_Comps);

        {
            while (!compBits.isEmpty()) {
                Component comp = selectNextComponent(compBits);
                ecuIndex = rnd.nextInt(i_ECUs);
                solution.assignComponent(comp, ecuIndex);
                if (log.isDebugEnabled())
                    log.debug("Assigned component " + comp.index + " to ECU "
                            + ecuIndex);

                compBits.clear(comp.index);
            }
        }

        if (log.isDebugEnabled())
            log.debug("\n");

        return solution;
    }

    /**
     * Merges newSolutions into currNondominated in place. An empty current set is seeded with the
     * first new solution without checks. Each later solution is appended and compared with every
     * earlier entry. An entry for which entry.isDominated(solution) holds is removed, and j stays
     * put because the list shifts. If solution.isDominated(entry) holds, the appended solution is
     * taken off the end and the scan stops. When neither call holds, both are kept.
     */
    public void findNondominatedFront(LinkedList<Architecture> currNondominated,
                                        List<Architecture> newSolutions) {
        int i = 0, j = 0;


        if (newSolutions.isEmpty())
            return;

        if (currNondominated.isEmpty()) {
            currNondominated.add(newSolutions.get(0));
            i = 1;
        }
        for (; i < newSolutions.size(); i++) {
            Architecture solution = newSolutions.get(i);

            currNondominated.add(solution);
            boolean isNondominated = true;

            // The bound size() - 1 leaves out the just-appended solution at the end, and it
            // shrinks as entries are removed.
            for (j = 0; isNondominated && j < currNondominated.size() - 1; ) {
                Architecture domSolution = currNondominated.get(j);
                if (domSolution.isDominated(solution)) {
                    currNondominated.remove(j);
                } else if (solution.isDominated(domSolution)) {
                    isNondominated = false;
                    currNondominated.removeLast();
                } else {
                    j++;
                }
            }
        }
    }

    private void hillclimbSolutions(List<Architecture> deployments) {
        hillclimber.doHillclimbing(deployments, nondominatedSolutions);
    }

    /**
     * orderedComponents holds the components in the order fixed by compSelOrder in initialise.
     */
    private List<Component> components, orderedComponents;
    private List<Host> ecus;

    /**
     * Returns the next unassigned component among the set bits of available, following
     * compSelOrder: a random remaining one, the lowest remaining index, or the first remaining one
     * in the sorted list.
     */
    protected Component selectNextComponent(BitSet available) {
        int chosen;
        switch(compSelOrder){
            case RANDOMISED:
                return orderedComponents.get(getRndIndex(available));
            case DEFAULT:
                return orderedComponents.get(available.nextSetBit(0));
            case FEWEST_ASSIGNMENTS:
            case FEWEST_ASSIGNMENTS_LARGEST_SIZE:
                for (chosen = 0; chosen < i_Comps; ++chosen) {
                    if(available.get(orderedComponents.get(chosen).index))
                        return orderedComponents.get(chosen);
                }
                return orderedComponents.get(getRndIndex(available));
        }
        return null;

    }

    /**
     * Picks a uniformly random set bit: target is drawn from 0 to cardinality - 1, and the loop
     * steps through target + 1 set bits. Example: with bits {2, 5, 9} and target 1, it visits 2
     * then 5 and returns 5. With no bits set it returns -1.
     */
    protected int getRndIndex(BitSet available) {
        int index = -1, bitCount = available.cardinality();
        if (bitCount == 0) {
            return index;
        }
        for (int target = rnd.nextInt(bitCount), i = 0; i <= target; ++i) {
            index = available.nextSetBit(index + 1);
        }
        return index;
    }

}
