/*
 * Builds the Japanese message table as one array: exception texts in slots 0 to 12, then
 * informational texts at _infoOffset plus a message number. load() allocates the array and stores
 * it in the inherited _msgs field before filling it. It then sets _infoOffset, which must happen
 * before any informational entry is written because each of those indexes is computed from it.
 * Slots that no line assigns keep Java's default null.
 */
package welredex.ultralitej.support;

/**
 * The class only overrides load(); the _msgs and _infoOffset fields it writes are not declared
 * here, so they come from UtResourceBundle.
 */
public final class UtMsgsBundle_ja extends UtResourceBundle {

	/**
	 * Each call allocates a fresh array and replaces the _msgs reference, so a repeated call
	 * rebuilds the whole table rather than adding to the old one.
	 */
	protected void load() {
		// The length of 130 fits the largest index written, _infoOffset + 116 = 128. Slot 129 and
		// the gaps between numbered groups stay null.
		String[] msgs = new String[130];
		// The reference is published before filling, and this still works because every assignment
		// below writes into the same array object that _msgs now points to.
		_msgs = msgs;
/* Exceptions */
		msgs[0] = "Ultra LightJ \u30A8\u30E9\u30FC[{0}]: \u30E1\u30E2\u30EA\u4E0D\u8DB3\u3067\u3059"; 					// ULEXC_OUT_OF_MEMORY
		// Every exception text takes {0} inside the brackets, and those ending in " : {1}" also
		// take a second argument. In java.text.MessageFormat syntax, a doubled apostrophe as in
		// ''{1}'' stands for one literal apostrophe, while a single one would quote the
		// placeholder out.
		msgs[1] = "Ultra LightJ \u30A8\u30E9\u30FC[{0}]: \u4E0D\u6B63\u306A\u30B9\u30A4\u30C3\u30C1\u304C\u898B\u3064\u304B\u308A\u307E\u3057\u305F : {1}";	// ULEXC_INVALID_ENUM
		// Slot 12 is the last exception message and equals the _infoOffset set just below, so
		// informational number 0 would collide with it; informational numbering therefore starts
		// at 1.
		msgs[2] = "Ultra LightJ \u30A8\u30E9\u30FC[{0}]: \u30B9\u30A4\u30C3\u30C1\u306E\u5024\u304C\u3042\u308A\u307E\u305B\u3093 : {1}";
			// ULEXC_ENUM_REQUIRED
		msgs[3] = "Ultra LightJ \u30A8\u30E9\u30FC[{0}]: \u4E88\u671F\u3057\u306A\u3044\u30B9\u30A4\u30C3\u30C1\u306E\u5024\u3067\u3059 : {1}";
			// ULEXC_UNEXPECTED_ENUM
		msgs[4] = "Ultra LightJ \u30A8\u30E9\u30FC[{0}]: \u30B9\u30A4\u30C3\u30C1\u306E\u5024\u304C\u5FC5\u8981\u3067\u3059 : {1}";
			// ULEXC_ENUM_VALUE_REQUIRED
		msgs[5] = "Ultra LightJ \u30A8\u30E9\u30FC[{0}]: \u5FC5\u9808\u30B9\u30A4\u30C3\u30C1\u304C\u6307\u5B9A\u3055\u308C\u3066\u3044\u307E\u305B\u3093 : {1}";
			// ULEXC_ENUM_UNDEFINED
		msgs[6] = "Ultra LightJ \u30A8\u30E9\u30FC[{0}]: \u51FA\u529B\u30D5\u30A1\u30A4\u30EB\u304C\u3042\u308A\u307E\u305B\u3093";
					// ULEXC_MISSING_OUTPUT_FILE
		msgs[7] = "Ultra LightJ \u30A8\u30E9\u30FC[{0}]: \u30B9\u30A4\u30C3\u30C1\u304C\u7AF6\u5408\u3057\u3066\u3044\u307E\u3059 : {1}";
			// ULEXC_AMBIGUOUS_ENUM
		msgs[8] = "Ultra LightJ \u30A8\u30E9\u30FC[{0}]: \u4E0D\u6B63\u306A\u5024\u304C\u898B\u3064\u304B\u308A\u307E\u3057\u305F : {1}";
			// ULEXC_ENUM_VALUE_UNDEFINED
		msgs[9] = "Ultra LightJ \u30A8\u30E9\u30FC[{0}]: ''{1}'' \u304C\u4E0A\u66F8\u304D\u3055\u308C\u308B\u53EF\u80FD\u6027\u304C\u3042\u308A\u307E\u3059";
			// ULEXC_CONFIRM_OVERWRITE
		msgs[10] = "Ultra LightJ \u30A8\u30E9\u30FC[{0}]: \u30BF\u30A4\u30D7 ''{1}'' \u306F\u5B58\u5728\u3057\u307E\u305B\u3093";
			// ULEXC_UNKNOWN_DATATYPE
		msgs[11] = "Ultra LightJ \u30A8\u30E9\u30FC[{0}]: \u5165\u529B\u30D5\u30A1\u30A4\u30EB ''{1}'' \u306F\u5B58\u5728\u3057\u307E\u305B\u3093";
			// ULEXC_ULTRALITE_DATABASE_NOT_FOUND

		msgs[12] = "Ultra LightJ \u30A8\u30E9\u30FC[{0}]: \u5165\u529B\u30D5\u30A1\u30A4\u30EB\u304C\u3042\u308A\u307E\u305B\u3093";
			// ULEXC_MISSING_INPUT_FILE

		// informational messages are stored after the exception messages
		_infoOffset = 12;

		// _infoOffset is 12 here, so message number n lands in slot 12 + n; this entry is 12 + 1 =
		// 13, and numbers 1 to 6 fill slots 13 to 18.
		msgs[_infoOffset + 1] = "SQL Anywhere Ultra LightJ \u30C7\u30FC\u30BF\u30D9\u30FC\u30B9\u30FB\u30ED\u30FC\u30C9\u30FB\u30E6\u30FC\u30C6\u30A3\u30EA\u30C6\u30A3";
			// MSG_UTILITY_HEADER = 1;
		msgs[_infoOffset + 2] = "SQL Anywhere Ultra LightJ \u30C7\u30FC\u30BF\u30D9\u30FC\u30B9\u30FB\u30A2\u30F3\u30ED\u30FC\u30C9\u30FB\u30E6\u30FC\u30C6\u30A3\u30EA\u30C6\u30A3";
			// MSG_UTILITY_HEADER = 2;
		msgs[_infoOffset + 3] = "SQL Anywhere Ultra LightJ \u30C7\u30FC\u30BF\u30D9\u30FC\u30B9\u60C5\u5831\u30E6\u30FC\u30C6\u30A3\u30EA\u30C6\u30A3";
			// MSG_UTILITY_HEADER = 3;
		msgs[_infoOffset + 4] = "\u4F7F\u7528\u6CD5 : uljload [\u30AA\u30D7\u30B7\u30E7\u30F3] <XML \u30D5\u30A1\u30A4\u30EB>\n\t<XML \u30D5\u30A1\u30A4\u30EB> \u304B\u3089\u30C7\u30FC\u30BF\u3092\u4F5C\u6210\u3057\u3001\u65B0\u3057\u3044 Ultra Light J \u30C7\u30FC\u30BF\u30D9\u30FC\u30B9\u306B\u30ED\u30FC\u30C9\u3057\u307E\u3059\u3002";
			// MSG_LOAD_USAGE	= 4;
		msgs[_infoOffset + 5] = "\u4F7F\u7528\u6CD5 : uljunload [\u30AA\u30D7\u30B7\u30E7\u30F3] <XML \u30D5\u30A1\u30A4\u30EB>\n\tUltra Light J \u30C7\u30FC\u30bF\u30D9\u30FC\u30b9\u3092 <XML \u30D5\u30A1\u30A4\u30EB> \u306B\u30A2\u30F3\u30ed\u30FC\u30C9\u3057\u307E\u3059\u3002";
			// MSG_UNLOAD_USAGE	= 5;
		msgs[_infoOffset + 6] = "\u30AA\u30D7\u30B7\u30E7\u30F3 :";
			// MSG_OPTIONS		= 6;

			/*MSG_HELP_USER_USAGE = 28;*/
		msgs[_infoOffset + 28] = "\t-a\t\u65E2\u5B58\u306E\u30C7\u30FC\u30BF\u30D9\u30FC\u30B9\u306B\u8FFD\u52A0\u3057\u307E\u3059\u3002";

			/*MSG_HELP_HELP_USAGE = 16;*/
		msgs[_infoOffset + 16] = "-b <\u6700\u5927 blob \u30B5\u30A4\u30BA>\n\t\tXML \u3078\u306E blob/char \u30C7\u30FC\u30BF\u51FA\u529B\u306E\u6700\u5927\u30B5\u30A4\u30BA";

			/*MSG_HELP_CONNECTION_USAGE = 17;*/
		msgs[_infoOffset + 17] = "\t-c <\u30D5\u30A1\u30A4\u30EB>\u30C7\u30FC\u30BF\u30D9\u30FC\u30B9\u30FB\u30D5\u30A1\u30A4\u30EB";

		// Option help entries are written out of numeric order, such as 28 before 16 and 29 after
		// 20. The order has no effect because each entry targets its own slot, but a repeated
		// number would overwrite the earlier text. This entry is number 18, slot 30.
		msgs[_infoOffset + 18] = "\t-d\t\u30C7\u30FC\u30BF\u306E\u307F -- \u30B9\u30AD\u30FC\u30DE\u306F\u7121\u8996\u3057\u307E\u3059\u3002";

			/*MSG_HELP_EXCLUDE_TABLE_USAGE = 19;*/
		msgs[_infoOffset + 19] = "\t-e \u30C6\u30FC\u30D6\u30EB,...\n\t\t\u30EA\u30B9\u30C8\u3067\u6307\u5B9A\u3055\u308C\u305F\u30C6\u30FC\u30D6\u30EB\u306E\u30C7\u30FC\u30BF\u3092\u9664\u5916\u3057\u307E\u3059\u3002";

			/*MSG_HELP_DIRECTORY_USAGE = 20;*/
		msgs[_infoOffset + 20] = "\t-f <\u30C7\u30A3\u30EC\u30AF\u30C8\u30EA>\n\t\t<\u6700\u5927 blob \u30B5\u30A4\u30BA> \u3088\u308A\u5927\u304D\u3044\u30AB\u30E9\u30E0\u3092\u683C\u7D0D\u3059\u308B\u30C7\u30A3\u30EC\u30AF\u30C8\u30EA\u3092\u6307\u5B9A\u3057\u307E\u3059\u3002";

			/*MSG_HELP_LOAD_DIRECTORY_USAGE = 29;*/
		msgs[_infoOffset + 29] = "-f <\u30C7\u30A3\u30EC\u30AF\u30C8\u30EA>\n\t\t\u30ED\u30FC\u30C9\u3059\u308B\u30C7\u30A3\u30EC\u30AF\u30C8\u30EA\u3092\u6307\u5B9A\u3057\u307E\u3059\u3002\u30D5\u30A1\u30A4\u30EB\uFF65\u30D1\u30B9\u3002";

			/*MSG_LOAD_I_USER_USAGE = 27;*/
		msgs[_infoOffset + 27] = "\t-i\t\u30A2\u30C3\u30D7\u30ED\u30FC\u30C9\u540C\u671F\u3059\u308B\u30ED\u30FC\u3092\u633F\u5165\u3057\u307E\u3059\u3002";

			/*MSG_HELP_SCHEMA_ONLY_USAGE = 21;*/
		msgs[_infoOffset + 21] = "\t-n\t\u30B9\u30AD\u30FC\u30DE\u306E\u307F -- \u30C7\u30FC\u30BF\u306F\u7121\u8996\u3057\u307E\u3059\u3002";

			//MSG_HELP_PASSWORD_USAGE = 22;
		msgs[_infoOffset + 22] = "\t-p\t\u30C7\u30FC\u30BF\u30D9\u30FC\u30B9\u306B\u63A5\u7D9A\u3059\u308B\u305F\u3081\u306E\u30D1\u30B9\u30EF\u30FC\u30C9";

			//MSG_LOAD_Q_USER_USAGE = 23;
		msgs[_infoOffset + 23] = "\t-q\t\u30AF\u30EF\u30A4\u30A8\u30C3\u30C8 : \u30E1\u30C3\u30BB\u30FC\u30B8\u3092\u51FA\u529B\u3057\u307E\u305B\u3093\u3002";

			/*MSG_HELP_TABLE_ONLY_USAGE = 24;*/
		msgs[_infoOffset + 24] = "\t-t \u30C6\u30FC\u30D6\u30EB,...\n\t\t\u30EA\u30B9\u30C8\u3067\u6307\u5B9A\u3055\u308C\u305F\u30C6\u30FC\u30D6\u30EB\u306E\u30C7\u30FC\u30BF\u306E\u307F\u3092\u51FA\u529B\u3057\u307E\u3059\u3002";

			/*MSG_HELP_VERBOSE_USAGE = 25;*/
		msgs[_infoOffset + 25] = "\t-v\t\u5197\u9577\u30E1\u30C3\u30BB\u30FC\u30B8";

		// This is number 26, slot 38. The help block spans numbers 16 to 29, that is slots 28 to
		// 41, while numbers 7 to 15 are never assigned and stay null.
		msgs[_infoOffset + 26] = "\t-y\t\u30D5\u30A1\u30A4\u30EB\u304C\u3059\u3067\u306B\u5B58\u5728\u3059\u308B\u5834\u5408\u306F\u4E0A\u66F8\u304D\u3057\u307E\u3059\u3002";

			//MSG_DBNAME	= 64;
		msgs[_infoOffset + 64] = "\u30C7\u30FC\u30BF\u30D9\u30FC\u30B9\u540D : {0}";

			//MSG_DISK_PATH	= 65;
		msgs[_infoOffset + 65] = "\u30C7\u30A3\u30B9\u30AF\u30FB\u30D5\u30A1\u30A4\u30EB : ''{0}''";

			//MSG_DBID		= 66;
		msgs[_infoOffset + 66] = "\u30C7\u30FC\u30BF\u30D9\u30FC\u30B9 ID : {0}";

			//MSG_PAGE_SIZE	= 67;
		msgs[_infoOffset + 67] = "\u30DA\u30FC\u30B8\u30FB\u30B5\u30A4\u30BA : {0}";

			//MSG_SYNC_NUM_USERS = 68;
		msgs[_infoOffset + 68] = "\u6B21\u306E\u30A2\u30C3\u30D7\u30ED\u30FC\u30C9\u306E {0} \u30ED\u30FC";

			//MSG_DB_DATEFORMAT = 69;
		msgs[_infoOffset + 69] = "\u65E5\u4ED8\u5F62\u5F0F : {0}";

			//MSG_DB_DATEORDER = 70;
		msgs[_infoOffset + 70] = "\u65E5\u4ED8\u9806 : {0}";

			//MSG_DB_STARTDATE = 71;
		msgs[_infoOffset + 71] = "\u57FA\u6E96\u5E74 : {0}";

			//MSG_DB_NUMSIG = 72;
		msgs[_infoOffset + 72] = "\u6570\u5024\u7CBE\u5EA6 : {0}";

			//MSG_DB_DECIMALS = 73;
		msgs[_infoOffset + 73] = "\u6570\u5024\u4F4D\u53D6\u308A : {0}";

			//MSG_DB_TIMEFORMAT = 74;
		msgs[_infoOffset + 74] = "\u6642\u9593\u5F62\u5F0F : {0}";

			//MSG_DB_TIMESTAMPFORMAT = 75;
		msgs[_infoOffset + 75] = "\u30BF\u30A4\u30E0\u30B9\u30BF\u30F3\u30D7\u5F62\u5F0F : {0}";

			//MSG_DB_TIMESTAMPINCFORMAT = 76;
		msgs[_infoOffset + 76] = "\u30BF\u30A4\u30E0\u30B9\u30BF\u30F3\u30D7\u30FB\u30A4\u30F3\u30AF\u30EA\u30E1\u30F3\u30C8 : {0}";

			//MSG_NUM_TABLES = 77;
		msgs[_infoOffset + 77] = "\u30C6\u30FC\u30D6\u30EB\u306E\u6570 : {0}";

			//MSG_NUM_COLUMNS = 78;
		msgs[_infoOffset + 78] = "\u30AB\u30E9\u30E0\u306E\u6570 : {0}";

			//MSG_NUM_PUBLICATIONS = 79;
		msgs[_infoOffset + 79] = "\u30D1\u30D6\u30EA\u30B1\u30FC\u30B7\u30E7\u30F3\u306E\u6570 : {0}";

			//MSG_NUM_ALWAYS_SYNCED = 80;
		msgs[_infoOffset + 80] = "\u5E38\u306B\u30A2\u30C3\u30D7\u30ED\u30FC\u30C9\u3055\u308C\u308B\u30C6\u30FC\u30D6\u30EB\u306E\u6570 : {0}";

			//MSG_NUM_NEVER_SYNCED = 81;
		msgs[_infoOffset + 81] = "\u540C\u671F\u3055\u308C\u305F\u3053\u3068\u304C\u306A\u3044\u30C6\u30FC\u30D6\u30EB\u306E\u6570 : {0}";

			//MSG_NUM_PRIMARY_KEYS = 82;
		msgs[_infoOffset + 82] = "\u30D7\u30E9\u30A4\u30DE\u30EA\u30FB\u30AD\u30FC\u306E\u6570 : {0}";

			//MSG_NUM_FOREIGN_KEYS = 83;
		msgs[_infoOffset + 83] = "\u5916\u90E8\u30AD\u30FC\u306E\u6570 : {0}";

			//MSG_NUM_INDEXES = 84;
		msgs[_infoOffset + 84] = "\u30A4\u30F3\u30C7\u30C3\u30AF\u30B9\u306E\u6570 : {0}";

			//MSG_LAST_DOWNLOAD = 85;
		msgs[_infoOffset + 85] = "\u6700\u7D42\u30C0\u30A6\u30F3\u30ED\u30FC\u30C9\u306E\u767A\u751F : {0}";

			//MSG_ROWS_LOADED = 86;
		msgs[_infoOffset + 86] = "\u30A2\u30C3\u30D7\u30ED\u30FC\u30C9\u306B\u6210\u529F\u3057\u307E\u3057\u305F : {0}";

		// Load progress uses numbers 110 to 116, slots 122 to 128, and slot 128 is the highest
		// index the method writes; any new number above 117 would exceed the array length of 130.
		msgs[_infoOffset + 110] = "Ultra LightJ \u30c7\u30fc\u30bf\u30d9\u30fc\u30b9\u3092\u30ed\u30fc\u30c9\u3057\u3066\u3044\u307e\u3059\u3002";
		msgs[_infoOffset + 111] = "\u30b9\u30ad\u30fc\u30de\u3092\u30ed\u30fc\u30c9\u3057\u3066\u3044\u307e\u3059\u3002";
		// The table name arrives as {0} and is shown between literal apostrophes, as in the
		// exception texts.
		msgs[_infoOffset + 112] = "\u30c6\u30fc\u30d6\u30eb ''{0}'' \u3092\u4f5c\u6210\u3057\u3066\u3044\u307e\u3059\u3002";
		// This entry has the same placeholder layout as its unload counterpart, number 103, with
		// the count as {0}.
		msgs[_infoOffset + 113] = "{0} \u30c6\u30fc\u30d6\u30eb\u3092\u4f5c\u6210\u3057\u307e\u3057\u305f\u3002";
		msgs[_infoOffset + 114] = "\u30c6\u30fc\u30d6\u30eb ''{0}'' \u306e\u30c7\u30fc\u30bf\u3092\u30ed\u30fc\u30c9\u3057\u3066\u3044\u307e\u3059\u3002";
		// Arguments are chosen by index, not by where they appear in the text, so {1} placed
		// before {0} still takes the second argument. The unload entry at number 105 expects the
		// same argument order.
		msgs[_infoOffset + 115] = "\u30c6\u30fc\u30d6\u30eb ''{1}'' \u306b {0} \u30ed\u30fc\u3092\u30ed\u30fc\u30c9\u3057\u307e\u3057\u305f\u3002";
		// Number 116 is the last load message, slot 128.
		msgs[_infoOffset + 116] = "\u30ed\u30fc\u30c9\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002";


		// Unload progress uses numbers 100 to 106, slots 112 to 118. It is written after the load
		// block, but no slot is shared, so the two blocks can be reordered freely.
		msgs[_infoOffset + 100] = "Ultra LightJ \u30c7\u30fc\u30bf\u30d9\u30fc\u30b9\u3092\u30a2\u30f3\u30ed\u30fc\u30c9\u3057\u3066\u3044\u307e\u3059\u3002";
		msgs[_infoOffset + 101] = "\u30b9\u30ad\u30fc\u30de\u3092\u30a2\u30f3\u30ed\u30fc\u30c9\u3057\u3066\u3044\u307e\u3059\u3002";
		// This entry mirrors load number 112 with the table name in {0}, so both texts take their
		// arguments the same way.
		msgs[_infoOffset + 102] = "\u30c6\u30fc\u30d6\u30eb ''{0}'' \u3092\u4fdd\u5b58\u3057\u3066\u3044\u307e\u3059\u3002";
		msgs[_infoOffset + 103] = "{0} \u30c6\u30fc\u30d6\u30eb\u3092\u4fdd\u5b58\u3057\u307e\u3057\u305f\u3002";
		msgs[_infoOffset + 104] = "\u30c6\u30fc\u30d6\u30eb ''{0}'' \u306e\u30c7\u30fc\u30bf\u3092\u30a2\u30f3\u30ed\u30fc\u30c9\u3057\u3066\u3044\u307e\u3059\u3002";
		// As with load number 115, {0} is the row count and {1} the quoted table name, even though
		// {1} appears first in the text.
		msgs[_infoOffset + 105] = "\u30c6\u30fc\u30d6\u30eb ''{1}'' \u306b {0} \u30ed\u30fc\u3092\u30a2\u30f3\u30ed\u30fc\u30c9\u3057\u307e\u3057\u305f\u3002";
		// Number 106 closes the unload sequence. Numbers 107 to 109, slots 119 to 121, are never
		// assigned and stay null.
		msgs[_infoOffset + 106] = "\u30a2\u30f3\u30ed\u30fc\u30c9\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002";
	}
}
