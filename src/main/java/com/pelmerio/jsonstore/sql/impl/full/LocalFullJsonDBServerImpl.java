package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.meta.DatabaseCustomizer;
import com.pelmerio.jsonstore.meta.DatabaseFactory;
import com.pelmerio.jsonstore.meta.DatabaseRuntimeChecker;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Local JSON store server, on the relational database of its SQL context. It deploys the
 * databases, recording each one and its version in the table jsondb_database.
 */
public class LocalFullJsonDBServerImpl implements Closeable {

	/**
	 * Deployment modes: DEPLOY_CHECK writes nothing and fails when a database is missing or at
	 * another version; DEPLOY_UPDATE creates or upgrades it, but never downgrades it.
	 */
	public static final int DEPLOY_CHECK  = 0;
	public static final int DEPLOY_UPDATE = 1;

	private static final String TABLE_DATABASE = "jsondb_database";

	private SqlContext sqlContext;
	private DatabaseRuntimeChecker databaseChecker;
	private ExtensionRegistry extensionRegistry;

	public LocalFullJsonDBServerImpl(SqlContext sqlContext) {
		this.sqlContext = sqlContext;
	}

	public SqlContext getSqlContext() {
		return sqlContext;
	}

	public DatabaseRuntimeChecker getDatabaseChecker() {
		return databaseChecker;
	}

	public void setDatabaseChecker(DatabaseRuntimeChecker databaseChecker) {
		this.databaseChecker = databaseChecker;
	}

	public ExtensionRegistry getExtensionRegistry() {
		return extensionRegistry;
	}

	public void setExtensionRegistry(ExtensionRegistry extensionRegistry) {
		this.extensionRegistry = extensionRegistry;
	}

	/**
	 * Deploys a database at the version that its factory gives.
	 * @param customizer database customizer, can be null
	 * @param deployMode DEPLOY_CHECK or DEPLOY_UPDATE
	 * @throws JsonException when the check fails, on a downgrade, or on an SQL error
	 */
	public void deployDatabase(String dbName, DatabaseFactory factory, DatabaseCustomizer customizer, int deployMode, TaskProgress progress) throws JsonException {
		int version = factory.getDatabaseVersion(dbName);
		String table = StringUtil.isNotEmpty(sqlContext.getSchema()) ? sqlContext.getSchema()+"."+TABLE_DATABASE : TABLE_DATABASE;
		progress.setMessage("Deploying database {0}, version {1}", dbName, version);
		try(Connection c = sqlContext.getConnection()) {
			if(deployMode==DEPLOY_UPDATE && sqlContext.isEmitDDL()) {
				try(Statement st = c.createStatement()) {
					st.execute("CREATE TABLE IF NOT EXISTS "+table+" (name VARCHAR(128) NOT NULL PRIMARY KEY, version INT NOT NULL)");
				}
			}
			Integer current = null;
			try(PreparedStatement ps = c.prepareStatement("SELECT version FROM "+table+" WHERE name=?")) {
				ps.setString(1, dbName);
				try(ResultSet rs = ps.executeQuery()) {
					if(rs.next()) {
						current = rs.getInt(1);
					}
				}
			}
			if(current!=null && current==version) {
				progress.setMessage("Database {0} is at version {1}", dbName, version);
				return;
			}
			if(deployMode!=DEPLOY_UPDATE) {
				throw new JsonDBException(null, "Database {0} is at version {1}, expected version {2}", dbName, current!=null ? current : "none", version);
			}
			if(current!=null && current>version) {
				throw new JsonDBException(null, "Database {0} is at version {1}, it cannot be downgraded to version {2}", dbName, current, version);
			}
			String sql = current==null ? "INSERT INTO "+table+" (version,name) VALUES (?,?)" : "UPDATE "+table+" SET version=? WHERE name=?";
			try(PreparedStatement ps = c.prepareStatement(sql)) {
				ps.setInt(1, version);
				ps.setString(2, dbName);
				ps.executeUpdate();
			}
			if(!c.getAutoCommit()) {
				c.commit();
			}
			progress.setMessage("Database {0} deployed at version {1}", dbName, version);
		} catch(SQLException ex) {
			throw new JsonDBException(ex, "Error while deploying database {0}", dbName);
		}
	}

	/**
	 * Closes the SQL context and its connections.
	 */
	@Override
	public void close() {
		sqlContext.close();
	}
}
