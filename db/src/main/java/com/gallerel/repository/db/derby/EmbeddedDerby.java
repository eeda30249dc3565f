/*
 * Adapts the generic JDBC wrapper to embedded Apache Derby, shutting the engine down on stop and
 * creating the database on demand.
 */
package com.gallerel.repository.db.derby;

import com.gallerel.repository.db.DatabaseImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Embedded common wrapper to manage Derby lifecycle experience
 *
 */
public class EmbeddedDerby extends DatabaseImpl
{
    static final String EMBEDDED_DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    public EmbeddedDerby()
    {
        super(EMBEDDED_DERBY_DRIVER);
    }
    
    public EmbeddedDerby(String driver, String url, String name, String passwd)
    {
        super(driver, url, name, passwd);
    }
        
    @Override
    public void stop() 
    {          
        try {
           // An empty database name with shutdown=true addresses the whole Derby engine; the
           // driver is deregistered only if this call returns normally.
           DriverManager.getConnection("jdbc:derby:;shutdown=true");
           super.stop();        
        } catch (SQLException ex) {
           LOG.warning("Exception while shutting down Apache Derby runtime");           
        }
    }

    @Override
    public void createDatabase() throws SQLException
    {
        // Rewrites dbUrl itself, so "jdbc:derby:pics" becomes "jdbc:derby:pics;create=true" for
        // this and every later connection; Derby creates the database on connect.
        if (-1 == dbUrl.indexOf("create=true")) {
            dbUrl = dbUrl + ";create=true";
        }
        
        Connection c = null;
        try {
            // The connection is opened only to trigger creation and is closed right away.
            c = getConnection();
        } finally {
            if ( null != c) {
                c.close();
            }
        }
    }
   
}
