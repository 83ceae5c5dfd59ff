package privodor.algorithm.ea;

import privodor.algorithm.Operators;
import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;

/**
 * Operators for modifying an architecture. One needs to implement this class
 * when adding a new solution representation that should work with classical EA algorithms.
 *
 */
public abstract class EAOperators implements Operators{        
    
     /**
     * Single node mutation.
     * 
     * @param arch
     * @param problem
     * @return A mutated copy of the input architecture.
     * @throws OutOfOptionsException
     */
    public abstract Architecture singlePointMutation(Architecture arch, EmbeddedSystemProblem problem) 
            throws OutOfOptionsException;    
    
    /**
     * Mutates each entry in the architecture representation with a given probability.
     * 
     * @param arch
     * @param problem
     * @param mutationProbability
     * @return A mutated copy of the input architecture.
     */
    public abstract Architecture uniformMutation(Architecture arch, EmbeddedSystemProblem problem, 
            double mutationProbability);
    
    /**
     * Performs a mutation operation that swaps two entries in the architecture representation.
     * 
     * @param a
     * @param problem
     * @return A mutated copy of the input architecture.
     * @throws OutOfOptionsException
     */
    public abstract Architecture swapMutation(final Architecture a, EmbeddedSystemProblem problem) 
            throws OutOfOptionsException;
    
    /**
     * Exchanges one node in the architecture representation.
     * 
     * @param parent1
     * @param parent2
     * @param problem
     * @return Two mutated versions of the input architectures.
     * @throws OutOfOptionsException
     */
    public abstract Architecture[] singlePointCrossover(Architecture parent1, Architecture parent2, 
            EmbeddedSystemProblem problem) throws OutOfOptionsException;
    
    /**
     * Returns a mutated version of the input architectures. The entries of the solutions
     * are uniformly exchanged based on a given probability.
     * 
     * @param parent1
     * @param parent2
     * @param problem
     * @param crossoverProbability
     * @return The two offspring architectures.
     */
    public abstract Architecture[] uniformCrossover(Architecture parent1, Architecture parent2, 
            EmbeddedSystemProblem problem, double crossoverProbability);
}
