package com.hp.mwlabs.j2ee.containers.ejb;

/**
 * Holder for opaque transport tokens.
 */
public abstract class OpaqueTransportTokenHolder
{
    /**
     * Four independent slots that are null until set. Values are stored and returned as given,
     * with no synchronization. The fields are package-private, so classes in this package can
     * reach them directly.
     */
    Object m_homeOpaqueServant = null;
    Object m_homeOpaqueReference = null;  
    Object m_remoteOpaqueReference = null; 
    Object m_remoteOpaqueServant = null;       
    
    /**
     * Get opaque token representing ejb home servant
     */
    public Object hpmw_getHomeOpaqueServant()
    {
        return m_homeOpaqueServant;        
    }
    
    /**
     * Set opaque token representing ejb home servant
     */
    public void hpmw_setHomeOpaqueServant(Object homeOpaqueServant)
    {
        m_homeOpaqueServant = homeOpaqueServant;
    }
    
    /**
     * Get opaque token representing ejb remote servant
     */
    public Object hpmw_getRemoteOpaqueServant()
    {
        return m_remoteOpaqueServant;        
    }
    
    /**
     * Set opaque token representing ejb remote servant
     */
    public void hpmw_setRemoteOpaqueServant(Object remoteOpaqueServant)
    {
        m_remoteOpaqueServant = remoteOpaqueServant;
    }
    
    /**
     * Get ejb home opaque reference
     */
    public Object hpmw_getHomeOpaqueReference()
    {
        return m_homeOpaqueReference;
    }
    
    /**
     * Set ejb home opaque reference
     */
    public void hpmw_setHomeOpaqueReference(Object objOpaqueHomeRefHandle)
    {
        m_homeOpaqueReference = objOpaqueHomeRefHandle;
    }
    
    /**
     * Get ejb remote opaque reference
     */
    public Object hpmw_getRemoteOpaqueReference()
    {
        return m_remoteOpaqueReference;
    }
    
    /**
     * Set ejb remote opaque reference
     */
    public void hpmw_setRemoteOpaqueReference(Object objOpaqueRemoteRefHandle)
    {
        m_remoteOpaqueReference = objOpaqueRemoteRefHandle;
    }
    
  

}
