/*
 * Looks up a data source once in JNDI when the connector is built; every later connection request
 * goes straight to that data source.
 */
package com.pelmerio.jdbc.connector;

import com.pelmerio.commons.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Takes its connections from the javax.sql.DataSource bound in JNDI, which the container owns.
 */
public class JndiConnector extends JdbcConnector {

	private DataSource dataSource;

	public JndiConnector(int transactionMode, String jndiPath) throws SQLException {
		super(transactionMode);
		try {
			// Any lookup failure is rethrown as an SQLException naming the path, including a bound
			// object that fails the cast.
			dataSource = (DataSource)new InitialContext().lookup(jndiPath);
		} catch(Exception ex) {
			throw new SQLException(StringUtil.format("Cannot find the JNDI data source {0}", jndiPath), ex);
		}
	}

	@Override
	protected Connection createConnection() throws SQLException {
		return dataSource.getConnection();
	}
}
