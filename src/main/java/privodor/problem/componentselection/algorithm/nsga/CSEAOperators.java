package privodor.problem.componentselection.algorithm.nsga;

import privodor.algorithm.ea.EAOperators;
import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.componentselection.solution.ComponentSelectionSolution;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;

import java.util.List;
import java.util.Random;

/**
 * Variation operators for solutions that hold one option index per component.
 */
public class CSEAOperators extends EAOperators {
    public Architecture mutate(Architecture oArch, EmbeddedSystemProblem context) throws OutOfOptionsException {
        return singlePointMutation(oArch, context);
    }
    @Override
    public boolean canOperateOn (Class<?> solRepClass) {
        return solRepClass.equals(ComponentSelectionSolution.class);
    }
    @Override
    public Architecture uniformMutation(Architecture oArch, EmbeddedSystemProblem context, double prob) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Architecture[] uniformCrossover(Architecture oParent1, Architecture oParent2, EmbeddedSystemProblem context, double reinsertionProbability) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Selects one position in the string and changes it to a random option.
     */
    @Override
    public Architecture singlePointMutation(Architecture oArch, EmbeddedSystemProblem context) throws OutOfOptionsException {
        // Works on a copy, so the parent passed in is not modified.
        ComponentSelectionSolution oNew = new ComponentSelectionSolution((ComponentSelectionSolution) oArch);

        Random random = Conf.instance().random;
        int indx1 = random.nextInt(context.getComponentCount());
        // The new option may equal the current one, leaving the solution unchanged.
        int iNewOption= random.nextInt(oNew.getNOptions(indx1));
        oNew.changeSelection(indx1, iNewOption);
        return oNew;
       
    }

    @Override
    public Architecture swapMutation(Architecture oArch, EmbeddedSystemProblem context) throws OutOfOptionsException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Offspring start as copies of the parents. From a random cut point onward, each position is
     * either swapped or kept, checked against positions already settled.
     */
    @Override
    public Architecture[] singlePointCrossover(Architecture oParent1, Architecture oParent2, EmbeddedSystemProblem context)
    throws OutOfOptionsException {
        // Configuration
        ComponentSelectionSolution[] parents = {(ComponentSelectionSolution)oParent1, (ComponentSelectionSolution)oParent2};
        ComponentSelectionSolution[] oOffspring = {new ComponentSelectionSolution(parents[0]),  new ComponentSelectionSolution(parents[1])};
        
        int[] parentSelections = new int[2]; // Stores the parents' selections at position i
        boolean choiceIsFixed = false;
        boolean outOfOptions = false;
        Random rand           = Conf.instance().random;
       // GA parameters
        int nComponents       = context.getComponentCount();
        List<Component> comps = context.getComponents();

        int timeout = 0;

        if(timeout < nComponents*2) {
            // Cross point not too near the beginnning or the end of the chromosome.
            int iIndex;
            // With one or two components every index is an end, so any draw is kept. With zero,
            // nextInt throws.
            do {   iIndex = rand.nextInt(nComponents);
            } while( nComponents > 2 && (iIndex == 0 || iIndex == nComponents -1) );
            
            for (int i = iIndex; i < nComponents; i++) {
                // Swapping by default exchanges the tails, as in plain single-point crossover.
                boolean swap = true;
                choiceIsFixed = false;

                Component currentComp = comps.get(i);
                parentSelections[0] = parents[0].getCurrentSelection(i);
                parentSelections[1] = parents[1].getCurrentSelection(i);

                if (currentComp.mustColocate()){
                    List<Component> colocationGroup =  currentComp.getMustColocateWith();
                    for (Component component : colocationGroup) {
                        // Only lower-indexed components are checked, because their offspring
                        // values are already final.
                        if (component.index < i) {
                            choiceIsFixed = true;
                            if (oOffspring[0].getCurrentSelection(component.index) == parentSelections[0]) {
                                // a colocated component already has the first parent's selection,
                                // so keep it ("what is already OK should be kept OK")
                              swap = false;
                            }
                        }
                    }
                }

                // A must-not-colocate partner at a lower index rules out any choice that would
                // give it the same selection.
                List<Component> enemies = currentComp.getMustNotColocateWith();
                for (Component component : enemies) {
                    if (component.index < i) {
                        // If any of my previous enemies have this selection that I want,
                        // we have to do something different: swap or average.
                        if (swap
                                && (oOffspring[0].getCurrentSelection(component.index) == parentSelections[1]
                                        || oOffspring[1].getCurrentSelection(component.index) == parentSelections[0])) 
                        {                            
                            // swap conflicts with an enemy
                            if (choiceIsFixed)  outOfOptions = true;  // both choices conflict
                            else {
                                // switch to the other choice and keep it
                                swap = !swap;
                                choiceIsFixed = true;
                            }
                        }
                        if (!swap
                                && (oOffspring[0].getCurrentSelection(component.index) == parentSelections[0]
                                        || oOffspring[1].getCurrentSelection(component.index) == parentSelections[1])) {
                            // the same as above, but not swap, average
                            if (choiceIsFixed){
                                outOfOptions = true;  // both choices conflict
                            } else {
                                // switch to the other choice
                                swap = !swap;
                            }
                        }
                    }
                }

                // The flag is cleared per position. The conflicting position keeps the value
                // copied from its own parent.
                if (outOfOptions) {
                    // no consistent choice: leave this position as inherited
                    outOfOptions = false;
                    timeout++;
                } else {
                    if(swap){ 
                        oOffspring[0].changeSelection(i, parentSelections[1]);
                        oOffspring[1].changeSelection(i, parentSelections[0]);
                    }
                    else {
                        // Writes back each parent's own value, which matches what the copy already
                        // holds.
                        oOffspring[0].changeSelection(i, parentSelections[0]); 
                        oOffspring[1].changeSelection(i, parentSelections[1]);
                    }
                }
            }
        } else {
                throw new OutOfOptionsException("Could not find suitable crossover using "+context.getComponentCount()+" attempts.");
        }

        return oOffspring;
      
    }

}
