/*
 * Sets up the CORBA side of the EJB container once and then serves every deployment through one
 * shared reference generator. The constructor resolves the ORB's root POA and activates its POA
 * manager. It then builds the generator from the root POA, the ORB and the policy strategy. Any
 * failure is logged and rethrown as an unchecked container system exception, so a half-built
 * manager is never returned. Each deployEjb overload passes the home to that generator and returns
 * the same generator instance.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transport.corba;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerSystemException;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.services.TransportManager;
import com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator;
import com.hp.mwlabs.j2ee.corba.PoaPolicyCreationStrategy;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;

/*
 * CORBA transport manager: activates the root POA and hands EJB homes
 * to the reference generator for deployment.
 */
public class CorbaTransportManager implements TransportManager {
 	
	/**
	 * Set once in the constructor and shared by all three deployEjb overloads, so every bean kind
	 * is deployed through the same generator object.
	 */
	private TransportReferenceGeneratorImpl m_referenceGenerator = null;
	
    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

	public CorbaTransportManager(ORB orb, PoaPolicyCreationStrategy policyStrategy)
	{

		//Get the root POA
		POA rootPoa = null;
		try
		{
			// "RootPOA" is the standard initial-reference name; InvalidName means the ORB has no
			// root POA to give.
			rootPoa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		}
		catch (InvalidName ine)
		{
         m_logger.error("invalidName", ine);
         throw new EjbContainerSystemException("Could not get reference to root POA");
		}
		
		// Activate the POAManager
		try
		{
			// A new POA manager starts in the holding state and queues requests instead of
			// dispatching them. The entity and home POAs are created on this same manager, so this
			// one activation covers them too.
			rootPoa.the_POAManager().activate();
		}
		catch (AdapterInactive aie)
		{
         m_logger.error("adapterInactive", aie);
         throw new EjbContainerSystemException("Could not activate POAManager for root POA");
		}
		
		//Try to create the factory
		try
		{
			// Only EjbContainerException is caught here; the checked exception becomes an
			// unchecked one and keeps only its message.
			m_referenceGenerator = new TransportReferenceGeneratorImpl(rootPoa, orb, policyStrategy);
		}
		catch (EjbContainerException e)
		{
         m_logger.error("referenceGeneratorCreateFailed", e);
         throw new EjbContainerSystemException(e.getMessage());
		}
	}

	/**
	 * The three overloads differ only in the static type of the home. Each returns the generator
	 * itself as the TransportReferenceGenerator.
	 */
	public TransportReferenceGenerator deployEjb(StatelessSessionEjbHome ejbHome) throws EjbContainerException
	{
		m_referenceGenerator.deploy(ejbHome);
		return m_referenceGenerator;
	}

	public TransportReferenceGenerator deployEjb(StatefulSessionEjbHome ejbHome) throws EjbContainerException
	{
		m_referenceGenerator.deploy(ejbHome);
		return m_referenceGenerator;
	}

	public TransportReferenceGenerator deployEjb(EntityEjbHome ejbHome) throws EjbContainerException
	{
		m_referenceGenerator.deploy(ejbHome);
		return m_referenceGenerator;
	}
}
