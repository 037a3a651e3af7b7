package com.hp.mwlabs.j2ee.containers.ejb;

import javax.ejb.EntityBean;

/**
 * Interface implemented by cache wrapper
 */
public interface IEntityCacheCmpWrapper extends IEntityCmpWrapper
{
    /**
     * This method will initialize the fields of the supplied bean 
     * instance from the cached copy that is maintained by this cache wrapper.
     * If a value does not exist in the cache for this instance it will return
     * false leaving the bean in a cleared state. Please note that this clearing
     * the instance will discard all uncommitted changes to it.
     */
    boolean setFromCache(Object primaryKey, EntityBean instance);
    
    /**
     * This method will clear the cache and mark the instances held in it as cleared
     * so they retrieve from datastore at any time they are used again
     */
    void cmpResetCache();
}
