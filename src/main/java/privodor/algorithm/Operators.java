/*
 * Lets an operator set report whether it can work on a given solution representation class.
 */
package privodor.algorithm;

public interface Operators {

    boolean canOperateOn(Class<?> archRep);
    
}
