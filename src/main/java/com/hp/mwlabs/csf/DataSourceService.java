/*
 * Builds one proxied H2 data source per configured element when the service initializes, and then
 * answers reference lookups for them once startService has registered it with the resolver. Each
 * proxy's handler reads the transaction manager fetched in startService on every call, so the data
 * sources must not be used before start. Inside an active transaction the handler keeps one
 * enlisted connection per transaction and drops it after completion. stopService only unregisters;
 * the map survives until destroyService.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;
import com.hp.mwlabs.j2ee.naming.ResourceProvider;
import com.hp.mwlabs.j2ee.naming.ResourceProviderDescriptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.h2.jdbcx.JdbcDataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The server's data sources, resolved for <code>javax.sql.DataSource</code> references whose
 * <code>resource.name</code> is a configured name:
 * <code>&lt;datasources&gt;&lt;datasource name="jdbc/x" url="jdbc:h2:..." user="" password=""/&gt;&lt;/datasources&gt;</code>.
 * Inside a JTA transaction, every connection a data source gives is the one connection enlisted in
 * that transaction; its <code>close</code> waits for the transaction's end.
 */
public class DataSourceService implements Service, Animatable, ResourceProvider, ResourceProviderDescriptor {
  private ServiceContext m_context;
  private final Map m_dataSources = new HashMap();
  private ReferenceResolver m_resolver;
  private TransactionManager m_tm;

  public void setServiceContext(ServiceContext context) {
    m_context = context;
  }

  public void initializeService() throws ServiceException {
    // getElementsByTagName finds datasource elements at any depth, in document order.
    NodeList list = m_context.cloneConfiguration().getDocument().getElementsByTagName("datasource");
    for (int i = 0; i < list.getLength(); i++) {
      Element element = (Element) list.item(i);
      JdbcDataSource dataSource = new JdbcDataSource();
      dataSource.setURL(element.getAttribute("url"));
      dataSource.setUser(element.getAttribute("user"));
      dataSource.setPassword(element.getAttribute("password"));
      // If two elements share a name, the later one replaces the earlier. Callers see only the
      // DataSource interface, so every call goes through TransactionalDataSource.
      m_dataSources.put(element.getAttribute("name"), Proxy.newProxyInstance(DataSource.class.getClassLoader(),
          new Class[] {DataSource.class}, new TransactionalDataSource(dataSource)));
    }
  }

  public void startService() throws ServiceException {
    m_tm = (TransactionManager) m_context.acquireService(TransactionManager.class, -1, null);
    m_resolver = (ReferenceResolver) m_context.acquireService(ReferenceResolver.class, -1, null);
    // This object is registered both as the provider and as its own descriptor.
    m_resolver.setResourceProvider(this, this);
  }

  public void stopService() {
    m_resolver.removeResourceProvider(this);
  }

  public void destroyService() {
    m_dataSources.clear();
  }

  public boolean isResourceSupported(Reference reference) {
    // Both checks must pass. Because nameOf trims, a resource.name of " jdbc/x " matches "jdbc/x".
    // A reference without resource.name yields a null key, which is never stored, so the answer is
    // false.
    return reference.getClassName().equals("javax.sql.DataSource") && m_dataSources.containsKey(nameOf(reference));
  }

  public String getAttributeValueForResource(String name, String resourceType, String resourceName) {
    return null;
  }

  /**
   * Returns null for an unconfigured name, so callers check isResourceSupported first.
   */
  public Object getResource(Reference reference, Context context) {
    return m_dataSources.get(nameOf(reference));
  }

  private static String nameOf(Reference reference) {
    RefAddr name = reference.get("resource.name");
    return name == null ? null : ((String) name.getContent()).trim();
  }

  private static Object call(Object target, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      // Rethrows the target's own exception rather than the reflection wrapper, so proxy callers
      // see what the H2 object threw.
      throw e.getTargetException();
    }
  }

  /**
   * A data source that shares one enlisted connection per active transaction.
   */
  private class TransactionalDataSource implements InvocationHandler {
    private final JdbcDataSource m_dataSource;
    /**
     * Maps each active Transaction to its shared Connection proxy; afterCompletion removes the
     * entry.
     */
    private final Map m_shared = new HashMap();

    TransactionalDataSource(JdbcDataSource dataSource) {
      m_dataSource = dataSource;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      Transaction tx = m_tm.getTransaction();
      // Any other method, and getConnection outside a transaction or when the status is not active
      // (for example, marked for rollback), goes straight to H2 and returns an ordinary new
      // connection.
      if (!method.getName().equals("getConnection") || tx == null || tx.getStatus() != Status.STATUS_ACTIVE) {
        return call(m_dataSource, method, args);
      }
      // The lock covers lookup, creation and put, so two threads in one transaction still get a
      // single connection.
      synchronized (m_shared) {
        Object shared = m_shared.get(tx);
        if (shared == null) {
          final XAConnection xa = m_dataSource.getXAConnection();
          final Connection connection;
          final Transaction enlisted = tx;
          try {
            connection = xa.getConnection();
            tx.enlistResource(xa.getXAResource());
            tx.registerSynchronization(new Synchronization() {
              public void beforeCompletion() {
              }

              // The entry is removed before the physical connection is closed. Close errors are
              // ignored because the transaction's outcome is already settled.
              public void afterCompletion(int status) {
                synchronized (m_shared) {
                  m_shared.remove(enlisted);
                }
                try {
                  xa.close();
                } catch (Exception e) {
                }
              }
            });
          } catch (Throwable e) {
            try {
              xa.close();
            } catch (Exception closeError) {
            }
            // Nothing was put in the map, so the next getConnection in this transaction starts
            // over.
            throw e;
          }
          shared = Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class},
              new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                  // Close is a no-op. For example, two getConnection calls and two close calls in
                  // one transaction share one connection, which stays open until afterCompletion.
                  return method.getName().equals("close") ? null : call(connection, method, args);
                }
              });
          m_shared.put(tx, shared);
        }
        return shared;
      }
    }
  }
}
