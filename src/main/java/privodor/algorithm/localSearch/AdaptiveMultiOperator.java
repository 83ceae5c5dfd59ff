package privodor.algorithm.localSearch;

import privodor.algorithm.PopulationGenerator;
import privodor.algorithm.learning.LearningAlgorithm;
import privodor.algorithm.learning.utils.ObjectParameter;
import privodor.algorithm.learning.utils.Parameter;
import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.deployment.solution.OriginalDeploymentSolution;
import privodor.solution.Architecture;
import privodor.util.PropertyMap;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements a simple multi-search algorithm
 *
 */
public final class AdaptiveMultiOperator<T extends Architecture> extends LocalSearch {

    //Learning for the solver
    private LearningAlgorithm learning;
    //Logging system
    private static final Log log = LogFactory.getLog(AdaptiveMultiOperator.class);
    //Parameter name and domain
    protected String PARAM_SEARCH_STRATEGY = "searchStrategy";
    /**
     * These keys register the parameters with the learner and are read back from the solution's
     * parameter map, so both uses must match.
     */
    protected String PARAM_NEIGHBOURHOOD = "neighbourhood";

    /** a new learner for each run, so that a run does not start from an earlier run's learning */
    private void createLearning() {
        System.out.println("=================AdaptiveMultiOperator====================");
        //try to instantiate the learning class
        try {
            // If loading fails the error is only printed and learning stays null, so the
            // initialise call below then throws NullPointerException.
            learning = (LearningAlgorithm) Class.forName("privodor.algorithm.learning.benchmarks.PMLearner").newInstance();
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        //Set the parameters
        List<Parameter> parameters = new LinkedList<>();
        // Values are compared case-insensitively in oneIteration and neighbourhoodSearch. Any
        // value other than "variableNeigbourhood" or "kopt" takes the else branch there.
        String[] sStrategyParams = {"variableNeigbourhood", "perturbate"};
        Parameter searchStrategy = new ObjectParameter(PARAM_SEARCH_STRATEGY, 2, sStrategyParams);
        searchStrategy.initialiseBins();
        parameters.add(searchStrategy);
        String[] sNeighParameters = {"kopt","oneFlip"};
        Parameter neighbourhoodParam = new ObjectParameter(PARAM_NEIGHBOURHOOD, 2, sNeighParameters);
        neighbourhoodParam.initialiseBins();
        parameters.add(neighbourhoodParam);
        // The learner gets the comparator that LocalSearch.initialise made for this run.
        learning.initialise(comp, parameters);
    }

    @Override
    public void initialise(EmbeddedSystemProblem problem, PropertyMap externalParams, Collection<Architecture> partialInitPop, PopulationGenerator popGenerator) {

        super.initialise(problem, externalParams, partialInitPop, popGenerator);
        createLearning();
        log.info(problem);

        // The solution built by the superclass initialise is replaced here by a fresh one.
        solution = new OriginalDeploymentSolution(problem);
        problem.evaluateAttributes(solution);
        //starting point-- set random configuration
        learning.assignRandomParametersToSolutions(solution, currIteration);
        neighbourhoodSearch(0, (OriginalDeploymentSolution) solution);
        problem.evaluateAttributes(solution);
    }

    @Override
    public void oneIteration() {
        // Read again each iteration, because onIterationComplete may change the current bins.
        String searchStrategy = (String) solution.getParameterMap().get(PARAM_SEARCH_STRATEGY).getCurrentBin().getValue();
        // The copy is used only on the perturbate branch; the other branch changes solution in
        // place.
        OriginalDeploymentSolution tempSol = (OriginalDeploymentSolution) solution.clone();
        problem.evaluateAttributes(tempSol);
        if (searchStrategy.equalsIgnoreCase("variableNeigbourhood")) {
            neighbourhoodSearch(currIteration % i_Comps, (OriginalDeploymentSolution) solution);
        } else {
            perturbate(tempSol);
            oneFlip(currIteration % i_Comps, tempSol);
            // Only a result of 1 accepts the perturbed copy; anything else keeps the current
            // solution.
            if (comp.compare(tempSol, solution) == 1) {
                solution = tempSol.clone();
                problem.evaluateAttributes(solution);
            }
        }
        //inform the learning component that a iteration is completed, and get
        //the new parameter combination to use
        try {
            // Learner failures are printed and the run continues with the current parameters.
            learning.onIterationComplete(solution, currIteration);
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        log.debug("Evals:" + getNumberEvaluations() + ":Fitness:" + solution.getAttributeValue(0));

        this.incrementIteration();
    }

    /**
     * Perturbs the given solution by repeatedly swapping the hosts of two
     * randomly chosen components, only if this does not violate constraints
     *
     * @param tempSol the solution to perturb in place
     */
    public void perturbate(OriginalDeploymentSolution tempSol) {

        Random rnd = Conf.instance().random;

        //Get the components list
        List<Component> comps = problem.getComponents();

        // Makes twice as many swap attempts as there are components; any attempt may be skipped.
        // nextInt throws when i_Comps is 0.
        for (int i = 0; i < i_Comps * 2; ++i) {
            // Choose a random source component index for swapping
            boolean swapImpossible = false;
            boolean coLocViolated = false;
            int iMutationID1 = rnd.nextInt(i_Comps);    //The index of the first mutated component
            int ecuIndex1 = tempSol.getHostIndex(iMutationID1); //Host of first mutating component
            int ecuIndex2 = 0;

            int timeout = 0;
            int iMutationID2;
            //The choose a second host
            do {
                iMutationID2 = rnd.nextInt(i_Comps);
                ecuIndex2 = tempSol.getHostIndex(iMutationID2);
                // Retries are bounded by the first component's compatible-host list length. With
                // length 3, four draws may find a component on another host. This also ends the
                // loop when all components share one host.
                if (timeout > comps.get(iMutationID1).getCanUseHostListLength()) {
                    swapImpossible = true;
                    break;
                }
                timeout++;
            } while (ecuIndex1 == ecuIndex2);

            // No swapping possible given the problem constraints and the specific solution
            if (swapImpossible) {
                continue;
            }
            // One of the components cannot go to the current ECU of the other component
            if (!comps.get(iMutationID1).isCompatibleHost(problem.getECUs().get(ecuIndex2))
                    || !comps.get(iMutationID2).isCompatibleHost(problem.getECUs().get(ecuIndex1))) {
                continue;
            }

            // Every other component on either host must be able to share a host with the component
            // arriving there.
            for (int j = 0; j < i_Comps; ++j) {
                if ((j != iMutationID1) && (tempSol.getHostIndex(j) == ecuIndex1)) {
                    // If there are components on the source ECU that cannot be
                    // colocated with the target component, then do not proceed
                    if (!comps.get(iMutationID2).canColocateWith(comps.get(j))) {
                        coLocViolated = true;
                        break;
                    }
                } else if ((j != iMutationID2) && (tempSol.getHostIndex(j) == ecuIndex2)) {
                    // If there are components on the destination ECU that cannot be
                    // colocated with the source component, then do not proceed
                    if (!comps.get(iMutationID1).canColocateWith(comps.get(j))) {
                        coLocViolated = true;
                        break;
                    }
                }
            }

            // If the move itself is OK, then also relocate the components that must be colocated
            if (!coLocViolated) {
                // Group members are moved before the pair, so the final two sets leave the pair on
                // swapped hosts even if a group lists either of them.
                if (comps.get(iMutationID1).mustColocate()) {
                    List<Component> sourceGroupMembers = comps.get(iMutationID1).getMustColocateWith();
                    for (Component comp : sourceGroupMembers) {
                        tempSol.set(comp.index, ecuIndex2);
                    }
                }

                if (comps.get(iMutationID2).mustColocate()) {
                    List<Component> targetGroupMembers = comps.get(iMutationID2).getMustColocateWith();
                    for (Component comp : targetGroupMembers) {
                        tempSol.set(comp.index, ecuIndex1);
                    }
                }
                // Do the actual assignment to the components
                tempSol.set(iMutationID1, ecuIndex2);
                tempSol.set(iMutationID2, ecuIndex1);
            }


        }
    }

    /**
     * Performs a neighbourhood search by using the local search operators
     *
     * @param iComp index of the component used by the one-flip operator
     * @param sol the solution to search from
     * @return whether the solution was changed
     */
    @Override
    public boolean neighbourhoodSearch(int iComp, OriginalDeploymentSolution sol) {
        // The choice is read from the field solution's parameter map, not from sol. kOpt here
        // swaps components two positions apart.
        String neighbourhood = (String) solution.getParameterMap().get(PARAM_NEIGHBOURHOOD).getCurrentBin().getValue();
        if (neighbourhood.equalsIgnoreCase("kopt")) {
            return kOpt(0, 2, sol);
        } else {
            return oneFlip(iComp, sol);
        }
    }

    @Override
    public void finalise() {
        super.finalise();
        log.debug("BestFitness:" + solution.getAttributeValue(0));
    }
}
