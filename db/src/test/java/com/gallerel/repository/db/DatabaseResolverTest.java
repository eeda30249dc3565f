/*
 * Checks how DatabaseResolver picks a database from a JDBC URL and reads the URL's parts. A
 * jdbc:derby URL yields an EmbeddedDerby that can be started, created, queried and stopped.
 * Another database type yields the generic DatabaseImpl. A string without the jdbc prefix is
 * refused with SQLException.
 */
package com.gallerel.repository.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

import com.gallerel.repository.db.derby.EmbeddedDerby;

public class DatabaseResolverTest {

    @Test
    public void resolvesAndRunsAnEmbeddedDerbyDatabase() throws Exception {
        // A fresh temporary folder, so each run starts with a database folder that does not exist
        // yet.
        File dir = Files.createTempDirectory("db").toFile();
        Database db = DatabaseResolver.resolve("org.apache.derby.jdbc.EmbeddedDriver",
                "jdbc:derby:" + new File(dir, "test").getPath(), null, null);
        assertTrue(db instanceof EmbeddedDerby);
        db.start();
        db.createDatabase();
        Connection c = db.getConnection();
        try {
            // Derby's VALUES clause evaluates an expression without a table, so this proves the
            // connection works on the newly created, empty database.
            ResultSet rs = c.createStatement().executeQuery("VALUES 1 + 1");
            rs.next();
            assertEquals(2, rs.getInt(1));
        } finally {
            c.close();
        }
        db.stop();
        // After stop, getConnection must throw SQLException; reaching the AssertionError means the
        // engine still accepted a connection.
        try {
            db.getConnection();
            throw new AssertionError("Derby still running");
        } catch (SQLException expected) {
            // the engine is shut down
        }
    }

    @Test
    public void resolvesTheGenericDatabaseForAnotherType() throws Exception {
        // The driver class is Derby's, yet the result is the generic class, so the type read from
        // the URL ('other') decides the implementation rather than the driver.
        Database db = DatabaseResolver.resolve("org.apache.derby.jdbc.EmbeddedDriver",
                "jdbc:other:db", "user", "secret");
        assertEquals(DatabaseImpl.class, db.getClass());
        assertEquals("user", db.getUserName());
    }

    @Test
    public void readsTheUrlOfALocalAndANetworkDatabase() throws Exception {
        String local = "jdbc:derby:dir/db;create=true";
        assertEquals("derby", DatabaseResolver.getDatabaseTypeFromURL(local));
        // For a URL without '//' the host is reported as localhost, and the name is the text after
        // the type up to ';', so 'dir/db;create=true' gives 'dir/db'.
        assertEquals("localhost", DatabaseResolver.getDatabaseHostFromURL(local));
        assertEquals("dir/db", DatabaseResolver.getDatabaseNameFromURL(local));

        String network = "jdbc:derby://host:1527/db";
        assertEquals("derby", DatabaseResolver.getDatabaseTypeFromURL(network));
        // These assertions fix what the resolver returns for a network URL: the text between the
        // type and the port, '//host', as both host and name.
        assertEquals("//host", DatabaseResolver.getDatabaseHostFromURL(network));
        assertEquals("//host", DatabaseResolver.getDatabaseNameFromURL(network));
        // A subprotocol such as 'memory:' is dropped from the name, leaving 'db'.
        assertEquals("db", DatabaseResolver.getDatabaseNameFromURL("jdbc:derby:memory:db"));
    }

    @Test(expected = SQLException.class)
    public void refusesAUrlThatIsNotJdbc() throws Exception {
        // Without the jdbc: prefix there is no type to read; the expected SQLException on the
        // annotation makes any other outcome a failure.
        DatabaseResolver.getDatabaseTypeFromURL("derby");
    }
}
