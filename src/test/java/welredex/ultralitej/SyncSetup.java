package welredex.ultralitej;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

import syncserver.SyncServer;

/**
 * The sync tests' setup: the stand-in server with user alice and two in-memory databases a and
 * b, each made by the test's create.
 */
public abstract class SyncSetup {
    /**
     * The same map is passed to every server, including the HTTPS one built by a test.
     */
    protected final Map<String, String> users = new HashMap<String, String>();
    protected SyncServer server;
    protected Connection a;
    protected Connection b;

    /** Makes the database with the test's schema. */
    protected abstract Connection create(String name) throws ULjException;

    @Before
    public void start() throws Exception {
        users.put("alice", "secret");
        // Port 0 lets the server choose a free port, and parms reads it back through getPort.
        server = new SyncServer(0, users);
        // Each subclass's create gives both databases the same schema.
        a = create("synca");
        b = create("syncb");
    }

    @After
    public void stop() throws ULjException {
        // This stops whichever server the test left in the field, including a replacement.
        server.stop();
        a.dropDatabase();
        b.dropDatabase();
    }

    /** Executes sql with args and commits. */
    protected static void exec(Connection conn, String sql, Object... args) throws ULjException {
        SqlHelper.exec(conn, sql, args);
        // Committed at once, so the change is in the database before any sync.
        conn.commit();
    }

    /** Parameters for alice to synchronize the publications over the stream. */
    protected SyncParms parms(Connection conn, int stream, String publications) throws ULjException {
        // User alice with the password put in users; a null publications value is what the sync
        // option tests use for all tables.
        SyncParms parms = conn.createSyncParms(stream, "alice", "v1");
        parms.setPassword("secret");
        parms.setPublications(publications);
        parms.getStreamParms().setHost("127.0.0.1");
        parms.getStreamParms().setPort(server.getPort());
        return parms;
    }

    /**
     * This is a plain HTTP sync, and it returns that sync's own result.
     */
    protected SyncResult sync(Connection conn, String publications) throws ULjException {
        SyncParms parms = parms(conn, SyncParms.HTTP_STREAM, publications);
        conn.synchronize(parms);
        return parms.getSyncResult();
    }
}
