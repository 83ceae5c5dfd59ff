/*
 * Runs the README example end to end through Main, then checks the results file for two
 * hypervolumes and written solutions, and checks that the log file exists.
 */
package privodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;

import privodor.algorithm.ea.NSGA;

/**
 * The README's example: NSGA on examples/H4_C10.xml with reliability and cost.
 */
public class ExampleTest {

	@Test
	public void readmeExampleRunsAndWritesItsFront() throws Exception {
		// When basedir is unset, the path falls back to ../.., which is the project root as seen
		// from the target/test-run working directory.
		Path examples = Paths.get(System.getProperty("basedir", "../.."), "examples");
		for (String file : new String[] { "H4_C10.xml", "nsga.xml" }) {
			// REPLACE_EXISTING lets the copy succeed when an earlier run left these files in the
			// working directory.
			Files.copy(examples.resolve(file), Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
		}
		Main.main(new String[] { "-run", "nsga.xml" });

		String results = TestRuns.results("H4_C10.xml", NSGA.class);
		List<Double> hypervolumes = TestRuns.finalHypervolumes(results);
		assertEquals(2, hypervolumes.size());
		assertTrue(hypervolumes.get(0) > 0);
		assertTrue(results.contains("ObjectiveValues"));
		assertTrue(Files.exists(Paths.get("Log_H4_C10.log")));
	}
}
