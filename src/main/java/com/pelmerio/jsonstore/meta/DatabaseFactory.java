package com.pelmerio.jsonstore.meta;

/**
 * Defines the databases of an application; the application supplies it.
 */
public interface DatabaseFactory {

	/**
	 * The version of the database, -1 for a name that is not defined here.
	 */
	public int getDatabaseVersion(String dbName);
}
