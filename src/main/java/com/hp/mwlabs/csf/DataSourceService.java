package com.hp.mwlabs.csf;

import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;
import com.hp.mwlabs.j2ee.naming.ResourceProvider;
import com.hp.mwlabs.j2ee.naming.ResourceProviderDescriptor;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.RefAddr;
import javax.naming.Reference;

import org.h2.jdbcx.JdbcDataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The server's data sources, resolved for <code>javax.sql.DataSource</code> references whose
 * <code>resource.name</code> is a configured name:
 * <code>&lt;datasources&gt;&lt;datasource name="jdbc/x" url="jdbc:h2:..." user="" password=""/&gt;&lt;/datasources&gt;</code>.
 */
public class DataSourceService implements Service, Animatable, ResourceProvider, ResourceProviderDescriptor {
  private ServiceContext m_context;
  private final Map m_dataSources = new HashMap();
  private ReferenceResolver m_resolver;

  public void setServiceContext(ServiceContext context) {
    m_context = context;
  }

  public void initializeService() throws ServiceException {
    NodeList list = m_context.cloneConfiguration().getDocument().getElementsByTagName("datasource");
    for (int i = 0; i < list.getLength(); i++) {
      Element element = (Element) list.item(i);
      JdbcDataSource dataSource = new JdbcDataSource();
      dataSource.setURL(element.getAttribute("url"));
      dataSource.setUser(element.getAttribute("user"));
      dataSource.setPassword(element.getAttribute("password"));
      m_dataSources.put(element.getAttribute("name"), dataSource);
    }
  }

  public void startService() throws ServiceException {
    m_resolver = (ReferenceResolver) m_context.acquireService(ReferenceResolver.class, -1, null);
    m_resolver.setResourceProvider(this, this);
  }

  public void stopService() {
    m_resolver.removeResourceProvider(this);
  }

  public void destroyService() {
    m_dataSources.clear();
  }

  public boolean isResourceSupported(Reference reference) {
    return reference.getClassName().equals("javax.sql.DataSource") && m_dataSources.containsKey(nameOf(reference));
  }

  public String getAttributeValueForResource(String name, String resourceType, String resourceName) {
    return null;
  }

  public Object getResource(Reference reference, Context context) {
    return m_dataSources.get(nameOf(reference));
  }

  private static String nameOf(Reference reference) {
    RefAddr name = reference.get("resource.name");
    return name == null ? null : ((String) name.getContent()).trim();
  }
}
