/*
 * Holds a product's persistent state in public fields that the container reads and writes, so
 * ejbCreate and the setters only assign them and ejbLoad and ejbStore stay empty. ejbCreate
 * returns null, leaving the key to the container. The entity context kept by setEntityContext is
 * used to mark rollbacks and to reach the local home for the category count.
 */
package sample;

import java.util.Date;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;

/** Container-managed persistence (its fields are the cmp fields), stored by the VXML manager. */
public class ProductBean implements EntityBean {
  public Integer id;
  public String name;
  public String category;
  /**
   * note is set by none of the methods shown.
   */
  public String note;
  public int price;
  public Date added;
  private EntityContext m_context;

  public Integer ejbCreate(Integer id, String name, String category, int price, Date added) {
    this.id = id;
    this.name = name;
    this.category = category;
    this.price = price;
    this.added = added;
    return null;
  }

  public void ejbPostCreate(Integer id, String name, String category, int price, Date added) {
  }

  public int getPrice() {
    return price;
  }

  public void setPrice(int price) {
    this.price = price;
  }

  public Date getAdded() {
    return added;
  }

  /** Sets the price, then marks the transaction for rollback. */
  public void setPriceAndRollback(int price) {
    this.price = price;
    // The price field has already changed, but once the transaction is marked rollback-only it
    // cannot commit, so the new price is not kept.
    m_context.setRollbackOnly();
  }

  public int ejbHomeCountInCategory(String category) throws FinderException {
    // Counts by running the category finder through the local home and taking the collection size,
    // so a category with no products gives 0.
    return ((ProductLocalHome) m_context.getEJBLocalHome()).findByCategory(category).size();
  }

  public void setEntityContext(EntityContext context) {
    m_context = context;
  }

  public void unsetEntityContext() {
    m_context = null;
  }

  public void ejbLoad() {
  }

  public void ejbStore() {
  }

  public void ejbRemove() {
  }

  public void ejbActivate() {
  }

  public void ejbPassivate() {
  }
}
