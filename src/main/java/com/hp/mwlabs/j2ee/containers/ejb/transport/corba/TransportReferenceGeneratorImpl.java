/*
 * Routes reference creation and identity checks for the CORBA transport to delegates kept per
 * application, with one delegate kind each for homes, stateless, stateful and entity beans. Each
 * public method finds the delegate by the application name of the bean's home, creates it on first
 * use from the shared root POA, ORB and policy strategy, and forwards the call. Any checked
 * EjbContainerException from lookup or delegate becomes an IllegalStateException. The deploy
 * methods register the home delegate together with the bean-kind delegate. Lookups and deploys all
 * synchronize on this object, so each application gets at most one delegate of each kind per
 * instance.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transport.corba;

import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.EjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.SessionRemoteSerializationController;
import com.hp.mwlabs.j2ee.containers.ejb.SessionSerializationController;
import com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator;
import com.hp.mwlabs.j2ee.corba.PoaPolicyCreationStrategy;

import java.util.HashMap;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;

public class TransportReferenceGeneratorImpl
	implements TransportReferenceGenerator {

	/**
	 * The ORB, root POA and policy strategy are set once by the constructor and handed unchanged
	 * to every delegate created below.
	 */
	protected ORB m_orb = null;
	protected POA m_rootPoa = null;
        protected PoaPolicyCreationStrategy m_policyStrategy = null;
	
	/**
	 * These maps are keyed by the application name string. They are plain HashMaps, reached only
	 * through the lookup methods below, which hold this object's lock as the deploy methods do.
	 */
	private HashMap m_homeDelegates       = new HashMap();
	private HashMap m_statelessDelegates  = new HashMap();
	private HashMap m_statefulDelegates   = new HashMap();
	private HashMap m_entityDelegates     = new HashMap();
	
	/**
	 * Only stores its arguments; no delegate exists until the first lookup or deploy for an
	 * application.
	 */
	public TransportReferenceGeneratorImpl( POA rootPoa, ORB orb,
	    PoaPolicyCreationStrategy policyStrategy) 
	    throws EjbContainerException {
		super();
		m_rootPoa = rootPoa;
		m_orb = orb;
                m_policyStrategy = policyStrategy;
	}


	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#getReference(com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome, java.lang.Object)
	 */
	public EJBObject getReference(EntityEjbHome home, Object primaryKey) {
	    // Finds or creates the entity delegate for the home's application and asks it for the
	    // reference for this key; the checked exception is rethrown unchecked because this method
	    // declares none.
	    try {
    		return 
    		    getEntityDelegate( home ).getReference( home, primaryKey );
	    } catch ( EjbContainerException e ) {
	        throw new IllegalStateException(
	            "Asked for reference before deployment: " + e);
	    }
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#isIdentical(javax.ejb.EJBObject, com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean)
	 */
	public boolean isIdentical(EJBObject clientReference,
			EntityEjbBean ejbBean) {
        try {
            // The delegate is found through the bean's own home implementation, so a bean and the
            // references made for its home resolve to the same per-application delegate.
            return getEntityDelegate( ejbBean.getHomeImplementation() )
                .isIdentical( clientReference, ejbBean );
	    } catch ( EjbContainerException e ) {
	        throw new IllegalStateException(
	            "Tried to compare reference before deployment: " + e);
	    }
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#getReference(com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbHome)
	 */
	public EJBObject getReference(StatelessSessionEjbHome home) {
        try {
            // Same pattern as the entity case, using the stateless delegate of the home's
            // application; stateless references need no key.
            return getStatelessDelegate( home ).getReference( home );
	    } catch ( EjbContainerException e ) {
	        throw new IllegalStateException(
	            "Asked for reference before deployment: " + e);
	    }
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#isIdentical(javax.ejb.EJBObject, com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbBean)
	 */
	public boolean isIdentical(EJBObject clientReference,
			StatelessSessionEjbBean ejbBean) {
        try {
            // The stateless delegate is reached through the bean's home implementation, as in the
            // entity case.
            return getStatelessDelegate( ejbBean.getHomeImplementation() )
                .isIdentical( clientReference, ejbBean );
	    } catch ( EjbContainerException e ) {
	        throw new IllegalStateException(
	            "Tried to compare reference before deployment: " + e);
	    }
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#getReference(com.hp.mwlabs.j2ee.containers.ejb.SessionRemoteSerializationController)
	 */
	public EJBObject getReference(SessionRemoteSerializationController ejbObject) {
        // The argument must also be a SessionSerializationController; any other type raises
        // ClassCastException, which is not turned into IllegalStateException.
        try {
            /* Use the home implementation stored within the stateful session bean. */
            return getStatefulSessionDelegate( 
                    ((SessionSerializationController)ejbObject)
                        .getImpl().getHomeImplementation() )
                .getReference( ejbObject );
	    } catch ( EjbContainerException e ) {
	        throw new IllegalStateException(
	            "Asked for reference before deployment: " + e);
	    }
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#isIdentical(javax.ejb.EJBObject, com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbBean)
	 */
	public boolean isIdentical(EJBObject clientReference,
			StatefulSessionEjbBean ejbObject) {
        try {
            // Uses the stateful delegate of the bean's home, the same instance deploy registered
            // for that application.
            return getStatefulSessionDelegate( ejbObject.getHomeImplementation() )
                .isIdentical( clientReference, ejbObject );
	    } catch ( EjbContainerException e ) {
	        throw new IllegalStateException(
	            "Tried to check reference before deployment:" + e);
	    }
	}

	public EJBHome getHomeReference(EjbHome ejbHome) {
	    // The home delegate is shared by all bean kinds of one application, so homes of entity,
	    // stateless and stateful beans in one application share it.
	    try {
		    return 
		        getHomeDelegate( ejbHome ).getHomeReference( ejbHome );
	    } catch ( EjbContainerException e ) {
	        throw new IllegalStateException(
	            "Asked for reference before deployment: " + e);
	    }
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#isIdentical(javax.ejb.EJBHome, com.hp.mwlabs.j2ee.containers.ejb.EjbHome)
	 */
	public boolean isIdentical(EJBHome clientReference, EjbHome ejbHome) {
        try {
            // Identity for homes is decided by the same shared home delegate that makes home
            // references.
            return getHomeDelegate( ejbHome )
                .isIdentical( clientReference, ejbHome );
	    } catch ( EjbContainerException e ) {
	        throw new IllegalStateException(
	            "Tried to check reference before deployment:" + e);
	    }
	}
	
	/**
	 * The home delegate is deployed before the entity delegate; both are created on demand, so
	 * deploy may be the first call for an application.
	 */
	protected synchronized void deploy( EntityEjbHome home ) 
	    throws EjbContainerException {
	    getHomeDelegate( home ).deploy( home );
	    getEntityDelegate( home ).deploy( home );
	}

	/**
	 * Same order as the entity deploy: home delegate first, then the stateless delegate.
	 */
	protected synchronized void deploy( StatelessSessionEjbHome home ) 
	    throws EjbContainerException {
	    getHomeDelegate( home ).deploy( home );
	    getStatelessDelegate( home ).deploy( home );
	}

	/**
	 * For stateful homes the stateful delegate is only created and registered here, and only the
	 * home delegate gets deploy; later getReference and isIdentical calls find this registered
	 * instance.
	 */
	protected synchronized void deploy( StatefulSessionEjbHome home ) 
	    throws EjbContainerException {
	    getStatefulSessionDelegate( home );
	    getHomeDelegate( home ).deploy( home );
	}

	/**
	 * If no delegate is stored for the application name, one is built and stored. If the
	 * constructor throws, nothing is stored and the next call tries again. Example: two homes of
	 * application "shop" get the same delegate, while a home of "bank" gets a new one.
	 */
	private synchronized HomeReferenceGeneratorDelegate getHomeDelegate(EjbHome home) 
	    throws EjbContainerException {
	    
        HomeReferenceGeneratorDelegate result = 
            (HomeReferenceGeneratorDelegate)m_homeDelegates.get(
                home.getApplication().getApplicationName());
            
        if ( result == null ) {
            result = new HomeReferenceGeneratorDelegate( 
                    m_rootPoa, m_orb, m_policyStrategy, 
                    home.getApplication().getApplicationName() );

            m_homeDelegates.put( 
                    home.getApplication().getApplicationName(), 
                    result );
        }
            
        return result;
    }
    
    /**
     * Same lazy per-application lookup as getHomeDelegate, over the stateless map.
     */
    private synchronized StatelessReferenceGeneratorDelegate getStatelessDelegate(EjbHome home)
        throws EjbContainerException {
        
        StatelessReferenceGeneratorDelegate result = 
            (StatelessReferenceGeneratorDelegate)m_statelessDelegates.get(
                home.getApplication().getApplicationName());
            
        if ( result == null ) {
            result = new StatelessReferenceGeneratorDelegate( 
                    m_rootPoa, m_orb, m_policyStrategy, 
                    home.getApplication().getApplicationName() );

            m_statelessDelegates.put( 
                    home.getApplication().getApplicationName(), 
                    result );
        }
            
        return result;
    }

    /**
     * Same lazy per-application lookup, over the stateful map.
     */
    private synchronized StatefulReferenceGeneratorDelegate getStatefulSessionDelegate(EjbHome home)
        throws EjbContainerException {
        
        StatefulReferenceGeneratorDelegate result = 
            (StatefulReferenceGeneratorDelegate)m_statefulDelegates.get(
                home.getApplication().getApplicationName());
            
        if ( result == null ) {
            result = new StatefulReferenceGeneratorDelegate( 
                    m_rootPoa, m_orb, m_policyStrategy,
                    home.getApplication().getApplicationName() );

            m_statefulDelegates.put( 
                    home.getApplication().getApplicationName(), 
                    result );
        }
            
        return result;
    }

    /**
     * Same lazy lookup, but the entity delegate also keeps the class loader of the first home that
     * causes its creation; later homes of that application reuse the delegate and that loader.
     */
    private synchronized EntityReferenceGeneratorDelegate getEntityDelegate(EjbHome home)
        throws EjbContainerException {
        
        EntityReferenceGeneratorDelegate result = 
            (EntityReferenceGeneratorDelegate)m_entityDelegates.get(
                home.getApplication().getApplicationName());
            
        if ( result == null ) {
            result = new EntityReferenceGeneratorDelegate( 
                    m_rootPoa, m_orb, m_policyStrategy, 
                    home.getApplication().getApplicationName(),
                    /* Use the home's class loader. */
                    home.getEjbClassLoader() );
        
            m_entityDelegates.put( 
                    home.getApplication().getApplicationName(), 
                    result );
        }
            
        return result;
    }
}
