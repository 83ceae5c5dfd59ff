package privodor.problem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import privodor.conf.Conf;
import privodor.problem.deployment.Deployment;
import privodor.problem.deployment.algorithm.nsga.ECUBasedDepEAOperators;
import privodor.problem.deployment.solution.ECUBasedDeployment;
import privodor.util.PropertyMap;
import privodor.util.io.ProblemXMLParser;

public class EmbeddedSystemProblemTest {

	private static final String SMALL = "src/test/resources/privodor/problem/small.xml";
	private static final String ANNEALING = "src/test/resources/privodor/problem/deployment/annealing.xml";

	private static Deployment load(String file) {
		return (Deployment) ProblemXMLParser.loadProblem(new File(System.getProperty("basedir", "../.."), file).getPath(), Deployment.class);
	}

	private static ECUBasedDeployment deploy(Deployment problem, int... hosts) {
		ECUBasedDeployment dep = new ECUBasedDeployment(problem.getECUCount(), problem.getComponentCount());
		for (int c = 0; c < hosts.length; c++) {
			dep.assignComponent(problem.getComponent(c), hosts[c]);
		}
		return dep;
	}

	@Test
	public void relationsComeFromLocalisationAndCoLocalisationLists() {
		Deployment problem = load(SMALL);
		Component c0 = problem.getComponent(0), c1 = problem.getComponent(1), c2 = problem.getComponent(2);
		assertEquals(Arrays.asList(problem.getECU(0)), c2.getCanUseHosts());
		assertEquals(Arrays.asList(c1), c0.getMustColocateWith());
		assertEquals(Arrays.asList(c0), c1.getMustColocateWith());
		assertFalse(c0.canColocateWith(c2));
		assertFalse(c2.canColocateWith(c0));
		assertEquals(c2, problem.getCompsSortedByPossibleAssignments().get(0));
	}

	@Test
	public void constraintsRejectMemoryOverloadAndForbiddenHost() {
		Deployment problem = load(SMALL);
		assertTrue(problem.validate(deploy(problem, 1, 1, 0)));
		// 60 + 50 on host 0 exceeds its memory of 100
		assertFalse(problem.validate(deploy(problem, 0, 1, 0)));
		// component 2 may not use host 1
		assertFalse(problem.validate(deploy(problem, 0, 0, 1)));
	}

	/** under CONSTRAIN_DOMINANCE, of two infeasible solutions the one with more violations is dominated */
	@Test
	public void fewerViolationsWinBetweenInfeasibleSolutions() {
		Deployment problem = load(SMALL);
		ECUBasedDeployment fewer = deploy(problem, 0, 1, 0), more = deploy(problem, 0, 0, 0);
		fewer.setConstraintViolation(problem);
		more.setConstraintViolation(problem);
		// 110 against 140 on host 0, whose memory is 100
		assertTrue(fewer.getConstraintViolation() < more.getConstraintViolation());
		assertTrue(more.isConstrainDominated(fewer));
		assertFalse(fewer.isConstrainDominated(more));
	}

	/** repair moves a must-colocate pair off an overloaded host together */
	@Test
	public void repairMovesAColocatedPairTogether() throws Exception {
		Deployment problem = load(SMALL);
		ECUBasedDeployment dep = deploy(problem, 0, 0, 0);
		// 60 + 30 + 50 on host 0, which has 100; component 2 may only use host 0
		dep.attemptRepair(problem);
		assertEquals(Arrays.asList(problem.getComponent(2)), dep.getComponentListForHost(0, problem));
		assertEquals(2, dep.getComponentListForHost(1, problem).size());
	}

	/** after a move, repair tries the host's components again from the first one */
	@Test
	public void repairTriesTheFirstComponentAfterAMove() throws Exception {
		Deployment problem = load(ANNEALING);
		for (int c : new int[] { 0, 1, 3 })
			problem.getComponent(c).getPropertyMap().put("Mem", 60);
		// 180 on host 0, which has 100: component 1 moves, then component 3 must, as component 0 may only use host 0
		ECUBasedDeployment dep = new ECUBasedDeployment(problem.getECUCount(), problem.getComponentCount());
		for (int c : new int[] { 1, 3, 0 })
			dep.assignComponent(problem.getComponent(c), 0);
		dep.assignComponent(problem.getComponent(2), 1);
		dep.attemptRepair(problem);
		assertEquals(Arrays.asList(problem.getComponent(0)), dep.getComponentListForHost(0, problem));
		assertTrue(problem.validate(dep));
	}

	/** repair ends the host scan of a component with fewer allowed hosts than the overloaded host's index */
	@Test(timeout = 10000)
	public void repairEndsTheScanOfAComponentWithFewHosts() throws Exception {
		Deployment problem = load(ANNEALING);
		for (int h : new int[] { 1, 2 })
			problem.getECU(h).getPropertyMap().put("Mem", 10);
		// 20 on host 2, which has 10: component 2 may use hosts 1 (full) and 2 only, so component 3 moves to host 0
		ECUBasedDeployment dep = deploy(problem, 0, 1, 2, 2);
		dep.attemptRepair(problem);
		assertEquals(Arrays.asList(problem.getComponent(0), problem.getComponent(3)), dep.getComponentListForHost(0, problem));
	}

	/** a deployment read from a string of more hosts than it was made with can be repaired */
	@Test
	public void repairAfterReadingMoreHosts() throws Exception {
		Deployment problem = load(SMALL);
		ECUBasedDeployment dep = new ECUBasedDeployment(0, 0);
		dep.initializeFromString(deploy(problem, 0, 0, 0).getSerializedString(), problem);
		dep.attemptRepair(problem);
		assertTrue(problem.validate(dep));
	}

	/** a swap whose first host holds a component that the second may not take draws another pair */
	@Test
	public void swapsDrawAgainAfterAForbiddenHost() throws Exception {
		List<Host> hosts = new ArrayList<Host>();
		List<List<PropertyMap>> unlinked = new ArrayList<List<PropertyMap>>();
		for (int h = 0; h < 4; h++) {
			hosts.add(new Host("ECU" + h, h, new PropertyMap()));
			unlinked.add(Arrays.asList(new PropertyMap[4]));
		}
		Component comp = new Component("component0", 0, new PropertyMap());
		Deployment problem = new Deployment(hosts, Arrays.asList(comp), unlinked, Arrays.asList(Arrays.asList(new PropertyMap[1])));
		comp.getCanUseHosts().remove(hosts.get(1));
		ECUBasedDeployment dep = new ECUBasedDeployment(4, 1);
		dep.assignComponent(comp, 0);
		ECUBasedDepEAOperators operators = new ECUBasedDepEAOperators();
		Conf.instance().random.setSeed(1);
		// component 0, on host 0, may use any host but 1: a draw of host 1 for host 0 is followed by another draw
		for (int i = 0; i < 100; i++) {
			operators.swapMutation(dep, problem);
			operators.swapMutatation(dep, problem, 0);
		}
	}
}
