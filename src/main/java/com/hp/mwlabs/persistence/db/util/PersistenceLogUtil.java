/*
 * Holds one logger for the persistence engine channel, created once when the class initializes,
 * and returns either that logger or the channel the logger reports belonging to.
 */
package com.hp.mwlabs.persistence.db.util;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

public class PersistenceLogUtil {
   
   public static final String PERSISTENCE_ENGINE_CHANNEL_NAME = "persistenceEngine";
   
   private static Logger m_logger = 
    LogChannelFactory.getChannel(PERSISTENCE_ENGINE_CHANNEL_NAME).getLogger();
  
   public static Logger getPersistenceLogger() {
      return m_logger;
   }
   
   public static LogChannel getPersistenceLogChannel() {
      return m_logger.getChannel();
   }
   

}
