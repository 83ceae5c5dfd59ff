/*
 * Lists three crossover kinds: default, single-point and uniform.
 */
package privodor.algorithm.ea;

public enum CrossoverOperator
{
   DEFAULT, SINGLE_POINT_CROSSOVER, UNIFORM_CROSSOVER
}
