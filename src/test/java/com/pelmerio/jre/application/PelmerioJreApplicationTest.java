/*
 * Tests for an application that takes its store settings from a managed bean, builds a local JSON
 * DB server on in-memory H2 and deploys or checks the manifest's databases against the versions
 * recorded in jsondb_database. Each test registers its bean and inits through start, reads the
 * recorded versions with recorded, and is cleaned up by stop. The manifest reads versions from a
 * mutable map, so a test can change a definition between deploys.
 */
package com.pelmerio.jre.application;

import static com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl.DEPLOY_CHECK;
import static com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl.DEPLOY_UPDATE;
import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.config.jsonstore.JsonDbJdbc;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.meta.DatabaseFactory;
import com.pelmerio.jsonstore.meta.DatabaseRuntimeChecker;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;
import com.pelmerio.platform.PelmerioApplication;
import com.pelmerio.platform.PelmerioManifest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PelmerioJreApplicationTest {

	/**
	 * Mutable so tests can bump a version between deploys; the factory returns -1 for any name
	 * missing here, as for sales.
	 */
	final Map<String,Integer> versions = new HashMap<>(Map.of("crm", 1, "hr", 3));
	/**
	 * Empty implementations, kept only so their identity can be checked with assertSame on the
	 * server.
	 */
	final DatabaseRuntimeChecker checker = new DatabaseRuntimeChecker() {};
	final ExtensionRegistry registry = new ExtensionRegistry() {};

	final PelmerioManifest manifest = new PelmerioManifest() {
		public String[] getDatabases() { return new String[] {"crm", "hr"}; }
		public DatabaseFactory getDatabaseFactory() { return name -> versions.getOrDefault(name, -1); }
		public DatabaseRuntimeChecker getDatabaseRuntimeChecker() { return checker; }
		public ExtensionRegistry getExtensionRegistry() { return registry; }
	};

	PelmerioJreApplication start(String beanName) throws JsonException {
		JsonDbJdbc db = new JsonDbJdbc();
		db.setDb("h2");
		// Without DB_CLOSE_DELAY, the database is dropped when its pool closes
		db.setUrl("jdbc:h2:mem:app");
		Platform.getManagedBeansService().addBean("pelmerio/jsondb", beanName, db);
		PelmerioJreApplication app = new PelmerioJreApplication(manifest) {
			// start("default") registers its bean under a name outside this list, so init throws
			// "Cannot find a managed bean".
			public String[] getConfigurationBeanNames() { return new String[] {"other", "app"}; }
		};
		app.init();
		return app;
	}

	Map<String,Integer> recorded(PelmerioJreApplication app) throws Exception {
		Map<String,Integer> m = new HashMap<>();
		try(Connection c = app.getLocalJsonDBServer().getSqlContext().getConnection();
			ResultSet rs = c.createStatement().executeQuery("SELECT name, version FROM jsondb_database")) {
			while(rs.next()) {
				m.put(rs.getString(1), rs.getInt(2));
			}
		}
		return m;
	}

	@AfterEach
	void stop() {
		// A test may have closed the application already, and get() returns null after close.
		if(PelmerioApplication.get()!=null) {
			PelmerioApplication.get().close();
		}
		Platform.getManagedBeansService().dispose();
		// Resets the default bean names so each test starts from the same lookup state.
		Platform.getManagedBeansService().setDefaultBeanNames(new String[] {"default"});
	}

	@Test
	void startFindsTheStoreBean() throws Exception {
		PelmerioJreApplication app = start("app");
		assertSame(app, PelmerioJreApplication.get());
		LocalFullJsonDBServerImpl server = app.getLocalJsonDBServer();
		assertEquals("org.h2.Driver", server.getSqlContext().getDbDriver().getDriverClass());
		assertSame(checker, server.getDatabaseChecker());
		assertSame(registry, server.getExtensionRegistry());
		// A second init keeps the existing server instead of building another.
		app.init();
		assertSame(server, app.getLocalJsonDBServer());
		app.close();
		Platform.getManagedBeansService().dispose();

		// No bean under the application's names
		JsonException ex = assertThrows(JsonException.class, () -> start("default"));
		assertTrue(ex.getMessage().startsWith("Cannot find a managed bean"));
	}

	@Test
	void deployRecordsAndChecksTheVersions() throws Exception {
		PelmerioJreApplication app = start("app");
		// Before any update nothing is recorded, so the check fails.
		assertThrows(JsonDBException.class, () -> app.initDatabases(DEPLOY_CHECK));
		app.initDatabases(DEPLOY_UPDATE);
		assertEquals(Map.of("crm", 1, "hr", 3), recorded(app));
		app.initDatabases(DEPLOY_CHECK);

		// Example: crm goes from 1 to 2, the check fails, then only crm is updated; hr then goes
		// from 3 to 2, an update refuses it as a downgrade, and the records stay crm 2, hr 3.
		versions.put("crm", 2);
		assertThrows(JsonDBException.class, () -> app.initDatabases(DEPLOY_CHECK));
		app.initDatabase("crm", DEPLOY_UPDATE);
		versions.put("hr", 2);
		JsonDBException down = assertThrows(JsonDBException.class, () -> app.initDatabases(DEPLOY_UPDATE));
		assertTrue(down.getMessage().contains("downgraded"));
		assertEquals(Map.of("crm", 2, "hr", 3), recorded(app));

		// sales is not in the manifest's map, so its version is -1 and the deploy fails.
		JsonDBException ex = assertThrows(JsonDBException.class, () -> app.initDatabase("sales", DEPLOY_UPDATE));
		assertEquals("Cannot find a database definition for sales", ex.getMessage());
	}

	@Test
	void closeReleasesTheServerAndItsConnections() throws Exception {
		PelmerioJreApplication app = start("app");
		app.initDatabases(DEPLOY_UPDATE);
		LocalFullJsonDBServerImpl server = app.getLocalJsonDBServer();
		app.close();
		assertNull(app.getLocalJsonDBServer());
		// close also clears the current application, as well as the server.
		assertNull(PelmerioJreApplication.get());

		app.init();
		// Init after close builds a new server, not the closed one.
		assertNotSame(server, app.getLocalJsonDBServer());
		// The pool was closed, so the in-memory database was dropped with its table
		assertThrows(JsonDBException.class, () -> app.initDatabases(DEPLOY_CHECK));
	}
}
