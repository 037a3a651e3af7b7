package com.hp.mwlabs.as.services.ejb;

/**
 * An exception during service acquisition. This class is to be used by the
 * ServiceRepositoryManager and it's helper classes only
 * 
 */
public class ServiceRepositoryManagerException extends Exception {
	/**
	 * Carries only a message. Callers put the cause's text into it.
	 */
	public ServiceRepositoryManagerException(String msg) {
		super(msg);
	}

	public ServiceRepositoryManagerException() {
		super();
	}
} // ServiceRepositoryManagerException
