package com.pelmerio.jdbc.connector;

import com.pelmerio.commons.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens a new connection through DriverManager each time one is asked for.
 */
public class JdbcDirectConnector extends JdbcConnector {

	private String url;
	private Properties connectionProps = new Properties();

	/**
	 * @param props connection properties, passed to the driver beside the user and the password
	 */
	public JdbcDirectConnector(int transactionMode, String driverClass, String url, String user, String password, Properties props) throws SQLException {
		super(transactionMode);
		try {
			Class.forName(driverClass);
		} catch(ClassNotFoundException ex) {
			throw new SQLException(StringUtil.format("Cannot load the JDBC driver {0}", driverClass), ex);
		}
		this.url = url;
		if(props!=null) {
			connectionProps.putAll(props);
		}
		if(user!=null) {
			connectionProps.setProperty("user", user);
		}
		if(password!=null) {
			connectionProps.setProperty("password", password);
		}
	}

	@Override
	protected Connection createConnection() throws SQLException {
		return DriverManager.getConnection(url, connectionProps);
	}
}
