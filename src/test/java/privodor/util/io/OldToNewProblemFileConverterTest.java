/*
 * Writes a small problem file in the older format, runs the converter's main on it and loads the
 * output with the current parser. The checks cover the reshaped fields: the numeric ECU ID becomes
 * "ECU0", FailureIntensity is read as FailureRate, and the TransitionProbatility tag is read as
 * TransitionProbability. A file ending in upper-case ".XML" must come through the converter with
 * its content unchanged.
 */
package privodor.util.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import privodor.problem.EmbeddedSystemProblem;

public class OldToNewProblemFileConverterTest {

	@Test
	public void oldProblemFileConvertsToOneTheLoaderReads() throws Exception {
		// A fresh temporary directory, so the converter's output file cannot clash with one from
		// another run.
		File dir = Files.createTempDirectory("old").toFile();
		File old = new File(dir, "old.xml");
		Files.write(old.toPath(), Arrays.asList(
				"<System>",
				"<ECU>",
				"<ID type=\"integer\">0</ID>",
				"<Mem type=\"integer\">100</Mem>",
				"<FailureIntensity type=\"double\">0.001</FailureIntensity>",
				"<LocalisationList type=\"intlist\">(1, 0)</LocalisationList>",
				"</ECU>",
				"<Component>",
				"<Mem type=\"integer\">10</Mem>",
				"</Component>",
				"<Component>",
				"<Mem type=\"integer\">20</Mem>",
				"</Component>",
				"<DataBus>",
				"<SrcNode type=\"integer\">0</SrcNode>",
				"<DestNode type=\"integer\">0</DestNode>",
				"</DataBus>",
				"<Interaction>",
				"<TransitionProbatility type=\"double\">0.5</TransitionProbatility>",
				"<SrcNode type=\"integer\">0</SrcNode>",
				"<DestNode type=\"integer\">1</DestNode>",
				"</Interaction>",
				"</System>"));

		OldToNewProblemFileConverter.main(new String[] { old.getPath() });

		// The output is the input's name with "_new" before ".xml", in the same directory.
		EmbeddedSystemProblem problem = ProblemXMLParser.loadProblem(new File(dir, "old_new.xml").getPath(),
				EmbeddedSystemProblem.class);
		assertEquals("ECU0", problem.getECU(0).getPropertyMap().getString("ID"));
		assertEquals(0.001, problem.getECU(0).getDoubleProperty("FailureRate"), 0);
		assertEquals(Arrays.asList(1, 0), problem.getECU(0).getIntListProperty("LocalisationList"));
		// Index 1 is the second Component element, so components keep their file order.
		assertEquals(20, problem.getComponent(1).getIntProperty("Mem"));
		assertEquals(0.5, problem.getInteractionProperties(0, 1).getDouble("TransitionProbability"), 0);
	}

	@Test
	public void fileWithoutLowerCaseXmlEndingIsNotOverwritten() throws Exception {
		File old = new File(Files.createTempDirectory("old").toFile(), "old.XML");
		Files.write(old.toPath(), Arrays.asList("<System>", "</System>"));

		OldToNewProblemFileConverter.main(new String[] { old.getPath() });

		// The file must still hold exactly its two original lines after the converter has run.
		assertEquals(Arrays.asList("<System>", "</System>"), Files.readAllLines(old.toPath()));
	}
}
