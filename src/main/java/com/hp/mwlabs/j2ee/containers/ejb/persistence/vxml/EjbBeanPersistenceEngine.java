package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.persistence.db.XmlException;
import com.hp.mwlabs.persistence.db.jdbc.BeanPersistenceEngine;

import java.sql.Connection;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;

public class EjbBeanPersistenceEngine extends BeanPersistenceEngine
{

    /**
      * This class is specific for EJB Container. EJB filename 
      * alone is enough for the implementation specific class
      * name hence schemaRegistry is not needed.
      */

    protected Connection login(String datasource)
        throws XmlException
    {
        Connection conn = null;
        String dataSourceName = null;

        // Names are trimmed and given the "jdbc/" prefix if it is missing. For example, " Orders "
        // becomes "jdbc/Orders", and "jdbc/Orders" stays as it is.
        if (!datasource.trim().startsWith("jdbc/"))
        {
            dataSourceName = "jdbc/" + datasource.trim();
        }
        else
        {
            dataSourceName = datasource.trim();
        }

        if (m_dsnConnList != null)
        {
            // One open connection is kept per data source name and reused on later logins.
            conn = (Connection) m_dsnConnList.get(dataSourceName);
        }
        else
        {
            m_dsnConnList = new Hashtable();
        }

        // The data source is set on every call, including when a cached connection is returned.
        super.setDataSource(dataSourceName);

        if (conn == null)
        {
            try
            {
                InitialContext ctx = new InitialContext();
                // Resolved under the component environment, so the name must be declared as a
                // resource reference.
                DataSource ds =
                    (DataSource) ctx.lookup("java:comp/env/" + dataSourceName);

                conn = ds.getConnection();
                m_dsnConnList.put(dataSourceName, conn);
            }
            catch (Exception e)
            {
                throw new com
                    .hp
                    .mwlabs
                    .persistence
                    .db
                    .XmlException(e.toString());
            }
        }

        return conn;

    }

    protected boolean getUseSchema(String datasource)
    {
        // Always false, because the EJB file name alone identifies the mapping class.
        return false;
    }

    /**
      * This class is specific for EJB Container.
      * XML Mapping Documents for EJBs are cached
      * in a static object
      * @param docType EJB class name
      */
    protected String getMapDocStr( String docType)
    {
        return VXMLMappingRepository.get(docType);
    }

	public TransactionManager getTransactionManager()
	{
		return ServiceRepository.getTransactionManager();
	}

}
