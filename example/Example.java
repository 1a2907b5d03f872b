/*
 * One connection carries every step: create the table, insert through one reused parameterized
 * statement, commit, then read back with a query whose result set is walked by next.
 */
import welredex.ultralitej.Connection;
import welredex.ultralitej.DatabaseManager;
import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ResultSet;

/**
 * The README's example: an in-memory database with one table, two rows inserted with
 * parameters, then queried and printed.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    Connection l_conn = DatabaseManager.createDatabase(DatabaseManager.createConfigurationNonPersistent("example"));
    l_conn.prepareStatement("CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(40))").execute();
    PreparedStatement l_insert = l_conn.prepareStatement("INSERT INTO person VALUES (?, ?)");
    l_insert.set(1, 1);
    l_insert.set(2, "Ada");
    l_insert.execute();
    // The same prepared insert is bound again and run a second time; parameter 1 fills the id
    // placeholder and 2 the name.
    l_insert.set(1, 2);
    l_insert.set(2, "Grace");
    l_insert.execute();
    // Ends the transaction that holds both inserts.
    l_conn.commit();
    ResultSet l_rs = l_conn.prepareStatement("SELECT id, name FROM person ORDER BY id").executeQuery();
    while(l_rs.next()) System.out.println(l_rs.getInt(1) + " " + l_rs.getString(2));
    l_rs.close();
    l_conn.release();
  }
}
