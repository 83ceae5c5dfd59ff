package privodor.algorithm.performance;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HypervolumeCalculatorTest {

	@Test
	public void unionOfBoxesFromTheOrigin() {
		// Boxes of 1 and 2*0.5*0.5 overlapping in 1*0.5*0.5; the third point is dominated and the
		// fourth has an empty box. The fifth row lies beyond noPoints.
		double[][] front = {{1, 1, 1}, {2, 0.5, 0.5}, {0.5, 0.5, 0.5}, {5, 5, 0}, {9, 9, 9}};
		assertEquals(1.25, new HypervolumeCalculator().calculateHypervolume(front, 4, 3), 1e-12);
	}

	@Test
	public void emptyFrontHasNoVolume() {
		assertEquals(0.0, new HypervolumeCalculator().calculateHypervolume(new double[0][3], 0, 3), 0.0);
	}
}
