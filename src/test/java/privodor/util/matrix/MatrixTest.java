package privodor.util.matrix;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MatrixTest {

	@Test
	public void expectedVisitsOfAChain() {
		// Component 0 calls component 1 with probability 0.5; both start with 0.5. The visits
		// (I - P^T)^-1 Q0 are 0.5 and 0.75, as the evaluators compute them.
		Matrix P = new Matrix(new double[][] {{0, 0.5}, {0, 0}});
		Matrix Q0 = new Matrix(2, 1, 0.5);
		Matrix V = Matrix.identity(2, 2).minus(P.transpose()).inverse().times(Q0);
		assertArrayEquals(new double[] {0.5, 0.75}, V.getColumnPackedCopy(), 1e-12);
	}
}
