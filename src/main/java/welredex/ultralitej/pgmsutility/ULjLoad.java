package welredex.ultralitej.pgmsutility;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.support.ULjuParameters;
import welredex.ultralitej.support.UtException;
import welredex.ultralitej.support.UtHelpMsgs;
import welredex.ultralitej.support.UtMsgs;

import java.io.File;
import java.io.IOException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.SAXException;

/**
 * Creates a database from an XML file written by ULjUnload; XMLParser does the loading.
 */
public class ULjLoad {

  /**
   *  Prints standard usage information.
   */
  public static void getUsageText() {
    int[] l_lines = { UtHelpMsgs.USAGE_OPTHEAD, UtHelpMsgs.USAGE_ARG_A, UtHelpMsgs.USAGE_ARG_C,
      UtHelpMsgs.USAGE_ARG_D, UtHelpMsgs.USAGE_ARG_F_LOAD, UtHelpMsgs.USAGE_ARG_I, UtHelpMsgs.USAGE_ARG_N,
      UtHelpMsgs.USAGE_ARG_P, UtHelpMsgs.USAGE_ARG_Q, UtHelpMsgs.USAGE_ARG_V, UtHelpMsgs.USAGE_ARG_Y,
      UtHelpMsgs.USAGE_ARG_Z };
    System.out.println(UtMsgs.getText(UtHelpMsgs.USAGE_LOADCLI) + "\n");
    for(int i = 0; i < l_lines.length; i++) System.out.println(UtMsgs.getText(l_lines[i]));
  }

  /**
   * Loads the schema and/or data of an XML file into a new or (-a) an existing database.
   * @param args command line arguments.
   */
  public static void main(String[] args) {
    try {
      ULjuParameters parameter = new ULjuParameters(args);
      // The banner is printed unless -q is given.
      if(parameter.isSwitchDefined("q") < 0) System.out.println(UtMsgs.getText(UtHelpMsgs.USAGE_ULJLOAD));
      // Help is printed after the banner and ends the run without touching any database.
      if(parameter.isSwitchDefined("?") > -1) {
        getUsageText();
        return;
      }
      // The database name (-c) is required; without it nothing else is done.
      String l_dbName = parameter.getRequiredValue("c");
      // Switches without a value are looked up before the file name is taken, so a file name
      // given after one of them is still read as the bare value.
      for(int i = 0; i < "adinv".length(); i++) parameter.isSwitchDefined("adinv".substring(i, i + 1));
      boolean l_overwrite = parameter.isSwitchDefined("y") > -1;
      String l_filename = parameter.getNextBareValue();
      if(l_filename == null) UtException.throwException(-13);
      // A missing input file is reported before any database is created or deleted.
      if(!(new File(l_filename)).exists()) UtException.throwException(-12, l_filename);
      // The parser checks the switches before a database file is made or replaced.
      XMLParser l_parser = new XMLParser(parameter);
      // Without -a a new database is created; an existing file is replaced only with -y.
      if(parameter.isSwitchDefined("a") < 0 && (new File(l_dbName)).exists()) {
        if(!l_overwrite) UtException.throwException(-10, l_dbName);
        (new File(l_dbName)).delete();
      }
      l_parser.createDatabase(l_dbName);
      try {
        SAXParserFactory.newInstance().newSAXParser().parse(new File(l_filename), l_parser);
      }
      catch (SAXException e) {
        // A database made for this load is not left behind half built.
        if(parameter.isSwitchDefined("a") < 0) {
          // The database is released before its file is deleted, so nothing holds the file open.
          l_parser.release();
          (new File(l_dbName)).delete();
        }
        // The error is rethrown so that the outer catch prints it.
        throw e;
      }
    }
    catch (ULjException | UtException | IOException | SAXException | ParserConfigurationException e) {
      // Every error ends as a printed message; main then returns normally.
      System.out.println(e.getMessage());
    }
  }
}
