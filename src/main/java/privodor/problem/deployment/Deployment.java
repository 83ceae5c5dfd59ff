/*
 * Defines the deployment problem on top of the shared host, component, network and interaction
 * data. It registers memory, colocation and bandwidth constraints when constructed, and computes
 * how much memory a host has left under a given deployment.
 */
package privodor.problem.deployment;

import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.problem.deployment.constraints.DeploymentBandwidthConstraint;
import privodor.problem.deployment.constraints.DeploymentColocationConstraint;
import privodor.problem.deployment.constraints.DeploymentMemoryConstraint;
import privodor.problem.deployment.solution.DeploymentSolution;
import privodor.util.PropertyMap;

import java.util.List;

/**
 * This problem description extends the EmbeddedSystemProblem class and adds the constraints of the deployment problem. 
 * It provides all the necessary information for the component deployment problem.
 *
 */
public class Deployment extends EmbeddedSystemProblem {
	public Deployment(List<Host> oHostList, List<Component> oCompList,List< List<PropertyMap>> matNetwork, List<List<PropertyMap>>  matInteractions) {
		super(oHostList, oCompList, matNetwork, matInteractions);
                // Each constraint receives this problem, so they are added only after the
                // superclass constructor has stored the lists.
                addConstraint(new DeploymentMemoryConstraint(this));
                addConstraint(new DeploymentColocationConstraint(this));
                addConstraint(new DeploymentBandwidthConstraint(this));
	}
	public int getMemoryAvailabilityForHost(int iHost, DeploymentSolution  arch){
		Host oHost = lst_ECUs.get(iHost);
                // Starts from the host's "Mem" property and subtracts the "Mem" of every component
                // placed on it. A host with 512 holding components of 128 and 256 leaves 128, and
                // an overcommitted host gives a negative result.
                int iRemainingHM =  oHost.getIntProperty("Mem");
                List<Component> lstComps = arch.getComponentListForHost(iHost, this);
                for(int i=0;i<lstComps.size();i++){
                	Component oComp = lstComps.get(i);
                        iRemainingHM-=oComp.getIntProperty("Mem");    
                }
		return iRemainingHM;
	}
        
}
