package com.hp.mwlabs.j2ee.containers.ejb.transport.corba;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerSystemException;
import com.hp.mwlabs.j2ee.containers.ejb.SessionSerializationController;
import com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.corba.HPObjectID;
import com.hp.mwlabs.j2ee.corba.PoaPolicyCreationStrategy;

import java.lang.reflect.Constructor;

import javax.ejb.EJBObject;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPOA;

/**
 * Generates CORBA references for use by clients of the Stateful Session bean.
 * <p>
 * In the case of Stateful session beans, ServantLocation is used. A ServantLocator
 * is registered with the POA that handles stateful session object ids; it looks up
 * the session for the object id and returns its servant on each invocation.
 */
public class StatefulReferenceGeneratorDelegate extends AbstractReferenceGeneratorDelegate
{
    /** Poa that does the actual dispatching to servants */
    protected POA m_ejbObjectPoa = null;

    /** A generic logger */
    protected static Logger m_logger = LogChannelFactory.getChannel(
        "ejbContainer" ).getLogger();



    /**
     * Configures the Stateful Session Reference Generator.  Performs POA
     * creation with the default and strategy specific policies, and registers
     * a servant locator with the POA.
     *
     * @param rootPoa the parent POA of the created POA.
     * @param orb an orb used to convert servant locators to CORBA objects
     *            suitable for registration with POAs.
     * @param policyStrategy a strategy to generate POA policies used for this POA.
     * @param applicationName the name of the application used as part of the POA naming
     *                        convention so this POA can be reduced to the level of
     *                        application partitioning.
     *
     * @exception EjbContainerException if the POA cannot be created or configured.
     */
    public StatefulReferenceGeneratorDelegate( 
            POA rootPoa, ORB orb, PoaPolicyCreationStrategy policyStrategy, String applicationName )
            throws EjbContainerException
    {
        // Create servant locator
        ServantLocatorPOA locator = new StatefulServantLocator();

        // Get default EJB & HP specific POA policies
        Policy [] policies = createDefaultPoaPolicies( rootPoa );

        // Get strategy specific policies
        policies = policyStrategy.createPoaPolicies( policies, rootPoa, orb );

        // The POA name is "hpmw.ejb.stateful." plus the application name, for example
        // "hpmw.ejb.stateful.shop". That gives one such POA per application under the root POA. A
        // second delegate for the same application fails with AdapterAlreadyExists.
        try
        {
            // Create POA
            m_ejbObjectPoa = rootPoa.create_POA( "hpmw.ejb.stateful." + applicationName,
                                                             rootPoa.the_POAManager(),
                                                             policies );
        }
        catch ( InvalidPolicy ipe )
        {
            // Log this error
            m_logger.critical( "invalidPolicy", ipe );

            // Throw system exception with descriptive text
            throw new EjbContainerException( "Could not create POA: " + ipe );
        }
        catch ( AdapterAlreadyExists aaee )
        {
            // Log this error
            m_logger.critical( "adapterAlreadyExists", aaee );

            // Throw system exception with descriptive text
            throw new EjbContainerException( "POA already exists: " + aaee );
        }

        // The POA raises WrongPolicy if its policies do not allow a servant manager. Those
        // policies come from createDefaultPoaPolicies and the strategy. On failure the new POA is
        // destroyed so its name is not left registered.
        try
        {
            // Set servant manager on POA
            m_ejbObjectPoa.set_servant_manager( locator._this( orb ) );
        }
        catch ( WrongPolicy wpe )
        {
            // Log this error
            m_logger.critical( "wrongPolicy", wpe );

            // Clean up the poa
            m_ejbObjectPoa.destroy( false, false );
            throw new EjbContainerException( "Could not set servant manager." );
        }
    }





    /**
     * Returns the client reference for the session of the delegator, creating
     * and caching it on first use.
     */
    public EJBObject getReference( SessionSerializationController delegator )
    {
        // The delegator's impl must be a StatefulSessionEjbBean. Any other type fails here with
        // ClassCastException, outside the try below.
        StatefulSessionEjbBean containerImpl = (StatefulSessionEjbBean)delegator.getImpl();

        // Get local variables from session controller bean
        Application application =
            containerImpl.getHomeImplementation().getApplication();

        String ejbName =
            ((DeploymentDescriptorCommon)containerImpl.getHomeImplementation().
                getDeploymentDescriptor()).getEjbName();

        // One reference per session, cached on the bean. After the first call the POA is not
        // touched again.
        Object ejbObject = containerImpl.getOpaqueReference();
        if ( ejbObject != null )
        {
            m_logger.debug( "returningReference",
                            ejbObject, delegator, ejbName );

            return (EJBObject)ejbObject;
        }

        m_logger.debug( "referenceNotAvailable", delegator );
        
        // Get sessionkey for delegator
        String uuid = ((StatefulSessionEjbBean)delegator.getImpl()).getObjectSessionKey();

        // Create StatefulSessionKey (Our objectId)
        StatefulSessionObjectID key =
            new StatefulSessionObjectID( application, ejbName, uuid );

        // The remote interface name selects both the tie class and the type used for narrowing.
        String remoteInterfaceName =
            containerImpl.getHomeImplementation().getDeploymentDescriptor().getRemote();

        m_logger.debug( "creatingReference", 
                        application, ejbName, uuid, remoteInterfaceName );

        try
        {
            // Use key built to date in order to use the create_reference_with_id() method on the poa
            // instance that was passed in during initialization
            byte[] objectId = ((HPObjectID)key).toByteArray();

            // Get servant to put in poa specific to this delegator
            Servant servant =
                createTieForRemote( remoteInterfaceName, delegator );

            // The servant is stored on the session before the reference exists. The stateful
            // locator's first dispatch for this session can then reuse it instead of building a
            // second tie.
            containerImpl.setOpaqueServant( servant );

            // The first interface the tie reports is used as the repository id carried in the
            // reference.
            String repositoryId = servant._all_interfaces( null, null )[0];

            // Load the remote interface class through the class loader of the
            // bean implementation.
            Class.forName( remoteInterfaceName, true,
                           containerImpl.getClass().getClassLoader() );

            // This only creates a reference and activates nothing. On each request the servant
            // locator maps this id, which holds application, ejb name and session key, back to the
            // session's servant.
            Object obj = m_ejbObjectPoa.create_reference_with_id( objectId, repositoryId );

            // Narrow this object reference into an EJBObject reference
            ejbObject = narrowToEJBObject( obj, remoteInterfaceName,
                                           containerImpl.getHomeImplementation() );

            // cache the EJBObject into the delegator.
            ((StatefulSessionEjbBean)delegator.getImpl()).setOpaqueReference( ejbObject );


            return (EJBObject)ejbObject;
        }
        catch ( Exception e )
        {
            // Any checked or runtime failure above ends here and is rethrown as
            // EjbContainerSystemException.
            m_logger.error( "referenceCreateFailure", delegator, ejbName, e );
           
            throw new EjbContainerSystemException( "Could not create stateful session EJBObject reference for clients: " + e );
        }
    }


    /**
     * Determines if the EJBObject is identical to this controller.
     *
     * @return true if the client reference is a CORBA object equivalent to the
     *         opaque reference of the given session bean.
     */
    public boolean isIdentical( EJBObject clientReference,
                                StatefulSessionEjbBean ejbObject )
    {
        // Check for nulls
        if ( clientReference == null )
        {
            // A null reference is never identical to a session.
            return false;
        }

        org.omg.CORBA.Object obj = null;
        
        // Only CORBA references can be compared. Any other EJBObject implementation is reported as
        // not identical.
        try
        {
            // We need a target object for this test
            obj = (org.omg.CORBA.Object)clientReference;

        }
        catch ( ClassCastException e )
        {
            // This test is only for CORBA - ClassCastException will help us identify
            // that a non-CORBA EJBObject was passed.
            return false;
        }

        // The ORB decides by comparing object references, not by equals() on the EJBObject.
        return obj._is_equivalent( (org.omg.CORBA.Object)ejbObject.getOpaqueReference() );
    }





    /**
     * Creates a Tie implementation for a remote interface.
     *
     * @param remoteInterfaceName name of the remote interface implemented by ejbObject
     * @param ejbObject Target object of the method invocations dispatched through the tie returned.
     *
     * @return A Tie class specific to the remote interface handed to us
     */
    protected static Servant createTieForRemote(
        String remoteInterfaceName, SessionSerializationController ejbObject )
        throws EjbContainerException
    {
        // The tie class name is derived from the remote interface name.
        String tieName =
            AbstractReferenceGeneratorDelegate.buildTieClassName( remoteInterfaceName );

        Servant servant = null;

        try
        {
            // The tie is resolved through the loader of the controller's class, not the thread's
            // context loader.
            Class clazz = Class.forName(
                tieName, true, ejbObject.getClass().getClassLoader() );

            // Get constructor that takes only a java.lang.Object
            Class [] classes = { Class.forName( "java.lang.Object" ) };
            // Every tie must have a public constructor taking a single Object. Passing the target
            // as Object lets any controller type fit.
            Constructor constructor = clazz.getConstructor( classes );

            // Pass ejbObject to tie so it can delegate to it as the target of
            // the invocation
            servant = (Servant) constructor.newInstance( ejbObject );

            return servant;
        }
        catch ( Exception e )
        {
            m_logger.error( "tieCreateFailure", e );
            
            // The cause is only logged; the thrown exception carries no cause text.
            throw new EjbContainerException( "Could not create Tie for remote" );
        }
    }
}
