/*
 * Local view of a product that only reads its price.
 */
package sample;

import javax.ejb.EJBLocalObject;

public interface ProductLocal extends EJBLocalObject {
  int getPrice();
}
