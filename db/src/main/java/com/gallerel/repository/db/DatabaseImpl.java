package com.gallerel.repository.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;

/**
 * Generic Database interface to support multiple types of databases
 *    - implements connection management through JDBC
 *
 */
public class DatabaseImpl implements Database
{                      
    protected static final Logger LOG = Logger.getLogger(DatabaseImpl.class.getName());

    protected String  dbUrl;
    protected String  dbUserName;
    protected String  dbPassword;
    
    protected Driver  dbDriver;

    /**
     *  Construct the database instance based on the driver class name
     * 
     * @param driver - driver class name
     */    
    public DatabaseImpl(String driver)
    {
        try {
            // Any failure here becomes a RuntimeException whose message names the class, and the
            // original cause is dropped. That covers a missing class, a class that is not a
            // Driver, a failing constructor and a failed registration. The class is resolved
            // through this class's own loader.
            Class clazz = this.getClass().getClassLoader().loadClass(driver);
            Driver theDriver = (Driver) clazz.newInstance();
            init(theDriver);
        } catch (Exception ex) {
            String message = "unabled to load database driver " + driver;
            LOG.severe(message);
            throw new RuntimeException(message);            
        }        
    }    

    /**
     * Constructs the database instance based on the driver class instance
     * 
     * @param theDriver - driver class instance
     */
    public DatabaseImpl(Driver theDriver) 
    {           
        try {            
            init(theDriver);
        } catch (Exception ex) {            
            String message = "unabled to load database driver " + theDriver.getClass().getName();
            LOG.severe(message);
            throw new RuntimeException(message);            
        }        
    }

    /**
     * Constructs the database instance with driver, url, username and password
     * 
     * @param driver - driver class name
     * @param url - database URL
     * @param name - user name
     * @param passwd - password
     */    
    public DatabaseImpl(String driver, String url, String name, String passwd)
    {
        // The driver is loaded and registered before the URL and credentials are assigned.
        this(driver);
        dbUrl      = url;
        dbUserName = name;
        dbPassword = passwd;
    }
    
    /*
     * Initialization 
     */
    private void init(Driver theDriver) throws SQLException
    {
        // Registering with DriverManager lets getConnection find this driver by URL; stop
        // deregisters the same instance.
        DriverManager.registerDriver(theDriver);
        dbDriver = theDriver;
        
    }
    

     /**
     * Establish a database connection given the current database url, user name, and user password.
     *
     * @return live connection to the database.
     * @throws SQLException if unable to create a connection to the database.
     */
    @Override
    public Connection getConnection() throws SQLException
    {
        try {
           LOG.info("connecting to " + dbUrl);
           // A null user name picks the URL-only overload and the password is ignored; an empty
           // user name still goes through the credential overload.
           if (dbUserName == null) {
               return DriverManager.getConnection(dbUrl);
           } else {
               return DriverManager.getConnection(dbUrl, dbUserName, dbPassword);
           }
           
        } catch (SQLException ex) {
           LOG.log(Level.SEVERE, "error creating connection", ex);
           // When the driver chains a further SQLException, only that first chained one is
           // rethrown; the outer one is visible only in the log entry above.
           if (ex.getNextException() != null) {
               throw ex.getNextException();
           } else {
               throw ex;
           }               
        }       
    }
    
    /**
     * Prepare the database, usually a no-op only used by embedded database
     */
    @Override
    public void start() 
    {
    }
    
    /**
     * Stop the datbase, usually a no-op only used by embedded database
     */    
    @Override
    public void stop() 
    {
        // Deregistration errors are swallowed so that stop never throws.
        if (dbDriver != null) {
            try {
                DriverManager.deregisterDriver(dbDriver);
            } catch (SQLException ex) {
            }            
        }
    }

    /**
     * Set a new URL for a database server.
     * Normally invoked by dependency injection.
     *
     * @param url - URL for the database server to which to connect
     */
    @Override
    @Resource
    public void setDatabaseURL(String url)
    {
        dbUrl = url;
    }

    /**
     * Set the respective user crendentials for the database.
     *
     * @param userName - string representing the name of the user to login to the database.
     * @param passwd   - password for the user to authenticate as.
     */
    @Override
    public void setDatabaseLogin(String userName, String passwd)
    {
        dbUserName = userName;
        dbPassword = passwd;
    }

    /**
     * Returns the currently set user name, if any, for the database connection.
     *
     * @return string
     */
    @Override
    public String getUserName()
    {
        return dbUserName;
    }

    /**
     * Returns the currently set user password, if any, for the database connection.
     *
     * @return string
     */
    @Override
    public String getUserPassword()
    {
        return dbPassword;
    }
    
    
    /**
     * Returns the name of the database driver.
     *
     * @return string driver name.
     */    
    @Override
    public String getDriverName()
    {
        // Every constructor either sets dbDriver or throws, and stop does not clear it.
        return dbDriver.getClass().getName();
    }
    
    /**
     * Returns the URL of the database connection.
     *
     * @return string database connection url
     */    
    @Override
    public String getDatabaseURL()
    {
        return dbUrl;
    }
    
    /**
     * Returns the name of the database type.
     *
     * @return string
     */    
    @Override
    public String getDatabaseType() throws SQLException
    {
        // Type, host and name are parsed from the URL string alone; no connection is opened.
        return DatabaseResolver.getDatabaseTypeFromURL(dbUrl);
    }

    /**
     * Returns the name of the database host.
     *
     * @return string
     */    
    @Override
    public String getDatabaseHost() throws SQLException
    {
        return DatabaseResolver.getDatabaseHostFromURL(dbUrl);
    }

    /**
     * Returns the name of the database instance.
     *
     * @return string
     */    
    @Override
    public String getDatabaseName() throws SQLException
    {
        return DatabaseResolver.getDatabaseNameFromURL(dbUrl);
    }
    
    /**
     * A no-op for database servers, which are expected to exist already.
     */
    public void createDatabase() throws SQLException {
        
    }

}
