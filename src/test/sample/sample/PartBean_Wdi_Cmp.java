package sample;

import com.webgain.integrator.internal.ejb.cmp.api.CmpEntity;

import javax.ejb.EntityContext;

/**
 * What the ORM product's tooling generates for PartBean (test data standing for that output): the
 * concrete bean class the TopLink manager hands the container, keeping the cmp fields and the
 * context it is given.
 */
public class PartBean_Wdi_Cmp extends PartBean implements CmpEntity {
  private Integer m_id;
  private String m_name;
  private int m_stock;
  private EntityContext m_context;

  public Integer getId() {
    return m_id;
  }

  public void setId(Integer id) {
    m_id = id;
  }

  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    m_name = name;
  }

  public int getStock() {
    return m_stock;
  }

  public void setStock(int stock) {
    m_stock = stock;
  }

  public void setEntityContext(EntityContext context) {
    m_context = context;
    super.setEntityContext(context);
  }

  public EntityContext getEntityContextWDI() {
    return m_context;
  }

  public Object getPrimaryKeyWDI() {
    return m_id;
  }
}
