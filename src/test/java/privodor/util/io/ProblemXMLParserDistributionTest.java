/*
 * Round-trips problem XML through ProblemXMLParser. The first test loads the distributions.xml
 * resource, saves it, requires each listed distribution string to appear as whole element text in
 * both files, then saves again from the saved copy and requires identical output. The second test
 * puts a class, a list of classes and a nested enum constant into the first component's property
 * map and expects equal values after saving and reloading.
 */
package privodor.util.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.deployment.Deployment;
import privodor.util.PropertyMap;

public class ProblemXMLParserDistributionTest {

	@Test
	public void problemWithDistributionsSavesAsItWasLoaded() throws Exception {
		String sIn = new File(getClass().getResource("distributions.xml").toURI()).getPath();
		// ISO-8859-1 maps every byte to one char, so the string comparisons below are byte
		// comparisons.
		String sOriginal = new String(Files.readAllBytes(new File(sIn).toPath()), "ISO-8859-1");
		File fFirst = File.createTempFile("first", ".xml"), fSecond = File.createTempFile("second", ".xml");
		EmbeddedSystemProblem oProblem = ProblemXMLParser.loadProblem(sIn, Deployment.class);
		assertTrue(ProblemXMLParser.saveProblem(oProblem, fFirst.getPath()));
		String sFirst = new String(Files.readAllBytes(fFirst.toPath()), "ISO-8859-1");
		// The > and < around each string match only complete element text; one value holds two
		// distribution strings separated by |.
		for (String s : new String[] {"Triangular,0.001,0.002,0.004", "Discrete,0.5,0.3,1.0,0.7", "Normal,2.0,0.25|Exp,0.5",
				"Beta,2.0,500.0", "Beta,3.0,2.0"})
			assertTrue(s, sOriginal.contains(">" + s + "<") && sFirst.contains(">" + s + "<"));
		assertTrue(ProblemXMLParser.saveProblem(ProblemXMLParser.loadProblem(fFirst.getPath(), Deployment.class), fSecond.getPath()));
		// A second save from the first saved file must reproduce it exactly, so a save followed by
		// a load loses nothing.
		assertEquals(sFirst, new String(Files.readAllBytes(fSecond.toPath()), "ISO-8859-1"));
	}

	/**
	 * Kind is nested in the test class, so the reload has to resolve a nested enum type as well as
	 * its constant HIGH.
	 */
	public enum Kind { LOW, HIGH }

	@Test
	public void classAndNestedEnumPropertiesLoadAsTheyWereSaved() throws Exception {
		String sIn = new File(getClass().getResource("distributions.xml").toURI()).getPath();
		File fSaved = File.createTempFile("saved", ".xml");
		EmbeddedSystemProblem oProblem = ProblemXMLParser.loadProblem(sIn, Deployment.class);
		PropertyMap oProps = oProblem.getComponent(0).getPropertyMap();
		oProps.put("Class", Deployment.class);
		oProps.put("Classes", Arrays.asList(Deployment.class, Kind.class));
		oProps.put("Kind", Kind.HIGH);
		assertTrue(ProblemXMLParser.saveProblem(oProblem, fSaved.getPath()));
		PropertyMap oLoaded = ProblemXMLParser.loadProblem(fSaved.getPath(), Deployment.class).getComponent(0).getPropertyMap();
		// The message names the failing key.
		for (String s : new String[] {"Class", "Classes", "Kind"})
			assertEquals(s, oProps.get(s), oLoaded.get(s));
	}
}
