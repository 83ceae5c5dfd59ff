package privodor.algorithm.aco;

import privodor.problem.componentselection.algorithm.aco.CSACOOperators;
import privodor.problem.deployment.algorithm.aco.OriginalDepACOOperators;
import privodor.problem.redundancy.algorithm.aco.RAACOOperators;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * ACO operators factory.
 *
 */
public class ACOOperatorsFactory {
  // Mapping solution representation to type of suitable operators
  private Map<Class<?>, ACOOperators> repToOperatorsMap = new HashMap<Class<?>, ACOOperators>();

  /**
   * Searched in array order. The first entry whose canOperateOn accepts the class wins.
   */
  private static ACOOperators[] availableOps = {
    new CSACOOperators(),
    new OriginalDepACOOperators(),
    new RAACOOperators()
  };

  private static ACOOperatorsFactory instance;

  private ACOOperatorsFactory()
  {
  }

  /**
   * This class implements singleton design pattern.
   * @return Singleton instance of this class
   */

  public static synchronized ACOOperatorsFactory instance()
  {
    // Created lazily. The synchronized method ensures a single instance.
    if (instance == null)
      instance = new ACOOperatorsFactory();
    return instance;
  }


  /**
   * Find appropriate operators for given problem definition.
   * @param solRepClass Solution representation class
   * @return An appropriate implementation of operators; if no such operators
   * exist, then the method throws NoSuchElementException.
   */

  public ACOOperators getSuitableOperators(Class<?> solRepClass)
  {
    // Successful lookups are cached per class. Failures are not cached, so each retry rescans and
    // throws again.
    ACOOperators ops = repToOperatorsMap.get(solRepClass);
    if (ops == null)
    {
      // Search among available operators
      for (int i = 0; i < availableOps.length && ops == null; i++)
        if (availableOps[i].canOperateOn(solRepClass))
          ops = availableOps[i];

      if (ops == null)
        throw new NoSuchElementException("No appropriate ACO operators found " +
         "for " + solRepClass.getCanonicalName());

      // Store the found operators in the map for later usage
      repToOperatorsMap.put(solRepClass, ops);
    }
    return ops;
  }
}
