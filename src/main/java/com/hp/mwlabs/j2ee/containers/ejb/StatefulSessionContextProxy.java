/*
 * Serializable SessionContext handed to stateful bean instances; every call is forwarded to the
 * wrapped StatefulSessionEjbContext, cast to EjbContext or SessionEjbContext as the method needs.
 * Serialization records the owning bean's session key, and deserialization looks that key up in
 * the shared EjbObjectHolder and, if a live bean is registered there, swaps in that bean's context
 * so the proxy works on the in-memory state rather than a copy read from the stream.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Identity;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.transaction.UserTransaction;

public class StatefulSessionContextProxy implements javax.ejb.SessionContext, Serializable {
	
	StatefulSessionEjbContext m_context = null;
	/**
	 * Session key of the owning bean, set only in writeObject; it stays null until the proxy is
	 * first serialized.
	 */
	private String	m_inMemoryHashKey = null;  // lets us re use same in memory object


	public StatefulSessionContextProxy(StatefulSessionEjbContext context) {
		m_context = context;
	}
	public java.security.Identity getCallerIdentity() 
	{
		return ((EjbContext)m_context).getCallerIdentity();
	}
	public java.security.Principal getCallerPrincipal()
	{
		return ((EjbContext)m_context).getCallerPrincipal();
	}
	public EJBHome getEJBHome()
	{
		return ((EjbContext)m_context).getEJBHome();
	}
	public EJBLocalHome getEJBLocalHome()
	{
		return ((EjbContext)m_context).getEJBLocalHome();
	}
	public java.util.Properties getEnvironment()
	{
		return ((EjbContext)m_context).getEnvironment();
	}
	
	public boolean getRollbackOnly() throws IllegalStateException {
		return ((SessionEjbContext)m_context).getRollbackOnly();
	}
	public UserTransaction getUserTransaction() throws IllegalStateException {
		return ((SessionEjbContext)m_context).getUserTransaction();
	}
	public boolean isCallerInRole(java.lang.String roleName)
	{
		return ((EjbContext)m_context).isCallerInRole(roleName);
	}
	public boolean isCallerInRole(Identity identity) {
		return ((EjbContext)m_context).isCallerInRole(identity);
	}
	public void setRollbackOnly() throws IllegalStateException
	{
		((SessionEjbContext)m_context).setRollbackOnly();
	}
	public EJBLocalObject getEJBLocalObject()  throws IllegalStateException 
	{
		return m_context.getEJBLocalObject();
	}

	public EJBObject getEJBObject()  throws IllegalStateException 
	{
		return m_context.getEJBObject();
	}
	public StatefulSessionEjbContext getContext() {
		return m_context;
	}
	
    private void writeObject(ObjectOutputStream out) throws IOException {
     	// Reaches the session key through the context's bean, so the context must already be bound
     	// to a bean whose base class is StatefulSessionEjbBean.
     	m_inMemoryHashKey = ((StatefulSessionEjbBean)(m_context).hpmw_getEjbObject()).getObjectSessionKey();
		out.defaultWriteObject();
	}
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
    	EjbObjectHolder objHold = EjbObjectHolder.instance();
		// have to synchronize since remote is static!
    	synchronized(objHold) {
			StatefulSessionEjbBean remote = (StatefulSessionEjbBean)objHold.get(m_inMemoryHashKey);
			// With no bean registered under the key, the context read from the stream is kept;
			// unlike SessionSerializationController, nothing is registered here.
			if (remote != null) {
				m_context = ((StatefulSessionEjbContext)remote.getSessionEjbContext());
			}
		}
	}
}
