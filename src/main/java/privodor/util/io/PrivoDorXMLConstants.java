package privodor.util.io;

/**
 * Contains constants used by the input and output XML schemas.
 */
public interface PrivoDorXMLConstants {

    /** The name of text DOM text nodes. */
    String TEXT_NODE_NAME = "#text";

    /** The name of the generic "property" node (which has a "name" and a type). */
    String PROPERTY = "property";
    /** Name of the parameter map entry name. */
    String ATTRIB_NAME = "name";
    /** Name of the parameter map entry type. */
    String ATTRIB_TYPE = "type";
    /** Double type name. */
    String DT_DOUBLE = "double";
    /** Float type name. */
    String DT_FLOAT = "float";
    /** Integer type name. */
    String DT_INTEGER = "integer";
    /** Boolean type name. */
    String DT_BOOLEAN = "boolean";
    /** String type name. */
    String DT_STRING = "string";
    /** Double list type name. */
    String DT_DOUBLELIST = "doublelist";
    /** Integer list type name. */
    String DT_INTLIST = "integerlist";
    /** Treat following entry as class reference type name. */
    String DT_CLASS = "class";
    /** Treat following entry as class reference list type name. */
    String DT_CLASSLIST = "classlist";
    /** Probability distribution type name. */
    String DT_PROB_DIST = "probdistribution";
    /** List of probability distributions type name. */
    String DT_PROB_DIST_LIST = "probdistributionlist";

}
