package com.pelmerio.jsonstore.sql.impl.full;

import java.sql.SQLException;

/**
 * A database configuration of the JSON store, creating the contexts that reach it.
 */
public interface JsonDb {

	public SqlContext createSqlContext() throws SQLException;
}
