package privodor.util.io;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import privodor.util.statistics.ProbabilityDistribution;

public class XMLParserDistributionTest {

	private static final String[] DISTRIBUTIONS = {"Normal,0.5,0.01", "Beta,2.0,3.0",
			"Triangular,10.0,20.0,30.0", "Discrete,1.0,0.2,3.0,0.8", "Exp,0.2"};

	@Test
	public void distributionsAreWrittenAsTheyWereRead() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		for (String s : DISTRIBUTIONS) {
			Object pd = XMLParser.parseValue(s, "probdistribution");
			assertEquals(s, XMLParser.createPropertyWithValue(doc, "p", pd).getTextContent());
		}
		String sList = String.join(XMLParser.ARRAY_SEPERATOR, DISTRIBUTIONS);
		List<?> lst = (List<?>) XMLParser.parseValue(sList, "probdistributionlist");
		assertEquals(sList, XMLParser.createPropertyWithValue(doc, "p", lst).getTextContent());
	}
}
