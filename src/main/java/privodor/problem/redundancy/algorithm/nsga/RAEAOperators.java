/*
 * Provides mutation and crossover for RedundancyAlloc solutions in the evolutionary search. Each
 * working operator builds its result in new RedundancyAlloc objects made from the inputs and draws
 * randomness from the shared generator in Conf. Uniform mutation and uniform crossover throw
 * UnsupportedOperationException.
 */
package privodor.problem.redundancy.algorithm.nsga;

import privodor.algorithm.ea.EAOperators;
import privodor.conf.Conf;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.redundancy.solution.RedundancyAlloc;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;

import java.util.Random;

/** Evolutionary operators acting on the redundancy allocation representation. */
public class RAEAOperators  extends EAOperators{

    @Override
    public boolean canOperateOn(Class<?> solRepresentationClass) {
        // Matches only the exact RedundancyAlloc class, not subclasses.
        return solRepresentationClass.equals(RedundancyAlloc.class);
    }

    @Override
    public Architecture singlePointMutation(Architecture oArch, EmbeddedSystemProblem context) throws OutOfOptionsException {
        RedundancyAlloc oNew = new RedundancyAlloc((RedundancyAlloc)oArch);
        Random random = Conf.instance().random;
        int indx1 = random.nextInt(context.getComponentCount());
        oNew.changeRAValue(indx1);
        return oNew;
    }

    @Override
    public Architecture swapMutation(Architecture oArch, EmbeddedSystemProblem context) throws OutOfOptionsException {
        RedundancyAlloc oNew = new RedundancyAlloc((RedundancyAlloc)oArch);
        Random random = Conf.instance().random;
        //Generate random components indices from the set.
        int indx1 = random.nextInt(context.getComponentCount());
        int indx2 = 0;
        // Redraws until the second index differs from the first, so the loop can only end when
        // there are at least two components.
        do {
            indx2  = random.nextInt(context.getComponentCount());
        } while(indx1 == indx2);        
        oNew.swapRAValues(indx1, indx2);
        return oNew;
    }

    
    @Override
    public Architecture uniformMutation(Architecture oArch, EmbeddedSystemProblem context,double prob){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Architecture[] uniformCrossover(Architecture oParent1, Architecture oParent2, EmbeddedSystemProblem context, double prob) {        
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Architecture[] singlePointCrossover(Architecture oParent1, Architecture oParent2, EmbeddedSystemProblem context) throws OutOfOptionsException {
        RedundancyAlloc[] parents = new RedundancyAlloc[]{(RedundancyAlloc)oParent1, (RedundancyAlloc)oParent2};
        RedundancyAlloc[] oOffspring = new RedundancyAlloc[]{new RedundancyAlloc(parents[0]), new RedundancyAlloc(parents[1])};
        Random rand = Conf.instance().random;        
        int iSwapAt = rand.nextInt(context.getComponentCount());
        
        // Tries each cut point once, starting at a random one and wrapping to 0. With 4 components
        // and a cut at 2, the first child takes levels 0 and 1 from the first parent and 2 and 3
        // from the second, and the second child gets the reverse. A cut at 0 makes the first child
        // take every level from the second parent.
        for (int iTry=0;iTry<context.getComponentCount();iTry++){
            for (int i =0;i<context.getComponentCount();i++){            
                if (i<iSwapAt) {
                    oOffspring[0].setRALevel(i, parents[0].getRALevel(i));
                    oOffspring[1].setRALevel(i, parents[1].getRALevel(i));
                }else{
                    oOffspring[0].setRALevel(i, parents[1].getRALevel(i));
                    oOffspring[1].setRALevel(i, parents[0].getRALevel(i));
                }
            }      

            // Only the first child is validated; the second is returned as built.
            if (context.validate(oOffspring[0])) {
                return oOffspring;
            }
            iSwapAt++;
            iSwapAt = (iSwapAt == context.getComponentCount()) ? 0 : iSwapAt;
        }
        // Reached when no cut point gives a valid first child.
        throw new OutOfOptionsException("Could not find suitable crossover using " +  context.getComponentCount() + " attempts.");
    }

}
