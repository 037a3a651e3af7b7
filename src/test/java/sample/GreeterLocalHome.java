/*
 * Local home that creates a GreeterLocal with no arguments.
 */
package sample;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface GreeterLocalHome extends EJBLocalHome {
  GreeterLocal create() throws CreateException;
}
