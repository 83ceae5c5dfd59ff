package privodor.problem;

import privodor.util.PropertyMap;

/**
 * A host (ECU) of the embedded system.
 */
public class Host extends ObjectWithProperties {

	public Host(String name, int index, PropertyMap properties) {
		super(name, index, properties);
	}
}
