package com.hp.mw.common.util.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <code>LogChannelFactory</code> hands out the named log channels. It needs no service, file or
 * context class loader, so class initialisers of any class may call it.
 */
public class LogChannelFactory {
  public static final String DEFAULT_CHANNEL_NAME = "default";

  private static final Map m_channels = new ConcurrentHashMap();

  public static LogChannel getChannel() {
    return getChannel(DEFAULT_CHANNEL_NAME);
  }

  public static LogChannel getChannel(String channelName) {
    LogChannel channel = (LogChannel) m_channels.get(channelName);
    if (channel == null) {
      channel = new LogChannel(channelName);
      LogChannel previous = (LogChannel) ((ConcurrentHashMap) m_channels).putIfAbsent(channelName, channel);
      if (previous != null) {
        channel = previous;
      }
    }
    return channel;
  }
}
