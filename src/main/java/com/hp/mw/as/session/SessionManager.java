package com.hp.mw.as.session;

import com.hp.mw.as.session.config.ClientProfile;

/**
 * <code>SessionManager</code> keeps sessions, objects stored under keys, for its clients. A client
 * works through its own connection, opened for an owner and a profile.
 */
public interface SessionManager {
  /**
   * @return a key that no other call returns, starting with <code>prefix</code>
   */
  String generateKey(String prefix);

  SessionManagerConnection getConnection(SessionOwner owner, ClientProfile profile) throws SessionManagerException;
}
