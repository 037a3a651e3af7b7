/*
 * Holds EJB container settings as a key-to-object map that can fall back to a default
 * configuration, which may itself have a default. Values are stored as objects. The typed getters
 * convert them back and parse strings when a value was stored as text. propertyNames merges the
 * keys of the whole default chain with this object's own keys.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import java.util.HashMap;

public class EjbConfiguration {

  /**
   * Key names for getProperty and setProperty; nothing in this class limits keys to these.
   */
  public final static String PASSIVATION_ENABLED = "passivationEnabled";
  public final static String POOL_INITIAL_SIZE = "poolInitialSize";
  public final static String POOL_CACHE_LIMIT = "poolCacheLimit";
  public final static String POOL_USE_REAPER = "poolUseReaper";
  public final static String POOL_REAP_ASYNC = "poolReapAsync";
  public final static String POOL_IDLE_TIMEOUT = "poolIdleTimeout";
  public final static String PERSISTENCE_MANAGER_CLASSNAME = "persistenceManagerClassname";
  public final static String CONCRETE_BEAN_CLASS_NAME_SUFFIX = "concreteBeanClassNameSuffix";
  public final static String PERSISTENCE_MANAGER_NAME = "persistenceManagerName";
  public final static String PERSISTENCE_MANAGER_VERSION = "persistenceManagerVersion";

  public final static String INITIAL_DELAY = "initialDelay";
  public final static String INITIAL_ATTEMPTS = "initialAttempts";
  public final static String MAX_ATTEMPTS = "maxAttempts";
  public final static String SECONDARY_DELAY = "secondaryDelay";
  public final static String MAX_SERVER_SESSIONS = "maxServerSessions";
  public final static String PASSIVATION_THRESHOLD = "passivationThreshold";
  public final static String USE_CONNECTION_CONSUMER = "useConnectionConsumer";
  public final static String MAX_MESSAGES = "maxMessages";
  public final static String DESTINATION_ID = "destinationId";
  public final static String CONNECTION_FACTORY_ID = "connectionFactoryId";
  public final static String CONNECTION_FAILOVER_ENABLED = "connectionFailoverEnabled";

  public final static String MAX_REMOTES = "maxRemotes";
  public final static String SESSION_TIMEOUT = "sessionTimeout";
  public final static String READ_ONLY = "readOnly";
  public final static String REAPER_INTERVAL = "reaperInterval";
  public final static String ADVERTISED_NAME = "advertisedName";
  public final static String SERVER_SESSION_IDLE_TIMEOUT = "serverSessionIdleTimeout";
  public final static String PARAMETER_MARSHALLING_ENABLED = "parameterMarshallingEnabled";
  
  /**
   * Holds only settings set directly on this object; inherited settings stay in the default.
   */
  private HashMap m_properties;
  private EjbConfiguration m_defaultConfiguration = null;

  public EjbConfiguration() {
    m_properties = new HashMap();
  }

  public void setDefault(EjbConfiguration config) {
    m_defaultConfiguration = config;
  }

  public EjbConfiguration getDefault() {
    return m_defaultConfiguration;
  }

  /**
   * Looks here first, then walks the default chain. A key stored here with a null value also falls
   * through to the default, and a key set nowhere yields null.
   */
  public Object getProperty(String key) {
    Object obj = m_properties.get(key);

    if (obj != null) {
      return obj;
    }

    if (m_defaultConfiguration != null) {
      return m_defaultConfiguration.getProperty(key);
    }

    return null;
  }

  public String getStringProperty(String key) {
    return (String)getProperty(key);
  }

  /**
   * Accepts an Integer or a decimal string: "30" gives 30, while "abc" throws
   * NumberFormatException. A Long stored under the key causes ClassCastException, and an unset key
   * throws NullPointerException when unboxed.
   */
  public int getIntProperty(String key) {
    Object obj = getProperty(key);

    if (obj instanceof String) {
      return (new Integer((String)obj)).intValue(); 
    }

    return ((Integer)obj).intValue();
  }

  public long getLongProperty(String key) {
    Object obj = getProperty(key);

    if (obj instanceof String) {
      return (new Long((String)obj)).longValue(); 
    }

    return ((Long)obj).longValue();
  }

  /**
   * A string value becomes true only for "true" in any letter case; any other string gives false.
   */
  public boolean getBooleanProperty(String key) {
    Object obj = getProperty(key);

    if (obj instanceof String) {
      return (new Boolean((String)obj)).booleanValue(); 
    }

    return ((Boolean)obj).booleanValue();
  }

  public void setProperty(String key, Object value) {
    m_properties.put(key, value);
  }

  /**
   * Boxing here keeps the getter casts valid. setProperty(k, 5) is read back by getIntProperty,
   * but getLongProperty on the same key throws ClassCastException.
   */
  public void setProperty(String key, int value) {
    setProperty(key, new Integer(value)); 
  }

  public void setProperty(String key, boolean value) {
    setProperty(key, new Boolean(value)); 
  }

  public void setProperty(String key, long value) {
    setProperty(key, new Long(value)); 
  }

  /**
   * Builds a fresh set on each call, starting from the defaults' names and adding this object's
   * keys. A name set at several levels appears once, and changing the result leaves the maps
   * untouched.
   */
  public java.util.Set propertyNames() {
    java.util.Set set = null;

    if (m_defaultConfiguration != null) {
      set = m_defaultConfiguration.propertyNames();
    } 
    else {
      set = new java.util.HashSet();
    }

    java.util.Iterator i = m_properties.keySet().iterator();

    while (i.hasNext()) {
      set.add(i.next());
    }

    return set;
  }
}
