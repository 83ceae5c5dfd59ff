/*
 * Builds a 1 by 3 row-compressed matrix through SuperMatrix's inner class RowCompressed, then
 * captures System.out while checkMatrix runs and requires it to print nothing. The original stream
 * is restored in finally so that a failure cannot leave output redirected.
 */
package privodor.util.statistics.timeseries.ARIMA;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SuperMatrixTest {

	@Test
	public void checkMatrixPassesAValidRowCompressedMatrixWithMoreColumnsThanRows() {
		// [0 1 2]: column indices 1 and 2, row pointers 0 and 2
		SuperMatrix a = new SuperMatrix(1, 3, new double[0], 1, SuperMatrix.GENERAL_MATRIX)
				.new RowCompressed(1, 3, 2, new double[] {1, 2}, new int[] {1, 2}, new int[] {0, 2},
						SuperMatrix.GENERAL_MATRIX);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush pushes each print into the buffer before it is read.
		System.setOut(new PrintStream(out, true));
		try {
			SuperMatrix.checkMatrix(a);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("", out.toString());
	}
}
