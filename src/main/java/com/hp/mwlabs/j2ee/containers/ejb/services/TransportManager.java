package com.hp.mwlabs.j2ee.containers.ejb.services;

import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbHome;

/**
 * This interface is declared to perform the transportable and communication
 * mechanics necessary to expose an EjbHome and multiple EjbBeans.
 * 
 * It is a generic abstraction interface used as a complement to an appserver's
 * previously integrated features. It is assumed that an EJB requires a
 * transportation layer (IIOP/RMI over default TCP/IP). In some cases an
 * implementation is already present. A user provided delegate 
 * implementation will utilize an existing framework in their appserver.
 * This would normally facilitate the communication necessary for the native
 * appserver's container to locate their existing functionality to invoke
 * useful framework methods. The existing IIOP stub is generated  by utilizing
 * a given class at deployment time. A delegate could use this as a basis
 * which takes advantage of already integrated hooks in their appserver
 * container.
 *
 */
public interface TransportManager
{

//**************************************************************************
//*** Public API
//**************************************************************************
TransportReferenceGenerator
deployEjb(StatelessSessionEjbHome home)
throws EjbContainerException;


/**
 * Overloaded by home type: stateless, stateful and entity homes each get a generator for their own
 * kind of remote reference.
 */
TransportReferenceGenerator
deployEjb(StatefulSessionEjbHome home)
throws EjbContainerException;


/**
 * Deployment failures are reported as EjbContainerException. On success, the returned generator
 * builds the remote references for this home.
 */
TransportReferenceGenerator
deployEjb(EntityEjbHome home)
throws EjbContainerException;


} // EOF interface TransportManager
