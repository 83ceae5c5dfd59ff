/*
 * Maps a solution representation class to the SA operator set that can work on it, through one
 * lazily created shared factory. Candidates come from a fixed static array, so every caller for a
 * given class gets the same operator instance, and the first lookup result is cached per class.
 */
package privodor.algorithm.sa;

import privodor.problem.componentselection.algorithm.sa.CSSAOperators;
import privodor.problem.deployment.algorithm.sa.ECUBasedDepSAOperators;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class SAOperatorsFactory
{
    private Map<Class<?>, SAOperators> repToOperatorsMap = new HashMap<Class<?>, SAOperators>();
    private static SAOperators[] availableOps = {
        new ECUBasedDepSAOperators(), new CSSAOperators(),};
    private static SAOperatorsFactory instance;

    private SAOperatorsFactory()
    {
    }

    public synchronized static SAOperatorsFactory instance()
    {
        if (instance == null)
        {
            instance = new SAOperatorsFactory();
        }
        return instance;
    }

    public SAOperators getSuitableOperators(Class<?> solRepClass)
    {
        SAOperators ops = repToOperatorsMap.get(solRepClass);
        if (ops == null)
        {
            // Scans in array order and stops at the first match, so if both sets accept a class
            // the earlier one wins.
            for (int i = 0; i < availableOps.length && ops == null; i++)
            {
                if (availableOps[i].canOperateOn(solRepClass))
                {
                    ops = availableOps[i];
                }
            }
            if (ops == null)
            {
                throw new NoSuchElementException("No appropriate SA operators found for "
                        + solRepClass.getCanonicalName());
            }
            // Only matches are cached; a class with no match is scanned again, and throws again,
            // on every call.
            repToOperatorsMap.put(solRepClass, ops);
        }
        return ops;
    }
}
