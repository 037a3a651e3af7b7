/*
 * Keeps an account's id, owner and balance in fields and moves them to and from the ACCOUNT table
 * with JDBC statements it writes itself. ejbCreate inserts a row, ejbLoad refills the fields from
 * the row of the context's primary key, ejbStore writes them back and ejbRemove deletes the row.
 * The finders and the home method share one query helper that returns ID values. Every database
 * step takes a new connection from the jdbc/DefaultDS reference and wraps SQL and naming failures
 * in EJBException.
 */
package sample;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/** Bean-managed persistence: its own JDBC on table ACCOUNT through its jdbc/DefaultDS reference. */
public class AccountBean implements EntityBean {
  private EntityContext m_context;
  private String m_id;
  private String m_owner;
  private int m_balance;

  public String ejbCreate(String id, String owner, int balance) {
    m_id = id;
    m_owner = owner;
    m_balance = balance;
    // The INSERT lists OWNER, BALANCE, ID in that order so that update binds it exactly as it
    // binds the UPDATE: owner first, balance second, id last.
    update("INSERT INTO ACCOUNT (OWNER, BALANCE, ID) VALUES (?, ?, ?)", true);
    return id;
  }

  public void ejbPostCreate(String id, String owner, int balance) {
  }

  public String ejbFindByPrimaryKey(String id) throws ObjectNotFoundException {
    // No matching row means no entity, reported as ObjectNotFoundException; otherwise the given id
    // is returned as the key.
    if (ids("SELECT ID FROM ACCOUNT WHERE ID = ?", id).isEmpty()) {
      throw new ObjectNotFoundException(id);
    }
    return id;
  }

  public Collection ejbFindByOwner(String owner) {
    return ids("SELECT ID FROM ACCOUNT WHERE OWNER = ? ORDER BY ID", owner);
  }

  /**
   * Counts by fetching every matching ID and taking the list size, so an owner with no accounts
   * gives 0.
   */
  public int ejbHomeCountByOwner(String owner) {
    return ids("SELECT ID FROM ACCOUNT WHERE OWNER = ?", owner).size();
  }

  /**
   * Changes only the field, and the table sees it when ejbStore runs: with balance 100,
   * deposit(25) returns 125.
   */
  public int deposit(int amount) {
    return m_balance += amount;
  }

  public int getBalance() {
    return m_balance;
  }

  public void ejbLoad() {
    // The id is taken from the context because the fields may belong to another entity, or be
    // unset, until this load fills them.
    m_id = (String) m_context.getPrimaryKey();
    try (Connection connection = connection();
        PreparedStatement select = connection.prepareStatement("SELECT OWNER, BALANCE FROM ACCOUNT WHERE ID = ?")) {
      select.setString(1, m_id);
      ResultSet row = select.executeQuery();
      // A row that no longer exists raises NoSuchEntityException instead of leaving the fields
      // stale.
      if (!row.next()) {
        throw new NoSuchEntityException(m_id);
      }
      m_owner = row.getString(1);
      m_balance = row.getInt(2);
    } catch (SQLException e) {
      throw new EJBException(e);
    }
  }

  public void ejbStore() {
    update("UPDATE ACCOUNT SET OWNER = ?, BALANCE = ? WHERE ID = ?", true);
  }

  public void ejbRemove() {
    update("DELETE FROM ACCOUNT WHERE ID = ?", false);
  }

  /**
   * With withFields false, only the id is bound, as parameter 1, which is what DELETE needs. With
   * true, owner and balance go to 1 and 2 and the id to 3, so any statement passed in must order
   * its parameters that way.
   */
  private void update(String sql, boolean withFields) {
    try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
      int i = 1;
      if (withFields) {
        statement.setString(i++, m_owner);
        statement.setInt(i++, m_balance);
      }
      statement.setString(i, m_id);
      statement.executeUpdate();
    } catch (SQLException e) {
      throw new EJBException(e);
    }
  }

  /**
   * Binds the single value to the first parameter and collects the first column of each row as a
   * string; no match gives an empty list, not null.
   */
  private Collection ids(String sql, String value) {
    try (Connection connection = connection(); PreparedStatement select = connection.prepareStatement(sql)) {
      select.setString(1, value);
      ResultSet rows = select.executeQuery();
      Collection ids = new ArrayList();
      while (rows.next()) {
        ids.add(rows.getString(1));
      }
      return ids;
    } catch (SQLException e) {
      throw new EJBException(e);
    }
  }

  /**
   * The data source is looked up on every call, and each caller above closes the connection it
   * gets through try-with-resources.
   */
  private static Connection connection() {
    try {
      return ((DataSource) new InitialContext().lookup("java:comp/env/jdbc/DefaultDS")).getConnection();
    } catch (Exception e) {
      throw new EJBException(e);
    }
  }

  public void setEntityContext(EntityContext context) {
    m_context = context;
  }

  public void unsetEntityContext() {
    m_context = null;
  }

  public void ejbActivate() {
  }

  public void ejbPassivate() {
  }
}
