package privodor.solution;

/**
 * Ways to treat solutions that violate constraints.
 */
public enum ConstraintHandling {
    IGNORE,
    DISCARD,
     /**
     * a repair method is applied if thhere are constraint violations in the population
     */
    REPAIR,
     /**
     * a penalty is applied by adding the constraint violations to the fitness
     */
    PENALTY,
    CONSTRAIN_DOMINANCE;  
}
