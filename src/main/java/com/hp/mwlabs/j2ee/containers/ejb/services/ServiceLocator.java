package com.hp.mwlabs.j2ee.containers.ejb.services;

/**
 * This interface is obtained by a J2EE Application Server's Engine to
 * resolve important resources/references by the specified
 * name.  An implementation resides within Appserver parallel
 * directories. This interface is sent to the Engine as the EJB
 * container is generically interfaced into a Appserver environment
 * which has a set of hooks for the container's execution.
 *
 */
public interface ServiceLocator
{


/**
 * 
 * The delegating container should build a container specific reference
 * to the passed <code>name</code>.
 * 
 * On the other hand, an Enterprise App may have provided its own services
 * that it wishes to lookup.  In this case the app must utilize the 
 * app's deployment descriptor ie. jboss.xml and follow the J2ee spec.  The
 * delegate must first solve this external reference by this lookup and then
 * contrstruct an appropriate object reference for use.
 * 
 * @param name The unique name which identifies the external service
 * @return A reference to a service (usually encapsulate as a local
 *         reference. 
 */
Object
lookup(String name);


} // EOF interface ServiceLocator
