package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.j2ee.Application;

import java.rmi.RemoteException;

/**
 * This interface defines the API for a manager that is responsible
 * for passivating stateful session beans.  The manager should ensure
 * that the least-recently-used beans get passivated
 */
public interface PassivationManager
{
    
    /**
     * Use this method to attempt to passivate a stateful bean.  By default, this method will
     * search using a least-recently-used algorithm until it find an accessible bean that is not executing a method
     * @param application The application to which the home belongs
     * @param homeName The name of the home for which a stateful bean is being passivated
     * @param loader The classloader used to deserialize the new bean instance
     * @return A boolean indicating whether or not a passivation attempt was successful
     */
    boolean attemptToPassivateInstance(Application application, String homeName, ClassLoader loader);
    
    /**
     * This method is used to add the new stateful ejb to the MRU list
     * In default implementation this is just added at the front.
     * @param application The application to which the bean belongs
     * @param homeName The name of the home on which the bean is opearting
     * @param newBean The bean being added to the LRU list
     */
    void addNewBean(Application application, String homeName, StatefulSessionEjbBean newBean);
    
    /**
     * Use this method to notify the manager that a new bean is being used.  
     * The manager should re-organize its list of passivation candidates
     * to ensure that the next candidate it returns is not this bean
     * @param bean The bean to set to MRU status
     */
    void updateBeanOrdering(Application application, String homeName, StatefulSessionEjbBean bean);
    
    /**
     * Use this method to ask the manager so as to active a stateful session bean
     * @param application The application to which the home belongs
     * @param homeName The name of the home on which the beans are being activated
     * @param bean The bean to activate.  This will mean a set of bytes needs to be 
     * deserialized into an instance and this is to be associated through the
     * beanInstance field of the EjbBean
     * @param loader The classloader to use for loading any classes needed fo deserialization
     */
    void activateInstance(Application application, String homeName, StatefulSessionEjbBean bean, ClassLoader loader)
        throws RemoteException;
    
        
    /**
     * This method will add a new home that this manager needs to maintain
     *
     * @param application The application to which the home belongs
     * @param homeName The name of the home to be added
     */
    void addHome(Application application, String homeName);
   
    /**
     * This method shuts down the passivation manager, releasing data that is being
     * held in the backing manager
     */
    void shutdown();
   
    /**
     * This method will remove any state that exists for the passivated instance
     * of the given bean
     */
    void cleanupPassivatedInstance(Application application, String homeName, StatefulSessionEjbBean bean, ClassLoader loader);
    
    
}
