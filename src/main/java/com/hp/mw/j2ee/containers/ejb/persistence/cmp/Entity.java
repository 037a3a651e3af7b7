/*
 * Declares what a concrete entity implements to hold its primary key, its EntityBean instance and
 * its EntityContext; each setter may fail with PersistenceException.
 */
package com.hp.mw.j2ee.containers.ejb.persistence.cmp;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

/**
 * Entity interface - concrete classes must implement this
 */
public interface Entity {
    Object getPK();
    void setPK(Object pk) throws PersistenceException;
    EntityBean getEntityBean();
    void setEntityBean(EntityBean entityBean) throws PersistenceException;
    EntityContext getEntityContext();
    void setEntityContext(EntityContext entityContext) throws PersistenceException;
}
