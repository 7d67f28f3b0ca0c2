/*
 * Bean configuration for a JDBC-backed JSON store. createSqlContext resolves a database driver
 * from db, version and driver properties, builds a connector for it, and wraps both with the
 * schema in a SqlJdbcContext whose DDL emission follows disableDDL. The connector comes from a
 * pool factory chosen by cp, from a registered JdbcConnectorFactory service, or from one of two
 * pool classes loaded by name, with a direct connector when no factory is found. beanDispose
 * builds a connector the same way and closes it. Each call reads the current fields, so the
 * setters must run before createSqlContext.
 */
package com.pelmerio.config.jsonstore;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.commons.platform.beans.ManagedBean;
import com.pelmerio.jdbc.connector.JdbcConnector;
import com.pelmerio.jdbc.connector.JdbcConnectorFactory;
import com.pelmerio.jdbc.connector.JdbcDirectConnector;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.jsonstore.sql.impl.full.SqlContext;
import com.pelmerio.jsonstore.sql.impl.full.context.SqlJdbcContext;
import com.pelmerio.sql.drivers.DBDriver;
import com.pelmerio.sql.drivers.DBDriverFactory;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * This class configures a JDBC connection for the full JsonStore implementation.
 * <p>By default, this uses the configured {@link com.pelmerio.jdbc.connector.JdbcConnectorFactory} 
 * service to create the final connection facility.</p>
 */
public class JsonDbJdbc extends BaseJsonDb implements JsonDb, ManagedBean {

    /**
     * Short names accepted by cp, which getConnectorFactory translates into the pool factory class
     * names declared below.
     */
    public static final String CP_BONECP    = "bonecp";
    public static final String CP_HIKARICP  = "hikaricp";
    
    private String							db;
    private String         					version;
    private String							transactionMode;
    private String							schema;
    /**
     * Either one of the short names above or a fully qualified factory class name; null selects
     * the service or class-probing path.
     */
    private String							cp; // Connection Pool
    private String         					url;
    private String         					user;
    private String         					password;
    private boolean							disableDDL;
    
    /**
     * Passed to the driver lookup in findDBDriver.
     */
    private Map<String,String>				driverProperties;
    /**
     * Copied into a Properties object for the connector, but only when non-empty.
     */
    private Map<String,String>				poolProperties;
    
    
    /**
     * These classes are loaded by reflection. When cp is unset, the Hikari factory is tried before
     * the BoneCP one.
     */
    private static final String CLASS_HIKARI    = "com.pelmerio.jdbc.pool.hikaricp.JdbcHikariCPConnectorFactory";
    private static final String CLASS_BONECP    = "com.pelmerio.jdbc.pool.bonecp.JdbcBoneCPConnectorFactory";

    
    
    public JsonDbJdbc() {
    }
    
    public void beanInitialize() {
    }
    
    /**
     * Resolves the driver from db and version only, without driverProperties, then closes the
     * connector that findJdbcConnector returns. Any exception, including a failed driver lookup,
     * is logged rather than thrown.
     */
    public void beanDispose() {
        try {
            DBDriver dbDriver = DBDriverFactory.get().find(getDb(),getVersion());
            JdbcConnector connector = findJdbcConnector(dbDriver);
            connector.close();
        } catch(Exception e) {
            Platform.log(e);
        }
    }
    
    @Override
    public SqlContext createSqlContext() throws SQLException {
        DBDriver dbDriver = findDBDriver();
        JdbcConnector connector = findJdbcConnector(dbDriver);
        SqlJdbcContext ctx = SqlJdbcContext.create(dbDriver,connector,getSchema());
        // DDL emission is the inverse of disableDDL, so it stays on unless disableDDL is set.
        ctx.setEmitDDL(!isDisableDDL());
        return ctx;
    }
    
    protected DBDriver findDBDriver() throws SQLException {
        return DBDriverFactory.get().find(getDb(),getVersion(),driverProperties);
    }
    
    /**
     * Synchronized on this bean, so concurrent callers build connectors one at a time. The
     * transaction mode is parsed first, so an invalid name throws before any factory lookup or
     * class loading happens.
     */
    protected synchronized JdbcConnector findJdbcConnector(DBDriver dbDriver) throws SQLException {
        int transactionMode = findTransactionMode(getTransactionMode());
        
        Properties props = null;
        // Null or empty pool properties leave props null rather than passing an empty Properties
        // object.
        if(poolProperties!=null && !poolProperties.isEmpty()) {
        	props = new Properties();
        	props.putAll(poolProperties);
        }
        
        // First find for an explicit connector
        JdbcConnectorFactory factory = getConnectorFactory();
        // A null factory, whether cp failed to load or nothing was found, drops through to a
        // JdbcDirectConnector with the same arguments.
        if(factory!=null) {
        	return factory.create(transactionMode,dbDriver.getDriverClass(),getUrl(),getUser(),getPassword(),props);
        }

        // Else, use a simple connector
        return new JdbcDirectConnector(transactionMode,dbDriver.getDriverClass(), getUrl(), getUser(), getPassword(),props);
    }
    
    
    /**
     * Creates a JdbcConnectorFactory instance, based on the cp setting.
     * @return a connector factory, or null
     */
    protected JdbcConnectorFactory getConnectorFactory() {
    	// If there is no definition, look for a registered service
    	if(getCp()==null) {
    		// Lookup order: the registered service first, then the Hikari class, then the BoneCP
    		// class. Null is returned if all three are missing.
    		JdbcConnectorFactory factory = Platform.getServiceUnchecked(JdbcConnectorFactory.class);
    		if(factory==null) {
    			factory = createConnectorFactory(CLASS_HIKARI);
    			if(factory==null) {
    	    		factory = createConnectorFactory(CLASS_BONECP);
    			}
    		}
    		return factory;
    	}
    	
    	String className = getCp();
    	// Only the exact short names are translated. Any other value, such as a custom factory
    	// class name, is loaded exactly as given.
    	if(className.equals(CP_HIKARICP)) className = CLASS_HIKARI;
    	else if(className.equals(CP_BONECP)) className = CLASS_BONECP;
    		
    	// A load failure here is logged and yields null, so findJdbcConnector falls back to direct
    	// connections.
    	try {
    		Class<?> clazz = Class.forName(className);
    		return (JdbcConnectorFactory)clazz.newInstance();
    	} catch(Exception ex) {
    		CommonsLogger.log("Error while loading the connection pool {0} ({1}).\nYou should add the library to your project. Using direct connections instead.", getCp(),ex.toString());
    	}
    	return null;
    }
    
    /**
     * Returns null on any failure, including a missing class, an instantiation error, or a class
     * that is not a JdbcConnectorFactory.
     */
    protected JdbcConnectorFactory createConnectorFactory(String className) {
    	// Look for the class, but do not throw anything if it fails
    	try {
    		Class<?> clazz = Class.forName(className);
    		return (JdbcConnectorFactory)clazz.newInstance();
    	} catch(Exception ex) {
    		return null;
    	}    	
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

	public String getSchema() {
    	return schema;
    }

	public void setSchema(String schema) {
    	this.schema = schema;
    }

	public String getTransactionMode() {
    	return transactionMode;
    }

	public void setTransactionMode(String transactionMode) {
    	this.transactionMode = transactionMode;
    }

	public String getCp() {
    	return cp;
    }

	/**
	 * Defines the connector factory
	 */
	public void setCp(String cp) {
    	this.cp = cp;
    }

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
    	return user;
    }

	public void setUser(String user) {
    	this.user = user;
    }

	public String getPassword() {
    	return password;
    }

	public void setPassword(String password) {
    	this.password = password;
    }

    public boolean isDisableDDL() {
    	return disableDDL;
    }

    public void setDisableDDL(boolean disableDDL) {
    	this.disableDDL = disableDDL;
    }

	public Map<String, String> getPoolProperties() {
    	return poolProperties;
    }

	public void setPoolProperties(Map<String, String> poolProperties) {
    	this.poolProperties = poolProperties;
    }

	public Map<String, String> getDriverProperties() {
    	return driverProperties;
    }

	public void setDriverProperties(Map<String, String> driverProperties) {
    	this.driverProperties = driverProperties;
    }
	
}
