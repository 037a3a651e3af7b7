package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionPoolConfig;
import com.hp.mwlabs.as.services.jms.config.JMSDestinationLookupConfig;
import com.hp.mwlabs.as.services.jms.config.JMSFactoryLookupConfig;
import com.hp.mwlabs.as.services.jms.config.JMSLookupConfig;
import com.hp.mwlabs.as.services.jms.config.JMSProviderConfig;
import com.hp.mwlabs.as.services.jms.config.PingInfo;
import com.hp.mwlabs.common.util.SchemaTypeUtil;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Responsible for configuration information
 */
public class JMSConfigurationRepositoryManager {

  // Types of JMS factories and destinations
  public static final int TOPIC = 1;
  public static final int QUEUE = 2;
  public static final int TOPIC_FACTORY = 3;
  public static final int QUEUE_FACTORY = 4;

  // Provider types
  public static final String SONIC_TYPE = "sonic";
  public static final String GENERIC_TYPE = "generic";

  // Default provider names
  public static final String SONIC_PROVIDER = "com.hp.mwlabs.as.services.jms.providers.sonic.SonicJMSProvider";
  public static final String GENERIC_PROVIDER = "com.hp.mwlabs.as.services.jms.providers.generic.GenericProvider";

  // Default ping name
  public static final String GENERIC_PING = "com.hp.mwlabs.as.services.jms.GenericJmsPing";

  // Generic infinity value, used for no upper bounds on connection limits
  public static final int UNLIMITED = -1;

  // Fields for storage
  private static HashMap               m_lookups     = new HashMap();
  /**
   * These maps are filled during initialization and never cleared. Reading a second document
   * replaces entries with matching ids and keeps all the others.
   */
  private static HashMap               m_connections = new HashMap();
  private static HashMap               m_providers   = new HashMap();
  private static JMSConnectionPoolConfig m_poolConfig  = null;
  private static long                  m_pingDelay   = 300000; // 5 minutes
                                                                      
  private static Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();

  // For logging messages
  private static final String CLASS = JMSConfigurationRepositoryManager.class
      .getName();

  /*
   * Creates the configuration repository from the Document parsed from the
   * config file
   */
  static void initializeConfigurationRepository(Document document) {

    // At this point the lookups, properties, providers are stored in
    // in their own configuration objects in maps, ready for use
    setPingDelay(document);
    createLookupConfig(document);
    createProviderConfig(document);
    // Must follow createProviderConfig, because each connection looks up its provider in
    // m_providers while it is built, and a provider not yet stored leaves that connection with a
    // null provider config. Lookups store only ids, so their position in this order does not
    // matter.
    createConnectionConfig(document);
    createConnectionPoolConfig(document);
  } // initializeConfigurationRepository()

  /*
   * Getter for the JMSConfig object representing the information to find the
   * factory associated with a JNDI lookup name
   */
  public static JMSLookupConfig getLookupConfig(String lookupName) {
    // Returns null for a name that was never configured.
    return (JMSLookupConfig) m_lookups.get(lookupName);
  } // getLookupConfig()

  /*
   * Getter for the JMSProviderConfig object with the given provider id
   */
  public static JMSProviderConfig getProviderConfig(String id) {
    return (JMSProviderConfig) m_providers.get(id);
  } // getProviderConfig()

  /*
   * Get the JMSConnectionConfig corresponding to the connection id
   */
  public static JMSConnectionConfig getConnectionConfig(String id) {
    return (JMSConnectionConfig) m_connections.get(id);
  } // getConnectionConfig()

  /*
   * Returns the connection id associated with the factory JNDI lookup
   */
  public static String getConnectionIdFromLookup(String lookupId) {
    JMSFactoryLookupConfig lookupConfig = (JMSFactoryLookupConfig)m_lookups.get(lookupId);
    if(lookupConfig != null){
        return lookupConfig.getConnectionId();
    }else{
        return null;
    }
  } // getConnectionIdFromLookup()

  /*
   * Returns the provider id associated with the JNDI lookup
   */
  public static String getProviderIdFromLookup(String lookupId) {
    JMSLookupConfig lookupConfig = (JMSLookupConfig)m_lookups.get(lookupId);
    if(lookupConfig != null){
        return lookupConfig.getProviderId();
    }else{
        return null;
    }
  } // getProviderIdFromLookup()
  
  /*
   * Returns the JMSConnectionConfig object associated with the factory JNDI lookup
   */
  public static JMSConnectionConfig getConnectionConfigFromLookup(String lookupId) {
    String connectionId = getConnectionIdFromLookup(lookupId);
    if(connectionId != null){
        return getConnectionConfig(connectionId);
    }else{
        return null;
    }
  } // getConnectionConfigFromLookup()

  /*
   * Getter for the JMSProviderConfig object associated with a JNDI lookup
   */
  public static JMSProviderConfig getProviderConfigFromLookup(String lookupId) {
    String providerId = getProviderIdFromLookup(lookupId);
    if(providerId != null){
      return getProviderConfig(providerId);
    }else{
      return null;
    }
  } // getProviderConfigFromLookup()

  /*
   * Getter for the connection pool configuration info
   */
  public static JMSConnectionPoolConfig getConnectionPoolConfig() {
    return m_poolConfig;
  } // getConnectionPoolConfig()

  public static long getConnectionMonitorPingDelay() {
    return m_pingDelay;
  } // getConnectionMonitorPingDelay()

  // ------------------------
  // PRIVATE HELPER FUNCTIONS
  // ------------------------

  /*
   * Read the ping interval used for dead connection detection
   */
  private static void setPingDelay(Document document) {
    // Requires a dead-connection-detection element. Without one, item(0) returns null and the next
    // line throws NullPointerException. Only the first such element is read.
    Element e = (Element) document.getElementsByTagName("dead-connection-detection").item(0);
    // 300000 ms (5 minutes) is the fallback handed to durationToMillis, matching the field's
    // initial value.
    m_pingDelay = SchemaTypeUtil.durationToMillis(e.getAttribute("ping-interval"), 300000L, m_logger,CLASS, "pingValue");
  } // setPingDelay()

  /*
   * Create the JMSFactoryLookupConfig objects
   */
  private static void createLookupConfig(Document document) {

    NodeList nodeList = null;

    // Note that we don't use the getElementsByTagNameNS function call, instead
    // we use getElementsByTagName, so the elements are found regardless of
    // the namespace of the document.
    nodeList = document.getElementsByTagName("topic");
    parseLookupData(nodeList);

    nodeList = document.getElementsByTagName("queue");
    parseLookupData(nodeList);

    // All four kinds share m_lookups, keyed by jndi-name. If a name is used twice, the entry
    // parsed last wins, and factories are parsed after topics and queues.
    nodeList = document.getElementsByTagName("topic-connection-factory");
    parseLookupData(nodeList);

    nodeList = document.getElementsByTagName("queue-connection-factory");
    parseLookupData(nodeList);
  } // createLookupConfig()

  /*
   * Create the JMSProviderConfig objects
   */
  private static void createProviderConfig(Document document) {

    Element e = null;

    // Parameters used for constructing a JMSProviderConfig
    String providerUrl = "localhost:2506"; // default in case none specified
    String id                             = null;
    String providerClass                  = null;
    String providerContext                = null;
    String tcfLookup                      = null;
    String qcfLookup                      = null;

    NodeList nodeList = document.getElementsByTagName("jms-provider");
    if (nodeList != null) {
      int length = nodeList.getLength();
      // Providers are keyed by id, so a repeated id keeps only the last jms-provider element.
      for (int loop = 0; loop < length; loop++) {
        e = (Element) nodeList.item(loop);

        // Pick up the URL
        String temp = e.getAttribute("provider-url");
        if (temp != null && !temp.equals("")) {
          providerUrl = temp;
        } else {
          // Reset on every pass so that a provider with no URL gets the default and does not
          // inherit the previous provider's URL.
          providerUrl = "localhost:2506";
        } // if
        
        // Pick up the id attribute
        id = e.getAttribute("id");
        if (id == null || id.equals("")) {
          // This only warns. The provider is still stored under the id as read.
          m_logger.warn("idNotSpecified");
        } // if

        // Pick up the other attributes
        providerContext = e.getAttribute("provider-context");
        tcfLookup       = e.getAttribute("tcf-jndi-name");
        qcfLookup       = e.getAttribute("qcf-jndi-name");

        // Extract the provider class name
        providerClass = getProviderClass(e, id);

        // Update the repository
        m_providers.put(id, new JMSProviderConfig(id, 
                                                  providerClass, 
                                                  providerContext, 
                                                  providerUrl, 
                                                  tcfLookup, 
                                                  qcfLookup));
      } // for
    } // if
  } // createProviderConfig()

  /*
   * Get class name for the provider element from the document
   */
  private static String getProviderClass(Element element, String id) {

    String provider = null;

    // See whether a user specified "user defined provider" was
    // included, if it was then use the provider provided. If a
    // type was specified, use appropriate provider, otherwise 
    // use default provider

    Element e = (Element) element.getElementsByTagName(
                                         "user-defined-provider-type").item(0);
    // getElementsByTagName searches all descendants, not only direct children, and the first match
    // in document order is used.
    if (e != null) {
      provider = e.getAttribute("class-name");
    }

    // See if we found it
    if (provider == null || provider.equals("")) {

      // See if they're trying to use a predefined type
      e = (Element) element.getElementsByTagName("provider-type").item(0);

      if (e != null) {
        provider = e.getAttribute("vendor");
      } // if

      // Precedence is user-defined class-name, then a recognised vendor, then the Sonic default
      // below.
      if (provider != null && !provider.equals("")) {
        if (provider.equalsIgnoreCase(SONIC_TYPE)) {
          provider = SONIC_PROVIDER;
        } else if (provider.equalsIgnoreCase(GENERIC_TYPE)) {
          provider = GENERIC_PROVIDER;
        } else { // Specified a type that's not recognized
          // An unrecognised vendor string is left in provider and returned as the class name. The
          // Sonic default applies only when nothing was given.
          m_logger.warn("unknownType");        
          m_logger.warn("availableOptions");
        } // if
      } // if
    } // if

    // No provider was specified. use Sonic
    if (provider == null || provider.equals("")) {
      m_logger.info("usingDefault", id);
      provider = SONIC_PROVIDER;
    } // if

    return provider;
  } // getProviderClass()

  /*
   * Create the JMSConnectionConfig objects
   */
  private static void createConnectionConfig(Document document) {

    // Parameters to construct a JMSConnectionConfig with
    String id               = null;
    String user             = null;
    String password         = null;
    int maxSessions         = JMSConfigurationRepositoryManager.UNLIMITED;
    boolean pooled          = true;
    int    maxPooled        = JMSConfigurationRepositoryManager.UNLIMITED;
    boolean useXA           = false;

    NodeList nodeList = null;
    Element e = null;
    JMSProviderConfig providerConfig = null;

    // See if connections were defined
    nodeList = document.getElementsByTagName("connection");

    if (nodeList != null) {
      String temp  = "";
      int length   = nodeList.getLength();

      // Loop over every connection defined, then update the repository
      for (int loop = 0; loop < length; loop++) {

        e = (Element) nodeList.item(loop);

        // Pick up the obligatory attributes
        // No default is given if this is not present
        id = e.getAttribute("id");
        if (id == null || id.equals("")) {
          m_logger.warn("missingConnectionId");
          // This returns from the whole method, so connections after this one in the list are not
          // stored. Those already processed stay stored.
          return;
        } // if

        // Pick up the user and password if specified
        user     = e.getAttribute("user");
        password = e.getAttribute("password");

        // Pick up the integer attributes
        maxSessions = SchemaTypeUtil.intValue(e.getAttribute("max-sessions"), 
                                     JMSConfigurationRepositoryManager.UNLIMITED,
                                     m_logger,
                                     CLASS,
                                     "maxSessions");

        // Pick up the boolean attributes
        pooled = SchemaTypeUtil.booleanValue(e.getAttribute("pooled"), 
                                        true,
                                        m_logger,
                                        CLASS,
                                        "pooled");
        useXA = SchemaTypeUtil.booleanValue(e.getAttribute("use-xa"), 
                                       false,
                                       m_logger,
                                       CLASS,
                                       "useXA");

        // JMSConnection must have a provider
        providerConfig = (JMSProviderConfig)m_providers.get(getParentIdForElement(e, 2));

        // Get ping information
        PingInfo pingInfo = getPingInfo(e, id);

        // Create a new JMSConnectionConfig object and add to the repository
        JMSConnectionConfig connConfig = new JMSConnectionConfig(id, 
                                                          user, 
                                                          password, 
                                                          useXA,
                                                          maxSessions, 
                                                          pingInfo.isEnabled(),
                                                          pingInfo.getClassName(),
                                                          pooled,
                                                          providerConfig);  
                                                              

        // Add the object to the repository
        m_connections.put(id, connConfig);        
      } // for
    } // if
  } // createConnectionConfig()

  /*
   * Get ping information from the element, do not warranty the name returned
   * because if something bad happens, a default name that is guaranteed to work
   * will be used.
   */
  private static PingInfo getPingInfo(Element element, String id) {

    // Use information from "user defined ping", or from
    // predefined types or use default
    PingInfo pingInfo = new PingInfo();

    // Try the user defined type first
    Element e = (Element) element.getElementsByTagName(
                                         "user-defined-ping").item(0);

    // A user-defined-ping takes precedence. Any ping element is then ignored.
    if (e != null) {
      getUserDefinedPingInfo(e, pingInfo, id);
    } else {
      e = (Element) element.getElementsByTagName("ping").item(0);
      if(e != null){
        getPredefinedPingInfo(e, pingInfo, id);
      }else{
        m_logger.info("noPingSpecified");
        // Neither element is present, so whatever class name and enabled flag PingInfo starts with
        // are kept.
        m_logger.info("usingBothDefaults", pingInfo.getClassName(),String.valueOf(pingInfo.isEnabled()));
      }
    }

    return pingInfo;
  } // getPingInfo()

  /*
   * Get the predefined ping information
   */
  private static void getPredefinedPingInfo(Element e, PingInfo pingInfo, String id){

    // No default is given for this is not present, will construct
    // using the default if there is a problem 
    String pingType = e.getAttribute("vendor");

    if (pingType != null && !pingType.equals("")) {
      if (pingType.equalsIgnoreCase(SONIC_TYPE)) {
        // For Sonic the class name is set to the literal "none" rather than to a class.
        pingInfo.setClassName("none");
      } else if (pingType.equalsIgnoreCase(GENERIC_TYPE)) {
        pingInfo.setClassName(GENERIC_PING);
      } else {
        // An unknown vendor leaves the class name PingInfo already holds. The enabled flag below
        // is still read.
        m_logger.warn("unknownPingType");
        m_logger.warn("availablePingOptions");
        m_logger.info("usingDefaultPing", id);
      } // if
    } else {
      m_logger.info("usingDefaultPing", id);
    } // if

    // Pick up the boolean attributes
    pingInfo.setEnabled(SchemaTypeUtil.booleanValue(e.getAttribute("enabled"), 
                                               true,
                                               m_logger,
                                               CLASS,
                                               "enabled"));
  }

  /* 
   * Get the user defined ping information
   */
  private static void getUserDefinedPingInfo(Element e, 
                                             PingInfo pingInfo, 
                                             String id){
    String temp  = "";
    temp = e.getAttribute("class-name");
    // A blank class-name keeps the existing class name, but enabled is still read.
    if (temp != null && !temp.equals("")) {
      pingInfo.setClassName(temp);
    } else {
      m_logger.info("usingDefaultPing", id);
    } // if

    // Pick up the boolean attributes
    pingInfo.setEnabled(SchemaTypeUtil.booleanValue(e.getAttribute("enabled"), 
                                               true,
                                               m_logger,
                                               CLASS,
                                               "userPingEnabled"));
  }
  /*
   * Create the JMSConnectionPoolConfig - only has one instance
   */
  private static void createConnectionPoolConfig(Document document) {

    int maxPooled           = JMSConfigurationRepositoryManager.UNLIMITED;
    long idleTimeout         = 3600000; // 3600 seconds i.e. 60 minutes

    NodeList nodeList = document.getElementsByTagName("connection-pool");

    if (nodeList != null && nodeList.getLength() > 0) {

      // The connection-pool element is optional. getElementsByTagName returns an empty list rather
      // than null, so the length is checked above. Only the first element is read.
      Element element = (Element) nodeList.item(0);
      
      // Pick up the integer attributes
      maxPooled = SchemaTypeUtil.intValue(element.getAttribute("max-cache-limit"), 
                                     maxPooled,
                                     m_logger,
                                     CLASS,
                                     "maxPooled");

      // The fallback is the 3600000 ms (60 minute) default set above.
      idleTimeout = SchemaTypeUtil.durationToMillis(element.getAttribute("idle-timeout"), 
                                      idleTimeout,
                                      m_logger,
                                      CLASS,
                                      "idle");
    } // if

    // Create and update the repository
    m_poolConfig = new JMSConnectionPoolConfig(maxPooled, idleTimeout);
  } // createConnectionPoolConfig()

  /*
   * Parse information for JMSConfig derivatives
   */
  private static void parseLookupData(NodeList nodeList) {

    String lookup              = null;
    String providerId          = null;    
    String connectionId        = null;
    String destination         = null;
    int type                   = 0;
    Element e                  = null;

    // For every JMSFactoryLookupConfig found, add an entry to the repository
    if (nodeList != null) {

      int listLength = nodeList.getLength();
      for (int loop = 0; loop < listLength; loop++) {

        e = (Element) nodeList.item(loop);

        // Get what type of entry (e.g. topic, queue) - assume provider ok
        type = getTypeFromElementName(e);

        // Only the attribute associated with all is jndi name
        lookup = e.getAttribute("jndi-name");

        // If it's a topic or queue its easy - create and update
        if (type == TOPIC || type == QUEUE) {
          destination = e.getAttribute("destination");
          // Topics and queues sit two levels below their jms-provider element.
          providerId = getParentIdForElement(e, 2);
          m_lookups.put(lookup, new JMSDestinationLookupConfig(lookup, providerId, type, destination));
          
        // Otherwise assume it's a connection factory - create config and add
        } else {
          // Factories sit two levels below their connection and four below its jms-provider, e.g.
          // jms-provider > x > connection > y > queue-connection-factory.
          connectionId = getParentIdForElement(e, 2);
          providerId = getParentIdForElement(e, 4);
          m_lookups.put(lookup, new JMSFactoryLookupConfig(lookup, providerId, connectionId, type));
        } // if
      } // for
    } // if
  } // parseLookupData()

  /*
   * Get the type of object to be looked up from the element name
   */
  private static int getTypeFromElementName(Element e) {

    String name = e.getTagName();

    if ("topic".equals(name)) {
      return TOPIC;
    } else if ("queue".equals(name)) {
      return QUEUE;
    } else if ("topic-connection-factory".equals(name)) {
      return TOPIC_FACTORY;
    } else if ("queue-connection-factory".equals(name)) {
      return QUEUE_FACTORY;
    } // if

    // If the type name is wrong, internal problem in Document
    m_logger.warn("badType");
    // 0 matches no type constant. parseLookupData sends anything other than TOPIC or QUEUE down
    // the factory branch.
    return 0;
  } // getTypeFromElementName()

  /*
   * Return the id of the parent that is "level" up in the tree
   */
  private static String getParentIdForElement(Element e, int levelsUp) {

    Element parent = e;
    for (int l = 0; l < levelsUp; l++) {
      // Each step up must land on an Element. Walking past the document element reaches the
      // Document node and fails the cast.
      parent = (Element) parent.getParentNode();
    } // for

    // A DOM element with no id attribute yields an empty string here, not null.
    return parent.getAttribute("id");
  } // getParentIdForElement()

} // JMSConfigurationRepositoryManager
