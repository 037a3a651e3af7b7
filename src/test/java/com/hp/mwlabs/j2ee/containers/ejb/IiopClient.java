package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.common.util.corba.ORBHolder;

import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import sample.Greeter;
import sample.GreeterHome;

/**
 * A remote client of the sample application, run in its own JVM as
 * <code>IiopClient port stateless</code>: it finds the bean's home in the name
 * service of the server's ORB at 127.0.0.1:port, calls the bean and prints what it got.
 */
public class IiopClient {
  public static void main(String[] args) throws Exception {
    ORB orb = ORBHolder.getORB();
    try {
      NamingContextExt names = NamingContextExtHelper.narrow(
          orb.string_to_object("corbaloc::127.0.0.1:" + args[0] + "/NameService"));
      GreeterHome home = (GreeterHome) PortableRemoteObject.narrow(names.resolve_str("sample/Greeter"), GreeterHome.class);
      Greeter greeter = home.create();
      System.out.println(greeter.greet("Hello", "Ann") + " " + greeter.sum(new int[] {1, 2, 3}));
    } finally {
      orb.destroy();
    }
  }
}
