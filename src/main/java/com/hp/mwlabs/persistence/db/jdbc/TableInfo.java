package com.hp.mwlabs.persistence.db.jdbc;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.persistence.db.dataobject.IDataObjConstants;
import com.hp.mwlabs.persistence.db.dataobject.IXMLFormatConstants;
import com.hp.mwlabs.persistence.db.dataobject.XMLFormatUtils;

import java.io.Serializable;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TableInfo extends DefaultJDBCAccess implements
		Serializable, 
		IDataObjConstants,
		IXMLFormatConstants
{
	// Class vars/members
	static protected Logger m_logger = LogChannelFactory
			.getChannel("persistenceEngine").getLogger();
	// Instance vars/members
	protected String m_catalog;
	protected String m_schema;
	protected boolean m_useSchema;
	protected String m_name;
	protected String m_alias;
	Connection m_connection = null;
	protected boolean m_useFlag = true;
	protected boolean m_isPrimary = false;
	protected Vector m_selList = null;
	protected Vector m_colAliases = null;
	protected Vector m_colTypes = null;
	protected Vector m_colTypeNames = null;
	protected Vector m_tblDotList = null;
	protected Hashtable m_selListUseFlags = null;
	protected Vector m_colOrder = null;
	protected Vector m_startTags = null;
	protected Vector m_endTags = null;
	protected String m_tblStartTag;
	protected String m_tblEndTag;
	// Replacement for spaces in column names.
	protected char m_spaceReplaceChar = '_';
	// Indent/format
	protected String m_tblIndent = "\t\t";
	protected String m_colIndent = "\t\t\t";
	// Constants
	public static final int COLNAME_INDEX = 3;
	public static final int COLTYPE_INDEX = 4;
	public static final int COLTYPENAME_INDEX = 5;
	public static final String MSG_STRING = "TableInfo: ";
	// To resume result set fetching.
	protected StringBuffer m_localBuf;
	// Rowids
	protected Vector m_rowIds;
	String m_lastRowId = "";
	// data processing state
	int m_rowsSinceLast = 0;
	boolean m_colsAsAttribs = false;
	protected String m_lastExecError = "";
	boolean m_inTransaction = false;
	String m_join;

	// Offset added to the 1-based column position when reading result set
	// values; a negative position makes the value be read by column name.
	public int m_startIndex = 0;

	public void setConnection(Connection conn)
	{
		m_connection = conn;
	}

    public Connection getConnection()
	{
		return m_connection;
	}

	/**
	 * Reads the column names and types of the table from the database
	 * metadata. Throws if no columns are found.
	 */	
	public boolean setTable(String catalog, String schema,
							String tableName)
	{
		// Clear error state.
		m_lastExecError = "";
		// Empty catalog and schema become null.
		m_catalog = (catalog != null && catalog.length() > 0) ? catalog : null;
		if ( (schema != null) &&
				 (schema.length() > 0) )
		{
			m_schema = schema;
		}
		else
		{
			m_schema = null;
		}
		m_name = tableName;
		m_tblStartTag = XMLFormatUtils.makeStartTag(m_name);
		m_tblEndTag = XMLFormatUtils.makeEndTag(m_name);
		// Read the column and type information.
		ResultSet rs = null;
		int rCount = 0;
		try
		{
			// Connection already set?
			if (m_connection == null)
			{
				// No, get a new connection.
				m_connection = super.getConnection();
				if (m_connection == null)
				{
					throw new RuntimeException(MSG_STRING + "Unable to get connection");
				}
			}
			// Get db metadata.
			DatabaseMetaData dbMeta = m_connection.getMetaData();
			// Any col is OK.
			rs = dbMeta.getColumns(m_catalog, m_schema, tableName, null);
			// Check for null set.
			if (rs == null)
			{
				throw new RuntimeException("TableInfo.setTable: null ResultSet in (" +
										   m_catalog + ", " + 
										   m_schema + ", " + 
										   tableName + ", null)");
			}
			// Allocate the vector and hashtable resources.
			m_selList = new Vector();
			m_colOrder = new Vector();
			m_colTypes = new Vector();
			m_colTypeNames = new Vector();
			m_tblDotList = new Vector();
			m_selListUseFlags = new Hashtable();
			m_startTags = new Vector();
			m_endTags = new Vector();
			// Fetch the col names and save them in the selList.
			while (rs.next())
			{
				String col = getRsetColumn(rs, "COLUMN_NAME");
				String tag = col.replace(' ', m_spaceReplaceChar);
				// Add the col to the select list.
				m_selList.addElement(col);
				// Add the col to the default col order.
				m_colOrder.addElement(col);
				// Create the dotted table.col list.
				m_tblDotList.addElement(m_name + "." + col);
				// Get the col type attr and add the col to the use flags hash. Binary and long columns are not used by default.
				short colType = getColumnType(rs);
				// These columns stay in the select list but are left out of queries and output
				// until their use flag is turned on.
				if ( (colType != Types.BINARY) &&
					 (colType != Types.LONGVARBINARY) &&
					 (colType != Types.LONGVARCHAR) &&
					 (colType != Types.VARBINARY) )
				{
					m_selListUseFlags.put(col, new Boolean(true));
				}
				else
				{
					m_selListUseFlags.put(col, new Boolean(false));
				}
				// Save the col type and type name used for the order by clause.
				String sqlType = getRsetColumn(rs, "DATA_TYPE");
				// The type is kept as the string read from metadata. getOrderByClause parses it
				// back to an int.
				m_colTypes.addElement(sqlType);
				String typeName = getRsetColumn(rs, "TYPE_NAME");
				m_colTypeNames.addElement(typeName);
				// Make the col XML start and end tags and save them.
				m_startTags.addElement(XMLFormatUtils.makeStartTag(tag));
				m_endTags.addElement(XMLFormatUtils.makeEndTag(tag));
				rCount++;
			}
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			super.dispatchSQLException(ex);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			super.dispatchException(e);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException ex)
				{
					;
				}
			}
		}
		// Did we get the col list and properly initalize the obj? If not, throw.
		if (rCount < 1)
		{
			String msg = "TableInfo:setTable->Row count is < 1 for getColumns(" +
						 m_catalog + ", " +
						 m_schema + ", " +
						 tableName + ", null)";
			throw new RuntimeException(msg);
		}
		return true;
	}

	/**
	 * Same as the eight argument form without column types.
	 */	
	public boolean setTable(String catalog, String schema,
							String tableName, String tableAlias, Vector cols,
							Vector aliases)
	{
		return (setTable(catalog, schema, tableName, tableAlias, cols, aliases, null, null));
	}

	/**
	 * Uses the supplied column list; if it is null or empty, the columns
	 * are read from the database metadata instead.
	 */	
	public boolean setTable(String catalog, String schema,
							String tableName, String tableAlias, Vector cols,
							Vector aliases, Vector colTypes,
							Vector colTypeNames)
	{
		// If we find col list, use it.
		m_colTypes = colTypes;
		m_colTypeNames = colTypeNames;
		m_colAliases = aliases;
		m_selList = cols;
		m_alias = tableAlias;
		// If the list is null or empty, the metadata form rebuilds the columns and types. Only the
		// table and column aliases passed here are kept.
		if ( (m_selList == null) ||
			 (m_selList != null && m_selList.size() < 1) )
		{
			boolean stat = setTable(catalog, schema, tableName);
			return stat;
		}
		m_lastExecError = "";
		// Empty catalog and schema become null.
		m_catalog = (catalog != null && catalog.length() > 0) ? catalog : null;
		if ( (schema != null) &&
				 (schema.length() > 0) )
		{
			m_schema = schema;
		}
		else
		{
			m_schema = null;
		}
		m_name = tableName;
		if ( (m_alias != null) &&
				 (m_alias.length() > 0) )
		{
			m_tblStartTag = XMLFormatUtils.makeStartTag(m_alias);
			m_tblEndTag = XMLFormatUtils.makeEndTag(m_alias);
		}
		else
		{
			m_tblStartTag = XMLFormatUtils.makeStartTag(m_name);
			m_tblEndTag = XMLFormatUtils.makeEndTag(m_name);
		}
		// Allocate the vector and hashtable resources.
		m_colOrder = new Vector();
		m_tblDotList = new Vector();
		m_selListUseFlags = new Hashtable();
		m_startTags = new Vector();
		m_endTags = new Vector();
		int cSize = m_selList.size();
		for (int i = 0; i < cSize; i++)
		{
			// Get the current col.
			String col = (String)m_selList.elementAt(i);
			// Add the col to the default col order.
			m_colOrder.addElement(col);
			// Create the dotted table.col list.
			m_tblDotList.addElement(m_name + "." + col);
			m_selListUseFlags.put(col, new Boolean(true));
			// Aliases become tags only when there is exactly one per column, matched by position
			// i. Otherwise every tag uses the column name.
			if ( (m_colAliases == null) ||
				 (m_colAliases != null && m_colAliases.size() < 1) ||
				 (m_colAliases.size() != m_selList.size()) )
			{
				// Make the col XML start and end tags and save them.
				m_startTags.addElement(XMLFormatUtils.makeStartTag(col));
				m_endTags.addElement(XMLFormatUtils.makeEndTag(col));
			}
			else
			{
				String alias = (String)m_colAliases.elementAt(i);
				// Use the aliases as XML tags.
				m_startTags.addElement(XMLFormatUtils.makeStartTag(alias));
				m_endTags.addElement(XMLFormatUtils.makeEndTag(alias));
			}
		}
		return true;
	}

	/**
	 * Reads the database metadata only if initMetaData is true; otherwise
	 * just sets the names and table tags.
	 */	
	public boolean setTable(String catalog, String schema,
							String tableName, boolean initMetaData)
	{
		if (initMetaData)
		{
			// get metadata via call to setTable(String, String, String)
			return setTable(catalog, schema, tableName);
		}
		// !get metadata
		m_catalog = catalog;
		m_name = tableName;
		m_tblStartTag = XMLFormatUtils.makeStartTag(m_name);
		m_tblEndTag = XMLFormatUtils.makeEndTag(m_name);
		if (schema != null)
		{
			m_schema = schema;
		}
		else
		{
			m_schema = "";
		}
		return true;
	}

	public String getTableStartTag()
	{
		return m_tblStartTag;
	}

	public String getTableEndTag()
	{
		return m_tblEndTag;
	}

	/**
	 * Builds the DTD for the table element and its used columns. Columns
	 * already in skipColumns get no element definition of their own; used
	 * columns are added to skipColumns.
	 */	
	public String getTableElementDTD(Vector skipColumns)
	{
		if (m_selList == null)
		{
			return "";
		}
		if (m_colOrder == null)
		{
			m_colOrder = m_selList;
		}
		StringBuffer outbuf = new StringBuffer();
		// columns as attributes?
		if (m_colsAsAttribs)
		{
			// dtd for SQL table element.
			outbuf.append("<!ELEMENT\t" + m_name + " ANY>\n");
			// Start col attrs.
			outbuf.append("<!ATTLIST\t" + m_name + "\n");
			int cSize = m_colOrder.size();
			for (int i = 0; i < cSize; i++)
			{
				String colName = (String)m_colOrder.elementAt(i);
				// Columns in the order but not in the select list are skipped. The index into
				// m_selList selects the matching tags and dotted names.
				int index = m_selList.indexOf(colName);
				if (index < 0)
				{
					continue;
				}
				// Every name in m_colOrder that is also in m_selList must have an entry in
				// m_selListUseFlags.
				boolean colInUse = ( (Boolean)m_selListUseFlags.get(colName)).booleanValue();
				if (colInUse)
				{
					outbuf.append("\t" + colName + "\tCDATA\t#REQUIRED\n");
				}
			}
			outbuf.append(">\n");
		}
		else
		{
			// dtd for SQL table element.
			outbuf.append("<!ELEMENT\t" + m_name + "\t( ");
			// The content model is inserted here after the loop, ahead of the column element
			// definitions. For used columns A and B of table T the result starts "<!ELEMENT\tT\t(
			// A, B )>" followed by an element line for each of A and B.
			int insertAt = outbuf.length();
			String insertStr = "";
			int cSize = m_colOrder.size();
			for (int i = 0; i < cSize; i++)
			{
				String colName = (String)m_colOrder.elementAt(i);
				int index = m_selList.indexOf(colName);
				if (index < 0)
				{
					continue;
				}
				boolean addEle = true;
				// Test for first entry into this item.
				if ( (skipColumns != null) && (skipColumns.contains(colName)) )
				{
					// Do not add element def.
					addEle = false;
				}
				boolean colInUse = ( (Boolean)m_selListUseFlags.get(colName)).booleanValue();
				if (colInUse)
				{
					// On first use of this col, add the dtd for an element of PCDATA type.
					if (addEle)
					{
						outbuf.append("<!ELEMENT\t" + colName + "\t(#PCDATA)>\n");
					}
					insertStr += colName + ", ";
					// Add the col to the list resident with the caller.
					if (skipColumns != null)
					{
						// This grows the caller's vector, so a later table sharing a column name
						// gets no second definition for it.
						skipColumns.addElement(colName);
					}
				}
			}
			// The trailing ", " is cut at the last comma. With no used columns the model is "( )".
			int comma = insertStr.lastIndexOf(',');
			// One last trim of delim.
			if (comma >= 0)
			{
				// nothing after the ,
				insertStr = insertStr.substring(0, comma);
			}
			// close the content model
			insertStr += " )>\n";
			if (insertStr.length() > 0)
			{
				outbuf.insert(insertAt, insertStr);
			}
			outbuf.append("\n");
		}
		return outbuf.toString();
	}

	public String getSequenceDTD()
	{
		return m_name;
	}

	public StringBuffer getLocalBuffer()
	{
		return m_localBuf;
	}

	public void setLocalBuffer(StringBuffer buf)
	{
		m_localBuf = buf;
	}

	// Returns true if the row id was seen before; creates the list on first use.
	public boolean lookupRowId(String rowId)
	{
		// The first call only creates the list, so it always reports the id as unseen.
		if (m_rowIds == null)
		{
			m_rowIds = new Vector();
			return false;
		}
		int index = m_rowIds.indexOf(rowId);
		if (index >= 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the names of the used columns in column order.
	 */
	public Vector getUsedColumnsVector()
	{
		if (m_colOrder == null)
		{
			m_colOrder = m_selList;
		}
		Vector rVal = new Vector();
		int cSize = m_colOrder.size();
		for (int i = 0; i < cSize; i++)
		{
			String colName = (String)m_colOrder.elementAt(i);
			int index = m_selList.indexOf(colName);
			if (index < 0)
			{
				continue;
			}
			boolean colInUse = ( (Boolean)m_selListUseFlags.get(colName)).booleanValue();
			if (colInUse)
			{
				rVal.addElement(colName);
			}
		}
		return rVal;
	}

	public int getUsedColumnCount()
	{
		return getUsedColumnsVector().size();
	}

	public String getLastRowId()
	{
		return m_lastRowId;
	}

	/**
	 * This resets the duplicate tracking. Without a call between unrelated result sets, rows
	 * already seen there are still suppressed.
	 */
	public void initRsetProcessing()
	{
		m_lastRowId = "";
		m_rowIds = new Vector();
		m_rowsSinceLast = 0;
		m_localBuf = new StringBuffer();
	}

	// If we have a series of result sets that we wish accumulated, we need to set the localBuf and reuse it on each call. Then we can copy it to the actual buf.
	public String fetchAsXMLLocally(ResultSet rs) throws SQLException
	{
		// The local buffer keeps output from several result sets together until the caller copies
		// it out.
		if (m_localBuf == null)
		{
			initRsetProcessing();
		}
		return fetchRowAsXML(rs, m_localBuf);
	}

	protected String getStringValue(ResultSet rset, ResultSetMetaData rMeta,
									int index) throws SQLException
	{
		String val = "";
		int type = rMeta.getColumnType(index);
		if ( (type == Types.DATE) ||
				 (type == Types.TIMESTAMP) ||
				 (type == Types.TIME) )
		{
			// The format is read on every call. If the property is unset or empty, the driver's
			// getString text is used.
			String dateFormat = System.getProperty("com.hp.mwlabs.persistence.db.TableInfo.DateFormat");
			if (dateFormat != null && dateFormat.length() >= 1)
			{
				SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
				if (type == Types.DATE)
				{
					val = formatter.format(rset.getDate(index));
				}
				else if (type == Types.TIMESTAMP)
				{
					val = formatter.format(rset.getTimestamp(index));
				}
				else if (type == Types.TIME)
				{
					val = formatter.format(rset.getTime(index));
				}
			}
			else
			{
				val = rset.getString(index);
			}
		}
		else if (type == Types.OTHER)
		{
			// Type OTHER yields a value only when the type name is CLOB. Any other OTHER column
			// gives "".
			String typeName = rMeta.getColumnTypeName(index);
			if (typeName != null && typeName.length() > 0)
			{
				if (typeName.equalsIgnoreCase("CLOB"))
				{
					Clob cl = rset.getClob(index);
					// CLOB positions start at 1 and the whole length is read. The length is cast
					// to int.
					val = cl.getSubString(1, (int)cl.length());
				}
			}
		}
		else if (type == Types.CLOB)
		{
			Clob cl = rset.getClob(index);
			val = cl.getSubString(1, (int)cl.length());
		}
		else
		{
			val = rset.getString(index);
		}
		return val;
	}

	protected String getStringValue(ResultSet rset, ResultSetMetaData rMeta,
									String colName, int index) throws SQLException
	{
		String val = "";
		index = rset.findColumn(colName);
		int type = rMeta.getColumnType(index);
		if ( (type == Types.DATE) ||
				 (type == Types.TIMESTAMP) ||
				 (type == Types.TIME) )
		{
			String dateFormat = System.getProperty("com.hp.mwlabs.persistence.db.TableInfo.DateFormat");
			if (dateFormat != null && dateFormat.length() >= 1)
			{
				SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
				if (type == Types.DATE)
				{
					val = formatter.format(rset.getDate(colName));
				}
				else if (type == Types.TIMESTAMP)
				{
					val = formatter.format(rset.getTimestamp(colName));
				}
				else if (type == Types.TIME)
				{
					val = formatter.format(rset.getTime(colName));
				}
				else
				{
					val = rset.getString(index);
				}
			}
			else
			{
				val = rset.getString(colName);
			}
		}
		else if (type == Types.OTHER)
		{
			String typeName = rMeta.getColumnTypeName(index);
			if (typeName != null && typeName.length() > 0)
			{
				if (typeName.equalsIgnoreCase("CLOB"))
				{
					Clob cl = rset.getClob(index);
					val = cl.getSubString(1, (int)cl.length());
				}
			}
		}
		else if (type == Types.CLOB)
		{
			Clob cl = rset.getClob(index);
			val = cl.getSubString(1, (int)cl.length());
		}
		else
		{
			val = rset.getString(index);
		}
		return val;
	}

	/**
	 * Appends the current row as XML to outBuf and returns its row id (the
	 * column values, each preceded by its length). With a null result set the table and
	 * column structure is written instead. Duplicate rows of non-primary
	 * tables are skipped.
	 */
	public String fetchRowAsXML(ResultSet rs, StringBuffer outBuf)
			throws SQLException
	{
		// A null result set switches to structure output, which lists every column with its use
		// flag instead of row values.
		ResultSetMetaData rMeta = (rs != null) ? rs.getMetaData() : null;
		String rowId = "";
		if (m_selList == null)
		{
			return rowId;
		}

		StringBuffer lBuf = new StringBuffer();
		// In element mode the table tag is m_tblStartTag, which may use the alias. In attribute
		// mode with a result set, the alias is applied here directly.
		if (!m_colsAsAttribs)
		{
			if (rs != null)
			{
				// Add table beginning tag.
				lBuf.append(m_tblIndent + m_tblStartTag + "\n");
			}
			else
			{
				// Add table beginning tag.
				lBuf.append(m_tblIndent + "<" + m_name + " ");
				if (m_isPrimary)
				{
					XMLFormatUtils.appendAttribute(lBuf, "isPrimaryTable", "true");
					XMLFormatUtils.appendAttribute(lBuf, "useFlag", "true");
				}
				else
				{
					XMLFormatUtils.appendAttribute(lBuf, "isTable", "true");
					if (m_useFlag)
					{
						XMLFormatUtils.appendAttribute(lBuf, "useFlag", "true");
					}
					else
					{
						XMLFormatUtils.appendAttribute(lBuf, "useFlag", "false");
					}
				}
				lBuf.append(" >\n");
			}
		}
		else
		{
			if (rs != null)
			{
				String tStr = m_name;
				if ( (m_alias != null) &&
					 (m_alias.length() > 0) )
				{
					tStr = m_alias;
				}
				lBuf.append(m_tblIndent + "<" + tStr + " ");
			}
			else
			{
				lBuf.append(m_tblIndent + "<" + m_name + " ");
				if (m_isPrimary)
				{
					XMLFormatUtils.appendAttribute(lBuf, "isPrimaryTable", "true");
					XMLFormatUtils.appendAttribute(lBuf, "useFlag", "true");
				}
				else
				{
					XMLFormatUtils.appendAttribute(lBuf, "isTable", "true");
					if (m_useFlag)
					{
						XMLFormatUtils.appendAttribute(lBuf, "useFlag", "true");
					}
					else
					{
						XMLFormatUtils.appendAttribute(lBuf, "useFlag", "false");
					}
				}
			}
		}
		// Add the column data of the used columns; with no result set, all columns.
		if (m_colOrder == null)
		{
			// The default order shares the same Vector as m_selList, so changes to one show in the
			// other.
			m_colOrder = m_selList;
		}
		int inUseCount = 0;
		int cSize = m_colOrder.size();
		for (int i = 0; i < cSize; i++)
		{
			String colName = (String)m_colOrder.elementAt(i);
			int index = m_selList.indexOf(colName);
			if (index < 0)
			{
				continue;
			}
			boolean colInUse = ( (Boolean)m_selListUseFlags.get(colName)).booleanValue();
			if ( (colInUse) ||
				 (rs == null) )
			{
				inUseCount++;
				String val = "";
				if (rs != null)
				{
					boolean retry = false;
					// ResultSet columns begin with index 1!
					int cIndex = m_startIndex + inUseCount;
					try
					{
						// A failed read by position leaves val empty and sets no retry. Only the
						// name path, or an error outside the inner try, falls through to the later
						// attempts.
						if (cIndex >= 0)
						{
							// First, try by index
							try
							{
								val = getStringValue(rs, rMeta, cIndex);
							}
							catch (Throwable t)
							{
								;
							}
						}
						else
						{
							// First, try by name
							try
							{
								val = getStringValue(rs, rMeta, colName, cIndex);
							}
							catch (Throwable t)
							{
								retry = true;
							}
						}
					}
					catch (Throwable t)
					{
						retry = true;
					}
					if (retry)
					{
						// Second, try by dotted name.
						try
						{
							// The dotted form is the table name, a dot and the column name, such
							// as "T.COL". cIndex is still passed for the type lookup.
							val = getStringValue(rs, rMeta, m_name + "." + colName, cIndex);
						}
						catch (Throwable t)
						{
							;
						}
					}
					if (retry)
					{
						// Last, use the position in the column order.
						if ( (m_colOrder != null) &&
								 (m_colOrder.size() > 0) )
						{
							// This position counts every column in m_colOrder, used or not. Adding
							// 1 makes it 1-based, so the first column in the order reads position
							// 1.
							cIndex = m_colOrder.indexOf(colName);
							if (cIndex >= 0)
							{
								try
								{
									// Result set positions start at 1.
									val = getStringValue(rs, rMeta, cIndex + 1);
								}
								catch (Throwable t)
								{
									;
								}
							}
						}
					}
					if (val == null)
					{
						val = "";
					}
				}
				// Each value is preceded by its length, so rows ("ab", "c") and ("a", "bc") give
				// different row ids.
				rowId += val.length() + ":" + val;
				// Create element or attributes.
				if (!m_colsAsAttribs)
				{
					if (rs != null)
					{
						lBuf.append(m_colIndent);
						// The col element tags were made by setTable.
						lBuf.append( (String)m_startTags.elementAt(index));
					 	// Add col data, then end element
						lBuf.append(XMLFormatUtils.replaceCharEntities(val));
						lBuf.append( (String)m_endTags.elementAt(index) + "\n");
					}
					else
					{
						lBuf.append(m_colIndent + "<" + colName + " ");
						XMLFormatUtils.appendAttribute(lBuf, "isColumn", "true");
						if (colInUse)
						{
							XMLFormatUtils.appendAttribute(lBuf, "useFlag", "true");
						}
						else
						{
							XMLFormatUtils.appendAttribute(lBuf, "useFlag", "false");
						}
						lBuf.append(" />\n");
					}
				}
				else
				{
					if (rs != null)
					{
						// Save the col data as attrib(name, value)
						XMLFormatUtils.appendAttribute(lBuf, colName, XMLFormatUtils.replaceCharEntities(val));
					}
					else
					{
						XMLFormatUtils.appendAttribute(lBuf, colName, XMLFormatUtils.replaceCharEntities(val));
						XMLFormatUtils.appendAttribute(lBuf, colName + "_" + "isColumn",
										"true");
						if (colInUse)
						{
							XMLFormatUtils.appendAttribute(lBuf, colName + "_" + "useFlag",
											"true");
						}
						else
						{
							XMLFormatUtils.appendAttribute(lBuf, colName + "_" + "useFlag",
											"false");
						}
					}
				}
			}
		}
		// Non-primary tables close their element here and skip duplicate rows.
		if (!m_isPrimary)
		{
			if (!m_colsAsAttribs)
			{
				// Append the table end tag and formatting.
				lBuf.append(m_tblIndent + m_tblEndTag + "\n");
			}
			else
			{
				// Append the table close stuff.
				lBuf.append("/>\n");
			}
			// If this column data is a dup of a previous row, don't write it. 
			if ( ( (rowId.equals(m_lastRowId)) ||
				   (lookupRowId(rowId)) ) &&
				 (rs != null) )
			{
				// Just count it.
				m_rowsSinceLast++;
			}
			else
			{
				// Unique, add table row end and write it to the caller.
				outBuf.append(lBuf);
				// Empty row ids are never recorded, so rows with no used columns are not caught
				// by the list lookup.
				if ( (m_rowIds != null) &&
					 (rowId.length() > 0) )
				{
					m_rowIds.addElement(rowId);
				}
				m_lastRowId = rowId;
				m_rowsSinceLast = 0;
			}
		}
		else
		{
			// A primary table in attribute mode closes only its opening tag, so child content can
			// follow. Its end tag is left to appendTableEndTag, which is also true in element
			// mode.
			if (m_colsAsAttribs)
			{
				lBuf.append( ">\n");
			}
			// Primary table. Don't test for dup!
			outBuf.append(lBuf);
			// Primary rows are always written and recorded, even when they repeat.
			if (m_rowIds == null)
			{
				m_rowIds = new Vector();
			}
			if (rowId.length() > 0)
			{
				m_rowIds.addElement(rowId);
			}
			m_lastRowId = rowId;
			m_rowsSinceLast = 0;
		}
		return rowId;
	}

	/**
	 * Returns the size of the column order.
	 */
	public int getColumnCount()
	{
		// This counts every column in the order, not only the used ones.
		return m_colOrder.size();
	}

	public Vector getColumnOrder()
	{
		return m_colOrder;
	}

	public void setColumnOrder(Vector nOrder)
	{
		m_colOrder = nOrder;
	}

	public void setTableIndent(String indent)
	{
		m_tblIndent = indent;
	}

	public String getTableIndent()
	{
		return m_tblIndent;
	}

	public void setColumnIndent(String indent)
	{
		m_colIndent = indent;
	}

	public String getColumnIndent()
	{
		return m_colIndent;
	}

	public void appendTableEndTag(StringBuffer outBuf, String rowId)
	{
		// Add the table end tag and line formatting.
		outBuf.append(m_tblIndent + m_tblEndTag + "\n");
		// Closing a row also marks it as the last row for duplicate checks.
		m_lastRowId = rowId;
		m_rowsSinceLast = 0;
	}

	public void setColsAsAttributes(boolean val)
	{
		m_colsAsAttribs = val;
	}

	public boolean getColsAsAttributes()
	{
		return m_colsAsAttribs;
	}

	public String getName()
	{
		return m_name;
	}

	public String getSchema()
	{
		return m_schema;
	}

	public void setSchema(String val)
	{
		m_schema = val;
	}

	public boolean getIsPrimary()
	{
		return m_isPrimary;
	}

	public void setIsPrimary(boolean val)
	{
		m_isPrimary = val;
	}

	public boolean getUseSchema()
	{
		return m_useSchema;
	}

	public void setUseSchema(boolean val)
	{
		m_useSchema = val;
	}

	public boolean getUseFlag()
	{
		return m_useFlag;
	}

	public void setUseFlag(boolean val)
	{
		// Modify all col use flags but in setColumnUseFlag only turn on self.
		Enumeration cols = m_selListUseFlags.keys();
		while (cols.hasMoreElements())
		{
			String col = (String)cols.nextElement();
			m_selListUseFlags.put(col, new Boolean(val));
		}
		m_useFlag = val;
	}

	public Hashtable getUseFlagsI()
	{
		return m_selListUseFlags;
	}

	public void setUseFlagsI(Hashtable useFlags)
	{
		m_selListUseFlags = useFlags;
	}

	public void setColumnUseFlag(String colName, boolean val)
	{
		if (m_colOrder == null)
		{
			m_colOrder = m_selList;
		}
		// If we are turning on a column, turn this table on as well.
		if ( (m_useFlag == false) && (val == true) )
		{
			m_useFlag = true;
		}
		m_selListUseFlags.put(colName, new Boolean(val));
	}

	public boolean getColumnUseFlag(String colName)
	{
		if (m_colOrder == null)
		{
			m_colOrder = m_selList;
		}
		// A table that is off reports every column as off, whatever its own flag says.
		if (m_useFlag == false)
		{
			return false;
		}
		return ( (Boolean)m_selListUseFlags.get(colName)).booleanValue();
	}

	public Vector getSelList()
	{
		return m_selList;
	}

	public String getFromClauseName()
	{
		String from = "";
		// The schema prefix needs both m_useSchema and a non-empty schema.
		if ( (m_schema != null) &&
		 	 (m_useSchema) &&
		 	 (m_schema.length() > 0) )
		{
			from = m_schema + "." + m_name;
		}
		else
		{
			from = m_name;
		}
		return from;
	}

	public String getSelString()
	{
		// If no select list, return empty.
		if (m_selList == null)
		{
			return "";
		}
		String sel = "";
		if (m_colOrder == null)
		{
			m_colOrder = m_selList;
		}
		int cSize = m_colOrder.size();
		for (int i = 0; i < cSize; i++)
		{
			String colName = (String)m_colOrder.elementAt(i);
			int index = m_selList.indexOf(colName);
			if (index < 0)
			{
				continue;
			}
			boolean colInUse = ( (Boolean)m_selListUseFlags.get(colName)).booleanValue();
			if (colInUse)
			{
				// Return column qualified by schema, if schema got set
				if ( (m_schema != null) &&
					 (m_useSchema) &&
					 (m_schema.length() > 0) )
				{
					// Entries are separated by ", \n" and the last one is cut at its comma. Used
					// columns A and B of table T give "T.A, \nT.B"; with the schema applied they
					// give "S.T.A, \nS.T.B".
					sel += m_schema + "." +
						   (String) m_tblDotList.elementAt(index) + ", \n";
				}
				else
				{
					sel += (String) m_tblDotList.elementAt(index) + ", \n";
				}
			}
		}
		// One last trim of delim.
		int index = sel.lastIndexOf( ',');
		if (index >= 0)
		{
			sel = sel.substring(0, index);
		}
		return sel;
	}

	public String getOrderByClause()
	{
		// If no select list, return empty.
		if (m_selList == null)
		{
			return "";
		}
		String sel = "";
		if (m_colOrder == null)
		{
			m_colOrder = m_selList;
		}
		int cSize = m_colOrder.size();
		for (int i = 0; i < cSize; i++)
		{
			String colName = (String)m_colOrder.elementAt(i);
			int index = m_selList.indexOf(colName);
			if (index < 0)
			{
				continue;
			}
			boolean colInUse = ( (Boolean)m_selListUseFlags.get(colName)).booleanValue();
			if (colInUse)
			{
				// don't use LONGS, etc., in order by clause 
				if (m_colTypes != null)
				{
					// A column whose type is missing or will not parse stays in the clause,
					// because the exception is ignored.
					try
					{
						String type = (String)m_colTypes.elementAt(index);
						int colType = Integer.parseInt(type);
						// Large object and long types are left out of the ordering. Type OTHER is
						// checked by name, in any case, for CLOB and BLOB.
						if ( (colType == Types.BINARY) ||
								 (colType == Types.LONGVARBINARY) ||
								 (colType == Types.LONGVARCHAR) ||
								 (colType == Types.VARBINARY) ||
								 (colType == Types.CLOB) ||
								 (colType == Types.BLOB) )
						{
							continue;
						}
						else if (colType == Types.OTHER &&
								 m_colTypeNames != null)
						{
							String tName = (String)m_colTypeNames.elementAt(index);
							if ( (tName.equalsIgnoreCase("CLOB")) ||
									 (tName.equalsIgnoreCase("BLOB")) )
							{
								continue;
							}
						}
					}
					catch (Exception e)
					{
						;
					}
				}
				// Return column qualified by schema, if schema got set
				if ( (m_schema != null) &&
					 (m_useSchema) &&
					 (m_schema.length() > 0) )
				{
					sel += (m_schema + "." +
							(String) m_tblDotList.elementAt(index) + ", \n");
				}
				else
				{
					sel += ( (String) m_tblDotList.elementAt(index) + ", \n");
				}
			}
		}
		// One last trim of delim.
		int index = sel.lastIndexOf( ',');
		if (index >= 0)
		{
			sel = sel.substring(0, index);
		}
		return sel;
	}

	public String getCatalog()
	{
		return m_catalog;
	}

	/**
	 * Returns the DATA_TYPE of the current metadata row, or VARCHAR if it
	 * is missing or cannot be read.
	 */	
	public short getColumnType(ResultSet rs)
	{
		// VARCHAR is the fallback whenever DATA_TYPE is missing, not a number or cannot be read.
		short rVal;
		try
		{
			String type = getRsetColumn(rs, "DATA_TYPE");
			if (type != null && type.length() > 0)
			{
				try
				{
					int val = Integer.parseInt(type);
					rVal = (short)val;
				}
				catch (NumberFormatException n)
				{
					rVal = Types.VARCHAR;
				}
			}
			else
			{
				rVal = Types.VARCHAR;
			}
		}
		catch (SQLException ex)
		{
			rVal = Types.VARCHAR;
		}
		return rVal;
	}

	/**
	 * Returns the TYPE_NAME of the current metadata row, or "VARCHAR" if it
	 * is missing or cannot be read.
	 */
	public String getColumnTypeName(ResultSet rs)
	{
		try
		{
			String type = getRsetColumn(rs, "TYPE_NAME");
			if (type != null && type.length() > 0)
			{
				return type;
			}
		}
		catch (SQLException ex)
		{
			;
		}
		return "VARCHAR";
	}

	public String[] getPrimaryKeys()
	{
		return null;
	}

	public String getLastExecError()
	{
		return m_lastExecError;
	}

	public String getJoin()
	{
		return m_join;
	}

	protected void setJoin(String join)
	{
		m_join = join;
	}

	public TableInfos getRelated()
	{
		// Base implementation
		TableInfos related = new TableInfos();
		return related;
	}

	/**
	 * Builds "primary=foreign" from the table and column names, qualified
	 * by schema if m_useSchema is set.
	 */
	protected String buildJoin(String pTableSchema, String pTable,
							   String pCol, String fTableSchema,
							   String fTable, String fCol)
	{
		// With schemas this gives "S.P.ID=S2.F.PID"; without them it gives "P.ID=F.PID".
		String join = "";
		if (m_useSchema)
		{
			join = pTableSchema + "." +
				   pTable + "." +
				   pCol + "=" +
				   fTableSchema + "." +
				   fTable + "." +
				   fCol;
		}
		else
		{
			join = pTable + "." +
				   pCol + "=" +
				   fTable + "." +
				   fCol;
		}
		return join;
	}
}
