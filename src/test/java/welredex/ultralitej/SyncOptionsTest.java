/*
 * Checks how the sync options shape what moves between two in-memory databases, a and b, through
 * the test server from SyncSetup. create gives both databases the same four tables: three are in
 * publications, and local is marked no sync. Tests insert rows with committed inserts, synchronize
 * one side with a chosen option, then read the other side's table to see what arrived. The HTTPS
 * test replaces the server with one started on a newly made key pair.
 */
package welredex.ultralitej;

import static org.junit.Assert.*;
import static welredex.ultralitej.SqlHelper.assertError;
import static welredex.ultralitej.SqlHelper.rows;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syncserver.SyncServer;

/**
 * The sync options: publications and predicates, no-sync tables and stopped sync deletes,
 * download-only, upload-only, ping, last download time, HTTPS, authentication parameters and a
 * new password, each through the stand-in server.
 */
public class SyncOptionsTest extends SyncSetup {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Tables one (publication p1), two (p2), three (pw, rows with id below 10) and local (no sync). */
    protected Connection create(String name) throws ULjException {
        Connection conn = DatabaseManager.createDatabase(DatabaseManager.createConfigurationNonPersistent(name));
        conn.schemaCreateBegin();
        for (String table : new String[] {"one", "two", "three", "local"}) {
            TableSchema t = conn.createTable(table);
            t.createColumn("id", Domain.INTEGER);
            t.createPrimaryIndex("pk").addColumn("id", IndexSchema.ASCENDING);
            t.setNoSync(table.equals("local"));
        }
        conn.createPublication("p1", new String[] {"one"});
        conn.createPublication("p2", new String[] {"two"});
        conn.schemaCreateComplete();
        // pw is created through SQL, and its WHERE clause limits its rows to ids below 10.
        PreparedStatement ps = conn.prepareStatement("CREATE PUBLICATION pw (TABLE three WHERE id < 10)");
        ps.execute();
        ps.close();
        return conn;
    }

    private static void insert(Connection conn, String table, int... ids) throws ULjException {
        for (int id : ids) {
            // exec here is SyncSetup's, which commits after each insert.
            exec(conn, "INSERT INTO " + table + " (id) VALUES (?)", id);
        }
    }

    private static String ids(Connection conn, String table) throws ULjException {
        return rows(conn, "SELECT id FROM " + table + " ORDER BY id");
    }

    @Test
    public void onePublicationOfTwoMovesOnlyItsTables() throws ULjException {
        insert(a, "one", 1);
        insert(a, "two", 2);
        // Only the row of one, in p1, is uploaded; the row of two waits for a sync of p2.
        assertEquals(1, sync(a, "p1").getSentRowCount());
        insert(b, "two", 3);
        sync(b, "p2");
        // b's sync of p2 uploads 3 but downloads nothing of one, which p2 leaves out.
        assertEquals("", ids(b, "one"));
        sync(a, "p2");
        assertEquals("2;3;", ids(a, "two"));
        sync(b, "p1");
        assertEquals("1;", ids(b, "one"));
    }

    @Test
    public void aPublicationWithNoTablesLeftBetweenOthers() throws ULjException {
        exec(a, "ALTER PUBLICATION p2 DELETE TABLE two");
        insert(a, "one", 1);
        // p2 has no tables left and lies between p1 and pw, yet syncing p1 still sends its one
        // row.
        assertEquals(1, sync(a, "p1").getSentRowCount());
    }

    @Test
    public void publicationWithWhereUploadsMatchingRows() throws ULjException {
        insert(a, "three", 1, 20, 5);
        // Of ids 1, 20 and 5, only 1 and 5 are below 10.
        assertEquals(2, sync(a, "pw").getSentRowCount());
        sync(b, "pw");
        assertEquals("1;5;", ids(b, "three"));
    }

    @Test
    public void noSyncTablesAndStoppedDeletesAreNotUploaded() throws ULjException {
        a.disableSynchronization("two");
        a.setNeverSynchronized("three");
        insert(a, "one", 1, 2, 3);
        insert(a, "two", 4);
        insert(a, "three", 5);
        insert(a, "local", 6);
        // Only the three rows of one count: two is disabled, three is never synchronized and local
        // is no sync.
        assertEquals(3, sync(a, null).getSentRowCount());
        a.stopSynchronizationDelete();
        exec(a, "DELETE FROM one WHERE id = ?", 1);
        a.startSynchronizationDelete();
        exec(a, "DELETE FROM one WHERE id = ?", 2);
        // The delete of 1, made while sync deletes were stopped, is not uploaded, so only the
        // delete of 2 is sent.
        assertEquals(1, sync(a, null).getSentRowCount());
        sync(b, null);
        // The server still holds 1, so b downloads ids 1 and 3.
        assertEquals("1;3;", ids(b, "one"));
        assertEquals("", ids(b, "two") + ids(b, "three"));
    }

    @Test
    public void downloadOnlyKeepsLocalChangesAndUploadOnlyDownloadsNothing() throws ULjException {
        insert(a, "one", 1);
        sync(a, "p1");
        insert(b, "one", 2);
        SyncParms parms = parms(b, SyncParms.HTTP_STREAM, "p1");
        parms.setDownloadOnly(true);
        b.synchronize(parms);
        // Download-only uploads nothing yet brings a's 1, so b keeps its own 2 beside it.
        assertEquals(0, parms.getSyncResult().getSentRowCount());
        assertEquals("1;2;", ids(b, "one"));
        insert(a, "one", 3);
        parms = parms(a, SyncParms.HTTP_STREAM, "p1");
        parms.setUploadOnly(true);
        a.synchronize(parms);
        // Upload-only receives nothing, so a lacks b's 2, which was never uploaded.
        assertEquals(0, parms.getSyncResult().getReceivedRowCount());
        assertEquals("1;3;", ids(a, "one"));
        assertEquals(1, sync(b, "p1").getSentRowCount());
        assertEquals("1;2;3;", ids(b, "one"));
    }

    @Test
    public void pingReachesTheServerAndMovesNoData() throws ULjException {
        insert(a, "one", 1);
        SyncParms parms = parms(a, SyncParms.HTTP_STREAM, "p1");
        parms.setPingOnly(true);
        a.synchronize(parms);
        assertEquals(0, parms.getSyncResult().getSentRowCount());
        sync(b, "p1");
        assertEquals("", ids(b, "one"));
        parms.setPassword("wrong");
        // A wrong password makes even a ping fail with an error code.
        assertError(-857, () -> a.synchronize(parms));
    }

    @Test
    public void resetLastDownloadTimeGivesAFullDownload() throws ULjException {
        insert(a, "one", 1);
        sync(a, "p1");
        sync(b, "p1");
        b.stopSynchronizationDelete();
        exec(b, "DELETE FROM one WHERE id = ?", 1);
        b.startSynchronizationDelete();
        // The local delete was not recorded for upload, and the server has nothing new since b's
        // last download, so 1 stays missing.
        assertEquals(0, sync(b, "p1").getReceivedRowCount());
        b.resetLastDownloadTime("p1");
        // After the reset the whole publication downloads again, bringing back 1.
        assertEquals(1, sync(b, "p1").getReceivedRowCount());
        assertEquals("1;", ids(b, "one"));
    }

    @Test
    public void httpsWithATrustedCertificateAndANameMismatch() throws Exception {
        File keys = new File(tmp.getRoot(), "server.p12");
        File cert = new File(tmp.getRoot(), "server.pem");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        // keytool makes a key pair for CN=localhost in a PKCS12 store, then exports its
        // certificate in PEM form for the client to trust.
        run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit");
        run(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", keys.getPath(),
            "-storepass", "changeit", "-file", cert.getPath());
        server.stop();
        // The replacement server uses that key store; parms is called after it, so the port it
        // reads is this server's.
        server = new SyncServer(0, users, keys.getPath(), "changeit");
        insert(a, "one", 1);
        SyncParms parms = parms(a, SyncParms.HTTPS_STREAM, "p1");
        StreamHTTPSParms https = (StreamHTTPSParms) parms.getStreamParms();
        https.setTrustedCertificates(cert.getPath());
        https.setCertificateName("localhost");
        a.synchronize(parms);
        assertEquals(1, parms.getSyncResult().getSentRowCount());
        // A name that does not match the certificate's CN makes the same sync fail.
        https.setCertificateName("elsewhere");
        try {
            a.synchronize(parms);
            fail();
        } catch (ULjException e) {
            assertEquals(-85, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("HTTPS_UNAUTHORIZED"));
        }
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = new byte[65536];
        // One read gathers output only for the failure message; n is -1 at end of stream with no
        // output, hence the Math.max.
        int n = p.getInputStream().read(out);
        assertEquals(new String(out, 0, Math.max(n, 0)), 0, p.waitFor());
    }

    @Test
    public void authenticationParmsAndNewPasswordReachTheServer() throws ULjException {
        SyncParms parms = parms(a, SyncParms.HTTP_STREAM, "p1");
        parms.setAuthenticationParms("first,second");
        parms.setNewPassword("newer");
        a.synchronize(parms);
        // The comma-separated string reaches the server as two separate parameters.
        assertEquals(Arrays.asList("first", "second"), server.getAuthenticationParms("alice"));
        // The sync above set alice's password to newer, so sync, which sends secret, is refused.
        assertError(-857, () -> sync(a, "p1"));
        parms = parms(a, SyncParms.HTTP_STREAM, "p1");
        parms.setPassword("newer");
        // an empty list is taken as none
        parms.setAuthenticationParms("");
        a.synchronize(parms);
    }
}
