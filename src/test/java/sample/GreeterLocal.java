/*
 * Local view of the greeter, without its two rollback methods.
 */
package sample;

import javax.ejb.EJBLocalObject;

public interface GreeterLocal extends EJBLocalObject {
  String greet(String greeting, String name);

  int sum(int[] values);

  void fail();

  void mandatory();
}
