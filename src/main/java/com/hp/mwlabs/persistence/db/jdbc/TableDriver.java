/*
 * Builds and runs parameterized INSERT, UPDATE and DELETE statements against one table, taking
 * each column's values from DataObjArgs whose metadata (DATA_TYPE, NULLABLE, SQL_Fragment,
 * JoinOperator, ConditionOperator, ParameterIndex) shapes both the SQL text and the binding. A
 * public operation may first select the table through setTable, then lazily gets the inherited
 * connection and builds SQL with a build*SQL method. That method stamps a ParameterIndex onto
 * every arg that became a '?', and executeUpdate then runs. executeUpdate turns each arg's value
 * Vector into a column vector and executes once per row position, binding through bindArgs and
 * setStmtValue, which parses the string value by its JDBC type code. Errors land in the inherited
 * m_lastExecError and go out through the dispatch methods; the public operations catch exceptions
 * and return -1 instead.
 */
package com.hp.mwlabs.persistence.db.jdbc;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.persistence.db.dataobject.DataObjArgs;
import com.hp.mwlabs.persistence.db.dataobject.IDataObjArg;

import java.io.CharArrayReader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

/**
 * Extends TableInfo, from which it inherits the connection, schema, table name, use-schema flag,
 * last-error text and the dispatch methods used throughout.
 */
public class TableDriver extends TableInfo implements Serializable
{
	/**
	 * One logger shared by all instances, taken from the persistenceEngine channel.
	 */
	protected static Logger	m_logger	= LogChannelFactory
			.getChannel("persistenceEngine").getLogger();

	/**
	 * Returned by getColumnArgs; this class never assigns it, so it stays null unless a subclass
	 * fills it, for instance by overriding colMetaDataToDataObjArgs.
	 */
	DataObjArgs				m_columnArgs;

	public TableDriver()
	{
		super();
	}

	/**
	 * Rejects a null or empty table name before delegating and leaves the reason in
	 * m_lastExecError. The metadata hook runs only when initMetaData is true and the superclass
	 * call succeeded.
	 */
	public boolean setTable(String catalog, String schema, String tableName,
			boolean initMetaData)
	{
		boolean stat;

		// Cleared first so an error from an earlier operation does not linger after a successful
		// call.
		m_lastExecError = "";
		if (tableName == null || tableName.length() < 1)
		{
			m_lastExecError = "TableInfo: ";
			m_lastExecError += "setTable: tableName argument is null or empty!!";

			
			return false;
		}

		stat = super.setTable(catalog, schema, tableName, initMetaData);
		if (stat == false)
			return stat;

		
		if (initMetaData == true)
		{
			colMetaDataToDataObjArgs();
		}

		return stat;
	}

	public DataObjArgs getColumnArgs()
	{
		return m_columnArgs;
	}

	/**
	 * Selects the table without loading metadata, so colArgs must already carry DATA_TYPE and
	 * related metadata or binding falls back to VARCHAR; returns -1 when table selection fails.
	 */
	public synchronized int insert( String catalog, String schema,
			String tableName, DataObjArgs colArgs)
	{
		int rowCount = -1;
		boolean status = true;

		status = setTable(catalog, schema, tableName, false);
		if (status == true)
			rowCount = insert(colArgs);

		return rowCount;
	}

	/**
	 * Returns the summed row count from executeUpdate, 0 when no column supplied any values, or -1
	 * if an exception escaped before the count was assigned; the statement is closed in finally on
	 * every path.
	 */
	public synchronized int insert(DataObjArgs colArgs)
	{
		int rowCount = -1;
		m_lastExecError = "";

		PreparedStatement prepStmt = null;

		try
		{
			// The connection is obtained on first use and kept in the shared field for later
			// calls.
			if (m_connection == null)
			{
				m_connection = super.getConnection();
				if (m_connection == null)
					throw new RuntimeException(
							"TableDriver: Unable to get connection");
			}

			// buildInsertSQL must run before executeUpdate because it writes the ParameterIndex
			// metadata that bindArgs reads to position each value.
			String sql = buildInsertSQL(colArgs);
			prepStmt = m_connection.prepareStatement(sql);

			rowCount = executeUpdate(prepStmt, colArgs, null);
			
		}
		catch (SQLException ex)
		{
			String msg = "TableDriver->";
			msg += "insert: SQLException!!";
			// handleSQLException rewrites m_lastExecError with the whole exception chain, and that
			// text is what gets dispatched.
			handleSQLException(ex);
			dispatchError(m_lastExecError);
			
		}
		catch (Exception e)
		{
			String msg = "TableDriver->";
			msg += "insert: Exception!!";
			m_lastExecError = msg + e;
			dispatchException(e);
			
		}
		finally
		{
			closeStatement(prepStmt);
		}
		return rowCount;
	}

	/**
	 * Reads the java.sql.Types code stored as a decimal string in DATA_TYPE, e.g. "4" gives
	 * Types.INTEGER; missing or empty metadata gives VARCHAR, and non-numeric text throws
	 * NumberFormatException.
	 */
	public static int getJavaSQLType(IDataObjArg arg)
	{
		String jTypeStr = arg.getMetaData("DATA_TYPE");
		if (jTypeStr == null || jTypeStr.length() <= 0)
		{
			return Types.VARCHAR;
		}

		return (Integer.parseInt(jTypeStr));
	}

	/**
	 * Same lookup as getJavaSQLType but returns the qualified constant name, e.g.
	 * "java.sql.Types.INTEGER"; a code not listed in getJavaSQLTypeIdName gives an empty string.
	 */
	public static String getJavaSQLTypeName(IDataObjArg arg)
	{
		String jTypeStr = arg.getMetaData("DATA_TYPE");
		if (jTypeStr == null || jTypeStr.length() <= 0)
		{
			return "java.sql.Types.VARCHAR";
		}

		return (getJavaSQLTypeIdName(Integer.parseInt(jTypeStr)));
	}

	/**
	 * Records the full SQLException chain in m_lastExecError and dispatches that text.
	 */
	protected void handleSetStmtException(int index, IDataObjArg arg,
			String val, SQLException ex)
	{
		
		handleSQLException(ex);
		dispatchError(m_lastExecError);
	}

	/**
	 * Dispatches a non-SQL exception only when dispatch is true, which lets setLocalStmtValue keep
	 * the first conversion failure quiet before it retries.
	 */
	protected void handleSetStmtException(int index, IDataObjArg arg,
			String val, Exception e, boolean dispatch)
	{
		if (dispatch == true)
		{
			
			dispatchException(e);
		}
	}

	/**
	 * Tries a typed bind first; on a non-SQL failure such as a parse error it retries with
	 * setString and reports only a failure of that retry. For example, "abc" for an INTEGER column
	 * fails Integer.valueOf and is then bound as a string. Returns false on any SQL error or
	 * failed retry, which stops bindArgs and executeUpdate.
	 */
	public boolean setLocalStmtValue(PreparedStatement prepStmt, int index,
			IDataObjArg arg, String val)
	{
		try
		{
			setStmtValue(prepStmt, index, arg, val);
			
		}
		catch (SQLException ex)
		{
			handleSetStmtException(index, arg, val, ex);
			return false;
		}
		catch (Exception e)
		{
			handleSetStmtException(index, arg, val, e, false);
			try
			{
				setStmtValue(prepStmt, index, arg, val, true);
				
			}
			catch (SQLException ex)
			{
				handleSetStmtException(index, arg, val, ex);
				return false;
			}
			catch (Exception e2)
			{
				handleSetStmtException(index, arg, val, e2, true);
				return false;
			}

		}
		return true;
	}

	/**
	 * Typed bind without the string fallback; parse errors from the wrapper valueOf calls reach
	 * the caller.
	 */
	public static boolean setStmtValue(PreparedStatement prepStmt, int index,
			IDataObjArg arg, String val) throws SQLException, Exception
	{

		return (setStmtValue(prepStmt, index, arg, val, false));
	}

	/**
	 * Has no body, so the debug text built throughout setStmtValue is concatenated and then
	 * discarded.
	 */
	public static void showDebugMessage(String msg)
	{
	}

	/**
	 * When useDefault is true, or the type code has no branch of its own, the value is bound with
	 * setString; otherwise it is parsed for its type and parse errors propagate. Returns true
	 * whenever it returns normally.
	 */
	public static boolean setStmtValue(PreparedStatement prepStmt, int index,
			IDataObjArg arg, String val, boolean useDefault)
			throws SQLException, Exception
	{
		// Missing DATA_TYPE yields VARCHAR, which reaches the final else and uses setString.
		int jSQLTy = getJavaSQLType(arg);

		boolean useSetString = false;

		if (useDefault == false)
		{
			showDebugMessage("TableDriver---->getJavaSQLType returned:"
					+ jSQLTy);
			if (jSQLTy == Types.BIGINT)
			{
				showDebugMessage("Type---->BIGINT: " + Types.BIGINT);
				prepStmt.setLong(index, Long.valueOf(val));
			}
			else if (jSQLTy == Types.BIT)
			{
				showDebugMessage("Type---->BIT: " + Types.BIT);
				// Accepts "true" in any case, or "1" with surrounding spaces; everything else
				// binds false, e.g. " 1 " gives true and "yes" gives false.
				prepStmt.setBoolean(index, Boolean.valueOf(val) || val.trim().equals("1"));
			}
			else if (jSQLTy == Types.DATE)
			{
				showDebugMessage("Type---->DATE: " + Types.DATE);
				// Date.valueOf needs yyyy-[m]m-[d]d; any other form throws
				// IllegalArgumentException, which sends setLocalStmtValue to its string retry.
				prepStmt.setDate(index, Date.valueOf(val));
			}
			else if (jSQLTy == Types.DECIMAL)
			{
				showDebugMessage("Type---->DECIMAL: " + Types.DECIMAL);
				// BigDecimal keeps the decimal text exact rather than passing it through a double.
				prepStmt.setObject(index, new BigDecimal(val), Types.DECIMAL);
			}
			else if (jSQLTy == Types.DOUBLE)
			{
				showDebugMessage("Type---->DOUBLE: " + Types.DOUBLE);
				prepStmt.setDouble(index, Double.valueOf(val));
			}
			else if (jSQLTy == Types.FLOAT)
			{
				showDebugMessage("Type---->FLOAT: " + Types.FLOAT);
				prepStmt.setFloat(index, Float.valueOf(val));
			}
			else if (jSQLTy == Types.INTEGER)
			{
				showDebugMessage("Type---->INTEGER: " + Types.INTEGER);
				prepStmt.setInt(index, Integer.valueOf(val));
			}
			else if (jSQLTy == Types.NUMERIC)
			{
				showDebugMessage("Type---->DATE: " + Types.DATE);
				prepStmt.setObject(index, new BigDecimal(val), Types.NUMERIC);
			}
			else if (jSQLTy == Types.REAL)
			{
				showDebugMessage("Type---->REAL: " + Types.REAL + "Note: Using 'setFloat(index, Float.valueOf(" + val + ").floatValue())'");
				prepStmt.setFloat(index, Float.valueOf(val));
			}
			else if (jSQLTy == Types.SMALLINT)
			{
				showDebugMessage("Type---->SMALLINT: " + Types.SMALLINT);
				prepStmt.setShort(index, Short.valueOf(val));
			}
			else if (jSQLTy == Types.TIME)
			{
				showDebugMessage("Type---->TIME: " + Types.TIME);
				// Time.valueOf needs hh:mm:ss and throws IllegalArgumentException otherwise.
				prepStmt.setTime(index, Time.valueOf(val));
			}
			else if (jSQLTy == Types.TIMESTAMP)
			{
				showDebugMessage("Type---->TIMESTAMP: " + Types.TIMESTAMP);
				// Timestamp.valueOf needs a date and a time; a date-only value fails there and is
				// bound with setDate instead, and if that also fails the exception propagates.
				try
				{
					prepStmt.setTimestamp(index, Timestamp.valueOf(val));
				}
				catch (Exception e)
				{
					showDebugMessage("Exception caught in using TimeStamp.... Trying Date");
					showDebugMessage("Type---->DATE: " + Types.DATE);
					prepStmt.setDate(index, Date.valueOf(val));
				}
			}
			else if (jSQLTy == Types.TINYINT)
			{
				showDebugMessage("Type---->TINYINT: " + Types.TINYINT);
				prepStmt.setByte(index, Byte.valueOf(val));
			}
			else if (jSQLTy == Types.OTHER || jSQLTy == Types.LONGVARBINARY)
			{
				showDebugMessage("Type---->OTHER: Checking ig the type name is CLOB"
						+ Types.OTHER);
				// These two codes are streamed as characters only when TYPE_NAME contains CLOB;
				// otherwise the value falls back to setString.
				String jTypeStr = arg.getMetaData("TYPE_NAME");
				if (jTypeStr == null || jTypeStr.length() <= 0
						|| jTypeStr.indexOf("CLOB") < 0)
				{
					showDebugMessage("Type---->DEFAULT: VARCHAR");
					useSetString = true;
				}
				else
				{
					// The stream length is the character count, so a 5-character value is sent as
					// a 5-character reader.
					int len = val.length();
					char[] cArray = new char[len];
					val.getChars(0, len, cArray, 0);
					prepStmt.setCharacterStream(index, new CharArrayReader(
							cArray), len);
				}
			}
			else
			{
				showDebugMessage("Type---->DEFAULT: VARCHAR");
				useSetString = true;
			}
		}
		else
		{
			useSetString = true;
		}

		if (useSetString == true)
		{
			prepStmt.setString(index, val);
		}
		return true;
	}

	/**
	 * Returns a String value as is, or the first element of a non-empty Vector; a null arg, null
	 * value, empty Vector or any other value type gives null.
	 */
	protected Object getArgValueObj(IDataObjArg arg)
	{
		Object vObj = null;
		if (arg == null)
			return vObj;

		vObj = arg.getValue();
		if (vObj == null)
			return vObj;

		if (vObj instanceof String)
			return vObj;

		if (vObj instanceof Vector)
		{
			Vector vVec = (Vector) vObj;
			if (vVec == null || vVec.size() <= 0)
				return null;
			vObj = vVec.elementAt(0);
		}
		else
		{
			vObj = null;
		}
		return vObj;
	}

	

	/**
	 * The values provided are processed and stored in the colVector.
	 * 
	 * @param colArgs
	 * @param colVector
	 * @return integer representing max number of values in one of the args
	 */
	protected int argsToColVector(DataObjArgs colArgs, Vector colVector)
	{
		// Holds the largest row count seen, which becomes the number of executions in
		// executeUpdate.
		int numValues = 0;
		int colCount = colArgs.size();
		for (int i = 0; i < colCount; i++)
		{
			Vector vVec = null;

			IDataObjArg arg = (IDataObjArg) colArgs.getArg(i);
			String javaType = arg.getJavaClass();
			// Each arg must declare java.util.Vector as its Java class; every failing branch adds
			// a null so colVector stays aligned with colArgs and position c still matches.
			if (javaType.equals("java.util.Vector"))
			{
				Object vObj = arg.getValue();
				if (vObj == null)
				{
					m_lastExecError = "TableDriver: Values Vector is null for insert!! Column: "
							+ arg.getName();
					dispatchError(m_lastExecError);
					// A null entry makes bindArgs bind a null or empty value for this column
					// instead of failing.
					colVector.addElement(null);
				}
				else
				{
					// Can get passed as simple String in case of WHERE clause
					// args
					if (vObj instanceof String)
					{
						vVec = new Vector();
						String val = (String) vObj;
						vVec.addElement(val);
						// A plain String is wrapped as a one-element Vector and counts as one row.
						numValues = vVec.size();
						colVector.addElement(vVec);
					}
					else if (vObj instanceof Vector)
					{
						vVec = (Vector) vObj;
						if (vVec != null)
						{
							// The first column sets the count and later ones can only raise it,
							// e.g. columns with 3, 5 and 2 values give 5.
							if (i == 0)
							{

								numValues = vVec.size();
							}
							else
							{
								int nSize = vVec.size();
								if (nSize > numValues)
								{
									numValues = nSize;
								}
							}

							colVector.addElement(vVec);
						}
					}
					else
					{
						m_lastExecError = "TableDriver: Unsupported data type"
								+ " passed for arg values (Vector expected)!!"
								+ " Column: " + arg.getName();
						dispatchError(m_lastExecError);
						colVector.addElement(null);
					}
				}

			}
			else
			{
				m_lastExecError = "TableDriver: Expected Vector of values for "
						+ "insert!! Column: " + arg.getName();
				dispatchError(m_lastExecError);
				colVector.addElement(null);
			}

		}
		return numValues;
	}

	/**
	 * Binds row valIndex of every column at the position named by that arg's ParameterIndex
	 * metadata, not by its list position. An arg with a non-null vector but no ParameterIndex,
	 * such as one written as an SQL fragment, is not bound.
	 */
	protected boolean bindArgs(PreparedStatement prepStmt, DataObjArgs colArgs,
			Vector colVector, int valIndex) throws SQLException, Exception
	{
		IDataObjArg arg;
		Vector cVec;
		int colCount = colArgs.size();
		for (int c = 0; c < colCount; c++)
		{
			// Used only for a column whose value vector is null, where the list position stands in
			// for a parameter position.
			int index = c + 1;
			cVec = (Vector) colVector.elementAt(c);

			arg = colArgs.getArg(c);
			if (cVec != null)
			{

				String pIndexStr = arg.getMetaData("ParameterIndex");
				
				if (pIndexStr != null && pIndexStr.length() > 0)
				{
					index = Integer.parseInt(pIndexStr);

					// Each element must be a String; any other element type fails this cast.
					String val = (String) cVec.elementAt(valIndex);
					
					// A null or empty value binds "" if Empty_String is True; otherwise a typed
					// SQL NULL if Null Value is True and DATA_TYPE is present; otherwise
					// setNullValue decides from NULLABLE.
					if (val != null && val.length() > 0)
					{
						// A false return aborts the whole row loop in executeUpdate.
						if (setLocalStmtValue(prepStmt, index, arg, val) == false)
							return false;
					}
					else
					{

						String op = arg.getMetaData("Empty_String");
						if (op != null && op.equalsIgnoreCase("True"))
						{
							prepStmt.setString(index, "");
						}
						else
						{

							op = arg.getMetaData("Null Value");
							if (op != null && op.equalsIgnoreCase("True"))
							{
								
								String jTypeStr = arg.getMetaData("DATA_TYPE");
								if (jTypeStr != null && jTypeStr.length() > 0)
								{
									prepStmt.setNull(index, Integer
											.parseInt(jTypeStr));
								}
								else
								{
									setNullValue(prepStmt, index, arg);
								}
							}
							else
							{
								setNullValue(prepStmt, index, arg);
							}
						}

					}
				}
			}
			else
			{
				// The col vector couldn't be setup. Most likely due to invalid
				// input args.
				// So need to create null params so that we don't cause a
				// runtime exception
				setNullValue(prepStmt, index, arg);
			}

		}
		return true;
	}

	
	/**
	 * Executes the prepared statement once per row position, binding column values and then where
	 * values, and sums the reported counts. Returns 0 without executing when no column has values.
	 * SQL and other exceptions are dispatched and rethrown, so the calling operation's catch also
	 * runs.
	 */
	protected int executeUpdate(PreparedStatement prepStmt,
			DataObjArgs colArgs, DataObjArgs whereClauseArgs)
			throws SQLException, Exception
	{
		int rowCount = 0;

		// Zero counts are treated as errors unless the RowCountZeroAsError system property is set
		// to anything other than true; an unset property counts as true.
		boolean rZeroError = true;
		String rZeroProp = System.getProperty("UBS.JDBC.RowCountZeroAsError");
		if (rZeroProp != null && rZeroProp.equalsIgnoreCase("true") != true)
			rZeroError = false;

		int colCount = colArgs.size();
		Vector colVector = new Vector(colCount);
		int numValues = argsToColVector(colArgs, colVector);
		if (numValues <= 0)
			return rowCount;

		int wNumValues = 0;
		Vector wColVector = null;
		if (whereClauseArgs != null)
		{
			int wColCount = whereClauseArgs.size();
			wColVector = new Vector(wColCount);
			wNumValues = argsToColVector(whereClauseArgs, wColVector);
			// Where values must match the column row count; a mismatch is only reported, and the
			// loop still runs numValues times.
			if (wColCount > 0 && wNumValues != numValues)
			{
				m_lastExecError = "TableDriver: Invalid number of values in"
						+ " where clause parameter args!!";
				dispatchError(m_lastExecError);
			}
		}
		
		// Each element of vector contain vectors now
		for (int v = 0; v < numValues; v++)
		{
			// Column values are bound before where values; the build methods number WHERE
			// parameters after the SET ones, e.g. two SET parameters put the first WHERE value at
			// position 3.
			if (bindArgs(prepStmt, colArgs, colVector, v) == false)
				return rowCount;

			if (whereClauseArgs != null)
			{
				if (bindArgs(prepStmt, whereClauseArgs, wColVector, v) == false)
					return rowCount;
			}
			try
			{
				// For a zero or negative count, getUpdateCount is queried again and that second
				// value is the one added.
				int result = prepStmt.executeUpdate();
				if (result <= 0 && rZeroError == true)
				{
					result = prepStmt.getUpdateCount();
					if (result <= 0 && rZeroError == true)
					{
						m_lastExecError = "TableDriver: PreparedStatement.executeUpdate returned a row count of '"
								+ result;
						m_lastExecError += "' while processing index '" + v;
						m_lastExecError += "' of '" + numValues + "'!!";
						dispatchError(m_lastExecError);
					}
				}
				rowCount += result;
			}
			catch (SQLException ex)
			{
				// After dispatching, the rethrow carries control to the public operation's catch,
				// which reformats m_lastExecError.
				dispatchSQLException(ex);
				throw ex;
			}
			catch (Exception e)
			{
				m_lastExecError = "TableDriver: Exception in "
						+ "PreparedStatement.executeUpdate" + "\n";
				m_lastExecError += "while processing index '" + v;
				m_lastExecError += "' of '" + numValues + "'!!";
				dispatchError(m_lastExecError);
				throw e;
			}
		}
		return rowCount;
	}

	/**
	 * NULLABLE of YES or 1 binds a typed NULL, or "" when DATA_TYPE is missing. Any other
	 * non-empty NULLABLE only reports an error and binds nothing. Without NULLABLE metadata the
	 * NullValueString system property, or "" when unset, is bound with setString.
	 */
	protected void setNullValue(PreparedStatement prepStmt, int index,
			IDataObjArg arg) throws SQLException
	{
		if (arg == null || prepStmt == null)
			return;
		String isNullable = arg.getMetaData("NULLABLE");
		if (isNullable != null && isNullable.length() > 0)
		{
			if (isNullable.equalsIgnoreCase("YES")
					|| isNullable.equalsIgnoreCase("1"))
			{
				String javaSqlTy = arg.getMetaData("DATA_TYPE");
				if (javaSqlTy != null && javaSqlTy.length() > 0)
				{
					prepStmt.setNull(index, Integer.parseInt(javaSqlTy));
				}
				else
				{
					prepStmt.setString(index, "");
				}
			}
			else
			{
				m_lastExecError = "Value for not nullable column "
						+ arg.getName() + " is null or 0 length\n";
				dispatchError(m_lastExecError);
			}
		}
		else
		{
			String nullStr = System.getProperty("UBS.JDBC.NullValueString");
			if (nullStr != null && nullStr.length() > 0)
				prepStmt.setString(index, nullStr);
			else
				prepStmt.setString(index, "");
		}
	}

	/**
	 * Replaces any earlier m_lastExecError with the code, SQL state and message of the first
	 * exception, then appends the same for each chained one.
	 */
	protected void handleSQLException(SQLException ex)
	{
		if (ex == null)
			return;

		SQLException sqlEx = ex;
		m_lastExecError = "SQLException(s) thrown!!";
		m_lastExecError += "\nError Code:" + sqlEx.getErrorCode();
		m_lastExecError += "\nSQL State :" + sqlEx.getSQLState();
		m_lastExecError += "\nMessage   :" + sqlEx.getMessage() + "\n";

		// Follows getNextException until it returns null, so every chained exception is recorded.
		do
		{
			sqlEx = sqlEx.getNextException();
			if (sqlEx != null)
			{
				m_lastExecError += "\nError Code:" + sqlEx.getErrorCode();
				m_lastExecError += "\nSQL State :" + sqlEx.getSQLState();
				m_lastExecError += "\nMessage   :" + sqlEx.getMessage() + "\n";
			}
		} while (sqlEx != null);
	}

	/*
	 * Public methods to update data from table
	 */

	public synchronized int update(String catalog, String schema,
			String tableName, DataObjArgs colArgs,
			DataObjArgs whereClauseArgs)
	{
		// The table is selected without loading metadata; -1 means selection failed or the update
		// threw.
		int rowCount = -1;
		boolean status = true;

		status = setTable(catalog, schema, tableName, false);
		if (status == true)
			rowCount = update(colArgs, whereClauseArgs);
		return rowCount;
	}

	/**
	 * Returns the summed row count, 0 when no values were supplied, or -1 when an exception
	 * escaped; the statement is closed in finally.
	 */
	public synchronized int update(DataObjArgs colArgs, DataObjArgs whereClauseArgs)
	{
		int rowCount = -1;
		PreparedStatement prepStmt = null;

		try
		{
			if (m_connection == null)
			{
				m_connection = super.getConnection();
				if (m_connection == null)
					throw new RuntimeException(
							"TableDriver: Unable to get connection");
			}

			String sql = "";
			// Without where args, the WHERE columns come from colArgs entries flagged WHERE
			// Clause?; with them, colArgs gives only SET columns and whereClauseArgs gives the
			// conditions.
			if (whereClauseArgs == null)
			{
				sql = buildUpdateSQLOld(colArgs);
			}
			else
			{
				sql = buildUpdateSQL(colArgs, whereClauseArgs);
			}

			prepStmt = m_connection.prepareStatement(sql);

			rowCount = executeUpdate(prepStmt, colArgs, whereClauseArgs);
		}
		catch (SQLException ex)
		{
			String msg = "TableDriver->";
			msg += "update: SQLException!!";
			handleSQLException(ex);
			dispatchError(m_lastExecError);
		}
		catch (Exception e)
		{
			String msg = "TableDriver->";
			msg += "update: Exception!!";
			m_lastExecError = msg + e;
			dispatchError(m_lastExecError);
		}
		finally
		{
			closeStatement(prepStmt);
		}
		return rowCount;
	}

	/*
	 * Public methods to delete data from the table
	 */

	public synchronized int delete( String catalog, String schema,
			String tableName, DataObjArgs colArgs)
	{
		int rowCount = -1;
		boolean status = true;

		status = setTable(catalog, schema, tableName, false);
		if (status == true)
			rowCount = delete(colArgs);
		return rowCount;
	}

	/**
	 * Every arg in colArgs becomes a WHERE condition, and their value Vectors give one DELETE
	 * execution per row position.
	 */
	public synchronized int delete(DataObjArgs colArgs)
	{
		int rowCount = -1;

		PreparedStatement prepStmt = null;

		try
		{
			if (m_connection == null)
			{
				m_connection = super.getConnection();
				if (m_connection == null)
					throw new RuntimeException(
							"TableDriver: Unable to get connection");
			}

			// buildDeleteSQL must run first because it writes the ParameterIndex values that
			// binding relies on.
			String sql = buildDeleteSQL(colArgs);
			prepStmt = m_connection.prepareStatement(sql);

			rowCount = executeUpdate(prepStmt, colArgs, null);
		}
		catch (SQLException ex)
		{
			String msg = "TableDriver->";
			msg += "delete: SQLException!!";
			handleSQLException(ex);
			dispatchError(m_lastExecError);
		}
		catch (Exception e)
		{
			String msg = "TableDriver->";
			msg += "delete: Exception!!";
			m_lastExecError = msg + e;
			dispatchError(m_lastExecError);
		}
		finally
		{
			closeStatement(prepStmt);
		}
		return rowCount;
	}

	/**
	 * Empty hook called by setTable when metadata loading is requested; being public and
	 * non-final, a subclass can override it to fill m_columnArgs.
	 */
	public void colMetaDataToDataObjArgs()
	{
	}

	/*
	 * Get an appropriate SQL fragment value to be set in columns of the SQL statement. 
	 * This may be a SQL function, or other value.
	 */

	@SuppressWarnings("unused")
	protected String getSQLFrag(IDataObjArg arg)
	{
		// The fragment text comes from the arg's value, a String or the first element of its
		// Vector, not from the SQL_Fragment metadata, which only marks the arg as a fragment; any
		// other value gives an empty fragment.
		Object val = getArgValueObj(arg);

		if (val == null || val instanceof String == false)
			return "";

		return (String) val;
	}

	/**
	 * Example: args A, B (a fragment whose value is CURRENT_TIMESTAMP) and C give INSERT INTO T (
	 * A, B, C ) VALUES ( ?,CURRENT_TIMESTAMP, ? ), with ParameterIndex 1 on A and 2 on C.
	 */
	protected String buildInsertSQL(DataObjArgs args)
	{
		IDataObjArg arg;
		int paramIndex = 0;

		String sql = "INSERT INTO ";
		// The schema prefix is added only when schema use is enabled and the schema name is
		// non-empty.
		if (m_schema != null && m_useSchema == true && m_schema.length() > 0)
		{
			sql += m_schema + ".";
		}
		sql += m_name + " ( ";
		String values = " ) VALUES ( ";
		int aCount = args.size();
		for (int i = 0; i < aCount; i++)
		{
			arg = (IDataObjArg) args.getArg(i);
			String sqlFrag = arg.getMetaData("SQL_Fragment");
			if (sqlFrag == null || sqlFrag.length() <= 0)
			{
				arg.setMetaData("ParameterIndex", Integer
						.toString(paramIndex + 1));
				paramIndex++;
				values += " ?,";
			}
			else
			{
				values += getSQLFrag(arg) + ",";
			}
			sql += arg.getName() + ", ";
		}

		// Cuts the separator left after the last column name, and below the one left after the
		// last value.
		int index = sql.lastIndexOf(',');
		if (index > 0)
		{
			sql = sql.substring(0, index);
		}

		index = values.lastIndexOf(',');
		if (index > 0)
		{
			values = values.substring(0, index);
		}

		sql += values + " )";

		return sql;
	}

	/**
	 * SET parameters are numbered first and WHERE parameters continue the same count, the order in
	 * which executeUpdate binds them.
	 */
	protected String buildUpdateSQL(DataObjArgs args, DataObjArgs whereClauseArgs)
	{
		IDataObjArg arg;
		String where = " WHERE ";
		int paramIndex = 0;

		String sql = "UPDATE ";
		if (m_schema != null && m_useSchema == true && m_schema.length() > 0)
		{
			sql += m_schema + ".";
		}
		sql += m_name + " SET ";
		int aCount = args.size();
		for (int i = 0; i < aCount; i++)
		{
			arg = (IDataObjArg) args.getArg(i);

			String sqlFrag = arg.getMetaData("SQL_Fragment");
			if (sqlFrag != null && sqlFrag.length() > 0)
			{
				// SQL Functions etc.
				sql += arg.getName() + " =" + getSQLFrag(arg) + ", ";
			}
			else
			{
				arg.setMetaData("ParameterIndex", Integer
						.toString(paramIndex + 1));
				paramIndex++;

				sql += arg.getName() + " = ?, ";
			}
		}

		int index = sql.lastIndexOf(',');
		if (index > 0)
		{
			sql = sql.substring(0, index);
		}

		where = " WHERE ";
		String aName;
		// A where-arg name starting with this prefix has it stripped, so the prefix followed by ID
		// appears as ID in the WHERE text.
		String prefix = "ubsWhereArg_";
		if (whereClauseArgs != null)
		{
			int aCount1 = whereClauseArgs.size();
			for (int i = 0; i < aCount1; i++)
			{
				arg = (IDataObjArg) whereClauseArgs.getArg(i);
				// Only args flagged WHERE Clause? = True join the clause; the others are skipped
				// and get no ParameterIndex.
				String op = arg.getMetaData("WHERE Clause?");
				if (op != null && op.equalsIgnoreCase("True"))
				{
					aName = arg.getName();
					if (aName.startsWith(prefix) == true)
					{
						aName = aName.substring(prefix.length(), 
								aName.length());
					}
					where += aName;
					op = arg.getMetaData("JoinOperator");
					if (op == null || op.length() < 1)
					{
						op = "=";
					}

					String sqlFrag = arg.getMetaData("SQL_Fragment");
					if (sqlFrag != null && sqlFrag.length() > 0)
					{
						//SQL Functions etc.
						where += " " + op + " " + getSQLFrag(arg);
					}
					else
					{
						where += " " + op + " ?";
						arg.setMetaData("ParameterIndex", Integer
								.toString(paramIndex + 1));
						paramIndex++;
					}
					// Each condition is followed by its ConditionOperator, or AND by default; the
					// trailing one is removed after the loop.
					op = arg.getMetaData("ConditionOperator");
					if (op != null && op.length() > 0)
					{ // compound where clause
						where += " " + op + " ";
					}
					else
					{
						where += " AND ";
					}
				}
			}
			// Remove last unnecessary condition operator (like an OR / AND)
			if (aCount1 == 0)
			{
				where = " WHERE 1=1";
			}
			else
			{
				// The trailing operator is found from the last where arg's ConditionOperator, e.g.
				// with the default AND, " WHERE A = ? AND B = ? AND " becomes " WHERE A = ? AND B
				// = ?".
				String lop = ((IDataObjArg) whereClauseArgs.getArg(whereClauseArgs
						.size() - 1)).getMetaData("ConditionOperator");
				if (lop == null || lop.length() < 1)
				{
					lop = " AND ";
				}
				index = where.lastIndexOf(lop);
				if (index > 0)
				{
					where = where.substring(0, index);
				}
			}

			sql += " " + where;
			return sql;
		}
		// With null whereClauseArgs the statement has no WHERE clause and applies to every row.
		return sql;
	}

	/**
	 * This version assumes that the where clause arguments is included in the
	 * set of args, and does not have a corresponding UBS_WHERE_ARG that holds
	 * the where clause parameter.
	 * 
	 * @param args
	 * @return the UPDATE statement
	 */
	protected String buildUpdateSQLOld(DataObjArgs args)
	{
		IDataObjArg arg;
		String where = " WHERE ";
		int paramIndex = 0;

		String sql = "UPDATE ";
		if (m_schema != null && m_useSchema == true && m_schema.length() > 0)
		{
			sql += m_schema + ".";
		}
		sql += m_name + " SET ";
		int aCount = args.size();
		for (int i = 0; i < aCount; i++)
		{
			arg = (IDataObjArg) args.getArg(i);
			// Flagged args become WHERE conditions, and the rest become SET columns that take the
			// first parameter numbers.
			String op = arg.getMetaData("WHERE Clause?");
			if (op != null && op.equalsIgnoreCase("True"))
			{
				where += arg.getName();
				op = arg.getMetaData("JoinOperator");
				if (op == null || op.length() < 1)
				{
					op = "=";
				}
				where += " " + op + " " + "?";
				op = arg.getMetaData("ConditionOperator");
				if (op != null && op.length() > 0)
				{ // compound where clause
					where += " " + op + " ";
				}
				else
				{
					where += " AND ";
				}
			}
			else
			{
				arg.setMetaData("ParameterIndex", Integer
						.toString(paramIndex + 1));
				paramIndex++;
				sql += arg.getName() + " = ?, ";
			}
		}
		int index = sql.lastIndexOf(',');
		if (index > 0)
		{
			sql = sql.substring(0, index);
		}

		// The trailing operator is located using the last arg's ConditionOperator, defaulting to
		// AND.
		String lop = ((IDataObjArg) args.getArg(args.size() - 1)).getMetaData("ConditionOperator");
		if (lop == null || lop.length() < 1)
		{
			lop = " AND ";
		}
		index = where.lastIndexOf(lop);
		if (index > 0)
		{
			where = where.substring(0, index);
		}

		// A second pass numbers WHERE parameters after all SET ones, wherever flagged args sit in
		// the list; e.g. ID (flagged), NAME, AGE give NAME 1, AGE 2, ID 3.
		int aCount1 = args.size();
		for (int i = 0; i < aCount1; i++)
		{
			arg = (IDataObjArg) args.getArg(i);
			String op = arg.getMetaData("WHERE Clause?");
			if (op != null && op.equalsIgnoreCase("True"))
			{
				arg.setMetaData("ParameterIndex", Integer
						.toString(paramIndex + 1));
				paramIndex++;
			}
		}

		sql += " " + where;
		return sql;
	}

	/**
	 * Every arg is a condition, and an operator is appended only between conditions, so nothing
	 * needs trimming afterwards.
	 */
	protected String buildDeleteSQL(DataObjArgs args)
	{

		IDataObjArg arg;
		String where = " WHERE ";
		String op;
		int aCount = args.size();
		int paramIndex = 0;

		String sql = "DELETE FROM ";
		if (m_schema != null && m_useSchema == true && m_schema.length() > 0)
		{
			sql += m_schema + ".";
		}
		sql += m_name;
		for (int i = 0; i < aCount; i++)
		{
			arg = (IDataObjArg) args.getArg(i);

			where += arg.getName();

			op = arg.getMetaData("JoinOperator");
			if (op == null || op.length() < 1)
			{
				op = "=";
			}

			// SQL Functions etc.
			String sqlFrag = arg.getMetaData("SQL_Fragment");
			if (sqlFrag != null && sqlFrag.length() > 0)
			{
				where += " " + op + " " + getSQLFrag(arg);
			}
			else
			{
				where += " " + op + " ?";
				arg.setMetaData("ParameterIndex", Integer
						.toString(paramIndex + 1));
				paramIndex++;
			}

			if (i < aCount - 1)
			{

				op = arg.getMetaData("ConditionOperator");
				if (op != null && op.length() > 0)
				{
					where += " " + op + " ";
				}
				else
				{
					where += " AND ";
				}
			}
		}

		// With no args the clause becomes WHERE 1=1, which deletes every row.
		if (aCount == 0)
		{
			where = " WHERE 1=1";
		}

		sql += where;
		return sql;
	}

	/**
	 * Maps the listed java.sql.Types codes to their qualified constant names; any other code gives
	 * an empty string.
	 */
	public static String getJavaSQLTypeIdName(int typeid)
	{
		if (typeid == Types.BIT)
			return "java.sql.Types.BIT";
		if (typeid == Types.TINYINT)
			return "java.sql.Types.TINYINT";
		if (typeid == Types.SMALLINT)
			return "java.sql.Types.SMALLINT";
		if (typeid == Types.INTEGER)
			return "java.sql.Types.INTEGER";
		if (typeid == Types.BIGINT)
			return "java.sql.Types.BIGINT";
		if (typeid == Types.FLOAT)
			return "java.sql.Types.FLOAT";
		if (typeid == Types.REAL)
			return "java.sql.Types.REAL";
		if (typeid == Types.DOUBLE)
			return "java.sql.Types.DOUBLE";
		if (typeid == Types.NUMERIC)
			return "java.sql.Types.NUMERIC";
		if (typeid == Types.DECIMAL)
			return "java.sql.Types.DECIMAL";
		if (typeid == Types.CHAR)
			return "java.sql.Types.CHAR";
		if (typeid == Types.VARCHAR)
			return "java.sql.Types.VARCHAR";
		if (typeid == Types.LONGVARCHAR)
			return "java.sql.Types.LONGVARCHAR";
		if (typeid == Types.DATE)
			return "java.sql.Types.DATE";
		if (typeid == Types.TIME)
			return "java.sql.Types.TIME";
		if (typeid == Types.TIMESTAMP)
			return "java.sql.Types.TIMESTAMP";
		if (typeid == Types.BINARY)
			return "java.sql.Types.BINARY";
		if (typeid == Types.VARBINARY)
			return "java.sql.Types.VARBINARY";
		if (typeid == Types.LONGVARBINARY)
			return "java.sql.Types.LONGVARBINARY";
		if (typeid == Types.NULL)
			return "java.sql.Types.NULL";
		if (typeid == Types.OTHER)
			return "java.sql.Types.OTHER";

		return "";
	}
	
	/**
	 * Swallows close failures so a failure in the finally block cannot replace the operation's
	 * result.
	 */
	private void closeStatement(PreparedStatement prepStmt) {
		try
		{
			if (prepStmt != null)
				prepStmt.close();
		}
		catch (SQLException ex)
		{
			// ignored
		}
	}

}
