package com.hp.mwlabs.j2ee.containers.ejb;

/**
 * Runtime exception thrown by the EJB container.
 */
public class EjbContainerSystemException extends RuntimeException
{
	public EjbContainerSystemException(String message)
	{
		super(message);
	}		
}
