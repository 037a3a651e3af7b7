/*
 * Servant locator for the entity POAs. Because those POAs retain no servants, the ORB calls
 * preinvoke before each request and postinvoke after it. preinvoke decodes the object ID and finds
 * the deployed home by application and EJB name. It hands the primary key to the home's delegator,
 * switches the thread's context class loader to the bean's, and returns the home's shared servant.
 * postinvoke restores the class loader that preinvoke saved for that thread.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transport.corba;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.DeployedBeanRepository;
import com.hp.mwlabs.j2ee.containers.ejb.EntityDelegator;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome;
import com.hp.mwlabs.j2ee.corba.EJBObjectID;
import com.hp.mwlabs.j2ee.corba.HPObjectID;

import java.io.IOException;

import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPOA;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

public class EntityServantLocator extends ServantLocatorPOA {

    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

	/**
	 * Holds a separate saved loader for each thread, so requests running on different threads do
	 * not overwrite each other's saved loader.
	 */
	private ThreadLocal m_contextClassLoader = new ThreadLocal();
	/**
	 * Used only to deserialize object IDs, so that primary-key classes resolve through the bean's
	 * loader.
	 */
	private ClassLoader m_ejbClassLoader;

	public EntityServantLocator(ClassLoader loader) {
	    m_ejbClassLoader = loader;
	}
	
	/* Restore the context class loader saved in preinvoke */
	public void postinvoke(byte[] oid, POA poa, String operation, java.lang.Object the_cookie, Servant the_servant)
	{
		Thread.currentThread().setContextClassLoader((ClassLoader)m_contextClassLoader.get());
	}
	
	public Servant preinvoke(byte[] oid, POA poa, String method, CookieHolder cookie) throws ForwardRequest
	{
		EntityObjectID entityKey = null;
		String ejbName = null;
		Object pk = null;
		
		//Extract the objectID into an EntityObjectKey...which will convert the stream to an object
		try
		{
			// The Throwable branch also covers class-loading failures and an ID that is not an
			// EntityObjectID. Every decoding failure becomes OBJ_ADAPTER.
			entityKey = (EntityObjectID) HPObjectID.extract(oid, m_ejbClassLoader);
		}
		catch (IOException ioe)
		{
         m_logger.error("unexpectedIOException", ioe);  
         throw new OBJ_ADAPTER("Could not convert ObjectID to entity object key");
		}
		catch (Throwable t)
		{
         m_logger.error("unexpectedThrowable", t);  
         throw new OBJ_ADAPTER("Could not convert ObjectID to entity object key");
		}
		
		//Find the instance of the home which is deployed
		ejbName = ((EJBObjectID)entityKey).getEjbName();
		pk = entityKey.getPrimaryKey();

		EntityEjbHome ejbHome = (EntityEjbHome)DeployedBeanRepository.getByEjbName(((HPObjectID)entityKey).getApplication(), ejbName);
		
		if(ejbHome == null)
		{
         m_logger.debug("homeNotDeployed", ejbName);
         // A home that is absent from the repository is reported as TRANSIENT, a CORBA system
         // exception that tells the client the request may succeed later.
         throw new TRANSIENT(ejbName + " not deployed in repository.");
		}
		
		//Now we ask for the delegator
                EntityDelegator delegator = (EntityDelegator)ejbHome.getRemoteEntityDelegator();
	
		try
		{
			// The key is handed over before the servant is returned. The same servant serves every
			// entity of the home, so the key tells it which entity this call is for.
			delegator.hpmw_setPrimaryKey(pk);
		}
		catch (Throwable t)
		{
         		m_logger.error("unexpectedThrowable", t);  
         		throw new OBJ_ADAPTER("Could not set primary key for thread local.");	
		}
		
		// The current loader is saved before the switch, because postinvoke puts it back.
		m_contextClassLoader.set(Thread.currentThread().getContextClassLoader());
		Thread.currentThread().setContextClassLoader(ejbHome.getEjbClassLoader());

		return (Servant) ejbHome.hpmw_getRemoteOpaqueServant();
	}	
}
