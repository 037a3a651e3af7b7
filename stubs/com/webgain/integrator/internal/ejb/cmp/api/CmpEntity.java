/*
 * Plain stand-in of the ORM product's CMP API (com.webgain.integrator.internal.ejb.cmp.api), not the
 * product. Written from its callers in com.hp.mwlabs.j2ee.containers.ejb.persistence.toplink.
 */
package com.webgain.integrator.internal.ejb.cmp.api;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

/**
 * The concrete bean instance the product hands the container (the generated <ejb-class>_Wdi_Cmp),
 * bound to its primary key and to the context it was given.
 */
public interface CmpEntity extends EntityBean
{
	Object getPrimaryKeyWDI();

	EntityContext getEntityContextWDI();
}
