/*
 * Builds HikariCP pools for the base class's shared-pool logic. The properties seed the
 * configuration, and the driver, URL and credentials set afterwards override the same settings
 * given there.
 */
package com.pelmerio.jdbc.pool.hikaricp;

import com.pelmerio.jdbc.pool.JdbcPoolConnectorFactory;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Connectors sharing HikariCP pools; the properties are HikariCP's own, such as maximumPoolSize.
 */
public class JdbcHikariCPConnectorFactory extends JdbcPoolConnectorFactory {

	public JdbcHikariCPConnectorFactory() {
	}

	@Override
	protected DataSource createPool(String driverClass, String url, String user, String password, Properties props) throws SQLException {
		HikariConfig config = props!=null ? new HikariConfig(props) : new HikariConfig();
		config.setDriverClassName(driverClass);
		config.setJdbcUrl(url);
		config.setUsername(user);
		config.setPassword(password);
		try {
			// The HikariCP data source starts its pool as soon as it is constructed, so startup
			// failures thrown as runtime exceptions surface here as SQLException.
			return new HikariDataSource(config);
		} catch(RuntimeException ex) {
			throw new SQLException("Cannot start the HikariCP pool", ex);
		}
	}
}
