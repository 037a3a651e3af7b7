/*
 * Creates a new StateStore for a given passivation root on each call, logging the root first; the
 * factory itself keeps no per-call state.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.state.StateStore;

public class StateStoreFactory { 
    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
    private static final String CLASS = (null == StateStoreFactory.stateStoreFactoryClass? (StateStoreFactory.stateStoreFactoryClass = classForName("com.hp.mwlabs.j2ee.containers.ejb.StateStoreFactory")) : StateStoreFactory.stateStoreFactoryClass).getName();
    
    public StateStoreFactory() {
		
	}
	
	public StateStore create(String passivationRoot) {
		m_logger.debug("passivationRoot", passivationRoot);
		StateStore store = new StateStore(passivationRoot);
		return store;
	}
	  /**
	   * Loads a class by name, turning the checked ClassNotFoundException into a
	   * NoClassDefFoundError so it can be called from a static field initializer.
	   */
	  static Class classForName(String s) {
			try {
				return Class.forName(s);
			} catch(ClassNotFoundException classnotfoundexception) {
				throw new NoClassDefFoundError(classnotfoundexception.getMessage());
			}
	}
	static Class stateStoreFactoryClass;

}
