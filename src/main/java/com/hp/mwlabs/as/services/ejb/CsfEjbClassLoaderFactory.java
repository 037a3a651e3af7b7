/*
 * Builds EJB class loaders on top of one shared ApplicationClassLoader per Application.
 * getApplicationClassLoader wraps the loader that the manager returns for the application's name
 * and version, registers the wrapper as a delegate of that loader, and caches it.
 * createEjbClassLoader then uses that cached wrapper as the parent of each new EjbClassLoader.
 */
package com.hp.mwlabs.as.services.ejb;

import com.hp.mwlabs.as.services.classloader.ApplicationClassLoaderManager;
import com.hp.mwlabs.common.lang.DelegatingClassLoader;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.ApplicationClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.services.EjbClassLoaderFactory;

import java.io.File;
import java.util.HashMap;

public class CsfEjbClassLoaderFactory implements EjbClassLoaderFactory 
{
	/**
	 * Cache keyed by Application, so reuse depends on Application's equals and hashCode; it is
	 * only read or written inside synchronized(this).
	 */
	private HashMap m_appClassLoaders;
	private ApplicationClassLoaderManager m_classLoaderManager;

    /**
     * Construct a new CsfEjbClassLoaderFactory
     */
    public CsfEjbClassLoaderFactory(ApplicationClassLoaderManager classLoaderManager)
    {
        m_appClassLoaders = new HashMap();
        m_classLoaderManager = null;
        m_classLoaderManager = classLoaderManager;        
    }
	
    public EjbClassLoader createEjbClassLoader(Application application, File moduleBase, String loaderName, int loaderScope, boolean hot)
        throws EjbContainerException
    {
        try 
        {
    		ApplicationClassLoader appClassLoader = getApplicationClassLoader(application); 
    		
    		EjbClassLoader ejbLoader = new EjbClassLoader(appClassLoader, moduleBase, loaderName, loaderScope, hot);
    				
    		// The new loader is registered as a delegate of the shared application loader only for
    		// the application named HPAS_DEFAULT and a hot loader; any other loader is returned
    		// unregistered.
    		if ("HPAS_DEFAULT".equals(application.getApplicationName()) && hot)
    		{
    			appClassLoader.registerDelegate(ejbLoader);
    		}

    		return ejbLoader;    		
    	}
    	catch (Exception e)
    	{
    		// Any failure, including one raised by getApplicationClassLoader, is rewrapped, and
    		// only its text is kept in the message.
    		throw new EjbContainerException("Could not construct EJB class loader factory: " + e);
    	}
    }
    
    public ApplicationClassLoader getApplicationClassLoader(Application application)
        throws EjbContainerException
    {
        try 
        {
            // Locking makes the lookup and creation one atomic step, so concurrent callers for one
            // Application get a single wrapper and a single delegate registration.
            synchronized (this) 
            {
            	ApplicationClassLoader classLoader = (ApplicationClassLoader) m_appClassLoaders.get(application);
            	
                if (classLoader == null) 
                {
                	com.hp.mwlabs.as.services.classloader.ApplicationClassLoader container = (com.hp.mwlabs.as.services.classloader.ApplicationClassLoader) m_classLoaderManager.getApplicationClassLoader(application.getApplicationName(), application.getVersion());
            		classLoader = new ApplicationClassLoader(container);
                    
                    // need to register classloader client to support undeploy from the application end
                    ((DelegatingClassLoader) container).addDelegate(classLoader);
                    
                    m_appClassLoaders.put(application, classLoader);
                }
                
                return classLoader;
            }
        } 
        catch (Exception ae) 
        {
            throw new EjbContainerException("Caught exception while attempting to resolve application class loader: " + ae);
        }
    }

}
