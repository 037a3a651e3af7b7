package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.as.util.TempDirectoryManager;

/**
 * Factory class for getting the Passivation manager
 */
public class PassivationManagerFactory
{
    private static PassivationManager m_manager = null;
        
    /**
     * Get the passivation manager
     * @return An instance of a singleton ejb passivation manager
     */
    synchronized public static PassivationManager getPassivationManager()
    {
        // Creation happens under the class lock, so concurrent first calls share one manager. A
        // temp directory of /var/t gives the root /var/t/passivation.
        if (m_manager == null)
        {
            // passivated state is kept below the temporary directory
            m_manager = 
                new LruPassivationManager(TempDirectoryManager.getTempDirPath() + "/passivation");
        }
        
        return m_manager;
    }
    
    /**
     * Shutdown deletes the known passivated state. The next getPassivationManager call then builds
     * a new manager with its own store.
     */
    synchronized public static void releaseResources()
    {
        if (m_manager != null)
        {
            m_manager.shutdown();
            m_manager = null;
        }
    }
    
}
