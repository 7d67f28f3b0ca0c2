package com.pelmerio.example;

import com.pelmerio.commons.Platform;
import com.pelmerio.config.jsonstore.JsonDbJdbc;
import com.pelmerio.jre.application.PelmerioJreApplication;
import com.pelmerio.jsonstore.meta.DatabaseFactory;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;
import com.pelmerio.platform.PelmerioManifest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

/**
 * The README's example: an application deploying the two databases of its manifest, on H2 in memory
 * or on the database given as arguments (db url user password, db being postgresql, mariadb or h2),
 * then printing each database with the version recorded.
 */
public class Example {

	// The caller's database definitions: each name with its version
	static final Map<String,Integer> VERSIONS = Map.of("customers", 1, "orders", 2);

	public static void main(String[] args) throws Exception {
		JsonDbJdbc db = new JsonDbJdbc();
		db.setDb(args.length>0 ? args[0] : "h2");
		db.setUrl(args.length>1 ? args[1] : "jdbc:h2:mem:example");
		db.setUser(args.length>2 ? args[2] : "sa");
		db.setPassword(args.length>3 ? args[3] : "");
		Platform.getManagedBeansService().addBean("pelmerio/jsondb", "example", db);

		PelmerioJreApplication app = new PelmerioJreApplication(new PelmerioManifest() {
			public String[] getDatabases() { return new String[] {"customers", "orders"}; }
			public DatabaseFactory getDatabaseFactory() { return name -> VERSIONS.getOrDefault(name, -1); }
		}) {
			public String[] getConfigurationBeanNames() { return new String[] {"example"}; }
		};
		app.init();
		app.initDatabases(LocalFullJsonDBServerImpl.DEPLOY_UPDATE);
		try(Connection c = app.getLocalJsonDBServer().getSqlContext().getConnection();
			ResultSet rs = c.createStatement().executeQuery("SELECT name, version FROM jsondb_database ORDER BY name")) {
			while(rs.next()) {
				System.out.println(rs.getString(1)+" version "+rs.getInt(2));
			}
		}
		app.close();
		Platform.getManagedBeansService().dispose();
	}
}
