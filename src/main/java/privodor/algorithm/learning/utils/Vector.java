package privodor.algorithm.learning.utils;

import java.util.Arrays;

public class Vector {

	private double EPSILON = 0.000000001;
	/**
	 * Vector values
	 */
	private double[] values;
	private String name;

	/**
	 * The array is kept, not copied, so the caller's later changes show through; clone makes a
	 * real copy.
	 */
	public Vector(double... newValues) {
		values = newValues;
	}

	public String getName() {
		return name;
	}
	
	@Override
	public Vector clone() {
		Vector newVector = new Vector(Arrays.copyOf(values,values.length));
		newVector.name = name;
		newVector.EPSILON = EPSILON;
		
		return newVector;
	}

	public double[] getValues() {
		return values;
	}

	public Vector(String newName, double... newValues) {
		name = newName;
		values = newValues;
	}


	/**
	 * Calculates the euclidian distance between this vector and the other
	 * vector, i.e. the square root of the sum of the squared differences.
	 * The method expects that the vector and the other vector have same
	 * number of elements.
	 *
	 * @param otherVector Vector to use in calculating the norm
	 * @return The euclidian norm
	 */
	public double euclideanNorm(Vector otherVector) {
		// A length mismatch throws IllegalArgumentException, and a null vector throws
		// NullPointerException.
		if (values.length != otherVector.getValues().length) {
			throw new IllegalArgumentException();
		}

		double sumOfSquares = 0.0;
		for (int i = 0; i < values.length; ++i) {
			sumOfSquares += (values[i] - otherVector.getValues()[i]) * (values[i] - otherVector.getValues()[i]);
		}
		return Math.sqrt(sumOfSquares);
	}

	@Override
	public boolean equals(Object obj) {

		if (!(obj instanceof Vector)) {
			return false;
		}

		Vector other = (Vector) obj;

		if (values.length != other.values.length) {
			return false;
		}

		for (int i = 0; i < values.length; ++i) {
			// Elements match within EPSILON, so 1.0 and 1.0000000005 are equal. Name is ignored,
			// and this equality is not transitive.
			if (Math.abs(this.values[i] - other.values[i]) > EPSILON) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		// A vector built without a name prints as "null = [...]".
		StringBuilder sb = new StringBuilder(name + " = [");
		for (int i = 0; i < values.length; ++i) {
			sb.append(values[i]);
			if (i < values.length - 1) {
				sb.append(", ");
			}
		}
		return sb.append("]").toString();
	}

        /**
	 * Returns the index of the point which is nearest to this vector. Throws
	 * IllegalArgumentException if the given array is null or empty or has a
	 * dimension mismatched point.
	 *
	 * @param points The possible neighbouring points in space
	 * @return The index of the nearest point
	 */
	public int getNearestPointIndex(Vector[] points) {
		if (points == null || points.length < 1) {
			throw new IllegalArgumentException();
		}

		int nearestVectorIndex = 0;
		double minDistance = this.euclideanNorm(points[0]);

		for (int i = 1; i < points.length; ++i) {
			double distance = this.euclideanNorm(points[i]);
			// Only a strictly smaller distance replaces the best, so on ties the earliest index
			// wins.
			if (distance < minDistance) {
				nearestVectorIndex = i;
				minDistance = distance;
			}
		}
		return nearestVectorIndex;
	}
}
