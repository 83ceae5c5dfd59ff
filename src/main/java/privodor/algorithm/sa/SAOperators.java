/*
 * Declares the mutation move MOSA uses to derive a neighbouring architecture, throwing
 * OutOfOptionsException when no move is left.
 */
package privodor.algorithm.sa;

import privodor.algorithm.Operators;
import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;

public abstract class SAOperators implements Operators
{
    public abstract Architecture mutationMove(Architecture currentSolution, EmbeddedSystemProblem problem) throws OutOfOptionsException;
}
