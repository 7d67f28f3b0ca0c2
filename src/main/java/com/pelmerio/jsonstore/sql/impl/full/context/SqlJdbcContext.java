package com.pelmerio.jsonstore.sql.impl.full.context;

import com.pelmerio.jdbc.connector.JdbcConnector;
import com.pelmerio.jsonstore.sql.impl.full.SqlContext;
import com.pelmerio.sql.drivers.DBDriver;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A context whose connections come from a JDBC connector.
 */
public class SqlJdbcContext extends SqlContext {

	private JdbcConnector connector;

	protected SqlJdbcContext(DBDriver dbDriver, JdbcConnector connector, String schema) {
		super(dbDriver, schema);
		this.connector = connector;
	}

	public static SqlJdbcContext create(DBDriver dbDriver, JdbcConnector connector, String schema) {
		return new SqlJdbcContext(dbDriver, connector, schema);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return connector.getConnection();
	}

	/**
	 * Closes the connector, and so the pool it uses.
	 */
	@Override
	public void close() {
		connector.close();
	}
}
