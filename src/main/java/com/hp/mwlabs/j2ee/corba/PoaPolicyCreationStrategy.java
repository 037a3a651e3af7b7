package com.hp.mwlabs.j2ee.corba;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.transport.corba.DefaultPoaPolicyCreationStrategy;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.POA;

/**
 * Chooses the policies of the container's POAs, for the ORB in use. No ORB needs policies of its
 * own here, so every ORB gets the default strategy, which keeps the container's policies.
 */
public abstract class PoaPolicyCreationStrategy {
  protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

  private static String m_orbClassName;

  /**
   * @return the policies for a POA, given the container's <code>defaultPolicies</code>
   */
  public abstract Policy[] createPoaPolicies(Policy[] defaultPolicies, POA rootPoa, ORB orb);

  /**
   * @param orbClassName the class of the ORB the strategy is for
   */
  public static synchronized void setORBClassName(String orbClassName) {
    m_orbClassName = orbClassName;
  }

  /**
   * @return the strategy for the ORB named by <code>setORBClassName</code>
   */
  public static synchronized PoaPolicyCreationStrategy getStrategy() {
    m_logger.debug("poaPolicyStrategy", m_orbClassName, DefaultPoaPolicyCreationStrategy.class.getName());
    return new DefaultPoaPolicyCreationStrategy();
  }
}
