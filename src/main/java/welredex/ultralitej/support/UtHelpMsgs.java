package welredex.ultralitej.support;

/**
* UtHelpMsgs is a class that returns translated messages. It simply wraps a
* call to UtMsgs and returns the message.
**/

public class UtHelpMsgs
{

    /**
    * Usage message for the load utility.
    **/
    public static final int USAGE_ULJLOAD = 1;

    /**
    * Usage message for the unload utility.
    **/
    public static final int USAGE_ULJUNLOAD = 2;

    /**
    * Usage message for the database info utility.
    **/
    public static final int USAGE_ULJINFO = 3;

    /**
    * Usage message for the loadcli utility.
    **/
    public static final int USAGE_LOADCLI = 4;

    /**
    * Usage message for the unloadcli utility.
    **/
    public static final int USAGE_UNLOADCLI = 5;

    /**
    * The "Options:" message for the load and unload utilties.
    **/
    public static final int USAGE_OPTHEAD = 6;

    /**
    * The "-a" argument message for the load utilty.
    **/
    public static final int USAGE_ARG_A = 28;

    /**
    * The "-b" argument message for the unload utilty.
    **/
    public static final int USAGE_ARG_B = 16;

    /**
    * The "-c" argument message for the unload and
    * load utilties.
    **/
    public static final int USAGE_ARG_C = 17;

    /**
    * The "-d" argument message for the unload utilty.
    **/
    public static final int USAGE_ARG_D = 18;

    /**
    * The "-e" argument message for the unload utilty.
    **/
    public static final int USAGE_ARG_E = 19;

    /**
    * The "-f" argument message for the unload utilty when used in unload.
    **/
    public static final int USAGE_ARG_F = 20;

    /**
    * The "-f" argument message for the load utilty when used in load.
    **/
    public static final int USAGE_ARG_F_LOAD = 29;


    /**
    * The "-i" argument message for the load utilty.
    **/
    public static final int USAGE_ARG_I = 27;

    /**
    * The "-n" argument message for the load and unload utilties.
    **/
    public static final int USAGE_ARG_N = 21;

    /**
    * The "-p" argument message for the load and unload utilties.
    **/
    public static final int USAGE_ARG_P = 22;

    /**
    * The "-q" argument message for the load and unload utilties.
    **/
    public static final int USAGE_ARG_Q = 23;

    /**
    * The "-t" argument message for the load and unload utilties.
    **/
    public static final int USAGE_ARG_T = 24;

    /**
    * The "-v" argument message for the load and unload utilties.
    **/
    public static final int USAGE_ARG_V = 25;

    /**
    * The "-y" argument message for the load and unload utilties.
    **/
    public static final int USAGE_ARG_Y = 26;

    /**
    * The "-z" argument message for the load utilty.
    **/
    public static final int USAGE_ARG_Z = 30;

     /*
    * ULjuinfo Strings.
    */

     /**
    * The Database name.
    **/
    public static final int INFO_DBNAME = 64;

    /**
    * The Disk file name.
    **/
    public static final int INFO_FILENAME = 65;

    /**
    * The DBID
    **/
    public static final int INFO_DBID = 66;

    /**
    * The Page size
    **/
    public static final int INFO_PGSIZE = 67;

    /**
    * Rows for upload
    **/
    public static final int INFO_ROWSFORUL = 68;

    /**
    * Date format
    **/
    public static final int INFO_DATE_FORMAT = 69;

    /**
    * Date order
    **/
    public static final int INFO_DATE_ORDER = 70;

    /**
    * Nearest century
    **/
    public static final int INFO_NEAREST_CENTURY = 71;

    /**
    * Precision
    **/
    public static final int INFO_PRECISION = 72;
    /**
    * Scale
    **/
    public static final int INFO_SCALE = 73;
    /**
    * Time format
    **/
    public static final int INFO_TIME_FORMAT = 74;
    /**
    * TIMESTAMP_FORMAT
    **/
    public static final int INFO_TIMESTAMP_FORMAT = 75;
    /**
    * TIMESTAMP_INCR
    **/
    public static final int INFO_TIMESTAMP_INCREMENT = 76;
    /**
    * Number of tables
    **/
    public static final int INFO_NUM_TABLES = 77;
    /**
    * Number of columns
    **/
    public static final int INFO_NUM_COLUMNS = 78;
        /**
    * Number of publications
    **/
    public static final int INFO_NUM_PUBLICATIONS = 79;
     /**
    * Number of tables that are in Publications
    **/
    public static final int INFO_NUM_TABLESFORUL = 80;
    /**
    * Number of tables that are never synced
    **/
    public static final int INFO_NUM_NOSYNC_TABLES = 81;
    /**
    * Number of primary keys
    **/
    public static final int INFO_NUM_PRIME_KEYS = 82;
    /**
    * Number of foreign keys
    **/
    public static final int INFO_NUM_FOREIGN_KEYS = 83;
    /**
    * Number of indexes
    **/
    public static final int INFO_NUM_INDEXES = 84;
    /**
    * Last download date / time
    **/
    public static final int INFO_LAST_DOWNLOAD = 85;
    /**
    * Upload OK
    **/
    public static final int INFO_UPLOAD_OK = 86;

    /*
    * ULjunload Strings.
    */
    /**
    * Unloading status.
    **/
    public static final int VERB_UNLOAD = 100;
    /**
    * Unloading schema.
    **/
    public static final int VERB_UNLOADSCHEMA = 101;
    /**
    * Unloading table.
    **/
    public static final int VERB_UNLOADTABLE = 102;
    /**
    * Unloading xtab.
    **/
    public static final int VERB_UNLOADXTAB = 103;
    /**
    * Unloading data.
    **/
    public static final int VERB_UNLOADDATA = 104;
    /**
    * Unloading rows.
    **/
    public static final int VERB_UNLOADROWS = 105;
    /**
    * Done unloading.
    **/
    public static final int VERB_DONEUNLOAD = 106;


    /*
    * ULjuload Strings.
    */
     /**
    * Loading.
    **/
    public static final int VERB_LOAD = 110;
    /**
    * Loading Schema.
    **/
    public static final int VERB_LOADSCHEMA = 111;
    /**
    * Loading Table
    **/
    public static final int VERB_LOADTABLE = 112;
    /**
    * Loading XTab.
    **/
    public static final int VERB_LOADXTAB = 113;
    /**
    * Loading Data
    **/
    public static final int VERB_LOADDATA = 114;
    /**
    * Loading Rows
    **/
    public static final int VERB_LOADROWS = 115;
    /**
    * Done Loading.
    **/
    public static final int VERB_DONELOAD = 116;

     /**
    * Gets a message and replaces any parameters in the message
    * with the values passed in as the function parameters.
    * @param code specifies the message to return
    * @param arg0 specifies a parameter value to substitute for the first
    * parameter in the message
    * @param arg1 specifies a parameter value to substitute for the second
    * parameter in the message
    * @return returns a translated string
    **/
    public static String getMessage(int code, String arg0, String arg1)
    {
        // The message lookup and formatting are delegated unchanged to UtMsgs.getMessage.
        return UtMsgs.getMessage(code, arg0, arg1);
    }

}
