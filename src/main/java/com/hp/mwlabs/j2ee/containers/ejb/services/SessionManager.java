package com.hp.mwlabs.j2ee.containers.ejb.services;

import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbBean;

/**
 *
 * This interface is to be extended by an implementation which provides
 * functionality by which the SessionBeanAdapter can perform it's operations.
 *
 */
public interface SessionManager
{

/**
 * Notifies the implementation that we are going to store the passed
 * <code>ssI</code> for this duration.
 *
 * @param ssI     The instance to store
 * @param timeout The time in milliseconds in which to session the passed bean.
 *                Optionally there is the -1 case which signifies a session 
 *                forever.
 * @return        A reference (<code>idKey</code>) to the stored instance
 * @throws        EjbSessionException
 */
String
addToSession(StatefulSessionEjbBean ssI, long timeout)
throws EjbSessionException;
 



/**
 * Notifies the container of a database lookup by the <code>idKey</code>.
 *
 * @param idKey  The key used to retrieve the drained and instanced bean
 * @param loader The classloader which this instance will be associated with.
 * @return A reference of the stored instance
 */
StatefulSessionEjbBean
retrieveForDispatch(String idKey, EjbClassLoader loader)
throws EjbSessionException;




/**
 * Notifies the container of a updated retrieved <code>ssI</code> to store.
 *
 * @param idKey  The key with which the instance was retrieved which we ask
 *               to be used to store the attached instance <code>ssI</code>
 * @param ssI    The instance to store 
 */
void
updateAfterDispatch(String idKey, StatefulSessionEjbBean ssI)
throws EjbSessionException;



/**
 * Method that removes the specified <code>key</code> from the physical store.
 *
 * @param key The key under which we store the record for eventual retrieval
 */
void
removeFromSession(String key, ClassLoader loader)
throws EjbSessionException;


} // EOF interface SessionManager
