/*
 * Supplies the ACO framework with component-selection parts: one ant per batch index, and a
 * pheromone map with one row per component. Each row has as many columns as that component has
 * options. Operators apply only when the solution class is exactly ComponentSelectionSolution, so
 * subclasses are rejected.
 */
package privodor.problem.componentselection.algorithm.aco;

import privodor.algorithm.aco.ACO;
import privodor.algorithm.aco.ACOOperators;
import privodor.algorithm.aco.Ant;
import privodor.algorithm.aco.PheromoneMap;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.componentselection.solution.ComponentSelectionSolution;

import java.util.ArrayList;
import java.util.List;

public class CSACOOperators extends ACOOperators {

    @Override
    public Ant CreateAnt(ACO algorithm, int iAnt) {
        return new ComponentSelectionAnt(algorithm, iAnt);
    }

    @Override
    public PheromoneMap createPheromoneMap(EmbeddedSystemProblem problem) {
        List<Integer> lstNColumns = new ArrayList<Integer>();

        int iComps = problem.getComponentCount();

        for (int i = 0; i < iComps; i++)
            lstNColumns.add (problem.getComponent(i).getNumberOptions());

        return new PheromoneMap(problem.getComponentCount(), lstNColumns);
    }

    @Override
    public boolean canOperateOn(Class<?> solRepClass) {
        return solRepClass.equals(ComponentSelectionSolution.class);
    }
}
