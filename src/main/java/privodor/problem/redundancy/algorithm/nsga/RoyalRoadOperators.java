/*
 * Provides mutation and crossover operators for RoyalRoadSolution. Each operator builds its result
 * in new RoyalRoadSolution objects rather than writing into the inputs, and draws randomness from
 * the shared generator in Conf. No operator here checks validity, so single-point crossover
 * returns its first cut, and both uniform operators do real work.
 */
package privodor.problem.redundancy.algorithm.nsga;

import privodor.algorithm.ea.EAOperators;
import privodor.conf.Conf;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.royalroad.solution.RoyalRoadSolution;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;

import java.util.Random;

/**
 * Operators acting on the royal road solution
 * representation.
 */
public class RoyalRoadOperators extends EAOperators {
    
	/* (non-Javadoc)
	 * @see privodor.algorithm.ea.EAOperators#singlePointMutation(privodor.solution.Architecture, privodor.problem.EmbeddedSystemProblem)
	 */
		@Override
	    public Architecture singlePointMutation(Architecture oArch, EmbeddedSystemProblem context) throws OutOfOptionsException {
	        // The change is made on a new solution built from oArch, so this method does not write
	        // into the input.
	        RoyalRoadSolution oNew = new RoyalRoadSolution((RoyalRoadSolution)oArch);
	        Random random = Conf.instance().random;
	        int indx1 = random.nextInt(context.getComponentCount());
	        oNew.changeRAValue(indx1);
	        return oNew;
	    }

	    /* (non-Javadoc)
    	 * @see privodor.algorithm.ea.EAOperators#swapMutation(privodor.solution.Architecture, privodor.problem.EmbeddedSystemProblem)
    	 */
    	@Override
	    public Architecture swapMutation(Architecture oArch, EmbeddedSystemProblem context) throws OutOfOptionsException {
	        RoyalRoadSolution oNew = new RoyalRoadSolution((RoyalRoadSolution)oArch);
	        Random random = Conf.instance().random;
	        //Generate random components indices from the set.
	        int indx1 = random.nextInt(context.getComponentCount());
	        int indx2 = 0;
	        // Needs at least two components; otherwise no differing second index exists and the
	        // loop does not end.
	        do {
	            indx2  = random.nextInt(context.getComponentCount());
	        } while(indx1 == indx2);        
	        oNew.swapRAValues(indx1, indx2);
	        return oNew;
	    }

	    
	    /* (non-Javadoc)
    	 * @see privodor.algorithm.ea.EAOperators#singlePointCrossover(privodor.solution.Architecture, privodor.solution.Architecture, privodor.problem.EmbeddedSystemProblem)
    	 */
    	@Override
	    public Architecture[] singlePointCrossover(Architecture oParent1, Architecture oParent2, EmbeddedSystemProblem context) throws OutOfOptionsException {
	        RoyalRoadSolution[] parents = new RoyalRoadSolution[]{(RoyalRoadSolution)oParent1, (RoyalRoadSolution)oParent2};
	        RoyalRoadSolution[] oOffspring = new RoyalRoadSolution[]{new RoyalRoadSolution(parents[0]), new RoyalRoadSolution(parents[1])};
	        Random rand = Conf.instance().random;        
	     	int iSwapAt = rand.nextInt(context.getComponentCount());
	         
	        // Genes before the cut stay with their own parent and the rest are exchanged. With 5
	        // components and a cut at 3, child 0 takes genes 0 to 2 from parent 0 and genes 3 and
	        // 4 from parent 1. A cut at 0 exchanges every gene.
	        for (int i =0;i<context.getComponentCount();i++){            
	        	if (i<iSwapAt) {
	            	oOffspring[0].setRALevel(i, parents[0].getRALevel(i));
	            	oOffspring[1].setRALevel(i, parents[1].getRALevel(i));
	            }else{
	            	oOffspring[0].setRALevel(i, parents[1].getRALevel(i));
	            	oOffspring[1].setRALevel(i, parents[0].getRALevel(i));
	            }
	        }      
	        return oOffspring;
	    }
    	
    	/* (non-Javadoc)
         * @see privodor.algorithm.ea.EAOperators#uniformCrossover(privodor.solution.Architecture, privodor.solution.Architecture, privodor.problem.EmbeddedSystemProblem, double)
         */
        @Override
        public Architecture[] uniformCrossover(Architecture oParent1, Architecture oParent2, EmbeddedSystemProblem context, double prob) {
            RoyalRoadSolution[] parents = new RoyalRoadSolution[]{(RoyalRoadSolution)oParent1, (RoyalRoadSolution)oParent2};
            // Children start from fresh solutions for the problem, and the loop then overwrites
            // every gene from one parent or the other.
            RoyalRoadSolution[] offsprings = new RoyalRoadSolution[]{new RoyalRoadSolution(context), new RoyalRoadSolution(context)};
            Random rand = Conf.instance().random;
            for (int i = 0; i < context.getComponentCount(); i++) {
                // prob is the chance a gene stays with its own parent. With prob 0.5, each child
                // takes about half its genes from each parent; with prob 1, each child matches its
                // own parent.
                if (rand.nextDouble()<prob) {
                    offsprings[0].setRALevel(i, parents[0].getRALevel(i));
                    offsprings[1].setRALevel(i, parents[1].getRALevel(i));
                }else{
                    offsprings[0].setRALevel(i, parents[1].getRALevel(i));
                    offsprings[1].setRALevel(i, parents[0].getRALevel(i));                
                }                
            }
            return offsprings;
        }

    	
        /* (non-Javadoc)
         * @see privodor.algorithm.ea.EAOperators#canOperateOn(java.lang.Class)
         */
        @Override
        public boolean canOperateOn(Class<?> solRepresentationClass) {
            // Matches only the exact RoyalRoadSolution class, not subclasses.
            return solRepresentationClass.equals(RoyalRoadSolution.class);
        }

        /* (non-Javadoc)
         * @see privodor.algorithm.ea.EAOperators#uniformMutation(privodor.solution.Architecture, privodor.problem.EmbeddedSystemProblem, double)
         */
        @Override
        public Architecture uniformMutation(Architecture oArch, EmbeddedSystemProblem context, double prob) {
            RoyalRoadSolution oNew = new RoyalRoadSolution((RoyalRoadSolution)oArch);
             Random random = Conf.instance().random;
             // Each gene changes independently with probability prob, so for 20 components and
             // prob 0.1 about two genes change on average. With prob 0 the result has no changes
             // made.
             for (int indx = 0; indx < context.getComponentCount(); indx++) {
                 if (random.nextDouble() < prob) {
                    oNew.changeRAValue(indx);
                 }             
             }
            return oNew;
        }
    
}
