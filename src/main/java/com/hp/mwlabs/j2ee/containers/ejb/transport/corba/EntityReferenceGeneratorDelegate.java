/*
 * Creates and recognizes client references to entity beans of one application. The constructor
 * builds a dedicated POA under the root POA and attaches an EntityServantLocator as its servant
 * manager. deploy must run for a home before getReference, because it stores the Tie servant whose
 * repository ID getReference reads. A reference is created without activating any object, since
 * the primary key travels inside the object ID and the locator decodes it on each call.
 * isIdentical reverses that encoding to compare primary keys.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transport.corba;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerSystemException;
import com.hp.mwlabs.j2ee.containers.ejb.EntityDelegator;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.corba.HPObjectID;
import com.hp.mwlabs.j2ee.corba.PoaPolicyCreationStrategy;

import java.io.IOException;
import java.lang.reflect.Constructor;

import javax.ejb.EJBObject;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.WrongAdapter;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.Servant;

public class EntityReferenceGeneratorDelegate extends AbstractReferenceGeneratorDelegate
{
	
	/**
	 * One entity POA per application; every entity bean of that application is reached through it.
	 */
	protected POA m_ejbObjectPoa = null;

    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
		
	public EntityReferenceGeneratorDelegate(POA rootPoa, ORB orb, PoaPolicyCreationStrategy policyStrategy, String applicationName, ClassLoader classloader) throws EjbContainerException
	{
		EntityServantLocator locator = new EntityServantLocator(classloader);
		Policy[] policies = createDefaultPoaPolicies(rootPoa);
		// The strategy may replace the defaults, but set_servant_manager below throws WrongPolicy
		// unless the result keeps the USE_SERVANT_MANAGER request-processing policy.
		policies = policyStrategy.createPoaPolicies(policies, rootPoa, orb);

		//Try to create the entity POA for this application
		try
		{
			// The name depends only on the application name. A second delegate for the same
			// application under this root POA fails with AdapterAlreadyExists.
			m_ejbObjectPoa = rootPoa.create_POA("hpmw.ejb.entity." + applicationName, rootPoa.the_POAManager(), policies);
		}
		catch (InvalidPolicy ipe)
		{
         m_logger.critical("invalidPolicy", ipe);
         throw new EjbContainerException(ipe.getMessage());
		}
		catch (AdapterAlreadyExists aaee)
		{
         m_logger.critical("adapterAlreadyExists", aaee);
         throw new EjbContainerException(aaee.getMessage());
		}
				
		//Try to bind the locator to the POA
		try
		{
			// _this(orb) yields a CORBA reference to the locator servant, which is the form
			// set_servant_manager expects.
			m_ejbObjectPoa.set_servant_manager(locator._this(orb));
		}
		catch (WrongPolicy wpe)
		{
         m_logger.critical("wrongPolicy", wpe);
         throw new EjbContainerException("Could not set servant locator on POA");
		}
	}

	public EJBObject getReference(EntityEjbHome ejbHome, Object primaryKey)
	{		
         m_logger.debug("primaryKey", primaryKey);

         String ejbName = ((DeploymentDescriptorCommon)ejbHome.getDeploymentDescriptor()).getEjbName();
         m_logger.debug("ejbName", ejbName);

         String remoteInterfaceName = ejbHome.getDeploymentDescriptor().getRemote();
         m_logger.debug("remoteInterfaceName", remoteInterfaceName);

         EntityObjectID entityObjectKey = new EntityObjectID(ejbHome.getApplication(), ejbName, primaryKey);

         try {
	   // The object ID carries the application, EJB name and primary key. For example, primary key
	   // 42 yields a distinct ID and so a distinct reference from primary key 43.
	   byte[] objectId = ((HPObjectID)entityObjectKey).toByteArray();
	   // Reads the repository ID from the first interface of the Tie servant stored by deploy. If
	   // deploy has not run, the null servant fails here and is reported as the system exception
	   // below.
	   String repositoryId = ((Servant) ejbHome.hpmw_getRemoteOpaqueServant())._all_interfaces(null, null)[0];

	   Object obj = m_ejbObjectPoa.create_reference_with_id(objectId, repositoryId);

	   // The narrow runs with the bean's class loader, so the remote interface class resolves as
	   // the bean sees it.
	   return narrowToEJBObject(obj, remoteInterfaceName, ejbHome);
         } catch (Exception e) {
            m_logger.error("referenceCreationFailure", primaryKey, ejbHome, e);  
            throw new EjbContainerSystemException("Could not create entity EJBObject reference for clients.");
         }
	}

	public boolean isIdentical(EJBObject clientReference, EntityEjbBean ejbObject)
	{		
		//The incoming object cannot be null
		if(clientReference == null)
		{
			return false;
		}
		
		/* Attempt to extract the ObjectID.  Two likely results 
		*  1.  Object is narrowable (IE, is a CORBA object) but isn't legitimately from this container
		*  2.  Object is from this container...compare
		*/
		Object clientPk = null;
		
		byte[] buffer = null;
		EntityObjectID entityKey = null;
		try
		{
			// WrongAdapter means the reference was not made by this application's entity POA.
			// ClassCastException means the client object is not a CORBA object at all. Both simply
			// mean "not identical".
			buffer = m_ejbObjectPoa.reference_to_id((org.omg.CORBA.Object) clientReference);
		}
		catch (WrongAdapter wae)
		{
			return false;
		}
		catch (WrongPolicy wpe)
		{
         m_logger.error("identityWrongPolicy", wpe);  
         return false;
		}
		catch (ClassCastException e)
		{
			return false;
		}

		try
		{
			// The object ID is decoded back into the EntityObjectID built by getReference;
			// decoding failures count as "not identical".
			entityKey = (EntityObjectID) HPObjectID.extract(buffer);
		}
		catch (ClassNotFoundException e)
		{
         m_logger.error("unexpectedException", e);  
		 return false;
		}
		catch (IOException ioe)
		{
         m_logger.error("unexpectedException", ioe);  
         return false;
		}
		
		clientPk = entityKey.getPrimaryKey();
		
		if(clientPk == null)
		{
         m_logger.error("nullPK");  
         return false;
		}
		
		Object pk = ejbObject.hpmw_getPrimaryKey();
		
		// Identity is primary-key equality. For example, a client key Integer 7 and a bean key
		// Integer 7 give true, even across two reference objects.
		return clientPk.equals(pk);
	}
	
	protected void deploy(EntityEjbHome ejbHome)
	{
		// Create the servant object which is used to delegate calls to the
		// EJBObject implementation
		Servant servant = null;
		
		EntityDelegator delegator = (EntityDelegator)ejbHome.getRemoteEntityDelegator();
		String remoteInterfaceName = ejbHome.getDeploymentDescriptor().getRemote();
		
		try
		{
			// For a remote interface "a.b.Account" the Tie class is "a.b._Account_Tie", loaded
			// through the bean's class loader.
			String className = AbstractReferenceGeneratorDelegate.buildTieClassName(remoteInterfaceName);
			Class tieClass = Class.forName(className, true, ejbHome.getEjbClassLoader());
			Class[] classes = new Class[1];
			classes[0] = Class.forName("java.lang.Object");
			// Looks up the constructor that takes one Object, so the delegator can be passed in
			// without a typed signature.
			Constructor constructor = tieClass.getConstructor(classes);
			servant = (Servant) constructor.newInstance(delegator);
		}
		catch (Exception e)
		{
         m_logger.critical("servantCreationFailed", ejbHome, e);
         throw new EjbContainerSystemException("Could not create Servant: " + e);
		}

		// Associate the RMI-IIOP servant with the EJBBean
		ejbHome.hpmw_setRemoteOpaqueServant(servant);
	}
}
