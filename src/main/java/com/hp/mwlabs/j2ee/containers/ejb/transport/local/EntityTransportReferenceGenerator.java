/*
 * Local-transport generator for one entity home. References are built by that home's remote proxy
 * delegator from a primary key, and a client reference is identical to a bean when their primary
 * keys are equal and both non-null. The session-bean operations are not offered and throw
 * UnsupportedOperationException.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transport.local;

import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerSystemException;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.SessionRemoteSerializationController;
import com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbHome;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public class EntityTransportReferenceGenerator
	extends AbstractTransportReferenceGenerator {

	/**
	 * Unlike the session generators, it receives the home itself, not a delegator to unwrap.
	 */
	public EntityTransportReferenceGenerator(EntityEjbHome home) {
		m_home = home;
	}
	
	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#getReference(com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome, java.lang.Object)
	 */
	public EJBObject getReference(EntityEjbHome home, Object primaryKey) {
        try { 
            // The cached home makes the proxy and the home argument is not used; a RemoteException
            // becomes the unchecked EjbContainerSystemException.
            return ((EntityEjbHome)m_home).getRemoteProxyDelegator( primaryKey );
        } catch ( RemoteException re ) {
            throw new EjbContainerSystemException("Could not create delegator proxy");
        }
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#isIdentical(javax.ejb.EJBObject, com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean)
	 */
	public boolean isIdentical(EJBObject clientReference, EntityEjbBean ejbBean) {
 
	    Object clientPk = null;
	    
	    try { 
	        // If the client's key cannot be read, the result is false and nothing is thrown.
	        clientPk = clientReference.getPrimaryKey();
	    } catch ( RemoteException re ) {
	        return false;
	    }
	    
	    Object pk = ejbBean.hpmw_getPrimaryKey();
	    
	    // A null key on either side gives false, so two keyless references never match. Example:
	    // client key 7 and bean key 7 as Integers are equal, so the result is true.
	    if ( pk == null || clientPk == null ) {
	        return false;
	    } else {
    	    return clientPk.equals( pk );
	    }
	}
	
	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#getReference(com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbHome)
	 */
	public EJBObject getReference(StatelessSessionEjbHome home) {
		// Session-bean operations do not apply to an entity generator.
		throw new UnsupportedOperationException("Method not implemented"
				+ " for entity beans.");
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#getReference(com.hp.mwlabs.j2ee.containers.ejb.SessionRemoteSerializationController)
	 */
	public EJBObject getReference(SessionRemoteSerializationController ejbObject) {
		throw new UnsupportedOperationException("Method not implemented"
				+ " for entity beans.");
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#isIdentical(javax.ejb.EJBObject, com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbBean)
	 */
	public boolean isIdentical(EJBObject clientReference,
			StatefulSessionEjbBean ejbObject) {
		throw new UnsupportedOperationException("Method not implemented"
				+ " for entity beans.");
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#isIdentical(javax.ejb.EJBObject, com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbBean)
	 */
	public boolean isIdentical(EJBObject clientReference,
			StatelessSessionEjbBean ejbObject) {
		throw new UnsupportedOperationException("Method not implemented"
				+ " for entity beans.");
	}
}
