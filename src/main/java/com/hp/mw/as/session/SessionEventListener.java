package com.hp.mw.as.session;

import java.util.EventListener;

/**
 * A session owner that wants to hear when its sessions expire.
 */
public interface SessionEventListener extends EventListener {
  /**
   * The session stayed idle longer than its max idle time and has been removed.
   */
  void sessionIdleExpired(SessionEvent event);
}
