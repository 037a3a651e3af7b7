package com.hp.mwlabs.j2ee.containers.ejb.transport.corba;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerSystemException;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.corba.EJBObjectID;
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

/**
 * Responsible for generating references for stateless session beans handed to customers.
 * One servant and one reference are created per deployed home when it is deployed, and
 * are shared by all clients.
 * @see com.hp.mwlabs.j2ee.containers.ejb.transport.corba.AbstractReferenceGeneratorDelegate
 */
public class StatelessReferenceGeneratorDelegate extends AbstractReferenceGeneratorDelegate
{

    /** Poa that does the actual dispatching to servants */
    protected POA m_ejbObjectPoa = null;

    /** Used for logging */
    protected static Logger m_logger =
        LogChannelFactory.getChannel( "ejbContainer" ).getLogger();



    /**
     * Configures the Stateless Session Reference Generator.  Performs POA
     * creation with the default poa policies and the policies of the
     * policy strategy.  Sets the servant locator on the POA.
     *
     * @param rootPoa the parent POA of the created POA.
     * @param orb an orb used to convert servant locators to CORBA objects
     *            suitable for registration with POAs.
     * @param policyStrategy a strategy to generate POA policies used for this POA.
     * @param applicationName the name of the application used as part of the POA naming
     *                        convention so this POA can be reduced to the level of
     *                        application partitioning.
     *
     * @exception EjbContainerException if container initalization fails.
     */
    public StatelessReferenceGeneratorDelegate( 
            POA rootPoa, ORB orb, PoaPolicyCreationStrategy policyStrategy, String applicationName )
            throws EjbContainerException
    {
        // Create servant locator
        StatelessServantLocator locator = new StatelessServantLocator();

        // Get default EJB & HP specific POA policies
        Policy [] policies = createDefaultPoaPolicies( rootPoa );

        // Get strategy specific policies
        policies = policyStrategy.createPoaPolicies( policies, rootPoa, orb );

        // The POA name is "hpmw.ejb.stateless." plus the application name, giving one POA per
        // application. A second delegate for the same application fails with AdapterAlreadyExists,
        // rethrown with that exception's message.
        try
        {
            // Create POA
            m_ejbObjectPoa = rootPoa.create_POA( "hpmw.ejb.stateless." + applicationName,
                                                 rootPoa.the_POAManager(),
                                                 policies );
        }
        catch ( InvalidPolicy ipe )
        {
            // Log this error
            m_logger.critical( "cannotCreatePoa", ipe );

            // Throw system exception with descriptive text
            throw new EjbContainerException( ipe.getMessage() );
        }
        catch ( AdapterAlreadyExists aaee )
        {
            // Log this error
            m_logger.critical( "cannotCreatePoa", aaee );

            // Throw system exception with descriptive text
            throw new EjbContainerException( aaee.getMessage() );
        }

        // The POA raises WrongPolicy if its policies do not allow a servant manager.
        try
        {
            // Set servant locator on poa
            m_ejbObjectPoa.set_servant_manager( locator._this( orb ) );
        }
        catch ( WrongPolicy wpe )
        {
            // Log this error
            m_logger.critical( "cannotSetLocator", wpe );

            // Throw system exception
            throw new EjbContainerException( "Could not set servant locator on POA" );
        }
    }


    /**
     * @return Returns true if the client reference is a CORBA object equivalent to
     *         the remote reference of the home of the bean passed in.
     */
    public boolean isIdentical( EJBObject clientReference,
                                StatelessSessionEjbBean ejbObject )
    {
        // Check for nulls
        if ( clientReference == null )
        {
            // A null reference is never identical.
            return false;
        }
        
        org.omg.CORBA.Object clientIor = null;
        
        try
        {
            clientIor = (org.omg.CORBA.Object)clientReference;
        }
        catch ( ClassCastException cce )
        {
            // A non-CORBA EJBObject cannot be compared and is reported as not identical.
            return false;
        }

        // All clients of a stateless home share the home's one reference. Any reference equivalent
        // to it is identical, whichever bean instance is passed in.
        org.omg.CORBA.Object object = (org.omg.CORBA.Object)
            ejbObject.getHomeImplementation().hpmw_getRemoteOpaqueReference();
        
        return object._is_equivalent( clientIor );
    }







    /**
     * @return the remote reference that was created for the home by deploy().
     */
    public EJBObject getReference( StatelessSessionEjbHome home )
    {
        // Returns the shared reference that deploy stored on the home. Every call for the same
        // home yields it.
        return (EJBObject)home.hpmw_getRemoteOpaqueReference();
    }


    /**
     * Creates the servant and the remote reference for a stateless session home
     * and assigns both to the home.
     *
     * @param home the home that this method should deploy.
     */
    public void deploy( StatelessSessionEjbHome home )
        throws EjbContainerException
    {
        Servant servant = null;

        // Get the delegator that the tie dispatches requests to
        Object delegator =
            ((StatelessSessionEjbHome)home).getRemoteDelegator();

        // The remote interface name selects the tie class and the type used for narrowing.
        String remoteInterfaceName = home.getDeploymentDescriptor().getRemote();

        // Get servant for remote interface and assign it to bean
        try
        {
            // This call will return the class name of the Tie used to
            // Dispatch the bean.
            String className = AbstractReferenceGeneratorDelegate.buildTieClassName( remoteInterfaceName );

            // Load the tie class through the class loader of the home
            Class clazz = Class.forName( className, true, home.getClass().getClassLoader() );
            Class [] classes = { Class.forName( "java.lang.Object" ) };

            // The tie must have a public constructor taking a single Object; the delegator is
            // passed through it.
            Constructor constructor = clazz.getConstructor( classes );

            // Pass the delegator to the tie as the target of the invocations.
            servant = (Servant) constructor.newInstance( delegator );
        }
        catch ( Exception e )
        {
            // Tie failures surface as EjbContainerSystemException, while the id and reference
            // steps below throw EjbContainerException.
            String ejbName =
                ((DeploymentDescriptorCommon)home.getDeploymentDescriptor()).getEjbName();
            
            m_logger.error( "servantCreationFailure", ejbName, e );
                
            throw new EjbContainerSystemException( "Could not create Servant: " + e );
        }
        
        // Link servant with the home
        home.hpmw_setRemoteOpaqueServant( servant );

        String repositoryId = null;
        byte [] buffer = null;

        // Get buffer and repositoryId
        try
        {
            // Create object id for object, using application and ejb name.
            EJBObjectID objectID =
                new EJBObjectID( home.getApplication(),
                                 ((DeploymentDescriptorCommon)home.getDeploymentDescriptor()).getEjbName() );

            // The id holds only application and ejb name, with no session key. Every request for
            // this bean carries the same id, and the locator finds the home from it.
            buffer = (byte[])(((HPObjectID)objectID).toByteArray());

            // Get repository id
            repositoryId = servant._all_interfaces( null, null )[0];
        }
        catch ( Exception e )
        {
            String ejbName =
                ((DeploymentDescriptorCommon)home.getDeploymentDescriptor()).getEjbName();
            
            m_logger.error( "objectReferenceCreationFailure", ejbName, e );

            throw new EjbContainerException( "Could not create repository ID for " + ((DeploymentDescriptorCommon)home.getDeploymentDescriptor()).getEjbName() );
        }

        EJBObject objectReference = null;

        // Create the reference for the remote servant using the poa
        try
        {
            // By now the servant is already on the home. Any request on this reference finds a
            // servant, because the locator returns the home's servant for this id.
            Object obj = m_ejbObjectPoa.create_reference_with_id( buffer, repositoryId );

            // Narrow the reference to an EJBObject
            objectReference = (EJBObject)narrowToEJBObject( obj,
                home.getDeploymentDescriptor().getRemote(), home );
        }
        catch ( Exception e )
        {
            String ejbName =
                ((DeploymentDescriptorCommon)home.getDeploymentDescriptor()).getEjbName();

            m_logger.error( "objectReferenceCreationFailure", ejbName, e );

            throw new EjbContainerException( "Could not create object reference" );
        }

        // Assign object's reference back to home.
        home.hpmw_setRemoteOpaqueReference( objectReference );
    }




}
