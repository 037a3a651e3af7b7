package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.j2ee.Application;

import java.io.Serializable;

/**
 * Encapsulates data about a passivated instance.  This includes
 * the token that can be used for accessing its state and class loader
 * for deserializing the state
 */
public class PassivatedInstanceData 
    implements Serializable
{
    /**
     * There is no equals or hashCode override, so sets compare these objects by identity.
     */
    private String m_activationKey = null;
    private String m_ejbName = null;
    private Application m_application = null;    
    // the class loader is transient so that this object stays serializable
    private transient ClassLoader m_classLoader = null;
              
    public PassivatedInstanceData(String activationKey, 
        Application application, String ejbName, ClassLoader classLoader)
    {
        m_activationKey = activationKey;
        m_application = application;
        m_ejbName = ejbName;
        m_classLoader = classLoader;
    }
    
    public String getActivationKey()
    {
        return m_activationKey;
    }
   
    
    public String getEjbName()
    {
        return m_ejbName;
    }  
    
    public Application getApplication()
    {
        return m_application;
    }

    public ClassLoader getClassLoader()
    {
        return m_classLoader;
    }
    
    /**
     * The loader is transient, so after deserialization getClassLoader returns null until this
     * method supplies one.
     */
    void resetClassLoader(ClassLoader loader)
    {
        m_classLoader = loader;            
    }
    
}
