/*
 * Loads an embedded-system problem from an XML file and writes one back out. loadProblem parses
 * the file with parseXMLFile from XMLParser and turns each ECU element into a Host and each
 * component element into a Component. It also fills two square matrices of property maps indexed
 * by SrcNode and DestNode, one for buses between hosts and one for interactions between
 * components, where null means no link. The requested problem class is then built reflectively.
 * saveProblem goes the other way: generateXMLDocumentForProblem places components, processors,
 * buses and interactions under a system root, and an indenting transformer writes the result.
 */
package privodor.util.io;

import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.util.PropertyMap;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ProblemXMLParser extends XMLParser
{

	/**
	 * Private threadsafe logger instance.
	 */
	private static final Log log = LogFactory.getLog(ProblemXMLParser.class);

	/**
	 * Shared by every call. Loading does not use this factory, because parseXMLFile builds its
	 * own.
	 */
	private static final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	private static final TransformerFactory transformerFactory = TransformerFactory.newInstance();

	public static final String SYSTEM = "system";

	public static final String COMPONENTS = "components";
	/**
	 * Tag names are lower-cased, for example "ecu" and "bus". getElementsByTagName matches
	 * case-sensitively, so files must use these spellings, and saving writes the same names so
	 * that a saved file loads back.
	 */
	public static final String COMPONENT = "Component".toLowerCase();

	public static final String PROCESSORS = "processors";
	public static final String PROCESSOR = "ECU".toLowerCase();

	public static final String BUSES = "buses";
	public static final String BUS = "Bus".toLowerCase();

	public static final String INTERACTIONS = "interactions";
	public static final String INTERACTION = "Interaction".toLowerCase();

	private ProblemXMLParser() { } // Utility class: use static methods, not
									// instance.

	public static EmbeddedSystemProblem loadProblem(String sFileName, Class<?> problemClass)
	{
		return loadProblem(new File(sFileName), problemClass);
	}

	public static EmbeddedSystemProblem loadProblem(File file, Class<?> problemClass)
	{

		if (!file.exists()) {
			// Checked up front because parseXMLFile logs parse failures and returns null rather
			// than throwing.
			throw new Error("File not found: " + file);
		}

		Document dom = parseXMLFile(file);

		if (dom == null)
			throw new Error("Unable to load configuration from file is it a bit extreme to throw an unrecoverable error?");

		List<Component> lstComps = new Vector<Component>();
		List<Host> lstECUs = new Vector<Host>();

		Element docEle = dom.getDocumentElement();

		// FILL IN PROPERTY MAPS FOR ECUs
		NodeList nl = docEle.getElementsByTagName(PROCESSOR);
		// Hosts are numbered in document order (ECU0, ECU1, …), and bus SrcNode/DestNode values
		// refer to these indices.
		if (nl != null && nl.getLength() > 0) {
			int c = nl.getLength();
			for (int i = 0; i < c; i++)
				lstECUs.add(new Host("ECU" + i, i, getPropertyMap(nl.item(i))));
		}

		// FILL IN NETWORK MATRIX BETWEEN ECUs
		int nECUs = lstECUs.size();
		// Every row is pre-filled with nulls so that set(iDest) can address any column, since
		// Vector.set rejects indices at or beyond its size. With 3 ECUs this gives 3 rows of 3
		// nulls.
		List<List<PropertyMap>> oNetworkMatrix = new Vector<List<PropertyMap>>(nECUs);
		// Build matrix for any connections present
		for (int i = 0; i < nECUs; i++) {
			Vector<PropertyMap> oNetworkList = new Vector<PropertyMap>(nECUs);
			for (int j = 0; j < nECUs; j++) // add a null for each channel ( ->
											// no connection )
				oNetworkList.add(null);
			oNetworkMatrix.add(oNetworkList);
		}

		nl = docEle.getElementsByTagName(BUS);
		if (nl != null && nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength(); i++) {
				PropertyMap propMap = getPropertyMap(nl.item(i));
				// Both indices must lie in 0..nECUs-1, otherwise get or set throws and loading
				// stops. A later bus for the same pair replaces an earlier one.
				int iSrc = propMap.getInt("SrcNode");
				int iDest = propMap.getInt("DestNode");
				// M[iSrc] is the list M[iSrc][i] |i=0..nHost of connections to
				// all hosts from this Host
				// M[iSrc][iDest] holds the bus to use between iSrc and iDest
				List<PropertyMap> oNetworkList = oNetworkMatrix.get(iSrc);
				oNetworkList.set(iDest, propMap);
				oNetworkMatrix.set(iSrc, oNetworkList);
			}
		}

		// fill in property maps for components
		nl = docEle.getElementsByTagName(COMPONENT);
		if (nl != null && nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength(); i++)
				lstComps.add(new Component(COMPONENT + i, i, getPropertyMap(nl.item(i))));
		}

		// FILL IN INTERACTION MATRIX
		int nComponents = lstComps.size();
		List<List<PropertyMap>> oInteractMatrix = new Vector<List<PropertyMap>>();
		for (int i = 0; i < nComponents; i++) {
			List<PropertyMap> oInteractList = new Vector<PropertyMap>(nComponents);
			for (int j = 0; j < nComponents; j++) // add a null for each
													// interaction ( ->
													// no interaction )
				oInteractList.add(null);
			oInteractMatrix.add(oInteractList);
		}

		// set the interactions specified
		nl = docEle.getElementsByTagName(INTERACTION);
		if (nl != null && nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength(); i++) {
				PropertyMap propMap = getPropertyMap(nl.item(i));
				int iSrc = propMap.getInt("SrcNode");
				int iDest = propMap.getInt("DestNode");
				// An out-of-range interaction index is printed to standard output, that
				// interaction is skipped, and loading continues.
				try {
					oInteractMatrix.get(iSrc).set(iDest, propMap);
				} catch (Exception ex) {
					System.out.println(ex.toString() + " IScr" + iSrc + " Ides" + iDest);
				}
			}
		}

		try {
			// problemClass needs a public constructor taking four Lists, filled in the order
			// hosts, components, network matrix, interaction matrix. Any reflective failure,
			// including one thrown inside that constructor, is rethrown wrapped.
			Constructor<?> cons = problemClass.getConstructor(List.class, List.class, List.class, List.class);
			
			return (EmbeddedSystemProblem) cons.newInstance(lstECUs, lstComps, oNetworkMatrix, oInteractMatrix);
		} catch (Exception e) {
			throw new RuntimeException("Unabled to instantiate problem " + problemClass.getCanonicalName(),e);
		}

	}

	public static boolean saveProblem(EmbeddedSystemProblem problem, String sFileName)
	{
		Document doc;
		Transformer transformer = null;
		try {
			doc = generateXMLDocumentForProblem(problem);

			DOMSource domSource = new DOMSource(doc);

			// use the factory method to create a transformer
			transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			// Four-space indentation applies only where the transformer recognises this Apache
			// property key.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			StreamResult sr = new StreamResult(new File(sFileName));

			transformer.transform(domSource, sr);

		} catch (Exception e) {
			// Errors raised while building or writing, including the RuntimeException from
			// generateXMLDocumentForProblem, are logged and reported as false instead of being
			// propagated.
			if (log.isErrorEnabled())
				log.error("Error writing problem to file", e);
			return false;
		}
		return true;
	}

	private static Document generateXMLDocumentForProblem(EmbeddedSystemProblem problem)
	{

		Document doc; // DOM representation of the XML file
		try {

			DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();

			// build a new DOM representation
			DOMImplementation impl = builder.getDOMImplementation();
			// With a null qualified name the document starts without a root, so the system element
			// is appended next.
			doc = impl.createDocument(null, null, null);

			// do the root element, then attach the other elements under it
			Element rootElement = doc.createElement(SYSTEM);
			doc.appendChild(rootElement);

			// Section order does not matter when reading back, because loadProblem searches the
			// whole tree by tag. The matrix helpers add SrcNode and DestNode from each entry's
			// position, which are the keys loadProblem reads.
			attachObjectsWithProperties(problem.getComponents(), COMPONENTS, COMPONENT, doc, rootElement);

			attachObjectsWithProperties(problem.getECUs(), PROCESSORS, PROCESSOR, doc, rootElement);

			attachMatrixElementPropertyMaps(problem.getNetworkMatrix(), BUSES, BUS, doc, rootElement);

			attachMatrixElementPropertyMaps(problem.getInteractionsMatrix(), INTERACTIONS, INTERACTION, doc, rootElement);
		} catch (ParserConfigurationException pce) {
			if (log.isErrorEnabled())
				log.error(pce);
			throw new RuntimeException(pce);

		}

		return doc;
	}

}
