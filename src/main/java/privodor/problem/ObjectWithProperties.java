package privodor.problem;

import privodor.util.PropertyMap;
import privodor.util.statistics.ProbabilityDistribution;

import java.util.List;

/**
 * An element of the problem (host or component) with its index in the problem's lists and its
 * properties. The typed getters hand on to the PropertyMap method of the same kind.
 */
public abstract class ObjectWithProperties {

	public final String name;
	/** the position in the problem's host or component list */
	public final int index;
	private final PropertyMap properties;

	protected ObjectWithProperties(String name, int index, PropertyMap properties) {
		this.name = name;
		this.index = index;
		this.properties = properties;
	}

	public PropertyMap getPropertyMap() {
		return properties;
	}

	public int getIntProperty(String propertyName) {
		return properties.getInt(propertyName);
	}

	public double getDoubleProperty(String propertyName) {
		return properties.getDouble(propertyName);
	}

	public List<Integer> getIntListProperty(String propertyName) {
		return properties.getIntList(propertyName);
	}

	public List<Double> getDoubleListProperty(String propertyName) {
		return properties.getDoubleList(propertyName);
	}

	public int getIntFromListProperty(String propertyName, int index) {
		return properties.getIntFromList(propertyName, index);
	}

	public double getDoubleFromListProperty(String propertyName, int index) {
		return properties.getDoubleFromList(propertyName, index);
	}

	public ProbabilityDistribution getPDFProperty(String propertyName) {
		return properties.getPDF(propertyName);
	}

	public ProbabilityDistribution getPDFFromListProperty(String propertyName, int index) {
		return properties.getPDFFromList(propertyName, index);
	}

	@Override
	public String toString() {
		return name + " [" + index + "]" + System.getProperty("line.separator")
				+ properties.toFormattedString("  ");
	}
}
