package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;

/**
 * This exception is to be thrown when we are unable to create the Deployment descriptors.
 */
public class CannotCreateDescriptorException extends EjbContainerException
{
    public CannotCreateDescriptorException( String message )
    {
        super( message );
    }

    /**
     * Leaves the message null.
     */
    CannotCreateDescriptorException()
    {
    }
}
