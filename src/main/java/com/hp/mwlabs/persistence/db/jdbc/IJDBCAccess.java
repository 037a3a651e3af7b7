package com.hp.mwlabs.persistence.db.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

///////////////////////////////////////////////////////////////////////////////////////////////////
//
// I N T E R F A C E S   
//
///////////////////////////////////////////////////////////////////////////////////////////////////

public interface IJDBCAccess {
    /**
     * Sets the datasource name used for open connection
     *
     * @param   dsn A datasource name
     *
     */
    public void setDataSource (String dsn);

    /**
     * gets the datasource name used for open connection
     *
     * @return   A datasource name
     *
     */
    public String getDataSource ();

    /**
     * Sets the user to be used for open connection
     *
     * @param   user A user name
     *
     */
    public void setUsername (String user);

    /**
     * Gets the user to be used for open connection
     *
     * @return   A user name
     *
     */
    public String getUsername ();

    /**
     * Sets the password to be used for open connection
     *
     * @param   passwd A password
     *
     */
    public void setPassword (String passwd);

    /**
     * Gets the password to be used for open connection
     *
     * @return   A password
     *
     */
    public String getPassword ();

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
    throws NamingException, SQLException;

    /**
     * Opens a jdbc conn with default user and pwd
     *
     * @return  A Connection object
     *
     */
    public Connection getConnection ()
    throws NamingException, SQLException;

}
