package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntryImpl;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectRequest;
import com.hp.mwlabs.common.util.objectpool.ObjectSelector;

import java.util.Iterator;
import java.util.Set;

public class JMSConnectionPoolSelector implements ObjectSelector {

  private Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();

  private static final String CLASS = JMSConnectionPoolSelector.class.getName();

  /**
   * Picks the connection with the fewest sessions among those below their limit. On a tie, the
   * first one iterated wins. Example: connections at 3/3, 2/5 and 4/unlimited give the 2/5 one.
   */
  public Object selectObject(Set objectSet, ObjectRequest objectRequest) throws ObjectPoolException {
    ObjectPoolEntryImpl entryWithFewestSessions = null;
    Iterator connections = objectSet.iterator();
    int fewestSessions = Integer.MAX_VALUE;

    // An empty set and a set where every connection is full throw different message keys.
    if(objectSet.size() == 0) {
      throw new ObjectPoolException(CLASS, "noObjectsToChooseFrom", null);
    }

    while(connections.hasNext()) {
      ObjectPoolEntryImpl entry = (ObjectPoolEntryImpl)connections.next();
      JMSServiceConnection conn = (JMSServiceConnection)entry.getObject();
      int numSessions = conn.getNumSessions();

      if(numSessions < fewestSessions) {
        int maxSessions = conn.getMaxSessions();
        // -1 is JMSConfigurationRepositoryManager.UNLIMITED, so such a connection is never treated
        // as full.
        if(maxSessions != -1) {
          if(numSessions < maxSessions) {
            fewestSessions = numSessions;
            entryWithFewestSessions = entry;
            if(numSessions == 1) {
              // Optimization : it is never 0 because we are checking
              // connections with less than maxSessions
              // if there is a connection with 1 session, we can skip
              // iterating...we have found the connection with fewest
              // sessions possible
              break;
            }
          }
        } else {
            fewestSessions = numSessions;
            entryWithFewestSessions = entry;
            if(numSessions == 1) {
              // Optimization : it is never 0 because we are checking
              // connections with less than maxSessions
              // if there is a connection with 1 session, we can skip
              // iterating...we have found the connection with fewest
              // sessions possible
              break;
            }
        }
      }
    }

    // Null here means every connection had reached maxSessions.
    if(entryWithFewestSessions != null) {
      return entryWithFewestSessions;
    } else {
      throw new ObjectPoolException(CLASS, "noSuitableConnection", null);
    }
  } // selectObject()
}
