package com.hp.mw.common.util;

/**
 * A unit of work that an <code>Executor</code> runs.
 */
public interface Executable {
  void execute(ExecutionContext context) throws ExecutionException;
}
