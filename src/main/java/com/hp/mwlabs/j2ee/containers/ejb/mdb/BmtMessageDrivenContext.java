package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;

import javax.transaction.UserTransaction;

/**
 * <code>MessageDrivenContext</code> for Bean-Managed Transaction MDBs.
 *
 */
public class BmtMessageDrivenContext extends MessageDrivenContext {
	
	/** The class name used for internationalization */
	private static final String CLASS = (BmtMessageDrivenContext.cachedClass == null 
			? BmtMessageDrivenContext.cachedClass = classForName("com.hp.mwlabs.j2ee.containers.ejb.mdb.BmtMessageDrivenContext") 
					: BmtMessageDrivenContext.cachedClass).getName();
	/** A cached class used to obtain its name for internationalization purpose(s). */
	static Class cachedClass;
	
	/**
	 * Return the <code>UserTransaction</code> to be used by the Bean Managed Transaction
	 * MDB.
	 *
	 * @return the <code>UserTransaction</code> to be used by the MDB.
	 */
	public UserTransaction getUserTransaction() {
		// Bean-managed MDBs demarcate their own transactions, so they are handed the
		// UserTransaction from ServiceRepository.
		return ServiceRepository.getUserTransaction();
	}

	/** Not allowed for BMT MDBs; always throws <code>IllegalStateException</code>. */
	public boolean getRollbackOnly() {
		// The rollback flag belongs to container-managed transactions; a BMT bean must work
		// through its UserTransaction instead.
		throw new IllegalStateException(ResourceManager.getString(CLASS, "getRollbackIllegal"));
	}

	/** Not allowed for BMT MDBs; always throws <code>IllegalStateException</code>. */
	public void setRollbackOnly(){
		throw new IllegalStateException(ResourceManager.getString(CLASS, "setRollbackIllegal"));
	}
	
	/**
	 * An internal method used for Class.forName() at class initialization time,
	 * to obtain the class name needed for using ResourceManager. 
	 *
	 * @param className the name of the class whose Class object is to be returned.
	 * @return the Class object for the class of the specified ClassName
	 */
	static Class classForName(String className) {
		try {
			// The literal passed in must name this class, because CLASS selects its message
			// resources. A failure here surfaces as NoClassDefFoundError during class
			// initialization.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
