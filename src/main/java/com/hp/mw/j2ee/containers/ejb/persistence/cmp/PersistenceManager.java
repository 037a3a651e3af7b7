package com.hp.mw.j2ee.containers.ejb.persistence.cmp;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;

/**
 * <p>The creator of this API expects a total allocation, load, activation,
 * set context, operate, unset context, passivation, and store cycle for an
 * entity. A <code>PersistenceManager</code> implementing this interface should
 * be created using a factory appropriate to the managed store with which this
 * manager is supposed to interface.</p>
 */
public interface PersistenceManager {

    /**
     * The Home given here exposes the metadata, class loader and transaction manager.
     */
    public void init(Home parentHome) throws PersistenceException;

    public void deploy() throws PersistenceException;

    public void shutDown() throws PersistenceException;

    /**
     * The lifecycle of this method is <code>remove</code> as described in
     * Section 7.3 of the EJB 2.0 Specification.
     *
     * @param bean The entity bean to remove
     * @exception RemoveException indicates an error in removal
     * @see Entity
     * @see javax.ejb.EntityBean
     */
    public void remove(Entity bean)
            throws RemoveException, PersistenceException;

    /**
     * The lifecycle of this method is identifiable by finding the
     * <code>ejbLoad</code> method calling this method as described in
     * Section 7.3 of the EJB 2.0 Specification.
     *
     * @param entity the <code>Entity</code> to load
     * @exception NoSuchEntityException only thrown from the <code>EJBLocal</code>
     *                                  version
     * @see Entity
     * @see javax.ejb.EntityBean
     */
    public void load(Entity entity)
            throws NoSuchEntityException, PersistenceException;

    /**
     * The lifecycle of this method is identifiable by finding the
     * <code>ejbStore</code> method calling this method as described in
     * Section 7.3 of the EJB 2.0 Specification.
     *
     * @param entity the <code>Entity</code> to store
     * @exception NoSuchEntityException only thrown from the <code>EJBLocal</code>
     *                                  version
     * @see Entity
     * @see javax.ejb.EntityBean
     */
    public void store(Entity entity)
            throws NoSuchEntityException, PersistenceException;

    /**
     * The lifecycle of this method is identifiable by finding the
     * <code>ejbActivate</code> method calling this method as described in
     * Section 7.3 of the EJB 2.0 Specification.
     *
     * @param entity the <code>Entity</code> to activate
     * @see Entity
     * @see javax.ejb.EntityContext
     * @see javax.ejb.EntityBean
     */
    public void activate(Entity entity) throws PersistenceException;

    /**
     * The lifecycle of this method is identifiable by finding the
     * <code>ejbPassivate</code> method calling this method as described in
     * Section 7.3 of the EJB 2.0 Specification.
     *
     * @param entity the <code>Entity</code> to passivate
     * @see Entity
     * @see javax.ejb.EntityBean
     * @see javax.ejb.EntityContext
     */
    public void passivate(Entity entity) throws PersistenceException;

    /**
     * The life of this method is identifiable by finding the
     * <code>setEntityContext</code> method calling this method a described in
     * Section 7.3 of the EJB 2.0 Speicification.
     *
     * @param entity  the <code>Entity</code> for which the context is being set
     * @param context the <code>EntityContext</code> to set for this entity
     * @see javax.ejb.EntityContext
     * @see Entity
     */
    public void setContext(Entity entity, EntityContext context)
            throws PersistenceException;

    /**
     * The lifecycle of this method is identifiable by finding the
     * <code>unsetEntityContext</code> method calling this method as described in
     * Section 7.3 of the EJB 2.0 Specification.
     *
     * @param entity the <code>Entity</code> from which the context is being
     *               unset
     * @see javax.ejb.EntityContext
     * @see Entity
     */
    public void unsetContext(Entity entity) throws PersistenceException;

    /**
     * methodName and the parameter type names in methodSignature identify the bean method, so
     * overloads can be told apart. args must match methodSignature in count and order.
     * InvocationTargetException carries an exception thrown by the invoked bean method, separate
     * from PersistenceException.
     */
    public Object findOne(
            Entity entity,
            String methodeName,
            String[] methodSignature,
            Object[] args)
            throws InvocationTargetException, FinderException, NoSuchEntityException, PersistenceException;

    /**
     * Unlike findOne, findMany does not declare NoSuchEntityException.
     */
    public Collection findMany(
            Entity entity,
            String methodName,
            String[] methodSignature,
            Object[] args)
            throws InvocationTargetException, FinderException, PersistenceException;

    /**
     * Home methods take the same name, signature and args as finders, but declare no EJB
     * application exception.
     */
    public Object homeMethod(
            Entity entity,
            String methodName,
            String[] methodSignature,
            Object[] args)
            throws InvocationTargetException, PersistenceException;

    /**
     * In EJB 2.0, ejbPostCreate runs after ejbCreate with the same arguments, so create comes
     * before postCreate for the same entity and argument list.
     */
    public Object create(
            Entity entity,
            String methodName,
            String[] methodSignature,
            Object[] args)
            throws InvocationTargetException, CreateException, PersistenceException;

    public void postCreate(
            Entity entity,
            String methodName,
            String[] methodSignature,
            Object[] args)
            throws InvocationTargetException, CreateException, PersistenceException;

    public void setBean(Entity entity) throws PersistenceException;

    /**
     * This returns only a name and declares no exception, unlike MetaData.getConcreteBeanClass.
     */
    public String getConcreteBeanClassName();
}
