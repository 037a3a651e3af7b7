package com.hp.mwlabs.j2ee.containers.ejb.transport.corba;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.DeployedBeanRepository;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.SessionSerializationController;
import com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.services.EjbSessionException;
import com.hp.mwlabs.j2ee.corba.EJBObjectID;
import com.hp.mwlabs.j2ee.corba.HPObjectID;

import java.io.IOException;

import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPOA;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * Allows the CORBA infrastructure to get servants for the implementation object
 * of the identified ejbObject.
 */
public class StatefulServantLocator extends ServantLocatorPOA
{
    protected static Logger m_logger =
            LogChannelFactory.getChannel( "ejbContainer" ).getLogger();

    /**
     * Per-thread loader saved by preinvoke. It is set only on the path that returns a servant.
     */
    private ThreadLocal m_contextClassLoader = new ThreadLocal();




    /**
     * Method is called after the servant is dispatched. Sets the 
     * context classloader to a sane state.
     *
     * @param oid byte [] - object id of target servant.
     * @param poa poa that is encapsulating this servant locator call.
     * @param operation operation being invoked on the servant.
     * @param cookie Object that was returned to the dispatcher from the preinvoke() method.
     * @param servant Servant the request was dispatched to.
     */
    public void postinvoke( byte [] oid, POA poa, String operation,
                            Object cookie, Servant servant )
    {
        // Restores the loader saved by preinvoke. The POA calls postinvoke only after preinvoke
        // returned a servant, and that is the only path that saves a loader.
        Thread.currentThread().setContextClassLoader( (ClassLoader)m_contextClassLoader.get() );
    }
    
    
    




    /**
     * Called by the CORBA infrastructure to get a servant for the objectId given.
     * Looks up the deployed home for the objectId, gets the session from it, and
     * returns the servant for that session.
     *
     * @param oid Object id that needs to be converted to a servant.
     * @param poa poa that is encapsulating this servant locator call.
     * @param operation Operation to be invoked on the target object.
     * @param cookie Holder for a cookie handed back to postinvoke().
     */
    public Servant preinvoke( byte [] oid, POA poa, String operation, CookieHolder cookie )
        throws ForwardRequest
    {
        StatefulSessionObjectID id = null;
        String sessionKey = null;
        String ejbName = null;

        // Extract the stateful session object id from the oid bytes
        id = extractOID( oid );

        // get application and ejb name information for user exceptions
        Application application = ((HPObjectID)id).getApplication();
        // The ejb name is read before the home lookup, so the exceptions below can name the bean.
        ejbName = ((EJBObjectID)id).getEjbName();

        // Look up the deployed home
        StatefulSessionEjbHome home = (StatefulSessionEjbHome)
            DeployedBeanRepository.getByEjbName(
                    ( (HPObjectID)id ).getApplication(), ejbName );

        // A missing home means the bean is not deployed now. TRANSIENT marks the failure as
        // temporary, unlike OBJECT_NOT_EXIST below.
        if ( home == null )
        {
            // The bean isn't deployed
            m_logger.debug( "homeNotDeployed", ejbName );
            throw new TRANSIENT( application + "." + ejbName + " is not currently deployed." );
        }

        // Use stateful session key to get session for this request
        sessionKey = id.getUuid();

        // Stays null if the home raises EjbSessionException. That case and a session that is no
        // longer accessible both end in OBJECT_NOT_EXIST.
        StatefulSessionEjbBean ejbObject = null;

        try
        {
            // Get the session for this objectId.
            ejbObject = home.getBeanContainerImplementationForDispatch( sessionKey );
        }
        catch ( EjbSessionException se )
        {
            // The session could not be obtained; ejbObject stays null and
            // the object is reported as not existing.
            m_logger.warn( "sessionException", sessionKey, ejbName );
        }


        // Check if the session still exists
        if ( ejbObject != null && ejbObject.isAccessible() )
        {
            // The servant is obtained before the loader switch. If tie creation throws, the
            // thread's loader has not been changed and nothing is left to restore.
            Servant servant = null;

            // Generate servant
            servant = generateServant( ejbObject, sessionKey, ejbName, application, home );

            // Switch the context classloader; postinvoke restores it
            setContextClassLoader( home );


            // Pass control back to the orb so it can invoke a servant
            return servant;
        }
        else
        {
            // Throw OBJECT_NOT_EXIST()
            m_logger.debug( "objectNotExist", sessionKey, ejbName );
            // OBJECT_NOT_EXIST tells the client this session is gone, as opposed to the bean being
            // undeployed.
            throw new OBJECT_NOT_EXIST( "The object identified by " + sessionKey + " does not exist" );
        }
    }



    /**
     * Saves the current context classloader and sets the ejb classloader of the
     * home as the context classloader.
     *
     * @param home Home that handed out this reference.
     */
    private void setContextClassLoader( StatefulSessionEjbHome home )
    {
        // Save previous classloader for postinvoke.
        m_contextClassLoader.set( Thread.currentThread().getContextClassLoader() );
        // The save must come before the switch, because postinvoke restores the saved value.
        Thread.currentThread().setContextClassLoader( home.getEjbClassLoader() );
    }


    /**
     * Return's servant with ties to the real implementation for the server to use.
     * Servants are cached at the opaque EJBObject level.
     *
     * @param ejbObject Session bean whose servant is returned.
     * @param sessionKey key of the session.
     * @param ejbName name of the ejb.
     * @param application application of the ejb.
     * @param home Home that handed out the session bean.
     */
    private Servant generateServant(
            StatefulSessionEjbBean ejbObject, String sessionKey, String ejbName,
            Application application, StatefulSessionEjbHome home )
    {
        Servant servant = null;
        // The servant is cached per session. It may already have been stored by getReference in
        // the stateful delegate, or by an earlier dispatch.
        servant = (Servant)ejbObject.getOpaqueServant();
        if ( servant != null )
        {
            m_logger.debug( "returningServant", servant, sessionKey, ejbName, application );
        }
        else
        {
            m_logger.debug( "creatingServant", sessionKey, ejbName, application );

            // Create servant - to be returned for saving
            try
            {
                // Create tie for remote.
                servant = StatefulReferenceGeneratorDelegate.createTieForRemote( 
                    home.getDeploymentDescriptor().getRemote(), (SessionSerializationController)ejbObject.getDelegator() );

                m_logger.debug( "createdServant", servant, sessionKey, ejbName );
            }
            catch ( EjbContainerException ece )
            {
                m_logger.error( "servantCreationFailure", ece );
                // Failure to build the tie is reported to the client as OBJ_ADAPTER.
                throw new OBJ_ADAPTER( "Unable to generate Tie for POA" );
            }

            // Cache the servant on the session so that later dispatches
            // against that session reuse it
            ejbObject.setOpaqueServant( servant );

            // Return servant
            m_logger.debug( "returningServant", servant, sessionKey, ejbName, application );
        }

        return servant;
    }


    /**
     * get a stateful session object ID out of the opaque array that was passed in.
     */
    private StatefulSessionObjectID extractOID( byte[] the_oid )
    {
        // An IOException while reading the id gives OBJ_ADAPTER. Anything else, such as a
        // ClassCastException when the id is not a stateful session id, gives OBJECT_NOT_EXIST.
        try
        {
            // read the object key from the oid
            StatefulSessionObjectID key = (StatefulSessionObjectID)HPObjectID.extract( the_oid );

            // return it
            return key;
        }
        catch ( IOException ioe )
        {
            m_logger.error( "unexpectedException", ioe );
            throw new OBJ_ADAPTER(
                "Unable to convert OID to stateful session key: " + ioe );
        }
        catch ( Throwable t )
        {
            m_logger.error( "unexpectedException", t );
            throw new OBJECT_NOT_EXIST( "Unable to create stateful session key: " + t );
        }
    }
}
