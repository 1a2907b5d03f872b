/*
 * Loads English text for 97 SQL error codes into the shared tables JrMsgs._codes and JrMsgs._msgs,
 * in the same slot layout as the German loader. loadErrMsgs sizes an int array and a String array
 * to the entry count and installs both in JrMsgs. It then fills them pair by pair, with each code
 * and its message sharing one index. The shared tables are replaced on every call, so calling this
 * after the German loader switches the text back to English, and the reverse holds as well.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.SQLCode;

/*
* English
*/
final public class JrMsgsEN implements SQLCode {

    /**
    * This is not part of the JDBC API.
    * <b>INTERNAL USE ONLY</b>
    */
    static void loadErrMsgs() throws JrException {
        // Slot counter for both arrays. Each code line reads idx, and the message line that
        // follows writes the same slot and then increments it, so between pairs idx equals the
        // count of finished pairs.
        int idx = 0;
        // home-grown memory safety
        String[] _msgs_local = null;
        // Initialized to null so both variables are definitely assigned when read after the try,
        // as Java requires.
        int[] _codes_local = null;
        // Allocating inside a try lets an OutOfMemoryError be routed to JrException.outOfMemory,
        // the only handling this method gives it.
        try { 
            // Length 97 matches the pairs below one for one. The table has no spare slot, so any
            // new pair needs both lengths raised first.
            _msgs_local = new String[97];
            _codes_local = new int[97];
        } catch (OutOfMemoryError e) {
            JrException.outOfMemory();
        } // catch

        // Assigned before filling. JrMsgs shares these array objects, so the pairs written
        // afterwards appear in its tables without a second assignment.
        JrMsgs._msgs = _msgs_local;
        // Set right after _msgs, so the code table is replaced along with the message table and
        // the two keep the same length.
        JrMsgs._codes = _codes_local;

        // JR
        _codes_local [idx] = -1281 /* SQLCODE_ERR_ROW_LOCKED */; 
        // With idx at 0, the code above went to slot 0, and this message also lands in slot 0. idx
        // becomes 1 only after the store.
        _msgs_local[idx++] = "Another connection has the row in '%1' locked"; 
        // Keep the code store ahead of the message store in every pair. The message's idx++ is
        // what moves both arrays on to the next slot.
        _codes_local [idx] = -1280 /* SQLCODE_ERR_UNDERFLOW */; 
        _msgs_local[idx++] = "Underflow when converting '%1'"; 
        _codes_local [idx] = -1279 /* SQLCODE_PARAM_ERROR */; 
        // Two placeholders, %1 for the operation and %2 for the reason, both inside single quotes.
        _msgs_local[idx++] = "Operation '%1' failed for reason: '%2'"; 
        _codes_local [idx] = -1278 /* SQLCODE_INVALID_OPERATION */; 
        _msgs_local[idx++] = "Operation is not allowed"; 
        _codes_local [idx] = -1277 /* SQLCODE_NO_NULLS */; 
        _msgs_local[idx++] = "Parameter '%1' cannot be null"; 
        _codes_local [idx] = -1276 /* SQLCODE_CONFIG_FROZEN */; 
        _msgs_local[idx++] = "Configuration cannot not be modified while in use"; 
        _codes_local [idx] = -1275 /* SQLCODE_INVALID_DOMAIN */; 
        _msgs_local[idx++] = "Invalid domain '%1'"; 
        _codes_local [idx] = -1274 /* SQLCODE_NO_INDEX_COLUMNS */; 
        _msgs_local[idx++] = "Index '%1' has no columns"; 
        _codes_local [idx] = -1273 /* SQLCODE_NO_TABLE_COLUMNS */; 
        _msgs_local[idx++] = "Table '%1' has no columns"; 
        _codes_local [idx] = -1272 /* SQLCODE_SYNC_IN_PROGRESS */; 
        _msgs_local[idx++] = "Synchronization is already in progress"; 
        _codes_local [idx] = -1271 /* SQLCODE_DOWNLOAD_FAILED */; 
        // Eleventh JR entry, in slot 10. The RS entry after it takes slot 11.
        _msgs_local[idx++] = "Synchronization download failed to complete"; 

        // RS
        _codes_local [idx] = -1226 /* SQLCODE_BAD_REFERENCES */; 
        // Uses \" around %1 where neighbouring messages use plain single quotes.
        _msgs_local[idx++] = "Foreign key columns do not match the primary key or a uniqueness constraint in \"%1\""; 

        // JSD
        _codes_local [idx] = -1132 /* SQLCODE_DATABASE_FULL */; 
        _msgs_local[idx++] = "Maximum row size for table '%1' would be exceeded"; 
        // The inline name is a comment, not a reference. The array holds the literal -1106
        // whatever SQLCode defines under that name.
        _codes_local [idx] = -1106 /* SQLCODE_ERR_TOO_MANY_PUBLICATIONS */; 
        _msgs_local[idx++] = "Too many publications specified for operation"; 
        _codes_local [idx] = -1100 /* SQLCODE_UNSUPPORTED_DATA_STREAM */; 
        _msgs_local[idx++] = "The operation failed because column '%1''s type does not support streaming"; 

        // MSQL
        _codes_local [idx] = -1050 /* SQLCODE_NULL_RESULT */; 
        _msgs_local[idx++] = "Cannot return NULL result as requested data type";
        // Numeric order holds across the groups: each code is greater than the one before it, from
        // -1281 in slot 0 to 145 in slot 96.
        _codes_local [idx] = -1006 /* SQLCODE_BAD_DATABASE_FILE */; 
        _msgs_local[idx++] = "Unable to start specified database: '%1' is not a valid database file";
        _codes_local [idx] = -1005 /* SQLCODE_BAD_DATABASE_VERSION */; 
        _msgs_local[idx++] = "Unable to start specified database: '%1' was created by a different version of the software";


        // DY
        _codes_local [idx] = -974 /* SQLCODE_FILE_IO_FAILED */; 
        // The DY group takes slots 18 and 19.
        _msgs_local[idx++] = "File I/O failed for '%1'"; 
        _codes_local [idx] = -972 /* SQLCODE_DY_PAGE_SIZE_TOO_SMALL */; 
        _msgs_local[idx++] = "Database page size too small: %1"; 

        // RL
        _codes_local [idx] = -956 /* SQLCODE_INVALID_SYNC_INFO */; 
        // The RL group takes slots 20 to 23.
        _msgs_local[idx++] = "Information for synchronization is incomplete or invalid, check '%1'"; 
        _codes_local [idx] = -954 /* SQLCODE_DATABASE_NOT_FOUND */; 
        _msgs_local[idx++] = "The database '%1' was not found"; 
        _codes_local [idx] = -953 /* SQLCODE_UPGRADE_NOT_ALLOWED */; 
        _msgs_local[idx++] = "A schema upgrade is not currently allowed"; 
        _codes_local [idx] = -952 /* SQLCODE_UNKNOWN_UPLOAD_STATUS */; 
        _msgs_local[idx++] = "The status of the last synchronization upload is unknown"; 

        // SY
        _codes_local [idx] = -937 /* SQLCODE_INVALID_CONSTRAINT_REFERENCE */; 
        // The SY group takes slots 24 and 25.
        _msgs_local[idx++] = "Invalid reference to or operation on constraint '%1'"; 
        _codes_local [idx] = -908 /* SQLCODE_OBJECT_CLOSED */; 
        _msgs_local[idx++] = "Invalid operation on a closed object"; 

        // TY
        _codes_local [idx] = -876 /* SQLCODE_OUT_OF_MEMORY */; 
        // The TY group begins at slot 26 with -876.
        _msgs_local[idx++] = "Client out of memory"; 
        _codes_local [idx] = -873 /* SQLCODE_TOO_MANY_RESULT_SETS */; 
        _msgs_local[idx++] = "%1 returned multiple result sets"; 
        _codes_local [idx] = -863 /* SQLCODE_INVALID_DISTINCT_AGGREGATES */; 
        _msgs_local[idx++] = "Grouped query contains more than one distinct aggregate function"; 
        _codes_local [idx] = -862 /* SQLCODE_AGG_TO_SUBQ */; 
        _msgs_local[idx++] = "The aggregate expression '%1' must appear in either the select list or a HAVING clause subquery"; 
        _codes_local [idx] = -861 /* SQLCODE_MULTIPLE_AGG_COLUMNS */; 
        _msgs_local[idx++] = "Aggregated expression '%1' contains multiple columns of which one or more are outer references"; 
        _codes_local [idx] = -857 /* SQLCODE_SYNC_FAILED_WITH_ERROR */; 
        _msgs_local[idx++] = "Synchronization failed due to an error on the server: %1"; 

        // SJ
        _codes_local [idx] = -839 /* SQLCODE_DOWNLOAD_CONFLICTS */; 
        // The SJ group has one entry, in slot 32.
        _msgs_local[idx++] = "Download failed because of conflicts with existing rows"; 

        // C
        _codes_local [idx] = -831 /* SQLCODE_FORWARD_REFERENCE */; 
        _msgs_local[idx++] = "Definition for alias '%1' must appear before its first reference"; 
        _codes_local [idx] = -830 /* SQLCODE_ALIAS_NOT_UNIQUE */; 
        _msgs_local[idx++] = "Alias '%1' is not unique"; 
        _codes_local [idx] = -822 /* SQLCODE_TBL_ALREADY_INCLUD */; 
        _msgs_local[idx++] = "Table '%1' is already included"; 
        _codes_local [idx] = -812 /* SQLCODE_NO_SUCH_COLUMN2 */; 
        // -812 in slot 36 carries two placeholders: the derived table as %1 and the unmatched name
        // as %2.
        _msgs_local[idx++] = "The select list for the derived table '%1' has no expression to match '%2'"; 

        // X
        _codes_local [idx] = -794 /* SQLCODE_COMMIT_FAILED */; 
        // The X group takes slots 37 and 38.
        _msgs_local[idx++] = "Synchronization server failed to commit the upload"; 
        _codes_local [idx] = -755 /* SQLCODE_UPLOAD_FOR_UNCOMMITTED */; 
        _msgs_local[idx++] = "You cannot synchronize or upgrade with uncommitted transactions"; 

        // OS 
        _codes_local [idx] = -735 /* SQLCODE_INVALID_PARAMETER */; 
        _msgs_local[idx++] = "Invalid parameter"; 
        _codes_local [idx] = -710 /* SQLCODE_BAD_COMPARISON */; 
        _msgs_local[idx++] = "Invalid comparison"; 
        _codes_local [idx] = -685 /* SQLCODE_SC_RLIMIT */; 
        // The OS group ends at slot 41.
        _msgs_local[idx++] = "Resource governor for '%1' exceeded"; 

        //ZC
        _codes_local [idx] = -678 /* SQLCODE_DUPLICATE_INDEX_NAME */; 
        // The ZC group starts at slot 42 with -678.
        _msgs_local[idx++] = "Index name '%1' is ambiguous"; 
        _codes_local [idx] = -664 /* SQLCODE_DATABASE_ACTIVE */; 
        _msgs_local[idx++] = "Database is active"; 
        _codes_local [idx] = -650 /* SQLCODE_INVALID_INDEX_TYPE */; 
        _msgs_local[idx++] = "Index type specification of '%1' is invalid"; 
        _codes_local [idx] = -628 /* SQLCODE_DIVIDE_BY_ZERO */; 
        _msgs_local[idx++] = "Division by zero"; 
        _codes_local [idx] = -300 /* SQLCODE_RUNTIME_ERROR */; 
        // -300 is slot 46. Its %1 follows the dashes unquoted.
        _msgs_local[idx++] = "Run time SQL error -- %1"; 
        _codes_local [idx] = -299 /* SQLCODE_INTERRUPTED */; 
        _msgs_local[idx++] = "Statement interrupted by user"; 
        _codes_local [idx] = -281 /* SQLCODE_TABLE_HAS_PUBLICATIONS */; 
        _msgs_local[idx++] = "Table '%1' has publications"; 
        _codes_local [idx] = -280 /* SQLCODE_PUBLICATION_NOT_FOUND */; 
        _msgs_local[idx++] = "Publication '%1' not found"; 

        // No group heading from here on. Slots 50 to 96 start with -251.
        _codes_local [idx] = -251 /* SQLCODE_DYNFK_DUPLICATES_EXISTING */; 
        _msgs_local[idx++] = "Foreign key '%1' for table '%2' duplicates an existing foreign key"; 
        _codes_local [idx] = -250 /* SQLCODE_DYNAMIC_ID_LENGTH_ERROR */; 
        _msgs_local[idx++] = "Identifier '%1' too long"; 
        _codes_local [idx] = -218 /* SQLCODE_INVALID_PASSWORD */; 
        _msgs_local[idx++] = "Authentication failed"; 
        _codes_local [idx] = -214 /* SQLCODE_TABLE_IN_USE */; 
        _msgs_local[idx++] = "Table in use"; 
        _codes_local [idx] = -211 /* SQLCODE_OBJECT_IN_USE */; 
        _msgs_local[idx++] = "Not allowed while '%1' is using the database"; 
        _codes_local [idx] = -210 /* SQLCODE_TABLE_LOCKED */; 
        _msgs_local[idx++] = "User '%1' has the row in '%2' locked"; 
        _codes_local [idx] = -207 /* SQLCODE_CAT_WRONGNUM */; 
        _msgs_local[idx++] = "Wrong number of values for INSERT"; 
        _codes_local [idx] = -201 /* SQLCODE_INVALID_ARGUMENT */; 
        _msgs_local[idx++] = "Invalid setting for option '%1'"; 
        _codes_local [idx] = -200 /* SQLCODE_INVALID_OPTION */; 
        _msgs_local[idx++] = "Invalid option '%1' -- no PUBLIC setting exists"; 
        _codes_local [idx] = -197 /* SQLCODE_NOTCURRENT */; 
        _msgs_local[idx++] = "No current row of cursor"; 
        _codes_local [idx] = -196 /* SQLCODE_CAT_INDEXNOTUNIQUE */; 
        _msgs_local[idx++] = "Index '%1' for table '%2' would not be unique"; 
        _codes_local [idx] = -195 /* SQLCODE_CAT_CANTBENULL */; 
        _msgs_local[idx++] = "Column '%1' in table '%2' cannot be NULL"; 
        _codes_local [idx] = -193 /* SQLCODE_CAT_NOTUNIQUE */; 
        // %1 is the table and %2 the key value, quoted inside parentheses.
        _msgs_local[idx++] = "Primary key for table '%1' is not unique : Primary key value ('%2')"; 
        _codes_local [idx] = -186 /* SQLCODE_SUBQ1 */; 
        _msgs_local[idx++] = "Subquery cannot return more than one row"; 
        _codes_local [idx] = -183 /* SQLCODE_CAT_INDEXNOTFOUND */; 
        _msgs_local[idx++] = "Cannot find index named '%1'"; 
        _codes_local [idx] = -163 /* SQLCODE_DERTAB_NO_COL_NAME */; 
        _msgs_local[idx++] = "Derived table '%1' has no name for column %2"; 
        _codes_local [idx] = -158 /* SQLCODE_OUT_OF_RANGE */; 
        _msgs_local[idx++] = "Value %1 out of range for destination"; 
        _codes_local [idx] = -157 /* SQLCODE_CONV_FAIL */; 
        _msgs_local[idx++] = "Cannot convert %1 to a %2"; 
        _codes_local [idx] = -156 /* SQLCODE_BAD_EXPR_AT */; 
        _msgs_local[idx++] = "Invalid expression near '%1'"; 
        _codes_local [idx] = -155 /* SQLCODE_INVALID_SQL_NUMBER */; 
        _msgs_local[idx++] = "Invalid host variable"; 
        _codes_local [idx] = -154 /* SQLCODE_DFNM_WRONGNUM */; 
        _msgs_local[idx++] = "Wrong number of parameters to function '%1'"; 
        _codes_local [idx] = -153 /* SQLCODE_UNION_SELECT_LIST_LEN */; 
        _msgs_local[idx++] = "Select lists in UNION, INTERSECT, or EXCEPT do not match in length"; 
        _codes_local [idx] = -152 /* SQLCODE_INV_ORDER_BY */; 
        _msgs_local[idx++] = "Invalid ORDER BY specification"; 
        _codes_local [idx] = -151 /* SQLCODE_SUBQ_WRONGNUM */; 
        _msgs_local[idx++] = "Subquery allowed only one select list item"; 
        _codes_local [idx] = -150 /* SQLCODE_NO_AGGFN_ALLOWED */; 
        _msgs_local[idx++] = "Invalid use of an aggregate function"; 
        _codes_local [idx] = -149 /* SQLCODE_AGG_TO_GROUP_ONLY */; 
        _msgs_local[idx++] = "Function or column reference to '%1' must also appear in a GROUP BY"; 
        _codes_local [idx] = -148 /* SQLCODE_DFNM_NOTAFUNCTION */; 
        _msgs_local[idx++] = "Unknown function '%1'"; 
        _codes_local [idx] = -145 /* SQLCODE_NO_SUCH_FK */; 
        _msgs_local[idx++] = "Foreign key name '%1' not found"; 
        _codes_local [idx] = -144 /* SQLCODE_CAT_AMBIGREF2 */; 
        _msgs_local[idx++] = "Column '%1' found in more than one table -- need a correlation name"; 
        _codes_local [idx] = -143 /* SQLCODE_CAT_CNOTFOUND */; 
        _msgs_local[idx++] = "Column '%1' not found"; 
        _codes_local [idx] = -141 /* SQLCODE_CAT_TABNOTFOUND */; 
        _msgs_local[idx++] = "Table '%1' not found"; 
        _codes_local [idx] = -134 /* SQLCODE_NOTSUPPORTED */; 
        _msgs_local[idx++] = "Feature '%1' not implemented"; 
        _codes_local [idx] = -131 /* SQLCODE_SYNTAX_ERROR2 */; 
        // -131 puts %2 after the quoted %1, with no quotes of its own.
        _msgs_local[idx++] = "Syntax error near '%1' %2"; 
        _codes_local [idx] = -127 /* SQLCODE_PK_ALTER */; 
        _msgs_local[idx++] = "Cannot alter a column in an index"; 
        _codes_local [idx] = -121 /* SQLCODE_PERMISSION_DENIED */; 
        _msgs_local[idx++] = "Permission denied: %1"; 
        _codes_local [idx] = -118 /* SQLCODE_NO_PKEY */; 
        _msgs_local[idx++] = "Table '%1' has no primary key"; 
        _codes_local [idx] = -113 /* SQLCODE_PK_FK_DOM_MISMATCH */; 
        _msgs_local[idx++] = "Column '%1' in foreign key has a different definition than primary key"; 
        _codes_local [idx] = -112 /* SQLCODE_DUPLICATE_PKEY */; 
        _msgs_local[idx++] = "Table already has a primary key"; 
        _codes_local [idx] = -110 /* SQLCODE_CAT_NAMEEXISTS */; 
        _msgs_local[idx++] = "Item '%1' already exists"; 
        _codes_local [idx] = -105 /* SQLCODE_BAD_DATABASE */; 
        _msgs_local[idx++] = "Database cannot be started -- %1"; 
        _codes_local [idx] = -103 /* SQLCODE_LOGON_REQUIRED */; 
        _msgs_local[idx++] = "Invalid user ID or password"; 
        _codes_local [idx] = -102 /* SQLCODE_CONNECTION_LIMIT */; 
        _msgs_local[idx++] = "Database server connection limit exceeded"; 
        _codes_local [idx] = -97 /* SQLCODE_DY_PAGE_SIZE_TOO_BIG */; 
        _msgs_local[idx++] = "Database page size too big: %1"; 
        _codes_local [idx] = -85 /* SQLCODE_COMMUNICATION_ERROR */; 
        _msgs_local[idx++] = "Communication error"; 
        _codes_local [idx] = -84 /* SQLCODE_INVALID_DATABASE */; 
        _msgs_local[idx++] = "Specified database is invalid"; 
        // 111 in slot 95 and 145 in slot 96 are the only non-negative codes, placed last to keep
        // numeric order.
        _codes_local [idx] = 111 /* SQLCODE_BAD_COMMAND */; 
        _msgs_local[idx++] = "Statement cannot be executed"; 
        // Last store: 145 goes to slot 96 and idx ends at 97, the array length. Removing any pair
        // above would leave slot 96 as code 0 with a null message.
        _codes_local [idx] = 145 /* SQLCODE_DUPLICATE_PKEY_ROW */; 
        _msgs_local[idx++] = "Two rows with the same primary key have been downloaded for table '%1'"; 
    }

} // JrMsgsEN class
