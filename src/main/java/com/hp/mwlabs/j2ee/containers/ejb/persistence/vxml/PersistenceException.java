/*
 * Unchecked exception extending RuntimeException, so callers need not declare or catch it.
 */
package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

public class PersistenceException extends RuntimeException
{
        public PersistenceException()
        {
        }

        public PersistenceException( String message )
        {
                super(message);
        }
}
