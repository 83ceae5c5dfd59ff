package privodor.util.statistics.timeseries.ARIMA;

/**
 * Matrix routines for rapid programming.
 *
 * <p/>
 * Elements are referenced by A[i][j] where i is the row number and j is the column number
 * Matricies are D[M][N] with M being the number of rows and N being the number of columns
 * Vectors are just 1-dimensional arrays X[N]
 *
 * <p/>
 * Vector * Matrix operations require that the Vector dimension == Matrix M. The operation returned will be a vector of dimension N
 *
 */
public class Matrix {

    private Matrix() {
    }

    /**
     * Checks if Matrix are i*j using 2D Array
     */
    public static void checkMatrix(double[][] A) {
        // Only compares each row's length with row 0, and on a mismatch only prints; the caller
        // continues. An empty outer array passes, but callers then fail on A[0].
        for (int i = 1; i < A.length; i++) {
            if (A[i].length != A[0].length) System.out.println("Matrix.Rows");
        }
    }

    /**
     * Checks if Matrix are i*j using 2D Array
     */
    private static void checkMatrix(int[][] A) {
        for (int i = 1; i < A.length; i++) {
            if (A[i].length != A[0].length) System.out.println("Matrix.Rows");
        }
    }

    /**
     * Checks if Matrix are i*j using 2D Array
     */
    public static void CheckMatrix(double[][] A) {
        for (int i = 1; i < A.length; i++) {
            if (A[i].length != A[0].length) System.out.println("Matrix.Rows");
        }
    }

    /**
     * Checks if Matrix are i*j and i=j using 2D Array
     */
    public static void checkSquareMatrix(double[][] A) {

        // A zero-row array throws ArrayIndexOutOfBoundsException at A[0].
        if (A.length != A[0].length) System.out.println("Matrix.NotSquare");

        for (int i = 1; i < A.length; i++) {
            if (A[i].length != A[0].length) System.out.println("Matrix.NotSquare");
        }
    }

    /**
     * Checks if Matrix are i*j and i=j using 2D Array
     */
    public static void CheckSquareMatrix(double[][] A) {

        if (A.length != A[0].length) System.out.println("Matrix.NotSquare");

        for (int i = 1; i < A.length; i++) {
            if (A[i].length != A[0].length) System.out.println("Matrix.NotSquare");
        }
    }

    /**
     * Transpose matrix
     */
    public static double[][] transpose(double[][] A) {
        checkMatrix(A);
        int m = A.length;
        int n = A[0].length;
        double[][] At = new double[n][m];

        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                At[i][j] = A[j][i];
            }
        }
        return At;
    }

    /**
     * Transpose matrix
     */
    private static int[][] transpose(int[][] A) {
        checkMatrix(A);
        int m = A.length;
        int n = A[0].length;
        int[][] At = new int[n][m];

        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                At[i][j] = A[j][i];
            }
        }

        return At;
    }

    /**
     * Standard Multiplication of vector v1 and matix A (v2 = v1 * A)
     */
    public static double[] multiply(double[] v1, double[][] A) {
        checkMatrix(A);

        int m = A.length;
        int n = A[0].length;

        if (v1.length != m) System.out.println("Matrix.InconsistentVM");

        double[] v2 = new double[n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                // v1 acts as a row vector: element i is the dot product of v1 with column i of A,
                // so v1.length must equal the row count.
                v2[i] = v2[i] + v1[j] * A[j][i];
            }
        }

        return v2;
    }

    /**
     * Standard Multiplication of matix A and vector v1 (v2 = A * v1)
     */
    public static double[] multiply(double[][] A, double[] v1) {
        checkMatrix(A);

        int m = A.length;
        int n = A[0].length;

        if (v1.length != n) System.out.println("Matrix.InconsistentMV");

        double[] v2 = new double[m];
        for (int i = 0; i < m; i++) // row of A / element of v2
            for (int j = 0; j < n; j++) // column of A / element of v1
                v2[i] = v2[i] + A[i][j] * v1[j];

        return v2;
    }

    /**
     * Standard Multiplication of matix A and matrix B (C = A * B)
     */
    public static double[][] multiply(double[][] A, double[][] B) {
        // Cache-blocked product in 32-wide tiles, unrolled so each inner step updates a 2x2 group
        // of C cells. Loop indices run from 1, so every array access subtracts 1.
        final byte Blocki = 32, Blockj = Blocki;
        final byte Blockk = 32;
        // Holds the current tile of A transposed, indexed [k offset][i offset]. It is allocated
        // once and overwritten for every (k, i) tile.
        double[][] BlockA = new double[Blockk][Blocki];
        checkMatrix(A);
        checkMatrix(B);

        if (A[0].length != B.length) System.out.println("Matrix.InconsistentMM");

        final int m = A.length;
        final int n = B[0].length;
        final int p = B.length;

        // Initialize result matrix
        double[][] C = new double[m][n];

        // Loop over blocks of rows and columns of A and B.
        for (int k = 1; k <= p; k += Blockk) {
            // Depth of this k tile; the last one may be shorter. For p = 70 the tiles start at 1,
            // 33 and 65 with widths 32, 32 and 6.
            final int kb = (k + Blockk <= p + 1 ? Blockk : p + 1 - k);
            for (int i = 1; i <= m; i += Blocki) {
                final byte u = 2;
                final int ib = (i + Blocki <= m + 1 ? Blocki : m + 1 - i);
                // Largest even count not above ib, so the unrolled pair loop never reads past the
                // tile. For example, ib = 5 gives i0 = 4 and one leftover row.
                final int i0 = u * (ib / u);
                // Put a block of A in BlockA and in Block order.
                for (int ii = k; ii <= k + kb - 1; ii++)
                    for (int ik = i; ik <= i + ib - 1; ik++)
                        BlockA[ii - k][ik - i] = A[ik - 1][ii - 1];
                // We processs u * u elements at a time in the inner loops.
                for (int j = 1; j <= n; j += Blockj) {
                    final byte v = 2;
                    final int jb = (j + Blockj <= n + 1 ? Blockj : n + 1 - j);
                    final int j0 = v * (jb / v);
                    for (int jj = j; jj <= j + j0 - 1; jj += v)
                        for (int ij = i; ij <= i + i0 - 1; ij += u) {
                            double c00 = 0.0, c10 = 0.0, c01 = 0.0, c11 = 0.0;
                            for (int ik = k; ik <= k + kb - 1; ik++) {
                                double a0 = BlockA[ik - k][ij - i];
                                double a1 = BlockA[ik - k][ij - i + 1];
                                double b0 = B[ik - 1][jj - 1];
                                double b1 = B[ik - 1][jj + 1 - 1];
                                c00 = c00 + a0 * b0;
                                c10 = c10 + a1 * b0;
                                c01 = c01 + a0 * b1;
                                c11 = c11 + a1 * b1;
                            }
                            // Accumulate rather than assign: each k tile adds only its partial sum
                            // into C, which starts at zero.
                            C[ij - 1][jj - 1] = C[ij - 1][jj - 1] + c00;
                            C[ij + 1 - 1][jj - 1] = C[ij + 1 - 1][jj - 1] + c10;
                            C[ij - 1][jj + 1 - 1] = C[ij - 1][jj + 1 - 1] + c01;
                            C[ij + 1 - 1][jj + 1 - 1] = C[ij + 1 - 1][jj + 1 - 1] + c11;
                        }
                    // Cleanup now.
                    if (i0 < ib) {
                        // Leftover odd row of the tile against the paired columns.
                        for (int ii = i + i0; ii <= i + ib - 1; ii++)
                            for (int jj = j; jj <= j + j0 - 1; jj += v) {
                                double d0 = 0.0, d1 = 0.0;
                                for (int ik = k; ik <= k + kb - 1; ik++) {
                                    double a0 = BlockA[ik - k][ii - i];
                                    d0 = d0 + a0 * B[ik - 1][jj - 1];
                                    d1 = d1 + a0 * B[ik - 1][jj + 1 - 1];
                                }
                                C[ii - 1][jj - 1] = C[ii - 1][jj - 1] + d0;
                                C[ii - 1][jj + 1 - 1] = C[ii - 1][jj + 1 - 1] + d1;
                            }
                    }
                    // j - cleanup
                    if (j0 < jb)
                        for (int jj = j + j0; jj <= j + jb - 1; jj++)
                            for (int ij = i; ij <= i + i0 - 1; ij += u) {
                                // Paired rows against the leftover odd column.
                                double d0 = 0.0, d1 = 0.0;
                                for (int ik = k; ik <= k + kb - 1; ik++) {
                                    double b0 = B[ik - 1][jj - 1];
                                    d0 = d0 + BlockA[ik - k][ij - i] * b0;
                                    d1 = d1 + BlockA[ik - k][ij - i + 1] * b0;
                                }
                                C[ij - 1][jj - 1] = C[ij - 1][jj - 1] + d0;
                                C[ij + 1 - 1][jj - 1] = C[ij + 1 - 1][jj - 1] + d1;
                            }
                    if (i0 < ib) {
                        // The single cell where both the row and the column are leftovers; without
                        // it the bottom-right element of an odd-by-odd tile would stay zero.
                        for (int ii = i + i0; ii <= i + ib - 1; ii++)
                            for (int jj = j + j0; jj <= j + jb - 1; jj++) {
                                double d = 0.0;
                                for (int ik = k; ik <= k + kb - 1; ik++) {
                                    double a0 = BlockA[ik - k][ii - i];
                                    double b0 = B[ik - 1][jj - 1];
                                    d = d + a0 * b0;
                                }
                                C[ii - 1][jj - 1] = C[ii - 1][jj - 1] + d;
                            }
                    } // i - cleanup
                }
            }
        }
        return C;
    }

    /**
     * Multi-Threaded Matrix Multiplication
     * <p/>
     * <p/>
     * Compute the multiplication A * B with the specified number of threads.
     *
     * @param numThreads number of threads to be used
     */
    public static double[][] multiply(double[][] A, double[][] B, int numThreads) {
        // matrix sizes
        checkMatrix(A);
        checkMatrix(B);

        if (A[0].length != B.length) System.out.println("Matrix.InconsistentMM");

        // Fewer than one thread is treated as one.
        if (numThreads < 1) numThreads = 1;

        // product
        double[][] C = new double[A.length][B[0].length];

        // transpose B for efficiency
        double[][] BT = transpose(B);

        class MultiplyThread implements Runnable {
            private int id;             // ID of this thread
            private int nThreads;       // total number of threads

            private double[][] A, BT, C;

            /**
             * Constructor
             */
            public MultiplyThread(double[][] A, double[][] BT, double C[][], int id, int nThreads) {
                this.A = A;
                this.BT = BT;
                this.C = C;
                this.id = id;
                this.nThreads = nThreads;
            } // constructor(double[][], double[][], double[][], int, int)

            /**
             * Actual multiplication
             */
            public void run() {
                // matrix size
                int m = A.length;
                int p = C[0].length;
                int n = A[0].length;

                // get starting and ending array indices for computation
                double mult = (double) (m * p) / (double) nThreads;
                int start = 0, end = 0;
                for (int l = 0; l < nThreads; l++) {
                    // Rounded cumulative boundary over the m*p cells of C in row-major order. For
                    // 12 cells and 5 threads, mult is 2.4 and the cuts are 2, 5, 7, 10 and 12, so
                    // thread 1 gets cells 2 to 4. The last cut always equals m*p.
                    int cut = (int) (mult * (l + 1) + 0.5);
                    if (l != id) start = cut;
                    else {
                        end = cut;
                        break;
                    } // cut = end index for this thread
                }

                // length of assigned computation
                int L = end - start;
                // When there are more threads than cells, some ranges come out empty.
                if (L == 0) return;

                // starting and ending refer to 1-D arrays, so
                // get indices for C[][] too
                end--; // end not included

                // Convert flat indices to row and column of C. With p = 4, cells 2 to 4 run from
                // row 0, column 2 to row 1, column 0.
                int startA = start / p;
                int startBT = start - startA * p;
                int endA = end / p;
                int endBT = end - endA * p;

                // block I/O for efficiency
                int block = 32;

                // multiply matrices
                for (int i = startA; i <= endA; i += block) {
                    int istop = (i + block < endA + 1 ? i + block : endA + 1);
                    for (int j = 0; j < p; j += block) {
                        int jstop = (j + block < p ? j + block : p);
                        for (int k = i; k < istop; k++) {
                            for (int l = j; l < jstop; l++) {
                                // Skip the part of the first row before this thread's range and
                                // stop past it in the last row; rows strictly between are done in
                                // full.
                                if (k == startA && l < startBT)
                                    continue;
                                if (k == endA && l > endBT)
                                    break;
                                // Each cell is the dot product of a row of A and a row of BT, so
                                // both arrays are read along contiguous rows.
                                double[] ak = A[k];
                                double[] bl = BT[l];
                                double s = 0.0;
                                for (int t = 0; t < n; t++)
                                    s += ak[t] * bl[t];
                                // Ranges are disjoint, so threads write different cells of the
                                // shared C without locking; the join below makes these writes
                                // visible to the caller.
                                C[k][l] = s;
                            }
                        }
                    }
                }
            } // run()
        } // class MultiplyThread

        MultiplyThread[] threads = new MultiplyThread[numThreads];
        Thread[] threaded = new Thread[numThreads];

        // create threads and start execution
        for (int i = 0; i < numThreads; i++) {
            threads[i] = new MultiplyThread(A, BT, C, i, numThreads);
            threaded[i] = new Thread(threads[i]);
            threaded[i].start();
        }

        // wait for threads to finish
        for (int i = 0; i < numThreads; i++)
            try {
                threaded[i].join();
            }
            catch (Exception e) {
            }

        return C;
    }

    /**
     * Standard Addition of matix A and matrix B (C = A + B)
     */
    public static double[][] add(double[][] A, double[][] B) {
        checkMatrix(A);
        int m1 = A.length;
        int n1 = A[0].length;
        checkMatrix(B);
        int m2 = B.length;
        int n2 = B[0].length;

        if (m1 != m2 || n1 != n2) {
            System.out.println("Matrix.Size");
        }

        double[][] C = new double[m1][n1];

        for (int i = 0; i < m1; i++) {
            for (int j = 0; j < n1; j++) {
                C[i][j] = A[i][j] + B[i][j];
            }
        }

        return C;
    }

    /**
     * Standard Subtraction of matix A and matrix B (C = A - B)
     */
    public static double[][] subtract(double[][] A, double[][] B) {

        checkMatrix(A);
        int m1 = A.length;
        int n1 = A[0].length;
        checkMatrix(B);
        int m2 = B.length;
        int n2 = B[0].length;

        if (m1 != m2 || n1 != n2) {
            System.out.println("Matrix.Size");
        }

        double[][] C = new double[m1][n1];

        for (int i = 0; i < m1; i++) {
            for (int j = 0; j < n1; j++) {
                C[i][j] = A[i][j] - B[i][j];
            }
        }

        return C;
    }

    /**
     * Calculate the 1 norm
     * Find maximum column sum
     */
    public static double oneNorm(double[][] A) {
        checkMatrix(A);
        int m = A.length;
        int n = A[0].length;

        double f = 0;
        double s;

        for (int j = 0; j < n; j++) {
            s = 0;
            for (int i = 0; i < m; i++) {
                s += Math.abs(A[i][j]);
            }
            // A column sum that is NaN never compares greater, so it is skipped rather than
            // returned.
            if (s > f) {
                f = s;
            }
        }
        return f;
    }

    /**
     * Calculate the Frobenius norm  (sqrt tr transpose(A)*A)
     */
    public static double frobeniusNorm(double[][] A) {
        checkMatrix(A);
        double norm = 0;
        for (int i = 0; i < A.length; i++) {
            // Uses each row's own length, so ragged rows are summed in full.
            double[] x = A[i];
            for (int j = 0; j < x.length; j++) {
                double y = x[j];
                // Squares are summed unscaled, so entries above about 1e154 overflow to infinity.
                norm += y * y;
            }
        }
        return Math.sqrt(norm);
    }

    /**
     * Calculate the infinity norm
     * Find maximum row sum
     */
    public static double infinityNorm(double[][] A) {
        checkMatrix(A);
        int m = A.length;
        int n = A[0].length;

        double f = 0;
        double s;

        for (int i = 0; i < m; i++) {
            s = 0;
            for (int j = 0; j < n; j++) {
                s += Math.abs(A[i][j]);
            }
            // As with oneNorm, NaN row sums are never chosen.
            if (s > f) {
                f = s;
            }
        }
        return f;
    }

    /**
     * Check for symmetry [A=transpose(A)] - Supports only square matricies
     */
    public static boolean isSymmetric(double[][] A) {
        checkMatrix(A);
        int m = A.length;
        int n = A[0].length;

        if (m != n) {
            return false;
        }

        // Compares the strict lower triangle with the upper one by exact equality, so any rounding
        // difference gives false.
        for (int i = 1; i < m; i++) {
            for (int j = 0; j < i; j++) {
                if (A[i][j] != A[j][i]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Invert a lower triangular matrix.
     *
     * @return the inverse of the input matrix
     */
    public static double[][] inverseLowerTriangular(double[][] A) {
        checkSquareMatrix(A);

        double eps = 2.225073858507201E-308;

        int limit = A.length;
        double[][] inv = new double[A.length][A.length];

        // transpose this lower triangular into row dominant upper
        for (int j = 0; j < limit; j++) {
            // Only the lower triangle of A is read; it is stored transposed as an upper triangle
            // held by rows.
            for (int i = j; i < limit; i++) {
                inv[j][i] = A[i][j];
            }
        }

        for (int k = 0; k < limit; k++) {

            // Pivots are taken bottom-up, from the last row to the first.
            int k1 = (limit - k) - 1;

            if (Math.abs(inv[k1][k1]) <= eps) {
                System.out.println("SingularMatrixException.Message");
            }

            inv[k1][k1] = 1.0 / inv[k1][k1];

            double factor = -inv[k1][k1];
            if (k1 != limit - 1) {
                // j ends at k1 + k, which equals limit - 1, so the whole row right of the pivot is
                // scaled.
                for (int j = k1 + 1; j <= k1 + k; j++) {
                    inv[k1][j] = factor * inv[k1][j];
                }
            }
            if (k1 > 0) {
                for (int i = 0; i < k1; i++) {
                    factor = inv[i][k1];
                    inv[i][k1] = 0.0;
                    // Eliminate column k1 from each row above, using the already inverted part of
                    // row k1.
                    for (int j = k1; j < k1 + k + 1; j++) {
                        inv[i][j] = inv[i][j] + factor * inv[k1][j];
                    }
                }
            }
        }

        // transpose row dominant upper into lower triangular
        for (int j = 0; j < limit; j++) {
            for (int i = 0; i < limit; i++) {
                if (i >= j) {
                    // Ascending j matters: row j of the working upper form is read here before a
                    // later pass over column i zeroes it.
                    inv[i][j] = inv[j][i];
                } else {
                    inv[i][j] = 0.0;
                }
            }
        }

        return inv;
    }

    /**
     * Invert a upper triangular matrix.
     *
     * @return the inverse of the input matrix
     */
    public static double[][] inverseUpperTriangular(double[][] A) {
        checkSquareMatrix(A);

        int limit = A.length;
        double[][] inv = new double[A.length][A.length];

        double eps = 2.225073858507201E-308;

        // transpose this upper triangular into row dominant upper
        for (int j = 0; j < limit; j++) {
            // Only the upper triangle of A is read; it is stored transposed as a lower triangle.
            for (int i = j; i < limit; i++) {
                inv[i][j] = A[j][i];
            }
        }

        for (int k = 0; k < limit; k++) {

            // Pivots are taken top-down here, mirroring the lower triangular case.
            if (Math.abs(inv[k][k]) <= eps) {
                System.out.println("SingularMatrixException.Message");
            }
            inv[k][k] = 1.0 / inv[k][k];

            double factor = -inv[k][k];

            if (k > 0) {

                for (int i = 0; i < k; i++) {
                    // Scales the part of row k left of the pivot, which is already inverted.
                    inv[k][i] = factor * inv[k][i];
                }
            }
            if (limit > k) {
                // Eliminate column k from every row below it.
                for (int i = k + 1; i < limit; i++) {
                    factor = inv[i][k];
                    inv[i][k] = 0.0;
                    for (int j = 0; j < k + 1; j++) {
                        inv[i][j] = inv[i][j] + factor * inv[k][j];
                    }
                }
            }
        }

        // transpose row dominant upper into upper triangular
        for (int j = 0; j < limit; j++) {
            for (int i = 0; i < limit; i++) {
                if (i >= j) {
                    // Ascending j matters: column j below the diagonal is copied up here before a
                    // later pass zeroes it.
                    inv[j][i] = inv[i][j];
                } else {
                    inv[j][i] = 0.0;
                }
            }
        }
        return inv;
    }

}
