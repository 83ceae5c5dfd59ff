/*
 * Keeps one deployment solution and improves it by local moves, scoring each candidate with the
 * problem after every change. initialise must run before oneIteration because it creates the
 * comparator and the starting solution. Each iteration calls neighbourhoodSearch on the next
 * component in turn; subclasses override that method to choose another move. finalise then runs a
 * dominance check on the held solution.
 */
package privodor.algorithm.localSearch;

import privodor.algorithm.Algorithm;
import privodor.algorithm.PopulationGenerator;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.deployment.solution.OriginalDeploymentSolution;
import privodor.solution.Architecture;
import privodor.solution.comparator.SolutionComparator;
import privodor.util.PropertyMap;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements a local search algorithm
 *
 */
public class LocalSearch extends Algorithm {

    protected Architecture solution;
    private static final Log log = LogFactory.getLog(AdaptiveMultiOperator.class);

    public LocalSearch() {
        // Comparisons look only at objective index 0, so compare returns 1 when the first solution
        // is better on that objective.
        comp.setObjectiveForComparison(0);
    }

    @Override
    public void initialise(EmbeddedSystemProblem problem, PropertyMap externalParams, Collection<Architecture> partialInitPop, PopulationGenerator popGenerator) {
        super.initialise(problem, externalParams, partialInitPop, popGenerator);
        try {
            // A fresh comparator is made for every run. If reflection fails, the error is printed
            // and the comparator already held stays in use.
            comp = (SolutionComparator) Class.forName("privodor.solution.comparator.SolutionComparator").newInstance();
            comp.setObjectiveForComparison(0);
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        log.info(problem);
        // The new solution is evaluated at once, so its attribute values exist before any move
        // compares against it.
        solution = new OriginalDeploymentSolution(problem);
        problem.evaluateAttributes(solution);
    }

    @Override
    public void oneIteration() {
        // The modulo cycles the target component, so with 5 components iteration 7 works on
        // component 2. This needs i_Comps above zero.
        neighbourhoodSearch(currIteration % i_Comps, (OriginalDeploymentSolution) solution);
        incrementIteration();
    }

    @Override
    public void finalise() {
        checkDominance(solution);
        super.finalise();
        System.out.println("Best Fitness: " + solution.getAttributeValue(0));
    }

    /**
     * Moves component iComp to each host in turn and keeps the first host that the comparator
     * rates strictly better than the best so far. It returns true only when some host beat the
     * starting assignment.
     */
    public boolean oneFlip(int iComp, OriginalDeploymentSolution sol) {
        // The starting assignment, evaluated, is the baseline each host must beat.
        OriginalDeploymentSolution bestSol = sol.clone();
        problem.evaluateAttributes(bestSol);
        int bestHostId = sol.getHostIndex(iComp);
        boolean changed = false;

        for (int iHost = 0; iHost < i_ECUs; iHost++) {
            sol.set(iComp, iHost);
            problem.evaluateAttributes(sol);
            if (comp.compare(sol, bestSol) == 1) {
                bestSol = sol.clone();
                problem.evaluateAttributes(bestSol);
                bestHostId = iHost;
                changed = true;
            }
        }
        // The loop leaves the component on the last host tried, so the best host is restored and
        // re-evaluated.
        sol.set(iComp, bestHostId);
        problem.evaluateAttributes(sol);
        return changed;
    }

    public boolean neighbourhoodSearch(int start, OriginalDeploymentSolution sol) {
        return oneFlip(start, sol);
    }

    /**
     * Exchanges two components affectations locally
     * @param start index of the first component to try
     * @param k distance between the two swapped components
     * @param sol the solution to improve
     * @return whether the solution was changed
     */
    public boolean kOpt(int start, int k, OriginalDeploymentSolution sol) {
        //lets create a copy of the original solution
        //to operate on
        OriginalDeploymentSolution tempSol = (OriginalDeploymentSolution) solution.clone();
        problem.evaluateAttributes(tempSol);
               
        boolean changed = false;
        // Unlike oneFlip, this uses the raw objective 0 and treats a higher value as better.
        double bestFitness = sol.getAttributeValue(0);
        int bestMove = start;
        // The bound keeps start + k within range. With 6 components and k = 2, the pairs tried are
        // (0,2), (1,3), (2,4) and (3,5).
        while (start < i_Comps - k) {
            int host1 = tempSol.getHostIndex(start);
            int host2 = tempSol.getHostIndex(start + k);
            tempSol.set(start, host2);
            tempSol.set(start + k, host1);
            problem.evaluateAttributes(tempSol);
            //now the new fitness
            double newFitness = tempSol.getAttributeValue(0);
            if (newFitness > bestFitness) {
                changed = true;
                bestMove = start;
                bestFitness = newFitness;
            }
            // undo the swap, so that each pair is tried on its own
            tempSol.set(start, host1);
            tempSol.set(start + k, host2);
            start++;            
        }
        // Only the single best swap found is applied to sol.
        if (changed) {
            int host1 = sol.getHostIndex(bestMove);
            int host2 = sol.getHostIndex(bestMove + k);
            sol.set(bestMove, host2);
            sol.set(bestMove + k, host1);
            problem.evaluateAttributes(sol);
        }

        return changed;
    }
}
