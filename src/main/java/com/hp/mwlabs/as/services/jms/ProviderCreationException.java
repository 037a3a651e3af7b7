/*
 * Checked exception that carries only a message and no cause.
 */
package com.hp.mwlabs.as.services.jms;

public class ProviderCreationException extends Exception {
    public ProviderCreationException(String message) {
        super(message);
    }
}
