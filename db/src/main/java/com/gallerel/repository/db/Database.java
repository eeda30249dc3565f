package com.gallerel.repository.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Database interface to support multiple types of databases
 *
 */
public interface Database
{

    /**
     * Create the database named by the current URL where the implementation supports it, so the
     * URL must be set first. The generic JDBC implementation does nothing here. The embedded Derby
     * one adds the create flag to the URL and opens and closes one connection.
     */
    void createDatabase() throws SQLException;

    /**
     * Prepare the database, usually a no-op only used by embedded database
     */
    void start();
    
    /**
     * Stop the datbase, usually a no-op only used by embedded database
     */
    void stop();
    
    /**
     * Set a new URL for a database server.
     * Normally invoked by dependency injection.
     *
     * @param url - URL for the database server to which to connect
     */
    void setDatabaseURL(String url);

    /**
     * Set the respective user crendentials for the database.
     *
     * @param userName - string representing the name of the user to login to the database.
     * @param passwd   - password for the user to authenticate as.
     */
    void setDatabaseLogin(String userName, String passwd);

    /**
     * Returns the name of the database driver.
     *
     * @return string driver name.
     */
    String getDriverName();

    /**
     * Returns the URL of the database connection.
     *
     * @return string database connection url
     */
    String getDatabaseURL();

    /**
     * Returns the currently set user name, if any, for the database connection.
     *
     * @return string
     */
    String getUserName();

    /**
     * Returns the currently set user password, if any, for the database connection.
     *
     * @return string
     */
    String getUserPassword();

    /**
     * Establish a database connection given the current database url, user name, and user password.
     *
     * @return live connection to the database.
     * @throws SQLException if unable to create a connection to the database.
     */
    Connection getConnection() throws SQLException;

    /**
     * Returns the name of the database type.
     *
     * @return string
     */
    String getDatabaseType() throws SQLException;

    /**
     * Returns the name of the database host.
     *
     * @return string
     */
    String getDatabaseHost() throws SQLException;

    /**
     * Returns the name of the database instance.
     *
     * @return string
     */
    String getDatabaseName() throws SQLException;

}
