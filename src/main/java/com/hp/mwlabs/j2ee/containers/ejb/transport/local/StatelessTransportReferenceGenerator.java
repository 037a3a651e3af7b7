/*
 * Local-transport generator for one stateless session home. References come from the given home's
 * remote delegator. A client reference matches a bean when it can report an EJB name equal to the
 * bean's. The operations for entity and stateful beans throw UnsupportedOperationException.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transport.local;

import com.hp.mwlabs.j2ee.containers.ejb.EjbNameProvider;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.HomeSerializationController;
import com.hp.mwlabs.j2ee.containers.ejb.SessionRemoteSerializationController;
import com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbHome;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public class StatelessTransportReferenceGenerator
	extends AbstractTransportReferenceGenerator {
	
	/**
	 * Unwraps the delegator to its home and caches that home, as the stateful generator does.
	 */
	public StatelessTransportReferenceGenerator( HomeSerializationController home ) {
		m_home = home.getHome();
	}
	
	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#getReference(com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbHome)
	 */
	public EJBObject getReference(StatelessSessionEjbHome home) {
		// Uses the home argument, not the cached m_home.
		return home.getRemoteDelegator();
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#isIdentical(javax.ejb.EJBObject, com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbBean)
	 */
	public boolean isIdentical(EJBObject clientReference,
			StatelessSessionEjbBean ejbObject) {
		
		// The bean instance is never compared, only the names: any two stateless objects with the
		// same EJB name are identical.
		String clientEjbName = null;
		
		// A reference that names no stateless bean, or whose name cannot be read, is not identical.
		if (!(clientReference instanceof EjbNameProvider)) {
		    return false;
		}
		try { 
		    clientEjbName = 
		        ((EjbNameProvider)clientReference).hpmw_getEjbName();
		} catch ( RemoteException re ) {
		    return false;
		}
		
		// Example: a client reference naming "Cart" and a bean named "Cart" give true; "Cart"
		// against "Order" gives false.
		String ejbName = ejbObject.hpmw_getEjbName();
			
		return clientEjbName.equals( ejbName ); 
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#getReference(com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome, java.lang.Object)
	 */
	public EJBObject getReference(EntityEjbHome home, Object primaryKey) {
		// Entity and stateful operations do not apply to a stateless generator.
		throw new UnsupportedOperationException("Method not supported for"
				+ " stateless session beans.");
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#getReference(com.hp.mwlabs.j2ee.containers.ejb.SessionRemoteSerializationController)
	 */
	public EJBObject getReference(SessionRemoteSerializationController ejbObject) {
		throw new UnsupportedOperationException("Method not supported for"
				+ " stateless session beans.");
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#isIdentical(javax.ejb.EJBObject, com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbBean)
	 */
	public boolean isIdentical(EJBObject clientReference,
			StatefulSessionEjbBean ejbObject) {
		throw new UnsupportedOperationException("Method not supported for"
				+ " stateless session beans.");
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#isIdentical(javax.ejb.EJBObject, com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean)
	 */
	public boolean isIdentical(EJBObject clientReference, EntityEjbBean ejbBean) {
		throw new UnsupportedOperationException("Method not supported for"
				+ " stateless session beans.");
	}
}
