/*
 * Keeps one default EjbConfiguration per bean kind and picks it by the integer type code.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

public class EjbConfigurationRepository {

  private EjbConfiguration m_entityDefault;
  private EjbConfiguration m_statefulSessionDefault;
  private EjbConfiguration m_statelessSessionDefault;
  private EjbConfiguration m_messageConfig;
  private EjbConfiguration m_serviceDefault;
  
  /**
   * All five are created here and never replaced. Each getter therefore returns the same shared
   * object on every call, and changes made through it are seen by all callers.
   */
  public EjbConfigurationRepository() {
    m_entityDefault = new EjbConfiguration();
    m_statefulSessionDefault = new EjbConfiguration();
    m_statelessSessionDefault = new EjbConfiguration();
    m_messageConfig = new EjbConfiguration();
    m_serviceDefault = new EjbConfiguration();
  }

  /**
   * Codes 0 to 3 pick entity, stateful session, stateless session and message. Any other value,
   * including -1, falls to the service default.
   */
  public EjbConfiguration getDefault(int ejbType) {
    switch (ejbType) {
      case 0 :
        return m_entityDefault;
      case 1:
        return m_statefulSessionDefault;
      case 2:
        return m_statelessSessionDefault;
      case 3:
        return m_messageConfig;
      default:
        return m_serviceDefault;
    } 
  } 
  
  public EjbConfiguration getServiceDefault() {
    return m_serviceDefault;
  }
  
  public EjbConfiguration getEntityDefault() {
    return m_entityDefault;
  }

  public EjbConfiguration getStatefulSessionDefault() {
    return m_statefulSessionDefault;
  }

  public EjbConfiguration getStatelessSessionDefault() {
    return m_statelessSessionDefault;
  }

  public EjbConfiguration getMessageConfiguration() {
      return m_messageConfig;
  }
}
