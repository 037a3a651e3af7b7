package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.common.util.corba.ORBHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.NoSuchObjectException;
import java.util.Date;
import java.util.Iterator;

import javax.ejb.Handle;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import sample.Counter;
import sample.CounterHome;
import sample.Greeter;
import sample.GreeterHome;
import sample.Product;
import sample.ProductHome;

/**
 * A remote client of the sample application, run in its own JVM as
 * <code>IiopClient port stateless|stateful|handle|entity</code>: it finds the bean's home in the name
 * service of the server's ORB at 127.0.0.1:port, calls the bean and prints what it got.
 */
public class IiopClient {
  public static void main(String[] args) throws Exception {
    ORB orb = ORBHolder.getORB();
    try {
      // The corbaloc URL names the NameService object at the given host and port; narrow gives the
      // extended context that resolve_str needs.
      NamingContextExt names = NamingContextExtHelper.narrow(
          orb.string_to_object("corbaloc::127.0.0.1:" + args[0] + "/NameService"));
      if (args[1].equals("stateless")) {
        // Objects from IIOP are narrowed with PortableRemoteObject.narrow before the cast to the
        // home interface.
        GreeterHome home = (GreeterHome) PortableRemoteObject.narrow(names.resolve_str("sample/Greeter"), GreeterHome.class);
        Greeter greeter = home.create();
        // 1 + 2 + 3 is 6; IiopTest expects the line "Hello, Ann 6".
        System.out.println(greeter.greet("Hello", "Ann") + " " + greeter.sum(new int[] {1, 2, 3}));
        return;
      }
      if (args[1].equals("entity")) {
        ProductHome home = (ProductHome) PortableRemoteObject.narrow(names.resolve_str("sample/Product"), ProductHome.class);
        Product hammer = home.create(101, "hammer", "iiop", 12, new Date());
        home.create(102, "saw", "iiop", 20, new Date());
        home.findByPrimaryKey(101).setPrice(15);
        // Each finder element is narrowed before use; this prints 15 for hammer after the update,
        // then 20 for saw.
        for (Iterator i = home.findByCategory("iiop").iterator(); i.hasNext();) {
          System.out.println(((Product) PortableRemoteObject.narrow(i.next(), Product.class)).getPrice());
        }
        hammer.remove();
        try {
          // A call on a removed entity must throw NoSuchObjectException; only then is "removed"
          // printed.
          hammer.getPrice();
        } catch (NoSuchObjectException e) {
          System.out.println("removed");
        }
        try {
          // Removing by a key with no entity throws NoSuchObjectException, printed as "no such
          // product".
          home.remove(Integer.valueOf(404));
        } catch (NoSuchObjectException e) {
          System.out.println("no such product");
        }
        return;
      }
      CounterHome home = (CounterHome) PortableRemoteObject.narrow(names.resolve_str("sample/Counter"), CounterHome.class);
      // The counter starts at 10 and add(5) makes 15, so the next add(1) prints 16 in both
      // branches.
      Counter counter = home.create(10);
      counter.add(5);
      if (args[1].equals("stateful")) {
        System.out.println(counter.add(1));
        counter.remove();
        try {
          counter.add(1);
        } catch (NoSuchObjectException e) {
          System.out.println("removed");
        }
      } else {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The handle is serialized and read back in this JVM, then its EJBObject is narrowed;
        // add(1) printing 16 shows it reaches the same counter.
        new ObjectOutputStream(bytes).writeObject(counter.getHandle());
        Handle handle = (Handle) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        System.out.println(((Counter) PortableRemoteObject.narrow(handle.getEJBObject(), Counter.class)).add(1));
      }
    } finally {
      orb.destroy();
    }
  }
}
