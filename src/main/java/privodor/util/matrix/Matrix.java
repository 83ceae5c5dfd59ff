package privodor.util.matrix;

/**
 * Dense matrix; Jama does the work. The operations used by the project return this class, and
 * reInit and a readable toString are added.
 */
public class Matrix extends Jama.Matrix {
	private static final long serialVersionUID = 1L;

	public Matrix(int m, int n) {
		super(m, n);
	}

	public Matrix(int m, int n, double dFill) {
		super(m, n, dFill);
	}

	/** Uses the array itself, not a copy. */
	public Matrix(double[][] a) {
		super(a);
	}

	public static Matrix identity(int m, int n) {
		return new Matrix(Jama.Matrix.identity(m, n).getArray());
	}

	@Override
	public Matrix copy() {
		return new Matrix(getArrayCopy());
	}

	@Override
	public Matrix transpose() {
		return new Matrix(super.transpose().getArray());
	}

	@Override
	public Matrix minus(Jama.Matrix B) {
		return new Matrix(super.minus(B).getArray());
	}

	@Override
	public Matrix times(Jama.Matrix B) {
		return new Matrix(super.times(B).getArray());
	}

	/** Throws RuntimeException("Matrix is singular.") for a singular matrix. */
	@Override
	public Matrix inverse() {
		return new Matrix(super.inverse().getArray());
	}

	/** Sets every cell to dVal. */
	public void reInit(double dVal) {
		for (double[] adRow : getArray())
			java.util.Arrays.fill(adRow, dVal);
	}

	/** One line per row, cells separated by tabs. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (double[] adRow : getArray()) {
			for (int j = 0; j < adRow.length; j++)
				sb.append(j == 0 ? "" : "\t").append(adRow[j]);
			sb.append(System.getProperty("line.separator"));
		}
		return sb.toString();
	}
}
