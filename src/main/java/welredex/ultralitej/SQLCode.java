/*
 * Defines the integer error codes that the library's exceptions report, as one shared set of named
 * constants. Fields in an interface are implicitly public, static and final, and ULjException
 * implements this interface, so each code can be read either as SQLCode.NAME or through any
 * ULjException subclass. Per the doc comment below, exception codes are negative and statement
 * results of 0 or more mean success. The list is kept sorted from the most negative value up to
 * the two positive ones.
 */
package welredex.ultralitej;

/** 
 * <code>SQLCode</code> enumerates many common SQL error codes.
 * <p>All <code>ULjException</code> instances have a negative error code.
 * All executable statements that succeed result in 0 or greater.
 */
public interface SQLCode  {

	/**
	 * Zero is the only non-negative code here that means success. Under the rule above, any result
	 * of 0 or greater counts as success, not just this value.
	 */
	public static final int SQLE_NOERROR          = 0;
	/**
	 * Each value is a compile-time constant, so callers compiled against it inline the number.
	 * Changing a value here therefore needs those callers to be recompiled too.
	 */
	public static final int SQLE_ROW_LOCKED               = -1281;

	/**
	 * The codes from here down to -1271 form an unbroken run, one number apart. Values elsewhere
	 * in the list leave gaps.
	 */
	public static final int SQLE_UNDERFLOW                = -1280;
	public static final int SQLE_ULTRALITEJ_OPERATION_FAILED = -1279;
	public static final int SQLE_ULTRALITEJ_OPERATION_NOT_ALLOWED = -1278;
	public static final int SQLE_PARAMETER_CANNOT_BE_NULL = -1277;
	public static final int SQLE_CONFIG_IN_USE            = -1276;
	public static final int SQLE_INVALID_DOMAIN           = -1275;
	public static final int SQLE_INDEX_HAS_NO_COLUMNS     = -1274;
	public static final int SQLE_TABLE_HAS_NO_COLUMNS     = -1273;
	public static final int SQLE_SYNCHRONIZATION_IN_PROGRESS = -1272;
	public static final int SQLE_INCOMPLETE_SYNCHRONIZATION = -1271;
	/**
	 * Nothing stops two names from sharing a value. A switch that uses both as case labels would
	 * then fail to compile with a duplicate label.
	 */
	public static final int SQLE_NO_MATCHING_INDEX        = -1226;
	public static final int SQLE_MAX_ROW_SIZE_EXCEEDED    = -1132;
	public static final int SQLE_TOO_MANY_PUBLICATIONS    = -1106;
	public static final int SQLE_COLUMN_NOT_STREAMABLE    = -1100;
	public static final int SQLE_VALUE_IS_NULL            = -1050;
	public static final int SQLE_FILE_BAD_DB              = -1006;
	public static final int SQLE_FILE_WRONG_VERSION       = -1005;
	public static final int SQLE_DEVICE_IO_FAILED         = -974;
	public static final int SQLE_PAGE_SIZE_TOO_SMALL      = -972;
	public static final int SQLE_SYNC_INFO_INVALID        = -956;

	/**
	 * The blank line above splits the list only visually. Sorting continues across it, from -956
	 * up to -954.
	 */
	public static final int SQLE_ULTRALITE_DATABASE_NOT_FOUND = -954;
	public static final int SQLE_SCHEMA_UPGRADE_NOT_ALLOWED = -953;
	public static final int SQLE_SYNC_STATUS_UNKNOWN      = -952;
	public static final int SQLE_INVALID_CONSTRAINT_REF   = -937;

	/**
	 * This name, like the others, sets its value with a plain assignment. Whitespace alignment
	 * around the equals sign has no effect on the constant.
	 */
	public static final int SQLE_ULTRALITE_OBJ_CLOSED 	   = -908;
	public static final int SQLE_CLIENT_OUT_OF_MEMORY     = -876;
	public static final int SQLE_TOO_MANY_RESULT_SETS     = -873;
	public static final int SQLE_INVALID_DISTINCT_AGGREGATE = -863;
	public static final int SQLE_INVALID_AGGREGATE_PLACEMENT = -862;
	public static final int SQLE_MULTIPLE_AGGREGATE_COLUMNS = -861;
	public static final int SQLE_SERVER_SYNCHRONIZATION_ERROR = -857;
	public static final int SQLE_DOWNLOAD_CONFLICT        = -839;
	public static final int SQLE_ALIAS_NOT_YET_DEFINED    = -831;
	public static final int SQLE_ALIAS_NOT_UNIQUE         = -830;
	public static final int SQLE_TABLE_ALREADY_INCLUDED   = -822;
	public static final int SQLE_NO_MATCHING_SELECT_ITEM  = -812;
	public static final int SQLE_UPLOAD_FAILED_AT_SERVER  = -794;
	public static final int SQLE_UNCOMMITTED_TRANSACTIONS = -755;
	public static final int SQLE_INVALID_PARAMETER        = -735;
	public static final int SQLE_INVALID_COMPARISON       = -710;
	public static final int SQLE_RESOURCE_GOVERNOR_EXCEEDED = -685;
	public static final int SQLE_AMBIGUOUS_INDEX_NAME     = -678;
	public static final int SQLE_DATABASE_ACTIVE          = -664;
	public static final int SQLE_INVALID_INDEX_TYPE       = -650;
	public static final int SQLE_DIV_ZERO_ERROR           = -628;
	/**
	 * This value sits between more specific codes on either side. Compare codes by equality,
	 * because nearby numbers do not always mean related errors.
	 */
	public static final int SQLE_ERROR                    = -300;
	public static final int SQLE_INTERRUPTED              = -299;
	public static final int SQLE_TABLE_HAS_PUBLICATIONS   = -281;
	public static final int SQLE_PUBLICATION_NOT_FOUND    = -280;
	public static final int SQLE_DUPLICATE_FOREIGN_KEY    = -251;
	public static final int SQLE_IDENTIFIER_TOO_LONG      = -250;
	public static final int SQLE_AUTHENTICATION_FAILED    = -218;
	public static final int SQLE_TABLE_IN_USE             = -214;
	public static final int SQLE_MUST_BE_ONLY_CONNECTION  = -211;
	public static final int SQLE_LOCKED                   = -210;
	public static final int SQLE_WRONG_NUM_OF_INSERT_COLS = -207;
	public static final int SQLE_INVALID_OPTION_SETTING   = -201;
	public static final int SQLE_INVALID_OPTION           = -200;
	public static final int SQLE_NO_CURRENT_ROW           = -197;
	public static final int SQLE_INDEX_NOT_UNIQUE         = -196;
	public static final int SQLE_COLUMN_CANNOT_BE_NULL    = -195;
	public static final int SQLE_PRIMARY_KEY_NOT_UNIQUE   = -193;
	public static final int SQLE_SUBQUERY_RESULT_NOT_UNIQUE = -186;
	public static final int SQLE_INDEX_NOT_FOUND          = -183;
	public static final int SQLE_NO_COLUMN_NAME           = -163;
	/**
	 * This is paired with SQLE_UNDERFLOW at -1280. The two codes are far apart numerically even
	 * though their names mirror each other.
	 */
	public static final int SQLE_OVERFLOW_ERROR           = -158;
	public static final int SQLE_CONVERSION_ERROR         = -157;
	public static final int SQLE_EXPRESSION_ERROR         = -156;
	public static final int SQLE_VARIABLE_INVALID         = -155;
	public static final int SQLE_WRONG_PARAMETER_COUNT    = -154;
	public static final int SQLE_INVALID_UNION            = -153;
	public static final int SQLE_INVALID_ORDER            = -152;
	public static final int SQLE_SUBQUERY_SELECT_LIST     = -151;
	public static final int SQLE_AGGREGATES_NOT_ALLOWED   = -150;
	public static final int SQLE_INVALID_GROUP_SELECT     = -149;
	public static final int SQLE_UNKNOWN_FUNC             = -148;
	public static final int SQLE_FOREIGN_KEY_NAME_NOT_FOUND = -145;
	public static final int SQLE_COLUMN_AMBIGUOUS         = -144;
	public static final int SQLE_COLUMN_NOT_FOUND         = -143;
	public static final int SQLE_TABLE_NOT_FOUND          = -141;
	/**
	 * Codes can be matched by value against ULjException.getErrorCode(), which also returns an
	 * int.
	 */
	public static final int SQLE_NOT_IMPLEMENTED          = -134;
	public static final int SQLE_SYNTAX_ERROR             = -131;
	public static final int SQLE_COLUMN_IN_INDEX          = -127;
	public static final int SQLE_PERMISSION_DENIED        = -121;
	public static final int SQLE_NO_PRIMARY_KEY           = -118;
	public static final int SQLE_INVALID_FOREIGN_KEY_DEF  = -113;
	public static final int SQLE_EXISTING_PRIMARY_KEY     = -112;
	public static final int SQLE_NAME_NOT_UNIQUE          = -110;
	public static final int SQLE_UNABLE_TO_CONNECT        = -105;
	public static final int SQLE_INVALID_LOGON            = -103;
	public static final int SQLE_TOO_MANY_CONNECTIONS     = -102;
	public static final int SQLE_PAGE_SIZE_TOO_BIG        = -97;
	public static final int SQLE_COMMUNICATIONS_ERROR     = -85;
	public static final int SQLE_INVALID_DATABASE         = -84;
	/**
	 * Unlike every other code in this list, this one and the next are positive. A test such as
	 * code < 0 does not count either of them.
	 */
	public static final int SQLE_CANNOT_EXECUTE_STMT      = 111;
	/**
	 * This is the largest value in the set. Code that sizes a lookup table from these constants
	 * must cover the range from -1281 through 145.
	 */
	public static final int SQLE_DUPLICATE_ROW_FOUND_IN_DOWNLOAD = 145;
}
