package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.transaction.Transaction;

/**
 * Caches entity bean objects per transaction and, within a transaction, per primary key.
 */
public class EntityEjbBeanCache implements Serializable
{
    // This variable will receive the logger from the channel manager for
    // the ejb Container.
    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

    private static final String CLASS = classForName("com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome").getName();

    /**
     * Transient: after deserialization readObject() starts with an empty cache, so cached beans
     * are not carried across.
     */
    protected transient HashMap m_ht;

    public EntityEjbBeanCache()
    {
        this.m_ht = new HashMap<Transaction, HashMap>();
    }

    /**
     * Cache the bean under the given transaction and primary key.
     * Nothing is stored if either of them is null.
     *
     * This method is synchronized to avoid synchronization of all access
     * to the class.
     */
    public synchronized void put(Transaction theTx, Object primKey, EntityEjbBean beanRef)
    {
        m_logger.info("entityCachePutInfo", primKey, beanRef);
		
        // Null keys are ignored, so get() returns null for them.
        if(primKey == null || theTx == null)
            return;
            
        HashMap ec = (HashMap)m_ht.get(theTx);
        if (ec == null)
        {
            ec = new HashMap<Object, EntityEjbBean>();
            m_ht.put(theTx, ec);
        }
        ec.put(primKey, beanRef);
    }

    /**
     * Get access to the Java object instance with the given primary
     * key.  A null object is returned if no bean is cached for the key
     * within the transaction.
     */
    public synchronized EntityEjbBean get(Transaction theTx, Object primKey)
    {
        m_logger.info("entityCacheGetInfo", primKey);
		
        EntityEjbBean beanRef = null;
        if(primKey == null || theTx == null)
            return null;
    
        HashMap ec = (HashMap)m_ht.get(theTx);
        if (ec != null) 
            beanRef = (EntityEjbBean)ec.get(primKey);
        return beanRef;
    }

    public synchronized EntityEjbBean remove(Transaction theTx, Object primKey)
    {
        m_logger.info("entityCacheRemoveInfo", primKey);
        EntityEjbBean beanRef = null;
        if(theTx == null)
            return null;
    
        HashMap ec = (HashMap)m_ht.get(theTx);
        if (ec != null) 
        {
            beanRef = (EntityEjbBean)ec.remove(primKey);
            // Drops the inner map once it is empty, so transactions with no cached beans leave no
            // entry.
            if (ec.size() < 1)
                m_ht.remove(theTx);
        }
        return beanRef;
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        m_logger.info("readObjectInfo");
        in.defaultReadObject();
        m_ht = new HashMap<Transaction,HashMap>();
    }

    public synchronized Collection getEntityBeans(Transaction theTx)
    {
        // Returns a copy of the inner map's values, or null when the transaction is null or has
        // nothing cached.
        if (theTx != null)
        {
            HashMap ec = (HashMap)m_ht.get(theTx);
            if (ec != null)
                return new ArrayList(ec.values());
        }

        return null;
    }

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
