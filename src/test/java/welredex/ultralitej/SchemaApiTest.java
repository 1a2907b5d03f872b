package welredex.ultralitej;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 5 and 6: the schema API, options and properties.
 */
public class SchemaApiTest {
    private Connection conn;

    @Before
    public void open() throws ULjException {
        conn = DatabaseManager.createDatabase(DatabaseManager.createConfigurationNonPersistent("schemaapi"));
    }

    @After
    public void close() throws ULjException {
        DatabaseManager.setErrorLanguage("en");
        conn.dropDatabase();
    }

    private String rows(String sql) throws ULjException {
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        StringBuffer sb = new StringBuffer();
        while (rs.next())
            sb.append(rs.getString(1)).append(';');
        rs.close();
        ps.close();
        return sb.toString();
    }

    @Test
    public void schemaApi() throws ULjException {
        conn.schemaCreateBegin();
        TableSchema dept = conn.createTable("dept");
        dept.createColumn("id", Domain.INTEGER);
        dept.createColumn("name", Domain.VARCHAR, 20);
        dept.createPrimaryIndex("pk").addColumn("id", IndexSchema.ASCENDING);
        dept.createUniqueKey("uk").addColumn("name", IndexSchema.ASCENDING);
        TableSchema emp = conn.createTable("emp");
        emp.createColumn("id", Domain.INTEGER);
        emp.createColumn("dept", Domain.INTEGER).setNullable(true);
        emp.createPrimaryIndex("pk").addColumn("id", IndexSchema.ASCENDING);
        emp.createIndex("ix").addColumn("dept", IndexSchema.DESCENDING);
        conn.createForeignKey("fk", "emp", "dept").addColumnReference("dept", "id");
        conn.createPublication("p", new String[] { "dept" });
        conn.schemaCreateComplete();
        assertEquals("dept;emp;", rows("SELECT table_name FROM systable WHERE table_id > 8 ORDER BY 1"));

        PreparedStatement ps = conn.prepareStatement("INSERT INTO dept VALUES (1, 'x')");
        ps.execute();
        ps.close();
        conn.commit();
        conn.disableSynchronization("emp");
        conn.enableSynchronization("emp");
        conn.renameTable("emp", "staff");
        conn.truncateTable("dept");
        conn.commit();
        assertEquals("", rows("SELECT name FROM dept"));
        conn.dropTable("staff");
        assertEquals("dept;", rows("SELECT table_name FROM systable WHERE table_id > 8"));
    }

    @Test
    public void optionsAndProperties() throws ULjException {
        assertEquals("30", conn.getOption(Connection.OPTION_PRECISION));
        conn.setOption(Connection.OPTION_DATE_ORDER, "MDY");
        assertEquals("MDY", conn.getOption(Connection.OPTION_DATE_ORDER));
        assertEquals("schemaapi", conn.getDatabaseProperty(Connection.PROPERTY_DATABASE_NAME));
        assertTrue(conn.getDatabaseInfo().getCommitCount() > 0);

        conn.setDatabaseId(5, 100);
        PreparedStatement ps = conn.prepareStatement(
            "CREATE TABLE g (id BIGINT PRIMARY KEY DEFAULT GLOBAL AUTOINCREMENT (1000), v INT)");
        ps.execute();
        ps.close();
        ps = conn.prepareStatement("INSERT INTO g (v) VALUES (1)");
        ps.execute();
        ps.close();
        assertEquals("5001;", rows("SELECT id FROM g"));

        Value v = conn.createValue(conn.createDomain(Domain.TINY));
        v.set(200);
        assertEquals(200, v.getInt());
        try {
            v.set(300);
            fail("300 fits no TINYINT");
        } catch (ULjException e) {
            assertEquals(-158, e.getErrorCode());
        }
        assertEquals(16, conn.createUUIDValue().getBytes().length);

        String english = message();
        DatabaseManager.setErrorLanguage("de");
        assertFalse(english.equals(message()));
    }

    @Test
    public void databaseIdOption() throws ULjException {
        conn.setDatabaseId(7, 500);
        assertEquals("7", conn.getOption(Connection.OPTION_DATABASE_ID));
        conn.setOption(Connection.OPTION_DATABASE_ID, "9");
        assertEquals(9, conn.getDatabaseId());
    }

    @Test
    public void foreignKeyAfterSqlForeignKey() throws ULjException {
        String[] sql = { "CREATE TABLE p (id INT PRIMARY KEY)", "CREATE TABLE c (id INT PRIMARY KEY, a INT, b INT)",
            "ALTER TABLE c ADD FOREIGN KEY (a) REFERENCES p (id)" };
        for (String s : sql) {
            PreparedStatement ps = conn.prepareStatement(s);
            ps.execute();
            ps.close();
        }
        conn.schemaCreateBegin();
        conn.createForeignKey("fk", "c", "p").addColumnReference("b", "id");
        conn.schemaCreateComplete();
        assertEquals("0;1;", rows("SELECT foreign_key_id FROM sysforeignkey"));
    }

    private String message() {
        try {
            conn.prepareStatement("SELECT * FROM nowhere");
            return null;
        } catch (ULjException e) {
            return e.getMessage();
        }
    }
}
