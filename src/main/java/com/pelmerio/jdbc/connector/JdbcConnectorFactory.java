package com.pelmerio.jdbc.connector;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Creates the connectors of a connection pool; it can be registered as a java.util.ServiceLoader
 * service.
 */
public interface JdbcConnectorFactory {

	public JdbcConnector create(int transactionMode, String driverClass, String url, String user, String password, Properties props) throws SQLException;
}
