/*
 * Local home that creates an EchoLocal with no arguments.
 */
package sample;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface EchoLocalHome extends EJBLocalHome {
  EchoLocal create() throws CreateException;
}
