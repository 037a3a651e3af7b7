package com.hp.mwlabs.persistence.db.jdbc;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.persistence.db.dataobject.DataObjArgs;
import com.hp.mwlabs.persistence.db.dataobject.IDataObjConstants;
import com.hp.mwlabs.persistence.db.dataobject.IXMLFormatConstants;
import com.hp.mwlabs.persistence.db.dataobject.XMLFormatUtils;
import com.hp.mwlabs.persistence.db.filter.IRelDbObjFilter;
import com.hp.mwlabs.persistence.db.filter.RelDbObjFilter;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents the database object driver that generates XML from
 * query SQLs. Driver relies on the database schema to generate the XML.
 * To generate output, make sure you call setPrimaryTable().
 * You should add any related table as well.
 */
public class QueryDriver extends DefaultJDBCAccess implements Serializable, IDataObjConstants, IXMLFormatConstants
    {
	protected static Logger m_logger = LogChannelFactory.getChannel("persistenceEngine").getLogger();

    /** Message String **/
    public static final String MSG_STRING =
        "QueryDriver: ";

    /** Constant for IS_TABLE **/
    public static final String IS_TABLE = "isTable";

    /** Constant for IS_PRIMARY_TABLE **/
    public static final String IS_PRIMARY_TABLE = "isPrimaryTable";

    /** Constant for IS_COLUMN **/
    public static final String IS_COLUMN = "isColumn";

    /** Constant for USE_FLAG **/
    public static final String USE_FLAG = "useFlag";

    /** The XML for meta data **/
    protected String m_metaData = "<?xml version=\"1.0\"?>";



    /** Constant for docname element name prefix **/
    public static final String DOCELE_PREFIX =
        "AutoGenQuery_";

    /** Constant for Filter docname element name suffix **/
    public static final String FILTERDOCELE_SUFFIX =
        "Filter";

    /** The root element name **/
    protected String m_docElementName =
        DOCELE_PREFIX;


    /** The DTD doc uri **/
    protected String  m_dtdURI = "";

    /** Use the DTD if this is true (Default value is false) **/
    protected boolean m_useDTD = false;

    /** The message associated with last error if there is one **/
    protected String  m_lastExecError = "";

    /** The connection **/
    protected Connection m_connection  = null;

	TableInfo m_primary;
	TableInfos m_related = new TableInfos();
	Hashtable m_joins;


    /** The filter object to help generate WHERE clause driven by XML **/
    IRelDbObjFilter m_filter = new RelDbObjFilter(DOCELE_PREFIX+FILTERDOCELE_SUFFIX, 0);

    /** This flag tells you to generate all cols as atributes of tables instead of separate elements **/
    boolean m_colsAsAttribs = false;



	/** The related table indent, default is two tabs **/
    protected String  m_tblIndent = "\t\t";
    /** The related column indent, default is three tabs **/
    protected String  m_colIndent = "\t\t\t";
	// Stuff specifically for primary table
    /** The primary table indent, default is one tab **/
    protected String  m_primaryTblIndent = "\t";
    /** The primary column indent, default is two tabs **/
    protected String  m_primaryColIndent = "\t\t";

    /** The database catalog for this QueryDriver **/
    protected String m_catalog = "";

    /** The table name for this QueryDriver **/
    protected String m_tableName = "";
    /** Maximum number of rows to fetch; not limited unless positive **/
    protected int m_maxRows = -1;

    /** This flag defines whether you need to prepend table name with schema name or not **/
    protected boolean m_useSchema  = false;

	// The primary key meta data for Table, used by others
    protected String  m_pKeyMeta = "";


	// The table metadata
    protected String  m_colMeta  = "";

    /**
     * String to be added to the WHERE clause in the final SQL statement
     * Note that beginning of the WHERE clause is already included. In most cases, this string will start
     * with a 'AND' or 'OR' statement. In some applications, this statement can also have/contain GROUP BY clause
     */
    protected String m_whereClauseModifier = null;


    /**
     * String to be used for order by clause of the final SQL statement.
     * User sets this string to override the default order by clause that's put together from the primary
     * table's key
     */
    protected String m_orderByOverride = null;

    /** Use count(*) */
    protected boolean m_useCountStar = false;

    /** Use distinct in query */
    protected boolean m_distinct = false;



    public void setConnection(Connection conn) {
    	m_connection = conn;
    	}

		/** Returns preppended string. Do not use it if you do not know the suffix that comes
		after the schema string is injected */
		public static String appendSchema(TableInfo table, String clause) {
		if (!table.getUseSchema())
			return clause;
		String schema = table.getSchema();
		if ((schema == null) || (schema.length() < 1))
			return clause;
		int index = clause.indexOf(table.getName()+".");
		if (index >= 0) {
			String sub1 = clause.substring(0, index);
			String sub2 = clause.substring(index);
			return sub1+schema+"."+sub2;
		}
		return clause;
		}

	/** This class holds entire join sequence for a related table */
	protected class RelatedTableJoin {
		RelatedTableJoin(TableInfo table, String clause, boolean useOuterJoin) {
			m_join = clause;
			m_useOuterJoin = useOuterJoin;
			m_table = table;
		}
		private String m_join     = "";
		public  boolean m_useOuterJoin = false;
		public  TableInfo m_table = null;

		/** Get the join SQL clause */
		public String getJoinClause() {
			String join = m_join;
			if (m_table == null)
				return join;
			if (!m_table.getUseSchema())
				return join;
			join = appendSchema(m_table, join);
			join = appendSchema(m_primary, join);
			return join;
		}

		/** Prepare an outer join for particular database vendor */
		public String getOuterJoinClause(String vendor) {
			String join = getJoinClause();
			if (m_useOuterJoin == false)
				return join; // don't do anything
			int eIndex = join.indexOf("=");
			if (eIndex < 0)
				return join;
			String primary = m_primary.getName();
			String rel = m_table.getName();
			String left  = join.substring(0,eIndex);
			String right = join.substring(eIndex+1);
			if (vendor.equals("sybase")) {
				// check if primary is on the left or right side of condition
				int pIndex = join.indexOf(primary);
				if (pIndex < 0) { // try a lower case
					String jStr = join.toLowerCase();
					pIndex = jStr.indexOf(primary.toLowerCase());
					if (pIndex < 0)
						return join;
				}
				if (pIndex < eIndex)
					return left+" *= "+right; // primary is on the left side
				else	// primary is on the right side
					return left+" =* "+right;
			}
			else if (vendor.equals("oracle")) {
				// check if related table is on the left or right side of condition
				int rIndex = join.indexOf(rel);
				if (rIndex < 0) { // try a lower case
					String jStr = join.toLowerCase();
					rIndex = jStr.indexOf(rel.toLowerCase());
					if (rIndex < 0)
						return join;
				}
				if (rIndex < eIndex)
					return left+"(+) = "+right; // related table is on the left side
				else	// related table is on the right side
					return left+" = "+right+"(+)";
			}
			else
				return join;
		}
		}

    public QueryDriver ()
        {
        m_related = new TableInfos();
		m_joins = new Hashtable();
        } // Constructor

		/** Get the last error message **/
		public String getLastExecError() {
			return m_lastExecError;
			} // getLastExecError()

    /**
	* Set the primary table for SQL query. If the metadata of the table cannot
    * be picked up, an exception is thrown
    * @param tableName The table with which this object is to be initialized
    */
    public boolean setPrimaryTable(String catalog, String schema, String tableName)
        {
		return setPrimaryTable(catalog, schema, tableName, tableName, null, null);
		} // setPrimaryTable()

    /**
     * Set the primary table for SQL query. If the metadata of the table cannot
     * be picked up, an exception is thrown. You can select specific columns.
     * @param tableName The table with which this object is to be initialized
     * @param tableAlias The alias for the table
     * @param columnNames A vector listing names of columns you want to include in select statement
     * @param aliases A vector listing aliases of colums; vector must have same length as <b>columnNames</b> vector
     */
    public boolean setPrimaryTable(String catalog, String schema, String tableName, String tableAlias, Vector columnNames, Vector aliases)
		{
		return setPrimaryTable(catalog, schema, tableName, tableAlias, columnNames, aliases, null, null);
		} // setPrimaryTable()

	/**
	* Sets the primary table for sql query. If the metadata of the table cannot
	* be picked up, or any of the columns could not be added, it throws an exception.
	*/
	public boolean setPrimaryTable(String catalog, String schema, String tableName, String tableAlias,
		Vector columnNames, Vector aliases, Vector colTypes, Vector colTypeNames) {
		if ((tableName == null) || (tableName.length() < 1)) {
			String msg = MSG_STRING;
			msg += "setPrimaryTable: tableName argument is null or empty!!";
			throw new RuntimeException (msg);
			}
		m_catalog = catalog;
		try {
			m_primary = new TableInfo();
			m_primary.setIsPrimary(true);
			m_primary.setConnection(m_connection);
			m_related.clear();
			if ((columnNames == null) || (columnNames.size() < 1)) {
			if (!m_primary.setTable(m_catalog, schema, tableName)) {
				String msg = MSG_STRING;
				msg += "setPrimaryTable: Unable to create TableInfo object!!";
				throw new RuntimeException (msg);
				} // if
				}
			else {
				// Use the given columns, types and type names
				m_primary.setTable(m_catalog, schema, tableName, tableAlias, columnNames, aliases, colTypes, colTypeNames);
				}
			m_primary.setUseSchema(m_useSchema);
			m_primary.setColsAsAttributes(m_colsAsAttribs);
			m_primary.setTableIndent(m_primaryTblIndent);
			m_primary.setColumnIndent(m_primaryColIndent);

			return true;
		 	}
		catch (Exception e) {
			throw new RuntimeException(e.getMessage());
			} // try/catch
	} // setPrimaryTable()

	/**
	* Find the related table in the internal table list and slip it out from
	* related table list to primary table
	* Returns true if related table exists and gets promoted to primary
	* If related table is null or does not exist - immediately returns false;
	*/
	public boolean setPrimaryTable(String relatedTable) {
		if ((m_related == null) || (m_related.size() <= 0))
			return false;
		TableInfo nPrimary = m_related.getTableInfo(relatedTable);
		if (nPrimary == null)
			return false;
		resetRelatedTables();
		return setPrimaryTable(nPrimary.getCatalog(), nPrimary.getSchema(), relatedTable);
		} // setPrimaryTable()

	/** Get the TableInfo object **/
	public TableInfo getPrimaryTableInfo() {
		return m_primary;
	} // getPrimaryTableInfo()

    /**
	*  Cleares all related tables
    */
    public void resetRelatedTables()
        {
        m_related.clear();
        if (m_joins != null)
        	m_joins.clear();
        }
    /**
	* sets the max rows  for query. This is maximum number of
	* rows that could be returned for the sql query.
	*/
    public void setMaxRows(int maxRows) {
		m_maxRows = maxRows;
    	}

    /**
	* Returns the max rows  for query. This is maximum number of
	* rows that could be returned for the sql query.
	*/
    public int getMaxRows() {
		return m_maxRows;
		}

	/**
     * The columns as attributes.
     * <b>val</b> argument will start any instance of TableInfo to render all
     * columns as attributes of the table instead of separate elements
	 */
    public void setColsAsAttributes(boolean val) {
    	m_colsAsAttribs = val;
    	if (m_primary != null)
    		m_primary.setColsAsAttributes(m_colsAsAttribs);
    	m_related.setColsAsAttributes(m_colsAsAttribs);
    	}

    /**
     * The columns as attributes.
     * Returns true if all columns are rendered as attributes of the table
     * instead of separate elements
     */
    public boolean getColsAsAttributes() {
    	return m_colsAsAttribs;
    	}


    /** Returns the order of related tables - this is a list of table names,
    order must match the related tables sequence in generated XML **/
    public Vector getRelatedTableOrder()
        {
        return m_related.getTableOrder();
        } // getRelatedTableOrder

    /** Sets the order of related tables - this is a list of table names,
    order must match the related tables sequence in generated XML **/
    public void setRelatedTableOrder(Vector tOrder) {
        m_related.setTableOrder(tOrder);
        } // setRelatedTableOrder()

    /** Gets the name for the document element in generated XML */
    public String getDocumentElementName()
        {
        if (m_primary != null)
            updateDocElement();
        return m_docElementName;
        }

    /** Sets the name for the document element in generated XML. */
    public void setDocumentElementName(String eleName)
        {
        m_docElementName = eleName;
        updateFilterDocElement(); // filter's if need be
        }

    /**
     *  Returns an XML document type definition (DTD) for a table and its related tables.
     *  Very good starting point for development of schema.
     */
    public StringBuffer getDTD()
        {
        StringBuffer outBuf = new StringBuffer("<!-- ================================= -->\n");
        outBuf.append("<!-- DTD for Table: "+m_primary.getName());
        if (m_related.size() > 0)
      		outBuf.append(" and other related tables -->\n");
        else
            outBuf.append(" -->\n");
        updateDocElement(); // makes sure doc is correctly named
        outBuf.append("<!-- Document Type: "+getDocumentElementName()+" -->\n");
        outBuf.append("<!-- Generated by Bluestone Visual-XML -->\n");
        outBuf.append("<!-- ================================= -->\n\n");
	// Start generating the parent DTD
	    String pEle = m_primary.getTableElementDTD(null);
		int    index = -1; // no delete
		int numDelChars = 0;
		if (m_colsAsAttribs == false) {
    	    index = pEle.indexOf(")>");
    	    numDelChars = 0;
    	}
    	else {
    		if ((m_related != null) && (m_related.size() > 0)) {
    			index = pEle.indexOf("ANY>");
    			if (index >= 0)
    				numDelChars = 3;
    		} // ifs
    	} // else
		StringBuffer pBuf = null;
		if (numDelChars == 0)
	     	pBuf = new StringBuffer(pEle);
	    else { // pEle is the one from which we will delete
	  		String tEle = pEle.substring(0, index); // up till index
	  		tEle += pEle.substring(index + numDelChars); // skip 3 chars and append the rest to tEle
	  		pBuf = new StringBuffer(tEle);
	  	} // else
        // Now add all related tables DTD if any; right after end of table DTD
        String rDtd = m_related.getSequenceDTD();
        if (rDtd != null && rDtd.length() > 0)
	    {
	    	if (m_colsAsAttribs == false)
				pBuf.insert(index, ", "+rDtd);
			else
				pBuf.insert(index, rDtd);
	        outBuf.append(pBuf);
            Vector skip = m_primary.getUsedColumnsVector();
            outBuf.append(m_related.getTableElementDTD(skip, m_colsAsAttribs));
        }
        else
            outBuf.append(pBuf);
        outBuf.append("\n<!ELEMENT\t"+getDocumentElementName()+ "\t( "+m_primary.getName() + "+ )>");
        return outBuf;
        } // getDTD()

    public void resetDocElement()
        {
        m_docElementName = DOCELE_PREFIX;
        updateDocElement();
        }

    /** Updates document element to table name with suffix is available **/
    protected void updateDocElement()
        {
        if (m_docElementName.startsWith(DOCELE_PREFIX))
            m_docElementName = DOCELE_PREFIX+m_primary.getName()+m_related.getDocElementSuffix();
        }

    protected String makeDocEleEndTag() {
    	updateDocElement();
    	return XMLFormatUtils.makeEndTag(m_docElementName);
    	}

    protected String makeDocEleStartTag() {
    	updateDocElement();
    	return XMLFormatUtils.makeStartTag(m_docElementName);
    	}

    /** Get the IRelDbObjFilter object used **/
    public IRelDbObjFilter getFilter()
        {
        updateFilterDocElement();
        return m_filter;
        }

    /** Set the IRelDbObjFilter object to use; null installs a default filter **/
    public void setFilter(IRelDbObjFilter filter)
        {
        if (filter != null)
            m_filter = filter;
        else
            m_filter = new RelDbObjFilter(DOCELE_PREFIX+FILTERDOCELE_SUFFIX, 0);
        updateFilterDocElement();
        }

    /** Makes sure the filter object maintains correct document name **/
    protected void updateFilterDocElement()
        {
        if (m_filter != null)
            {
            if (m_filter.getFilterName().startsWith(DOCELE_PREFIX))
                {
                String filterDoc = getDocumentElementName()+FILTERDOCELE_SUFFIX;
                m_filter.setFilterDocumentName(filterDoc);
                }
            else
                m_filter.setFilterDocumentName(getDocumentElementName());
            }
        }

    /** Returns filter document string that can be used to get filter args **/
    public StringBuffer getFilterDocument()
        {
        if (m_filter == null)
            return null;
        updateFilterDocElement();
        DataObjArgs args = m_filter.getFilterArgs();
        return m_filter.getXMLVersion(args);
        }

    /** Returns an empty XML Document **/
    public StringBuffer getEmptyXML() {
    	StringBuffer outBuf = new StringBuffer("<?xml version=\"1.0\"?>");
    	outBuf.append("\n"+makeDocEleStartTag()+"\n");
    	try {
	        m_primary.fetchRowAsXML(null, outBuf);
	        m_related.fetchRowAsXML(null,outBuf);
	        m_primary.appendTableEndTag(outBuf, ""); // close the tag
	        outBuf.append(makeDocEleEndTag());
	    	}
	    catch (Exception e) {
	    	dispatchException(e);
	    	}
        return outBuf;
		} // getEmptyXML()


    /** Sets the flag that tells the driver engine to use DTD for document
	and do validation. Do not use if you are using schema **/
    public void setUseDTD(boolean val) {
        m_useDTD = val;
    } // setUseDTD()

	/** Returns the flag that tells the driver engine to use DTD for document
	and do validation. This is not used with schema **/
    public boolean getUseDTD()
	{
        return m_useDTD;
    } // getUseDTD()

    public void initDTDURI(String filePath)
    {
    	if (filePath == null || filePath.length() < 1)
    	{
    		m_dtdURI = "";
    	}
    	else
    	{
    		String nFile = "file:///"+filePath;
    		nFile = nFile.replace('\\', '/');
    		m_dtdURI = nFile;
    	}
    }

    public void setDTDURI(String uri)
    {
		m_dtdURI = uri;
    }

    public String getDTDURI()
    {
		return m_dtdURI;
    } // getDTDURI()

    /** Gives the product name, currently oracle, DB2 and others supported **/
    public String getProductName() {
    	String ven = "other";  // the default

    	if (m_connection == null) {
    		try {
    			m_connection = super.getConnection();
    			}
    		catch (Exception e) {
    			throw new RuntimeException("QueryDriver: Unable to get connection "+e);
    			}
    		}
    	if (m_connection == null)
    		return ven;
    	DatabaseMetaData md = null;
    	try {
	    	md = m_connection.getMetaData();
	    	if (md == null)
	    		return ven;
			String tStr = md.getDatabaseProductName();
			tStr = tStr.toLowerCase();
			if (tStr.indexOf("oracle") >= 0)
				ven = "oracle";
			else if (tStr.indexOf("db2") >= 0)
				ven = "db2";
			else if (tStr.indexOf("microsoft sql server") >= 0)
				ven = "sqlserver";
			else if (tStr.indexOf("sybase") >= 0)
				ven = "sybase";
			else if (tStr.indexOf("informix") >= 0) {
				ven = "informix";
				}
			else if (tStr.indexOf("access") >= 0) {
				ven = "access";
				}
			return ven;
	    	}
    	catch (Exception e) {
    		return ven;
    		}
    	}


    /**
     * This is like getXml but for a relational table and therefore requires
     * some additional filter mechanism because SQL is automatically generated
     * The filter object (IRelDbObjFilter can cause invocation of either
     * prepared statement or regular statement.
     */
    public StringBuffer execQueryBuildXML() {
		m_lastExecError = ""; // this is supposed to be blank at all times unless there is an error
        StringBuffer outBuf = new StringBuffer("<?xml version=\"1.0\"?>"+"\n");

        updateDocElement(); // makes sure doc is correctly named
        if (m_dtdURI != null && m_dtdURI.length() > 0)
        	{
        	outBuf.append("<!DOCTYPE "+getDocumentElementName()+" ");
        	outBuf.append("SYSTEM \""+m_dtdURI+"\">\n");
        	} // if
		outBuf.append(makeDocEleStartTag()+"\n");
		String sql = getQuerySQL();
		if (sql == null || sql.length() < 1)
			{
			m_lastExecError = "execQueryBuildXML: Null of empty SQL Statement";
			dispatchError(m_lastExecError);
			outBuf.append(makeDocEleEndTag());
			return outBuf;
			}

		Statement stmt = null;
		ResultSet rset = null;
		try {
			if (m_connection == null) {
				m_connection = super.getConnection();
				if (m_connection == null)
					throw new RuntimeException("QueryDriver: Unable to get connection");
				}
			// Initialize variables; we dont know yet if we need prepared stmts
			DataObjArgs fArgs = null;
			boolean preparedExec = false;

			// Use filter if it exists
			if (m_filter != null) {
				// Check the arguments for each dbobject in the filter
				fArgs = m_filter.getFilterArgs();
				if (fArgs != null && fArgs.size() > 0) // at least one arguemnt then we should use prepared statement
					preparedExec = true;
				}
			boolean localMaxRows = false;

			// Execute Query
			if (preparedExec == false) {
				stmt = m_connection.createStatement();
				// In case max rows cannot be set in the JDBC driver, go for client side
				if (m_maxRows > 0) {
					try {
					stmt.setMaxRows(m_maxRows);
					}
					catch (Exception e) {
						localMaxRows = true;
						} // try/catch
					} // if
				rset = stmt.executeQuery(sql);
				}
			else {
				stmt = m_connection.prepareStatement(sql);
				if (m_maxRows > 0)
					stmt.setMaxRows(m_maxRows);
				if (m_filter != null) {
					try {
					    m_filter.registerArgs((PreparedStatement)stmt, fArgs);
					}
					catch (Exception e) {
						m_lastExecError = e.getMessage();
						outBuf.append(makeDocEleEndTag());
					    return outBuf;
					} // try/catch
				} // ifs
				rset = ((PreparedStatement)stmt).executeQuery();
				}

			if (rset == null) {
				String msg = MSG_STRING;
				msg += "execQueryBuildXML: Error in executeQuery!! ResultSet object is null";
				m_lastExecError = msg;
				dispatchError(m_lastExecError);
				outBuf.append(makeDocEleEndTag());
				return outBuf;
				} // if

			// Identify what we have to include for each table
			m_primary.initRsetProcessing();
			m_related.initRsetProcessing();

			// Fetch the result set and outputs
	        boolean more = rset.next();
	        String pLastRowId = "";
	        String pRowId   = "";
	        int tRowCount = 0;
            while (more) {
                StringBuffer pBuf = new StringBuffer();
                pRowId   = m_primary.fetchRowAsXML(rset, pBuf);
                if (pRowId.equals(pLastRowId) == false) {
                    if (pLastRowId.length() > 0) {
                        try {
                        	m_related.getLocalBuffers(outBuf);
                        }
                        catch (Exception e) {
                           m_lastExecError = e.getMessage();
						   dispatchError(m_lastExecError);
						}
						m_primary.appendTableEndTag(outBuf, pRowId);
 						m_related.initRsetProcessing();
                        } // if
                    outBuf.append(pBuf); // draw the element first then look for related tables
                    try {
                        m_related.fetchAsXMLLocally(rset);
                        }
                    catch (Exception e) {
            			m_lastExecError = e.getMessage();
						dispatchError(m_lastExecError);
						}

                    } // if
                else
                    try {
                        m_related.fetchAsXMLLocally(rset);
                    }
                    catch (Exception e) {
            			m_lastExecError = e.getMessage();
						dispatchError(m_lastExecError);
						}

            pLastRowId = pRowId;
            more = rset.next();
            tRowCount++; // bump up count
            if (localMaxRows && tRowCount == m_maxRows)
            	break;
            } // while
            if (tRowCount > 0) {
			 	m_related.getLocalBuffers(outBuf);
				m_primary.appendTableEndTag(outBuf, pRowId);
			} // if
			if (rset != null)
				rset.close();
			if (stmt != null)
				stmt.close();
		 	}
		catch (SQLException ex) {
			String msg = MSG_STRING;
			msg += "execQueryBuildXML: SQLException!!";
        	ex.printStackTrace();
        	dispatchException(ex); // dispatch event
        	handleSQLException(ex);
			outBuf.append(makeDocEleEndTag());
			return outBuf;
			}
		catch (Exception e) {
			String msg = MSG_STRING;
			msg += "execQueryBuildXML: Exception!!";
			dispatchException(e);
			m_lastExecError = e.getMessage();
			outBuf.append(makeDocEleEndTag());
			return outBuf;
			}
		finally {
			try {
				if (rset != null)
					rset.close();
				}
			catch (SQLException e) {}
			try {
				if (stmt != null)
					stmt.close();
				}
			catch (SQLException e) {}
			} // try/catch/finally
        outBuf.append(makeDocEleEndTag());
        return outBuf;
        } // execQueryBuildXML()

	/** Builds the last error message from the chain of SQL exceptions */
	protected void handleSQLException(SQLException ex) {
		if (ex == null)
			return;
		if (ex.getMessage().indexOf("Function sequence error") < 0) {
        	m_lastExecError = "SQLException(s) thrown!!";
        	m_lastExecError += "\nError Code:"+ex.getErrorCode();
        	m_lastExecError += "\nSQL State :"+ex.getSQLState();
        	m_lastExecError += "\nMessage   :"+ex.getMessage()+"\n";
        	while (ex != null) {
        		ex = ex.getNextException();
        		if (ex != null) {
		        	m_lastExecError += "\nError Code:"+ex.getErrorCode();
		        	m_lastExecError += "\nSQL State :"+ex.getSQLState();
		        	m_lastExecError += "\nMessage   :"+ex.getMessage()+"\n";
		        	} // if
        		} // while
			}
		} // handleSQLException()

    /** Get FROM string for all related tables in order **/
    protected String getRelatedTableFromClause()
        {
        String from = "";
        if (m_related == null)
            return from;
        Vector tOrder = m_related.getTableOrder();
        if (tOrder == null)
            return from;
		Vector oJoinTables = new Vector(); // all of the tables in outer join mode; very likely join clause will be different
		Vector regTables   = new Vector(); // regular tables

		boolean anyOuterJoin = false;
		int mSize = tOrder.size();
		for (int i = 0; i < mSize; i++) {
			TableInfo tbl = (TableInfo)m_related.get((String)tOrder.elementAt(i));
			if (tbl != null && tbl.getUseFlag())
				{
				String fStr = tbl.getFromClauseName();
				if (fStr != null && fStr.length() > 0) {
					RelatedTableJoin join = (RelatedTableJoin)m_joins.get(tbl.getName());
					if (join.m_useOuterJoin) {
						anyOuterJoin = true;
						oJoinTables.addElement(tbl);
						}
					else
						regTables.addElement(tbl);
					}
			    } // if
		} // for 
		// Now build the string, most of it is the same except for the definition of outer join
		String ven = getProductName();
		if (anyOuterJoin && !(ven.equals("oracle") || ven.equals("sybase"))) {
			if (ven.equals("informix")) {
				String oClause = "";
				Enumeration oTables = oJoinTables.elements();
	            while (oTables.hasMoreElements()) {
					TableInfo tbl = (TableInfo)oTables.nextElement();
					String fStr = tbl.getFromClauseName();
					RelatedTableJoin join = (RelatedTableJoin)m_joins.get(tbl.getName());
					oClause += fStr+", ";
					} // while
				String rClause = ", ";
				Enumeration rTables = regTables.elements();
	            while (rTables.hasMoreElements()) {
					TableInfo tbl = (TableInfo)rTables.nextElement();
					String fStr = tbl.getFromClauseName();
					rClause += fStr+", ";
					} // while
				from = ", OUTER ("+removeLastComma(oClause)+")";
				if (rClause.length() > 2)
					from +=removeLastComma(rClause);
				}
			else {
				Enumeration oTables = oJoinTables.elements();
	            while (oTables.hasMoreElements()) {
					TableInfo tbl = (TableInfo)oTables.nextElement();
					String fStr = tbl.getFromClauseName();
					RelatedTableJoin join = (RelatedTableJoin)m_joins.get(tbl.getName());
					from += " LEFT OUTER JOIN "+fStr+" ON "+join.getJoinClause()+"\n ";
					}
				String rClause = ", ";
				Enumeration rTables = regTables.elements();
	            while (rTables.hasMoreElements()) {
					TableInfo tbl = (TableInfo)rTables.nextElement();
					String fStr = tbl.getFromClauseName();
					rClause += fStr+", ";
					} // while
				if (rClause.length() > 2)
					from += removeLastComma(rClause);
				}
			}
		else {
			from = getRegularJoin();
			}
        return from;
        }
    protected String getRegularJoin()
    {
    	String from = "";
    	if (m_related == null)
            return from;
        Vector tOrder = m_related.getTableOrder();
        if (tOrder == null)
            return from;
        int mSize = tOrder.size();
        for (int i = 0; i < mSize; i++) {
			TableInfo tbl = (TableInfo)m_related.get((String)tOrder.elementAt(i));
			if (tbl != null && tbl.getUseFlag())
				{
				String fStr = tbl.getFromClauseName();
				if (fStr != null && fStr.length() > 0)
					from += fStr+", ";
			    } // if
		} // for
		if (from.length() > 0)
			from = ", "+removeLastComma(from);
		return from;
		} // getRegularJoin()

	protected String removeLastComma(String fStr) {
	 	String from = fStr;
	 	// Remove extra comma at the end, with a trailing space if there is one
	 	int fLen = from.length();
	 	if (fLen > 2) {
	 		if (from.charAt(fLen-2) == ',')
	 			from = from.substring(0, fLen-2); // skip last two chars
	 		else if (from.charAt(fLen-1) == ',')
	 			from = from.substring(0, fLen-1); // skip last char
	 		} // ifs
	 	return from;
	 	} // removeLastComma()

    /** Returns the SQL query statement (SELECT) **/
    protected String getQuerySQL() {
    	String vendor = getProductName();
    	boolean oJoinInFromClause = false;
    	if (vendor.equals("sqlserver") || vendor.equals("access") || vendor.equals("db2"))
    		oJoinInFromClause = true; // These need outer join in from clause rather than where
        String oBy = "";
        int useCount = 0;
        String tStr = ""; // temp string for string manipulations
        String pSel = m_primary.getSelString();
        if (pSel == null || pSel.length() < 1) // primary string
            return "";
        int nIndex = m_primary.getUsedColumnCount(); // this is starting index for related tables
        String sql  = "SELECT \n";  // primary table 'select' string
        if (m_useCountStar)
        	sql += "COUNT(*) ";
        if (m_distinct)
        	sql += "DISTINCT ";
        sql += pSel;  // primary table 'select' string
        oBy = pSel; // initialize order by string
        tStr = "";

        if (m_related != null) {
	        tStr = m_related.getSelString(nIndex);
	        if (tStr.length() > 0) {
	            sql += ", \n"+tStr; // related table 'SELECT' strings
	            oBy += ", \n"+tStr;  // and associated 'order by' clause
	        } // if
	    } // if
        sql += "\nFROM \n"; // need to space out the tables nicely

        sql += m_primary.getFromClauseName(); // primary table 'from' string

	// Only issue the ..from.. statement if there are any related tables
        if (m_related != null) {
            tStr = getRelatedTableFromClause(); // related tables 'from' string
	        if (tStr.length() > 0)
	            sql += "\n"+tStr;
	    } // if

    if (m_related != null && m_joins != null && m_joins.size() > 0) {
            // Get join strings and attach to the WHERE clause
        Vector rList = m_related.getTableOrder();
        int rSize = rList.size();
        if (rSize > 0) {
            useCount = 0;
            tStr = "\nWHERE \n";
            for (int i = 0; i < rSize; i++) {
                String rTbl = (String)rList.elementAt(i);
                TableInfo rInfo = m_related.getTableInfo(rTbl);
                if (rInfo != null && rInfo.getUseFlag()) {
                	RelatedTableJoin jObj = (RelatedTableJoin)m_joins.get(rTbl);
					if (jObj.m_useOuterJoin) {
                		if (!oJoinInFromClause) {  // otherwise the join is already in the from clause
                			tStr += jObj.getOuterJoinClause(vendor)+" and \n";
                			useCount++;
                			}
						}
					else {
						tStr += jObj.getJoinClause()+" and \n";
						useCount++;
						}
					} // if
				} // for
			int index = tStr.lastIndexOf(" and ");
			if (index >= 0)
				tStr = tStr.substring(0, index); // drop ..and ..
			if (useCount > 0)
				sql += tStr;
			} // if
		} // if

	// If the related table SQL restrictions exists then attach
	if (m_whereClauseModifier != null) {
		if (useCount == 0) {
			useCount ++;
			sql += "\nWHERE 1 = 1\n";  // To attach additional where clause like GROUP BY we need to make sure that we at least have one valid WHERE clause
			}
		else
			sql += "\n";
		sql += m_whereClauseModifier;
		} // if

        if (m_filter != null) {
            String fClause = m_filter.getFinalFilterClause(null);
            if (fClause != null && fClause.length() > 0) {
	            if (m_useSchema) {
	            	fClause = appendSchema(m_primary, fClause);
					if (m_related != null) {
						Enumeration en = m_related.elements();
						while (en.hasMoreElements()) {
							TableInfo tInfo = (TableInfo)en.nextElement();
				        	fClause = appendSchema(tInfo, fClause);
				        	}
				        } // if
		        	} // if

                if (useCount == 0)
                    sql += "\nWHERE (";
                else
                    sql += "\n and (";
                sql += fClause;
                sql += ")";
                } // inner if
            } // filter if

	 	if (m_orderByOverride != null && m_orderByOverride.length() > 0)
        	sql += "\nORDER BY \n"+m_orderByOverride;
        else {
        	if (m_related.size() > 0)
            	sql += "\nORDER BY \n"+m_primary.getOrderByClause();
        	} // else
        return sql;
        } // getQuerySQL()

    /** Returns the SQL query statement (SELECT), ordered by all primary columns **/
    public String getQuerySQLOrderByAll() {
        String oBy = "";
        int useCount = 0;
        String tStr = ""; // temp string for string manipulations
        String pSel = m_primary.getSelString();
        if (pSel == null || pSel.length() < 1) // primary string
            return "";
        int nIndex = m_primary.getUsedColumnCount(); // this is starting index for related tables
        String sql  = "SELECT \n";  // primary table 'select' string
        sql += pSel;  // primary table 'select' string
        oBy = pSel; // initialize order by string
        tStr = "";

        if (m_related != null) {
	        tStr = m_related.getSelString(nIndex);
	        if (tStr.length() > 0) {
	            sql += ", \n"+tStr; // related table 'SELECT' strings
	            oBy += ", \n"+tStr;  // and associated 'order by' clause
	        } // if
	    } // if
        sql += "\nFROM \n"; // need to space out the tables nicely
        sql += m_primary.getFromClauseName(); // primary table 'from' string

	// Only issue the ..from.. statement if there are any related tables
        if (m_related != null) {
            tStr = m_related.getFromString();
	        if (tStr.length() > 0)
	            sql += ", \n"+tStr;
	    } // if

        if (m_related != null && m_joins != null && m_joins.size() > 0) {
            // Get join strings and attach to the WHERE clause
            Vector rList = m_related.getTableOrder();
	        int rSize = rList.size();
	        if (rSize > 0) {
	            useCount = 0;
	            tStr = "\nWHERE \n";
	            for (int i = 0; i < rSize; i++) {
	                String rTbl = (String)rList.elementAt(i);
	                TableInfo rInfo = m_related.getTableInfo(rTbl);
	                if (rInfo != null && rInfo.getUseFlag()) {
	                	tStr += ((RelatedTableJoin)m_joins.get(rTbl)).getJoinClause()+" and \n";
	                    useCount++;
	                	}
	                } // for
	                int index = tStr.lastIndexOf(" and ");
	                if (index >= 0)
	                    tStr = tStr.substring(0, index); // drop ..and ..
	                if (useCount > 0)
		                sql += tStr;
	        	} // if
		} // if

	// If the related table SQL restrictions exists then attach
	if (m_whereClauseModifier != null) {
		if (useCount == 0) {
			useCount ++;
			sql += "\nWHERE 1 = 1\n";  // To attach additional where clause like GROUP BY we need to make sure that we at least have one valid WHERE clause
			}
		else
			sql += "\n";
		sql += m_whereClauseModifier;
		} // if

            if (m_filter != null) {
	            String fClause = m_filter.getFinalFilterClause(null);
                if (fClause != null && fClause.length() > 0) {
	                if (useCount == 0)
	                	sql += "\nWHERE (";
	                else
	                	sql += "\n and (";
	                sql += fClause;
	                sql += ")";
	                } // inner if
	            } // filter if

            sql += "\nORDER BY \n"+pSel;
            return sql;
        } // getQuerySQLOrderByAll()

	public boolean getUseSchema() {
    	return m_useSchema;
    	}

    public void setUseSchema(boolean val) {
		m_useSchema = val;
		if (m_primary != null)
			m_primary.setUseSchema(val);
		if (m_related != null)
			m_related.setUseSchema(val);
		} // setUseSchema()

	public void setSchema(String schema) {
		if (m_primary != null)
			m_primary.setSchema(schema);
		if (m_related != null)
			m_related.setSchema(schema);
		} // setSchema()

    /** Get all related tables as TableInfos objects **/
    public TableInfos getRelatedTables() {
        return m_related;
		} // getRelatedTables()

    /** Get a specific related table **/
    public TableInfo getRelatedTable(String tableName) {
        if (tableName == null || m_related == null)
            return null;
        return (TableInfo)m_related.get(tableName);
		} // getRelatedTable()

    /** Get the hashtable of related table joins **/
    public Hashtable getRelatedTableJoins() {
        Hashtable joins = new Hashtable();
        Enumeration en = m_joins.keys();
        while (en.hasMoreElements()) {
        	String tbl = (String)en.nextElement();
        	RelatedTableJoin join = (RelatedTableJoin)m_joins.get(tbl);
        	joins.put(tbl, join.m_join);
        	}
        return joins;
        } // getRelatedTableJoins()

    /** Adds a related table info object **/
    public boolean addRelatedTable(String catalog, String schema, String table, String joinClause) {
        return addRelatedTable(catalog, schema, table, m_useSchema, joinClause, false);
		} // addRelatedTable()
		
    /** Adds a related table info object */
    public boolean addRelatedTable(String catalog, String schema, String table, String joinClause, boolean useOuterJoin) {
        return addRelatedTable(catalog, schema, table, m_useSchema, joinClause, useOuterJoin);
		} // addRelatedTable()

    /** Adds a related table info object **/
    public boolean addRelatedTable(String catalog, String schema, String table, boolean useSchema, String joinClause) {
        return addRelatedTable(catalog, schema, table, useSchema, joinClause, false);
		} // addRelatedTable()

    /** Adds a related table info object by first generating TableInfo object **/
    public boolean addRelatedTable(String catalog, String schema, String table, boolean useSchema, String joinClause, boolean useOuterJoin) {
    	return addRelatedTable(catalog, schema, table, useSchema, joinClause, useOuterJoin, null, null, null);
    	} // addRelatedTable()

    /** Adds a related table info object by first generating TableInfo object **/
	public boolean addRelatedTable(String catalog, String schema, String table, boolean useSchema, String joinClause, boolean useOuterJoin, String tableAlias, Vector colNames, Vector aliases) {
		boolean retVal = true;

		TableInfo rTbl = new TableInfo();
		rTbl.setConnection(m_connection);
		String lCat = catalog;
        String lSchema = schema;
        if (colNames == null || colNames.size() <= 0)
        	retVal = rTbl.setTable(lCat, lSchema, table);
        else
        	retVal = rTbl.setTable(lCat, lSchema, table, tableAlias, colNames, aliases);
        rTbl.setUseSchema(useSchema);
    	rTbl.setColsAsAttributes(m_colsAsAttribs); // need to tell the related table how to output the whole shebang
        rTbl.setTableIndent(m_tblIndent);
        rTbl.setColumnIndent(m_colIndent);
        m_related.addTableInfo(table, rTbl);
        RelatedTableJoin join = new RelatedTableJoin(rTbl, joinClause, useOuterJoin);
        m_joins.put(table, join);
        return retVal;
		} // addRelatedTable()


    /** remvoes a related table **/
    public void removeRelatedTable(String table)
        {
        if (table == null)
            return;
        m_related.removeTableInfo(table);
		m_joins.remove(table);
        }

    public void setPrimaryTableIndent(String indent)
        {
        m_primaryTblIndent = indent;
        if (m_primary != null)
            m_primary.setTableIndent(m_primaryTblIndent);
        }

    public String getPrimaryTableIndent()
        {
        return m_primaryTblIndent;
        }

    public void setPrimaryColumnIndent(String indent)
        {
        m_primaryColIndent = indent;
        if (m_primary != null)
            m_primary.setColumnIndent(m_primaryColIndent);
        }

    public String getPrimaryColumnIndent()
        {
        return m_primaryColIndent;
        }

    public void setTableIndent(String indent)
        {
        m_tblIndent = indent;
        m_related.setTableIndent(m_tblIndent);
        }

    public String getTableIndent()
        {
        return m_tblIndent;
        }

    public void setColumnIndent(String indent)
        {
        m_colIndent = indent;
        m_related.setColumnIndent(m_colIndent);
        }

    public String getColumnIndent()
        {
        return m_colIndent;
        }


    /** Builds the join string for rel tables **/
    protected String buildJoin(String pTableSchema, String pTable, String pCol, String fTableSchema, String fTable,
        String fCol) {
        String join = "";
        if (m_useSchema)
            join = pTableSchema+"."+pTable+"."+pCol+"="+fTableSchema+"."+fTable+"."+fCol;
        else
            join = pTable+"."+pCol+"="+fTable+"."+fCol;
        return join;
        } // buildJoin()

    /** Returns the number of related tables currently known **/
    public int findRelatedTables(int via) {
        if (m_related != null)
            return m_related.size();
        return 0;
        } // findRelatedTables()

    /**
     * The where clause modifier.
     * <b>addToWhereClause</b> argument will be attached to query sql; a blank string clears it
     */
    public void setWhereClauseModifier(String addToWhereClause) {
		if (addToWhereClause != null && addToWhereClause.trim().length() < 1)
			addToWhereClause = null;
		m_whereClauseModifier = addToWhereClause;
		} // setWhereClauseModifier()

    /** Get the WHERE Clause modifier **/
    public String getWhereClauseModifier() {
		return m_whereClauseModifier;
		} // getWhereClauseModifier()

    /** Set string to be used for ORDER BY clause of the generated SQL   statement **/
    public void setOrderByOverride(String newOrderBy) {
		if (newOrderBy != null && newOrderBy.trim().length() < 1)
			newOrderBy = null;
		m_orderByOverride = newOrderBy;
		} // setOrderByOverride()

    /**
     * Get the ORDER BY Clause override
     * Could be null. Please check before you use
     */
    public String getOrderByOverride() {
		return m_orderByOverride;
		} // getOrderByOverride()

    /** Use count(*) while generating query */
    public void setCountStar(boolean useCountStar) {
    	m_useCountStar = useCountStar;
    	} // setCountStar()
    
    /** Returns the flag for generating query with count star */
    public boolean getCountStar() {
    	return m_useCountStar;
    	} // getCountStar()
    
    /** Use distinct query */
    public void setDistinct(boolean useDistinct) {
    	m_distinct = useDistinct;
    	}
    
    /** Returns the 'distinct' flag */
    public boolean getDistinct() {
    	return m_distinct;
    	} // getDistinct()
    
    } // QueryDriver
