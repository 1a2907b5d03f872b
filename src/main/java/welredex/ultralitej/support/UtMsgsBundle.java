/*
 * Builds the message table that UtMsgs reads through getString, as load fills a 130-slot string
 * array with MessageFormat templates. Error texts occupy slots 0 to 12, in the same order as the
 * UtException codes OUT_OF_MEMORY through MISSING_INPUT_FILE. Every usage, information and verbose
 * text sits at _infoOffset plus its UtHelpMsgs constant.
 */
package welredex.ultralitej.support;

// UtResoureBundle for UtMsgs
public final class UtMsgsBundle extends UtResourceBundle
{
    /**
     * Each call replaces _msgs with a new array, so slots never assigned here stay null.
     */
    @Override
    protected void load()
    {
        // 130 covers the highest slot used: VERB_DONELOAD is 116, and 12 + 116 = 128.
        _msgs = new String[130];

        // Exceptions
        _msgs[0] = "UltraLiteJ Error[{0}]: Out of memory";
        // In getErrorMessage, {0} receives the code as text and {1} the first argument, so
        // ILLEGAL_SWITCH with "x" formats as "UltraLiteJ Error[-2]: Illegal switch found: x".
        _msgs[1] = "UltraLiteJ Error[{0}]: Illegal switch found: {1}";
        _msgs[2] = "UltraLiteJ Error[{0}]: No value for switch: {1}";
        _msgs[3] = "UltraLiteJ Error[{0}]: Unexpected value for switch: {1}";
        _msgs[4] = "UltraLiteJ Error[{0}]: Value required for switch: {1}";
        _msgs[5] = "UltraLiteJ Error[{0}]: Required switch missing: {1}";
        _msgs[6] = "UltraLiteJ Error[{0}]: Missing output file";
        _msgs[7] = "UltraLiteJ Error[{0}]: Conflicting switches: {1}";
        _msgs[8] = "UltraLiteJ Error[{0}]: Illegal value found: {1}";
        // MessageFormat turns a doubled single quote into one literal quote around the argument.
        _msgs[9] = "UltraLiteJ Error[{0}]: Would overwrite ''{1}''";
        _msgs[10] = "UltraLiteJ Error[{0}]: Type ''{1}'' does not exist";
        _msgs[11] = "UltraLiteJ Error[{0}]: Input file ''{1}'' does not exist";
        _msgs[12] = "UltraLiteJ Error[{0}]: Missing input file";

        /**
        * Usage messages.
        **/
        _infoOffset = 12;

        // Shifted by the offset, USAGE_ULJLOAD (1) lands in slot 13, just past the last error
        // slot; gaps such as slots 19 to 27 are left null.
        _msgs[_infoOffset + 1] = "SQL Anywhere UltraLiteJ Database Load Utility";
        _msgs[_infoOffset + 2] = "SQL Anywhere UltraLiteJ Database Unload Utility";
        _msgs[_infoOffset + 3] = "SQL Anywhere UltraLiteJ Database Information Utility";
        _msgs[_infoOffset + 4] = "Usage: uljload [options] <XML file>\n\tCreate and load data into a new UltraLiteJ database from <XML file>.";
        _msgs[_infoOffset + 5] = "Usage: uljunload [options] <XML file>\n\tUnload UltraLiteJ database into <XML file>.";
        _msgs[_infoOffset + 6] = "Options:";

        // Index, not listing order, ties each line to its constant, so USAGE_ARG_A (28) goes to
        // slot 40.
        _msgs[_infoOffset + 28] = "\t-a\tAdd to existing database.";
        _msgs[_infoOffset + 16] = "\t-b <max blob size>\n\t\tMaximum size of blob/char data output to XML.";
        _msgs[_infoOffset + 17] = "\t-c < file> Database file.";
        _msgs[_infoOffset + 18] = "\t-d\tData only -- ignore schema.";
        _msgs[_infoOffset + 19] = "\t-e table,...\n\t\tExclude data for tables named in list.";
        _msgs[_infoOffset + 20] = "\t-f <directory>\n\t\tDirectory to store columns larger than <max blob size>.";
        // Load and unload describe -f differently, so the two texts use separate codes, 29 and 20.
        _msgs[_infoOffset + 29] = "\t-f <directory>\n\t\tDirectory for loading .File paths.";
        _msgs[_infoOffset + 27] = "\t-i\tInsert rows for upload synchronization.";
        _msgs[_infoOffset + 21] = "\t-n\tSchema only -- ignore data.";
        _msgs[_infoOffset + 22] = "\t-p\tPassword to connect to database.";
        _msgs[_infoOffset + 23] = "\t-q\tQuiet: do not print messages.";
        _msgs[_infoOffset + 24] = "\t-t table,...\n\t\tOnly output data for tables named in list.";
        _msgs[_infoOffset + 25] = "\t-v\tVerbose messages.";
        _msgs[_infoOffset + 26] = "\t-y\tOverwrite file if it already exists.";
        _msgs[_infoOffset + 30] = "\t-z <page size>\n\t\tPage size to create the database with.";

        /**
        * Messages for information utility
        **/
        _msgs[_infoOffset + 64] = "Database name: {0}";
        // getMessage passes its first argument as {0} with no code prepended, unlike the error
        // texts.
        _msgs[_infoOffset + 65] = "Disk file: ''{0}''";
        _msgs[_infoOffset + 66] = "Database ID: {0}";
        _msgs[_infoOffset + 67] = "Page size: {0}";
        _msgs[_infoOffset + 68] = "{0} rows for next upload";
        _msgs[_infoOffset + 69] = "Date format: {0}";
        _msgs[_infoOffset + 70] = "Date order: {0}";
        _msgs[_infoOffset + 71] = "Nearest century: {0}";
        _msgs[_infoOffset + 72] = "Numeric precision: {0}";
        _msgs[_infoOffset + 73] = "Numeric scale: {0}";
        _msgs[_infoOffset + 74] = "Time format: {0}";
        _msgs[_infoOffset + 75] = "Timestamp format: {0}";
        _msgs[_infoOffset + 76] = "Timestamp increment: {0}";
        _msgs[_infoOffset + 77] = "Number of tables: {0}";
        _msgs[_infoOffset + 78] = "Number of columns: {0}";
        _msgs[_infoOffset + 79] = "Number of publications: {0}";
        _msgs[_infoOffset + 80] = "Number of tables that are in publications: {0}";
        _msgs[_infoOffset + 81] = "Number of tables that are never synchronized: {0}";
        _msgs[_infoOffset + 82] = "Number of primary keys: {0}";
        _msgs[_infoOffset + 83] = "Number of foreign keys: {0}";
        _msgs[_infoOffset + 84] = "Number of indexes: {0}";
        _msgs[_infoOffset + 85] = "Last download occurred on {0}";
        _msgs[_infoOffset + 86] = "Upload OK: {0}";

        /**
        * Verbose messages.
        **/
        _msgs[_infoOffset + 110] = "Loading UltraLite J database.";
        _msgs[_infoOffset + 111] = "Loading schema.";
        _msgs[_infoOffset + 112] = "Creating table ''{0}''.";
        _msgs[_infoOffset + 113] = "Created {0} tables.";
        _msgs[_infoOffset + 114] = "Loading Data for table ''{0}''.";
        // Takes two arguments: {0} is the row count and {1} the table name.
        _msgs[_infoOffset + 115] = "Successfully loaded {0} rows into table ''{1}''.";
        _msgs[_infoOffset + 116] = "Done loading.";

        // Unload codes 100 to 106 map to slots 112 to 118, below the load slots 122 to 128, though
        // they are written after them.
        _msgs[_infoOffset + 100] = "Unloading UltraLite J database.";
        _msgs[_infoOffset + 101] = "Unloading schema.";
        _msgs[_infoOffset + 102] = "Saving table ''{0}''.";
        _msgs[_infoOffset + 103] = "Saved {0} tables.";
        _msgs[_infoOffset + 104] = "Unloading Data for table ''{0}''.";
        _msgs[_infoOffset + 105] = "Successfully unloaded {0} rows into table ''{1}''.";
        _msgs[_infoOffset + 106] = "Done Unloading.";
    }
}
