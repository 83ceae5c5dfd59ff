/*
 * Generates an embedded-system problem with three ECUs and five components, saves it as XML,
 * reloads it as a deployment problem, and writes it as AADL and as plain text into a temporary
 * folder. The AADL is checked by counting lines that match processor, process and port-connection
 * declarations, with the expected connection counts taken from the loaded problem's own connection
 * and interaction tests. The text is checked by counting matrix headings, matrix rows and framed
 * heading lines. Reading the same XML as a component selection problem must convert to identical
 * text.
 */
package privodor.util.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.componentselection.ComponentSelection;
import privodor.problem.deployment.Deployment;
import privodor.problem.generators.embeddedSystem;

public class ProblemToTextConverterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * String.matches needs the whole line to match, so every pattern passed here must also cover
	 * the leading tab and any trailing characters.
	 */
	private static int count(List<String> lines, String regex) {
		int n = 0;
		for (String line : lines)
			if (line.matches(regex))
				n++;
		return n;
	}

	@Test
	public void generatedProblemAsAADLAndText() throws Exception {
		File file = new File(folder.getRoot(), "H3_C5.xml");
		assertTrue(ProblemXMLParser.saveProblem(embeddedSystem.instance().generateInstance(3, 5, 2, 0), file.getPath()));
		EmbeddedSystemProblem problem = ProblemXMLParser.loadProblem(file.getPath(), Deployment.class);
		File aadl = new File(folder.getRoot(), "H3_C5.aadl");
		File text = new File(folder.getRoot(), "H3_C5.txt");
		assertTrue(ProblemToTextConverter.saveToAADL(problem, aadl.getPath()));
		assertTrue(ProblemToTextConverter.saveToText(problem, text.getPath()));

		List<String> lines = Files.readAllLines(aadl.toPath(), StandardCharsets.ISO_8859_1);
		assertEquals(3, count(lines, "\tECU\\d: processor ECU\\d\\{"));
		assertEquals(5, count(lines, "\tComponent\\d: process Component\\d\\{"));
		// Every ordered pair is counted, diagonal included, so the AADL must hold exactly one
		// connection line for each pair the problem reports as true.
		int links = 0, interactions = 0;
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				if (problem.areConnected(i, j))
					links++;
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 5; j++)
				if (problem.areInteracting(i, j))
					interactions++;
		assertEquals(links, count(lines, "\tevent port ECU\\d\\.output -> ECU\\d\\.input \\{"));
		assertEquals(interactions, count(lines, "\tevent port Component\\d\\.output -> Component\\d\\.input \\{"));
		// The file must end with the closing line of the last component, Component4.
		assertEquals("end Component4;", lines.get(lines.size() - 1));

		lines = Files.readAllLines(text.toPath(), StandardCharsets.ISO_8859_1);
		// one line per row of each matrix, the headings on lines of their own
		assertEquals(5, count(lines, "\\(\\d->0\\).*\\(\\d->4\\).*"));
		// The [^>]* after (d->2) rejects lines that go on to further arrows, so only headings
		// whose last column is 2 are counted, not the five-column ones.
		assertEquals(3, count(lines, "\\(\\d->0\\).*\\(\\d->2\\)[^>]*"));
		// Eight bracketed rows, five and three, each of exactly five integers that may be
		// negative.
		assertEquals(5 + 3, count(lines, "\\[ +(-?\\d +){5}\\]"));
		// Six heading lines framed by ==== on both sides, allowing one trailing space.
		assertEquals(6, count(lines, "====.*==== ?"));

		// the same problem read for component selection converts the same way
		EmbeddedSystemProblem selection = ProblemXMLParser.loadProblem(file.getPath(), ComponentSelection.class);
		assertEquals(ProblemToTextConverter.toText(problem), ProblemToTextConverter.toText(selection));
	}
}
