/*
 * Holds one sparse or dense matrix in one of five storage layouts, with nested subclasses that
 * give each layout its own accessor names over the shared fields. Each constructor fills only the
 * fields its layout uses, stamps the matching storage type and leaves the rest null or zero, so
 * callers must read a layout's arrays only after checking getStorageType. compRowToCompCol
 * rebuilds row-compressed arrays as a fresh column-compressed matrix. checkMatrix inspects a
 * matrix's sizes and, for the two compressed layouts, its pointer and index arrays, printing a
 * message key for each rule that fails.
 */
package privodor.util.statistics.timeseries.ARIMA;

public class SuperMatrix {
    /**
     * Storage-type codes stored in storageType. They reuse the same numbers as the matrix-type
     * codes below (1 is both ROW_COMPRESSED and GENERAL_MATRIX), so a code means something only
     * when read from the right field.
     */
    public static final int ROW_COMPRESSED = 1;
    public static final int COLUMN_COMPRESSED = 2;
    public static final int PERMUTED_COLUMN = 3;
    public static final int SUPERNODAL_COLUMN = 4;
    public static final int DENSE_MATRIX = 5;
    /**
     * Matrix-type codes stored in matrixType, running from 1 to 9; setMatrixType checks against
     * this range.
     */
    public static final int GENERAL_MATRIX = 1;
    public static final int LOWER_TRIANGULAR_UNIT_DIAGONAL = 2;
    public static final int UPPER_TRIANGULAR_UNIT_DIAGONAL = 3;
    public static final int LOWER_TRIANGULAR = 4;
    public static final int UPPER_TRIANGULAR = 5;
    public static final int SYMMETRIC_STORED_IN_LOWER = 6;
    public static final int SYMMETRIC_STORED_IN_UPPER = 7;
    public static final int HERMITIAN_STORED_IN_LOWER = 8;
    public static final int HERMITIAN_STORED_IN_UPPER = 9;
    private int storageType;
    private int matrixType = GENERAL_MATRIX;
    private int nrows;
    private int ncols;
    private int nNonzeros;
    /**
     * Nonzero entries for the sparse layouts, or every entry in column-major order for the dense
     * layout.
     */
    private double[] values;
    /**
     * Row indices, one per nonzero; shared by the column-compressed, permuted-column and
     * supernodal layouts.
     */
    private int[] rowIndex;
    private int[] colPtr;
    private int[] colIndex;
    private int[] rowPtr;
    /**
     * Supernodal-only fields: nsuper is read from col_to_sup[n], and the two colptr arrays give
     * where each column starts in values and in rowIndex.
     */
    private int nsuper;
    private int[] nzval_colptr;
    private int[] rowind_colptr;
    private int[] col_to_sup;
    private int[] sup_to_col;
    /**
     * Permuted-column only: where each column begins and ends in values, so columns need not be
     * stored in order.
     */
    private int[] colbeg;
    private int[] colend;
    /**
     * Leading dimension of the dense layout: the step in values between the starts of two
     * neighbouring columns.
     */
    private int lda;

    /**
     * Supernodal view; its methods are aliases for the base getters and setters. The constructor
     * reads col_to_sup[n], so col_to_sup needs at least n + 1 entries.
     */
    public static class SuperNodal
            extends SuperMatrix {
        public int[] getSupernodeMapping() {
            return this.getCol_To_Sup();
        }

        public int getNumberOfSupernodes() {
            return this.getNsuper();
        }

        public void setNumberOfSuperNodes(int nsuper) {
            this.setNsuper(nsuper);
        }

        public int[] getvaluesColumnPtr() {
            return this.getNzval_Colptr();
        }

        public int getvaluesColumnPtr(int i) {
            return this.getNzval_Colptr(i);
        }

        public int[] getRowIndexColumnPtr() {
            return this.getRowind_Colptr();
        }

        public int getRowIndexColumnPtr(int i) {
            return this.getRowind_Colptr(i);
        }

        public int[] getSupernodeMapToColumn() {
            return this.getSup_To_Col();
        }

        @Override
        public int getSup_To_Col(int i) {
            return super.getSup_To_Col(i);
        }

        public SuperNodal(int m, int n, int nnz, double[] vals, int[] nzval_colptr, int[] rowind, int[] rowind_colptr, int[] col_to_sup, int[] sup_to_col, int matrixType) {
            super(m, n, nnz, vals, nzval_colptr, rowind, rowind_colptr, col_to_sup, sup_to_col, matrixType);
        }
    }

    /**
     * Permuted-column view exposing the per-column begin and end arrays.
     */
    public static class PermutedColumn
            extends SuperMatrix {
        public int[] getBeginColumn() {
            return this.getColBeg();
        }

        public int[] getEndColumn() {
            return this.getColEnd();
        }

        public PermutedColumn(int m, int n, int nnz, double[] val, int[] rowind, int[] colbeg, int[] colend, int matrixType) {
            super(m, n, nnz, val, rowind, colbeg, colend, matrixType);
        }
    }

    /**
     * Dense column-major view; nNonzeros is left at zero for this layout.
     */
    public static class Dense
            extends SuperMatrix {
        /**
         * Copies a rows by cols block between arrays with their own leading dimensions; this
         * instance's own values are not touched.
         */
        public void copy(int rows, int cols, double[] x, int ldx, double[] y, int ldy) {
            SuperMatrix.dCopyDenseMatrix(rows, cols, x, ldx, y, ldy);
        }

        @Override
        public int getLda() {
            return super.getLda();
        }

        public Dense(int nrows, int ncols, double[] x, int lda, int matrixType) {
            super(nrows, ncols, x, lda, matrixType);
        }
    }

    /**
     * Not static, so it can only be created through an existing SuperMatrix instance, which the
     * constructor keeps in owner.
     */
    class RowCompressed
            extends SuperMatrix {
        public final SuperMatrix owner;

        /**
         * Builds a new column-compressed matrix from the arguments alone; this object's stored
         * arrays are not read.
         */
        public SuperMatrix convertToColumnCompressed(int m, int n, int nnz, double[] nzval, int[] nzval_colind, int[] rowptr) {
            return SuperMatrix.compRowToCompCol(m, n, nnz, nzval, nzval_colind, rowptr);
        }

        public int[] getColumnIndex() {
            return this.getColind();
        }

        public int[] getRowPtr() {
            return this.getRowptr();
        }

        /**
         * Passes rowptr first and the column indices second, matching the base constructor, which
         * stores ptr1 as rowPtr and ptr2 as colIndex for ROW_COMPRESSED.
         */
        public RowCompressed(int m, int n, int nnz, double[] val, int[] nzval_colind, int[] rowptr, int matrixType) {
            super(m, n, nnz, val, rowptr, nzval_colind, ROW_COMPRESSED, matrixType);
            this.owner = SuperMatrix.this;
        }
    }

    /**
     * Column-compressed view: getColumnPtr(j) to getColumnPtr(j + 1) bounds column j's entries in
     * values and rowIndex.
     */
    public static class ColumnCompressed
            extends SuperMatrix {
        public int getColumnPtr(int i) {
            return this.getColptr(i);
        }

        public int[] getColumnPtr() {
            return this.getColptr();
        }

        public int getRowIndex(int i) {
            return this.getRowind(i);
        }

        public int[] getRowIndex() {
            return this.getRowind();
        }

        public ColumnCompressed(int m, int n, int nnz, double[] val, int[] rowind, int[] colptr, int matrixType) {
            super(m, n, nnz, val, rowind, colptr, COLUMN_COMPRESSED, matrixType);
        }
    }

    /**
     * Shared constructor for both compressed layouts; ptr1 is the index array and ptr2 the pointer
     * array for column storage, while for row storage ptr1 is the row pointer and ptr2 the column
     * indices.
     */
    public SuperMatrix(int m, int n, int nnz, double[] vals, int[] ptr1, int[] ptr2, int storageType, int matrixType) {
        this.nrows = m;
        this.ncols = n;
        this.nNonzeros = nnz;
        this.values = vals;
        this.storageType = storageType;
        this.matrixType = matrixType;
        // Any other storageType leaves all four index and pointer arrays null.
        if (storageType == COLUMN_COMPRESSED) {
            this.rowIndex = ptr1;
            this.colPtr = ptr2;
        } else if (storageType == ROW_COMPRESSED) {
            this.colIndex = ptr2;
            this.rowPtr = ptr1;
        }
    }

    /**
     * Permuted-column constructor: the index array goes into rowIndex, shared with the other
     * column layouts.
     */
    public SuperMatrix(int m, int n, int nnz, double[] nzval, int[] nzval_colind, int[] colbeg, int[] colend, int matrixType) {
        this.nrows = m;
        this.ncols = n;
        this.nNonzeros = nnz;
        this.values = nzval;
        this.storageType = PERMUTED_COLUMN;
        this.matrixType = matrixType;
        this.rowIndex = nzval_colind;
        this.colbeg = colbeg;
        this.colend = colend;
    }

    /**
     * Supernodal constructor; the arrays are stored as given, not copied.
     */
    public SuperMatrix(int m, int n, int nnz, double[] vals, int[] nzval_colptr, int[] rowind, int[] rowind_colptr, int[] col_to_sup, int[] sup_to_col, int matrixType) {
        this.nrows = m;
        this.ncols = n;
        this.nNonzeros = nnz;
        this.nsuper = col_to_sup[n];
        this.values = vals;
        this.nzval_colptr = nzval_colptr;
        this.rowIndex = rowind;
        this.rowind_colptr = rowind_colptr;
        this.col_to_sup = col_to_sup;
        this.sup_to_col = sup_to_col;
        this.storageType = SUPERNODAL_COLUMN;
        this.matrixType = matrixType;
    }

    /**
     * Dense constructor: nzval must hold at least lda * (n - 1) + m entries to address every
     * element.
     */
    public SuperMatrix(int m, int n, double[] nzval, int lda, int matrixType) {
        this.nrows = m;
        this.ncols = n;
        this.lda = lda;
        this.values = nzval;
        this.storageType = DENSE_MATRIX;
        this.matrixType = matrixType;
    }

    /**
     * An out-of-range code prints a message but is still stored.
     */
    public void setMatrixType(int matrixType) {
        if (matrixType < GENERAL_MATRIX || matrixType > HERMITIAN_STORED_IN_UPPER) {
            Object[] args = new Object[]{"matrixType", matrixType, 0, 10};
            System.out.println("OutOfRange" + args);
        }
        this.matrixType = matrixType;
    }

    public int getStorageType() {
        return this.storageType;
    }

    public int getMatrixType() {
        return this.matrixType;
    }

    public int getNumberOfRows() {
        return this.nrows;
    }

    public int getNumberOfColumns() {
        return this.ncols;
    }

    public int getNumberOfNonzeros() {
        return this.nNonzeros;
    }

    public double[] getValues() {
        return this.values;
    }

    public int getColptr(int i) {
        return this.colPtr[i];
    }

    public int[] getColptr() {
        return this.colPtr;
    }

    public int getRowind(int i) {
        return this.rowIndex[i];
    }

    public int[] getRowind() {
        return this.rowIndex;
    }

    public int[] getRowptr() {
        return this.rowPtr;
    }

    public int[] getColind() {
        return this.colIndex;
    }

    public void setValue(int i, double val) {
        this.values[i] = val;
    }

    public int[] getColBeg() {
        return this.colbeg;
    }

    public int[] getColEnd() {
        return this.colend;
    }

    public int[] getSup_To_Col() {
        return this.sup_to_col;
    }

    public int getSup_To_Col(int i) {
        return this.sup_to_col[i];
    }

    public int[] getCol_To_Sup() {
        return this.col_to_sup;
    }

    public int[] getRowind_Colptr() {
        return this.rowind_colptr;
    }

    public int getRowind_Colptr(int i) {
        return this.rowind_colptr[i];
    }

    public int[] getNzval_Colptr() {
        return this.nzval_colptr;
    }

    public int getNzval_Colptr(int i) {
        return this.nzval_colptr[i];
    }

    public int getLda() {
        return this.lda;
    }

    public int getNsuper() {
        return this.nsuper;
    }

    /**
     * Replaces the whole values array; nNonzeros is not updated to match, so callers set it with
     * setNumberOfNonzeros.
     */
    public void setValues(double[] a) {
        this.values = a;
    }

    public void setNumberOfNonzeros(int nnz) {
        this.nNonzeros = nnz;
    }

    public void setNsuper(int ns) {
        this.nsuper = ns;
    }

    public void setRowind(int[] ri) {
        this.rowIndex = ri;
    }

    public void setColptr(int[] cp) {
        this.colPtr = cp;
    }

    public void setNzval_Colptr(int[] nzc) {
        this.nzval_colptr = nzc;
    }

    public void setRowind_Colptr(int[] rc) {
        this.rowind_colptr = rc;
    }

    /**
     * Column-major copy: element (i, j) sits at i + j * ld. With lda = 3 and ldb = 2, A[4] (row 1,
     * column 1) lands in B[3]. Rows at or past m in each column are left unchanged in B.
     */
    public static void dCopyDenseMatrix(int m, int n, double[] A, int lda, double[] B, int ldb) {
        int i;
        for (int j = 0; j < n; ++j) {
            for (i = 0; i < m; ++i) {
                B[i + j * ldb] = A[i + j * lda];
            }
        }
    }

    /**
     * Converts by counting sort: count entries per column, turn the counts into starting offsets,
     * then scatter each entry to its column's next free slot. Example, 2 by 3 with Arowptr [0,2,3]
     * and Acolind [0,2,2]: counts [1,0,2], cptr [0,1,1,3], and rind becomes [0,0,1].
     */
    public static SuperMatrix compRowToCompCol(int m, int n, int nnz, double[] Aval, int[] Acolind, int[] Arowptr) {
        double[] val = new double[nnz];
        int[] rind = new int[nnz];
        // cptr gets n + 1 entries so column j's range is cptr[j] to cptr[j + 1]; ptr first holds
        // counts and later the next write position per column.
        int[] cptr = new int[n + 1];
        int[] ptr = new int[n];
        for (int i = 0; i < n; ++i) {
            ptr[i] = 0;
        }
        // First pass counts the entries in each column; column indices must be below n.
        for (int irow = 0; irow < m; ++irow) {
            for (int j = Arowptr[irow]; j < Arowptr[irow + 1]; ++j) {
                ++ptr[Acolind[j]];
            }
        }
        // Prefix sums give each column's start; ptr is reset to that start for the scatter pass.
        cptr[0] = 0;
        for (int icol = 0; icol < n; ++icol) {
            cptr[icol + 1] = cptr[icol] + ptr[icol];
            ptr[icol] = cptr[icol];
        }
        // Rows are scanned in increasing order, so within each column the row indices come out
        // ascending.
        for (int irow = 0; irow < m; ++irow) {
            for (int j = Arowptr[irow]; j < Arowptr[irow + 1]; ++j) {
                int col = Acolind[j];
                int nz = ptr[col];
                rind[nz] = irow;
                val[nz] = Aval[j];
                // Advancing the slot keeps a column's later entries from overwriting earlier ones;
                // after this loop ptr[j] equals cptr[j + 1].
                ptr[col] = ptr[col] + 1;
            }
        }
        // The result is always COLUMN_COMPRESSED and a GENERAL_MATRIX, whatever the input described.
        return new SuperMatrix(m, n, nnz, val, rind, cptr, COLUMN_COMPRESSED, GENERAL_MATRIX);
    }

    /**
     * Reports problems by printing message keys; it throws nothing and returns nothing, and it
     * keeps checking after a failure.
     */
    public static void checkMatrix(SuperMatrix A) {
        String xptr;
        String xind;
        if (A == null) {
            Object[] args = new Object[]{"A"};
            System.out.println("SuperMatrix.IllegalReference" + args);
        }
        int m = A.getNumberOfRows();
        int n = A.getNumberOfColumns();
        int nnz = A.getNumberOfNonzeros();
        double[] nzval = A.getValues();
        if (m <= 0) {
            Object[] args = new Object[]{"A"};
            System.out.println("Matrix.NoOfRowsNotPositive" + args);
        }
        if (n <= 0) {
            Object[] args = new Object[]{"A"};
            System.out.println("Matrix.NoOfColsNotPositive" + args);
        }
        if (nnz < 0) {
            Object[] args = new Object[]{"A"};
            System.out.println("SparseMatrix.NoOfNonzerosNegative" + args);
        }
        if (nzval == null) {
            Object[] args = new Object[]{"nzval"};
            System.out.println("SuperMatrix.IllegalReference_1" + args);
        }
        // values must hold at least nnz entries.
        if (nzval.length < nnz) {
            Object[] args = new Object[]{"nzval", nzval.length, nnz};
            System.out.println("TooFewPoints" + args);
        }
        // Pointer and index checks run only for the two compressed layouts; the other layouts get
        // only the size checks above.
        int storageType = A.getStorageType();
        if (storageType == COLUMN_COMPRESSED || storageType == ROW_COMPRESSED) {
            int mn;
            int[] rowcol;
            int[] rowcolind;
            if (storageType == COLUMN_COMPRESSED) {
                rowcolind = A.getRowind();
                rowcol = A.getColptr();
                xind = "rowind";
                xptr = "colptr";
                mn = n;
            } else {
                rowcolind = A.getColind();
                rowcol = A.getRowptr();
                xind = "colind";
                xptr = "rowptr";
                mn = m;
            }
            if (rowcolind == null) {
                Object[] args = new Object[]{xind};
                System.out.println("SuperMatrix.IllegalReference_1" + args);
            }
            if (rowcolind.length < nnz) {
                Object[] args = new Object[]{xind, rowcolind.length, nnz};
                System.out.println("TooFewPoints" + args);
            }
            if (rowcol == null) {
                Object[] args = new Object[]{xptr};
                System.out.println("SuperMatrix.IllegalReference_1" + args);
            }
            // The pointer array needs one entry per row or column plus one closing entry, e.g. 5
            // entries when mn is 4.
            if (rowcol.length < mn + 1) {
                Object[] args = new Object[]{xptr, rowcol.length, mn + 1};
                System.out.println("TooFewPoints" + args);
            }
            // The first pointer must be 0 and the last must equal nnz, so the pointer ranges cover
            // every stored entry once.
            if (rowcol[0] != 0) {
                Object[] args = new Object[]{xptr, 0, rowcol[0], 0};
                System.out.println("SuperMatrix.PtrRestriction" + args);
            }
            if (rowcol[mn] != nnz) {
                Object[] args = new Object[]{xptr, mn, rowcol[mn], nnz};
                System.out.println("SuperMatrix.PtrRestriction" + args);
            }
            // Pointers must never decrease; equal neighbours mark an empty row or column.
            for (int j = 0; j < mn; ++j) {
                if (rowcol[j + 1] >= rowcol[j]) continue;
                Object[] args = new Object[]{xptr, j + 1, j};
                System.out.println("SuperMatrix.NonIncreasingOrder" + args);
            }
            // row indices run below m, column indices below n
            int limit = (storageType == COLUMN_COMPRESSED ? m : n) - 1;
            // Each of the first nnz indices must lie in 0..limit; with m = 4 in column storage, a
            // row index of 4 is reported.
            for (int i = 0; i < nnz; ++i) {
                if (rowcolind[i] >= 0 && rowcolind[i] <= limit) continue;
                Object[] args = new Object[]{xind, i, rowcolind[i], 0, limit};
                System.out.println("SuperMatrix.IndexOutOfRange" + args);
            }
        }
    }
}
