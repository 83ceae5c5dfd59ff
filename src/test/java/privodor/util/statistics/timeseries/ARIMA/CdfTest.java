/*
 * Checks Cdf's normal, Student t, F and chi-square functions against standard table values, and
 * checks that each inverse undoes its distribution.
 */
package privodor.util.statistics.timeseries.ARIMA;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CdfTest {

	@Test
	public void matchesTableValues() {
		assertEquals(0.975, Cdf.normal(1.959964), 1e-6);
		assertEquals(1.959964, Cdf.inverseNormal(0.975), 1e-6);
		assertEquals(2.228139, Cdf.inverseStudentsT(0.975, 10), 1e-6);
		assertEquals(0.025, Cdf.complementaryStudentsT(2.228139, 10), 1e-7);
		// upper tails keep their precision far out
		assertEquals(1e-10, Cdf.complementaryF(Cdf.inverseF(1 - 1e-10, 3, 20), 3, 20) , 1e-13);
		assertEquals(3.098391, Cdf.inverseF(0.95, 3, 20), 1e-6);
		assertEquals(0.05, Cdf.complementaryF(3.098391, 3, 20), 1e-7);
		assertEquals(3.841459, Cdf.inverseChi(0.95, 1), 1e-6);
	}
}
