/*
 * Maps a JDBC connection URL to a Database object and reads the type, host and database name out
 * of such URLs by splitting on colons. resolve reads the type, looks for an Embedded<Type> class
 * in a subpackage named after that type, and falls back to the generic DatabaseImpl if there is
 * none. It then builds the chosen class through its four-String constructor. DatabaseImpl's type,
 * host and name getters delegate to the three URL parsers here.
 */
package com.gallerel.repository.db;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Database Resoler
 * 
 */
public class DatabaseResolver {
    
    private static final String JDBC_PREFIX = new String("jdbc");
    private static final String JDBC_DELIM  = new String(":");
    /**
     * StringTokenizer treats each character as its own delimiter, so this splits on either ';' or
     * '?', not on the pair.
     */
    private static final String JDBC_PROP_DELIM  = new String(";?");
    
    private static final String DB_CLASS_PREFIX   = new String("Embedded");
    /**
     * Fully qualified name of DatabaseImpl in this package, the fallback class when no
     * type-specific embedded class exists.
     */
    private static final StringBuffer DB_GENERIC_WRAPPER = new StringBuffer(DatabaseResolver.class.getPackage().getName())
                                                      .append(".DatabaseImpl");

    
    protected DatabaseResolver() { }
    
    /**
     * 
     * Resolves database/driver based on connect url
     */
    public static Database resolve(String driver, String connectUrl, String name, String passwd) throws SQLException
    {
        String dbType = getDatabaseTypeFromURL(connectUrl);
        
        String capitalizedDbType = dbType.substring(0, 1).toUpperCase() +
                                 dbType.substring(1, dbType.length());
        
        StringBuilder dbClassName = new StringBuilder()
             .append(DatabaseResolver.class.getPackage().getName());
                
        // For "jdbc:derby:gallery" the type is "derby" and this builds
        // "com.gallerel.repository.db.derby.EmbeddedDerby": the subpackage takes the type as
        // written, the class name its capitalized form.
        dbClassName.append('.')
            .append(dbType)
            .append('.')
            .append(DB_CLASS_PREFIX)
            .append(capitalizedDbType);
        
        

        Class dbClass = null;
        try {
            dbClass = Class.forName(dbClassName.toString());
        } catch (ClassNotFoundException e) {
            try {
                // Any type without a matching embedded class gets the generic JDBC wrapper
                // instead.
                dbClass = Class.forName(DB_GENERIC_WRAPPER.toString());
            } catch (ClassNotFoundException nfe) {
                throw new SQLException("Failed to resolve database supporting runtime due to: "
                        + (nfe.getMessage() == null ? nfe.toString() : nfe.getMessage()));
            }
        }       
     
        try {
            // Either candidate class must have a public constructor taking driver, url, name and
            // password strings; a missing or failing constructor surfaces as SQLException.
            Constructor ctor = dbClass.getConstructor(String.class, String.class, String.class, String.class);
            return (Database)ctor.newInstance(driver, connectUrl, name, passwd);
        } catch (Exception e) {
            throw new SQLException("Failed to resolve database supporting runtime due to: "
                    + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }
    
    
    /**
     * Returns database type based on url connection string
     * jdbc:derby:xxx => "derby"
     */
    public static String getDatabaseTypeFromURL(String url) throws SQLException
    {        
        StringTokenizer tz = new StringTokenizer(url, JDBC_DELIM);
        // Empty tokens are dropped, so "jdbc:derby" passes with two tokens and returns "derby"; a
        // URL not starting with the exact, case-sensitive "jdbc:" fails.
        if (tz.countTokens() < 2 || !url.startsWith(JDBC_PREFIX + JDBC_DELIM)) {
            throw new SQLException("Malformed jdbc connection string: " + url);
        }        
        tz.nextToken();
        return tz.nextToken();        
    }

    /**
     * Returns database host based on url connection string
     * jdbc:derby://localhost/db => "//localhost/db", jdbc:derby:db => "localhost"
     */
    public static String getDatabaseHostFromURL(String url) throws SQLException
    {
        StringTokenizer tz = new StringTokenizer(url, JDBC_DELIM);
        if (tz.countTokens() < 3 || !url.startsWith(JDBC_PREFIX + JDBC_DELIM)) {
            throw new SQLException("Malformed jdbc connection string: " + url);
        }
        
        tz.nextToken();
        tz.nextToken();
        String host = tz.nextToken();
        return (null == host || -1 == host.indexOf("//") ) ? "localhost" : host;
    }

    /**
     * Returns database name based on url connection string
     * jdbc:derby://localhost/db?a=b => "//localhost/db"
     */
    public static String getDatabaseNameFromURL(String url) throws SQLException
    {
        StringTokenizer tz = new StringTokenizer(url, JDBC_DELIM);
        if (tz.countTokens() < 3 || !url.startsWith(JDBC_PREFIX + JDBC_DELIM)) {
            throw new SQLException("Malformed jdbc connection string: " + url);
        }

        tz.nextToken();
        tz.nextToken();
        String name = tz.nextToken();
        // A third token without "//" is treated as a subprotocol when another token follows, so
        // "jdbc:derby:memory:pics" gives "pics".
        if (-1 == name.indexOf("//") && tz.hasMoreTokens()) {
            name = tz.nextToken();
        }
        
        // Cuts off properties: "db;create=true" becomes "db" and "//localhost/db?a=b" becomes
        // "//localhost/db"; only a name made up solely of ';' or '?' characters leaves no token.
        StringTokenizer nametz = new StringTokenizer(name, JDBC_PROP_DELIM);
        if (nametz.countTokens() < 1) {
            throw new SQLException("Jdbc connection string missing database name: " + url);
        }
        
        return nametz.nextToken();
    }
}
