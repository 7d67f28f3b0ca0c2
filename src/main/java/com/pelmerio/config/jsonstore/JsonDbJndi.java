/*
 * Configures the JSON store to obtain connections through a JNDI lookup. createSqlContext resolves
 * a driver from db, version and driver properties. It pairs that driver with a JndiConnector built
 * from jndiPath and the parsed transaction mode, then wraps both with the schema in a
 * SqlJdbcContext. DDL emission is turned off when disableDDL is set.
 */
package com.pelmerio.config.jsonstore;

import com.pelmerio.jdbc.connector.JdbcConnector;
import com.pelmerio.jdbc.connector.JndiConnector;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.jsonstore.sql.impl.full.SqlContext;
import com.pelmerio.jsonstore.sql.impl.full.context.SqlJdbcContext;
import com.pelmerio.sql.drivers.DBDriver;
import com.pelmerio.sql.drivers.DBDriverFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * This class configures a JNDI connection for the full JsonStore implementation.
 * @see JsonDbJdbc
 */
public class JsonDbJndi extends BaseJsonDb implements JsonDb {

    private String         db;
    private String         version;
    private String         transactionMode;
    private String         schema;
    /**
     * Handed unchanged to JndiConnector. No check is made here that it is set.
     */
    private String         jndiPath;
    
    private boolean        disableDDL;
    private Map<String,String> driverProperties;
    
    public JsonDbJndi() {
    }
    
    @Override
    public SqlContext createSqlContext() throws SQLException {
        DBDriver dbDriver = DBDriverFactory.get().find(getDb(),getVersion(),driverProperties);
        JdbcConnector connector = findJdbcConnector(dbDriver);
        SqlJdbcContext ctx = SqlJdbcContext.create(dbDriver,connector,getSchema());
        // Setting disableDDL to true makes the context skip emitting DDL; the default false leaves
        // it on.
        ctx.setEmitDDL(!isDisableDDL());
        return ctx;
    }

    /**
     * The driver argument is not read here; only the isolation level and jndiPath reach the
     * connector. An empty transaction mode becomes READ_COMMITTED through the inherited parser,
     * and an unknown name throws IllegalStateException.
     */
    protected JdbcConnector findJdbcConnector(DBDriver dbDriver) throws SQLException {
        int transactionMode = findTransactionMode(getTransactionMode());
        return new JndiConnector(transactionMode,jndiPath);
    }
    
    /**
     * No-argument overload that always returns READ_COMMITTED. It is separate from the inherited
     * findTransactionMode(String) that findJdbcConnector calls.
     */
    protected int findTransactionMode() {
        return Connection.TRANSACTION_READ_COMMITTED;
    }
    

	public String getDb() {
    	return db;
    }

	public void setDb(String db) {
    	this.db = db;
    }

	public String getVersion() {
    	return version;
    }

	public void setVersion(String version) {
    	this.version = version;
    }

	public String getTransactionMode() {
    	return transactionMode;
    }

	public void setTransactionMode(String transactionMode) {
    	this.transactionMode = transactionMode;
    }

	public String getSchema() {
    	return schema;
    }

	public void setSchema(String schema) {
    	this.schema = schema;
    }

	public String getJndiPath() {
    	return jndiPath;
    }

	public void setJndiPath(String jndiPath) {
    	this.jndiPath = jndiPath;
    }

    public boolean isDisableDDL() {
    	return disableDDL;
    }

    public void setDisableDDL(boolean disableDDL) {
    	this.disableDDL = disableDDL;
    }

	public Map<String, String> getDriverProperties() {
    	return driverProperties;
    }

	public void setDriverProperties(Map<String, String> driverProperties) {
    	this.driverProperties = driverProperties;
    }
    
}
