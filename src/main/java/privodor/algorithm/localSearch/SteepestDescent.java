/*
 * Each iteration starts from a new solution and swaps neighbouring components one after another
 * without undoing them. Each result is checked against the held solution, and an iteration stops
 * at the first swap that is not better.
 */
package privodor.algorithm.localSearch;

import privodor.problem.deployment.solution.OriginalDeploymentSolution;

public class SteepestDescent extends LocalSearch {

    @Override
    public void oneIteration() {
        OriginalDeploymentSolution newSolution = new OriginalDeploymentSolution(problem);
        problem.evaluateAttributes(newSolution);
        for (int iComp = 0; iComp < i_Comps - 1; iComp++) {
            int host1 = newSolution.getHostIndex(iComp);
            int host2 = newSolution.getHostIndex(iComp + 1);
            newSolution.set(iComp, host2);
            newSolution.set(iComp + 1, host1);
            problem.evaluateAttributes(newSolution);
            // A better state is copied into the held solution. The next swap keeps building on
            // newSolution.
            if (comp.compare(newSolution, solution) == 1) {
                solution = newSolution.clone();
                problem.evaluateAttributes(solution);
            } else {//local opt achieved
                break;
            }
        }
        System.out.println(getNumberEvaluations() + ": " + solution.getAttributeValue(0));
        this.incrementIteration();
    }
}
