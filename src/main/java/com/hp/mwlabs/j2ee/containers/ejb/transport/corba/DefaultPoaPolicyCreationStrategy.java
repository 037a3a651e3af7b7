/*
 * Default policy strategy that returns the given policies unchanged, so the POAs get exactly the
 * five defaults built by the delegates.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transport.corba;

import com.hp.mwlabs.j2ee.corba.PoaPolicyCreationStrategy;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.POA;

public class DefaultPoaPolicyCreationStrategy extends PoaPolicyCreationStrategy {

   public Policy[] createPoaPolicies(Policy[] defaultPolicies, POA rootPoa, ORB orb)
   {
      return defaultPolicies;
   }
}
