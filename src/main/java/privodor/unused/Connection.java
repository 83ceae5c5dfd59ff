package privodor.unused;

import java.util.HashMap;

/**
 * Represents a connection between two objects. Its source and the target are represented as strings.
 * This enables us to not care whether the target or the source objects are already in the reference structure
 * (plus, this is the only way to get by with references to subareas - in subareas,its' not the objects that are
 * actually interconnected, but the service types and input and output sets.
 */
public class Connection {
    /**
     * Source object of the connection.
     */
    private String m_source;
    /**
     * Target of the connection.
     */
    private String m_target;
    /**
     * Properties mapped from string to corresponding objects.
     */
    private HashMap<String, Object> m_propertyMap;
    /**
     * Creates a connection between the source and the target with the given properties.
     * @param source the source of the connection
     * @param target the target of the connection
     * @param propertyMap the property map
     */
    public Connection(String source, String target, HashMap<String, Object> propertyMap) {
        // The map is stored as given, not copied, so later changes by the caller show through here
        // and through getPropertyMap().
        m_source = source;
        m_target = target;
        m_propertyMap = propertyMap;
    }
    /**
     * @return the source object of the connection
     */
    public String getSource() {
        return m_source;
    }
    /**
     * @return the target object of the connection
     */
    public String getTarget() {
        return m_target;
    }
    /**
     * @return the property map of the connection
     */
    public HashMap<String, Object> getPropertyMap() {
        return m_propertyMap;
    }
    public String toString() {
        // Prints as (source,target,map), with null fields shown as "null".
        return "("+m_source+","+m_target+","+m_propertyMap+")";
    }
}
