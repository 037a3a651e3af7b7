package com.hp.mw.j2ee.containers.ejb.persistence.cmp;

import java.util.Collection;
import java.util.Map;

/**
 * This interface defines the methods needed to obtain Entity Bean deployment information from a MetaData repository
 */
public interface MetaData {
    /**
     * Returns the class name of the bean.
     *
     * @return the class name of the bean.
     */
    String getBeanClassName();

    /**
     * Every getter that returns a Class declares PersistenceException, since resolving a class can
     * fail; getters returning names or maps do not.
     */
    Class getAbstractBeanClass() throws PersistenceException;

    String getBeanName();
    /**
     * Returns the class that will be used to load up the bean.
     *
     * @return the class that will be used to load up the bean.
     */
    Class getConcreteBeanClass() throws PersistenceException;

    /**
     * This is a raw Collection, so the compiler does not check the element type.
     */
    Collection getContainerManagedFieldNames();

    Map getEnvironment();

    /**
     * Get implementation class of home interface from DD
     */
    Class getHomeImplClass() throws PersistenceException;

    /**
     * Get home interface class from DD
     */
    Class getHomeInterfaceClass() throws PersistenceException;

    /**
     * Get implementation class of local home interface from DD
     */
    Class getLocalHomeImplClass() throws PersistenceException;

    /**
     * Get local home interface class from DD
     */
    Class getLocalHomeInterfaceClass() throws PersistenceException;

    /**
     * Get implementation class of local interface from DD
     */
    Class getLocalImplClass() throws PersistenceException;

    /**
     * Get local interface class from DD
     */
    Class getLocalInterfaceClass() throws PersistenceException;

    /**
     * The key class can fail to resolve, while getPrimaryKeyFieldName below declares no checked
     * exception.
     */
    Class getPrimaryKeyClass() throws PersistenceException;

    String getPrimaryKeyFieldName();

    /**
     * Get implementation class of remote interface from DD
     */
    Class getRemoteImplClass() throws PersistenceException;

    /**
     * Get remote interface class from DD
     */
    Class getRemoteInterfaceClass() throws PersistenceException;
}
