/*
 * Tests how JsonDbJdbc and JsonDbJndi build an SqlContext, using in-memory H2 databases. They
 * check the driver class chosen for each database name, the DDL flag, and the pool picked by the
 * cp setting or by a factory registered as a service. They also check pool properties and
 * transaction isolation, disposal of the shared pool and lookup of a JNDI data source. Helper h2
 * builds a configuration, and connectionClass opens one connection through a context and then
 * closes it.
 */
package com.pelmerio.config.jsonstore;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.jdbc.connector.JdbcConnector;
import com.pelmerio.jdbc.connector.JdbcConnectorFactory;
import com.pelmerio.jdbc.connector.JdbcDirectConnector;
import com.pelmerio.jsonstore.sql.impl.full.SqlContext;

import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

class JsonDbTest {

	/** A factory registered as a ServiceLoader service by the test below. */
	public static class ServiceFactory implements JdbcConnectorFactory {
		@Override
		public JdbcConnector create(int mode, String driverClass, String url, String user, String password, Properties props) throws SQLException {
			// The INIT clause creates schema FROM_SERVICE on connect, so that schema's presence
			// shows this factory made the connection.
			return new JdbcDirectConnector(mode, driverClass, url+";INIT=CREATE SCHEMA IF NOT EXISTS FROM_SERVICE", user, password, props);
		}
	}

	/**
	 * The name may carry extra H2 settings after a semicolon; cp selects the pool, and null leaves
	 * the choice to the defaults checked below.
	 */
	static JsonDbJdbc h2(String name, String cp) {
		JsonDbJdbc db = new JsonDbJdbc();
		db.setDb("h2");
		db.setUrl("jdbc:h2:mem:"+name);
		db.setUser("sa");
		db.setPassword("");
		db.setCp(cp);
		return db;
	}

	/**
	 * The connection must be valid within one second; its class name tells which pool or plain
	 * driver served it, and the context is closed even when the check fails.
	 */
	static String connectionClass(JsonDbJdbc db) throws SQLException {
		SqlContext ctx = db.createSqlContext();
		try(Connection c = ctx.getConnection()) {
			assertTrue(c.isValid(1));
			return c.getClass().getName();
		} finally {
			ctx.close();
		}
	}

	@Test
	void contextReachesTheDatabaseWithItsSchemaAndDriver() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close.
		JsonDbJdbc db = h2("ctx;DB_CLOSE_DELAY=-1", null);
		db.setSchema("APP");
		SqlContext ctx = db.createSqlContext();
		try(Connection c = ctx.getConnection()) {
			c.createStatement().execute("CREATE SCHEMA APP");
			assertEquals("APP", ctx.getSchema());
			assertEquals("org.h2.Driver", ctx.getDbDriver().getDriverClass());
			// With no transaction mode set, the connection is expected at READ_COMMITTED.
			assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
			assertTrue(ctx.isEmitDDL());
		}
		ctx.close();
		// Only the driver lookup runs for these names; getConnection is never called on them.
		for(String[] d: new String[][] {{"postgresql","org.postgresql.Driver"},{"mariadb","org.mariadb.jdbc.Driver"},{"mysql","org.mariadb.jdbc.Driver"}}) {
			db.setDb(d[0]);
			assertEquals(d[1], db.createSqlContext().getDbDriver().getDriverClass());
		}
		db.setDb("oracle");
		// An unsupported name fails as early as createSqlContext.
		assertThrows(SQLException.class, db::createSqlContext);
		db.setDb("h2");
		// Turning DDL off clears emitDDL, which LocalFullJsonDBServerImpl checks before creating
		// its version table.
		db.setDisableDDL(true);
		assertFalse(db.createSqlContext().isEmitDDL());
	}

	@Test
	void connectionPoolChoice() throws Exception {
		// A null cp and CP_HIKARICP both give HikariCP connections, a full factory class name
		// works like CP_BONECP, and an unknown class name falls back to a plain H2 connection.
		assertTrue(connectionClass(h2("pool", null)).startsWith("com.zaxxer.hikari."));
		assertTrue(connectionClass(h2("pool", JsonDbJdbc.CP_HIKARICP)).startsWith("com.zaxxer.hikari."));
		assertTrue(connectionClass(h2("pool", JsonDbJdbc.CP_BONECP)).startsWith("com.jolbox.bonecp."));
		assertTrue(connectionClass(h2("pool", "com.pelmerio.jdbc.pool.bonecp.JdbcBoneCPConnectorFactory")).startsWith("com.jolbox.bonecp."));
		assertEquals("org.h2.jdbc.JdbcConnection", connectionClass(h2("pool", "no.such.Pool")));
		// A pool on a database that cannot be reached fails with SQLException
		JsonDbJdbc down = h2("down", JsonDbJdbc.CP_HIKARICP);
		// No H2 server listens on this port, yet createSqlContext succeeds and only getConnection
		// throws.
		down.setUrl("jdbc:h2:tcp://127.0.0.1:1/mem:down");
		assertThrows(SQLException.class, down.createSqlContext()::getConnection);

		// A factory registered as a service wins when cp is unset
		Path dir = Files.createTempDirectory("services");
		// The services file names ServiceFactory, and putting its directory on the context class
		// loader lets the service lookup find it.
		Path file = dir.resolve("META-INF/services/"+JdbcConnectorFactory.class.getName());
		Files.createDirectories(file.getParent());
		Files.writeString(file, ServiceFactory.class.getName());
		Thread t = Thread.currentThread();
		ClassLoader loader = t.getContextClassLoader();
		t.setContextClassLoader(new URLClassLoader(new java.net.URL[] {dir.toUri().toURL()}, loader));
		try {
			SqlContext ctx = h2("service", null).createSqlContext();
			try(Connection c = ctx.getConnection()) {
				// The schema exists only if ServiceFactory built the connector.
				assertTrue(c.getMetaData().getSchemas(null, "FROM_SERVICE").next());
			}
		} finally {
			// Restoring the loader keeps the service away from later tests.
			t.setContextClassLoader(loader);
		}
	}

	@Test
	void poolPropertiesAndTransactionModes() throws Exception {
		JsonDbJdbc db = h2("props", JsonDbJdbc.CP_HIKARICP);
		// A pool of one connection with a 250 ms connection timeout makes the second getConnection
		// fail quickly.
		db.setPoolProperties(Map.of("maximumPoolSize", "1", "connectionTimeout", "250"));
		// Modes are named after the java.sql.Connection isolation constants.
		db.setTransactionMode("TRANSACTION_SERIALIZABLE");
		SqlContext ctx = db.createSqlContext();
		try(Connection c = ctx.getConnection()) {
			assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
			// The only connection of the pool is taken
			assertThrows(SQLException.class, ctx::getConnection);
		} finally {
			ctx.close();
		}
		// Drivers refuse TRANSACTION_NONE as an isolation: it is not set
		db.setTransactionMode("TRANSACTION_NONE");
		assertTrue(connectionClass(db).startsWith("com.zaxxer.hikari."));
		// A name that is not such a constant fails with IllegalStateException at createSqlContext.
		db.setTransactionMode("serializable");
		assertThrows(IllegalStateException.class, db::createSqlContext);
	}

	@Test
	void disposeClosesTheSharedPool() throws Exception {
		// Without DB_CLOSE_DELAY, H2 drops an in-memory database with its last connection
		JsonDbJdbc db = h2("dispose", JsonDbJdbc.CP_HIKARICP);
		SqlContext ctx = db.createSqlContext();
		try(Connection c = ctx.getConnection()) {
			c.createStatement().execute("CREATE TABLE t (id INT)");
		}
		// Table t is still there for a second context, so the test relies on both contexts sharing
		// one pool whose connections keep the database open.
		try(Connection c = db.createSqlContext().getConnection()) {
			c.createStatement().execute("SELECT * FROM t");
		}
		// Disposing the shared pool lets H2 drop the database, so the old context's next
		// connection no longer finds table t.
		db.beanDispose();
		try(Connection c = ctx.getConnection()) {
			assertThrows(SQLException.class, () -> c.createStatement().execute("SELECT * FROM t"));
		}
		ctx.close();
		// Disposing with an unsupported database name is expected not to throw.
		db.setDb("oracle");
		assertDoesNotThrow(db::beanDispose);
	}

	@Test
	void jndiDataSource() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:jndi");
		new InitialContext().rebind("jdbc/store", ds);
		JsonDbJndi db = new JsonDbJndi();
		db.setDb("h2");
		db.setJndiPath("jdbc/store");
		db.setTransactionMode("TRANSACTION_REPEATABLE_READ");
		try(Connection c = db.createSqlContext().getConnection()) {
			assertEquals("jdbc:h2:mem:jndi", c.getMetaData().getURL());
			assertEquals(Connection.TRANSACTION_REPEATABLE_READ, c.getTransactionIsolation());
		}
		// An unbound path fails at createSqlContext with a message naming that path.
		db.setJndiPath("jdbc/none");
		SQLException ex = assertThrows(SQLException.class, db::createSqlContext);
		assertTrue(ex.getMessage().contains("jdbc/none"));
	}
}
