/*
 * Hands each Executable to a cached thread pool, which reuses idle threads and creates new ones
 * when none is free, so execute returns without waiting for the task. A task that fails is only
 * logged and never reported to the caller. A pool that refuses a task, as after shutdown, surfaces
 * as an ExecutionException. The kernel calls shutdown when it stops.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.util.Executable;
import com.hp.mw.common.util.ExecutionContext;
import com.hp.mw.common.util.ExecutionException;
import com.hp.mw.common.util.Executor;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The server's <code>Executor</code> service: runs each task on a pooled thread and returns at once.
 */
public class PooledExecutor implements Executor {
  private static Logger m_logger = LogChannelFactory.getChannel().getLogger();

  private final ExecutorService m_threads = Executors.newCachedThreadPool();

  public void execute(final Executable executable, final ExecutionContext context) throws ExecutionException {
    try {
      m_threads.execute(new Runnable() {
        public void run() {
          try {
            executable.execute(context);
          } catch (Throwable t) {
            // Catching Throwable keeps one failing task from ending the worker thread silently,
            // and records which executable failed.
            m_logger.error("executionFailed", executable, t);
          }
        }
      });
    } catch (RejectedExecutionException e) {
      throw new ExecutionException(e.toString(), e);
    }
  }

  void shutdown() {
    m_threads.shutdown();
  }
}
