package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.sql.drivers.DBDriver;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Access to the relational database of the JSON store: its driver, its schema, whether DDL may be
 * emitted, and its connections.
 */
public abstract class SqlContext {

	private DBDriver dbDriver;
	private String schema;
	private boolean emitDDL = true;

	protected SqlContext(DBDriver dbDriver, String schema) {
		this.dbDriver = dbDriver;
		this.schema = schema;
	}

	public DBDriver getDbDriver() {
		return dbDriver;
	}

	public String getSchema() {
		return schema;
	}

	public boolean isEmitDDL() {
		return emitDDL;
	}

	public void setEmitDDL(boolean emitDDL) {
		this.emitDDL = emitDDL;
	}

	public abstract Connection getConnection() throws SQLException;

	public abstract void close();
}
