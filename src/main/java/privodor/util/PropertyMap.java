/*
 * String-keyed map of arbitrary values, with typed getters that cast on read. Most getters go
 * through the generic defaulting get, so a missing key yields 0, 0.0 or null. The list variants
 * add index lookup, and addAll and toFormattedString copy and print the entries.
 */
package privodor.util;

import privodor.util.statistics.ProbabilityDistribution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap
        extends HashMap<String, Object> {

    // ========================================================================
    // === SERIALISATION ======================================================
    // ========================================================================
    /**
     * Magic serialization UID.
     */
    private static final long serialVersionUID = 1L;

    // ========================================================================
    // === METHODS ============================================================
    // ========================================================================
    public <E> E get(String propertyName, E defaultIfNull) {
        // The cast is unchecked, so a value of the wrong type fails with ClassCastException only
        // where the caller uses the result.
        Object result = get(propertyName);
        return (result == null) ? defaultIfNull : (E) result;
    }
    public double getDouble(String propertyName) {
        // The default is a boxed Double, so a stored Integer fails the cast on unboxing; 5 must be
        // stored as 5.0.
        return get(propertyName, 0.0);
    }
    public int getInt(String propertyName) {
        return get(propertyName, 0);
    }
    public ProbabilityDistribution getPDF(String propertyName) {
        return get(propertyName, (ProbabilityDistribution) null);
    }

    public List<ProbabilityDistribution> getPDFList(String propertyName) {
        return get(propertyName, (List<ProbabilityDistribution>) null);
    }

    public ProbabilityDistribution getPDFFromList(String propertyName, int
            index) {
        List<ProbabilityDistribution> lstItems = getPDFList(propertyName);
        if (lstItems != null) {
            // A missing list gives null, but an index outside a present list throws from List.get.
            return lstItems.get(index);
        }
        return null;
    }

    public List<Double> getDoubleList(String propertyName) {
        return get(propertyName, (List<Double>) null);
    }

    public double getDoubleFromList(String propertyName, int
            index) {
        List<Double> lstItems = getDoubleList(propertyName);
        if (lstItems != null) {
            return lstItems.get(index);
        }
        // An absent list yields 0.0, the same as a stored 0.0.
        return 0.0;
    }

    public List<Integer> getIntList(String propertyName) {
        return get(propertyName, (List<Integer>) null);
    }

    public int getIntFromList(String propertyName, int
            index) {
        List<Integer> lstItems = getIntList(propertyName);
        if (lstItems != null) {
            return lstItems.get(index);
        }
        return 0;
    }

    /**
     * There is no default: a missing key unboxes null and throws NullPointerException, as getFloat
     * does.
     */
    public boolean getBoolean(String propertyName) {
        return (Boolean) get(propertyName);
    }

    /**
     * Overloads rather than overrides Object.getClass(), which takes no argument.
     */
    public Class<?> getClass(String propertyName) {
        return (Class<?>) get(propertyName);
    }
    
    public float getFloat (String propertyName) {
        return (Float) get(propertyName);
    }

    public String getString(String propertyName) {
        return get(propertyName, (String) null);
    }
    
    public List<Class<?>> getClassList(String propertyName) {
        return get(propertyName, (List<Class<?>>) null);
    }

    /**
     * Pastes all the properties from the given property map into the
     * current one.
     * @param properties The properties to paste into the current map.
     */
    public void addAll(PropertyMap properties) {
        // Existing keys are overwritten by the incoming values.
        for (Map.Entry<String, Object> otherParam : properties.entrySet()) {
            put(otherParam.getKey(), otherParam.getValue());
        }
    }
    
    public String toFormattedString(String linePrefix) {
        String NL = System.getProperty("line.separator");
        StringBuilder builder = new StringBuilder();
        // Writes one line per entry as prefix, key, " = ", value. The order follows HashMap
        // iteration and is not sorted.
        for(Map.Entry<String, Object> entry : entrySet()) {
            builder.append(linePrefix).append(entry.getKey()).append(" = ").append(entry.getValue()).append(NL);
        }
        return builder.toString();
    }
}
