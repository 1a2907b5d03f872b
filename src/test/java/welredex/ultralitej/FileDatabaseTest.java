/*
 * Tests that database files keep their contents when they are closed and opened again. Each test
 * builds a ConfigFile through config(), creates the file with createDatabase, writes schema and
 * rows, and then ends the connection by release, emergencyShutdown or dropDatabase. It then calls
 * connect with a config for the same path and checks rows, system tables and error codes through
 * the SqlHelper methods rows, exec, prepare and assertError. createDatabase must come first,
 * because connect on a missing file fails, as mistakes shows.
 */
package welredex.ultralitej;

import static org.junit.Assert.*;
import static welredex.ultralitej.SqlHelper.*;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File databases: each test creates its database in a temporary folder and reads it back after
 * reopening it.
 */
public class FileDatabaseTest {
    /**
     * JUnit gives each test a new empty folder, so file names may repeat from one test to the
     * next.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * Builds a config for a file in the temporary folder with password pw1; calling it twice with
     * one name gives two configs for the same file, which is how encryption and mistakes reopen a
     * database.
     */
    private ConfigFile config(String name) throws ULjException {
        ConfigFile config = DatabaseManager.createConfigurationFile(new File(_folder.getRoot(), name).getPath());
        config.setPassword("pw1");
        return config;
    }

    @Test
    public void createReopen() throws ULjException {
        ConfigFile config = config("one.udb");
        Connection conn = DatabaseManager.createDatabase(config);
        // The table, index, foreign key and publication calls below sit between schemaCreateBegin
        // and schemaCreateComplete.
        conn.schemaCreateBegin();
        TableSchema t = conn.createTable("parent");
        t.createColumn("id", Domain.INTEGER);
        t.createColumn("name", Domain.VARCHAR, 20).setNullable(true);
        t.createPrimaryIndex("pk").addColumn("id", IndexSchema.ASCENDING);
        t.createIndex("byname").addColumn("name", IndexSchema.DESCENDING);
        t = conn.createTable("child");
        t.createColumn("cid", Domain.INTEGER);
        t.createColumn("pid", Domain.INTEGER);
        t.createPrimaryIndex("cpk").addColumn("cid", IndexSchema.ASCENDING);
        // Links child.pid to parent.id, which is why dropTable("parent") is refused with -214
        // after the reopen.
        conn.createForeignKey("fk_parent", "child", "parent").addColumnReference("pid", "id");
        conn.createPublication("pub1", new String[] {"parent"});
        conn.schemaCreateComplete();
        conn.setOption("my_option", "kept");
        // SQL DDL after the API schema: ALTER gives column c a default of 7, which both the row
        // inserted below and the later row 6 read back.
        conn.prepareStatement("CREATE TABLE extra(k INTEGER PRIMARY KEY, v VARCHAR(10))").execute();
        conn.prepareStatement("ALTER TABLE extra ADD c INT DEFAULT 7").execute();
        PreparedStatement ps = conn.prepareStatement("INSERT INTO parent(id, name) VALUES(?, ?)");
        ps.set(1, 1);
        ps.set(2, "one");
        ps.execute();
        ps.set(1, 2);
        ps.set(2, "two");
        ps.execute();
        ps.close();
        conn.prepareStatement("INSERT INTO child(cid, pid) VALUES(10, 2)").execute();
        conn.prepareStatement("INSERT INTO extra(k, v) VALUES(5, 'five')").execute();
        conn.commit();
        // Left uncommitted by a second connection when the database goes down.
        Connection other = DatabaseManager.connect(config);
        // Row 3 is never committed by this second connection, so it is missing after the shutdown.
        other.prepareStatement("INSERT INTO parent(id, name) VALUES(3, 'three')").execute();
        // Row 4 is committed by conn, so it survives the emergency shutdown.
        conn.prepareStatement("INSERT INTO parent(id, name) VALUES(4, 'four')").execute();
        conn.commit();
        // Ends without a release, and the second connection is never released either.
        conn.emergencyShutdown();

        Connection reopened = DatabaseManager.connect(config);
        // Ascending by name gives four, one, two, so id 4 comes first.
        assertEquals("4,four;1,one;2,two;", rows(reopened, "SELECT id, name FROM parent ORDER BY name"));
        assertEquals("10,2;", rows(reopened, "SELECT cid, pid FROM child"));
        assertEquals("kept", reopened.getOption("my_option"));
        assertEquals("ul_no_pub;pub1;", rows(reopened, "SELECT publication_name FROM syspublications"));
        assertEquals("byname;pk;", rows(reopened, "SELECT index_name FROM sysindex WHERE table_id = 9 ORDER BY index_name"));
        // Primary key 1 already exists after the reopen, so the insert fails with -193.
        assertError(-193, () -> exec(reopened, "INSERT INTO parent(id, name) VALUES(1, 'again')"));
        // the foreign key of child refers to parent
        assertError(-214, () -> reopened.dropTable("parent"));
        // Only k is given: v reads null and c takes its default 7.
        exec(reopened, "INSERT INTO extra(k) VALUES(?)", 6);
        assertEquals("5,five,7;6,null,7;", rows(reopened, "SELECT k, v, c FROM extra"));
        reopened.commit();
        reopened.release();
    }

    @Test
    public void alterTableReopens() throws ULjException {
        // Six storage layouts: shadow paging on and off, write at end, 4096 byte pages, lazy index
        // loading and no index persistence; the chained setters' result is cast back to
        // ConfigFile.
        ConfigFile[] configs = {
            config("alter.udb"),
            (ConfigFile)config("alternoshadow.udb").setShadowPaging(false),
            (ConfigFile)config("alteratend.udb").setShadowPaging(false).setWriteAtEnd(true),
            (ConfigFile)config("alter4k.udb").setPageSize(4096),
            (ConfigFile)config("alterlazy.udb").setLazyLoadIndexes(true),
            (ConfigFile)config("alternoindex.udb").setIndexPersistence(false),
        };
        // Each config gets its own file, with the same schema, rows and ALTER statements.
        for (ConfigFile config : configs) {
            Connection conn = DatabaseManager.createDatabase(config);
            exec(conn, "CREATE TABLE n (id INT PRIMARY KEY, p NUMERIC(10,2), w NUMERIC(8,4))");
            exec(conn, "CREATE TABLE t (a INT PRIMARY KEY, b INT, c INT, d INT NOT NULL)");
            exec(conn, "CREATE INDEX ixc ON t(c)");
            exec(conn, "CREATE UNIQUE INDEX ud ON t(d)");
            exec(conn, "CREATE TABLE child (id INT PRIMARY KEY, pid INT, CONSTRAINT fk_parent FOREIGN KEY (pid) REFERENCES n(id))");
            exec(conn, "CREATE TABLE child2 (id INT PRIMARY KEY, pid INT, CONSTRAINT fk_p2 FOREIGN KEY (pid) REFERENCES n(id))");
            for (String table : new String[] {"n", "t", "child", "child2"})
                conn.disableSynchronization(table);
            exec(conn, "INSERT INTO n VALUES (1, 13.25, 0.1429)");
            exec(conn, "INSERT INTO n VALUES (2, -7.5, 2.5)");
            for (int i = 0; i < 30; i++)
                exec(conn, "INSERT INTO t VALUES (?, ?, ?, ?)", i, 100 + i, i % 5, 1000 + i);
            // The rows are committed before the ALTERs, so each altered table already holds stored
            // rows.
            conn.commit();
            // Existing rows take the new column's default, read back as 12.500 with scale 3.
            exec(conn, "ALTER TABLE n ADD c NUMERIC(8,3) DEFAULT 12.5");
            // Widening w keeps the values but shows four decimals: 2.5 reads 2.5000.
            exec(conn, "ALTER TABLE n ALTER w NUMERIC(12,4)");
            // With b gone, t has columns a, c, d, which is why the inserts below give three
            // values.
            exec(conn, "ALTER TABLE t DROP b");
            exec(conn, "ALTER TABLE child RENAME FOREIGN KEY fk_parent TO fk2");
            exec(conn, "ALTER TABLE child2 RENAME CONSTRAINT fk_p2 TO fk3");
            // defaults with an apostrophe, written to syscolumn by ADD and by ALTER
            exec(conn, "ALTER TABLE child ADD q VARCHAR(20) DEFAULT 'it''s'");
            exec(conn, "ALTER TABLE child ADD r VARCHAR(20)");
            exec(conn, "ALTER TABLE child ALTER r VARCHAR(20) DEFAULT 'o''k'");
            // No commit follows the ALTERs, yet the asserts after the reopen see all of their
            // effects.
            conn.release();

            Connection reopened = DatabaseManager.connect(config);
            // p is NUMERIC(10,2), so -7.5 reads back as -7.50.
            assertEquals("1,13.25,0.1429,12.500;2,-7.50,2.5000,12.500;", rows(reopened, "SELECT * FROM n ORDER BY id"));
            assertEquals("3,3,1003;8,3,1008;13,3,1013;18,3,1018;23,3,1023;28,3,1028;",
                rows(reopened, "SELECT a, c, d FROM t WHERE c = ? ORDER BY a", 3));
            // d = 1010 already belongs to row a = 10, so the unique index ud refuses it with -196.
            assertError(-196, () -> exec(reopened, "INSERT INTO t VALUES (40, 9, 1010)"));
            exec(reopened, "INSERT INTO t VALUES (41, 3, 2000)");
            // A lookup by d after the reopen still finds row 20, since 1020 = 1000 + 20.
            assertEquals("20;", rows(reopened, "SELECT a FROM t WHERE d = ?", 1020));
            // Both renamed foreign keys point at n's primary index, prime_key.
            assertEquals("fk2,prime_key;fk3,prime_key;", rows(reopened, "SELECT name, index_name FROM sysforeignkey ORDER BY name"));
            // Only id is set, so pid is null, and q and r take their defaults with each doubled
            // apostrophe read back as one.
            exec(reopened, "INSERT INTO child (id) VALUES (1)");
            assertEquals("1,null,it's,o'k;", rows(reopened, "SELECT * FROM child"));
            reopened.commit();
            reopened.release();
        }
    }

    @Test
    public void writeModes() throws ULjException {
        ConfigFile[] configs = {
            config("shadow.udb"),
            (ConfigFile)config("noshadow.udb").setShadowPaging(false),
            (ConfigFile)config("atend.udb").setShadowPaging(false).setWriteAtEnd(true),
            (ConfigFile)config("shadowatend.udb").setWriteAtEnd(true),
            (ConfigFile)config("noindex.udb").setIndexPersistence(false).setPageSize(4096),
            (ConfigFile)config("lazy.udb").setLazyLoadIndexes(true).setAutocheckpoint(false),
        };
        for (ConfigFile config : configs) {
            Connection conn = DatabaseManager.createDatabase(config);
            conn.prepareStatement("CREATE TABLE t(id INTEGER PRIMARY KEY, v VARCHAR(40), b LONG BINARY NULL)").execute();
            // tv keeps id 2 at list position 1 once tid is dropped
            exec(conn, "CREATE INDEX tid ON t(id)");
            exec(conn, "CREATE INDEX tv ON t(v)");
            exec(conn, "DROP INDEX t.tid");
            PreparedStatement ps = conn.prepareStatement("INSERT INTO t(id, v) VALUES(?, ?)");
            // The values run from value number 1000 to value number 1299, so ordering by v follows
            // id order.
            for (int i = 0; i < 300; ++i) {
                ps.set(1, i);
                ps.set(2, "value number " + (1000 + i));
                ps.execute();
            }
            ps.close();
            // a refused row must not stay in the row store, which is read back without index persistence
            PreparedStatement dup = prepare(conn, "INSERT INTO t(id, v) VALUES(?, ?)", 1, "again");
            assertError(-193, dup::execute);
            dup.close();
            // 3000 bytes, all zero but the last one, so the assert also checks the end of the long
            // value.
            byte[] data = new byte[3000];
            data[2999] = 9;
            ps = conn.prepareStatement("UPDATE t SET b = ? WHERE id = 5");
            ps.set(1, data);
            ps.execute();
            ps.close();
            conn.commit();
            // A checkpoint follows the commit in each of the two writing sessions.
            conn.checkpoint();
            conn.release();

            conn = DatabaseManager.connect(config);
            // Keeps ids 0 to 9 only.
            conn.prepareStatement("DELETE FROM t WHERE id >= 10").execute();
            // 'changed' sorts before every 'value number' string, so id 3 comes first in the ORDER
            // BY v result.
            conn.prepareStatement("UPDATE t SET v = 'changed' WHERE id = 3").execute();
            conn.commit();
            conn.checkpoint();
            conn.release();

            conn = DatabaseManager.connect(config);
            // The database name is the assert's message, so a failure shows which config broke.
            assertEquals(config.getDatabaseName(), "3;0;1;2;4;5;6;7;8;9;", rows(conn, "SELECT id FROM t ORDER BY v"));
            assertEquals("changed;", rows(conn, "SELECT v FROM t WHERE id = 3"));
            ps = conn.prepareStatement("SELECT b FROM t WHERE id = 5");
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertArrayEquals(data, rs.getBytes(1));
            rs.close();
            ps.close();
            conn.release();
        }
    }

    @Test
    public void writeAtEndKeepsTheLastReleaseAfterDropTable() throws ULjException {
        ConfigFile config = (ConfigFile)config("dropend.udb").setShadowPaging(false).setWriteAtEnd(true);
        Connection conn = DatabaseManager.createDatabase(config);
        conn.prepareStatement("CREATE TABLE gone(id INTEGER PRIMARY KEY)").execute();
        conn.release();
        conn = DatabaseManager.connect(config);
        // The drop is not committed before the emergency shutdown.
        conn.dropTable("gone");
        conn.emergencyShutdown();
        conn = DatabaseManager.connect(config);
        // After the reopen the table still exists and is empty, so the uncommitted drop was not
        // kept.
        assertEquals("", rows(conn, "SELECT id FROM gone"));
        conn.release();
    }

    @Test
    public void longValues() throws Exception {
        ConfigFile config = config("long.udb");
        // Kept to measure the file's size across the update rounds.
        File file = new File(config.getDatabaseName());
        byte[] data = new byte[5000];
        StringBuilder sb = new StringBuilder();
        // Byte i is the low 8 bits of i * 7, and the text cycles through a to z, 5000 characters
        // long.
        for (int i = 0; i < data.length; ++i) {
            data[i] = (byte)(i * 7);
            sb.append((char)('a' + i % 26));
        }
        String text = sb.toString();
        Connection conn = DatabaseManager.createDatabase(config);
        conn.prepareStatement("CREATE TABLE docs(id INTEGER PRIMARY KEY, b LONG BINARY NULL, c LONG VARCHAR NULL)").execute();
        // Changes of a table that is not synchronized are not kept for upload, so the old values go.
        conn.disableSynchronization("docs");
        // Row 1 passes whole values to set; row 2 writes the same values through a blob stream and
        // a clob writer, each closed before execute.
        PreparedStatement ps = conn.prepareStatement("INSERT INTO docs(id, b, c) VALUES(?, ?, ?)");
        ps.set(1, 1);
        ps.set(2, data);
        ps.set(3, text);
        ps.execute();
        ps.set(1, 2);
        OutputStream os = ps.getBlobOutputStream(2);
        os.write(data);
        os.close();
        Writer w = ps.getClobWriter(3);
        w.write(text);
        w.close();
        ps.execute();
        ps.close();
        conn.commit();
        conn.release();

        conn = DatabaseManager.connect(config);
        long size = 0;
        // Each round rewrites row 1 with equal values and inserts and deletes row 3, with two
        // commits per round.
        for (int round = 0; round < 8; ++round) {
            ps = conn.prepareStatement("UPDATE docs SET b = ?, c = ? WHERE id = 1");
            ps.set(1, data);
            ps.set(2, text);
            ps.execute();
            ps.close();
            ps = conn.prepareStatement("INSERT INTO docs(id, b, c) VALUES(3, ?, ?)");
            ps.set(1, data);
            ps.set(2, text);
            ps.execute();
            ps.close();
            conn.commit();
            conn.prepareStatement("DELETE FROM docs WHERE id = 3").execute();
            conn.commit();
            // The size after round 3 must equal the size after round 7, so four more rounds of the
            // same changes leave the file no longer.
            if (round == 3) {
                size = file.length();
            }
        }
        assertEquals(size, file.length());
        conn.release();

        conn = DatabaseManager.connect(config);
        ps = conn.prepareStatement("SELECT id, b, c FROM docs ORDER BY id");
        ResultSet rs = ps.executeQuery();
        for (int id = 1; id <= 2; ++id) {
            assertTrue(rs.next());
            assertEquals(id, rs.getInt(1));
            assertArrayEquals(data, rs.getBytes(2));
            assertTrue(text.equals(rs.getString(3)));
        }
        // Row 3 was deleted in the last round, so only ids 1 and 2 remain.
        assertFalse(rs.next());
        rs.close();
        ps.close();
        conn.release();
    }

    /**
     * A simple page cipher for the test: each byte is XORed with a key byte chosen by its position.
     */
    private static class XorEncryption implements EncryptionControl {
        /**
         * Set by initialize; every byte of a page is combined with one byte of it.
         */
        private byte[] _key;

        public void initialize(String key) {
            // getBytes uses the platform's default charset.
            _key = key.getBytes();
        }

        public void decrypt(int page_no, byte[] from, byte[] to) {
            for (int i = 0; i < from.length; ++i) {
                // XOR with the key byte at i modulo the key length, then with the low 8 bits of i;
                // page_no plays no part, and the same position always gets the same mask.
                to[i] = (byte)(from[i] ^ _key[i % _key.length] ^ i);
            }
        }

        public void encrypt(int page_no, byte[] from, byte[] to) {
            // The two XOR masks undo themselves when applied twice, so encrypting is the same step
            // as decrypting.
            decrypt(page_no, from, to);
        }
    }

    @Test
    public void encryption() throws Exception {
        ConfigFile config = config("secret.udb");
        // The cipher is set before createDatabase, so the whole file is written through it.
        config.setEncryption(new XorEncryption());
        Connection conn = DatabaseManager.createDatabase(config);
        conn.prepareStatement("CREATE TABLE t(id INTEGER PRIMARY KEY, v VARCHAR(40))").execute();
        conn.prepareStatement("INSERT INTO t(id, v) VALUES(1, 'plainly visible words')").execute();
        conn.commit();
        conn.release();

        byte[] file = java.nio.file.Files.readAllBytes(new File(config.getDatabaseName()).toPath());
        // ISO-8859-1 turns each byte into exactly one char, so contains() searches the raw bytes.
        String content = new String(file, "ISO-8859-1");
        assertFalse(content.contains("plainly visible"));
        // A system table name must not appear as plain bytes either.
        assertFalse(content.contains("sysinternal"));

        // A new config and a new cipher object for the same file; reading works only if the bytes
        // decrypt the same way.
        config = config("secret.udb");
        config.setEncryption(new XorEncryption());
        conn = DatabaseManager.connect(config);
        assertEquals("1,plainly visible words;", rows(conn, "SELECT id, v FROM t"));
        conn.release();
    }

    @Test
    public void mistakes() throws ULjException {
        ConfigFile config = config("mist.udb");
        // The file does not exist yet, so connect fails with -954.
        assertError(-954, () -> DatabaseManager.connect(config));
        Connection conn = DatabaseManager.createDatabase(config);
        conn.prepareStatement("CREATE TABLE t(id INTEGER PRIMARY KEY)").execute();
        conn.prepareStatement("INSERT INTO t(id) VALUES(7)").execute();
        conn.commit();
        // The file already exists while conn is still open, so a second create fails with -664.
        assertError(-664, () -> DatabaseManager.createDatabase(config("mist.udb")));
        conn.release();
        // Same file with a different password fails with -103.
        assertError(-103, () -> DatabaseManager.connect(config("mist.udb").setPassword("wrong")));
        conn = DatabaseManager.connect(config);
        assertEquals("7;", rows(conn, "SELECT id FROM t"));
        // Deletes the file while conn is still open; conn is not released afterwards.
        conn.dropDatabase();
        assertFalse(new File(config.getDatabaseName()).exists());
    }

    @Test
    public void createIndexAfterDropIndexAndARefusedUniqueIndex() throws ULjException {
        ConfigFile config = config("ids.udb");
        Connection conn = DatabaseManager.createDatabase(config);
        exec(conn, "CREATE TABLE t(a INT PRIMARY KEY, b INT, c INT, d INT)");
        conn.disableSynchronization("t");
        for (int i = 1; i <= 20; ++i)
            exec(conn, "INSERT INTO t(a, b, c, d) VALUES(?, ?, ?, ?)", i, i * 2, i % 3, i + 20);
        conn.commit();
        exec(conn, "CREATE INDEX i1 ON t(b)");
        exec(conn, "CREATE INDEX i2 ON t(c)");
        exec(conn, "DROP INDEX t.i1");
        exec(conn, "CREATE INDEX i3 ON t(d)");
        // The UNIQUE constraint is listed in sysindex as u4 after the reopen.
        exec(conn, "ALTER TABLE t ADD CONSTRAINT u4 UNIQUE(a)");
        // the refused index is taken off the table again
        assertError(-196, () -> exec(conn, "CREATE UNIQUE INDEX ux ON t(c)"));
        // Index i2 on c still answers correctly after the refused unique index on c.
        assertEquals("1;4;7;10;13;16;19;", rows(conn, "SELECT a FROM t WHERE c = ?", 1));
        conn.release();

        Connection reopened = DatabaseManager.connect(config);
        // Neither the dropped i1 nor the refused ux comes back after the reopen.
        assertEquals("i2;i3;prime_key;u4;", rows(reopened, "SELECT index_name FROM sysindex WHERE table_id = 9 ORDER BY index_name"));
        assertEquals("10;", rows(reopened, "SELECT a FROM t WHERE d = ?", 30));
        reopened.release();
    }
}
