/*
 * Deploys beans on the local transport by building one reference generator for each home passed
 * in. Nothing is cached here, so every deployEjb call returns a new generator. The two session
 * kinds get their generator from the home's delegator, which must be a
 * HomeSerializationController. The entity kind gets the home directly.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transport.local;

import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.HomeSerializationController;
import com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.services.TransportManager;
import com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator;

public class LocalTransportManager implements TransportManager  {

    /* (non-Javadoc)
     * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportManager#deployEjb(com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbHome)
     */
    public TransportReferenceGenerator deployEjb(StatelessSessionEjbHome home)
            throws EjbContainerException {
    	TransportReferenceGenerator generator = null;
    	// The cast requires the home's delegator to be a HomeSerializationController; the
    	// generator unwraps it back to its home.
    	generator = new StatelessTransportReferenceGenerator(
    			(HomeSerializationController)home.getDelegator());
        return generator;
    }

    /* (non-Javadoc)
     * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportManager#deployEjb(com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbHome)
     */
    public TransportReferenceGenerator deployEjb(StatefulSessionEjbHome home)
            throws EjbContainerException {
    	TransportReferenceGenerator generator = null;
    	// Same cast precondition as the stateless case.
    	generator = new StatefulTransportReferenceGenerator(
    			(HomeSerializationController)home.getDelegator());
        return generator;
    }

    /* (non-Javadoc)
     * @see com.hp.mwlabs.j2ee.containers.ejb.services.TransportManager#deployEjb(com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome)
     */
    public TransportReferenceGenerator deployEjb(EntityEjbHome home)
            throws EjbContainerException {
    	TransportReferenceGenerator generator = null;
    	// The entity generator takes the home itself.
    	generator = new EntityTransportReferenceGenerator(home);
        return generator;
    }
}
