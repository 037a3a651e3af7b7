package sample;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

/**
 * Container-managed persistence in the EJB 2.0 form (abstract accessors of its cmp fields), kept by
 * the TopLink manager: the concrete class is the product's PartBean_Wdi_Cmp.
 */
public abstract class PartBean implements EntityBean {
  private EntityContext m_context;

  public abstract Integer getId();

  public abstract void setId(Integer id);

  public abstract String getName();

  public abstract void setName(String name);

  public abstract int getStock();

  public abstract void setStock(int stock);

  public Integer ejbCreate(Integer id, String name) {
    setId(id);
    setName(name);
    return null;
  }

  /** A new part comes with one in stock, counted on the instance ejbCreate ran on. */
  public void ejbPostCreate(Integer id, String name) {
    addStock(1);
  }

  public int addStock(int count) {
    setStock(getStock() + count);
    return getStock();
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
