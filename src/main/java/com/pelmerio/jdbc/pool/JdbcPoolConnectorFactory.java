package com.pelmerio.jdbc.pool;

import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jdbc.connector.JdbcConnector;
import com.pelmerio.jdbc.connector.JdbcConnectorFactory;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Base of the pooled connector factories. One pool is kept per factory, driver class, URL and user,
 * made on the first connection asked for and shared by every connector created for those settings;
 * a connector's close() closes that pool and forgets it.
 */
public abstract class JdbcPoolConnectorFactory implements JdbcConnectorFactory {

	private static final Map<String,DataSource> pools = new HashMap<String,DataSource>();

	/**
	 * Creates the pool, a closeable data source, with the properties applied to its configuration.
	 */
	protected abstract DataSource createPool(String driverClass, String url, String user, String password, Properties props) throws SQLException;

	@Override
	public JdbcConnector create(int transactionMode, String driverClass, String url, String user, String password, Properties props) {
		String key = getClass().getName()+'|'+driverClass+'|'+url+'|'+user;
		return new JdbcConnector(transactionMode) {
			@Override
			protected Connection createConnection() throws SQLException {
				DataSource pool;
				synchronized(pools) {
					pool = pools.get(key);
					if(pool==null) {
						pool = createPool(driverClass, url, user, password, props);
						pools.put(key, pool);
					}
				}
				return pool.getConnection();
			}

			@Override
			public void close() {
				DataSource pool;
				synchronized(pools) {
					pool = pools.remove(key);
				}
				StreamUtil.close((Closeable)pool);
			}
		};
	}
}
