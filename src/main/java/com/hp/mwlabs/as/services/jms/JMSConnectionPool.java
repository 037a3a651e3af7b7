package com.hp.mwlabs.as.services.jms;

import com.hp.mwlabs.common.util.objectpool.ObjectPool;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntryImpl;
import com.hp.mwlabs.common.util.objectpool.ObjectRequest;

/**
 * Pool of JMSServiceConnection objects
 */
public class JMSConnectionPool extends ObjectPool {

  /*
   * This ensures that the JMSServiceConnection has available sessions. If it
   * doesn't, it is as if it was never found.
   */
  protected ObjectPoolEntryImpl getAvailableEntry(ObjectRequest request) {

    // Get the entry from the base class
    ObjectPoolEntryImpl entry = super.getAvailableEntry(request);
    if (entry == null) {
      return null;
    } // if

    JMSServiceConnection conn = (JMSServiceConnection)entry.getObject();

    // A connection with no free session is reported as null, exactly as if the base class had
    // found no entry.
    if (conn.hasAvailableSessions() == true) {
      return entry;
    } else {
      return null;
    } // if
  } // getAvailableEntry()

} // JMSConnectionPool
