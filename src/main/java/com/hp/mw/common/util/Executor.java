package com.hp.mw.common.util;

/**
 * <code>Executor</code> runs an <code>Executable</code> on another thread and returns at once.
 */
public interface Executor {
  void execute(Executable executable, ExecutionContext context) throws ExecutionException;
}
