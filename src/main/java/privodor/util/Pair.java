/*
 * Two values of one type, with all behaviour inherited from MixedPair.
 */
package privodor.util;

public class Pair<E> extends MixedPair<E, E> implements Cloneable {
    public Pair(E a, E b)
    {
        super(a,b);
    }
}
