/*
 * Tests the ULjUnload and ULjLoad command-line programs by calling their main methods the way a
 * user runs them, then checking both what they print and the XML files they write. Each run gets a
 * fresh class loader, and System.out is captured for the run. createDatabase builds a fixed
 * two-table database in the temporary folder. Its expected XML is assembled from HEAD, SCHEMA,
 * data(...) and END. Round-trip tests unload a database, load the XML into a new one, unload again
 * and compare the two files. Error tests compare output with a message built by error, and several
 * also check that no database file was created.
 */
package welredex.ultralitej.pgmsutility;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.net.URL;
import java.net.URLClassLoader;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import welredex.ultralitej.Connection;
import welredex.ultralitej.DatabaseManager;
import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ResultSet;
import welredex.ultralitej.support.UtHelpMsgs;
import welredex.ultralitej.support.UtMsgs;

/**
 * The command-line programs, run through their main as a user runs them. File names are relative
 * (ULjuParameters reads an argument starting with '/' as a switch), so the temporary folder is
 * made under target.
 */
public class ProgramsTest {
  /**
   * JUnit gives each test a new folder under target and deletes it afterwards, so file names
   * reused across tests never collide.
   */
  @Rule public TemporaryFolder _tmp = new TemporaryFolder(new File("target"));

  /**
   * The directory or jar that holds the compiled program classes; every run loads the programs
   * from here instead of from the test's class path.
   */
  static final URL CLASSES = ULjLoad.class.getProtectionDomain().getCodeSource().getLocation();

  /**
   * Runs a main in a class loader of its own, so each run starts with fresh statics as in a new
   * JVM, and returns what it printed.
   */
  static String run(URL[] p_path, String p_class, String... p_args) throws Exception {
    // Restored in the finally block even when main throws, so the test's own output does not keep
    // going into the buffer.
    PrintStream l_saved = System.out;
    ByteArrayOutputStream l_bytes = new ByteArrayOutputStream();
    // Autoflush with UTF-8 matches the decoding at the return, so non-ASCII messages come back
    // intact.
    System.setOut(new PrintStream(l_bytes, true, "UTF-8"));
    try {
      // The parent is the system loader's parent, so nothing is delegated to the application class
      // path. The programs' classes therefore load anew from p_path with their statics at initial
      // values, and they are separate from the test's own copies of the same classes.
      ClassLoader l_loader = new URLClassLoader(p_path, ClassLoader.getSystemClassLoader().getParent());
      // The cast makes the array the single argument instead of spreading it as varargs. An
      // exception thrown by main arrives wrapped in InvocationTargetException and fails the test.
      l_loader.loadClass(p_class).getMethod("main", String[].class).invoke(null, (Object) p_args);
    } finally {
      System.setOut(l_saved);
    }
    return l_bytes.toString("UTF-8");
  }

  /**
   * Short form: the program's simple name, run from CLASSES alone.
   */
  static String run(String p_program, String... p_args) throws Exception {
    return run(new URL[] { CLASSES }, "welredex.ultralitej.pgmsutility." + p_program, p_args);
  }

  /**
   * The root is a relative path, because the folder's parent is "target"; programs then see a name
   * that does not start with '/'.
   */
  String path(String p_name) {
    return _tmp.getRoot().getPath() + "/" + p_name;
  }

  /** The file's text; the namespace of the root element, a first-commit string, is left out. */
  String read(String p_name) throws Exception {
    // Only the first xmlns:ul attribute is removed, whatever its value, so HEAD can show a bare
    // <ul:ulschema>.
    return new String(Files.readAllBytes(new File(path(p_name)).toPath()), "UTF-8").replaceFirst(" xmlns:ul=\"[^\"]*\"", "");
  }

  /** The line a program prints for a UtException of this code. */
  static String error(int p_code, String p_arg) {
    // Takes the message text from the table the test's own copy of UtMsgs uses, and adds a newline
    // to end the printed line.
    return UtMsgs.getErrorMessage(p_code, p_arg, null) + "\n";
  }

  Connection connect(String p_name) throws Exception {
    // Opens an existing file with the password that createDatabase sets.
    return DatabaseManager.connect(DatabaseManager.createConfigurationFile(path(p_name)).setPassword("pw"));
  }

  /**
   * my.udb: two tables with a primary key, an index, a foreign key, a publication, a LONG VARCHAR
   * column and a few rows.
   */
  String createDatabase() throws Exception {
    Connection l_conn = DatabaseManager.createDatabase(DatabaseManager.createConfigurationFile(path("my.udb")).setPassword("pw"));
    String[] l_sqls = { "CREATE TABLE dept (id INT NOT NULL PRIMARY KEY, name VARCHAR(20) NOT NULL)",
      "CREATE INDEX dept_name ON dept (name)",
      "CREATE TABLE emp (id INT NOT NULL PRIMARY KEY, dept_id INT NOT NULL, notes LONG VARCHAR NULL)",
      "ALTER TABLE emp ADD FOREIGN KEY (dept_id) REFERENCES dept (id)",
      "CREATE PUBLICATION pub (TABLE emp)" };
    // Order matters here: the index, the foreign key and the publication each refer to a table
    // made by an earlier statement.
    for(int i = 0; i < l_sqls.length; i++) l_conn.prepareStatement(l_sqls[i]).execute();
    Object[][] l_rows = { { "dept", 1, "Sales" }, { "dept", 2, "R&D" },
      { "emp", 10, 1, "a note longer than ten" }, { "emp", 11, 2, null } };
    for(int i = 0; i < l_rows.length; i++) {
      // The == test holds because both "dept" literals are the same interned String. Element 0
      // picks the INSERT form and is not bound.
      PreparedStatement l_ins = l_conn.prepareStatement(l_rows[i][0] == "dept"
        ? "INSERT INTO dept VALUES (?, ?)" : "INSERT INTO emp VALUES (?, ?, ?)");
      // j is both the array index and the 1-based parameter number. For { "emp", 11, 2, null }
      // this sets parameter 1 to 11, parameter 2 to 2 and calls setNull(3).
      for(int j = 1; j < l_rows[i].length; j++) {
        if(l_rows[i][j] == null) l_ins.setNull(j);
        else if(l_rows[i][j] instanceof Integer) l_ins.set(j, ((Integer) l_rows[i][j]).intValue());
        else l_ins.set(j, (String) l_rows[i][j]);
      }
      l_ins.execute();
      l_ins.close();
    }
    // Rows are committed, and the connection and manager are released, before the path is handed
    // to the programs.
    l_conn.commit();
    l_conn.release();
    DatabaseManager.release();
    return path("my.udb");
  }

  /**
   * Every expected file is HEAD, then optionally SCHEMA and data(...), then END.
   */
  static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>\n<ul:ulschema>\n";
  /**
   * name is declared VARCHAR(20) but is written as char(20), and the unnamed foreign key appears
   * as "fkey".
   */
  static final String SCHEMA = "\t<collation name=\"UTF8BIN\" case_sensitive=\"no\"/>\n\t<options>\n"
    + "\t\t<option name=\"dateformat\" value=\"YYYY-MM-DD\"/>\n"
    + "\t\t<option name=\"dateorder\" value=\"YMD\"/>\n"
    + "\t\t<option name=\"nearestcentury\" value=\"50\"/>\n"
    + "\t\t<option name=\"precision\" value=\"30\"/>\n\t\t<option name=\"scale\" value=\"6\"/>\n"
    + "\t\t<option name=\"timeformat\" value=\"HH:NN:SS.SSS\"/>\n"
    + "\t\t<option name=\"timestampformat\" value=\"YYYY-MM-DD HH:NN:SS.SSS\"/>\n"
    + "\t\t<option name=\"timestampincrement\" value=\"1\"/>\n\t</options>\n\t<publications>\n"
    + "\t\t<publication name=\"pub\">\n\t\t\t<pubtable name=\"emp\"/>\n\t\t</publication>\n"
    + "\t</publications>\n\t<tables>\n\t\t<table name=\"dept\" sync=\"changes\">\n\t\t\t<columns>\n"
    + "\t\t\t\t<column name=\"id\" type=\"integer\" null=\"no\"/>\n"
    + "\t\t\t\t<column name=\"name\" type=\"char(20)\" null=\"no\"/>\n\t\t\t</columns>\n"
    + "\t\t\t<primarykey>\n\t\t\t\t<primarycolumn name=\"id\" direction=\"asc\"/>\n"
    + "\t\t\t</primarykey>\n\t\t\t<indexes>\n\t\t\t\t<index name=\"dept_name\" unique=\"no\">\n"
    + "\t\t\t\t\t<indexcolumn name=\"name\" direction=\"asc\"/>\n\t\t\t\t</index>\n\t\t\t</indexes>\n"
    + "\t\t</table>\n\t\t<table name=\"emp\" sync=\"changes\">\n\t\t\t<columns>\n"
    + "\t\t\t\t<column name=\"id\" type=\"integer\" null=\"no\"/>\n"
    + "\t\t\t\t<column name=\"dept_id\" type=\"integer\" null=\"no\"/>\n"
    + "\t\t\t\t<column name=\"notes\" type=\"long varchar\" null=\"yes\"/>\n\t\t\t</columns>\n"
    + "\t\t\t<primarykey>\n\t\t\t\t<primarycolumn name=\"id\" direction=\"asc\"/>\n"
    + "\t\t\t</primarykey>\n\t\t\t<indexes/>\n\t\t\t<foreignkeys>\n"
    + "\t\t\t\t<foreignkey name=\"fkey\" reftable=\"dept\">\n"
    + "\t\t\t\t\t<mapping column=\"dept_id\" refcolumn=\"id\" direction=\"asc\"/>\n"
    + "\t\t\t\t</foreignkey>\n\t\t\t</foreignkeys>\n\t\t</table>\n\t</tables>\n";
  /**
   * The '&' of "R&D" is written as &amp;.
   */
  static final String DEPT_DATA = "\t\t<table name=\"dept\">\n"
    + "\t\t\t<row id=\"1\" name=\"Sales\"/>\n\t\t\t<row id=\"2\" name=\"R&amp;D\"/>\n\t\t</table>\n";
  /**
   * A null value becomes a notes.isNull attribute instead of an empty value.
   */
  static final String EMP_DATA = "\t\t<table name=\"emp\">\n"
    + "\t\t\t<row id=\"10\" dept_id=\"1\" notes=\"a note longer than ten\"/>\n"
    + "\t\t\t<row id=\"11\" dept_id=\"2\" notes.isNull=\"1\"/>\n\t\t</table>\n";
  static final String END = "</ul:ulschema>\n";

  static String data(String p_tables) {
    return "\t<uldata>\n" + p_tables + "\t</uldata>\n";
  }

  @Test
  public void unload() throws Exception {
    String l_db = createDatabase();
    // Without -q, the only output on success is the USAGE_ULJUNLOAD text as one line.
    assertEquals(UtMsgs.getText(UtHelpMsgs.USAGE_ULJUNLOAD) + "\n", run("ULjUnload", "-c", l_db, "-p", "pw", path("all.xml")));
    assertEquals(HEAD + SCHEMA + data(DEPT_DATA + EMP_DATA) + END, read("all.xml"));
    // -n leaves out the uldata element entirely.
    run("ULjUnload", "-q", "-c", l_db, "-p", "pw", "-n", path("schema.xml"));
    assertEquals(HEAD + SCHEMA + END, read("schema.xml"));
    // -d drops the schema, and -t keeps only the named table.
    run("ULjUnload", "-q", "-c", l_db, "-p", "pw", "-d", "-t", "dept", path("dept.xml"));
    assertEquals(HEAD + data(DEPT_DATA) + END, read("dept.xml"));
    // -y replaces the file written above
    run("ULjUnload", "-q", "-c", l_db, "-p", "pw", "-d", "-e", "dept", "-y", path("dept.xml"));
    // -e dept excludes dept, so the replaced file holds only emp's rows.
    assertEquals(HEAD + data(EMP_DATA) + END, read("dept.xml"));
    // With -v the program prints a verb line, then a start line, a row count and a closing line
    // for the one table.
    assertEquals(UtHelpMsgs.getMessage(UtHelpMsgs.VERB_UNLOAD, null, null) + "\nUnloading Data for table 'dept'.\n"
      + "Successfully unloaded 2 rows into table 'dept'.\nDone Unloading.\n",
      run("ULjUnload", "-q", "-v", "-c", l_db, "-p", "pw", "-d", "-t", "dept", path("verbose.xml")));
    // values over 10 characters go to a file in the -f folder
    run("ULjUnload", "-q", "-c", l_db, "-p", "pw", "-d", "-b", "10", "-f", _tmp.getRoot().getPath(), path("long.xml"));
    // With -b 10, the 22-character note goes to emp-notes-0.bin in the -f folder. The null note in
    // row 11 stays as isNull.
    assertEquals(HEAD + data(DEPT_DATA + EMP_DATA.replace("notes=\"a note longer than ten\"", "notes.File=\"emp-notes-0.bin\"")) + END,
      read("long.xml"));
    // The side file holds the raw text, with no XML escaping or wrapper.
    assertEquals("a note longer than ten", read("emp-notes-0.bin"));
  }

  @Test
  public void loadRoundTrip() throws Exception {
    String l_db = createDatabase();
    run("ULjUnload", "-q", "-c", l_db, "-p", "pw", path("all.xml"));
    // Loading into a name that does not exist yet creates the database; apart from the title line,
    // nothing is printed.
    assertEquals(UtMsgs.getText(UtHelpMsgs.USAGE_ULJLOAD) + "\n", run("ULjLoad", "-c", path("new.udb"), "-p", "pw", path("all.xml")));
    run("ULjUnload", "-q", "-c", path("new.udb"), "-p", "pw", path("new.xml"));
    // Equal files show that load keeps the schema, the rows and the null as unload wrote them.
    assertEquals(read("all.xml"), read("new.xml"));
    // schema only, then the data added to it, long values read from the -f folder
    run("ULjUnload", "-q", "-c", l_db, "-p", "pw", "-b", "10", "-f", _tmp.getRoot().getPath(), path("long.xml"));
    // The schema-only load creates two.udb. The second run needs -a to add to it and -d to skip
    // the schema, and it reads the .File value back from the -f folder.
    run("ULjLoad", "-q", "-n", "-c", path("two.udb"), "-p", "pw", path("long.xml"));
    run("ULjLoad", "-q", "-a", "-d", "-f", _tmp.getRoot().getPath(), "-c", path("two.udb"), "-p", "pw", path("long.xml"));
    run("ULjUnload", "-q", "-c", path("two.udb"), "-p", "pw", path("two.xml"));
    assertEquals(read("all.xml"), read("two.xml"));
    // -i keeps the loaded rows for upload
    run("ULjLoad", "-q", "-i", "-c", path("sync.udb"), "-p", "pw", path("all.xml"));
    Connection l_conn = connect("sync.udb");
    // -i records all four rows (two dept, two emp) for upload; new.udb, loaded without -i, has
    // none.
    assertEquals(4, l_conn.getDatabaseInfo().getNumberRowsToUpload());
    l_conn.release();
    l_conn = connect("new.udb");
    assertEquals(0, l_conn.getDatabaseInfo().getNumberRowsToUpload());
    l_conn.release();
    DatabaseManager.release();
    // a numeric type written with a space, and a table that synchronizes all its rows
    String l_emp_id = "<column name=\"id\" type=\"integer\" null=\"no\"/>\n\t\t\t\t<column name=\"dept_id\"";
    // Writes emp.id as numeric with a space after the comma, and switches every sync="changes" to
    // allrows.
    Files.write(new File(path("edited.xml")).toPath(), new String(Files.readAllBytes(new File(path("all.xml")).toPath()), "UTF-8")
      .replace(l_emp_id, l_emp_id.replace("integer", "numeric(10, 0)")).replace("sync=\"changes\"", "sync=\"allrows\"").getBytes("UTF-8"));
    assertEquals("", run("ULjLoad", "-q", "-c", path("edited.udb"), "-p", "pw", path("edited.xml")));
    run("ULjUnload", "-q", "-c", path("edited.udb"), "-p", "pw", path("edited2.xml"));
    // The type comes back without the space, and the unloaded file otherwise equals all.xml,
    // including sync="changes".
    assertEquals(read("all.xml").replace(l_emp_id, l_emp_id.replace("integer", "numeric(10,0)")), read("edited2.xml"));
  }

  @Test
  public void mistakesFoundWithTheDatabase() throws Exception {
    String l_db = createDatabase();
    // No output file argument gives -7.
    assertEquals(error(-7, null), run("ULjUnload", "-q", "-c", l_db, "-p", "pw"));
    // An output file that already exists, here the database itself, gives -10 naming it.
    assertEquals(error(-10, l_db), run("ULjUnload", "-q", "-c", l_db, "-p", "pw", l_db));
    // Only checks that the message names the path; its code is not compared.
    assertEquals(true, run("ULjUnload", "-q", "-c", l_db, "-p", "pw", path("nodir/out.xml")).contains("nodir/out.xml"));
    run("ULjUnload", "-q", "-c", l_db, "-p", "pw", path("all.xml"));
    // Loading into an existing file without -y gives the same -10.
    assertEquals(error(-10, l_db), run("ULjLoad", "-q", "-c", l_db, "-p", "pw", path("all.xml")));
    // a publication that can't be made is reported, and the rows are still loaded
    Files.write(new File(path("pub.xml")).toPath(), new String(Files.readAllBytes(new File(path("all.xml")).toPath()), "UTF-8")
      .replace("<pubtable name=\"emp\"/>", "<pubtable name=\"nosuch\"/>").getBytes("UTF-8"));
    // The whole output must be one line holding -141 and then the table name.
    assertEquals(true, run("ULjLoad", "-q", "-c", path("pub.udb"), "-p", "pw", path("pub.xml")).matches("[^\n]*-141[^\n]*nosuch[^\n]*\n"));
    Connection l_conn = connect("pub.udb");
    ResultSet l_rs = l_conn.prepareStatement("SELECT COUNT(*) FROM emp").executeQuery();
    l_rs.next();
    assertEquals(2, l_rs.getInt(1));
    l_conn.release();
    DatabaseManager.release();
    // -y lets the load replace the existing database, and it prints nothing.
    assertEquals("", run("ULjLoad", "-q", "-y", "-c", l_db, "-p", "pw", path("all.xml")));
    assertEquals(error(-8, "-d and -n"),
      run("ULjLoad", "-q", "-d", "-n", "-c", path("new.udb"), "-p", "pw", path("all.xml")));
    // ULjLoad has no -t switch; it is reported as -2 with the bare letter, and no database is
    // created.
    assertEquals(error(-2, "t"),
      run("ULjLoad", "-q", "-t", "dept", "-c", path("new2.udb"), "-p", "pw", path("all.xml")));
    assertEquals(false, new File(path("new2.udb")).exists());
  }

  /**
   * A predicate and names with XML special characters, an accent and a character beyond the basic
   * plane: unloaded, loaded into a new database and unloaded again.
   */
  @Test
  public void escapesRoundTrip() throws Exception {
    Connection l_conn = DatabaseManager.createDatabase(DatabaseManager.createConfigurationFile(path("cust.udb")).setPassword("pw"));
    l_conn.prepareStatement("CREATE TABLE cust (code INT PRIMARY KEY, name VARCHAR(40))").execute();
    // The predicate holds '>', '<>' and quotes, each of which needs XML escaping.
    l_conn.prepareStatement("CREATE PUBLICATION pub_cust (TABLE cust WHERE code > 100 AND name <> 'x')").execute();
    // The second name has an accented letter and a surrogate pair that together encode one code
    // point beyond the basic plane.
    String[] l_names = { "a<b & \"c\"", "caf\u00e9 \uD83D\uDE00" };
    for(int i = 0; i < l_names.length; i++) {
      PreparedStatement l_ins = l_conn.prepareStatement("INSERT INTO cust VALUES (?, ?)");
      l_ins.set(1, 101 + i);
      l_ins.set(2, l_names[i]);
      l_ins.execute();
      l_ins.close();
    }
    l_conn.commit();
    l_conn.release();
    DatabaseManager.release();
    run("ULjUnload", "-q", "-c", path("cust.udb"), "-p", "pw", path("cust.xml"));
    // The predicate is stored as an attribute with &gt;, &lt; and &apos; escapes.
    assertEquals(true, read("cust.xml").contains("<pubtable name=\"cust\" predicate=\"code &gt; 100 AND name &lt;&gt; &apos;x&apos;\"/>"));
    // Non-ASCII characters become hexadecimal references. The surrogate pair becomes a single
    // reference, not two.
    assertEquals(true, read("cust.xml").contains("<row code=\"102\" name=\"caf&#xe9; &#x1f600;\"/>"));
    assertEquals("", run("ULjLoad", "-q", "-c", path("new.udb"), "-p", "pw", path("cust.xml")));
    run("ULjUnload", "-q", "-c", path("new.udb"), "-p", "pw", path("new.xml"));
    assertEquals(read("cust.xml"), read("new.xml"));
  }

  @Test
  public void badNumberSwitches() throws Exception {
    // my.udb was never created in this test, so -9 must be reported before the database is opened.
    assertEquals(error(-9, "abc"),
      run("ULjUnload", "-q", "-b", "abc", "-c", path("my.udb"), "-p", "pw", path("out.xml")));
    // The input name is relative to the working directory; -z fails with -9 first, and new.udb is
    // never made.
    assertEquals(error(-9, "abc"),
      run("ULjLoad", "-q", "-z", "abc", "-c", path("new.udb"), "-p", "pw", "pom.xml"));
    assertEquals(false, new File(path("new.udb")).exists());
  }

  /**
   * Data only needs -a, and a data-only file needs -d; neither mistake leaves a database behind.
   */
  @Test
  public void loadMistakesLeaveNoDatabase() throws Exception {
    String l_db = createDatabase();
    run("ULjUnload", "-q", "-c", l_db, "-p", "pw", path("all.xml"));
    run("ULjUnload", "-q", "-d", "-c", l_db, "-p", "pw", path("data.xml"));
    // A full file loaded with -d is refused unless -a is also given; the reverse case, a data-only
    // file without -d, asks for "d".
    assertEquals(error(-6, "a"),
      run("ULjLoad", "-q", "-d", "-c", path("new.udb"), "-p", "pw", path("all.xml")));
    assertEquals(error(-6, "d"),
      run("ULjLoad", "-q", "-c", path("new.udb"), "-p", "pw", path("data.xml")));
    assertEquals(false, new File(path("new.udb")).exists());
  }

  @Test
  public void readmeExample() throws Exception {
    // Compiles example/Example.java, relative to the working directory, against CLASSES into the
    // temporary folder; 0 means success.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
      "-cp", CLASSES.getPath(), "-d", _tmp.getRoot().getPath(), "example/Example.java"));
    // The folder comes first on the path so Example loads from it, while the library comes from
    // CLASSES.
    assertEquals("1 Ada\n2 Grace\n", run(new URL[] { _tmp.getRoot().toURI().toURL(), CLASSES }, "Example"));
  }

  @Test
  public void usage() throws Exception {
    // -? prints the usage; only the command-line usage text and a -y line are checked.
    String l_unload = run("ULjUnload", "-?");
    assertEquals(true, l_unload.contains(UtMsgs.getText(UtHelpMsgs.USAGE_UNLOADCLI)) && l_unload.contains("\t-y\t"));
    // The load usage is compared exactly, so any change to a switch's help text must be mirrored
    // here.
    assertEquals(UtMsgs.getText(UtHelpMsgs.USAGE_ULJLOAD) + "\n" + UtMsgs.getText(UtHelpMsgs.USAGE_LOADCLI) + "\n\n"
      + "Options:\n\t-a\tAdd to existing database.\n\t-c < file> Database file.\n\t-d\tData only -- ignore schema.\n"
      + "\t-f <directory>\n\t\tDirectory for loading .File paths.\n\t-i\tInsert rows for upload synchronization.\n"
      + "\t-n\tSchema only -- ignore data.\n\t-p\tPassword to connect to database.\n\t-q\tQuiet: do not print messages.\n"
      + "\t-v\tVerbose messages.\n\t-y\tOverwrite file if it already exists.\n"
      + "\t-z <page size>\n\t\tPage size to create the database with.\n", run("ULjLoad", "-?"));
  }

  @Test
  public void mistakesFoundBeforeTheDatabase() throws Exception {
    // Each of these mistakes is found from the arguments alone: a missing -c, conflicting
    // switches, no input file, or an input file that does not exist.
    assertEquals(error(-6, "c"), run("ULjUnload", "-q", "-p", "pw", "out.xml"));
    assertEquals(error(-8, "-d and -n"), run("ULjUnload", "-q", "-d", "-n", "out.xml"));
    assertEquals(error(-8, "-e and -t"), run("ULjUnload", "-q", "-t", "a", "-e", "b", "out.xml"));
    assertEquals(error(-13, null), run("ULjLoad", "-q", "-c", path("new.udb"), "-p", "pw"));
    assertEquals(error(-12, path("in.xml")),
      run("ULjLoad", "-q", "-c", path("new.udb"), "-p", "pw", "-v", path("in.xml")));
    // None of these runs creates new.udb.
    assertEquals(false, new File(path("new.udb")).exists());
  }
}
