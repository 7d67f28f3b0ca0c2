/*
 * Value object that DBDriverFactory.find builds, keeping a database name, a version, a property
 * map and a JDBC driver class; it has getters but no setters.
 */
package com.pelmerio.sql.drivers;

import java.util.Map;

/**
 * A supported database: its name, version, driver properties and JDBC driver class.
 */
public class DBDriver {

	private String db;
	private String version;
	/**
	 * Stored as passed, so it is null when the factory's two-argument find is used.
	 */
	private Map<String,String> properties;
	private String driverClass;

	public DBDriver(String db, String version, Map<String,String> properties, String driverClass) {
		this.db = db;
		this.version = version;
		this.properties = properties;
		this.driverClass = driverClass;
	}

	public String getDb() {
		return db;
	}

	public String getVersion() {
		return version;
	}

	public Map<String,String> getProperties() {
		return properties;
	}

	public String getDriverClass() {
		return driverClass;
	}
}
