/*
 * Local view of an account that only reads its balance.
 */
package sample;

import javax.ejb.EJBLocalObject;

public interface AccountLocal extends EJBLocalObject {
  int getBalance();
}
