/*
 * Sorts int arrays, double arrays and the rows of a double matrix in place, ascending or
 * descending, and can record in an index array where each element started. Entry points that take
 * an index array first reset it to the identity. The one-dimensional double entry points move NaN
 * values to the end before sorting. Short inputs then go to insertion sort, and longer ones to one
 * of three quicksort helpers. Each helper holds the array, the optional index array, a random
 * source for pivots and an explicit stack of index ranges; its ascending or descending call pops
 * ranges until the stack is empty, and every partition pushes both of its sides back. Matrix rows
 * are ordered on chosen key columns, with NaN keys last and original position breaking ties.
 */
package privodor.util.statistics.timeseries.ARIMA;

import java.util.Arrays;
import java.util.Random;

public class Sort
{
    /**
     * Compared against the whole input length (for doubles, the count of non-NaN values) to choose
     * insertion sort outright: 19 values go to insertion sort, 20 go to a quicksort helper.
     */
    private static final int MAX_SIZE_FOR_INSERTION = 20;
    /**
     * Used in the one-dimensional stack loops, where a range with l - j < 25 (at most 25 elements)
     * goes to insertion sort. So an array of 20 to 25 values reaches a helper but is still
     * insertion-sorted in one step; at 26 values, l - j = 25 and the first partition runs.
     */
    private static final int MAX_SUBSET_FOR_INSERTION = 25;
    /**
     * Compared with the whole array length n, not the current range width. So for any array of 50
     * or more, every partition, even of a small range, uses the median of three random samples.
     */
    private static final int MEDIAN_OF_3_CUTOFF = 50;
    
	/**
	 * Reorders the rows of a matrix by swapping row references, so each row array keeps its
	 * contents and only its position changes. Unlike the one-dimensional helpers, its stack loop
	 * has no insertion-sort cutoff: every range is partitioned until it holds at most one row.
	 */
	private static class RealMatrixQuickSort
	{
	    private int n;
	    private double[][] a;
	    /**
	     * Column indexes compared in order; the first decides unless equal, then the next, and so
	     * on.
	     */
	    private int[] indkeys;
	    /**
	     * Swapped in step with every row swap, so iperm[i] is the original index of the row now at
	     * i. compare reads it without a null check, and both shown callers pass a permutation.
	     */
	    private int[] iperm;
	    private IntPairStack stack;
	    private Random random;
	    
	    /**
	     * Draws three random indexes from i..j-1, since j is never drawn, and returns the one
	     * whose row is the median of the three under ascending compare. The median of three under
	     * a strict total order is the same element under the reversed order, so the descending
	     * sort can use it too.
	     */
	    public int medianKey(final int i, final int j) {
	        final int key1 = i + this.random.nextInt(j - i);
	        final int key2 = i + this.random.nextInt(j - i);
	        final int key3 = i + this.random.nextInt(j - i);
	        if (this.compare(key1, key2, true) < 0) {
	            if (this.compare(key2, key3, true) < 0) {
	                return key2;
	            }
	            return ((this.compare(key1, key3, true) >= 0) ? key1 : key3);
	        }
	        else {
	            if (this.compare(key2, key3, true) < 0) {
	                return ((this.compare(key1, key3, true) < 0) ? key1 : key3);
	            }
	            return key2;
	        }
	    }
	    
	    /**
	     * Runs the whole sort of rows left..right before returning; clearing first drops any
	     * ranges left by an earlier call.
	     */
	    public void ascending(final int left, final int right) {
	        this.stack.clear();
	        this.stack.push(left, right);
	        this.ascendingStack();
	    }
	    
	    private void ascendingStack() {
	        while (!this.stack.empty()) {
	            // pop hands back the stack's own pair array, and the next push reuses that slot.
	            // The bounds must therefore be copied into locals before impl pushes new ranges.
	            final int[] intPair = this.stack.pop();
	            final int jStart = intPair[0];
	            final int lStart = intPair[1];
	            this.ascendingImpl(jStart, lStart);
	        }
	    }
	    
	    public void ascendingImpl(final int j,final  int l) {
	        this.impl(j, l, true);
	    }
	    
	    // Three-way partition of rows j..l; the two remaining parts are pushed on the stack.
	    public void impl(final int j, final int l, final boolean direction) {
	        // Every partition pushes both sides even when one is empty, for example (j, j - 1);
	        // this check discards such ranges and single rows.
	        if (l <= j) {
	            return;
	        }
	        // k scans up from the left and i2 down from the right, both starting one step outside
	        // because each scan moves before it compares. i3 and j2 mark the ends of the blocks of
	        // pivot-equal rows gathered at the far left and far right.
	        int k = j - 1;
	        int i2 = l;
	        int i3 = k;
	        int j2 = i2;
	        int key;
	        if (this.n < Sort.MEDIAN_OF_3_CUTOFF) {
	            // Picks an index in j..l-1, so the pivot row is never the one already at l.
	            key = j + this.random.nextInt(l - j);
	        }
	        else {
	            key = this.medianKey(j, l);
	        }
	        // The pivot sits at l for the whole loop. k stops at l at the latest, and the swaps
	        // inside the loop only touch indexes below l (j2 starts at l - 1). So v = l keeps
	        // naming the pivot row.
	        this.exch(key, l);
	        while (true) {
	            final int v = l;
	            do {
	                ++k;
	            } while (this.compare(k, v, direction) == -1);
	            do {
	                --i2;
	            } while (this.compare(v, i2, direction) == -1 && i2 != j);
	            if (k >= i2) {
	                break;
	            }
	            this.exch(k, i2);
	            if (this.compare(k, v, direction) == 0) {
	                this.exch(++i3, k);
	            }
	            if (this.compare(v, i2, direction) == 0) {
	                this.exch(--j2, i2);
	            }
	        }
	        // Putting the pivot at k gives it its final place: rows j..k-1 do not come after it
	        // and rows k+1..l do not come before it. The two loops below move any gathered equal
	        // rows in beside it.
	        this.exch(k, l);
	        i2 = k - 1;
	        ++k;
	        for (int i4 = j; i4 < i3; ++i4) {
	            this.exch(i4, i2);
	            --i2;
	        }
	        for (int n2 = l - 1; n2 > j2; --n2, ++k) {
	            this.exch(k, n2);
	        }
	        // The right side is pushed last, so it is popped and partitioned next.
	        this.stack.push(j, i2);
	        this.stack.push(k, l);
	    }
	    
	    public void descending(final int left, final int right) {
	        this.stack.clear();
	        this.stack.push(left, right);
	        this.descendingStack();
	    }
	    
	    private void descendingStack() {
	        while (!this.stack.empty()) {
	            final int[] ipair = this.stack.pop();
	            final int jj = ipair[0];
	            final int ll = ipair[1];
	            this.descendingImpl(jj, ll);
	        }
	    }
	    
	    public void descendingImpl(final int j,final  int l) {
	        this.impl(j, l, false);
	    }
	    
	    // Compares rows on the key columns; NaN values sort last, ties are broken by original position.
	    private int compare(final int i,final  int j, final boolean direction) {
	        // Each key is read from both rows. The flags note whether either row has a NaN in any
	        // key, even one after the key that already decided.
	        boolean firstIsNaN = false;
	        boolean secondIsNaN = false;
	        byte comparison = 0;
	        for (int k = 0; k < this.indkeys.length; ++k) {
	            final double xi = this.a[i][this.indkeys[k]];
	            final double xj = this.a[j][this.indkeys[k]];
	            final boolean xiNaN = Double.isNaN(xi);
	            final boolean xjNaN = Double.isNaN(xj);
	            firstIsNaN = (firstIsNaN || xiNaN);
	            secondIsNaN = (secondIsNaN || xjNaN);
	            // The first key where the rows are not both NaN decides the order. A NaN counts as
	            // larger in either direction, and direction flips only a comparison between two
	            // numbers. Example with keys {0,1}: rows [NaN, 1] and [2, NaN] give 1 at key 0, so
	            // the first row goes later.
	            if (comparison == 0 && (!xiNaN || !xjNaN)) {
	                if (xiNaN) {
	                    comparison = 1;
	                }
	                else if (xjNaN) {
	                    comparison = -1;
	                }
	                else if (xi < xj) {
	                    comparison = (byte)(direction ? -1 : 1);
	                }
	                else if (xi > xj) {
	                    comparison = (byte)(direction ? 1 : -1);
	                }
	            }
	        }
	        // A row with a NaN in any key goes after a row with none, overriding the key
	        // comparison. Example: ascending on keys {0,1}, rows [1, NaN] and [5, 0] give -1 at
	        // key 0, but this sets 1, so the NaN row goes last. When both rows have NaNs, the
	        // per-key result stands.
	        if (!firstIsNaN || !secondIsNaN) {
	            if (firstIsNaN) {
	                comparison = 1;
	            }
	            else if (secondIsNaN) {
	                comparison = -1;
	            }
	        }
	        // iperm is a permutation, so two different rows never match and compare returns 0 only
	        // for a row with itself. Rows with equal keys keep their original order in both
	        // directions, and the final order never depends on the random pivots.
	        if (comparison == 0 && this.iperm[i] != this.iperm[j]) {
	            comparison = (byte)((this.iperm[i] < this.iperm[j]) ? -1 : 1);
	        }
	        return comparison;
	    }
	    
	    /**
	     * Swaps row references, not contents. Keeping iperm in step is what lets compare break
	     * ties by original position.
	     */
	    private void exch(final int i,final  int j) {
	        final double[] temp = this.a[i];
	        this.a[i] = this.a[j];
	        this.a[j] = temp;
	        if (this.iperm != null) {
	            final int ii = this.iperm[i];
	            this.iperm[i] = this.iperm[j];
	            this.iperm[j] = ii;
	        }
	    }
	    
	    public RealMatrixQuickSort(final double[][] aIn, final int[] indkeysIn,final  int[] ipermIn) {
	        this.a = aIn;
	        this.n = aIn.length;
	        this.indkeys = indkeysIn;
	        this.iperm = ipermIn;
	        // The initial capacity grows with the natural log of the row count: 1000 rows give
	        // (int)(4 × 6.91) = 27 slots. IntPairStack raises small or negative values to 10 and
	        // doubles when full.
	        final int maxstack = (int)(4.0 * Math.log(this.n));
	        this.stack = new IntPairStack(maxstack);
	        this.random = new Random();
	    }
	}

    /**
     * Sorts a double array, or a leading part of one, with an optional iperm that follows every
     * swap. The entry points only pass the non-NaN prefix, because a NaN would fail every < and >
     * test the scans rely on.
     */
    private static class RealQuickSort
	{
        private int n;
        private double[] a;
        private int[] iperm;
        private IntPairStack stack;
        private Random random;
    
        /**
         * Reads the values at three random indexes in i..j-1 and returns the index holding their
         * median. For example, values 4, 9, 6 take the v1 < v2 branch and then v2 >= v3, and since
         * v1 < v3, k3 (value 6) is returned.
         */
        public int medianKey(final int i, final int j) {
            final int k1 = i + this.random.nextInt(j - i);
            final int k2 = i + this.random.nextInt(j - i);
            final int k3 = i + this.random.nextInt(j - i);
            final double v1 = this.a[k1];
            final double v2 = this.a[k2];
            final double v3 = this.a[k3];
            if (v1 < v2) {
                if (v2 < v3) {
                    return k2;
                }
                return (v1 >= v3) ? k1 : k3;
            }
            else {
                if (v2 < v3) {
                    return (v1 >= v3) ? k3 : k1;
                }
                return k2;
            }
        }
    
        public void ascending(final int left, final int right) {
            this.stack.clear();
            this.stack.push(left, right);
            this.ascendingStack();
        }
    
        private void ascendingStack() {
            while (!this.stack.empty()) {
                final int[] intPair = this.stack.pop();
                final int jStart = intPair[0];
                final int lStart = intPair[1];
                // Ranges below the cutoff are finished by insertion sort, which also moves iperm
                // entries when an index array is present. Larger ranges are partitioned and push
                // smaller ranges back.
                if (lStart - jStart < Sort.MAX_SUBSET_FOR_INSERTION) {
                    if (this.iperm == null) {
                        Sort.ascendingInsertion(this.a, jStart, lStart);
                    }
                    else {
                        Sort.ascendingInsertion(this.a, jStart, lStart, this.iperm);
                    }
                }
                else {
                    this.ascendingImpl(jStart, lStart);
                }
            }
        }
    
        public void ascendingImpl(final int j,final  int l) {
            if (l <= j) {
                return;
            }
            int k = j - 1;
            int i2 = l;
            int i3 = k;
            int j2 = i2;
            int key;
            if (this.n < Sort.MEDIAN_OF_3_CUTOFF) {
                key = j + this.random.nextInt(l - j);
            }
            else {
                key = this.medianKey(j, l);
            }
            this.exch(key, l);
            while (true) {
                // The pivot value is reread from a[l] each round; the loop's swaps never reach
                // index l, so it does not change.
                final double v = this.a[l];
                while (this.a[++k] < v) {}
                while (v < this.a[--i2] && i2 != j) {}
                if (k >= i2) {
                    break;
                }
                this.exch(k, i2);
                // After the swap, a value equal to the pivot is moved to the left block (a[k]) or
                // the right block (a[i2]). These equal values are later placed beside the pivot,
                // out of both pushed ranges.
                if (this.a[k] == v) {
                    this.exch(++i3, k);
                }
                if (v == this.a[i2]) {
                    this.exch(--j2, i2);
                }
            }
            // The pivot lands at k; i2 and k are then set just outside it, ready for the equal
            // blocks to be moved in on each side.
            this.exch(k, l);
            i2 = k - 1;
            ++k;
            // Swaps the left equal block, starting at j, into the slots just below the pivot,
            // walking i2 downward so the left range to push shrinks past them.
            for (int i4 = j; i4 < i3; ++i4) {
                this.exch(i4, i2);
                --i2;
            }
            for (int n2 = l - 1; n2 > j2; --n2, ++k) {
                this.exch(k, n2);
            }
            // The left range j..i2 and the right range k..l exclude the pivot and the equal values
            // moved beside it, so each pass narrows the work.
            this.stack.push(j, i2);
            this.stack.push(k, l);
        }
    
        public void descending(final int left, final int right) {
            this.stack.clear();
            this.stack.push(left, right);
            this.descendingStack();
        }
    
        private void descendingStack() {
            while (!this.stack.empty()) {
                final int[] ipair = this.stack.pop();
                final int jStart = ipair[0];
                final int lStart = ipair[1];
                // Same cutoff as the ascending loop, with descending insertion sort for small
                // ranges.
                if (lStart - jStart < Sort.MAX_SUBSET_FOR_INSERTION) {
                    if (this.iperm == null) {
                        Sort.descendingInsertion(this.a, jStart, lStart);
                    }
                    else {
                        Sort.descendingInsertion(this.a, jStart, lStart, this.iperm);
                    }
                }
                else {
                    this.descendingImpl(jStart, lStart);
                }
            }
        }
    
        public void descendingImpl(final int j,final  int l) {
            if (l <= j) {
                return;
            }
            int k = j - 1;
            int i2 = l;
            int i3 = k;
            int j2 = i2;
            int key;
            if (this.n < Sort.MEDIAN_OF_3_CUTOFF) {
                key = j + this.random.nextInt(l - j);
            }
            else {
                key = this.medianKey(j, l);
            }
            this.exch(key, l);
            while (true) {
                final double v = this.a[l];
                // Reversed tests: the left scan passes values larger than the pivot and the right
                // scan passes smaller ones, so larger values end up on the left.
                while (this.a[++k] > v) {}
                while (v > this.a[--i2] && i2 != j) {}
                if (k >= i2) {
                    break;
                }
                this.exch(k, i2);
                if (this.a[k] == v) {
                    this.exch(++i3, k);
                }
                if (v == this.a[i2]) {
                    this.exch(--j2, i2);
                }
            }
            this.exch(k, l);
            i2 = k - 1;
            ++k;
            for (int i4 = j; i4 < i3; ++i4) {
                this.exch(i4, i2);
                --i2;
            }
            for (int n2 = l - 1; n2 > j2; --n2, ++k) {
                this.exch(k, n2);
            }
            this.stack.push(j, i2);
            this.stack.push(k, l);
        }
    
        /**
         * Keeps iperm in step with the values; with a null iperm only the values move.
         */
        private void exch(final int i, final int j) {
            final double t = this.a[i];
            this.a[i] = this.a[j];
            this.a[j] = t;
            if (this.iperm != null) {
                final int ii = this.iperm[i];
                this.iperm[i] = this.iperm[j];
                this.iperm[j] = ii;
            }
        }
    
        public RealQuickSort(final double[] aIn,final  int[] ipermIn) {
            this.a = aIn;
            this.n = aIn.length;
            this.iperm = ipermIn;
            // Same sizing as the matrix sorter: for 0 or 1 values, the log is negative infinity or
            // 0, and IntPairStack raises the result to 10 slots.
            final int maxstack = (int)(4.0 * Math.log(this.n));
            this.stack = new IntPairStack(maxstack);
            this.random = new Random();
        }
    }

    /**
     * The int counterpart of RealQuickSort, with the same cutoffs, pivot choice and three-way
     * partition. No NaN step is needed, so the whole array is sorted.
     */
    private static class IntegerQuickSort
	{
        private int n;
        private int[] a;
        private int[] iperm;
        private IntPairStack stack;
        private Random random;
    
        public int medianKey(final int i, final int j) {
            final int k1 = i + this.random.nextInt(j - i);
            final int k2 = i + this.random.nextInt(j - i);
            final int k3 = i + this.random.nextInt(j - i);
            final int v1 = this.a[k1];
            final int v2 = this.a[k2];
            final int v3 = this.a[k3];
            if (v1 < v2) {
                if (v2 < v3) {
                    return k2;
                }
                return (v1 >= v3) ? k1 : k3;
            }
            else {
                if (v2 < v3) {
                    return (v1 >= v3) ? k3 : k1;
                }
                return k2;
            }
        }
    
        public void ascending(final int left, final int right) {
            this.stack.clear();
            this.stack.push(left, right);
            this.ascendingStack();
        }
    
        private void ascendingStack() {
            while (!this.stack.empty()) {
                final int[] intPair = this.stack.pop();
                final int jStart = intPair[0];
                final int lStart = intPair[1];
                if (lStart - jStart < Sort.MAX_SUBSET_FOR_INSERTION) {
                    if (this.iperm == null) {
                        Sort.ascendingInsertion(this.a, jStart, lStart);
                    }
                    else {
                        Sort.ascendingInsertion(this.a, jStart, lStart, this.iperm);
                    }
                }
                else {
                    this.ascendingImpl(jStart, lStart);
                }
            }
        }
    
        public void ascendingImpl(final int j, final int l) {
            if (l <= j) {
                return;
            }
            int k = j - 1;
            int i2 = l;
            int i3 = k;
            int j2 = i2;
            int key;
            if (this.n < Sort.MEDIAN_OF_3_CUTOFF) {
                key = j + this.random.nextInt(l - j);
            }
            else {
                key = this.medianKey(j, l);
            }
            this.exch(key, l);
            while (true) {
                // The pivot is held as a double; every int is exactly representable as a double,
                // so the mixed comparisons below give the same answers as int comparisons.
                final double v = this.a[l];
                while (this.a[++k] < v) {}
                while (v < this.a[--i2] && i2 != j) {}
                if (k >= i2) {
                    break;
                }
                this.exch(k, i2);
                if (this.a[k] == v) {
                    this.exch(++i3, k);
                }
                if (v == this.a[i2]) {
                    this.exch(--j2, i2);
                }
            }
            this.exch(k, l);
            i2 = k - 1;
            ++k;
            for (int i4 = j; i4 < i3; ++i4) {
                this.exch(i4, i2);
                --i2;
            }
            for (int n2 = l - 1; n2 > j2; --n2, ++k) {
                this.exch(k, n2);
            }
            this.stack.push(j, i2);
            this.stack.push(k, l);
        }
    
        public void descending(final int left, final int right) {
            this.stack.clear();
            this.stack.push(left, right);
            this.descendingStack();
        }
    
        private void descendingStack() {
            while (!this.stack.empty()) {
                final int[] intPair = this.stack.pop();
                final int jj = intPair[0];
                final int ll = intPair[1];
                // Same cutoff rule as the ascending loop.
                if (ll - jj < Sort.MAX_SUBSET_FOR_INSERTION) {
                    if (this.iperm == null) {
                        Sort.descendingInsertion(this.a, jj, ll);
                    }
                    else {
                        Sort.descendingInsertion(this.a, jj, ll, this.iperm);
                    }
                }
                else {
                    this.descendingImpl(jj, ll);
                }
            }
        }
    
        public void descendingImpl(final int j, final int l) {
            if (l <= j) {
                return;
            }
            int k = j - 1;
            int i2 = l;
            int i3 = k;
            int j2 = i2;
            int key;
            if (this.n < Sort.MEDIAN_OF_3_CUTOFF) {
                key = j + this.random.nextInt(l - j);
            }
            else {
                key = this.medianKey(j, l);
            }
            this.exch(key, l);
            while (true) {
                final double v = this.a[l];
                while (this.a[++k] > v) {}
                while (v > this.a[--i2] && i2 != j) {}
                if (k >= i2) {
                    break;
                }
                this.exch(k, i2);
                if (this.a[k] == v) {
                    this.exch(++i3, k);
                }
                if (v == this.a[i2]) {
                    this.exch(--j2, i2);
                }
            }
            this.exch(k, l);
            i2 = k - 1;
            ++k;
            for (int i4 = j; i4 < i3; ++i4) {
                this.exch(i4, i2);
                --i2;
            }
            for (int n2 = l - 1; n2 > j2; --n2, ++k) {
                this.exch(k, n2);
            }
            this.stack.push(j, i2);
            this.stack.push(k, l);
        }
    
        private void exch(final int i, final int j) {
            final int t = this.a[i];
            this.a[i] = this.a[j];
            this.a[j] = t;
            if (this.iperm != null) {
                final int ii = this.iperm[i];
                this.iperm[i] = this.iperm[j];
                this.iperm[j] = ii;
            }
        }
    
        public IntegerQuickSort(final int[] aIn,final  int[] ipermIn) {
            this.a = aIn;
            this.n = aIn.length;
            this.iperm = ipermIn;
            final int maxstack = (int)(4.0 * Math.log(this.n));
            this.stack = new IntPairStack(maxstack);
            this.random = new Random();
        }
    }

/**
 * A growable stack of (left, right) index pairs that stands in for recursion in the quicksort
 * helpers.
 */
private static class IntPairStack
{
    private int[][] stack;
    private int top;
    /**
     * High-water mark: the greatest number of pairs already on the stack at the moment of any
     * push. Nothing in the sorting reads it.
     */
    public int depth;

    public void push(int i,final  int j) {
        this.depth = Math.max(this.depth, this.top);
        // When full, allocates twice the size and copies the old pair references; for example, 10
        // slots become 20 on the eleventh push.
        if (this.top == this.stack.length) {
            final int[][] newstack = new int[2 * this.top][2];
            System.arraycopy(this.stack, 0, newstack, 0, this.top);
            this.stack = newstack;
        }
        this.stack[this.top][0] = i;
        this.stack[this.top][1] = j;
        ++this.top;
    }
    
    /**
     * Does not check for empty, so callers test empty() first. The returned array is the stored
     * slot itself.
     */
    public int[] pop() {
        return this.stack[--this.top];
    }
    
    public void clear() {
        this.top = 0;
    }
    
    public boolean empty() {
        return this.top == 0;
    }
    
    public int size() {
        return this.top;
    }
    
    /**
     * Raises the capacity to at least 10. This also covers the negative or zero sizes the helpers
     * compute for one-element or empty arrays.
     */
    public IntPairStack(int len) {
        len = Math.max(10, len);
        this.stack = new int[len][2];
    }
}

	
    /**
     * Private, so the class is used only through its static methods.
     */
    private Sort() {
    }
    
    // Moves NaN values to the end of the array and returns the number of non-NaN values.
    private static int filterNaN(final double[] a) {
        // Returns the count of the leading non-NaN values, with every NaN moved after them.
        // Example: [1, NaN, 3, NaN] first trims the trailing NaN (n = 3). The NaN at index 1 then
        // swaps with the 3 ([1, 3, NaN, NaN], n = 2), and the method returns 2. The non-NaN values
        // may change order, which the sort that follows corrects.
        int n = a.length;
        if (n == 0) {
            return n;
        }
        // Drops trailing NaNs first, so a[n - 1] is a number when the loop swaps it in.
        for (int i = n; i > 0 && Double.isNaN(a[i - 1]); --n, --i) {}
        for (int j = 0; j < n; ++j) {
            if (Double.isNaN(a[j])) {
                final double y = a[j];
                a[j] = a[n - 1];
                a[n - 1] = y;
                --n;
                // This stops at or above j, since a[j] now holds a number; n therefore never falls
                // below 1 here.
                while (Double.isNaN(a[n - 1])) {
                    --n;
                }
            }
        }
        for (int i = n; i > 0 && Double.isNaN(a[i - 1]); --n, --i) {}
        return n;
    }
    
    /**
     * Same as the one-argument version, but swaps iperm in step, so the NaN entries at the end
     * keep their original indexes.
     */
    private static int filterNaN(final double[] a, final int[] iperm) {
        int n = a.length;
        if (n == 0) {
            return n;
        }
        for (int i = n; i > 0 && Double.isNaN(a[i - 1]); --n, --i) {}
        for (int j = 0; j < n; ++j) {
            if (Double.isNaN(a[j])) {
                double y = a[j];
                a[j] = a[n - 1];
                a[n - 1] = y;
                int y2 = iperm[n - 1];
                iperm[n - 1] = iperm[j];
                iperm[j] = y2;
                --n;
                while (Double.isNaN(a[n - 1])) {
                    --n;
                }
            }
        }
        for (int i = n; i > 0 && Double.isNaN(a[i - 1]); --n, --i) {}
        return n;
    }
    
    /**
     * Sets iperm[i] = i, so after the sort each entry gives the original index of the value now at
     * that position. A null array is left alone.
     */
    private static void initializePerm(final int[] iperm) {
        if (iperm != null) {
            for (int i = 0; i < iperm.length; ++i) {
                iperm[i] = i;
            }
        }
    }
    
    /**
     * n < 20 sorts 0..n-1 by insertion; an empty array gives the range 0..-1, which does nothing.
     */
    public static void ascending(final int[] a) {
        final int n = a.length;
        if (n < Sort.MAX_SIZE_FOR_INSERTION) {
            ascendingInsertion(a, 0, n - 1);
        }
        else {
            final IntegerQuickSort s = new IntegerQuickSort(a, null);
            s.ascending(0, n - 1);
        }
    }
    
    public static void descending(final int[] a) {
        final int n = a.length;
        if (n < Sort.MAX_SIZE_FOR_INSERTION) {
            descendingInsertion(a, 0, n - 1);
        }
        else {
            final IntegerQuickSort s = new IntegerQuickSort(a, null);
            s.descending(0, n - 1);
        }
    }
    
    /**
     * On a length mismatch it prints a message with both lengths and continues with the sort.
     */
    public static void ascending(final int[] a, final int[] iperm) {
        if (a.length != iperm.length) {
            final Object[] args = { iperm.length, a.length };
            System.out.println("Sort.IpermTooSmall" + Arrays.toString(args));
        }
        initializePerm(iperm);
        final int n = a.length;
        if (n < Sort.MAX_SIZE_FOR_INSERTION) {
            ascendingInsertion(a, 0, n - 1, iperm);
        }
        else {
            final IntegerQuickSort s = new IntegerQuickSort(a, iperm);
            s.ascending(0, n - 1);
        }
    }
    
    public static void descending(final int[] a, final int[] iperm) {
        if (a.length != iperm.length) {
            final Object[] args = { iperm.length, a.length };
            System.out.println("Sort.IpermTooSmall" + Arrays.toString(args));
        }
        initializePerm(iperm);
        final int n = a.length;
        if (n < Sort.MAX_SIZE_FOR_INSERTION) {
            descendingInsertion(a, 0, n - 1, iperm);
        }
        else {
            final IntegerQuickSort s = new IntegerQuickSort(a, iperm);
            s.descending(0, n - 1);
        }
    }
    
    /**
     * Only the first n values, the non-NaN ones, are sorted; any NaNs stay after them in no set
     * order.
     */
    public static void ascending(final double[] a) {
        final int n = filterNaN(a);
        if (n < Sort.MAX_SIZE_FOR_INSERTION) {
            ascendingInsertion(a, 0, n - 1);
        }
        else {
            final RealQuickSort s = new RealQuickSort(a, null);
            s.ascending(0, n - 1);
        }
    }
    
    public static void descending(final double[] a) {
        final int n = filterNaN(a);
        if (n < Sort.MAX_SIZE_FOR_INSERTION) {
            descendingInsertion(a, 0, n - 1);
        }
        else {
            final RealQuickSort s = new RealQuickSort(a, null);
            s.descending(0, n - 1);
        }
    }
    
    /**
     * initializePerm must run before filterNaN, so the NaN swaps are recorded against the identity
     * indexes.
     */
    public static void ascending(final double[] a, final int[] iperm) {
        if (a.length != iperm.length) {
            final Object[] args = { iperm.length, a.length };
            System.out.println("Sort.IpermTooSmall" + Arrays.toString(args));
        }
        initializePerm(iperm);
        final int n = filterNaN(a, iperm);
        if (n < Sort.MAX_SIZE_FOR_INSERTION) {
            ascendingInsertion(a, 0, n - 1, iperm);
        }
        else {
            final RealQuickSort s = new RealQuickSort(a, iperm);
            s.ascending(0, n - 1);
        }
    }
    
    public static void descending(final double[] a, final int[] iperm) {
        if (a.length != iperm.length) {
            final Object[] args = { iperm.length, a.length };
            System.out.println("Sort.IpermTooSmall" + Arrays.toString(args));
        }
        initializePerm(iperm);
        final int n = filterNaN(a, iperm);
        if (n < Sort.MAX_SIZE_FOR_INSERTION) {
            descendingInsertion(a, 0, n - 1, iperm);
        }
        else {
            final RealQuickSort s = new RealQuickSort(a, iperm);
            s.descending(0, n - 1);
        }
    }
    
    /**
     * Uses the first ind columns as keys, not column ind alone: ind = 2 sorts on columns 0 then 1.
     */
    public static void ascending(final double[][] a, final int ind) {
        if (a.length == 0) {
            return;
        }
        final int[] iperm = new int[a.length];
        for (int j = 0; j < a.length; ++j) {
            iperm[j] = j;
        }
        ascending(a, ind, iperm);
    }
    
    public static void ascending(final double[][] a, final int[] indkeys) {
        if (a.length == 0) {
            return;
        }
        final int[] iperm = new int[a.length];
        for (int i = 0; i < a.length; ++i) {
            iperm[i] = i;
        }
        ascending(a, indkeys, iperm);
    }
    
    /**
     * Builds the key list 0..ind-1. iperm's incoming contents do not matter, because the method it
     * calls resets it.
     */
    public static void ascending(final double[][] a, final int ind, final int[] iperm) {
        if (a.length == 0) {
            return;
        }
        final int[] indkeys = new int[ind];
        for (int j = 0; j < ind; ++j) {
            indkeys[j] = j;
        }
        ascending(a, indkeys, iperm);
    }
    
    /**
     * Sorts a[x..y] inclusive by shifting larger values one place right until the slot for t is
     * found. The strict > keeps equal values in their order, and y < x leaves the array untouched.
     */
    private static void ascendingInsertion(final double[] a, final int x, final int y) {
        for (int i = x + 1; i <= y; ++i) {
            final double t = a[i];
            int j;
            for (j = i - 1; j >= x && a[j] > t; --j) {
                a[j + 1] = a[j];
            }
            a[j + 1] = t;
        }
    }
    
    /**
     * Moves each iperm entry with its value, so positions stay paired.
     */
    private static void ascendingInsertion(final double[] a, final int x, final int y, final int[] iperm) {
        for (int i = x + 1; i <= y; ++i) {
            final double t = a[i];
            final int ij = iperm[i];
            int j;
            for (j = i - 1; j >= x && a[j] > t; --j) {
                a[j + 1] = a[j];
                iperm[j + 1] = iperm[j];
            }
            a[j + 1] = t;
            iperm[j + 1] = ij;
        }
    }
    
    private static void ascendingInsertion(final int[] a, final int x, final int y) {
        for (int i = x + 1; i <= y; ++i) {
            final int t = a[i];
            int j;
            for (j = i - 1; j >= x && a[j] > t; --j) {
                a[j + 1] = a[j];
            }
            a[j + 1] = t;
        }
    }
    
    private static void ascendingInsertion(final int[] a, final int x, final int y, final int[] iperm) {
        for (int i = x + 1; i <= y; ++i) {
            final int t = a[i];
            final int ij = iperm[i];
            int j;
            for (j = i - 1; j >= x && a[j] > t; --j) {
                a[j + 1] = a[j];
                iperm[j + 1] = iperm[j];
            }
            a[j + 1] = t;
            iperm[j + 1] = ij;
        }
    }
    
    /**
     * Mirror of the ascending version: shifts smaller values right, so the largest ends at x.
     */
    private static void descendingInsertion(final double[] a, final int x, final int y) {
        for (int i = x + 1; i <= y; ++i) {
            final double t = a[i];
            int j;
            for (j = i - 1; j >= x && a[j] < t; --j) {
                a[j + 1] = a[j];
            }
            a[j + 1] = t;
        }
    }
    
    private static void descendingInsertion(final int[] a, final int x, final int y) {
        for (int i = x + 1; i <= y; ++i) {
            final int t = a[i];
            int j;
            for (j = i - 1; j >= x && a[j] < t; --j) {
                a[j + 1] = a[j];
            }
            a[j + 1] = t;
        }
    }
    
    private static void descendingInsertion(final double[] a, final int x, final int y, final int[] iperm) {
        for (int i = x + 1; i <= y; ++i) {
            final double t = a[i];
            final int ij = iperm[i];
            int j;
            for (j = i - 1; j >= x && a[j] < t; --j) {
                a[j + 1] = a[j];
                iperm[j + 1] = iperm[j];
            }
            a[j + 1] = t;
            iperm[j + 1] = ij;
        }
    }
    
    private static void descendingInsertion(final int[] a, final int x, final int y, final int[] iperm) {
        for (int i = x + 1; i <= y; ++i) {
            final int t = a[i];
            final int ij = iperm[i];
            int j;
            for (j = i - 1; j >= x && a[j] < t; --j) {
                a[j + 1] = a[j];
                iperm[j + 1] = iperm[j];
            }
            a[j + 1] = t;
            iperm[j + 1] = ij;
        }
    }
    
    /**
     * Checks the inputs and prints a message for each problem found: too many keys, an iperm
     * length that differs from the row count, or a key column outside the first row's width. It
     * then sorts every row.
     */
    public static void ascending(final double[][] a, final int[] indkeys, final int[] iperm) {
        if (a.length == 0) {
            return;
        }
        // Row width is taken from row 0 only; the key checks below are against this width.
        final int lena = a[0].length;
        final int nkeys = indkeys.length;
        if (nkeys > lena) {
            final Object[] args = { nkeys, lena };
            System.out.println("Sort.LessThanEqual" + Arrays.toString(args));
        }
        if (iperm.length != a.length) {
            final Object[] args = { iperm.length, a.length };
            System.out.println("Sort.IpermTooSmall" + Arrays.toString(args));
        }
        if (a.length == 0) {
            return;
        }
        // Resets iperm to the identity whatever it held, so on return it maps sorted positions to
        // original row indexes.
        initializePerm(iperm);
        for (int i = 0; i < indkeys.length; ++i) {
            if (indkeys[i] < 0 || indkeys[i] >= lena) {
                final Object[] args = { i, indkeys[i], nkeys };
                System.out.println("Sort.InvalidIndiceKey" + Arrays.toString(args));
            }
        }
        final RealMatrixQuickSort s = new RealMatrixQuickSort(a, indkeys, iperm);
        s.ascending(0, a.length - 1);
    }
    
    /**
     * Has no empty check of its own; the three-argument overload returns at once for an empty
     * matrix.
     */
    public static void descending(final double[][] a, final int ind) {
        final int[] iperm = new int[a.length];
        for (int j = 0; j < a.length; ++j) {
            iperm[j] = j;
        }
        descending(a, ind, iperm);
    }
    
    public static void descending(final double[][] a, final int[] indkeys) {
        final int[] iperm = new int[a.length];
        for (int i = 0; i < a.length; ++i) {
            iperm[i] = i;
        }
        descending(a, indkeys, iperm);
    }
    
    public static void descending(final double[][] a, final int ind, final int[] iperm) {
        if (a.length == 0) {
            return;
        }
        final int[] indkeys = new int[ind];
        for (int j = 0; j < ind; ++j) {
            indkeys[j] = j;
        }
        descending(a, indkeys, iperm);
    }
    
    /**
     * Same checks as the ascending matrix sort. The sorter's compare treats NaN keys as largest in
     * both directions, so rows with NaN keys still come last.
     */
    public static void descending(final double[][] a, final int[] indkeys, final int[] iperm) {
        if (a.length == 0) {
            return;
        }
        final int lena = a[0].length;
        final int nkeys = indkeys.length;
        if (nkeys > lena) {
            final Object[] args = { nkeys, lena };
            System.out.println("Sort.LessThanEqual" + Arrays.toString(args));
        }
        if (iperm.length != a.length) {
            final Object[] args = { iperm.length, a.length };
            System.out.println("Sort.IpermTooSmall" + Arrays.toString(args));
        }
        initializePerm(iperm);
        for (int i = 0; i < indkeys.length; ++i) {
            if (indkeys[i] < 0 || indkeys[i] >= lena) {
                final Object[] args = { i, indkeys[i], nkeys };
                System.out.println("Sort.InvalidIndiceKey" + Arrays.toString(args));
            }
        }
        final RealMatrixQuickSort s = new RealMatrixQuickSort(a, indkeys, iperm);
        s.descending(0, a.length - 1);
    }
}
