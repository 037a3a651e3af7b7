/*
 * Session context for a stateful bean that stores the bean's delegator as its EJBObject and
 * recovers the container-side bean from it on demand. The EJBObject and EJBLocalObject getters
 * refuse until a bean has been set, then take the client references from that bean.
 * getBeanInstance reaches the application's bean instance through the impl that the delegator
 * holds.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.EjbSynchronization;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

public class StatefulSessionEjbContext extends SessionEjbContext {
	
	protected EJBObject m_ejbObject = null;
    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
	private static final String CLASS = (null == StatefulSessionEjbContext.statefulSessionEjbContextClass? (StatefulSessionEjbContext.statefulSessionEjbContextClass = classForName("com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbContext")) : StatefulSessionEjbContext.statefulSessionEjbContextClass).getName();

	public StatefulSessionEjbContext(EjbBean ejbObject, EjbHome home, EjbSynchronization synch) {
		super(ejbObject, home, synch);
	}
	
	public EJBObject getEJBObject()  throws IllegalStateException
	{
		// Both getters check only that a delegator is set; calling hpmw_setEjbObject with null
		// returns them to the refusing state.
		if (m_ejbObject == null)
			throw new IllegalStateException("Cannot access EJBObject");
		StatefulSessionEjbBean base = (StatefulSessionEjbBean)hpmw_getEjbObject();
		return base.getRemoteForClient();
	}
	public EJBLocalObject getEJBLocalObject()  throws IllegalStateException
	{
	 	if (m_ejbObject == null)
	 		throw new IllegalStateException("Cannot access EJBObject");
		StatefulSessionEjbBean base = (StatefulSessionEjbBean)hpmw_getEjbObject();
		return (EJBLocalObject)base.getLocalForClient();
	}

	public void hpmw_setEjbObject(EjbBean bean) {
		m_logger.debug("setEjbObject",bean);
		// Stores the bean's delegator, not the bean itself; hpmw_getEjbObject recovers the bean
		// from it.
		if (bean != null )
		   m_ejbObject = bean.getDelegator();
		else 
		   m_ejbObject = null;
	}

	public EjbBean hpmw_getEjbObject() {
		m_logger.debug("getEjbObject",m_ejbObject);
                //	May be called when ejbObject is not established
                //	get the derived class since impl is declared protected
		return EjbBaseClassAcquisition.getEjbBaseClass(m_ejbObject);
	}

        /**
         * @return The EJB bean instance.
         */
	public javax.ejb.SessionBean getBeanInstance() {
		// The delegator must be a SerializationController; with no bean set, the cast passes but
		// getImpl is called on null and throws a NullPointerException.
		return (javax.ejb.SessionBean)(((SerializationController)m_ejbObject).getImpl()).getBeanInstance();
	}
    static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch(ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
    }
	static Class statefulSessionEjbContextClass;

}
