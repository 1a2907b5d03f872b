/*
 * Unloads an UltraLite database to one XML file. main reads the switches, connects, and loads the
 * catalog tables (systable through sysarticles) into nested Table, Index, ForeignKey and
 * Publication objects. writeXml renders the schema from that model, and writeXmlData streams the
 * rows of each chosen user table, moving large values to side files. State is static and shared:
 * the switch settings, the tables and publications lists searched by findTable and findPub, and
 * tabCounter, whose paired increments and decrements set the indentation. Catalog rows are loaded
 * parent before child, since each child is attached by looking up its parent.
 */
package welredex.ultralitej.pgmsutility;

import welredex.ultralitej.ConfigPersistent;
import welredex.ultralitej.Connection;
import welredex.ultralitej.DatabaseManager;
import welredex.ultralitej.Domain;
import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;
import welredex.ultralitej.support.Base64;
import welredex.ultralitej.support.IoCtrlOut;
import welredex.ultralitej.support.ULjuParameters;
import welredex.ultralitej.support.UtException;
import welredex.ultralitej.support.UtHelpMsgs;
import welredex.ultralitej.support.UtMsgs;
import welredex.ultralitej.support.UtOptionMap;
import welredex.ultralitej.support.UtQuerySelectAll;

import java.io.IOException;

public class ULjUnload {

  /**
   * Column positions in a systable row, read by main through getInt and getString.
   */
  final static private  int TABLE_ID           = 1;
  final static private  int TABLE_NAME         = 2;
  final static private  int TABLE_FLAGS        = 3;
  /**
   * The cast makes this -32768, which as an int is 0xffff8000, so isSystem's mask test is true
   * when bit 15 or any higher bit of the flags is set. NO_SYNC is a single bit read by inSync.
   */
  final static private  int TABLE_FLAG_SYSTEM      =(short)0x8000;
  final static private  int TABLE_FLAG_NO_SYNC     = 0x4000;

  /**
   * Positions in a syscolumn row; the two flag constants are bits of the COLUMN_FLAGS value,
   * tested by Column.isNullable and Column.display.
   */
  final static private  int COLUMN_TABLE_ID    = 1;
  final static private  int COLUMN_ID          = 2;
  final static private  int COLUMN_NAME        = 3;
  final static private  int COLUMN_FLAGS       = 4;
  final static private  int COLUMN_FLAG_IN_PRIMARY_INDEX = 0x1;
  final static private  int COLUMN_FLAG_IS_NULLABLE      = 0x2;
  final static private  int COLUMN_DOMAIN_TYPE = 5;
  final static private  int COLUMN_DOMAIN_LENGTH = 6;
  final static private  int COLUMN_DEFAULT     = 7;

  /**
   * Positions in a sysindex row, then the bits of its flags that Index tests: the unique-index and
   * primary-index bits drive the XML, and the others appear only in display.
   */
  final static private  int INDEX_TABLE_ID     = 1;
  final static private  int INDEX_ID           = 2;
  final static private  int INDEX_NAME         = 3;
  final static private  int INDEX_FLAGS        = 4;
  final static private  int INDEX_FLAG_UNIQUE_KEY     = 0x1;
  final static private  int INDEX_FLAG_UNIQUE_INDEX   = 0x2;
  final static private  int INDEX_FLAG_PERSISTENT     = 0x4; 
  final static private  int INDEX_FLAG_PRIMARY_INDEX  = 0x8;

  /**
   * Positions in a sysindexcolumn row; the FORWARD bit of its flags makes IndexColumn report
   * direction asc, and its absence desc.
   */
  final static private  int INDEX_COLUMN_TABLE_ID     = 1;
  final static private  int INDEX_COLUMN_ID           = 2;
  final static private  int INDEX_COLUMN_ORDER        = 3;
  final static private  int INDEX_COLUMN_COLUMN_ID    = 4;
  final static private  int INDEX_COLUMN_FLAGS        = 5;
  final static private  int INDEX_COLUMN_FLAG_FORWARD = 0x1;

  /**
   * Positions in sysforeignkey and sysfkcol rows; mappings are written in the order they were
   * read.
   */
  final static private  int FOREIGN_KEY_TABLE_ID     = 1;
  final static private  int FOREIGN_KEY_FOREIGN_TABLE_ID  = 2;
  final static private  int FOREIGN_KEY_ID                = 3;
  final static private  int FOREIGN_KEY_NAME              = 4;
  final static private  int FOREIGN_KEY_INDEX_NAME        = 5;
  
  final static private  int FKCOL_TABLE_ID           = 1;
  final static private  int FKCOL_FOREIGN_KEY_ID     = 2;
  final static private  int FKCOL_ITEM_NO            = 3;
  final static private  int FKCOL_COLUMN_ID          = 4;
  final static private  int FKCOL_FOREIGN_COLUMN_ID  = 5;

  /**
   * Positions in syspublications and sysarticles rows.
   */
  final static private  int PUBLICATION_ID                 = 1;
  final static private  int PUBLICATION_NAME               = 2;
  final static private  int PUBLICATION_DOWNLOAD_TIMESTAMP = 3;
  final static private  int PUBLICATION_LASTSYNC_SENT      = 4;
  final static private  int PUBLICATION_LASTSYNC_CONFIRM   = 5;

  final static private  int ARTICLE_PUBLICATION_ID = 1;
  final static private  int ARTICLE_TABLE_ID       = 2;
  final static private  int ARTICLE_PREDICATE      = 3;
  
  /**
   * Every table read from systable, system ones included, in read order; filled once by main and
   * searched by findTable from the nested classes.
   */
  static private TableArray tables = new TableArray();
  
  /**
   * Publications in syspublications read order; writeXml writes only positions 1 and above.
   */
  static private ObjArray publications = new ObjArray();

  /**
   * Linear search from the last table back to the first; returns null when no table has the id, so
   * callers need the table to have been loaded from systable already.
   */
  private static Table    findTable(int id) {
    Table l_found = null;
    for(int i = tables.count(); i > 0; ) {
      Table l_t = tables.elementAt(--i);
      if(id == l_t.getId()) { 
        l_found = l_t;
        break;
      }
    }
    return l_found;
  }

  /**
   * Same backward search over publications; sysarticles rows rely on it, so syspublications must
   * be read first.
   */
  private static Publication findPub(int id) {
    Publication l_found = null;
    for(int i = publications.count(); i > 0; ) {
      Publication l_p = (Publication)publications.getElementAt(--i);
      if(id == l_p.getID()) { 
        l_found = l_p;
        break;
      }
    }
    return l_found;
  }
  /**
   * Parsed command line, set once in main before handleSwitches reads it.
   */
  private static  ULjuParameters parameter;
  /**
   * Current indentation depth in tabs. Writers raise it before a nested element and lower it
   * after, so every increment needs a matching decrement or later lines shift.
   */
  private static int             tabCounter = 0;
  private static  boolean        unloadData = true;
  private static  boolean        unloadSchema = true;
  /**
   * Values whose getSize exceeds this (10240 unless -b is given) are written to side files instead
   * of inline.
   */
  private static int             max_size = 10 * 1024;   
  /**
   * Directory for side files; when empty, the bare file name is used.
   */
  private static String          blob_dir = "";
  /**
   * Comma-wrapped list from -t or -e, so a name is matched only as a whole entry.
   */
  private static String          table_list = "";
  private static boolean         exclude_tables = false;
  private static boolean         only_tables = false;
  private static boolean         overwrite = false;
  private static boolean         isVerbose = false;
  
  private static int getTabCounter()            {return tabCounter;   }
  private static void incrementTabCounter()     {tabCounter++;        }
  private static void decrementTabCounter()     {tabCounter--;        }
  /**
   * Writes one tab per depth level; an IOException is printed and swallowed, so the caller keeps
   * writing.
   */
  private static void writeTab(IoCtrlOut out)  {
    try{
      for(int i = 0; i < tabCounter; i++) out.putTab();
    }
    catch(java.io.IOException ex) {
      System.out.println(ex.getMessage());
    }
  }

  /**
   * Reads the optional switches into the static settings and must run before any writer uses them.
   * -d drops the schema part and -n the data part, so giving both would leave nothing to write and
   * is rejected.
   */
  private static void handleSwitches() throws UtException
  {
    if(parameter.isSwitchDefined("d") > -1) {
      unloadSchema = false;
    }
    if(parameter.isSwitchDefined("n") > -1) {
      unloadData = false;
    }
    if(!unloadSchema && !unloadData) 
      UtException.throwException(-8, "-d and -n");

    if(parameter.isSwitchDefined("b") > -1) {
      // A -b value that is not a number gives the utilities' "illegal value" error.
      String l_size = parameter.getRequiredValue("b");
      try {
        max_size = Integer.valueOf(l_size).intValue();
      }
      catch(NumberFormatException e) {
        UtException.throwException(-9, l_size);
      }
    }
    // Wrapping in commas lets writeXmlData test with indexOf of comma, name, comma: for -t a,b the
    // list is ",a,b,", so table a matches ",a," but table ab does not.
    if(parameter.isSwitchDefined("t") > -1) {
      table_list = "," + parameter.getSwitchValue("t") +","; 
      only_tables = true;
    }
    // -e reuses the same list field, so -e and -t together are rejected just below rather than
    // combined.
    if(parameter.isSwitchDefined("e") > -1) {
      table_list = "," + parameter.getSwitchValue("e") +","; 
      exclude_tables = true;
    }
    if(exclude_tables && only_tables) UtException.throwException(-8, "-e and -t");
    
    if(parameter.isSwitchDefined("f") > -1) { 
      blob_dir = parameter.getSwitchValue("f");
    }

    if(parameter.isSwitchDefined("y") > -1) {
      overwrite =true;
    }

    if(parameter.isSwitchDefined("v") > -1) {
      isVerbose =true;
    }

  }

  /**
   * Prints a numbered progress message with up to two arguments, only under -v.
   */
  private static void printVerbose(int msgID, String arg1, String arg2) throws UtException
  {
    if(isVerbose) {
      System.out.println(UtHelpMsgs.getMessage(msgID, arg1, arg2));
    }
  }

  /**
   *  Prints standard usage information.
   */
  public static void getUsageText() throws UtException {

    // Banner followed by the usage lines, printed from the message table.
    System.out.println(UtMsgs.getText(5) + "\n");
    System.out.println(UtMsgs.getText(6));
    System.out.println(UtMsgs.getText(16));
    System.out.println(UtMsgs.getText(17));
    System.out.println(UtMsgs.getText(18));
    System.out.println(UtMsgs.getText(19));
    System.out.println(UtMsgs.getText(20));
    System.out.println(UtMsgs.getText(21));
    System.out.println(UtMsgs.getText(22));
    System.out.println(UtMsgs.getText(23));
    System.out.println(UtMsgs.getText(24));
    System.out.println(UtMsgs.getText(25));
    System.out.println(UtMsgs.getText(26));
  }

  /**
   * Escapes the five XML special characters and writes any code point outside printable ASCII
   * 0x20..0x7e as a hex character reference. For example, a tab becomes "&#x9;", 'é' becomes
   * "&#xe9;" and U+1F600 (a surrogate pair in the string) becomes "&#x1f600;".
   */
  private static String getXMLFriendlyString(String p_str) 
  {
    // l_ch is assigned in the body before the loop update reads it, so the index moves on by one
    // char for a BMP character and by two for a surrogate pair.
    int l_ch;
    StringBuffer l_sb = new StringBuffer();
    for(int i = 0; i < p_str.length(); i += Character.charCount(l_ch)) {
      l_ch = p_str.codePointAt(i);
      switch(l_ch) {
        case '&':
          l_sb.append("&amp;");
          break;
        case '>':
          l_sb.append("&gt;");
          break;
        case '"':
          l_sb.append("&quot;");
          break;
        case '\'':
          l_sb.append("&apos;");
          break;
        case '<':
          l_sb.append("&lt;");
          break;
        default:
          // Printable ASCII other than the five specials is copied unchanged.
          if (l_ch > 0x1f && l_ch < 0x7f) {
            l_sb.append((char)l_ch);
          } else {
            l_sb.append("&#x")
                 .append(Integer.toHexString(l_ch))
                 .append(';');
          }
      }
    }

   return l_sb.toString();
  }

  /**
   * Writes the uldata element: one table element per selected user table and one self-closing row
   * element per row, with each non-null column as an attribute. Values over max_size go to a side
   * file named table-column-row.bin, whose name without the directory is recorded in a .File
   * attribute. For table T, column C, the fourth row (row_cnt 3) and -f out, the bytes go to
   * out/T-C-3.bin and the row gets C.File="T-C-3.bin".
   */
  private static void  writeXmlData(IoCtrlOut out, Connection con) throws java.io.IOException, ULjException, UtException 
  {
    Column column;
    StringBuffer col_line;
    int col_cnt;
    IoCtrlOut lob_out;
    java.io.InputStream bis, istream;
    java.io.OutputStream ostream;
    java.io.StringWriter writer;
    boolean isLong = false;
    Value value;

    out.putLine("\t<uldata>");
    // For each selected user table write its rows as XML
    for(int i = 0; i < tables.count(); i++) {
      Table l_t   = tables.elementAt(i);
      // System tables are skipped before the list checks, so naming one in -t still writes nothing
      // for it.
      if(l_t.isSystem()) continue;
      if(only_tables) {
          if(table_list.indexOf("," + l_t.getName() + ",") < 0) continue; 
      }
      if(exclude_tables) {
          if(table_list.indexOf("," + l_t.getName() + ",") >= 0) continue; 
      }
      
      // Reads every row of the table through a select-all query that is closed after the loop.
      UtQuerySelectAll rs = new UtQuerySelectAll(con, l_t.getName());
      
      col_cnt = l_t.getColumnCount();
      out.putLine("\t\t<table name=\"" + l_t.getName() + "\">");
      printVerbose(104, l_t.getName(), null);
    
      // Counts rows from 0; used both in side-file names and in the final verbose row count.
      int row_cnt = 0;
      while(rs.next()) {
        col_line = new StringBuffer();

        col_line.append("\t\t\t<row");
        // Result positions are 1-based while the table's columns are 0-based, hence col + 1; this
        // relies on the select-all result listing columns in the same order in which syscolumn
        // rows were added.
        for(int col = 0; col < col_cnt; col++) {
          column = l_t.getColumn(col);
          
          // A null column is written as an isNull marker attribute with no value attribute.
          if(rs.isNull(col + 1))  {
            // NULL column
            col_line.append(" " + column.getName() + ".isNull=\"1\"");
          }
          else {
            value = rs.getValue(col + 1);
            String l_fn = l_t.getName() + "-" + column.getName() + "-" + row_cnt + ".bin";
            // With -f empty the bare name is used; otherwise a slash joins the directory and the
            // name.
            String l_filn = (blob_dir.length() > 0 ? blob_dir + "/" : blob_dir) + l_fn;
            // values larger than max_size go to a separate file
            isLong =  value.getSize() > max_size ? true : false;

            // Each case is chosen by the value's type code and differs in how the value is read:
            // case 9 from getString, case 10 through getClobReader, case 11 from getBytes and case
            // 12 through getBlobInputStream. Character cases escape inline text with
            // getXMLFriendlyString; byte cases inline it as Base64.
            switch(value.getType()) {
              case 9:
                // The string is copied one character at a time into the side file, which is
                // released before the attribute is added.
                if(isLong) {
                  java.io.Reader reader = new java.io.StringReader(value.getString());
                  lob_out = new IoCtrlOut(l_filn);
                  for(int ch = reader.read(); ch !=  -1; ch = reader.read()) {
                    lob_out.put(ch);
                  }
                  reader.close();
                  lob_out.release();
                  col_line.append(" " + column.getName() + ".File=\"" + l_fn + "\"");
                }
                else {
                  col_line.append(" " + column.getName() + "=\"" + getXMLFriendlyString(value.getString()) + "\"");
                }
                break;
              case 10:
                if(isLong) {
                  java.io.Reader reader = value.getClobReader();
                  lob_out = new IoCtrlOut(l_filn);
                  for(int ch = reader.read(), len = 0; ch !=  -1; ch = reader.read()) {
                    lob_out.put(ch);
                  }
                  reader.close();
                  lob_out.release();
                  col_line.append(" " + column.getName() + ".File=\"" + l_fn + "\"");
                }                  
                else {
                  col_line.append(" " + column.getName() + "=\"" + getXMLFriendlyString(value.getString()) + "\"");
                }
              
              break;
              case 11:
                // The bytes are wrapped in a stream so that the same copy or Base64 path as case
                // 12 applies.
                bis = new java.io.ByteArrayInputStream(value.getBytes());
                if(isLong) {
                  ostream = new java.io.FileOutputStream(l_filn);
                  for(int len = bis.read(); len !=  -1; len = bis.read()) {
                    ostream.write(len);
                  }
                  ostream.close();
                  col_line.append(" " + column.getName() + ".File=\"" + l_fn + "\"");
                }
                else {
                  writer = new java.io.StringWriter();
                   Base64.encode(bis, writer);
                  col_line.append(" " + column.getName() + "=\"" + writer.toString() + "\"");
                }
                break;
              case  12:
                istream = value.getBlobInputStream();
                if(isLong) {
                  ostream = new java.io.FileOutputStream(l_filn);
                  for(int len = istream.read(); len !=  -1; len = istream.read()) {
                    ostream.write(len);
                  }
                  ostream.close();
                  col_line.append(" " + column.getName() + ".File=\"" + l_fn + "\"");
                }
                else {
                  writer = new java.io.StringWriter();
                   Base64.encode(istream, writer);
                  col_line.append(" " + column.getName() + "=\"" + writer.toString() + "\"");
                }
                // Closed after both branches because the stream was opened before the isLong test.
                istream.close();
                break;
               // Any other type is written from getString without escaping.
               default:
              col_line.append(" " + column.getName() + "=\"" + value.getString() + "\"");
            }
          }
        }
        col_line.append("/>");
        row_cnt++;
        // The row element is built whole in col_line and written as one line, after all its side
        // files are closed.
        out.putLine(col_line.toString());
      }       
      rs.close();
      out.putLine("\t\t</table>");
      // The count printed is the number of rows written for this table.
      printVerbose(105, String.valueOf(row_cnt), l_t.getName());
    }
    out.putLine("\t</uldata>");
  }

  /**
     * Write XML schema.
   * @param out Stream of character data (e.g. xml-text).
   * @param con UltraLite connection.
     */

  private static void writeXml(IoCtrlOut out, Connection con) throws java.io.IOException, ULjException, UtException {

      Table table_iterator;
      Column column_iterator;
      Publication pub_iterator;
      
      int row = 0;
      int tables_cnt = tables.count();
      int table_cnt = 0;
      Index index_iterator = null;
      int primary_index_pos = -1;

      // Depth 1 for the children of the root element; this method does not lower it again.
      incrementTabCounter();
      writeTab(out);
      out.putLine("<collation name=\"UTF8BIN\" case_sensitive=\"no\"/>");
      writeOptions(out, con);
      // The publications element appears only when at least two publications were read, and the
      // first one read (position 0) is not written.
      if(publications.count() > 1) {
        out.putLine("\t<publications>");
        for(int idx = 1; idx < publications.count(); idx++) {
          pub_iterator = (Publication)publications.getElementAt(idx);
          pub_iterator.xmlDisplay(out);
        }
        out.putLine("\t</publications>");
      }
     
      // loop through tables, columns, indexes, references
      writeTab(out);
      out.putLine("<tables>");
      printVerbose(101, null, null);
      
      // Depth trace per table, starting at 1: Table.xmlDisplay raises it to 2 for the table tag,
      // and the next increment gives 3 for columns, primarykey and indexes. Columns and primary
      // columns sit at 4, and a secondary index at 4 with its columns at 5. The two decrements
      // after the foreign keys bring it back to 1.
      for(int k = 0; k < tables_cnt; k++) {
          table_iterator = tables.elementAt(k);
          // for each table
          if(!table_iterator.isSystem()) {
            table_cnt++;
            // Table.xmlDisplay writes the tabs to out itself and returns only the tag text, so the
            // argument must be evaluated before putLine, as it is here.
            out.putLine(table_iterator.xmlDisplay(out));
            
            incrementTabCounter();
            writeTab(out);

            out.putLine("<columns>");
            incrementTabCounter();
            row = table_iterator.getColumnCount();
            int index_cnt = table_iterator.getIndexCount();  
            
            // columns
            for(int i = 0; i < row; i++) {
              column_iterator = table_iterator.getColumn(i);
              out.putLine(column_iterator.xmlDisplay(out));
            }
            decrementTabCounter();
            writeTab(out);
            out.putLine("</columns>");
            
            // primary key
            writeTab(out);
            out.putLine("<primarykey>");
            // locate Primary Key
            for(int i = 0; i < index_cnt; i++) {
              if(table_iterator.getIndex(i).isPrimaryKey()) {
                primary_index_pos = i;
                i = index_cnt;
              }
            }
            // add primary key columns
            table_iterator.getIndex(primary_index_pos).xmlDisplay(table_iterator, out);
      
            writeTab(out);
            out.putLine("</primarykey>");
      
            // indexes
            writeTab(out);
            // One index is taken to be the primary key, so only a count above 1 gives secondary
            // indexes; otherwise an empty indexes element is written.
            if(index_cnt > 1) {
              // agregate indexes
              out.putLine("<indexes>");
              
              for(int i = 0; i < index_cnt; i++) {
                if(i != primary_index_pos) {
                  index_iterator = table_iterator.getIndex(i);
                  index_iterator.xmlDisplay(table_iterator, out);
                }
              }
              writeTab(out);
              out.putLine("</indexes>");
            }
            else {
              out.putLine("<indexes/>");
            }
            // Foreign key elements use fixed tab characters rather than tabCounter.
            if(table_iterator.getFKCount() > 0) {
              out.putLine("\t\t\t<foreignkeys>");
              int cnt = table_iterator.getFKCount();
              for(int i = 0; i < cnt; i++) {
                ForeignKey fk = table_iterator.getForeignKey(i);
                fk.xmlDisplay(tables, out);
              }
              out.putLine("\t\t\t</foreignkeys>");
            }

            // The first decrement undoes the increment made after the table tag, and the second
            // undoes the one made inside Table.xmlDisplay.
            decrementTabCounter();
            writeTab(out);
            out.putLine("</table>");
            decrementTabCounter();
            printVerbose(102, table_iterator.getName(),null);
          }        
      }
      printVerbose(103, String.valueOf(table_cnt), null);
      writeTab(out);
      out.putLine("</tables>");
  }
  
  /**
   * Writes one option element per entry of UtOptionMap.ULjOptions. The value is read from the
   * connection with the ULjOptions key, while the name written comes from ULOptions at the same
   * position, so the two arrays are paired by index. Values are written without escaping.
   */
  public static void writeOptions(IoCtrlOut out, Connection con) throws IOException, ULjException 
  {
      String optionValue, optionName; 
      writeTab(out);
      out.putLine("<options>");
      incrementTabCounter();
      for (int i = 0; i < UtOptionMap.ULjOptions.length; i++) {
          optionName = UtOptionMap.ULOptions[i];
          optionValue = con.getOption(UtOptionMap.ULjOptions[i]);
          writeTab(out);
          out.putLine("<option name=\"" + optionName + "\" value=\"" + optionValue  + "\"/>");
      }
      decrementTabCounter();
      writeTab(out);
      out.putLine("</options>");
    }

    /**
     * Unloads the schema and/or data of a database to an XML file.
     * @param args command line arguments.
     */
    public static void main(String[] args) {
      try {
        parameter = new ULjuParameters(args);
        // Without -q the banner is printed; -? prints the usage and returns before any connection
        // is made.
        if(parameter.isSwitchDefined("q") < 0) System.out.println(UtMsgs.getText(2));
        if(parameter.isSwitchDefined("?") > -1) {
          getUsageText();
          return;
        }
        // Switch errors surface as UtException before any connection or file is opened.
        handleSwitches();
        String l_dbName = parameter.getRequiredValue("c");
        String l_passwd = parameter.getRequiredValue("p");
        // Create configuration and connect
        ConfigPersistent cfg = DatabaseManager.createConfigurationFile(l_dbName);
        cfg.setLazyLoadIndexes(true);
        Connection con = DatabaseManager.connect(cfg.setPassword(l_passwd));
        // The output file is the first bare argument; validateCommand runs after it is taken, and
        // a missing name raises error -7.
        String l_filename = parameter.getNextBareValue();
        parameter.validateCommand();
        if(l_filename == null) {
          UtException.throwException(-7);
        }
        // An existing output file is kept, with error -10, unless -y is given.
        if(!overwrite && (new java.io.File(l_filename)).exists()) UtException.throwException(-10, l_filename);
        printVerbose(100, null, null);
        IoCtrlOut out = new IoCtrlOut(l_filename);
        out.putLine("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>");
        out.putLine("<ul:ulschema xmlns:ul=\"urn:ultralite\">");
        
        // select tables info from systable
        UtQuerySelectAll rs = new UtQuerySelectAll(con,  "systable");
        Table tb;
        // Builds the table list first; every later catalog row is attached by looking up its table
        // here.
        while(rs.next()) {
            int         table_id                = rs.getInt(TABLE_ID);
            String      table_name              = rs.getString(TABLE_NAME);
            int         table_flags             = rs.getInt(TABLE_FLAGS);
            // read from db
            tb = new Table(table_id,table_name,table_flags);
            // add to table cache
            tables.append(tb);
        }
        rs.close();

        // select columns info from syscolumn
        rs = new UtQuerySelectAll(con,  "syscolumn");
        // Columns are appended in syscolumn read order, and IndexColumn and FKMapping later use a
        // column id as that position, so the two must agree.
        while(rs.next()) {
            int         table_id                = rs.getInt(COLUMN_TABLE_ID);
            int         column_id               = rs.getInt(COLUMN_ID);
            String      column_name             = rs.getString(COLUMN_NAME);
            int         column_flags            = rs.getInt(COLUMN_FLAGS);
            int         domain_type             = rs.getInt(COLUMN_DOMAIN_TYPE);
            int         domain_length           = rs.getInt(COLUMN_DOMAIN_LENGTH);
            // The default code is narrowed to a byte; Column.xmlDisplay maps codes 1 to 6 to
            // default names.
            int         default_value           = rs.getInt(COLUMN_DEFAULT);
           // read from db
            Column clmn = new Column(con, column_id,column_name,column_flags, domain_type,domain_length,(byte)default_value);
            // add to table cache
            findTable(table_id).addColumn(clmn);
        }
        // close recordset
        rs.close();
        
        // select indexes info from sysindex
        rs = new UtQuerySelectAll(con,  "sysindex");
        // Indexes are appended per table in sysindex read order; sysindexcolumn rows find their
        // index by using the index id as that position.
        while(rs.next()) {
            int         index_table_id          = rs.getInt(INDEX_TABLE_ID);
            int         index_id                = rs.getInt(INDEX_ID);
            String      index_name              = rs.getString(INDEX_NAME);
            int         index_flags             = rs.getInt(INDEX_FLAGS);
            // create index
            Index indx = new Index(index_id,index_name,index_flags);
            // add index record to cache
            findTable(index_table_id).addIndex(indx);
        }
        // close recordset
        rs.close();

        // select index column info from sysindexcolumn
        rs = new UtQuerySelectAll(con,  "sysindexcolumn");
        while(rs.next()) {
            int         index_column_table_id         = rs.getInt(INDEX_COLUMN_TABLE_ID);
            int         index_column_id               = rs.getInt(INDEX_COLUMN_ID);
            int         index_column_order            = rs.getInt(INDEX_COLUMN_ORDER);
            int         index_column_column_id        = rs.getInt(INDEX_COLUMN_COLUMN_ID);
            int         index_column_flags            = rs.getInt(INDEX_COLUMN_FLAGS);
            
            // getIndex takes a position, so this needs index ids to equal the order of the table's
            // sysindex rows.
            findTable(index_column_table_id).getIndex(index_column_id).addColumn(new IndexColumn(index_column_order,index_column_column_id,index_column_flags));
        }
        
        // close recordset
        rs.close();

        // select foreign key info
        rs = new UtQuerySelectAll(con,  "sysforeignkey");
        // Foreign keys hang off their owning table; the referenced table is kept only as an id and
        // resolved when written.
        while(rs.next()) {
          int foreign_key_table_id        = rs.getInt(FOREIGN_KEY_TABLE_ID);
          int foreign_key_foreign_table_id = rs.getInt(FOREIGN_KEY_FOREIGN_TABLE_ID);
          int foreign_key_id              = rs.getInt(FOREIGN_KEY_ID);
          String foreign_key_name             = rs.getString(FOREIGN_KEY_NAME);
          String index_name                   = rs.getString(FOREIGN_KEY_INDEX_NAME);
          findTable(foreign_key_table_id).addForeignKey(new ForeignKey(foreign_key_foreign_table_id, foreign_key_id, foreign_key_name, index_name));
        }
        // close recordset
        rs.close();

        // select foreign key mappings
        rs = new UtQuerySelectAll(con,  "sysfkcol");
        while(rs.next()) {
          int table_id = rs.getInt(FKCOL_TABLE_ID);
          int foreign_key_id = rs.getInt(FKCOL_FOREIGN_KEY_ID);
          int item_no = rs.getInt(FKCOL_ITEM_NO);
          int  column_id = rs.getInt(FKCOL_COLUMN_ID);
          int  foreign_column_id = rs.getInt(FKCOL_FOREIGN_COLUMN_ID);
          
          // As with indexes, getForeignKey takes a position, so foreign key ids must match the
          // order in which sysforeignkey rows were added for the table.
          findTable(table_id).getForeignKey(foreign_key_id).addColumnMapping(new FKMapping(table_id, foreign_key_id, item_no, column_id, foreign_column_id));
        }
        
        // close recordset
        rs.close();
        
        // select publications info
        rs = new UtQuerySelectAll(con,  "syspublications");
        // Publications are read before articles because findPub must find each article's
        // publication.
        while(rs.next()) {
          int publication_id = rs.getInt(PUBLICATION_ID);
          String publication_name = rs.getString(PUBLICATION_NAME);
          String download_timestamp = rs.getString(PUBLICATION_DOWNLOAD_TIMESTAMP);
          int lastsync_sent = rs.getInt(PUBLICATION_LASTSYNC_SENT);
          int lastsync_confirm = rs.getInt(PUBLICATION_LASTSYNC_CONFIRM);
          publications.append(new Publication(publication_id,publication_name,download_timestamp,lastsync_sent,lastsync_confirm));
        }
        // close recordset
        rs.close();
        
        // select publication tables
        rs = new UtQuerySelectAll(con,  "sysarticles");
        while(rs.next()) {
          int publication_id = rs.getInt(ARTICLE_PUBLICATION_ID);
          int table_id = rs.getInt(ARTICLE_TABLE_ID);
          String predicate = rs.getString(ARTICLE_PREDICATE);
          findPub(publication_id).addArticle(new Article(publication_id,table_id, predicate));
        }
      // close recordset
      rs.close();
      
      // Schema comes before data inside the one root element; -d or -n skips one of them.
      if(unloadSchema) writeXml(out, con);
      if(unloadData)   writeXmlData(out, con);
      out.putLine("</ul:ulschema>");
      printVerbose(106, null, null);
      out.release();
      con.release();
   
    } catch (ULjException e) {
      // Database errors print only their message.
      Demo.displayException(e);
    }
    catch (UtException e1) {
      System.out.println(e1.getMessage());
    }
    catch (java.io.IOException e2) {
      System.out.println(e2.getMessage());
    }
  }
  
  /**
   * Console output helpers; the overloads concatenate their arguments without separators before
   * printing one line.
   */
  static class Demo {
    public static void display(String str) {
      System.out.println(str);
    }
  
    public static void display(String str1, String str2 ) {
      display(str1+str2);
    }
  
    public static void display(String str1, String str2, String str3) {
      display(str1+str2+str3);
    }
  
    public static void display(String str1, String str2, String str3, String str4) {
      display(str1+str2+str3+str4);
    }
   
    /**
     * Prints only the message, without the error code.
     */
    public static void displayException(ULjException ex) {
      int j = ex.getErrorCode();
      String s = ex.getMessage();
      display(s);
    }
  
    /**
     * Prints the code immediately followed by the message, with no separator: code -8 and message
     * m print as "-8m".
     */
    public static void displayExceptionFull(ULjException ex) {
      int j = ex.getErrorCode();
      String s = ex.getMessage();
      display(Integer.toString(j), s);
    }
  }
  
  /**
   * Typed views over ObjArray; each elementAt casts the stored object, so an element of another
   * type fails with ClassCastException.
   */
  private static class IndexColumnArray extends ObjArray {
    IndexColumn elementAt(int idx) { return (IndexColumn)super.getElementAt(idx); };
  }

  private static class IndexArray extends ObjArray {
    Index elementAt(int idx) { return (Index)super.getElementAt(idx); };
  }
  
  private static class ColumnArray extends ObjArray {
    Column elementAt(int idx) { return (Column)super.getElementAt(idx); };
  }

  private static class TableArray extends ObjArray {
    Table elementAt(int idx) { return (Table)super.getElementAt(idx); };
  }

  private static class StrArray extends ObjArray {
    String elementAt(int idx) { return (String) super.getElementAt(idx); }

  }
  /**
   * Growable object list. Capacity starts at 10 and doubles when full: the eleventh append copies
   * into 20 slots, and the twenty-first into 40. getElementAt does not compare idx with count, so
   * positions from count up to the capacity return null.
   */
  private static class ObjArray {
      private Object[] _array;
      private int     _used; 
      
      ObjArray() {
          _array = new Object[10];
          _used = 0;
      }
      
      void append(Object obj) {
          if(_used >= _array.length) {
              // The copy runs from the last used slot down to 0; each slot is copied once, so the
              // order does not change the result.
              Object[] new_array = new Object[_used * 2];
              for(int i = _used; i > 0;) {
                  i--;
                  new_array[i] = _array[i];
              }
              _array = new_array;
          }
          _array[_used++] = obj;
      }
      
      int count() { return _used; }
      Object getElementAt(int idx) { return _array[idx]; }
  }
  
  /**
   * One table from systable with its columns, indexes and foreign keys, each list in catalog read
   * order.
   */
  private static class Table {
      private String _table_name;
      private int _table_id;
      private int _table_flags;
      private    ColumnArray _columns;
      private    IndexArray _indexes;
      private    ObjArray _foreignkeys;
      
      Table(int tb_id, String tb_name,int tb_flags) {
          _table_name = tb_name;
          _table_id = tb_id;
          _table_flags = tb_flags;
          _columns = new ColumnArray();
          _indexes = new IndexArray();
          _foreignkeys = new ObjArray();
      }
      
      void  addColumn(Column clmn) {
        
          _columns.append(clmn);
        
      }
      void  addForeignKey(ForeignKey fk) {
        
          _foreignkeys.append(fk);
        
      }
      
      void  addIndex(Index indx) {
          _indexes.append(indx);
      }
      
      Column getColumn(int pos) { return _columns.elementAt(pos);  }
      int getColumnCount() { return _columns.count(); }
      
      ForeignKey getForeignKey(int pos) {return (ForeignKey)_foreignkeys.getElementAt(pos); }
      int getFKCount() {return _foreignkeys.count(); }

      int getIndexCount() { return _indexes.count();  }
      
      int getFlags() { return _table_flags; }
      
      Index getIndex(int pos) { return _indexes.elementAt(pos);  }
      
      String getName() { return _table_name; }

      /**
       * Prints a dump of the table, its flags, columns and indexes to the console.
       */
      void display(int pos) {
        StringBuffer line2display = new StringBuffer();
        line2display.append("\nTable[");
        line2display.append(Integer.toString(pos));
        line2display.append("] name = \"");
        line2display.append(_table_name);
        line2display.append("\"  id = ");
        line2display.append(Integer.toString(_table_id));
        line2display.append(" flags = 0x");
        line2display.append(Integer.toHexString(_table_flags));
        if (0 != (_table_flags & TABLE_FLAG_SYSTEM)) {
          line2display.append(",SYSTEM");
        }
        if (0 != (_table_flags & TABLE_FLAG_NO_SYNC)) {
          line2display.append(",NO_SYNC");
        }
        Demo.display(line2display.toString());
        int cnt = _columns.count();
        for(int i = 0; i < cnt; i++) {
          _columns.elementAt(i).display();
        }
        cnt = _indexes.count();
        for(int j = 0; j < cnt; j++) { 
          _indexes.elementAt(j).display(this);
        }
    }

    int getId() {
      return _table_id;
    }
    
    /**
     * true unless the NO_SYNC bit is set.
     */
    boolean inSync() {
      if (0 != (_table_flags & TABLE_FLAG_NO_SYNC)) {
        return false;
      }
      return true;
    }

    boolean isSystem() {
      if (0 != (_table_flags & TABLE_FLAG_SYSTEM)) {
        return true;
      }
      return false;
    }

    /**
     * Raises tabCounter and writes that many tabs to out before returning the opening tag; the
     * caller lowers the counter again after the closing tag. Sync is "norows" for NO_SYNC tables
     * and "changes" otherwise.
     */
    String xmlDisplay(IoCtrlOut out) {
      incrementTabCounter();
      writeTab(out);
      final StringBuffer line2display = new StringBuffer();
      String syncText;

      if (inSync()) {
        syncText="changes";
      } else {
        syncText="norows";
      }
      line2display.append("<table name=\"");
      line2display.append(getName() + "\"" + " sync=\"" + syncText + "\">");
      return line2display.toString();
    }

   
  }
  
  /**
   * One sysarticles row linking a publication to a table by id, with an optional predicate.
   */
  private static class Article {
    private  int _publication_id;
    private  int _table_id;
    private String _predicate;
    
    Article(int pub_id, int tb_id, String pred) {
      _publication_id = pub_id;
      _table_id = tb_id;
      _predicate = pred;
    }
    int getPubID() {
      return _publication_id;
    }
    
    int getTableName() {  
      return _table_id;
    }
    
    /**
     * Looks up the table name through findTable at write time; the predicate is escaped and
     * omitted when null.
     */
    void xmlDisplay(IoCtrlOut out) throws java.io.IOException {
      StringBuilder line2display = new StringBuilder();
      line2display.append("\t\t\t<pubtable name=\"" + findTable(_table_id).getName() + "\"");
      if(_predicate != null) line2display.append(" predicate=\"" + getXMLFriendlyString(_predicate) + '\"');
      line2display.append("/>");
      out.putLine(line2display.toString());
    }
  }
  
  /**
   * One syspublications row and the articles attached to it through findPub.
   */
  private static class Publication {
    private  int _publication_id;
    private  String _publication_name;
    private String _download_timestamp;
    private int _lastsync_sent;
    private int _lastsync_confirm;
    private ObjArray _articles;
    
    Publication(int pub_id, String pub_name, String db_timestamp, int lastsync_sent, int lastsync_confirm) {
      _publication_id = pub_id;
      _publication_name = pub_name;
      _download_timestamp = db_timestamp;
      _lastsync_sent = lastsync_sent;
      _lastsync_confirm = lastsync_confirm;
      _articles = new ObjArray();
    }
    void addArticle(Article art) {
          _articles.append(art);  
    }
    int getID() {
      return _publication_id;
    }
    String getName() {
      return _publication_name;
    }
      
    Article getArticle(int pos) { return (Article)_articles.getElementAt(pos);  }
  
    /**
     * Writes the publication with its articles in read order, using fixed tabs.
     */
    void xmlDisplay(IoCtrlOut out) throws java.io.IOException {
      out.putLine("\t\t<publication name=\"" + _publication_name  + "\">");
      for(int i = 0; i < _articles.count(); i++) {
        Article art = getArticle(i);
        art.xmlDisplay(out);
      }
      out.putLine("\t\t</publication>");
    }

  }



  /**
   * One sysindexcolumn row: its order within the index, the table column position and the flags.
   */
  private static class IndexColumn {
    private    int _index_column_id;
    private    int _index_column_column_id;
    private    int _index_column_flags;
  
      IndexColumn(int ic_id, int col_id, int ic_flags) {
          _index_column_id = ic_id;
          _index_column_column_id = col_id;
          _index_column_flags = ic_flags;
      }
  
      boolean isAscend() {
          if (0 != (_index_column_flags & INDEX_COLUMN_FLAG_FORWARD)) {
            return true;
          }
          return false;
      }
      
      int getColumnID() { return _index_column_column_id; }

      String getDirection() {
          if(isAscend()) return "asc";
          else return "desc";
      }
      
    /**
     * isPK picks the element name, primarycolumn for the primary key and indexcolumn otherwise.
     * The column id is used as a position in the table's column list.
     */
    String xmlDisplay(Table table, boolean isPK) {
     
      final StringBuffer line2display = new StringBuffer("");
      String columnToken = "";
      
      if(isPK) columnToken = "primarycolumn name";
      else columnToken = "indexcolumn name"; 
      Column col = table.getColumn(_index_column_column_id);
      String direction = "";
      if (isAscend()) direction = "asc";
      else direction = "desc";
      line2display.append("<" + columnToken + "=\"" + col.getName() + "\" ");
      line2display.append("direction=\"" + direction + "\"/>");
      return line2display.toString();
    }

    /**
     * Console dump of one key column with its FORWARD or BACKWARD flag.
     */
    void display(Table table) {
          final StringBuffer line2display = new StringBuffer();
          line2display.append("    key[");
          line2display.append(Integer.toString(_index_column_id));
          line2display.append(" ]: name = \"");
          line2display.append(table.getColumn(_index_column_column_id).getName());
          line2display.append("\" flags = 0x");
          line2display.append(Integer.toHexString(_index_column_flags));
          if (0 != (_index_column_flags & INDEX_COLUMN_FLAG_FORWARD)) {
            line2display.append(",FORWARD");
          }
          else {
            line2display.append(",BACKWARD");
          }
          Demo.display(line2display.toString());
      }
  }

  
  /**
   * One sysindex row with its columns in sysindexcolumn read order.
   */
  private static class Index {
    private String _index_name;
    private int _index_id;
    private int _index_flags;
    private IndexColumnArray _columns;
  
    Index(int id, String name, int flags) {
          _index_id = id;
          _index_name = name;
          _index_flags = flags;
          _columns = new IndexColumnArray();
      }
  
      void addColumn(IndexColumn index_column) {
        _columns.append(index_column);          
      }
      
      void  display(Table table) {
        final StringBuffer line2display = new StringBuffer();
        line2display.append("  index[");
        line2display.append(Integer.toString(_index_id));
        line2display.append(" ]: name = \"");
        line2display.append(_index_name);
        line2display.append("\" flags = 0x");
        line2display.append(Integer.toHexString(_index_flags));
        if (0 != (_index_flags & INDEX_FLAG_UNIQUE_KEY)) {
          line2display.append(",UNIQUE-KEY");
        }
        if (0 != (_index_flags & INDEX_FLAG_UNIQUE_INDEX)) {
          line2display.append(",UNIQUE-INDEX");
        }
        if (0 != (_index_flags & INDEX_FLAG_PERSISTENT)) {
          line2display.append(",PERSISTENT");
        }
        if (0 != (_index_flags & INDEX_FLAG_PRIMARY_INDEX)) {
          line2display.append(",PRIMARY-INDEX");
        }
        Demo.display(line2display.toString());
      int idx_cnt = _columns.count();
        for(int i = 0; i < idx_cnt; i++) {
          _columns.elementAt(i).display(table);
        }
      }
    
    boolean isUniqueIndex() {
      if (0 != (_index_flags & INDEX_FLAG_UNIQUE_INDEX)) {
            return true;
        }
        return false;
    }

    /**
     * The PRIMARY_INDEX bit decides both where writeXml places the index and how xmlDisplay wraps
     * it.
     */
    boolean isPrimaryKey() {
      if (0 != (_index_flags & INDEX_FLAG_PRIMARY_INDEX)) {
            return true;
        }
        return false;
    }

    String getName() { return this._index_name;  }

      int getIndexColumnCount() { return _columns.count(); }
      
      IndexColumn getIndexColumn(int pos) { return (IndexColumn)_columns.elementAt(pos); }

      /**
       * The primary key is written as bare primarycolumn lines because the caller supplies the
       * primarykey wrapper; any other index gets its own index element with unique set to yes or
       * no. Each level raises tabCounter by one and lowers it again before returning, so the
       * caller's depth is unchanged.
       */
      void xmlDisplay(Table table, IoCtrlOut out) throws java.io.IOException {
     
        final StringBuffer line2display = new StringBuffer("");
        boolean isPrimary = isPrimaryKey();
       
        if(!isPrimary) {
          StringBuilder builder = new StringBuilder();
          String unicityString;
          if(isUniqueIndex()) unicityString = "yes";
          else unicityString = "no";
          incrementTabCounter();
          writeTab(out);
          builder.append("<index name=\"" + getName() + "\" unique=\"" + unicityString + "\">");
          out.putLine(builder.toString());
        }
        // Columns sit one level deeper than the index tag.
        incrementTabCounter();
        int idx_cnt = _columns.count();
        for (int i = 0; i < idx_cnt; i++) {
          IndexColumn iCol = _columns.elementAt(i);
          writeTab(out);
          line2display.append(iCol.xmlDisplay(table, isPrimary));
          out.putLine(line2display.toString());
          // The buffer is emptied so that each column gets its own line.
          line2display.setLength(0);
        }
        decrementTabCounter();
        if(!isPrimary) {
          writeTab(out);
          out.putLine("</index>");
          decrementTabCounter();
        }
      }
  }


  /**
   * One sysfkcol row pairing a column of the owning table with a column of the referenced table.
   */
  private static class FKMapping {
    private int  _table_id;
    private int  _foreign_key_id;
    private int  _item_no;
    private int  _column_id;
    private int  _foreign_column_id;
    
    FKMapping(int tb_id,  int fk_id,  int item_no, int cln_id, int fk_cln_id) {
      _table_id = tb_id;
      _foreign_key_id = fk_id;
      _item_no = item_no;
      _column_id = cln_id;
      _foreign_column_id = fk_cln_id;
    }
    
    int getColumn()  { return _column_id; }
    int getRefCol() { return _foreign_column_id; }
    
    /**
     * Writes one mapping element. The direction is taken from the index named by the foreign key
     * in the referenced table: the first index with that name is found, then the first of its
     * columns whose id equals the referenced column id. If no index column matches, direction
     * stays empty. Both column names are found by position through findTable.
     */
    void xmlDisplay(TableArray tbs, IoCtrlOut out) throws java.io.IOException {
      String direction = "";
      int pos = -1;
      
      Table reftb = findTable(findTable(_table_id).getForeignKey(_foreign_key_id).getRefTab());
      // locate the referenced index by name
      for(int i = 0; i < reftb.getIndexCount(); i++) {
        if(findTable(_table_id).getForeignKey(_foreign_key_id).getIndexName().equals(reftb.getIndex(i).getName())) {
          pos = i;
          break;
        }
      }
      // direction of the referenced column in that index
      for(int i = 0; i < reftb.getIndex(pos).getIndexColumnCount(); i++) {  
        if(_foreign_column_id == reftb.getIndex(pos).getIndexColumn(i).getColumnID()) {
          direction = reftb.getIndex(pos).getIndexColumn(i).getDirection();
          break;
        }
      }
      
      out.putLine("\t\t\t\t\t<mapping column=\"" + 
        findTable(_table_id).getColumn(getColumn()).getName() + 
        "\" refcolumn=\"" + 
        findTable(findTable(_table_id).getForeignKey(_foreign_key_id).getRefTab()).getColumn(getRefCol()).getName() + 
        "\" direction=\"" + direction + "\"/>");
    }
  }

  /**
   * One sysforeignkey row: the referenced table id, the key id, its name and the name of the
   * referenced index, plus its column mappings.
   */
  private static class ForeignKey {
    private int _foreign_table_id;
    private int _foreign_key_id;
    private String _name;
    private String _index_name;
    private ObjArray fkMappings;
    
    ForeignKey(int  ftb_id, int fk_id, String nm, String ind_name) {
     _foreign_table_id = ftb_id;
     _foreign_key_id = fk_id;
     _name = nm;
     _index_name = ind_name;
     fkMappings = new ObjArray();
    }
    
    void addColumnMapping(FKMapping fkmap) {
      fkMappings.append(fkmap);
    }
  
    String getName() { return _name;  }
    int getRefTab() { return _foreign_table_id; }

    FKMapping getMapping(int pos) {  return (FKMapping)fkMappings.getElementAt(pos); }
  
    String getIndexName() { return _index_name; }
    
    /**
     * Writes the foreignkey element with the referenced table's name, then each mapping in read
     * order.
     */
    void xmlDisplay(TableArray tbs, IoCtrlOut out) throws java.io.IOException {  
      out.putLine("\t\t\t\t<foreignkey name=\"" + getName() + "\" reftable=\"" + findTable(getRefTab()).getName() + "\">");
      for(int j = 0; j < fkMappings.count(); j++) {
        FKMapping fkm = (FKMapping)fkMappings.getElementAt(j);
        fkm.xmlDisplay(tbs, out);
      }
      out.putLine("\t\t\t\t</foreignkey>");
    }
  }
  
  /**
   * One syscolumn row: flags, a Domain built from the type and length, and the default code.
   */
  private static class Column {
      private    int _column_id;
      private     String _column_name;
      private    int _column_flags;
      private    Domain _domain;
      private    byte _default;

            Column(Connection con, int col_id, String col_name,int col_flags, int col_domain_type,int col_domain_length, byte col_default) throws ULjException {
                _column_id = col_id;
                _column_name = col_name;
                _column_flags = col_flags;
                _default = col_default;
                
                // The length is passed on only for types 3, 9 and 11; for example, a type 3 length
                // of 0x0a02 gives precision 2 and scale 10.
                switch(col_domain_type) {
                  case 3:
                      // length holds precision in the low byte and scale above it
                      _domain = con.createDomain(3, col_domain_length & 0xff, col_domain_length >> 8);
                  break;
                  case 9:
                  case 11:
                      _domain = con.createDomain(col_domain_type, col_domain_length);
                  break;
                  default:
                      _domain= con.createDomain(col_domain_type);
                  break;
                }
            }
            
            String getName() {    return _column_name;}
            byte  getDefault() {        return _default; }
      
            /**
             * Maps the library's domain names to the type words used in the XML; any other name
             * passes through, and xmlDisplay lowercases the result.
             */
            String getDomainName(Domain domain) {
              if (domain.getName().equals("LONGBINARY")) return "long binary";
                else if (domain.getName().equals("LONGVARCHAR")) return "long varchar";
                else if (domain.getName().equals("UNSIGNED-INTEGER")) return "unsigned long";
                else if (domain.getName().equals("UNSIGNED-SHORT")) return "unsigned short";
                else if (domain.getName().equals("UNSIGNED-BIG")) return "unsigned big";
                else if (domain.getName().equals("VARCHAR")) return "char";
                else return domain.getName();
            }
      
          /**
           * Console dump of the column with its flags and domain details.
           */
          void display() {
        StringBuffer line2display = new StringBuffer();
        
        line2display.append("  column[");
        line2display.append(Integer.toString(_column_id));
        line2display.append(" ]: name = \"");
        line2display.append(_column_name);
        line2display.append("\" flags = 0x");
        line2display.append(Integer.toHexString(_column_flags));
        if (0 != (_column_flags & COLUMN_FLAG_IN_PRIMARY_INDEX)) {
          line2display.append(",IN-PRIMARY-INDEX");
        }
        if (0 != (_column_flags & COLUMN_FLAG_IS_NULLABLE)) {
          line2display.append(",NULLABLE");
        }
        line2display.append(" domain = ");
        line2display.append(_domain.getName());
            switch (_domain.getType()) {
                case 3:
              line2display.append('(');
              line2display.append(Integer.toString(_domain.getPrecision()));
              line2display.append(',');
              line2display.append(Integer.toString(_domain.getScale()));
              line2display.append(')');
                break;
                case 9:
                case 11:
              line2display.append('(');
              line2display.append(Integer.toString(_domain.getSize()));
              line2display.append(')');
                break;
                default:
                // no additional info for other types
                break;
            }
        Demo.display(line2display.toString());
      }

    boolean isNullable() {
      if(0 != (_column_flags & COLUMN_FLAG_IS_NULLABLE)) {
        return true;
      }
      return false;
    }

      /**
       * Writes the current tabs to out, then returns the column tag text: name, type, a size
       * suffix, an optional default and nullability. For a type 3 domain of precision 10 and scale
       * 2 the type ends in (10,2); types 9 and 11 add the size, and other types add nothing.
       */
      String xmlDisplay(IoCtrlOut out) {
    writeTab(out);
          StringBuffer l_sb = new StringBuffer();
          String isNull;
          
          if(isNullable()) isNull = "yes";
          else isNull = "no";
          
        l_sb.append("<column name=\"" + _column_name + "\" type=\"" + getDomainName(_domain).toLowerCase());
        switch (_domain.getType()) {
          case 3:
            l_sb.append('(');
            l_sb.append(Integer.toString(_domain.getPrecision()).toLowerCase());
            l_sb.append(',');
            l_sb.append(Integer.toString(_domain.getScale()).toLowerCase());
            l_sb.append(')');
          break;

          case 9:
          case 11:
            l_sb.append('(');
            l_sb.append(Integer.toString(_domain.getSize()).toLowerCase());
            l_sb.append(')');
          break;
          
          default:
          // no additional info for other types
          break;
        }
        // Default codes 1 to 6 add a default attribute; any other code, including 0, adds none.
        // Each case text closes the type attribute's quote, so the null attribute's leading quote
        // closes whichever attribute came last.
        switch(_default) {
          case 1:
            l_sb.append("\" default=\"autoincrement");
            break;

          case 2:
            l_sb.append("\" default=\"global_autoincrement");
            break;

          case 3:
            l_sb.append("\" default=\"current_date");
            break;

          case 4:
            l_sb.append("\" default=\"current_time");
            break;
          
          case 5:
            l_sb.append("\" default=\"current_timestamp");
            break;
        
          case 6:
            l_sb.append("\" default=\"new_uuid");
            break;

          default:
          break;
        }
        l_sb.append("\" null=\"" + isNull + "\"/>");
        
        return l_sb.toString();
    }

}
}
