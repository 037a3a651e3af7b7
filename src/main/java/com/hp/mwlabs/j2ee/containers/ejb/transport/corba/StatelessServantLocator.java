package com.hp.mwlabs.j2ee.containers.ejb.transport.corba;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.DeployedBeanRepository;
import com.hp.mwlabs.j2ee.containers.ejb.EjbHome;
import com.hp.mwlabs.j2ee.corba.EJBObjectID;
import com.hp.mwlabs.j2ee.corba.HPObjectID;

import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPOA;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * Allows the CORBA infrastructure to get servants for the implementation object
 * of an ejbObject.
 */
public class StatelessServantLocator extends ServantLocatorPOA
{

    /** Channel for Logging messages */
    protected static Logger m_logger = LogChannelFactory.getChannel( "ejbContainer" ).getLogger();


    /**
     * Per-thread loader saved by preinvoke and restored by postinvoke. It keeps concurrent
     * requests on the shared locator apart.
     */
    private ThreadLocal m_contextClassLoader = new ThreadLocal();


    /**
     * Called after a request is delivered to the ejb. Used to reset
     * context classloader to a sane state.
     */
    public void postinvoke( byte[] oid, POA poa, String operation,
                            Object the_cookie, Servant the_servant )
    {
        // Restores the loader that preinvoke saved on this thread. The POA calls postinvoke only
        // after preinvoke returned a servant.
        Thread.currentThread().setContextClassLoader( (ClassLoader)m_contextClassLoader.get() );
    }


    /**
     * Called before a request is to be delivered through the POA.
     */
    public Servant preinvoke( byte[] oid, POA poa, String operation, CookieHolder cookie )
        throws ForwardRequest
    {
        EJBObjectID objectID = null;

        // parse the oid so we can find the home for this EJBObject
        try
        {
            // Any failure here, including an id of another type, becomes OBJ_ADAPTER.
            objectID = (EJBObjectID)HPObjectID.extract( oid );
        }
        catch ( Throwable th )
        {
            m_logger.error( "unexpectedException", th );
            throw new OBJ_ADAPTER( "Could not read ObjectID" );
        }
        
        // get the home
        EjbHome home = DeployedBeanRepository.getByEjbName(
                                                           ((HPObjectID)objectID).getApplication(),
                                                           objectID.getEjbName() );

        // if the bean isn't deployed, throw TRANSIENT
        if ( home == null )
        {
            m_logger.debug( "beanNotDeployed", objectID.getFullName() );
            // TRANSIENT marks the bean as not deployed at this moment, so the failure is
            // temporary.
            throw new TRANSIENT( objectID.getFullName() + " not deployed in repository." );
        }

        // get the servant that was instantiated during deployment
        Servant servant = (Servant) home.hpmw_getRemoteOpaqueServant();

        // The same servant, created by deploy, is returned for every request to this bean.
        m_logger.debug( "returningServant", servant, objectID.getFullName() );

        // Save previous classloader for later.
        m_contextClassLoader.set( Thread.currentThread().getContextClassLoader() );
        // The previous loader must be saved before this switch, because postinvoke restores the
        // saved value.
        Thread.currentThread().setContextClassLoader( home.getEjbClassLoader() );

        // pass the servant back to the dispatcher
        return servant;
    }


}
