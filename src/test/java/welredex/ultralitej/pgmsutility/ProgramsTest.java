package welredex.ultralitej.pgmsutility;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line programs, run through their main as a user runs them. File names are relative
 * (ULjuParameters reads an argument starting with '/' as a switch), so the temporary folder is
 * made under target.
 */
public class ProgramsTest {
  @Rule public TemporaryFolder _tmp = new TemporaryFolder(new File("target"));

  static final URL CLASSES = ULjLoad.class.getProtectionDomain().getCodeSource().getLocation();

  /**
   * Runs a main in a class loader of its own, so each run starts with fresh statics as in a new
   * JVM, and returns what it printed.
   */
  static String run(URL[] p_path, String p_class, String... p_args) throws Exception {
    PrintStream l_saved = System.out;
    ByteArrayOutputStream l_bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(l_bytes, true, "UTF-8"));
    try {
      ClassLoader l_loader = new URLClassLoader(p_path, ClassLoader.getSystemClassLoader().getParent());
      l_loader.loadClass(p_class).getMethod("main", String[].class).invoke(null, (Object) p_args);
    } finally {
      System.setOut(l_saved);
    }
    return l_bytes.toString("UTF-8");
  }

  static String run(String p_program, String... p_args) throws Exception {
    return run(new URL[] { CLASSES }, "welredex.ultralitej.pgmsutility." + p_program, p_args);
  }

  String path(String p_name) {
    return _tmp.getRoot().getPath() + "/" + p_name;
  }

  @Test
  public void loadUsage() throws Exception {
    assertEquals("SQL Anywhere UltraLiteJ Database Load Utility\n"
      + "Usage: uljload [options] <XML file>\n\tCreate and load data into a new UltraLiteJ database from <XML file>.\n\n"
      + "Options:\n\t-a\tAdd to existing database.\n\t-c < file> Database file.\n\t-d\tData only -- ignore schema.\n"
      + "\t-f <directory>\n\t\tDirectory for loading .File paths.\n\t-i\tInsert rows for upload synchronization.\n"
      + "\t-n\tSchema only -- ignore data.\n\t-p\tPassword to connect to database.\n\t-q\tQuiet: do not print messages.\n"
      + "\t-v\tVerbose messages.\n\t-y\tOverwrite file if it already exists.\n"
      + "\t-z <page size>\n\t\tPage size to create the database with.\n", run("ULjLoad", "-?"));
  }

  @Test
  public void mistakesFoundBeforeTheDatabase() throws Exception {
    assertEquals("UltraLiteJ Error[-6]: Required switch missing: c\n", run("ULjUnload", "-q", "-p", "pw", "out.xml"));
    assertEquals("UltraLiteJ Error[-6]: Required switch missing: c\n", run("ULjLoad", "-q", "-p", "pw", "in.xml"));
    assertEquals("UltraLiteJ Error[-13]: Missing input file\n", run("ULjLoad", "-q", "-c", path("new.udb"), "-p", "pw"));
    assertEquals("UltraLiteJ Error[-12]: Input file '" + path("in.xml") + "' does not exist\n",
      run("ULjLoad", "-q", "-c", path("new.udb"), "-p", "pw", "-v", path("in.xml")));
    assertEquals(false, new File(path("new.udb")).exists());
  }
}
