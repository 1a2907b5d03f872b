package welredex.ultralitej;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import syncserver.SyncServer;

/**
 * Jobs of the sync client: two in-memory databases synchronize through the stand-in server.
 */
public class SyncTest {
    private SyncServer server;
    private Connection a;
    private Connection b;

    @Before
    public void start() throws Exception {
        Map<String, String> users = new HashMap<String, String>();
        users.put("alice", "secret");
        server = new SyncServer(0, users);
        a = create("synca");
        b = create("syncb");
    }

    @After
    public void stop() throws ULjException {
        server.stop();
        a.dropDatabase();
        b.dropDatabase();
    }

    private static Connection create(String name) throws ULjException {
        Connection conn = DatabaseManager.createDatabase(DatabaseManager.createConfigurationNonPersistent(name));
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

    private static void exec(Connection conn, String sql, Object... args) throws ULjException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof byte[]) {
                ps.set(i + 1, (byte[]) args[i]);
            } else if (args[i] instanceof Integer) {
                ps.set(i + 1, ((Integer) args[i]).intValue());
            } else {
                ps.set(i + 1, (String) args[i]);
            }
        }
        ps.execute();
        ps.close();
        conn.commit();
    }

    private static String rows(Connection conn) throws ULjException {
        PreparedStatement ps = conn.prepareStatement("SELECT id, name FROM item ORDER BY id");
        ResultSet rs = ps.executeQuery();
        StringBuffer sb = new StringBuffer();
        while (rs.next()) {
            sb.append(rs.getInt(1)).append(',').append(rs.getString(2)).append(';');
        }
        rs.close();
        ps.close();
        return sb.toString();
    }

    private SyncParms parms(Connection conn, String password) throws ULjException {
        SyncParms parms = conn.createSyncParms("alice", "v1");
        parms.setPassword(password);
        parms.setPublications("pub");
        parms.getStreamParms().setHost("127.0.0.1");
        parms.getStreamParms().setPort(server.getPort());
        return parms;
    }

    private SyncResult sync(Connection conn) throws ULjException {
        SyncParms parms = parms(conn, "secret");
        conn.synchronize(parms);
        return parms.getSyncResult();
    }

    @Test
    public void twoDatabasesSyncThroughTheServer() throws ULjException {
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 1, "one");
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 2, "two");
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 3, "three");
        exec(a, "UPDATE item SET name = ? WHERE id = ?", "uno", 1);
        exec(a, "DELETE FROM item WHERE id = ?", 2);
        sync(a);
        sync(b);
        assertEquals("1,uno;3,three;", rows(b));
        exec(b, "UPDATE item SET name = ? WHERE id = ?", "tres", 3);
        sync(b);
        sync(a);
        assertEquals("1,uno;3,tres;", rows(a));
    }

    @Test
    public void resultAndObserverReportTheSync() throws ULjException {
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 1, "one");
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 2, "two");
        final List<Integer> states = new ArrayList<Integer>();
        SyncParms parms = parms(a, "secret");
        parms.setSyncObserver(new SyncObserver() {
            public boolean syncProgress(int state, SyncResult result) {
                if (states.isEmpty() || states.get(states.size() - 1) != state) {
                    states.add(state);
                }
                return false;
            }
        });
        long before = System.currentTimeMillis();
        a.synchronize(parms);
        assertEquals(2, parms.getSyncResult().getSentRowCount());
        assertEquals(2, parms.getSyncResult().getReceivedRowCount());
        assertTrue(Math.abs(a.getLastDownloadTime("pub").getTime() - before) < 60000);
        assertEquals(Arrays.asList(1, 3, 4, 5, 6, 7, 6, 8, 9, 11, 12), states);
        SyncResult result = sync(b);
        assertEquals(0, result.getSentRowCount());
        assertEquals(2, result.getReceivedRowCount());
    }

    @Test
    public void longBinaryGoesFromAToB() throws ULjException {
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + i / 256);
        }
        exec(a, "INSERT INTO item (id, data) VALUES (?, ?)", 1, data);
        sync(a);
        sync(b);
        PreparedStatement ps = b.prepareStatement("SELECT data FROM item WHERE id = 1");
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertArrayEquals(data, rs.getBytes(1));
        rs.close();
        ps.close();
    }

    @Test
    public void anUpdateCountsAsOneSentRow() throws ULjException {
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 1, "one");
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 2, "two");
        sync(a);
        exec(a, "UPDATE item SET name = ? WHERE id = ?", "uno", 1);
        exec(a, "DELETE FROM item WHERE id = ?", 2);
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 3, "three");
        assertEquals(3, sync(a).getSentRowCount());
    }

    @Test
    public void aDeleteIsDownloaded() throws ULjException {
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 1, "one");
        sync(a);
        sync(b);
        exec(a, "DELETE FROM item WHERE id = ?", 1);
        sync(a);
        sync(b);
        assertEquals("", rows(b));
    }

    @Test
    public void theSameKeyFromTwoDatabasesIsOneRow() throws ULjException {
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 9, "from a");
        sync(a);
        exec(b, "INSERT INTO item (id, name) VALUES (?, ?)", 9, "from b");
        sync(b);
        Connection c = create("syncc");
        SyncResult result = sync(c);
        String got = rows(c);
        c.dropDatabase();
        assertEquals(1, result.getReceivedRowCount());
        assertEquals("9,from b;", got);
    }

    @Test
    public void stoppedServerAndWrongPasswordFail() throws ULjException {
        exec(a, "INSERT INTO item (id, name) VALUES (?, ?)", 1, "one");
        String[][] logins = {{"alice", "wrong"}, {"bob", "secret"}};
        for (String[] login : logins) {
            SyncParms parms = parms(a, login[1]);
            parms.setUserName(login[0]);
            try {
                a.synchronize(parms);
                fail();
            } catch (ULjException e) {
                assertEquals(-857, e.getErrorCode());
            }
            assertEquals(SyncResult.AuthStatusCode.INVALID, parms.getSyncResult().getAuthStatus());
        }
        assertEquals(1, sync(a).getSentRowCount());
        server.stop();
        try {
            sync(a);
            fail();
        } catch (ULjException e) {
            assertEquals(-85, e.getErrorCode());
        }
    }
}
