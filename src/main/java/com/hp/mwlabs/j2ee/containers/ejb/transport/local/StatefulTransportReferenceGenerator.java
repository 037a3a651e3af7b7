/*
 * Local-transport generator for one stateful session home. The remote controller of a stateful
 * bean is used as the client reference, and identity is decided by comparing bean instances. The
 * operations for entity and stateless beans throw UnsupportedOperationException.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transport.local;

import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.HomeSerializationController;
import com.hp.mwlabs.j2ee.containers.ejb.SessionRemoteSerializationController;
import com.hp.mwlabs.j2ee.containers.ejb.SessionSerializationController;
import com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbHome;

import javax.ejb.EJBObject;

public class StatefulTransportReferenceGenerator 
	extends AbstractTransportReferenceGenerator {

	/**
	 * Unwraps the delegator to the home it controls and caches that home.
	 */
	public StatefulTransportReferenceGenerator(HomeSerializationController home) {
		m_home = home.getHome();
	}
	
	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#getReference(com.hp.mwlabs.j2ee.containers.ejb.SessionRemoteSerializationController)
	 */
	public EJBObject getReference(SessionRemoteSerializationController ejbObject) {
		// The controller passed in is returned as the reference; nothing new is built.
		return ejbObject;
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#isIdentical(javax.ejb.EJBObject, com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbBean)
	 */
	public boolean isIdentical(EJBObject clientReference,
			StatefulSessionEjbBean ejbObject) {
		// Identity here means object identity. The client must wrap the very same bean instance; a
		// bean with equal state does not match, nor does a reference to a bean of another kind.
		return clientReference instanceof SessionSerializationController
			&& ejbObject == ((SessionSerializationController)clientReference).getImpl();
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#getReference(com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome, java.lang.Object)
	 */
	public EJBObject getReference(EntityEjbHome home, Object primaryKey) {
		// Entity and stateless operations do not apply to a stateful generator.
		throw new UnsupportedOperationException("Method not supported for"
				+ " stateful session beans.");
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#getReference(com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbHome)
	 */
	public EJBObject getReference(StatelessSessionEjbHome home) {
		throw new UnsupportedOperationException("Method not supported for"
				+ " stateful session beans.");
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#isIdentical(javax.ejb.EJBObject, com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbBean)
	 */
	public boolean isIdentical(EJBObject clientReference,
			StatelessSessionEjbBean ejbObject) {
		throw new UnsupportedOperationException("Method not supported for"
				+ " stateful session beans.");
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#isIdentical(javax.ejb.EJBObject, com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean)
	 */
	public boolean isIdentical(EJBObject clientReference, EntityEjbBean ejbObject) {
		throw new UnsupportedOperationException("Method not supported for"
				+ " stateful session beans.");
	}

}
