/*
 * Builds BoneCP pools for the base class's shared-pool logic. The properties seed the BoneCP
 * configuration, and the driver, URL and credentials set afterwards override the same settings
 * given there.
 */
package com.pelmerio.jdbc.pool.bonecp;

import com.jolbox.bonecp.BoneCPConfig;
import com.jolbox.bonecp.BoneCPDataSource;
import com.pelmerio.jdbc.pool.JdbcPoolConnectorFactory;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Connectors sharing BoneCP pools; the properties are BoneCP's own, such as maxConnectionsPerPartition.
 */
public class JdbcBoneCPConnectorFactory extends JdbcPoolConnectorFactory {

	public JdbcBoneCPConnectorFactory() {
	}

	@Override
	protected DataSource createPool(String driverClass, String url, String user, String password, Properties props) throws SQLException {
		try {
			BoneCPDataSource ds = new BoneCPDataSource(props!=null ? new BoneCPConfig(props) : new BoneCPConfig());
			ds.setDriverClass(driverClass);
			ds.setJdbcUrl(url);
			ds.setUsername(user);
			ds.setPassword(password);
			return ds;
		} catch(Exception ex) {
			// Any failure while building the configuration or the data source is wrapped as an
			// SQLException.
			throw new SQLException("Invalid BoneCP configuration", ex);
		}
	}
}
