package com.hp.mw.j2ee.containers.ejb.persistence.cmp;

/**
 * This is the exception thrown by persistence managers and related
 * orchestration classes.
 */
public class PersistenceException extends Exception {
    /**
     * Constructs a <code>PersistenceException</code> with no detail message. A
     * detail message is a String that describes this particular exception.
     */
    public PersistenceException() {
        // This constructor leaves the detail message null.
        super();
    }

    /**
     * Constructs a <code>PersistenceException</code> with the specified detail
     * message. A detail message is a String that describes this particular
     * exception.
     *
     * @param message the detail message
     */
    public PersistenceException(String message) {
        // The message becomes the Exception detail message. No constructor here takes a cause, so
        // a wrapped exception can be kept only as text.
        super(message);
    }
}
