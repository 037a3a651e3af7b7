/*
 * Base for local-transport reference generators, each bound to the single home it serves. It
 * answers the home-level operations itself: a home reference is the cached home's delegator, and
 * two homes are identical when their deployment descriptors give the same EJB name. The bean-level
 * operations are left abstract for the entity, stateless and stateful subclasses.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transport.local;

import com.hp.mwlabs.j2ee.containers.ejb.EjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.HomeSerializationController;
import com.hp.mwlabs.j2ee.containers.ejb.SessionRemoteSerializationController;
import com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

public abstract class AbstractTransportReferenceGenerator
	implements TransportReferenceGenerator {

	/**
	 * Package-private so each subclass constructor in this package assigns it; it is null until
	 * that assignment.
	 */
	EjbHome m_home = null;
	
	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#getHomeReference(com.hp.mwlabs.j2ee.containers.ejb.EjbHome)
	 */
	public EJBHome getHomeReference(EjbHome homeImplementation) {
		// Only the cached home is accepted, judged by its equals; any other home throws
		// IllegalArgumentException, and a null argument throws NullPointerException from the
		// equals call.
		if ( !homeImplementation.equals( m_home ) ) {
			throw new IllegalArgumentException("'homeImplementation' should "
					+ "be same as cached home implementation");
		} else {
			return m_home.getDelegator();
		}
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator#isIdentical(javax.ejb.EJBHome, com.hp.mwlabs.j2ee.containers.ejb.EjbHome)
	 */
	public boolean isIdentical(EJBHome clientReference, EjbHome ejbHome) {
		
		// The client reference must be a HomeSerializationController; any other EJBHome raises
		// ClassCastException.
		HomeSerializationController delegator = (HomeSerializationController)
			clientReference;
			
		// Identity is decided only by the EJB name in the two deployment descriptors, so two
		// distinct home objects with the same name are identical.
		String clientEjbName = ((DeploymentDescriptorCommon)
				delegator.getHome().getDeploymentDescriptor())
				.getEjbName();
		String ejbName = ((DeploymentDescriptorCommon)ejbHome
				.getDeploymentDescriptor()).getEjbName();
			
		return clientEjbName.equals( ejbName ); 
	}

	public abstract boolean isIdentical(EJBObject clientReference,
			StatefulSessionEjbBean ejbObject);

	public abstract EJBObject getReference(
			SessionRemoteSerializationController ejbObject);

	public abstract boolean isIdentical(EJBObject clientReference,
			StatelessSessionEjbBean ejbObject);

	public abstract EJBObject getReference(StatelessSessionEjbHome home);

	public abstract boolean isIdentical(EJBObject clientReference,
			EntityEjbBean ejbBean);

	public abstract EJBObject getReference(EntityEjbHome home, Object primaryKey);

}
