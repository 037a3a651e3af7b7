/*
 * Abstract base for the context handed to message-driven beans. The transaction methods
 * setRollbackOnly, getRollbackOnly and getUserTransaction are left to subclasses. Caller identity,
 * caller principal, both home lookups and both role checks fail with IllegalStateException, whose
 * message is looked up by this class's name and a key for each method. getEnvironment fails
 * differently, with EjbContainerSystemException.
 */
package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerSystemException;

import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.transaction.UserTransaction;

/**
 * Implementation of MessageDrivenContext.
 */
public abstract class MessageDrivenContext implements javax.ejb.MessageDrivenContext {
    private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
    /**
     * Passed as the first argument to ResourceManager.getString, so each message text is looked up
     * under this class's fully qualified name.
     */
    private static final String CLASS = MessageDrivenContext.class.getName();

    /**
     * @exception RuntimeException
     */
    public abstract void setRollbackOnly() throws IllegalStateException;
    /**
     * @exception RuntimeException
     */
    public abstract UserTransaction getUserTransaction() throws IllegalStateException;
    /**
     * @exception RuntimeException
     */
    public abstract boolean getRollbackOnly() throws IllegalStateException;

    /**
     * @exception RuntimeException
     */
    public Identity getCallerIdentity() {
        throw new IllegalStateException(ResourceManager.getString(CLASS, "getCallerIdentity"));
    }

    /**
     * exception RuntimeException
     */
    public Principal getCallerPrincipal() {
        throw new IllegalStateException(ResourceManager.getString(CLASS, "getCallerPrincipal"));
    }

    /**
     * exception RuntimeException
     */
    public EJBHome getEJBHome() {
        throw new IllegalStateException(ResourceManager.getString(CLASS, "getEJBHome"));
    }

    /**
     * exception RuntimeException
     */
    public EJBLocalHome getEJBLocalHome() {
        throw new IllegalStateException(ResourceManager.getString(CLASS, "getEJBLocalHome"));
    }

    /**
     * @exception RuntimeException
     */
    public Properties getEnvironment() {
        // Unlike the other caller-facing methods, this throws a container system exception rather
        // than IllegalStateException, so a caller catching only IllegalStateException will not
        // catch it.
        throw new EjbContainerSystemException("Method not currently implemented.");
    }

    /**
     * exception RuntimeException
     */
    public boolean isCallerInRole(String roleName) {
        // The two isCallerInRole overloads use separate keys, with String and Identity suffixes,
        // so each can carry its own message.
        throw new IllegalStateException(ResourceManager.getString(CLASS, "isCallerInRoleString"));
    }

    /**
     * @exception RuntimeException
     */
    public boolean isCallerInRole(Identity identity) {
        throw new IllegalStateException(ResourceManager.getString(CLASS, "isCallerInRoleIdentity"));
    }
}
