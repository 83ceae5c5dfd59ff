package privodor.util.io;

import privodor.problem.ObjectWithProperties;
import privodor.util.PropertyMap;
import privodor.util.probability.DiscreteDistribution;
import privodor.util.probability.ShiftedBetaDistribution;
import privodor.util.probability.TriangularDistribution;
import privodor.util.statistics.BetaDistribution;
import privodor.util.statistics.ExponentialDistribution;
import privodor.util.statistics.GammaDistribution;
import privodor.util.statistics.NormalDistribution;
import privodor.util.statistics.ProbabilityDistribution;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shared conversion between property XML elements and PropertyMap. The type names written by
 * determineTypeSpecifier must match those accepted by parseValue, or saved files cannot be read
 * back.
 */
public abstract class XMLParser implements PrivoDorXMLConstants
{

	/**
	 * Symbolic string that is used to separate elements within a string
	 * representing a list.
	 * 
	 * @see PropertyMap
	 */
	public static String ARRAY_SEPERATOR = "|";
	/**
	 * "|" is a regex metacharacter, so split() needs the escaped form while output uses
	 * ARRAY_SEPERATOR.
	 */
	public static String ARRAY_SEPERATOR_REGEX = "\\|"; // for splitting only

	/**
	 * Symbolic string that is used to separate elements within a string
	 * representing a distribution or other list.
	 * 
	 * @see PropertyMap
	 */
	public static String ELEMENT_SEPERATOR_REGEX = ",[\\s]*";

	/**
	 * Private threadsafe logger instance.
	 */
	private static final Log log = LogFactory.getLog(XMLParser.class);

	/**
	 * Looked up by the value's exact runtime class, so subclasses get no match here. Distributions
	 * are caught later by instanceof, and every Class value maps to "class".
	 */
	protected static final Map<Class<?>, String> classToTypeSpecifierMap;
	static
	{
		classToTypeSpecifierMap = new HashMap<Class<?>, String>();
		classToTypeSpecifierMap.put(Double.class, DT_DOUBLE);
		classToTypeSpecifierMap.put(Float.class, DT_FLOAT);
		classToTypeSpecifierMap.put(Integer.class, DT_INTEGER);
		classToTypeSpecifierMap.put(Boolean.class, DT_BOOLEAN);
		classToTypeSpecifierMap.put(String.class, DT_STRING);
		classToTypeSpecifierMap.put(ProbabilityDistribution.class,
				DT_PROB_DIST);
		classToTypeSpecifierMap.put(Class.class, DT_CLASS);
	}
	
	public static Document parseXMLFile(String sFileName)
	{
		return parseXMLFile(new File(sFileName));
	}

	/**
	 * Open an XML file and parse it into a DOM document.
	 * 
	 * @param file
	 * @return the parsed document, or null if parsing failed
	 */
	public static Document parseXMLFile(File file)
	{

		Document dom = null; // DOM representation of this parsed file

		try {

			// A fresh factory per call with external entities and DTD loading off. An unsupported
			// feature throws, which is caught below and makes this return null for every file.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);

			DocumentBuilder db = dbf.newDocumentBuilder();

			// Any parse or IO failure is logged and yields null, so callers must check.
			dom = db.parse(file);

		} catch (Exception e) {// parse exception or file not found
			if (log.isErrorEnabled())
				log.error("Problem parsing XML file", e);
		}
		return dom; // may be null if there was an error
	}

	/***
	 * parse an xml node for all it's properties and return a property map
	 * 
	 * @param node
	 *            with element nodes name="property" with an attribute of name
	 * @return Property map from the mixed data types supported
	 * @throws DOMException
	 */
	public static PropertyMap getPropertyMap(Node node)
	{
		return getPropertyMap(node, PROPERTY);
	}

	/***
	 * parse an xml node for its properties and return a property map
	 * 
	 * @param node
	 *            with element nodes with name=propName with an attribute of
	 *            name
	 * @return Property map from the mixed data types supported
	 * @throws DOMException
	 */
	public static PropertyMap getPropertyMap(Node node, String propertyElementAlias)
	{
		PropertyMap propMap = new PropertyMap();

		// Only direct children are scanned, and other element names are ignored. A missing name or
		// type attribute comes back as "". An empty type then makes parseValue throw.
		for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode
				.getNextSibling()) {
			if (childNode.getNodeName().equals(propertyElementAlias)) {
				/* Properties should be tag <PROPERTY NAME=, TYPE=> value</> */
				Element childEl = (Element) childNode;
				propMap.put(
						childEl.getAttribute(ATTRIB_NAME),
						parseValue(combineAllTextChildren(childEl),
								childEl.getAttribute(ATTRIB_TYPE)));

			}
		}
		return propMap;
	}

	
	/**
	 * Parse a given string into the appropriate class as specified by the
	 * typeSpecifier. The string must be in a format parseable by the associated
	 * constructor. The classes that we understand are:
	 * <ul>
	 * <li>Double
	 * <li>Float
	 * <li>Integer
	 * <li>Boolean
	 * <li>String
	 * <li>ProbabilityDistribution
	 * <li>{List<Integer>}
	 * <li>{List<Double>}
	 * <li>{List<ProbabilityDistribution>}
	 * <li>Any enumerated type
	 * <li>Class
	 * <li>{List<Class>}
	 * </ul>
	 * 
	 * For integer and double lists, individual list elements should be
	 * separated by a comma. Probability distribution and class lists are
	 * separated by ARRAY_SEPERATOR.
	 * 
	 * @param stringValue
	 * @param typeSpecifier
	 * @return
	 */
	public static Object parseValue(String stringValue, String typeSpecifier)
	{
		String[] cells;

		// getAttribute returns "" when the type attribute is absent, so this catches an untyped
		// property.
		if (typeSpecifier.isEmpty()) {
			throw new RuntimeException(
					"Type of property or parameter cannot be empty (given value was \""
							+ stringValue + "\"");
		}

		// Type keywords are case-sensitive. Integer and double parsing throw NumberFormatException
		// on bad or overflowing text, while boolean yields false for anything but "true".
		if (typeSpecifier.equals(DT_STRING))
			return stringValue;
		else if (typeSpecifier.equals(DT_BOOLEAN))
			return Boolean.parseBoolean(stringValue);
		else if (typeSpecifier.equals(DT_INTEGER))
			return Integer.parseInt(stringValue);
		else if (typeSpecifier.equals(DT_FLOAT))
			return Float.parseFloat(stringValue);
		else if (typeSpecifier.equals(DT_DOUBLE))
			return Double.parseDouble(stringValue);
		else if (typeSpecifier.equals(DT_PROB_DIST))
			return parseProbabilityDistribution(stringValue);
		else if (typeSpecifier.equals(DT_INTLIST)) {
			// Splits on a comma plus any following whitespace: "1, 2,3" gives [1, 2, 3]. An empty
			// value yields one empty cell and fails to parse, so an empty list cannot be read
			// back.
			cells = stringValue.split(ELEMENT_SEPERATOR_REGEX);
			List<Integer> lst = new Vector<Integer>(cells.length);
			for (String cell : cells)
				lst.add(Integer.parseInt(cell));
			return lst;
		}
		else if (typeSpecifier.equals(DT_DOUBLELIST)) {
			cells = stringValue.split(ELEMENT_SEPERATOR_REGEX);
			List<Double> lst = new Vector<Double>(cells.length);
			for (String cell : cells)
				lst.add(Double.parseDouble(cell));
			return lst;
		}
		else if (typeSpecifier.equals(DT_PROB_DIST_LIST)) {
			// works only because the format of a probability distribution
			// does not include the array separator symbol
			cells = stringValue.split(ARRAY_SEPERATOR_REGEX);
			List<ProbabilityDistribution> lst = new Vector<ProbabilityDistribution>(
					cells.length);
			for (String cell : cells)
				lst.add(parseProbabilityDistribution(cell));
			return lst;
		}
		else if (typeSpecifier.equals(DT_CLASS)) {
			Class<?> classValue = loadClassFromName(stringValue);
			if (classValue == null)
				throw new RuntimeException("Unable to load class using name "
						+ stringValue);
			return classValue;
		}
		else if (typeSpecifier.equals(DT_CLASSLIST)) {
			cells = stringValue.split(ARRAY_SEPERATOR_REGEX);
			List<Class<?>> lst = new Vector<Class<?>>(cells.length);
			Class<?> classValue;
			// The error message reports the whole list string, not the failing cell.
			for (String cell : cells) {
				classValue = loadClassFromName(cell);
				if (classValue == null)
					throw new RuntimeException("Unable to load class using name "
							+ stringValue);
				lst.add(classValue);
			}
			return lst;
		}
		else { // assume it is an enum whose valueOf method will be able
				// to parse the string

			try {
				// Any other specifier is treated as a fully qualified enum class name. valueOf is
				// case-sensitive, and an unknown constant ends up as IllegalArgumentException.
				Class<?> type = Class.forName(typeSpecifier);
				if (type.isEnum()) {
					Method valueOfMethod;
					try {
						valueOfMethod = type.getMethod("valueOf", String.class);
						return valueOfMethod.invoke(null, stringValue);
					} catch (Exception e) {
						throw new ClassNotFoundException("Unable to obtain instance of stated enumerated type", e);
					} // enum valueOf method should not throw checked exceptions.
				} else {
					throw new ClassNotFoundException(typeSpecifier);
				}
			} catch (ClassNotFoundException cnfe) {
				throw new IllegalArgumentException("Specified type not recognised and not the name of an enumerated type: "
						+ cnfe.toString() + typeSpecifier);
			}
		}

	}

	/**
	 * Loads a class by name; logs a warning and returns null if it cannot be
	 * found.
	 * 
	 * @param className
	 * @return the loaded class, or null
	 */
	private static Class<?> loadClassFromName(String className)
	{
		Class<?> classValue;
		try {
			classValue = Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			if (log.isWarnEnabled())
				log.warn("Failed to load class using name", cnfe);

			return null;
		}
		return classValue;
	}

	/**
	 * @param propertyMap
	 *            - map of properties to be added to element e1
	 * @param context
	 *            Document context, Document for the element to be added to.
	 * @param anchorPoint
	 *            The element to which the properties should be added (as child
	 *            property elements).
	 */
	public static void addPropertiesToElement(PropertyMap propertyMap, Document context, Node anchorPoint)
	{
		// Properties are written in the map's entry iteration order.
		for (Map.Entry<String, Object> property : propertyMap.entrySet()) {
			anchorPoint.appendChild(createPropertyWithValue(context, property.getKey(), property.getValue()));
		}
	}
	
	
	/**
	 * The method creates a new element representing a property with the given
	 * name and value. The type of the property is set according to the class of
	 * value. The mapping of types is defined in classToTypeSpecifierMap.
	 * 
	 * @param context
	 *            The parent DOM document
	 * @param propertyName
	 * @param value
	 *            The object to be used as the property value (a
	 *            String-representation is generated).
	 * @return
	 */
	protected static Element createPropertyWithValue(Document context, String propertyName, Object value)
	{
		Element el = context.createElement(PROPERTY);
		el.setAttribute(ATTRIB_NAME, propertyName);
		el.setAttribute(ATTRIB_TYPE, determineTypeSpecifier(value));
		String stringValue;

		if (value instanceof List) {
			List<?> lstTemp = (List<?>) value;
			// Distribution lists are joined with "|" via getBufString, and class lists with "|" by
			// class name; the trailing separator is removed. This format is read back by the
			// probdistributionlist and classlist branches.
			if (!lstTemp.isEmpty() && (lstTemp.get(0) instanceof ProbabilityDistribution || lstTemp.get(0) instanceof Class)) {

				stringValue = "";
				for (int i = 0; i < lstTemp.size(); i++) {
					Object element = lstTemp.get(i);
					stringValue += (element instanceof Class ? ((Class<?>) element).getName()
							: ((ProbabilityDistribution) element).getBufString()) + ARRAY_SEPERATOR;
				}
				stringValue = stringValue.substring(0, stringValue.length() - 1);
			} else {
				stringValue = value.toString();
				// List.toString gives "[1, 2, 3]", and stripping the brackets leaves "1, 2, 3",
				// which matches ELEMENT_SEPERATOR_REGEX on reload. An empty list becomes "".
				stringValue = stringValue.substring(1, stringValue.length() - 1);
			}

		} else if (value instanceof ProbabilityDistribution)
			stringValue = ((ProbabilityDistribution) value).getBufString();
		else if (value instanceof Class)
			stringValue = ((Class<?>) value).getName(); // toString adds "class ", which does not load
		else
			stringValue = value.toString();

		// The text is stored unpadded; reading trims it anyway.
		el.appendChild(context.createTextNode(stringValue));
		return el;
	}

	/**
	 * Given an object, try to determine an associated type specify string that
	 * can be used with inverse parsing functions such as parseValue.
	 * 
	 * @param value
	 * @return
	 */
	protected static String determineTypeSpecifier(Object value)
	{
		// first check if corresponds to a basic type
		String simpleType = classToTypeSpecifierMap.get(value.getClass());
		if (simpleType != null)
			return simpleType;

		// check if we have a enumeration
		// The binary name (Outer$Inner for a nested enum), which Class.forName loads back.
		if (value instanceof Enum)
			return ((Enum<?>) value).getDeclaringClass().getName();

		// check if it is a probability distribution
		if (value instanceof ProbabilityDistribution)
			return DT_PROB_DIST;

		// check for possible list types
		if (value instanceof List && !((List<?>) value).isEmpty()) {
			// Only the first element decides the list type. An empty or unrecognised list returns
			// null.
			if (((List<?>) value).get(0) instanceof Integer)
				return DT_INTLIST;
			if (((List<?>) value).get(0) instanceof Double)
				return DT_DOUBLELIST;
			if (((List<?>) value).get(0) instanceof ProbabilityDistribution)
				return DT_PROB_DIST_LIST;
			if (((List<?>) value).get(0) instanceof Class)
				return DT_CLASSLIST;
		}

		// we don't know about the class. return null
		return null;

	}

	/**
	 * @param root
	 *            XML document to search for specified tag
	 * @param tagName
	 *            tag name to search for.
	 * @return String containing the text of the first matching node.
	 */
	public static String getFirstMatchingElementTextValue(Element root, String tagName)
	{
		String textVal = null;
		NodeList nl = root.getElementsByTagName(tagName);
		if (nl != null && nl.getLength() > 0) {
			// Returns the first match in document order at any depth, or null when none exists.
			textVal = combineAllTextChildren((Element) nl.item(0));
		}
		return textVal;
	}

	/**
	 * Utility method, given an XML element get all of it's text node values and
	 * return an aggregated string without leading or trailing whitespace
	 * 
	 * @param el
	 *            an XML element
	 * @return concatenation of its text child nodes
	 */
	public static String combineAllTextChildren(Element el)
	{
		StringBuilder builder = new StringBuilder();
		NodeList children = el.getChildNodes();
		int c = children.getLength();
		for (int i = 0; i < c; i++)
			builder.append(children.item(i).getNodeValue());
		return builder.toString().trim();
	}

	/**
	 * Attaches a collection of objects with properties to the given anchor
	 * point. The anchor point is assumed to be an element that is part of the
	 * given doucment (context).
	 * 
	 * @param obs
	 *            Collection of objects with properties to be attached
	 * @param collectionTag
	 *            The tag name given to the parent collection element
	 * @param itemTag
	 *            The tag name given to each element of the object collection
	 * @param context
	 *            The parent document
	 * @param anchorPoint
	 *            The element to attach the object tree under
	 */
	public static void attachObjectsWithProperties(Collection<? extends ObjectWithProperties> obs,
			String collectionTag, String itemTag, Document context, Element anchorPoint)
	{
		Element collectionEl = context.createElement(collectionTag);
		anchorPoint.appendChild(collectionEl);

		for (ObjectWithProperties o : obs) {
			Element oEl = context.createElement(itemTag);
			addPropertiesToElement(o.getPropertyMap(), context, oEl);
			collectionEl.appendChild(oEl);
		}
	}

	/**
	 * Attaches a 2D matrix of property maps as elements under the given root
	 * element. The root element is assumed to be an element that is part of
	 * the given document (context). Each non-null value in that matrix is
	 * written with its source and destination indices.
	 * 
	 * @param matrix
	 *            list of lists of property maps to be attached as children of
	 *            the root element.
	 * @param matrixTag
	 *            tag name to be used for the collection element
	 * @param elementTag
	 *            tag name to be used for each element
	 * @param context
	 *            The parent document
	 * @param rootElement
	 *            The element to attach all of the properties under
	 */
	public static void attachMatrixElementPropertyMaps(List<List<PropertyMap>> matrix,
			String matrixTag, String elementTag, Document context,
			Element rootElement)
	{
		Element matrixEl = context.createElement(matrixTag);
		rootElement.appendChild(matrixEl); // attach the matrix

		// attach property map for each element
		int iSrc = 0;
		// Indices count every slot, including nulls, so SrcNode/DestNode are the true matrix
		// coordinates.
		for (List<PropertyMap> srcs : matrix) {
			int iDest = 0;
			for (PropertyMap propertyMap : srcs) {
				// node for each non-null entry
				if (propertyMap != null) {
					Element elementEl = context.createElement(elementTag);
					addPropertiesToElement(propertyMap, context, elementEl);

					// add source and destination properties
					elementEl.appendChild(createPropertyWithValue(context, "SrcNode", iSrc));
					elementEl.appendChild(createPropertyWithValue(context, "DestNode", iDest));

					matrixEl.appendChild(elementEl);
				}
				iDest++;
			}
			iSrc++;
		}

	}

	public static void attachMatrixElementPropertyMaps(Vector<List<List<PropertyMap>>> matrix, String matrixTag,
			String elementTag, Document context, Element rootElement)
	{
		Element matrixEl = context.createElement(matrixTag);
		rootElement.appendChild(matrixEl); // attach the matrix

		// attach property map for each element
		int iSrc = 0;
		// Rows of all matrices share one running SrcNode counter, while DestNode restarts per row.
		// Two 3x3 matrices give SrcNode 0..5.
		for (List<List<PropertyMap>> mx : matrix)
			for (List<PropertyMap> srcs : mx) {
				int iDest = 0;
				for (PropertyMap propertyMap : srcs) {
					// node for each non-null entry
					if (propertyMap != null) {
						Element elementEl = context.createElement(elementTag);
						addPropertiesToElement(propertyMap, context, elementEl);

						// add source and destination properties
						elementEl.appendChild(createPropertyWithValue(context, "SrcNode", iSrc));
						elementEl.appendChild(createPropertyWithValue(context, "DestNode", iDest));

						matrixEl.appendChild(elementEl);
					}
					iDest++;
				}
				iSrc++;
			}

	}

	/**
	 * Method to create model objects for each of the
	 * ProbabilityDistributions type specifications that we use. Types
	 * supported: Normal, Beta, shifted Beta, Gamma, Exponential, Triangular,
	 * Discrete
	 * 
	 * - discrete uses pairs of numbers
	 * 
	 * @param sParams
	 *            - distribution type and necessary arguments; a single number
	 *            is parsed as a constant distribution.
	 */
	public static ProbabilityDistribution parseProbabilityDistribution(String sParams)
	{
		ProbabilityDistribution data = null;
		// Format is "<name>, p1, p2, ...". The name is matched case-insensitively after trimming,
		// and surplus parameters are ignored.
		String[] sArr = sParams.split(ELEMENT_SEPERATOR_REGEX); // delim used between params
		// This only happens when the string is nothing but separators, since split drops trailing
		// empty cells. Invalid input in this method returns null after printing to stderr.
		if (sArr.length < 1) {
			System.err.println("Invalid probability distribution specification:" + sParams);
			return null;
		}

		if (sArr[0].trim().equalsIgnoreCase(ProbabilityDistribution.PD_NORMAL)) {
			if (sArr.length < 3) {
				System.err.print("Invalid Arguments for Distribution :" + sParams);
				return null;
			}
			data = new NormalDistribution(Double.parseDouble(sArr[1].trim()),
					Double.parseDouble(sArr[2].trim()));
		} else if (sArr[0].trim().equalsIgnoreCase(ProbabilityDistribution.PD_BETA)) {
			if (sArr.length < 3) {
				System.err.print("Invalid Arguments for Distribution :" + sParams);
				return null;
			}
			data = new BetaDistribution(Double.parseDouble(sArr[1].trim()), Double.parseDouble(sArr[2].trim()));
		} else if (sArr[0].trim().equalsIgnoreCase(ProbabilityDistribution.PD_BETA_SHD)) {
			// Shifted beta needs four numbers, triangular three, normal and beta two, gamma and
			// exponential one.
			if (sArr.length < 5) {
				System.err.print("Invalid Arguments for Distribution :" + sParams);
				return null;
			}
			data = new ShiftedBetaDistribution(Double.parseDouble(sArr[1].trim()), Double.parseDouble(sArr[2].trim()),
					Double.parseDouble(sArr[3].trim()), Double.parseDouble(sArr[4].trim()));
		} else if (sArr[0].trim().equalsIgnoreCase(ProbabilityDistribution.PD_GAMMA)) {
			if (sArr.length < 2) {
				System.err.print("Invalid Arguments for Distribution :" + sParams);
				return null;
			}
			data = new GammaDistribution(Double.parseDouble(sArr[1].trim()));
		} else if (sArr[0].trim().equalsIgnoreCase(ProbabilityDistribution.PD_EXP)) {
			if (sArr.length < 2) {
				System.err.print("Invalid Arguments for Distribution :" + sParams);
				return null;
			}
			data = new ExponentialDistribution(Double.parseDouble(sArr[1].trim()));
		} else if (sArr[0].trim().equalsIgnoreCase(ProbabilityDistribution.PD_TRIANGULAR)) {
			if (sArr.length < 4) {
				System.err.print("Invalid Arguments for Distribution :" + sParams);
				return null;
			}
			data = new TriangularDistribution(Double.parseDouble(sArr[1].trim()), Double.parseDouble(sArr[2].trim()),
					Double.parseDouble(sArr[3].trim()));
		} else if (sArr[0].trim().equalsIgnoreCase(ProbabilityDistribution.PD_DISCRETE)) {

			if (sArr.length < 2) {
				System.err.print("Invalid Arguments for Distribution :" + sParams);
				return null;
			}
			int i = 0;
			// Every remaining cell is passed on, so "<name>, 1, 0.4, 2, 0.6" gives {1, 0.4, 2,
			// 0.6}.
			double[] discreteParams = new double[sArr.length - 1];
			for (int j = 1; j < sArr.length; j++) {
				discreteParams[i] = Double.parseDouble(sArr[j]);
				i++;
			}
			data = new DiscreteDistribution(discreteParams);
		} else {// just one number: constant distribution
			try {
				// Only the first cell is used, so "3.5, 7" gives {3.5, 1.0}, a single value 3.5
				// paired with 1.0.
				Double dVal = Double.parseDouble(sArr[0]);
				double[] discreteParams = { dVal, 1.0 };
				data = new DiscreteDistribution(discreteParams); // constant
				// distribution
			} catch (NumberFormatException ex) {
				System.err.println("Unsupported probability distribution:" + sParams);
				return null;
			}
		}
		return data;
	}
}
