/*
 * Mutable holder for two values of possibly different types, with getters, setters and a clone.
 */
package privodor.util;

public class MixedPair<E1, E2> implements Cloneable {
    
    private E1 a;
    private E2 b;
    
    public MixedPair(E1 a, E2 b) {
        setA(a);
        setB(b);
    }

    public E1 getA() {
        return a;
    }

    public void setA(E1 a) {
        this.a = a;
    }

    public E2 getB() {
        return b;
    }

    public void setB(E2 b) {
        this.b = b;
    }
    

    // Cloning the pair with a shallow copy.
    @Override
    public Object clone() {
        // Implementing Cloneable lets Object.clone succeed, so the catch only converts the checked
        // exception into an unchecked one.
        try {
            return super.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new RuntimeException(cnse);
        }
    }
}
