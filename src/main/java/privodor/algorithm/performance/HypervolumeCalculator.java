package privodor.algorithm.performance;

import java.util.Arrays;

/**
 * Hypervolume of a set of points whose objectives are all maximised, measured from the origin:
 * the volume of the union of the boxes [0, p] over the points p. A coordinate at or below 0 gives
 * its point an empty box. Holds no state, so one instance may be shared between threads.
 */
public class HypervolumeCalculator {

	/**
	 * @param front rows are points, columns objectives; the rows are not changed
	 * @param noPoints number of rows of front to use
	 * @param noObjectives number of columns of front to use
	 * @return the hypervolume, 0 when there are no points
	 */
	public double calculateHypervolume(double[][] front, int noPoints, int noObjectives) {
		return sliceVolume(Arrays.copyOf(front, noPoints), noObjectives);
	}

	/**
	 * Sweeps the last objective from the top down: the slab between two consecutive values of
	 * it is the volume, in the remaining objectives, of the points at or above the slab.
	 */
	private double sliceVolume(double[][] points, int noObjectives) {
		if (noObjectives == 1) {
			double max = 0;
			for (double[] point : points)
				max = Math.max(max, point[0]);
			return max;
		}
		int last = noObjectives - 1;
		double[][] sorted = points.clone();
		Arrays.sort(sorted, (a, b) -> Double.compare(b[last], a[last]));
		double volume = 0;
		for (int i = 0; i < sorted.length; i++) {
			double top = Math.max(sorted[i][last], 0);
			double bottom = i + 1 < sorted.length ? Math.max(sorted[i + 1][last], 0) : 0;
			if (top > bottom)
				volume += (top - bottom) * sliceVolume(Arrays.copyOf(sorted, i + 1), last);
		}
		return volume;
	}
}
