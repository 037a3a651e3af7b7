/*
 * Local home that creates a counter starting from the given value.
 */
package sample;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface CounterLocalHome extends EJBLocalHome {
  CounterLocal create(int start) throws CreateException;
}
