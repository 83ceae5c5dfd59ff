/*
 * Generates an instance of 3 hosts and 8 components, saves it as XML and loads it back. It checks
 * the counts, that total host memory exceeds total component memory, and that each component may
 * use at least two hosts. It also checks that network properties exist between distinct hosts only
 * and that the call graph among components has no cycle.
 */
package privodor.problem.generators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.util.io.ProblemXMLParser;

public class embeddedSystemTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void generatedInstanceSavesLoadsAndIsSolvable() throws Exception {
		File file = new File(folder.getRoot(), "H3_C8.xml");
		assertTrue(ProblemXMLParser.saveProblem(embeddedSystem.instance().generateInstance(3, 8, 2, 2), file.getPath()));
		EmbeddedSystemProblem problem = ProblemXMLParser.loadProblem(file.getPath(), EmbeddedSystemProblem.class);
		assertEquals(3, problem.getECUCount());
		assertEquals(8, problem.getComponentCount());

		int hostMem = 0, compMem = 0;
		for (Host host : problem.getECUs())
			hostMem += host.getIntProperty("Mem");
		for (Component comp : problem.getComponents()) {
			compMem += comp.getIntProperty("Mem");
			assertTrue(comp.getCanUseHostListLength() >= 2);
			assertEquals(2, comp.getDoubleListProperty("InitializeProbability").size());
		}
		// Total host memory must be strictly greater than the total that the components need.
		assertTrue(hostMem > compMem);

		// No network link from a host to itself, and one for each ordered pair of distinct hosts.
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				if (i == j)
					assertNull(problem.getNetworkProperties(i, j));
				else
					assertNotNull(problem.getNetworkProperties(i, j));

		// the chain ends: taking away components that call no remaining one empties the set
		List<Integer> left = new ArrayList<Integer>();
		for (int i = 0; i < 8; i++)
			left.add(i);
		// Each pass removes every component that calls none still left; a pass removing nothing
		// ends the loop. A cycle such as 0 calling 1 and 1 calling 0 is never removed, and a
		// component that calls itself is never removed either.
		for (boolean removed = true; removed;) {
			removed = false;
			// The outer loop runs over a copy, while the inner loop has finished with left before
			// any removal.
			for (Integer i : new ArrayList<Integer>(left)) {
				boolean calls = false;
				for (Integer j : left)
					calls |= problem.areInteracting(i, j);
				if (!calls)
					removed = left.remove(i);
			}
		}
		assertTrue(left.isEmpty());
	}
}
