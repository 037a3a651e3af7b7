/*
 * Local home that finds products by key or by category, with a home method that counts a
 * category's products.
 */
package sample;

import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface ProductLocalHome extends EJBLocalHome {
  ProductLocal findByPrimaryKey(Integer id) throws FinderException;

  Collection findByCategory(String category) throws FinderException;

  int countInCategory(String category) throws FinderException;
}
