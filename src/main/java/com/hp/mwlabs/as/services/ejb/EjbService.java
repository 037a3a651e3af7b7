package com.hp.mwlabs.as.services.ejb;

import com.hp.mwlabs.j2ee.corba.naming.NameSpaceContainer;
import com.hp.mwlabs.j2ee.naming.ResourceProvider;

/**
 * Deployment entry point for a requesting container. It also exposes name spaces and resolves EJB
 * references as a resource provider.
 */
public interface EjbService extends NameSpaceContainer, ResourceProvider {
	/**
	 * The container that requests deployment is expected to use this function
	 * 
	 * @param deploymentXml deployment xml
	 * @return true if the deployment succeeded
	 */
	public boolean deploy(String deploymentXml);
	
	/**
	 * Listing of deployed application contents.
	 * 
	 * @return String array describing the deployed applications
	 */
	public String[] getDeployedApplications();	
}
