/*
 * Checks that a new non-persistent database holds default options in sysinternal, which a second
 * connection made with the same configuration name can also read. After dropDatabase, connecting
 * by that name fails with -105.
 */
package welredex.ultralitej;

import static org.junit.Assert.*;
import static welredex.ultralitej.SqlHelper.assertError;

import org.junit.Test;

/**
 * An in-memory database is created, connected twice, released and dropped.
 */
public class CreateDatabaseTest {
    @Test
    public void createConnectReleaseDrop() throws ULjException {
        ConfigNonPersistent config = DatabaseManager.createConfigurationNonPersistent("created");
        Connection conn = DatabaseManager.createDatabase(config);
        PreparedStatement ps = conn.prepareStatement("SELECT value FROM sysinternal WHERE name = ?");
        // The option name is bound as a parameter here, while the second query puts it in the SQL
        // text.
        ps.set(1, "date_order");
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals("YMD", rs.getString(1));
        assertFalse(rs.next());
        rs.close();
        ps.close();

        // A second connection, made through the configuration of the same name, sees the same
        // database.
        Connection second = DatabaseManager.connect(config);
        ps = second.prepareStatement("SELECT value FROM sysinternal WHERE name = 'precision'");
        rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals("30", rs.getString(1));
        rs.close();
        ps.close();
        second.release();

        // The database is dropped from the first connection after the second has been released.
        conn.dropDatabase();
        // A fresh configuration with the same name no longer finds a database.
        assertError(-105, () -> DatabaseManager.connect(DatabaseManager.createConfigurationNonPersistent("created")));
    }
}
