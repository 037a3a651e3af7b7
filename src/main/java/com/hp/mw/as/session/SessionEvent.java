package com.hp.mw.as.session;

import java.util.EventObject;

/**
 * <code>SessionEvent</code> tells a session's owner what happened to the session, its source.
 */
public class SessionEvent extends EventObject {
  public SessionEvent(SessionInfo session) {
    super(session);
  }
}
