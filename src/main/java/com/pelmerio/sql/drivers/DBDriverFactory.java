/*
 * Maps a database name to its JDBC driver class and wraps the name, version, properties and class
 * in a new DBDriver; one shared instance is reached through get().
 */
package com.pelmerio.sql.drivers;

import com.pelmerio.commons.util.StringUtil;

import java.sql.SQLException;
import java.util.Map;

/**
 * Finds the driver of a supported database: postgresql, mariadb, mysql or h2.
 */
public class DBDriverFactory {

	private static final DBDriverFactory instance = new DBDriverFactory();

	public static DBDriverFactory get() {
		return instance;
	}

	public DBDriver find(String db, String version) throws SQLException {
		return find(db, version, null);
	}

	public DBDriver find(String db, String version, Map<String,String> props) throws SQLException {
		String driverClass;
		if("postgresql".equals(db)) {
			driverClass = "org.postgresql.Driver";
		} else if("mariadb".equals(db) || "mysql".equals(db)) {
			driverClass = "org.mariadb.jdbc.Driver";
		} else if("h2".equals(db)) {
			driverClass = "org.h2.Driver";
		} else {
			// Any other name fails here, null included, since equals is called on the literal and
			// never on db.
			throw new SQLException(StringUtil.format("Unsupported database {0}", db));
		}
		return new DBDriver(db, version, props, driverClass);
	}
}
