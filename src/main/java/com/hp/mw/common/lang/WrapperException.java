package com.hp.mw.common.lang;

/**
 * <code>WrapperException</code> is a checked exception that carries the exception it wraps.
 */
public class WrapperException extends Exception {
  public WrapperException(String message) {
    super(message);
  }

  public WrapperException(String message, Throwable rootCause) {
    super(message, rootCause);
  }

  public Throwable getRootCause() {
    return getCause();
  }
}
