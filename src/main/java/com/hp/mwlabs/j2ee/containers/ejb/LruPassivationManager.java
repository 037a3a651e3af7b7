package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.state.IStateStore;

import java.lang.ref.WeakReference;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * This is the default implementation of the EJB 
 * Passivation manager.  It passivates objects into a state store
 * created for the passivation root
 */
public class LruPassivationManager implements PassivationManager
{

    protected static Logger m_logger =
        LogChannelFactory.getChannel("ejbContainer").getLogger();
    private static final String CLASS = LruPassivationManager.class.getName();
    
    /**
     * Keyed by the Application's string form followed by the home name. The map is synchronized,
     * but each list's contents are guarded by that list's own monitor.
     */
    private Map m_lruLists = Collections.synchronizedMap(new HashMap());
    /**
     * Holds one entry for every instance whose state is currently in the store, so shutdown can
     * delete it. PassivatedInstanceData does not override equals, so removal needs the same object
     * that was added.
     */
    private HashSet m_passivatedInstanceHash = new HashSet();  
    private IStateStore m_store = null;
            
    
    /**
     * This constructor takes the passivationRoot path as input
     *
     * @param passivationRoot The passivation root path
     */      
    public LruPassivationManager(String passivationRoot)
    {
        m_logger.enter(CLASS, "constructor");                
        // create the store for the passivation root
        StateStoreFactory ssfactory = new StateStoreFactory();
        m_store = ssfactory.create(passivationRoot);                                               
    }
          
    /**
     * Use this method to attempt to passivate a stateful bean.  By default, this method will
     * search using a least-recently-used algorithm until it find an accessible bean that is not executing a method
     * @param application The application to which the home belongs
     * @param homeName The name of the home for which a stateful bean is being passivated
     * @param loader The classloader used to deserialize the new bean instance
     */
    public boolean attemptToPassivateInstance(
        Application application, String homeName, ClassLoader loader)
    {
        
        // The home must have been registered through addHome. Otherwise the lookup gives null and
        // the next line throws NullPointerException.
        LruList lruList = (LruList) m_lruLists.get(application + homeName);        
        
        // The walk runs from the LRU end toward the MRU end while holding the list lock, so no
        // bean is added or reordered during the search.
        synchronized(lruList.getLinkedList())
        {        
	        ListIterator it = lruList.getLruIterator();
	        while (it.hasPrevious())
	        {
	            WeakReference ref = (WeakReference) it.previous();
	            StatefulSessionEjbBean candidate = 
	                (StatefulSessionEjbBean) ref.get();
	            // A cleared weak reference means the bean was collected, so its entry is dropped.
	            if (candidate == null)
	            {
	                it.remove();
	                continue;
	            }
	            // Locking the bean keeps its state fixed between these checks and the passivation.
	            synchronized (candidate)
                {
                    // Inaccessible beans leave the list for good. Beans that are in a method or a
                    // transaction stay in the list and are only skipped.
                    if (!candidate.isAccessible())
                    {
                        it.remove();
                        continue;
                    }
		            if (candidate.inMethod())
		            {
		                // too bad if we are in a method
		                continue;		                		                		                
		            }
		            if (candidate.inTransaction())
		            {
		                // too bad if we are in a transaction
		                continue;
		            }	            
		            try
                    {
                        passivateBeanInstance(candidate, loader);
                    }
                    catch (RemoteException ex)
                    {
                    	// If passivation fails, the bean keeps its place in the list and the
                    	// search moves on to the next candidate.
                    	continue;		            		            	
                    }
                    it.remove();                    
                    // At most one bean is passivated per call.
                    return true;
                }	          
	        }
	        // Also returned when the list is empty.
	        return false;                
		}
    }
    
    /**
     * This method is used to add the new stateful ejb to the MRU list
     * In default implementation this is just added at the front.
     * @param application The application to which the bean belongs
     * @param homeName The name of the home on which the bean is opearting
     * @param newBean The bean being added to the LRU list
     */
    public void addNewBean(Application application, String homeName, 
        StatefulSessionEjbBean newBean)
    {
        LruList lruList = 
            (LruList) m_lruLists.get(application + homeName);
        // Weak references keep the list from holding beans reachable.
        WeakReference ref = new WeakReference(newBean);
        lruList.addNewObject(ref);    
    }
    
    /**
     * Use this method to notify the manager that a new bean is being used.  
     * The manager should re-organize its list of passivation candidates
     * to ensure that the next candidate it returns is not this bean
     * @param bean The bean to set to MRU status
     */
    public void updateBeanOrdering(Application application, String homeName, 
        StatefulSessionEjbBean bean)
    {
        LruList lruList = (LruList) m_lruLists.get(application + homeName);        
        // The lock covers both the removal and the re-add, so no other thread sees the bean
        // missing from the list.
        synchronized (lruList.getLinkedList())		            			        
        {
		    ListIterator iterator = lruList.getMruIterator();
		    while (iterator.hasNext())
		    {
		        WeakReference ref = (WeakReference) iterator.next();
		        EjbBean candidate = (EjbBean) ref.get();
		        if (candidate == null)
		        {
		            iterator.remove();
		        }
		        else
		        {
			        // Matching uses equals and stops at the first hit, so any later duplicate
			        // stays in place.
			        if (bean.equals(candidate))
			        {
			            iterator.remove();
			        	break;
			        }
		        }
		    }
		    // now re-add to list, which forces it to MRU
		    WeakReference ref = new WeakReference(bean);
		    // The bean is added whether or not it was found, so a bean dropped by passivation
		    // returns here. addNewObject takes the same monitor again, which Java allows for the
		    // thread that already holds it.
		    lruList.addNewObject(ref);            
		}
    }
    
    /**
     * Use this method to ask the manager so as to active a stateful session bean
     * @param bean The bean to activate.  This will mean a set of bytes needs to be 
     * deserialized into an instance and this is to be associated through the
     * beanInstance field of the EjbBean
     * @param loader The classloader to use for loading any classes needed fo deserialization
     */
    public void activateInstance(Application application, String homeName, StatefulSessionEjbBean bean, ClassLoader loader)
        throws RemoteException
    {
        String key = bean.getActivationKey();
        SessionBean beanInstance = null;
        try
        {
            // loadBeanInstance deletes the stored state as it reads it, so each passivation can be
            // activated only once.
            beanInstance = loadBeanInstance(key, application, homeName, bean, loader);
        }
        catch (Exception ex)
        {
            // we cannot recover from this, so the client is notified
            throw new EjbContainerSystemException(
                "Could not load bean instance " + ex.getMessage());
        }
        bean.setBeanInstance(beanInstance);			
        // remove this instance from the passivation data
        synchronized (m_passivatedInstanceHash)
        {
            m_passivatedInstanceHash.remove(bean.getPassivatedInstanceData());
        }
        // this should activate the bean            
        beanInstance.ejbActivate();
    }
    
        
    /**
     * This method will add a new home to the LRU manager
     *
     * @param application The application to which this home belongs
     * @param homeName The home being added
     */
    public void addHome(Application application, String homeName)
    {
        // Replaces any list already held under this key, discarding its ordering.
        m_lruLists.put(application + homeName, new LruList());
    }
    
    /**
     * This method removes the LRU list for a home.
     * @param applicationName The application name for the home
     * @param homeName The homename whose LRU list is to be removed
     */
    public void removeHome(String applicationName, String homeName)
    {
        // The key matches the one built by addHome only when applicationName equals the
        // Application's string form.
        m_lruLists.remove(applicationName + homeName);
    }
    
    /**
     * This method deletes all state associated with passivated stateful session
     * beans that are currently know.
     */
    public void shutdown()
    {
        // Copying to an array keeps the loop off the live set. A failure on one entry is ignored
        // so the remaining entries are still deleted. Entries are not removed from the set.
        Object[] passivatedInstances;
        synchronized (m_passivatedInstanceHash)
        {
            passivatedInstances = m_passivatedInstanceHash.toArray();
        }
        for (int i=0;i<passivatedInstances.length;i++)
        {
            try
            {
                String activationKey = 
                    ((PassivatedInstanceData) passivatedInstances[i]).getActivationKey(); 
                String ejbName =
                    ((PassivatedInstanceData) passivatedInstances[i]).getEjbName();
                Application application = 
                    ((PassivatedInstanceData) passivatedInstances[i]).getApplication();
                ClassLoader loader = 
                    ((PassivatedInstanceData) passivatedInstances[i]).getClassLoader();
                m_store.delete(activationKey, application + ejbName, loader);
            }
            catch (Exception ex)
            {
            }
        }
    }

    private String storeBeanInstance(Application application, String homeName, SessionBean beanInstance)
    {
        // The returned string is the activation key that the bean keeps for later activation.
        return m_store.create(null, application + homeName, (Object) beanInstance);
    }

    private SessionBean loadBeanInstance(String key, Application application, String homeName,
        StatefulSessionEjbBean bean, ClassLoader loader)
    {
        // now also remove this entry from the passivated data hash table
        synchronized (m_passivatedInstanceHash)
        {
            m_passivatedInstanceHash.remove(bean.getPassivatedInstanceData());
        }
        // The state is read by deleting it from the store, under the same application and home key
        // used when it was stored.
        SessionBean beanInstance = (SessionBean) m_store.delete(key, 
            application + homeName, loader);	
        return beanInstance;
    }
    
    /**
     * Only the side effects of loading are wanted here. The instance is discarded and ejbActivate
     * is never called.
     */
    public void cleanupPassivatedInstance(Application application, String homeName,
        StatefulSessionEjbBean bean, ClassLoader loader)
    {       
    	// removes the stored state and the passivation data of the bean
        loadBeanInstance(bean.getActivationKey(), application, homeName, bean, loader);
    }
    
    private void passivateBeanInstance(StatefulSessionEjbBean bean, ClassLoader loader)
        throws RemoteException
    {
        SessionBean beanInstance = (SessionBean) bean.getBeanInstance();
        try
        {
            // ejbPassivate runs before anything is stored. If it throws, nothing has been written
            // and the bean still holds its instance.
            beanInstance.ejbPassivate();
        }
        catch (RemoteException remex)
        {
            throw remex;
        }          
        String newActivationKey = 
            storeBeanInstance(bean.getHomeImplementation().getApplication(), bean.getHomeName(), beanInstance);
        // set the new activation key before disposing of the reference to the current
        // instance
        bean.setActivationKey(newActivationKey);            
        bean.setInstanceReferenceToNull();                      
        // remember this set of passivated data so it can be cleaned up on shutdown
        PassivatedInstanceData pid = 
            new PassivatedInstanceData(newActivationKey, 
                 bean.getHomeImplementation().getApplication(), 
                 bean.getHomeName(),
                 loader);
        // The same object is recorded both in the set and on the bean, so that activation and
        // cleanup can later remove exactly this entry.
        synchronized (m_passivatedInstanceHash)
        {
            m_passivatedInstanceHash.add(pid);
        }
        bean.setPassivatedInstanceData(pid);
    }
    
}
