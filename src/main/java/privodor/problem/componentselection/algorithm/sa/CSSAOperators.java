/*
 * Supplies the simulated-annealing neighbour move for component-selection solutions. Each mutation
 * copies the current solution and redraws the option of one randomly chosen component, so the
 * input solution is never changed.
 */
package privodor.problem.componentselection.algorithm.sa;

import privodor.algorithm.sa.SAOperators;
import privodor.conf.Conf;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.componentselection.solution.ComponentSelectionSolution;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;

import java.util.Random;

/**
 * Operations of SA for component selection Problem
 * 
 */
public class CSSAOperators extends SAOperators{

    @Override
    public boolean canOperateOn(Class<?> solRepClass) {
        // The class must match exactly, so subclasses of ComponentSelectionSolution are not
        // accepted.
        return solRepClass.equals(ComponentSelectionSolution.class);
    }

    @Override
    public Architecture mutationMove(Architecture oArch, EmbeddedSystemProblem oProblem) throws OutOfOptionsException{
        return pointMutate(oArch, oProblem);
    }

    public Architecture pointMutate(Architecture oArch, EmbeddedSystemProblem context) throws OutOfOptionsException{
        ComponentSelectionSolution oNew = new ComponentSelectionSolution((ComponentSelectionSolution)oArch);
        Random random = Conf.instance().random;
        int indx1 = random.nextInt(context.getComponentCount());
        // The new option is drawn from all of that component's options, so it can equal the
        // current one, and the returned copy is then identical to the input.
        int iNewOption = random.nextInt(oNew.getNOptions(indx1));
        oNew.changeSelection(indx1, iNewOption);
        return oNew;
    }
    

}
