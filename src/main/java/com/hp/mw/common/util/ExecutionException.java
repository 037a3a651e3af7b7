package com.hp.mw.common.util;

/**
 * Thrown when an <code>Executable</code> cannot be run.
 */
public class ExecutionException extends Exception {
  public ExecutionException(String message, Throwable cause) {
    super(message, cause);
  }
}
