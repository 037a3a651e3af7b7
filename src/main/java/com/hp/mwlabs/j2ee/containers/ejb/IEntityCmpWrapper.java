package com.hp.mwlabs.j2ee.containers.ejb;

import java.rmi.RemoteException;

import javax.ejb.EntityBean;
import javax.ejb.RemoveException;

/**
 * Interface implemented by CMP wrapper objects.
 */
public interface IEntityCmpWrapper
{
   /**
     * Cmp remove (delete from the datastore) this  EntityBean.
     */
    void cmpRemove (EntityBean instance)
        throws RemoteException, RemoveException;

    /**
     * Cmp load (initialize fields from the datastore for) this EntityBean.
     */
    void cmpLoad (EntityBean instance) throws RemoteException;
    /**
     * Load the instance
     */
    void cmpLoad (EntityBean instance, Object primaryKey) throws RemoteException;
    
    /**
     * Cmp store (update the datastore with latest field values from this EntityBean.
     */
    void cmpStore (EntityBean instance) throws RemoteException;
    
}
