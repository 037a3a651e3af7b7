/*
 * Declares the home-side services that persistence routines share: turning a primary key into a
 * remote or local EJB object, supplying the transaction manager, class loader and bean metadata,
 * allocating entity contexts, and reading or setting a per-object accessible flag.
 */
package com.hp.mw.j2ee.containers.ejb.persistence.cmp;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.transaction.TransactionManager;

/**
 * Home interface used to share basic functionality amongst all persistence
 * routines
 */
public interface Home {

    public EJBObject getEJBObject(Object pk) throws PersistenceException;
    
    public EJBLocalObject getEJBLocalObject(Object pk) throws PersistenceException;
    
    public TransactionManager getTransactionManager();
        
    public ClassLoader getClassLoader();
    
    public EntityContext allocateEntityContext() throws PersistenceException;
    
    public boolean isAccessible(Object object);
    
    public void setAccessible(Object object, boolean flag);
    
    public MetaData getMetaData();
    
}
