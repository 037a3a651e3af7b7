package com.hp.mwlabs.persistence.db.jdbc;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/////////////////////////////////////////////////////////////////////////////////////////

public class DefaultJDBCAccess implements IJDBCAccess {

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // D A T A
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    protected static Logger m_logger = LogChannelFactory.getChannel("persistenceEngine").getLogger();

    public static final String DSN_DIR = "DSNDir";

    private static String CONNECTION_CLASS = "com.hp.mwlabs.persistence.db.jdbc.ConnectionWrapper";
    private static String JDBCMETA_CLASS = "com.hp.mwlabs.persistence.db.jdbc.JDBCMetaXML";

    protected String m_dataSource;

    protected String m_user;

    protected String m_password;

    protected Hashtable m_dsnMetaList;

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // C O N S T R U C T O R S
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Class construtor
     *
     */
    public DefaultJDBCAccess() {
        // The default constructor stores empty strings rather than nulls, so getConnection() with
        // no datasource set returns null instead of attempting a lookup.
        m_dataSource = "";
        m_user = "";
        m_password = "";
    }

    /**
     * Class construtor with args
     *
     * @param  datasource  The name of the datasource
     *
     */
    public DefaultJDBCAccess(String datasource) {
        // This constructor leaves user and password null, and getConnection() then passes those
        // nulls to the DataSource.
        m_dataSource = datasource;
    }


    /**
     * Class construtor with args
     *
     * @param  datasource  The name of the datasource
     * @param  user        The name of the user for this datasource
     * @param  password    The password of the user for this datasource
     *
     */
    public DefaultJDBCAccess(String datasource, String user, String password) {
        m_dataSource = datasource;
        m_user = user;
        m_password = password;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // I N T E R F A C E    M E T H O D S
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets the datasource name used for open connection
     *
     * @param   dsn A datasource name
     *
     */
    public void setDataSource (String dsn) {
        m_dataSource = dsn;
    }

    /**
     * gets the datasource name used for open connection
     *
     * @return   A datasource name
     *
     */
    public String getDataSource () {
        return m_dataSource;
    }

    /**
     * Sets the user to be used for open connection
     *
     * @param   user A user name
     *
     */
    public void setUsername (String user) {
        m_user = user;
    }

    /**
     * Gets the user to be used for open connection
     *
     * @return   A user name
     *
     */
    public String getUsername () {
        return m_user;
    }

    /**
     * Sets the password to be used for open connection
     *
     * @param   passwd A password
     *
     */
    public void setPassword (String passwd) {
        m_password = passwd;
    }

    /**
     * Gets the password to be used for open connection
     *
     * @return   A password
     *
     */
    public String getPassword () {
        return m_password;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // S T A T I C    C O N N E C T I O N    M E T H O D S
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Opens a jdbc conn with given user
     *
     * @param  username The user name
     * @param  password The user Password
     *
     * @return  A Connection object
     *
     */
    public Connection getConnection (String username, String password)
    throws NamingException, SQLException {
        Connection conn = null;

        // A null or empty datasource name yields a null connection rather than an exception, so
        // callers must check the result for null.
        if (m_dataSource == null || m_dataSource.length () < 1) {
            return null;
        }

        DataSource ds = null;
        // The name is resolved under the component environment. For example, datasource
        // "jdbc/orders" is looked up as "java:comp/env/jdbc/orders".
        String dsname = new StringBuffer()
                .append("java:comp/env/")
                .append(m_dataSource).toString();
        // A new naming context is created on every call, and a failed lookup propagates as
        // NamingException.
        InitialContext ctx = new InitialContext();

        try {
            ds = (DataSource) ctx.lookup(dsname);
        } finally {
            ctx.close();
        }
        conn = ds.getConnection (username, password);

        // Credentials are stored only after the connection succeeds, so a failed login keeps the
        // previous values. The no-argument overload reuses whatever is stored here.
        m_user = username;
        m_password = password;

        return conn;
    }

    /**
     * Opens a jdbc connection
     *
     * @param  driver   Driver to be used
     * @param  url      JDBC URL of the DB
     * @param  user     Name of the user
     * @param  password User's password
     *
     * @return new connection object
     */
    public static Connection getConnection (
        String driver, String url, String user, String password)
    throws ClassNotFoundException, SQLException {
        // Loading the driver class lets it register itself with DriverManager before the URL is
        // resolved. A missing driver surfaces as ClassNotFoundException.
        Class.forName(driver);
        return DriverManager.getConnection(url, user, password);
    }

    /**
     * Gets a named column from a db result set
     *
     * @param  rset ResultSet
     * @param  colName name of the column to get
     *
     * @return  the string representing the column value
     *
     * @exception SQLException On database access error
     */
    public static String getRsetColumn (
        ResultSet rset,
        String colName)
    throws SQLException {
        // The column name is upper-cased before the lookup, so "name" is read as "NAME". An SQL
        // NULL comes back as "", never null.
        String cVal = rset.getString(colName.toUpperCase());
        if (cVal == null) {
            cVal = "";
        }
        return cVal;
    }

    /**
     * Gets a named column from a db result set
     *
     * @param  rset ResultSet
     * @param  colName name of the column to get
     *
     * @return  the URLEncoded String representing the column value
     *
     * @exception SQLException On database access error
     */
    public static String getEncodedRsetColumn (
        ResultSet rset,
        String colName)
    throws SQLException {
        // The value passed in is never null because getRsetColumn maps NULL to "". The
        // single-argument encode uses the platform default encoding.
        return URLEncoder.encode(
            getRsetColumn(rset, colName));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // E R R O R    H A N D L E R S
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Handle an error message
     *
     * @param message The error msg
     */
    public void dispatchError(String message) {
        // A null message is ignored; any other message always ends in a RuntimeException.
        if (message == null) {
            return;
        }

        throw new RuntimeException(message);
    }

    /**
     * Handle an Exception
     *
     * @param e the Exception to be handled
     */
    public void dispatchException(Exception e) {

        if (e == null) {
            return;
        }

        // Only the message is carried over; the original exception is not attached as the cause.
        throw new RuntimeException(e.getMessage());
    }

    /**
     * Handle an SQLException
     *
     * @param ex the SQLException
     */
    public void dispatchSQLException(SQLException ex) {

        if (ex == null) {
            return;
        }

        StringBuffer errStr = new StringBuffer();
        // Walks the getNextException chain and writes one line per exception, in the form
        // "Message: <msg>State:<state>Code:<code>". The labels have no separators between them.
        for ( ; ex != null; ex = ex.getNextException()) {
            errStr.append(
                new StringBuffer()
                .append("Message: ")
                .append(ex.getMessage())
                .append("State:")
                .append(ex.getSQLState())
                .append("Code:")
                .append(ex.getErrorCode())
                .append("\n")
                .toString());
        }
        throw new RuntimeException(errStr.toString());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // M E T H O D S
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Opens a jdbc conn with default user and pwd
     *
     * @return  A Connection object
     *
     */
    public Connection getConnection ()
    throws NamingException, SQLException {
        // Uses the stored credentials, which are "" after the default constructor and null after
        // the one-argument constructor.
        return getConnection(m_user, m_password);
    }

}
