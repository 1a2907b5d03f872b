package welredex.ultralitej.pgmsutility;

import welredex.ultralitej.ConfigPersistent;
import welredex.ultralitej.Connection;
import welredex.ultralitej.DatabaseManager;
import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ULjException;
import welredex.ultralitej.support.Base64;
import welredex.ultralitej.support.ULjuParameters;
import welredex.ultralitej.support.UtArray;
import welredex.ultralitej.support.UtException;
import welredex.ultralitej.support.UtHelpMsgs;
import welredex.ultralitej.support.UtOptionMap;
import welredex.ultralitej.support.UtQuerySelectAll;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser extends DefaultHandler {

    private static final int TABLE_ID = 1;
    private static final int TABLE_NAME = 2;
    private static final int TABLE_FLAGS = 3;
    private static final int COLUMN_TABLE_ID = 1;
    private static final int COLUMN_ID = 2;
    private static final int COLUMN_NAME = 3;
    private static final int COLUMN_FLAGS = 4;
    private static final int COLUMN_DOMAIN_TYPE = 5;
    private static final int COLUMN_DOMAIN_LENGTH = 6;

    private ConfigPersistent config;
    private Connection conn;
    private PreparedStatement inserter;
    private boolean endOfSchema;
    private String table; //The name of the current table

    private boolean dataLoaded; // Data has been inserted into a table

    private ULjuParameters parameter;
    private boolean loadData;
    private boolean loadSchema;

    private String blob_dir = "";           //-f dir_name - The name of the directory containing the blob files
    private boolean insertForSync = false;  //-i Use insert statements for synchronizable tables
    private boolean isVerbose = false;      //-v Verbose mode
    private boolean addToDB = false;        //-a Add to existing DB
    private String password;                //-p Password of the database
    private int pageSize;                   //-z Page size of a new database
    private boolean existingSchemaLoaded = false; 

    private UtArray tables = new UtArray(); //An array of Table objects
    private int table_position = 0;         //The position of the current table within the tables array

    private boolean table_sync; //true if the current table requires synchronization

    //Buffers for create file elements
    private StringBuilder createTableBuffer = new StringBuilder();
    private StringBuilder createIndexBuffer = new StringBuilder();
    private List<String> createIndexSqls = new ArrayList<String>();
    private StringBuilder columnsBuffer = new StringBuilder(); //Storing temporary used columns
    private StringBuilder primaryKeyBuffer = new StringBuilder();
    private StringBuilder foreignKeyBuffer = new StringBuilder();

    //Needed for foreign key parsing
    private String foreignKeyRefTable;
    private List<String> foreignKeyColumns = new ArrayList<String>();
    private List<String> foreignKeyRefColumns = new ArrayList<String>();

    //Needed for create publication statements
    private StringBuilder createPubBuffer = new StringBuilder();
    private List<String> createPubSqls = new ArrayList<String>();

    private List<String> addFkeySqls = new ArrayList<String>();

    /**
     * Checks the switches, so a mistake is reported before a database is made.
     */
    public XMLParser(ULjuParameters paramCheck) throws UtException {
        loadData = true;
        loadSchema = true;
        this.parameter = paramCheck;
        handleSwitches();
    }

    @Override
    public void startDocument() throws SAXException {
        try {
            printVerbose(110, null, null);
        } catch (UtException e) {
            throw new SAXException(e.getMessage());
        }
    }

    @Override
    public void endDocument() throws SAXException {
        try {
            conn.commit();
            printVerbose(116, null, null);
            conn.release();
        } catch (ULjException e) {
            throw new SAXException(e.getMessage());
        } catch (UtException e) {
            throw new SAXException(e.getMessage());
        }
    }

    private void handleSwitches() throws UtException {
        password = parameter.getRequiredValue("p");
        if (parameter.isSwitchDefined("z") >= 0) {
            String size = parameter.getRequiredValue("z");
            try {
                pageSize = Integer.parseInt(size);
            } catch (NumberFormatException e) {
                UtException.throwException(-9, size);
            }
        }
        if (parameter.isSwitchDefined("d") >= 0) {
            loadSchema = false;
            addToDB = true;
        }
        if (parameter.isSwitchDefined("n") >= 0) {
            loadData = false;
        }
        if (!loadSchema && !loadData) {
            UtException.throwException(-8, "-d and -n");
        }
        //Data only goes into the tables of an existing database
        if (!loadSchema && parameter.isSwitchDefined("a") < 0) {
            UtException.throwException(-6, "a");
        }
        if (parameter.isSwitchDefined("f") >= 0) {
            blob_dir = parameter.getSwitchValue("f");
        }
        if (parameter.isSwitchDefined("i") >= 0) {
            insertForSync = true;
        }
        if (parameter.isSwitchDefined("v") >= 0) {
            isVerbose = true;
        }
        parameter.validateCommand();
    }

    private void printVerbose(int messageId, String field1, String field2) throws UtException {
        if (isVerbose) {
            System.out.println(UtHelpMsgs.getMessage(messageId, field1, field2));
        }
    }

    @Override
    public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException {
        try {
            if (loadSchema && !endOfSchema) {
                //A data-only file has no schema to load
                if (qName.equals("uldata")) {
                    UtException.throwException(-6, "d");
                }
                if (addToDB && !existingSchemaLoaded) {
                    loadSchemaFromFile();
                }
                extractSchema(qName, attrs);
            } else if (loadData) {
                if (addToDB && !existingSchemaLoaded) {
                    loadSchemaFromFile();
                }
                extractData(qName, attrs);
            }
        } catch (ULjException e) {
            throw new SAXException(e.getMessage());
        } catch (UtException e) {
            throw new SAXException(e.getMessage());
        } catch (IOException e) {
            throw new SAXException(e.getMessage());
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        try {
            //If we are at the end of a table, create the table 
            if (qName.equals("tables")) {

                // In order to avoid dependencies among tables and constraints,
                // publications and foreign keys are only created after all tables are created.
                if (loadSchema) {
                    
                    for (String s : createPubSqls) {
                        executeSqlReported(s);
                    }
                }
                endOfSchema = true;
                printVerbose(113, String.valueOf(table_position), null);
                
                //Now create any foreign keys
                for (String s : addFkeySqls) {
                    executeSqlReported(s);
                }
                table_position = 0;
            }
            //Try to execute the table create statement
            //If there is an exception the table already exists or does not exist
            else if (qName.equals("table")) {
                if (endOfSchema) {
                    printVerbose(115, String.valueOf(((Table) tables.elementAt(table_position)).rowCount()), ((Table) tables.elementAt(table_position)).getName());
                } else if (loadSchema) { // No need to create tables if -n.
                    table_position++;
                    createTableBuffer.deleteCharAt(createTableBuffer.length() - 1);
                    createTableBuffer.append(')');
                    executeSql(createTableBuffer.toString());
                    //Add any indexes
                    for (String s : createIndexSqls) {
                        executeSqlReported(s);
                    }

                    // Foreign keys are handled at the very end of the schema

                    if (!table_sync) {
                        conn.disableSynchronization(table);
                    }
                }
            } //When we have finished with <uldata> we need to close the inserter
            //Only do this if table data was loaded
            else if (qName.equals("uldata")) {
                if (dataLoaded) {
                    inserter.close();
                    conn.commit();
                }
                for (int ii = 0; ii < tables.count(); ii++) {
                    if (((Table) tables.elementAt(ii)).isSync()) {
                        conn.enableSynchronization(((Table) tables.elementAt(ii)).getName());
                    }
                }
                conn.commit();
            }

            if (loadSchema) {
                if (qName.equals("index")) {
                    createIndexBuffer.deleteCharAt(createIndexBuffer.length() - 1);
                    createIndexBuffer.append(')');
                    createIndexSqls.add(createIndexBuffer.toString());
                } else if (qName.equals("primarykey")) {
                    primaryKeyBuffer.deleteCharAt(primaryKeyBuffer.length() - 1);//Delete the last comma
                    primaryKeyBuffer.append(')');
                    createTableBuffer.append(primaryKeyBuffer);
                    createTableBuffer.append(',');
                } else if (qName.equals("foreignkey")) {
                    foreignKeyBuffer.append('(');
                    for (int ii = 0; ii < foreignKeyColumns.size(); ii++) {
                        foreignKeyBuffer.append('"').append(foreignKeyColumns.get(ii)).append('"');
                        if (ii != foreignKeyColumns.size() - 1) {
                            foreignKeyBuffer.append(',');
                        }
                    }
                    foreignKeyBuffer.append(')');
                    foreignKeyBuffer.append("REFERENCES ").append('"').append(foreignKeyRefTable);
                    foreignKeyBuffer.append('"').append('(');

                    for (int ii = 0; ii < foreignKeyRefColumns.size(); ii++) {
                        foreignKeyBuffer.append('"').append(foreignKeyRefColumns.get(ii)).append('"');
                        if (ii != foreignKeyColumns.size() - 1) {
                            foreignKeyBuffer.append(',');
                        }
                    }
                    foreignKeyBuffer.append(')');
                    //Clear the stores
                    foreignKeyColumns.clear();
                    foreignKeyRefColumns.clear();

                    // The foreign key is executed once all tables are created.
                    addFkeySqls.add(foreignKeyBuffer.toString());

                } else if (qName.equals("columns")) {
                    createTableBuffer.append(columnsBuffer);
                } else if (qName.equals("publication")) {
                    createPubBuffer.deleteCharAt(createPubBuffer.length() - 1);
                    createPubBuffer.append(')');
                    // Hold on to create the publication at the end of tables creation to avoid
                    // dependencies among tables
                    createPubSqls.add(createPubBuffer.toString());
                }
            }
        } catch (ULjException e) {
            System.out.println(e.getMessage());
        } catch (UtException e) {
            System.out.println(e.getMessage());
        }
    }

    //******************************************************************************
    //Method: extractSchema
    //Input: The name of the element and the attributes of that element
    //******************************************************************************
    public void extractSchema(String qName, Attributes attrs) throws ULjException, UtException {
        //Local variable for holding attribute values
        String att1 = null;
        String att2 = null;

        if (attrs.getQName(0) != null && attrs.getQName(1) != null) {
            att1 = attrs.getValue(attrs.getQName(0));
            att2 = attrs.getValue(attrs.getQName(1));
        }

        if (qName.equals("option") && !addToDB) {
            for (int ii = 0; ii < UtOptionMap.ULOptions.length; ii++) {
                if (att1.equals(UtOptionMap.ULOptions[ii])) {
                    conn.setOption(UtOptionMap.ULjOptions[ii], att2);
                    return;
                }
            }
            conn.setOption(att1, att2);
        } else if (qName.equals("table")) {
            if (tables.count() == 0) {
                printVerbose(111, null, null);
            }

            //Get the table name
            //This will be needed for index creation
            table = attrs.getValue("name");
            //Get the table sync flag
            String syncStatus = attrs.getValue("sync");
            createTable(table, syncStatus);

        } else if (qName.equals("column")) {
            String column = attrs.getValue("name");
            createColumn(column, attrs);

        } else if (qName.equals("primarykey")) {
            primaryKeyBuffer = new StringBuilder();
            primaryKeyBuffer.append("PRIMARY KEY (");
        } else if (qName.equals("primarycolumn")) {
            String column_name = attrs.getValue("name");
            String direction = attrs.getValue("direction");
            primaryKeyBuffer.append('\"').append(column_name).append('\"');
            primaryKeyBuffer.append(' ').append(direction);
            primaryKeyBuffer.append(',');
        } else if (qName.equals("index")) {
            createIndexBuffer = new StringBuilder();
            //Depending on uniqueness create the CREATE XXX INDEX string
            if (att2.equals("yes")) {
                createIndexBuffer.append("CREATE UNIQUE INDEX ");
            } else {
                createIndexBuffer.append("CREATE INDEX ");
            }
            String index_name = attrs.getValue("name");
            createIndexBuffer.append('\"').append(index_name).append('\"').append(" ON ");
            createIndexBuffer.append('\"').append(table).append('\"').append('(');
        } else if (qName.equals("indexcolumn")) {
            String column_name = attrs.getValue("name");
            String direction = attrs.getValue("direction");
            createIndexBuffer.append('\"').append(column_name).append('\"');
            createIndexBuffer.append(' ').append(direction);
            createIndexBuffer.append(',');
        } else if (qName.equals("foreignkey")) {
            //A foreignkey can be spread over several elements,
            //so the statement is completed at the end of the element
            foreignKeyBuffer = new StringBuilder();
            foreignKeyBuffer.append("ALTER TABLE ").append('\"').append(table).append('\"').append(" ADD FOREIGN KEY ");
            foreignKeyRefTable = attrs.getValue("reftable");
        } else if (qName.equals("mapping")) {
            foreignKeyColumns.add(attrs.getValue("column"));
            foreignKeyRefColumns.add(attrs.getValue("refcolumn"));

        } else if (qName.equals("publication")) {
            createPubBuffer = new StringBuilder();
            createPubBuffer.append("CREATE PUBLICATION ").append('"').append(attrs.getValue("name")).append('"').append('(');
        } else if (qName.equals("pubtable")) {
            createPubBuffer.append("TABLE ").append('"').append(attrs.getValue("name")).append('"');
            String condition = attrs.getValue("predicate");
            if(condition != null) {
                createPubBuffer.append(" where ").append(condition);
            }
            createPubBuffer.append(",");
        }
    }

    /**
     * Runs a publication, foreign key or index statement; a failure is reported, as a failed
     * table's is, and the rest of the load goes on.
     */
    private void executeSqlReported(String sql) {
        try {
            executeSql(sql);
        } catch (ULjException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Execute a SQL statement.
     * @param sql A SQL String
     * @throws ULjException
     */
    private void executeSql(String sql) throws ULjException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            stmt.execute();
        } finally {
            stmt.close();
        }
    }

    private void loadSchemaFromFile() throws ULjException, UtException {

        UtQuerySelectAll utqsa = new UtQuerySelectAll(conn, "systable");
        while (utqsa.next()) {
            int tableId = utqsa.getInt(TABLE_ID);
            String tableName = utqsa.getString(TABLE_NAME);
            int tableFlags = utqsa.getInt(TABLE_FLAGS);
            if (0 == (tableFlags & 0xffff8000)) {
                //private table flag and temp not requred at this time
                tables.append(new Table(tableName, tableId, 0 == (tableFlags & 0x4000)));
            }
        }
        utqsa.close();

        utqsa = new UtQuerySelectAll(conn, "syscolumn");
        while (utqsa.next()) {
            int tableId = utqsa.getInt(COLUMN_TABLE_ID);
            utqsa.getInt(COLUMN_ID);
            String colName = utqsa.getString(COLUMN_NAME);
            int colDomainType = utqsa.getInt(COLUMN_DOMAIN_TYPE);
            int colDomainLength = utqsa.getInt(COLUMN_DOMAIN_LENGTH);
            int i;
            for (i = 0; i < tables.count(); i++) {
                if (((Table) tables.elementAt(i)).getID() == tableId) {
                    break;
                }
            }
            if (i == tables.count()) {
                continue;
            }
            ((Table) tables.elementAt(i)).addColumn(colName, colDomainType, colDomainLength);
        }
        utqsa.close();
        existingSchemaLoaded = true;
    }

    //******************************************************************************
    //Method: moreAttributes
    //Input: Attribute containing index list, index of attribute of interest
    //Returns a boolean on whether the attribute is beyond the list bound
    //******************************************************************************
    private boolean moreAttributes(Attributes attrs, int index) {
        if (attrs.getQName(index) == null) {
            return false;
        }
        return true;
    }

    //******************************************************************************
    //Method: isDataNull
    //Input variabes: A string qName in which the end will either contain
    // a '.isNull' string, or it could contain normal data
    //******************************************************************************
    private boolean isDataNull(String qName) {
        int dotPosition = qName.lastIndexOf('.');
        dotPosition++;
        //Set up a substring beginning from after the '.' until the end of qName
        String en = qName.substring(dotPosition, qName.length());
        //Compare this suffix with a static string defining a null field
        if (en.equals("isNull")) {
            return true;
        } else {
            return false;
        }
    }

    //******************************************************************************
    //Method: isDataLarge
    //Input: A string qName in which the end will either contain
    // a '.File' string, or normal data
    //******************************************************************************
    private boolean isDataLarge(String qName) {
        int dotPosition = qName.lastIndexOf('.');
        dotPosition++;
        String en = qName.substring(dotPosition, qName.length());
        if (en.equals("File")) {
            return true;
        } else {
            return false;
        }
    }

    //******************************************************************************
    //Method: getOriginalName
    //Input: A string qName in which the end may either contain
    // a '.isNull' string, or it could contain normal data
    //******************************************************************************
    private String getOriginalName(String qName) {
        int dotPosition = qName.lastIndexOf('.');
        if (dotPosition < 0) {
            return qName;
        } else {
            return qName.substring(0, dotPosition);
        }
    }

    //******************************************************************************
    //Method: extractData
    //Input variables: A string qName, and the attributes of that element
    //******************************************************************************
    public void extractData(String qName, Attributes attrs) throws ULjException, IOException, UtException {
        //Local variable declarations
        //Create the local attribute attribute name hold
        String att1 = null;

        //Declare the main input objects for the blob collection
        //(Usually only one will be used at a time)

        Reader bdr = null;      //decoder
        Reader isr = null;      //stream reader
        InputStream bis = null; //buffered file reader
        Writer osw = null;      //output writer
        OutputStream bos = null;//buffered out output stream

        //Initial checking of the element and attribute string values
        if (attrs.getQName(0) != null) {
            att1 = attrs.getValue(attrs.getQName(0));
        }

        if (qName.equals("table")) {
            table = att1;
            printVerbose(114, table, null);
            table_position = 0;
            while (table_position < tables.count() && !((Table) tables.elementAt(table_position)).getName().equals(table)) {
                table_position++;
            }

            StringBuffer buf = new StringBuffer();
            buf.append("INSERT INTO ");
            buf.append('"').append(table).append('"');
            buf.append(" VALUES");
            Table tt = (Table) tables.elementAt(table_position);
            String start = "( ?";
            for (int ii = tt.columns.count(); ii > 0; ii--) {
                buf.append(start);
                start = ", ?";//subsequent separators
            }
            buf.append(" )");
            inserter = conn.prepareStatement(buf.toString());
        } else if (qName.equals("row")) {
            //Represents a row of data to be inserted into the table
            int ii = 0;
            boolean more = true;
            //Need to go through the row tag's attributes
            while (more) {
                //Obtain the name of the column
                String col = attrs.getQName(ii);
                //Obtain the value of the column.
                //This value is either the value of the cell, ie: avalue,
                //Or it isa conjunction of the column name with a '.File' or to test for a null value '.isNull'
                String cell = attrs.getValue(col);

                //Get the column name
                String col_name = getOriginalName(col);
                //Determine how the inserter object should be set up
                //To determine this, the data type stored in the arrya is checked
                Table tt = (Table) tables.elementAt(table_position);
                int ordinal = tt.getOrdinal(col_name);
                int col_type = tt.getColumn(ordinal - 1).getType();

                //If we are processing a null value, use the inserter getter method
                if (isDataNull(col)) {
                    inserter.setNull(ordinal);
                } //If there is a blob attached
                else if (isDataLarge(col)) {

                    String filename;
                    if (blob_dir.length() > 0) {
                        filename = blob_dir + "/" + cell;
                    } else {
                        filename = cell;
                    }
                    //We need to repeat the test here since CLOBs and BLOBs use different writer/readers
                    if (col_type == 10) { // LONG VARCHAR
                        int inChar;
                        bdr = new BufferedReader(new FileReader(filename));
                        osw = new BufferedWriter(inserter.getClobWriter(ordinal));
                        //Input the data to the byte array
                        inChar = bdr.read();
                        while (inChar != -1) {
                            if (inChar == 0) {
                                inChar = bdr.read();
                                if (inChar == -1) {
                                    break;
                                } else {
                                    osw.write(0);
                                }
                            }
                            osw.write(inChar);
                            inChar = bdr.read();
                        }
                        osw.close();
                        bdr.close();
                    } // Check for longbinary
                    else if (col_type == 12) {
                        int inBin;
                        bis = new BufferedInputStream(new FileInputStream(filename));
                        bos = new BufferedOutputStream(inserter.getBlobOutputStream(ordinal));
                        inBin = bis.read();
                        while (inBin != -1) {
                            bos.write(inBin);
                            inBin = bis.read();
                        }
                        bos.close();
                        bis.close();
                    } // Check for binary
                    else if (col_type == 11) {
                        int inBin;
                        bis = new BufferedInputStream(new FileInputStream(filename));
                        ByteArrayOutputStream bbos = new ByteArrayOutputStream();
                        inBin = bis.read();
                        while (inBin != -1) {
                            bbos.write(inBin);
                            inBin = bis.read();
                        }
                        inserter.set(ordinal, bbos.toByteArray());
                        bis.close();
                    } else {
                        Reader fr = new BufferedReader(new FileReader(filename));
                        StringBuffer sb = new StringBuffer();
                        int inChar;
                        inChar = fr.read();
                        while (inChar != -1) {
                            if (inChar == 0) {
                                inChar = fr.read();
                                if (inChar == -1) {
                                    break;
                                } else {
                                    sb.append('\0');
                                }
                            }
                            sb.append((char) inChar);
                            inChar = fr.read();
                        } // while
                        inserter.set(ordinal, sb.toString());
                        fr.close();
                    }
                } else if (col_type == 12) { // LONG BINARY, Base64 encoded
                    isr = new BufferedReader(new StringReader(cell));
                    Base64.decode(isr, new BufferedOutputStream(inserter.getBlobOutputStream(ordinal)));
                    isr.close();
                } else if (col_type == 11) { // BINARY, Base64 encoded
                    BufferedReader dd = new BufferedReader(new StringReader(cell));
                    ByteArrayOutputStream B_ddd = new ByteArrayOutputStream(); //declare a temporary byte array
                    Base64.decode(dd, B_ddd);
                    inserter.set(ordinal, B_ddd.toByteArray());

                } else {
                    inserter.set(ordinal, cell);
                } // End if..else
                ii++;
                more = moreAttributes(attrs, ii);
            } // End while
            ((Table) tables.elementAt(table_position)).addRow();
            inserter.execute();
            dataLoaded = true;
        } // End row
        else if (qName.equals("uldata")) {
            if (!insertForSync) {
                for (int ii = 0; ii < tables.count(); ii++) {
                    conn.disableSynchronization(((Table) tables.elementAt(ii)).getName());
                }
            }
        }
    }

    //******************************************************************************
    //Method: createDatabase
    //Input variables: A string containing the database name
    //Uses this name to create the database
    //******************************************************************************
    public void createDatabase(String db_name) throws ULjException, UtException {

        config = (ConfigPersistent) DatabaseManager.createConfigurationFile(db_name).setPassword(password);

        //Setting the rates, to speed loading
        config.setLazyLoadIndexes(true);
        config.setRowMinimumThreshold(3000);
        config.setRowMaximumThreshold(4000);

        if (parameter.isSwitchDefined("z") > -1) {
            config.setPageSize(pageSize);
        }

        if (parameter.isSwitchDefined("a") < 0) {
            conn = DatabaseManager.createDatabase(config);
            addToDB = false;
        } else {
            conn = DatabaseManager.connect(config);
            addToDB = true;
        }
    }

    /**
     * Releases the connection of a load that stopped before its end.
     */
    public void release() throws ULjException {
        conn.release();
    }

    private static class Table {

        UtArray columns;
        String tableName;
        int row_count;
        boolean is_sync;
        private int tableID;

        Table(String name, boolean sync) {
            tableName = name;
            is_sync = sync;
            columns = new UtArray();
            row_count = 0;
        }

        Table(String name, int id, boolean sync) {
            this(name, sync);
            tableID = id;
        }

        void addColumn(String name, int type, int length) throws UtException {
            columns.append(new Column(name, type, columns.count(), length));
        }

        Column getColumn(int ii) {
            return (Column) columns.elementAt(ii);
        }

        String getName() {
            return tableName;
        }

        int getID() {
            return tableID;
        }

        int getOrdinal(String name) {
            int count = columns.count();
            while (!name.equalsIgnoreCase(((Column) columns.elementAt(--count)).colName)) {
            }
            //ordinals start at 1
            return count + 1;
        }

        void addRow() {
            row_count++;
        }

        int rowCount() {
            return row_count;
        }

        boolean isSync() {
            return is_sync;
        }
    }

    private static class Column {

        String colName;
        int domain;
        int ordinal;
        int size;

        Column(String name, int type, int ord, int length) {
            colName = name;
            domain = type;
            ordinal = ord;
            size = length;
        }

        int getType() {
            return domain;
        }
    }

    public void createTable(String name, String sync) throws ULjException, UtException {
        printVerbose(112, name, null);
        tables.append(new Table(name, sync.equals("changes") || sync.equals("allrows")));
        createTableBuffer = new StringBuilder();
        columnsBuffer = new StringBuilder();
        createIndexSqls.clear();
        createTableBuffer.append("CREATE TABLE ").append('"').append(name).append('"').append('(');
        if (sync.equals("changes")) {
            table_sync = true;
        } else if (sync.equals("allrows")) {
            table_sync = true;
        } else if (sync.equals("norows")) {
            table_sync = false;
        }
    }
    //******************************************************************************
    //Method: createColumn
    //Inputs: A string containing the name of the column
    // attributes in order to determine the type, nulls, and defaults
    //******************************************************************************
    public void createColumn(String name, Attributes attributes) throws ULjException, UtException {
        //The domain type code of the data in the column
        //Allocate a value of -1 to ensure a valid type is found
        int colDomainType = -1;
        StringBuilder col = new StringBuilder(); //holds a string representing the column details

        String type = attributes.getValue(attributes.getQName(1));
        String can_be_null = attributes.getValue("null");
        String default_value = attributes.getValue("default");
        
        col.append('"').append(name).append('"').append(' ');
        if (type.indexOf("integer") == 0) {
            colDomainType = 2;
            col.append("INTEGER");
        } else if (type.indexOf("unsigned") > -1) {
            if (type.indexOf("big") > -1) {
                colDomainType = 23;
                col.append("UNSIGNED BIGINT");
            } else if (type.indexOf("short") > -1) {
                colDomainType = 22;
                col.append("UNSIGNED SMALLINT");
            } else {
                colDomainType = 21;
                col.append("UNSIGNED INT");
            }
        } else if (type.indexOf("short") == 0) {
            colDomainType = 1;
            col.append("SMALLINT");
        } else if (type.indexOf("real") > -1) {
            colDomainType = 4;
            col.append("REAL");
        } else if (type.indexOf("double") > -1) {
            colDomainType = 5;
            col.append("DOUBLE");
        } else if (type.indexOf("long") > -1) {
            if (type.indexOf("varchar") > -1) {
                colDomainType = 10;
                col.append("LONG VARCHAR");
            } else if (type.indexOf("binary") > -1) {
                colDomainType = 12;
                col.append("LONG BINARY");
            } else {
                //Throw an exception indicating the error
                UtException.throwException(-11, type);
            }
        } else if (type.indexOf("big") == 0) {
            colDomainType = 20;
            col.append("BIGINT");
        } else if (type.equals("bit")) {
            colDomainType = 24;
            col.append("BIT");
        } else if (type.equals("timestamp")) {
            colDomainType = 13;
            col.append("TIMESTAMP");
        } else if (type.indexOf("time") > -1) {//datetime and smalldatetime are subset of time
            colDomainType = 14;
            col.append("TIME");
        } else if (type.indexOf("tiny") > -1) {
            colDomainType = 19;
            col.append("TINYINT");
        } else if (type.indexOf("uuid") > -1) {
            colDomainType = 29;
            col.append("UNIQUEIDENTIFIER");
        } else if (type.indexOf("numeric") > -1) {
            //call the findColLength method to extract the length
            //and the precision in the form numeric(18, 5)
            int length = findColLength(type);
            int prec = findColScale(type);
            colDomainType = 3;
            col.append("NUMERIC").append('(').append(length).append(',').append(prec).append(')');
        } else if (type.indexOf("char(") > -1) {
            //Call the findColLength method to extract the length
            int length = findColLength(type);
            colDomainType = 9;
            col.append("VARCHAR").append('(').append(length).append(')');
        } else if (type.indexOf("binary(") > -1) {
            //like varchar, char(52)
            int length = findColLength(type);
            colDomainType = 11;
            col.append("BINARY").append('(').append(length).append(')');
        } else if (type.indexOf("date") > -1) {//datetime and smalldatetime are subset of date
            colDomainType = 6;
            col.append("DATE");
        } else //Throw an exception as the data type could not be matched
        {
            UtException.throwException(-11, type);
        }
        //If the column can be null
        if (can_be_null.equals("yes")) {
            col.append(" NULL");
        } else {
            col.append(" NOT NULL");
        }

        //Handling default keywords
        if (default_value != null) {
            if (default_value.equals("autoincrement")) {
                col.append(" DEFAULT AUTOINCREMENT");
            } else if (default_value.equals("current_date")) {
                col.append(" DEFAULT CURRENT DATE");
            } else if (default_value.equals("current_time")) {
                col.append(" DEFAULT CURRENT TIME");
            } else if (default_value.equals("current_timestamp")) {
                col.append(" DEFAULT CURRENT TIMESTAMP");
            } else if (default_value.equals("new_uuid")) {
                col.append(" DEFAULT NEWID()");
            } else if (default_value.equals("global_autoincrement")) {
                col.append(" DEFAULT GLOBAL AUTOINCREMENT");
            }
        }
        //Append the col string to columns buffer
        columnsBuffer.append(col).append(',');
        //Record the column for loading the data
        ((Table) tables.elementAt(tables.count() - 1)).addColumn(name, colDomainType, findColLength(type));
    }

    //******************************************************************************
    //Method: findColLength
    //Input variables: A string representing the attributes of a column
    //Returns an int representing the length of that column
    //******************************************************************************
    public int findColLength(String ss) {
        //The start pos after '(' is one more than '('
        //The end pos is the position of ')'
        int start_pos = ss.indexOf('(');
        int end_pos = ss.indexOf(',');
        //Need to contemplate if there is no ','
        if (end_pos == -1) {
            end_pos = ss.indexOf(')');
        }
        if (start_pos < 0) {
            return -1;
        } else {
            return (new Integer(ss.substring(start_pos + 1, end_pos))).intValue();
        }

    }

    //******************************************************************************
    //Method: findColScale
    //Input variables: A string representing the attributes of a column
    //Returns an int representing the scale of NUMERIC columns
    //******************************************************************************
    public int findColScale(String ss) {
        //The start position is one after ','
        //The end pos is the position of ')'
        int start_pos = ss.indexOf(',');
        int end_pos = ss.indexOf(')');
        return (new Integer(ss.substring(start_pos + 1, end_pos).trim())).intValue();

    }
}
