/*
 * Checks that ZeroPolynomial finds both roots of 1 - 0.5z - 0.3z^2, with coefficients given in
 * ascending powers. The moduli, about 1.17 and 2.84, are sorted first, so the order in which the
 * roots come back does not matter.
 */
package privodor.util.statistics.timeseries.ARIMA;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ZeroPolynomialTest {

	@Test
	public void findsTheRootsOfTheAR2Polynomial() throws Exception {
		// 1 - 0.5 z - 0.3 z^2 has the roots (-0.5 -+ sqrt(1.45)) / 0.6
		Complex[] roots = new ZeroPolynomial().computeRoots(new double[] {1, -0.5, -0.3});
		double[] moduli = {Complex.abs(roots[0]), Complex.abs(roots[1])};
		Arrays.sort(moduli);
		assertEquals((Math.sqrt(1.45) - 0.5) / 0.6, moduli[0], 1e-9);
		assertEquals((Math.sqrt(1.45) + 0.5) / 0.6, moduli[1], 1e-9);
	}
}
