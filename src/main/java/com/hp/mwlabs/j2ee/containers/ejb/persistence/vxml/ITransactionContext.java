package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

import java.sql.Connection;
import java.sql.SQLException;

/*
	VXML currently handles transactions by using or creating a
	connection object and storing it in the transaction 
	context.  This decouples transactions and allows them to 
	be nested.

	A subclass, for example for EJB will tie the connection to JTA
	For other scenarios, including non-transactional, we'll use the
	ITransactionContext implementation.
*/
public interface ITransactionContext
{
	/**
	 * The data-source form supplies a connection by name. The no-argument form returns the
	 * connection held by the context.
	 */
	public Connection getConnection(String datasource) throws SQLException;
	public void setConnection(Connection conn);
	public Connection getConnection();
	public void begin() throws SQLException;
	public void commit() throws SQLException;
	public void rollback() throws SQLException;
	public boolean inTransaction() throws SQLException;
}
