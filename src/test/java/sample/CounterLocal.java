/*
 * Local view of a counter that adds to its total.
 */
package sample;

import javax.ejb.EJBLocalObject;

public interface CounterLocal extends EJBLocalObject {
  int add(int value);
}
