package privodor.util.io;

import privodor.conf.Conf;
import privodor.conf.RandomSeedSource;
import privodor.evaluation.ArchitectureEvaluator;
import privodor.problem.SchedulingStratergy;
import privodor.util.PropertyMap;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is used for converting a specification document into a {@link Conf} object.
 * 
 * @see Conf
 */
public final class ConfXMLParser extends XMLParser {

    /**
     * Only static methods are offered, so the constructor is private.
     */
    private ConfXMLParser(){
        // Not designed for instantiation
    }

    /**
     * This is the package where evaluators will be assumed to reside if a short
     * (un-qualified) name is used.
     */
    public static final String DEFAULT_EVALUATOR_PACKAGE = "privodor.evaluation.";

    /** Document root element */
    public static final String CONFIGURATION = "configuration";

    //Processing instructions

    /** Problem definition */
    public static final String PROBLEM = "problem";
    /** Problem class type */
    public static final String PROBLEM_TYPE = "type";
    /** Problem definition file location */
    public static final String PROBLEM_DEFINITION = "definition";
    /** Indicates whether the problem definition varies from  run to run */
    public static final String ATTRIB_DEF_VARIES = "varies";
    /** Objectives */
    public static final String OBJECTIVES = "objectives";
    /** Single objective */
    public static final String OBJECTIVE = "objective";
    /** Is objective active ? boolean */
    public static final String ATTRIB_ACTIVE = "active";
    /** Objective ID */
    public static final String ATTRIB_ID = "id";
    /** Objective maximum value */
    public static final String ATTRIB_MAX_VALUE = "maxvalue";
    /** Objective minimum value */
    public static final String ATTRIB_MIN_VALUE = "minvalue";
    /** Solution representation class */
    public static final String SOLUTION_REP = "solutionRep";
    /** Scheduling stratergy */
    public static final String SCHEDULING_STRATERGY = "schedulingStratergy";
    /** Run only once */
    public static final String RUN = "run";
    /** Number of times to repeat the run */
    public static final String ATTRIB_REPEATS = "repeats";
    /** Algorithm class to use */
    public static final String ALGORITHM = "algorithm";
    /** Random seed source */
    public static final String RANDOM_SEEDS = "randomSeedSource";
    /** Specifies initial random seed for situations where the algorithm is run repeatedly. */
    public static final String RANDOM_SEED_START = "firstRandomSeed";
    /** Filename prefix to use for log files. */
    public static final String LOG_NAME_PREFIX = "logFileNamePrefix";
    /** Filename and type of initial population files to use. */
    public static final String POPULATION_FILE_NAME = "populationFileName";
    /** Contains algorithm self-adaptation control details */
    public static final String PARAMETER_CONTROL = "parameterControl";
    /** Defines the control of an algorithm parameter or search operator */
    public static final String ALGO_PARAMETER = "algoParameter";
    /** Algorithm parameter name */
    public static final String ALGO_PARAMETER_NAME = "name";
    /** Algorithm parameter minimum value */
    public static final String ALGO_PARAMETER_MIN_VALUE = "minvalue";
    /** Algorithm parameter maximum value */
    public static final String ALGO_PARAMETER_MAX_VALUE = "maxvalue";
    /** Algorithm parameter controller is active */
    public static final String ALGO_PARAMETER_ACTIVE = "active";
    /** Number of possible values between min and max */
    public static final String ALGO_PARAMETER_INTERVALS = "intervals";
    /** Data type of specified parameter (needed for conversion) */
    public static final String ALGO_PARAMETER_TYPE = "type";
     /** Parameters that must be set for some classes represented by xml elements. */
    public static final String PARAMETERS = "parameters";
    /** Identifies the class for which the contained parameters are to be configured. */
    public static final String ATTRIB_FOR = "for";
    /** An individual parameter of the enclosing parameters element */
    public static final String PARAMETER = "param";


    /**
     * Loads the configuration from the specified file into the given config object.
     * 
     * @param sFileName the name of the XML configuration file.
     * @param conf the configuration object to populate.
     */
    public static void loadConfig(final String sFileName, final Conf conf){
        // Retrieve XML document

        // parse the xml file and get the dom object
        Document dom = parseXMLFile(sFileName);

        // A missing or unparsable file raises an Error rather than an Exception, so callers
        // catching Exception will not intercept it.
        if (dom != null) {
            Element docEle = dom.getDocumentElement();

            // Each loader searches from the document root with getElementsByTagName. That call
            // matches descendants at any depth, so these sections may appear in any order and need
            // not be direct children of the root.
            loadAllParameters(docEle, conf);
            loadProblemDetails(docEle, conf);
            loadRunDetails(docEle, conf);
        } else {
            // Do we expect to carry on if we have no configuration?
            throw new Error("Unable to load configuration from file; is it a bit extreme to throw an unrecoverable error?");
        }
    }

    /**
     * Exactly one problem element must exist anywhere in the document; zero or several is
     * rejected.
     */
    private static void loadProblemDetails(final Element rootEl, final Conf conf){
        NodeList problemNodes = rootEl.getElementsByTagName(PROBLEM);
        if(problemNodes.getLength() != 1){
            throw new RuntimeException("Expected exactly one problem to be defined, found " + problemNodes.getLength());
        }

        Element problemEl = (Element)problemNodes.item(0);
        try {
            // Problem class type (optional)
            String typeString = getFirstMatchingElementTextValue(problemEl, PROBLEM_TYPE);
            // The problem type is optional; when it is absent, the Conf keeps its current problem
            // class.
            if(typeString != null){
                conf.setProblemClass(Class.forName(typeString));
            }
        } catch (ClassNotFoundException cnfe){
            throw new RuntimeException(cnfe);
        }

        // Problem definition file
        Element defEl = (Element)problemEl.getElementsByTagName(PROBLEM_DEFINITION).item(0);
        String definition = combineAllTextChildren(defEl);
        if(definition != null){
            conf.setProblemFile(new File(definition));
        }
        // DOM getAttribute returns an empty string for a missing attribute. A missing "varies"
        // therefore means false, and so does any value other than a case-insensitive "true".
        String variesStr = defEl.getAttribute(ATTRIB_DEF_VARIES);
        conf.setProblemVaries(variesStr.isEmpty() ? false : Boolean.parseBoolean(variesStr));

        // Objectives
        NodeList objectiveNodes = problemEl.getElementsByTagName(OBJECTIVE);
        // Objectives are collected from anywhere under the problem element, not only from inside
        // an objectives wrapper.
        for(int i = 0, c = objectiveNodes.getLength(); i < c; i++){
            Element objective = (Element)objectiveNodes.item(i);
            String name = objective.getAttribute(PrivoDorXMLConstants.ATTRIB_NAME);
            String idStr = objective.getAttribute(ATTRIB_ID);

            // Only objectives marked active="true" are loaded; a missing active attribute leaves
            // the objective unused.
            if(Boolean.parseBoolean(objective.getAttribute(ATTRIB_ACTIVE))){
                // A name without a dot is prefixed with the default package: "Foo" becomes
                // "privodor.evaluation.Foo". Any dot makes the name count as fully qualified.
                String className = name.contains(".") ? name : DEFAULT_EVALUATOR_PACKAGE + name;
                try {
                    // An empty id passes null. A non-numeric id throws NumberFormatException,
                    // which is not caught here.
                    ArchitectureEvaluator evaluator =
                        conf.addEvaluator(Class.forName(className), idStr.isEmpty() ? null : new Integer(idStr));
                    // The bounds are optional and applied only when present; unparsable numbers
                    // propagate as NumberFormatException.
                    String smaxValue = objective.getAttribute(ATTRIB_MAX_VALUE);
                    if(!smaxValue.isEmpty()){
                        evaluator.setMaxValue(Double.parseDouble(smaxValue));
                    }
                    String minValue = objective.getAttribute(ATTRIB_MIN_VALUE);
                    if(!minValue.isEmpty()){
                        evaluator.setMinValue(Double.parseDouble(minValue));
                    }
                } catch (ClassNotFoundException cnfe){
                    // The assumed qualified name is mentioned only when the default package was
                    // prepended.
                    throw new RuntimeException("Couldn't load evaluator named \"" + name + "\"" +
                            (name.equals(className) ? "" : "; assumed fully-qualified name was " + className), cnfe);
                }
            }
        }

        // Solution representation
        String solutionRep = getFirstMatchingElementTextValue(problemEl, SOLUTION_REP);
        if(solutionRep != null){
            try {
                conf.setSolutionRepresentation(Class.forName(solutionRep));
            } catch (ClassNotFoundException cnfe){
                throw new RuntimeException(cnfe);
            }
        }
        
        // Scheduling stratergy
        String sSchedulingStratergy = getFirstMatchingElementTextValue(problemEl, SCHEDULING_STRATERGY);
        if(sSchedulingStratergy != null){
            try {
                // valueOf needs the exact, case-sensitive constant name. Any failure is rethrown
                // unchecked with the cause attached.
                conf.setSchedulingStratergy(SchedulingStratergy.valueOf(sSchedulingStratergy));
            } catch(Exception e) {
                throw new RuntimeException("Unable to obtain instance of stated enumerated type",e);
            } 
        }

    }

    /**
     * Exactly one run element is required, and it must hold exactly one algorithm element.
     */
    private static void loadRunDetails(final Element rootEl, final Conf conf){
        NodeList runNodes = rootEl.getElementsByTagName(RUN);
        if(runNodes.getLength() != 1){
            throw new RuntimeException("Expected exactly one run to be specified, found " + runNodes.getLength());
        }
        Element runEl = (Element)runNodes.item(0);

        // Algorithm
        NodeList algNodes = runEl.getElementsByTagName(ALGORITHM);
        if(algNodes.getLength() != 1){
            throw new RuntimeException("Expected exactly one algorithm to be specified, found " + algNodes.getLength());
        }

        String algClassString = combineAllTextChildren((Element)algNodes.item(0));
        String repeatsString = runEl.getAttribute(ATTRIB_REPEATS);
        // An empty repeats value is treated as absent, so the Conf keeps its existing repeat
        // count.
        if(repeatsString.isEmpty()){
            repeatsString = null;
        }
        String rsString = getFirstMatchingElementTextValue(runEl, RANDOM_SEEDS);
        String rsStartString = getFirstMatchingElementTextValue(runEl, RANDOM_SEED_START);
        String logFileNamePrefix = getFirstMatchingElementTextValue(runEl, LOG_NAME_PREFIX);
        String populationFileName = getFirstMatchingElementTextValue(runEl, POPULATION_FILE_NAME);

        try {
            // Only ClassNotFoundException is wrapped here. Parse failures from parseInt, valueOf
            // and parseLong propagate as thrown.
            conf.setAlgorithmClass(Class.forName(algClassString));
            if(repeatsString != null){
                conf.setRunRepeats(Integer.parseInt(repeatsString));
            }
            if(rsString != null){
                conf.setRandomSeedSource(RandomSeedSource.valueOf(rsString));
            }
            if(rsStartString != null){
                conf.setInitialRandomSeed(Long.parseLong(rsStartString));
            }
            if(logFileNamePrefix != null){
                conf.setLogFileNamePrefix(logFileNamePrefix);
            }
            if(populationFileName != null){
                conf.setPopulationFileName(populationFileName);
            }

        } catch (ClassNotFoundException cnfe){
            throw new RuntimeException(cnfe);
        }
    }

    /**
     * Every parameters element in the document is loaded, each adding its own set to the Conf.
     */
    private static void loadAllParameters(final Element rootEl, final Conf conf){
        // May be multiple parameters elements in input file
        NodeList paramsNodes = rootEl.getElementsByTagName(PARAMETERS);
        for(int i = 0, c = paramsNodes.getLength(); i < c; i++){
            loadParameters((Element)paramsNodes.item(i), conf);
        }
    }

    private static void loadParameters(final Element paramsEl, final Conf conf){
        PropertyMap params = getPropertyMap(paramsEl, PARAMETER);
        try {
            // "for" must name a loadable, fully qualified class; otherwise the
            // ClassNotFoundException is rethrown unchecked.
            conf.addParameters(Class.forName(paramsEl.getAttribute(ATTRIB_FOR)), params);
        } catch (ClassNotFoundException cnfe){
            throw new RuntimeException(cnfe);
        }
    }
}
