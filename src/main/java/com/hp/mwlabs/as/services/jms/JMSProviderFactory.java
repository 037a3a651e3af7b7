package com.hp.mwlabs.as.services.jms;

import com.hp.mw.as.services.jms.JMSProvider;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.jms.config.JMSProviderConfig;

import java.util.HashMap;

/**
 * Responsible for creating and storing <code>JMSProvider</code> objects.
 */
public class JMSProviderFactory {

  // Map of provider ids to JMSProvider objects to avoid duplicates
  private static HashMap      m_providers   = new HashMap();
  private static Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();  
  private static final String CLASS = JMSProviderFactory.class.getName();  
  
  /**
   * Returns the <code>JMSProvider</code> object associated with this
   * provider id. If it hasn't already been created, a new one is
   * created using the configuration rules specified in the XML file. 
   * Otherwise, the already available one is returned.
   */
  public static synchronized JMSProvider getProvider(String providerId) throws ProviderCreationException{

    JMSProvider provider = null;

    // Check and see if already have an appropriate object, if not, use
    // configuration information to create one.
    provider = (JMSProvider)m_providers.get(providerId);
    // The method is synchronized, so the lookup, creation and caching happen as one step and only
    // one provider object is ever cached per id.
    if (provider == null) {
      provider = createProviderObject(providerId);
    }
    return provider;
  } // getProvider()

  /**
   * Creates a <code>JMSProvider</code> object from the providerconfig object.
   * Returns the initialized <code>JMSProvider</code> object and add it
   * to the cache.
   */
  private static JMSProvider createProviderObject(String providerId) throws ProviderCreationException{
    
    // Have to create JMSProvider object from scratch
    JMSProvider provider = null;

    // Get the JMSProviderConfig for the specified provider id
    JMSProviderConfig config = JMSConfigurationRepositoryManager.getProviderConfig(providerId);

    // Get the provider class
    String providerClass = config.getProviderClass();

    // Use the provider class information to construct the provider
    try{
      // providerId must be configured. An unknown id gives a null config, which fails before this
      // try block and not as ProviderCreationException. Class.newInstance needs an accessible
      // no-argument constructor.
      Class clazz = Class.forName(providerClass);
      provider = (JMSProvider)clazz.newInstance();
    }catch(Throwable t){
      // Any Throwable, including linkage errors from loading the class, is reported with only its
      // toString text.
      throw new ProviderCreationException(ResourceManager.formatString(CLASS, "unableToCreate", t.toString()));
    }
    // initialize the provider with its configuration
    provider.init(config);
    
    // Store it since there's a good chance we'll be getting it again later,
    // using the provider id as identifier
    m_providers.put(providerId, provider);

    // The provider is cached only after init returns. If init throws, nothing is stored and the
    // next call tries again.
    return provider;
  } //createProviderObject()
  
} // JMSProviderFactory
