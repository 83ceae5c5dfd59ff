/*
 * Builds a problem of two hosts and three components in code and checks OriginalDeploymentSolution
 * against it. A randomly built solution must land on the one allocation that the rules allow.
 * Serialisation must keep an unassigned component, and repair of an all-on-host-0 deployment must
 * reach that same allocation.
 */
package privodor.problem.deployment.solution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import privodor.problem.Component;
import privodor.problem.Host;
import privodor.problem.deployment.Deployment;
import privodor.util.PropertyMap;

public class OriginalDeploymentSolutionTest {

	/** 2 hosts, 3 components: 0 and 1 must share a host, 0 and 2 must not, 2 only fits host 0 */
	private static Deployment small() {
		// Each host's LocalisationList has one entry per component; ECU1's 0 in the third place
		// keeps component 2 off it.
		List<Host> hosts = Arrays.asList(new Host("ECU0", 0, properties(100, "LocalisationList", 1, 1, 1)),
				new Host("ECU1", 1, properties(120, "LocalisationList", 1, 1, 0)));
		// CoLocalisationList has 1 for must share, -1 for must not, and 0 for no rule, including a
		// component's own entry.
		List<Component> comps = Arrays.asList(new Component("component0", 0, properties(60, "CoLocalisationList", 0, 1, -1)),
				new Component("component1", 1, properties(30, "CoLocalisationList", 1, 0, 0)),
				new Component("component2", 2, properties(50, "CoLocalisationList", -1, 0, 0)));
		return new Deployment(hosts, comps, unlinked(2), unlinked(3));
	}

	private static PropertyMap properties(int mem, String list, Integer... values) {
		PropertyMap properties = new PropertyMap();
		properties.put("Mem", mem);
		properties.put(list, Arrays.asList(values));
		return properties;
	}

	private static List<List<PropertyMap>> unlinked(int n) {
		List<List<PropertyMap>> matrix = new ArrayList<List<PropertyMap>>();
		for (int i = 0; i < n; i++)
			matrix.add(Arrays.asList(new PropertyMap[n]));
		return matrix;
	}

	private static int[] hosts(OriginalDeploymentSolution dep) {
		int[] hosts = new int[3];
		for (int c = 0; c < 3; c++)
			hosts[c] = dep.getHostIndex(c);
		return hosts;
	}

	@Test
	public void randomAllocationKeepsTheRulesAndSurvivesSerialisation() {
		Deployment problem = small();
		OriginalDeploymentSolution dep = new OriginalDeploymentSolution(problem);
		// the only allocation the localisation and colocation rules leave
		assertArrayEquals(new int[] {1, 1, 0}, hosts(dep));

		// -1 marks component 2 as not assigned to any host.
		dep.set(2, -1);
		String serialised = dep.getSerializedString();
		// Host count, component count, then the host of each component, every value followed by a
		// comma.
		assertEquals("2,3,1,1,-1,", serialised);
		OriginalDeploymentSolution parsed = new OriginalDeploymentSolution(0, 0);
		parsed.initializeFromString(serialised, problem);
		assertTrue(parsed.isSameAs(dep));
		// The parsed solution must still place components 0 and 1 on host 1.
		assertEquals(2, parsed.getComponentListForHost(1, problem).size());
	}

	@Test
	public void repairMovesAColocatedPairOffAnOverloadedHost() throws Exception {
		Deployment problem = small();
		OriginalDeploymentSolution dep = new OriginalDeploymentSolution(2, 3);
		for (int c = 0; c < 3; c++)
			dep.set(c, 0);
		// 60 + 30 + 50 on host 0, which has 100
		dep.attemptRepair(problem);
		// 140 exceeds host 0's 100. The pair needs 90, which fits host 1's 120, and component 2
		// stays on the only host it may use.
		assertArrayEquals(new int[] {1, 1, 0}, hosts(dep));
		assertTrue(problem.validate(dep));
	}
}
