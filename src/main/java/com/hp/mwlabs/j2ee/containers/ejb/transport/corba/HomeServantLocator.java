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
 * Servant locator for home interface objects.
 */
public class HomeServantLocator extends ServantLocatorPOA
{
    /** Channel for logging */
    protected static Logger m_logger = LogChannelFactory.getChannel( "ejbContainer" ).getLogger();

    /**
     * Holds, per dispatch thread, the context classloader that preinvoke replaced. One locator
     * serves concurrent requests, so a single field would mix up threads.
     */
    private ThreadLocal m_contextClassLoader = new ThreadLocal();




    /**
     * Called after a request is delivered to the ejb. Used to reset
     * context classloader to a sane state.
     */
    public void postinvoke( byte[] oid, POA poa, String operation,
                            Object the_cookie, Servant the_servant )
    {
        // Puts back the loader that preinvoke saved on this thread. For one request the POA calls
        // preinvoke and postinvoke on the same thread.
        Thread.currentThread().setContextClassLoader( (ClassLoader)m_contextClassLoader.get() );
    }


    
    /**
     * Called before a request is to be delivered through the POA
     * (called almost before anything else in dispatch)
     */
    public Servant preinvoke( byte[] oid, POA poa, String operation,
                              CookieHolder cookie ) throws ForwardRequest
    {
        try
        {
            // get the key
            EJBObjectID key = (EJBObjectID)HPObjectID.extract( oid );

            // get the home
            EjbHome home = DeployedBeanRepository.getByEjbName(
                                                               ((HPObjectID)key).getApplication(),
                                                               key.getEjbName() );

            // A missing home means the bean is not deployed at this moment. TRANSIENT lets the
            // client treat the failure as temporary.
            if ( home == null )
            {
                m_logger.debug( "homeNotDeployed",
                                key.getFullName() );
                throw new TRANSIENT( key.getFullName() + " not deployed in repository." );
            }
 
            // Save previous classloader for later.
            m_contextClassLoader.set( Thread.currentThread().getContextClassLoader() );
            // The previous loader must be saved before this switch, because postinvoke restores
            // whatever was saved. While the servant runs, classes are resolved through the home's
            // EJB classloader.
            Thread.currentThread().setContextClassLoader( home.getEjbClassLoader() );

            // return the home's servant
            return (Servant) home.hpmw_getHomeOpaqueServant();
        }
        catch ( TRANSIENT tr )
        {
            throw tr;
        }
        catch ( Throwable th )
        {
            th.printStackTrace();

            throw new OBJ_ADAPTER( "Could not read object ID" );
        }
    } 
}
