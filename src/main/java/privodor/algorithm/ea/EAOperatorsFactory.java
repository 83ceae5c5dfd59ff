/*
 * Maps a solution representation class to the EA operator set that can work on it.
 * getSuitableOperators first checks its cache. On a miss it scans availableOps in order, takes the
 * first set whose canOperateOn accepts the class, caches that choice and returns it. The single
 * factory object comes from instance().
 */
package privodor.algorithm.ea;

import privodor.problem.componentselection.algorithm.nsga.CSEAOperators;
import privodor.problem.deployment.algorithm.nsga.ECUBasedDepEAOperators;
import privodor.problem.deployment.algorithm.nsga.OriginalDepEAOperators;
import privodor.problem.redundancy.algorithm.nsga.RAEAOperators;
import privodor.problem.redundancy.algorithm.nsga.RoyalRoadOperators;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Singleton factory for creating classical EA algorithm operators. Since every
 * supported problem domain is associated with a specific solution representation,
 * the factory creates suitable operators based on the selected solution representation.
 *
 */
public class EAOperatorsFactory {
    private Map<Class<?>, EAOperators> repToOperatorsMap;  

    /**
     * Order matters: when more than one set accepts a class, the earlier entry wins. These objects
     * are shared, so every caller asking for the same representation gets the same instance.
     */
    private static EAOperators[] availableOps = {new OriginalDepEAOperators(), new ECUBasedDepEAOperators(),
        new RAEAOperators(), new CSEAOperators(), new RoyalRoadOperators()};


    private static EAOperatorsFactory instance;

    private EAOperatorsFactory(){
        repToOperatorsMap = new HashMap<Class<?>, EAOperators>();
    }

    public static synchronized EAOperatorsFactory instance(){
        if (instance == null){
            instance = new EAOperatorsFactory();
        }
        return instance;
    }

    public EAOperators getSuitableOperators(Class<?> solRepClass){
        EAOperators ops = repToOperatorsMap.get(solRepClass);
        if (ops == null){
            // The ops == null test ends the scan at the first match.
            for (int i = 0; i < availableOps.length && ops == null; i++){
                if (availableOps[i].canOperateOn(solRepClass)){
                    ops = availableOps[i];
                }
            }
            if (ops == null){
                // A class with no match is never cached, so each later request for it rescans the
                // array and throws again.
                throw new NoSuchElementException("No appropriate EA operators found for " +
                        solRepClass.getCanonicalName());
            }

            // Later calls for the same class skip the scan and return this cached set.
            repToOperatorsMap.put(solRepClass, ops);
        }

        return ops;
    }
}
