package com.pelmerio.platform;

import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.meta.DatabaseFactory;
import com.pelmerio.jsonstore.meta.DatabaseRuntimeChecker;

/**
 * Describes an application: its databases and how they are defined. The application supplies it.
 */
public abstract class PelmerioManifest {

	/**
	 * The names of the databases, deployed in this order.
	 */
	public abstract String[] getDatabases();

	public abstract DatabaseFactory getDatabaseFactory();

	public DatabaseRuntimeChecker getDatabaseRuntimeChecker() {
		return null;
	}

	public ExtensionRegistry getExtensionRegistry() {
		return null;
	}
}
