/*
 * Defines the component-selection problem as an embedded-system problem built from hosts,
 * components, and network and interaction matrices of property maps. It adds no members, so all
 * state and behaviour come from the superclass.
 */
package privodor.problem.componentselection;

import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.util.PropertyMap;

import java.util.List;

/**
 * The component-selection variant of the embedded-system problem.
 */
public class ComponentSelection extends EmbeddedSystemProblem {

    public ComponentSelection (List<Host> oHostList, 
                               List<Component> oCompList, 
                               List<List<PropertyMap>> matNetwork,
                               List<List<PropertyMap>> matInteractions) {
        super (oHostList, oCompList, matNetwork, matInteractions);
    }
}
