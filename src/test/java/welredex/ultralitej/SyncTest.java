package welredex.ultralitej;

import static org.junit.Assert.*;
import static welredex.ultralitej.SqlHelper.assertError;
import static welredex.ultralitej.SqlHelper.rows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The sync client: two in-memory databases synchronize through the stand-in server.
 */
public class SyncTest extends SyncSetup {
    /**
     * rows renders each row as "id,name;", for example "1,uno;3,three;".
     */
    private static final String ITEMS = "SELECT id, name FROM item ORDER BY id";

    protected Connection create(String name) throws ULjException {
        ConfigNonPersistent config = DatabaseManager.createConfigurationNonPersistent(name);
        // with large pages a blob's page outgrows the buffer that the download is read through
        if (name.startsWith("big"))
            config.setPageSize(16384);
        Connection conn = DatabaseManager.createDatabase(config);
        conn.schemaCreateBegin();
        TableSchema item = conn.createTable("item");
        item.createColumn("id", Domain.INTEGER);
        item.createColumn("name", Domain.VARCHAR, 20).setNullable(true);
        item.createColumn("data", Domain.LONGBINARY).setNullable(true);
        item.createPrimaryIndex("pk").addColumn("id", IndexSchema.ASCENDING);
        conn.createPublication("pub", new String[] {"item"});
        conn.schemaCreateComplete();
        return conn;
    }

    @Test
    public void twoDatabasesSyncThroughTheServer() throws ULjException {
        // Insert, update and delete all happen before the first sync, so b receives only the net
        // rows.
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 1, "one");
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 2, "two");
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 3, "three");
        exec(a, "UPDATE item SET name = ? WHERE id = ?", "uno", 1);
        exec(a, "DELETE FROM item WHERE id = ?", 2);
        sync(a, "pub");
        sync(b, "pub");
        assertEquals("1,uno;3,three;", rows(b, ITEMS));
        exec(b, "UPDATE item SET name = ? WHERE id = ?", "tres", 3);
        sync(b, "pub");
        sync(a, "pub");
        assertEquals("1,uno;3,tres;", rows(a, ITEMS));
    }

    @Test
    public void resultAndObserverReportTheSync() throws ULjException {
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 1, "one");
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 2, "two");
        final List<Integer> states = new ArrayList<Integer>();
        SyncParms parms = parms(a, SyncParms.HTTP_STREAM, "pub");
        parms.setSyncObserver(new SyncObserver() {
            public boolean syncProgress(int state, SyncResult result) {
                // A state is recorded only when it differs from the last one. A repeated number in
                // the list therefore means another state came in between.
                if (states.isEmpty() || states.get(states.size() - 1) != state) {
                    states.add(state);
                }
                // false is returned on every call, and the sync still completes.
                return false;
            }
        });
        long before = System.currentTimeMillis();
        a.synchronize(parms);
        assertEquals(2, parms.getSyncResult().getSentRowCount());
        // Two rows are received, the same two a uploaded.
        assertEquals(2, parms.getSyncResult().getReceivedRowCount());
        assertTrue(Math.abs(a.getLastDownloadTime("pub").getTime() - before) < 60000);
        // 6 appears twice because 7 comes between its two runs.
        assertEquals(Arrays.asList(1, 3, 4, 5, 6, 7, 6, 8, 9, 11, 12), states);
        SyncResult result = sync(b, "pub");
        assertEquals(0, result.getSentRowCount());
        assertEquals(2, result.getReceivedRowCount());
    }

    /** The data of the item whose id is given. */
    private static byte[] data(Connection conn, int id) throws ULjException {
        PreparedStatement ps = SqlHelper.prepare(conn, "SELECT data FROM item WHERE id = ?", id);
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        byte[] data = rs.getBytes(1);
        rs.close();
        ps.close();
        return data;
    }

    @Test
    public void longBinaryGoesFromAToB() throws ULjException {
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) {
            // Each byte depends on its index, so shifted or repeated blocks would differ. For
            // example, i = 256 gives 7936 + 1 = 7937, which stores as byte 1.
            data[i] = (byte) (i * 31 + i / 256);
        }
        exec(a, "INSERT INTO item (id, data) VALUES (?, ?)", 1, data);
        sync(a, "pub");
        sync(b, "pub");
        assertArrayEquals(data, data(b, 1));
        // c and d have 16 KiB pages; teardown drops only a and b, hence the drops below.
        Connection c = create("bigc");
        Connection d = create("bigd");
        exec(c, "INSERT INTO item (id, data) VALUES (?, ?)", 2, data);
        sync(c, "pub");
        sync(d, "pub");
        assertArrayEquals(data, data(d, 2));
        c.dropDatabase();
        d.dropDatabase();
    }

    @Test
    public void anUpdateCountsAsOneSentRow() throws ULjException {
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 1, "one");
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 2, "two");
        sync(a, "pub");
        exec(a, "UPDATE item SET name = ? WHERE id = ?", "uno", 1);
        exec(a, "DELETE FROM item WHERE id = ?", 2);
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 3, "three");
        // After the first sync, the update, the delete and the insert count one sent row each: 3.
        assertEquals(3, sync(a, "pub").getSentRowCount());
    }

    @Test
    public void aDeleteIsDownloaded() throws ULjException {
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 1, "one");
        sync(a, "pub");
        sync(b, "pub");
        exec(a, "DELETE FROM item WHERE id = ?", 1);
        sync(a, "pub");
        sync(b, "pub");
        assertEquals("", rows(b, ITEMS));
    }

    @Test
    public void theSameKeyFromTwoDatabasesIsOneRow() throws ULjException {
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 9, "from a");
        sync(a, "pub");
        exec(b, "INSERT INTO item (id, name) VALUES (?, ?)", 9, "from b");
        // Both databases upload key 9, and the server keeps b's later row.
        sync(b, "pub");
        Connection c = create("syncc");
        SyncResult result = sync(c, "pub");
        String got = rows(c, ITEMS);
        // The database is dropped before the asserts, so a failure does not leave it behind.
        c.dropDatabase();
        assertEquals(1, result.getReceivedRowCount());
        assertEquals("9,from b;", got);
    }

    @Test
    public void stoppedServerAndWrongPasswordFail() throws ULjException {
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 1, "one");
        SyncParms parms = parms(a, SyncParms.HTTP_STREAM, "pub");
        parms.setPassword("wrong");
        assertError(-857, () -> a.synchronize(parms));
        // A failed sync leaves row 1 pending, so the next good sync still sends it.
        assertEquals(SyncResult.AuthStatusCode.INVALID, parms.getSyncResult().getAuthStatus());
        assertEquals(1, sync(a, "pub").getSentRowCount());
        server.stop();
        // With the server stopped, the sync fails with -85.
        assertError(-85, () -> sync(a, "pub"));
    }
}
