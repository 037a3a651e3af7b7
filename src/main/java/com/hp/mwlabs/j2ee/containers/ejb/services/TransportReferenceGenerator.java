/*
 * Each TransportManager.deployEjb call returns one of these. It turns container-side homes and
 * beans into the remote EJBHome and EJBObject references that clients hold, and tests whether a
 * remote reference stands for a given container object. Entity references are addressed by an
 * identity key, stateless ones by their home alone, and stateful ones through their serialization
 * controller.
 */
package com.hp.mwlabs.j2ee.containers.ejb.services;

import com.hp.mwlabs.j2ee.containers.ejb.EjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.SessionRemoteSerializationController;
import com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.StatelessSessionEjbHome;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

/**
 * @see TransportManager
 */
public interface TransportReferenceGenerator
{


EJBObject
getReference(EntityEjbHome home, Object idKey);



boolean
isIdentical(EJBObject remote, EntityEjbBean bean);


EJBObject
getReference(StatelessSessionEjbHome home);



boolean
isIdentical(EJBObject remote, StatelessSessionEjbBean bean);


EJBObject
getReference(SessionRemoteSerializationController controller);



boolean
isIdentical(EJBObject remote, StatefulSessionEjbBean bean);


EJBHome
getHomeReference(EjbHome homeController);


boolean
isIdentical(EJBHome remoteHome, EjbHome homeController);


} // EOF interface TransportReferenceGenerator
