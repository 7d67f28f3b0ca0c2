package com.pelmerio.jdbc.connector;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out JDBC connections with the configured transaction isolation.
 */
public abstract class JdbcConnector {

	private int transactionMode;

	protected JdbcConnector(int transactionMode) {
		this.transactionMode = transactionMode;
	}

	/**
	 * Returns an open connection, with the isolation of the transaction mode set unless that mode is
	 * TRANSACTION_NONE, which the drivers refuse.
	 */
	public Connection getConnection() throws SQLException {
		Connection c = createConnection();
		if(transactionMode!=Connection.TRANSACTION_NONE) {
			c.setTransactionIsolation(transactionMode);
		}
		return c;
	}

	protected abstract Connection createConnection() throws SQLException;

	/**
	 * Releases what the connector holds; a connector that holds nothing has nothing to do.
	 */
	public void close() {
	}
}
