/*
 * Declares how populations of Architecture solutions are created for an EmbeddedSystemProblem. The
 * overloads let a caller leave out the constraint handling and the representation class. A caller
 * can also pass an existing list to be filled up or cut down to a target size, instead of starting
 * empty. resizePopulation has the same shape as the list-filling form but is declared separately,
 * so an implementation can choose which members to drop by its own rule.
 */
package privodor.algorithm;

import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;
import privodor.solution.ConstraintHandling;

import java.util.List;

public interface PopulationGenerator {

    /**
     * Architecture itself serves as the default representation class.
     */
    public static final Class<?> DEFAULT_SOLUTION_REPRESENTATION =
                                    Architecture.class;

    List<Architecture> generatePopulation(int size,
                                          EmbeddedSystemProblem problem);

    List<Architecture> generatePopulation(int size,
                                          EmbeddedSystemProblem problem,
                                          ConstraintHandling constraintH);

    List<Architecture> generatePopulation(int size,
                                          EmbeddedSystemProblem problem,
                                          ConstraintHandling constraintH,
                                          Class<?> archRep);

    List<Architecture> generatePopulation(List<Architecture> target,
                                          int toSize,
                                          EmbeddedSystemProblem problem,
                                          ConstraintHandling constraintH);

    List<Architecture> generatePopulation(List<Architecture> target,
                                          int toSize,
                                          EmbeddedSystemProblem problem,
                                          ConstraintHandling constraintH,
                                          Class<?> archRep);

   List<Architecture> resizePopulation(List<Architecture> target, int toSize,
                                               EmbeddedSystemProblem problem,
                                               ConstraintHandling constraintH);
}
