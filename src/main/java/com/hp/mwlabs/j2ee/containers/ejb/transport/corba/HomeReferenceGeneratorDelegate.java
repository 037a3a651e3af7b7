/*
 * Creates the single client reference for each EJB home of one application and recognizes it
 * later. The constructor builds the application's home POA from the default policies filtered by
 * the strategy and attaches a HomeServantLocator to it. deploy wraps the home delegator in a Tie
 * servant and stores it on the home. It then creates a reference whose object ID encodes only the
 * application and EJB name, narrows it with the bean's loader, and stores that too.
 * getHomeReference and isIdentical only read the stored reference, so they depend on deploy having
 * run.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transport.corba;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerSystemException;
import com.hp.mwlabs.j2ee.containers.ejb.EjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.corba.EJBObjectID;
import com.hp.mwlabs.j2ee.corba.HPObjectID;
import com.hp.mwlabs.j2ee.corba.PoaPolicyCreationStrategy;

import java.lang.reflect.Constructor;

import javax.ejb.EJBHome;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.Servant;

class HomeReferenceGeneratorDelegate extends AbstractReferenceGeneratorDelegate {

	/**
	 * One home POA per application, shared by all homes of that application.
	 */
	protected POA m_homePoa = null;

    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

    HomeReferenceGeneratorDelegate(POA rootPoa, ORB orb, PoaPolicyCreationStrategy policyStrategy, String applicationName) throws EjbContainerException
	{
		HomeServantLocator locator = new HomeServantLocator();
		Policy[] policies = createDefaultPoaPolicies(rootPoa);
		policies = policyStrategy.createPoaPolicies(policies, rootPoa, orb);

		//Try to create the home POA for this application
		try
		{
			// AdapterAlreadyExists is raised if a home POA for the same application name already
			// exists under this root POA.
			m_homePoa = rootPoa.create_POA("hpmw.ejb.home." + applicationName, rootPoa.the_POAManager(), policies);
		}
		catch (InvalidPolicy ipe)
		{
         m_logger.critical("invalidPolicy", ipe);
         throw new EjbContainerException(ipe.getMessage());
		}
		catch (AdapterAlreadyExists aaee)
		{
         throw new EjbContainerException(aaee.getMessage());
		}
				
		//Try to bind the locator to the POA
		try
		{
			m_homePoa.set_servant_manager(locator._this(orb));
		}
		catch (WrongPolicy wpe)
		{
         m_logger.critical("wrongPolicy", wpe);
         throw new EjbContainerException("Could not set servant locator on POA");
		}

	}

    EJBHome getHomeReference(EjbHome ejbHome) {
        // Returns the reference stored at the end of deploy, or null if deploy has not completed.
        return (EJBHome) ejbHome.hpmw_getHomeOpaqueReference();
    }

    boolean isIdentical(EJBHome clientReference, EjbHome ejbHome) {
		//Validate the EJBHome 
		if (clientReference == null)
		{
			return false;
		}

		//First try to cast, which only succeeds if we are dealing with a org.omg.CORBA.Object derived class
		org.omg.CORBA.Object clientIor = null;
		try
		{
			clientIor = (org.omg.CORBA.Object) clientReference;
		}
		catch (ClassCastException cce)
		{
			return false;
		}
		
		//Now compare that IORs match
		return ((org.omg.CORBA.Object)ejbHome.hpmw_getHomeOpaqueReference())._is_equivalent(clientIor);
	}

    void deploy(EjbHome ejbHome) throws EjbContainerException {
	Servant servant = null;

	Object delegator = ejbHome.getHomeDelegator();
	String homeInterfaceName = ejbHome.getDeploymentDescriptor().getHome();

	try {
	    // For a home interface "a.b.AccountHome" the Tie class is "a.b._AccountHome_Tie", loaded
	    // through the bean's class loader and built with the delegator as its one Object argument.
	    String className = AbstractReferenceGeneratorDelegate.buildTieClassName(homeInterfaceName);
	    Class tieClass = Class.forName(className, true, ejbHome.getEjbClassLoader());
	    Class[] classes = new Class[1];
	    classes[0] = Class.forName("java.lang.Object");
	    Constructor constructor = tieClass.getConstructor(classes);
	    servant = (Servant) constructor.newInstance(delegator);
	}
	catch (Exception e) {
	    String ejbName = ((DeploymentDescriptorCommon)ejbHome.getDeploymentDescriptor()).getEjbName();
	    m_logger.critical("unexpectedServantException", ejbName, e);
	    throw new EjbContainerSystemException("Could not create Servant: " + e);
	}
		

		// Set the servant for the ejbHome
	ejbHome.hpmw_setHomeOpaqueServant(servant);

	//Create the home's object ID and convert to byte array
	byte[] buffer = null;
	String repositoryId = null;

	EJBHome homeInterfaceRef = null;
	try
	{
	    // Unlike the entity ID, this ID has no primary key, so each home has exactly one
	    // reference.
	    EJBObjectID objectID = new EJBObjectID( ejbHome.getApplication(),
                                        ((DeploymentDescriptorCommon) ejbHome.getDeploymentDescriptor()).getEjbName() );
            // The servant is created first because the repository ID for the reference is read
            // from it.
            buffer = ((HPObjectID) objectID).toByteArray();

                //Ask the servant for the repository ID
		repositoryId = servant._all_interfaces(null, null)[0];
	}
	catch (Exception e)
	{
	    String ejbName = ((DeploymentDescriptorCommon)ejbHome.getDeploymentDescriptor()).getEjbName();
	    m_logger.critical("unexpectedClientException", ejbName, e);
		throw new EjbContainerException("Could not create client create repository ID for " + ((DeploymentDescriptorCommon)ejbHome.getDeploymentDescriptor()).getEjbName());
	}

	try {
            // The reference is created from the ID alone; no servant is activated.
            Object obj = m_homePoa.create_reference_with_id(buffer, repositoryId);
            homeInterfaceRef = narrowToEJBHome(obj,
					         ejbHome.getDeploymentDescriptor().getHome(),
					         ejbHome);
    	}
	catch (Exception e) {
            // Failures here are both printed to standard error and logged before being rethrown as
            // a checked container exception.
            e.printStackTrace();        
            String ejbName = ((DeploymentDescriptorCommon)ejbHome.getDeploymentDescriptor()).getEjbName();
            m_logger.critical("unexpectedClientException", ejbName, e);
		throw new EjbContainerException(e.getMessage());
	}

	// Stored last. If an earlier step fails, the home keeps its new servant but has no reference.
	ejbHome.hpmw_setHomeOpaqueReference(homeInterfaceRef);
    }
}
