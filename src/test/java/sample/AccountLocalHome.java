/*
 * Local home that finds an account by its String primary key.
 */
package sample;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface AccountLocalHome extends EJBLocalHome {
  AccountLocal findByPrimaryKey(String id) throws FinderException;
}
