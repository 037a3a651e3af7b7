/*
 * Plain stand-in of the ORM product's CMP API (com.webgain.integrator.internal.ejb.cmp.api), not the
 * product. Written from its callers in com.hp.mwlabs.j2ee.containers.ejb.persistence.toplink.
 */
package com.webgain.integrator.internal.ejb.cmp.api;

import java.util.Collection;
import java.util.Map;

/**
 * What the product is told about a bean at deployEJB; toplink.BeanMetaData implements it over the
 * container's cmp.MetaData.
 */
public interface BeanMetaData
{
	String getBeanName();
	Class getAbstractBeanClass();
	Class getConcreteBeanClass();
	Class getRemoteInterfaceClass();
	Class getRemoteImplClass();
	Class getLocalInterfaceClass();
	Class getLocalImplClass();
	Class getHomeInterfaceClass();
	Class getHomeImplClass();
	Class getLocalHomeInterfaceClass();
	Class getLocalHomeImplClass();
	Class getPrimaryKeyClass();
	String getPrimaryKeyFieldName();
	Collection getContainerManagedFieldNames();
	Map getEnvironment();
}
