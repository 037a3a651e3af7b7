/*
 * Keeps one process-wide table of ThreadLocal objects keyed by string id, so separate parts of the
 * container can share a ThreadLocal by name. createThreadLocal registers a new one and throws if
 * the id is already taken; getThreadLocal returns the registered one, or null for an unknown id.
 */
package com.hp.mwlabs.j2ee.containers.ejb.util;

import java.util.HashMap;

public class ThreadLocalMgr {
  static public class ThreadLocalExistsException extends Exception {
    public ThreadLocalExistsException() {
      super();
    }

    public ThreadLocalExistsException(String msg) {
      super(msg);
    }
  }

  private static HashMap m_threadLocalTbl = new HashMap();
  
  public static ThreadLocal createThreadLocal(String id) throws ThreadLocalExistsException {
    ThreadLocal tl = new ThreadLocal();

    synchronized(m_threadLocalTbl) {
      if(m_threadLocalTbl.get(id) != null) {
        throw new ThreadLocalExistsException(id + " is already in use");
      }
      else {
        m_threadLocalTbl.put(id,tl);
      }
    }
    return tl;
  }

  public static ThreadLocal getThreadLocal(String id) {
    HashMap table = null;
    
    synchronized(m_threadLocalTbl) {
      // The lookup runs on a copy taken under the lock, so the get itself happens outside the
      // synchronized block.
      table = (HashMap)m_threadLocalTbl.clone();
    }
    return (ThreadLocal)table.get(id);
  }
}
