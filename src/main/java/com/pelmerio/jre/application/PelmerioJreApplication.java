package com.pelmerio.jre.application;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.meta.DatabaseCustomizer;
import com.pelmerio.jsonstore.meta.DatabaseFactory;
import com.pelmerio.jsonstore.meta.DatabaseRuntimeChecker;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;
import com.pelmerio.jsonstore.sql.impl.full.SqlContext;
import com.pelmerio.platform.PelmerioApplication;
import com.pelmerio.platform.PelmerioManifest;
import com.pelmerio.sql.drivers.DBDriver;

import java.sql.SQLException;

/**
 * JRE based Pelmerio Application.
 * 
 */
public class PelmerioJreApplication extends PelmerioApplication {
	/**
	 * Returns the current application
	 * 
	 * <p>
	 * Same as {@link PelmerioApplication#get()} but using a more specific return type.
	 * </p>
	 * @return the current application, or null if no current application has been set.
	 */
	public static PelmerioJreApplication get() {
		// A null current application casts to null. An application of another subclass throws
		// ClassCastException here.
		return (PelmerioJreApplication)PelmerioApplication.get();
	}
	
	/**
	 * Local start/stop JsonDB instance.
	 * <p>
	 * If you need to start a local DB instance associated to this application, this
	 * is the instance of the started service.
	 * </p>
	 */
	private LocalFullJsonDBServerImpl localServer; 
	
	/**
	 * Constructor.
	 * @param manifest Configuration for this application.
	 */
	public PelmerioJreApplication(PelmerioManifest manifest) {
		// The superclass constructor runs before getConfigurationBeanNames(). An override called
		// here runs before the subclass's own field initializers, so it must not read subclass
		// fields.
		super(manifest);
        String[] appBeans = getConfigurationBeanNames();
        // A null result keeps the platform's existing default bean names. These names are later
        // used by getConnectionBean().
        if(appBeans!=null) {
        	Platform.getManagedBeansService().setDefaultBeanNames(appBeans);
        }
	}

	/**
	 * Return true if the current application is a mobile backend.
	 * <p>
	 * The default value is false.
	 * </p>
	 */
	public boolean isMobile() {
		return false;
	}
	
	@Override
	public String toString() {
		return StringUtil.format("JRE Application, {0}", getClass());
	}

	@Override
	public LocalFullJsonDBServerImpl getLocalJsonDBServer() {
		return localServer;
	}

	@Override
	public void init() throws JsonException {
		super.init();

		// Repeated init calls keep the server already created instead of opening a second one.
		if(localServer==null) {
			localServer = initLocalDBServer();
		}
	}

	@Override
	public void close() {
        // The local server is closed before the superclass cleanup. Clearing the field lets a
        // later init() build a fresh server and makes getLocalJsonDBServer() return null
        // meanwhile.
        if(localServer!=null) {
            StreamUtil.close(localServer);
            localServer = null;
        }
		super.close();
	}

	/**
	 * Initialize the JsonDB local server instance.
	 * @throws JsonException if an error occurs
	 */
	protected LocalFullJsonDBServerImpl initLocalDBServer() throws JsonException {
		// Retrieve the DB context
		SqlContext sqlContext = createSqlContext();
		// Find if we have a specialized database checker
    	PelmerioManifest mf = getManifest(); 
 		DatabaseRuntimeChecker checker = mf.getDatabaseRuntimeChecker();
 		
 		// Create the server
		LocalFullJsonDBServerImpl server = createLocalServer(sqlContext,checker);
		// See if there are extensions
		ExtensionRegistry extReg = mf.getExtensionRegistry();
		if(extReg!=null) {
			server.setExtensionRegistry(extReg);
		}
		return server;
	}

	/**
	 * Create the JsonDB local server instance.
	 * <p>
	 * This method instantiates the server for the JSON SQL database and sets its database checker.
	 * It is part of the initialization process and is called by {@link #initLocalDBServer()}.
	 * </p>
	 */
	protected LocalFullJsonDBServerImpl createLocalServer(SqlContext sqlContext, DatabaseRuntimeChecker databaseChecker) {
 		LocalFullJsonDBServerImpl server = new LocalFullJsonDBServerImpl(sqlContext);
 		server.setDatabaseChecker(databaseChecker);
		return server;
	}
	
	/**
	 * Initialize all the databases managed by this application.
	 * <p>
	 * This method should be called after the application is initialized.
	 * </p>
	 * @throws JsonException if an error occurs
	 */
	public void initDatabases(  int deployMode ) throws JsonException {
		// Like both initDatabase overloads, this does nothing when no local server exists, before
		// init() or after close().
		if(localServer!=null) {
			PelmerioManifest cfg = getManifest();
			String[] allDatabases = cfg.getDatabases();
			if(allDatabases!=null) {
				// Databases are deployed in manifest order. The first failure throws and leaves
				// the remaining ones undeployed.
				for(int i=0; i<allDatabases.length; i++) {
					initDatabase( allDatabases[i], deployMode );
				}
			}
		}
	}
	
	/**
	 * Initialize the database given by its name.
	 * <p>
	 * This method should be called after the application creation.
	 * The database factory is looked up with {@link #findDatabaseFactory(String)}; if none is found,
	 * an exception is thrown. When a factory is found, this method calls back 
	 * {@link #initDatabase(String, int, DatabaseFactory, DatabaseCustomizer)}.
	 * </p>
	 * @param dbName A valid and not empty name of a database
	 * @param deployMode The deployment policy
	 * @throws JsonException if an error occurs.
	 */
    public void initDatabase( 
    	String dbName,
    	int deployMode
    ) throws JsonException {
		if(localServer!=null) {
	    	DatabaseFactory factory = findDatabaseFactory(dbName);
	    	// A missing factory is an error here, whereas initDatabases() never reaches this for a
	    	// null database list.
	    	if(factory==null) {
	    		throw new JsonDBException(null, "Cannot find a database definition for {0}", dbName );
	    	}

	    	// Lookup the Customizer if any
	    	DatabaseCustomizer customizer = findDatabaseCustomizerFactory(localServer.getSqlContext().getDbDriver(),dbName);
	    	initDatabase( dbName, deployMode, factory, customizer );
		}
    }
    
    /**
	 * Initialize the database using the database factory.
	 * <p>
	 * This method should be called after the application creation.
	 * </p>
	 * @param dbName A valid and not empty name of a database
	 * @param deployMode The deployment policy
	 * @param dbFactory Database factory
	 * @param customizer Database customizer, can be null
	 * @throws JsonException if an error occurs
	 */
    public void initDatabase( 
    	String dbName, 
    	int deployMode, 
    	DatabaseFactory dbFactory,
    	DatabaseCustomizer customizer
    ) throws JsonException {
		if(localServer!=null) {
			// Deployment progress is reported on the console.
			localServer.deployDatabase(dbName, dbFactory, customizer, deployMode, TaskProgress.CONSOLE_PROGRESS);
		}
    }
    
	/**
	 * Get the customized database factory for the current application manifest
	 * @param dbName A valid and not empty name of a database
	 * @throws JsonException if the database factory cannot be properly created 
	 */
    protected DatabaseFactory findDatabaseFactory(String dbName) throws JsonException {
    	DatabaseFactory df = getManifest().getDatabaseFactory();
    	// The manifest factory is only accepted when it reports a version of 0 or more for this
    	// name. A negative version means the name is not defined there.
    	if(df!=null && df.getDatabaseVersion(dbName)>=0) {
    		return df;
    	}
    	return null;
    }
	
	/**
	 * Get the customizer for a specific driver and database.
	 * <p>
	 * By default, this method returns <code>null</code>, but is designed to be overriden. In such a case this is where you
	 * would put your customizer lookup.
	 * </p>
	 * @param driver A database driver
	 * @param dbName The name of the database
	 * @throws JsonException if the customizer cannot be properly created 
	 */
    protected DatabaseCustomizer findDatabaseCustomizerFactory(DBDriver driver, String dbName) throws JsonException {
    	return null;
   }

	/**
	 * Create a context that can be used to access the relational database.
	 * @return a new sql context instance, never null
	 * @throws JsonException an SQL error occurs
	 */
	public SqlContext createSqlContext() throws JsonException {
		try {
			JsonDb jsonDb = getConnectionBean();
			// The bean lookup may yield null, which is reported as an error instead of failing
			// later with a NullPointerException.
			if(jsonDb==null) {
				throw new JsonException(null, "Cannot find a managed bean to initialize the db context of the Pelmerio Application.");
			}
			return jsonDb.createSqlContext();
		} catch(SQLException ex) {
			// SQL errors are wrapped so callers only deal with JsonException.
			throw new JsonException(ex);
		}
	}
	
	/**
	 * Return the {@link JsonDb} bean that is being used to retrieve the database connection.
	 * <p>
	 * The default implementation obtains a bean named <code>"pelmerio/jsondb"</code> by default.
	 * </p>
	 */
	protected JsonDb getConnectionBean() {
        String[] names = Platform.getManagedBeansService().getDefaultBeanNames();
		// The bean named "pelmerio/jsondb" is resolved against the default bean names, which the
		// constructor may have replaced.
		return Platform.getManagedBeanUnchecked("pelmerio/jsondb",names);
	}

    /**
     * Return the list of the Pelmerio configuration beans. 
     * @return the bean names, or null to keep the default ones
     */
    public String[] getConfigurationBeanNames() {
    	// Called from the constructor, before subclass fields are initialized.
    	return null;
    }
}
