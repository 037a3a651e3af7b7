package com.hp.mwlabs.j2ee.containers.ejb;

/**
 * This interface is implemented by DataStore Factories
 * for each supported datastore type.
 * The factory is responsible for returning objects that 
 * have a recognisably similar stateless interface to the 
 * underlying datastore. In other words, that the methods 
 * on the object are identical or pretty much identical to
 * the interface presented by the underlying datastore.
 */
public interface IResourceManager
{
    /**
     * The only values defined for setAuthenticationType. CONTAINER is 0 and APPLICATION is 1; any
     * other int has no meaning given here.
     */
    public static final int CONTAINER   = 0;
    public static final int APPLICATION = 1;
    
    
    /**
     * User used to get resource
     * 
     * @param user      User used to retrieve the resource
     */
    void setUser(String user);
    
    /**
     * Password used to get resource
     * 
     * @param password  Password for the user
     */  
    void setPassword(String password);  
    /**
     * Authentication Type. IResourceManager.CONTAINER or IResourceManager.APPLICATION
     * 
     * @param authType  Authentication type
     */
    void setAuthenticationType(int authType);
    
    /**
     * This method returns an object representing the resource (datastore)
     * For connections from DataSources the object returned would be stateless
     * whereas for JDO it would be stateful (connection)
     *
     * @return The associated data store
     */
    Object getResource();
    
}
