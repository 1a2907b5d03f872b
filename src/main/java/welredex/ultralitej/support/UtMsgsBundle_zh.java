package welredex.ultralitej.support;

final public class UtMsgsBundle_zh extends UtResourceBundle {
    protected void
    load(){
	// The array is sized 130 so the highest slot used, _infoOffset + 116 = 128, fits; raising any
	// info number past 117 needs a larger array.
	_msgs = new String[130];
	
	// Error strings sit at index -1-id for a negative error id, so error -1 reads slot 0 and error
	// -13 reads slot 12.
	_msgs[0] = "UltraLiteJ \u9519\u8bef[{0}]: \u5185\u5b58\u4e0d\u8db3";//"UltraLiteJ error[{0}]: insufficient memory";
	_msgs[1] = "UltraLiteJ \u9519\u8bef[{0}]: \u627e\u5230\u975e\u6cd5\u7684\u5f00\u5173: {1}";//"UltraLiteJ error[{0}]: invalid switch found: {1}";
	_msgs[2] = "UltraLiteJ \u9519\u8bef[{0}]: \u5f00\u5173\u6ca1\u6709\u503c: {1}";//"UltraLiteJ error[{0}]: switch has no value: {1}";
	_msgs[3] = "UltraLiteJ \u9519\u8bef[{0}]: \u610f\u5916\u503c\u7528\u4e8e\u5f00\u5173: {1}";//"UltraLiteJ error[{0}]: unexpected value for switch: {1}";
	_msgs[4] = "UltraLiteJ \u9519\u8bef[{0}]: \u5f00\u5173\u5fc5\u9700\u503c: {1}";//"UltraLiteJ error[{0}]: switch requires a value: {1}";
	_msgs[5] = "UltraLiteJ \u9519\u8bef[{0}]: \u7f3a\u5c11\u5fc5\u9700\u7684\u5f00\u5173: {1}";//"UltraLiteJ error[{0}]: required switch missing: {1}";
	_msgs[6] = "UltraLiteJ \u9519\u8bef[{0}]: \u7f3a\u5c11\u8f93\u51fa\u6587\u4ef6";//"UltraLiteJ error[{0}]: output file missing";
	_msgs[7] = "UltraLiteJ \u9519\u8bef[{0}]: \u51b2\u7a81\u5f00\u5173: {1}";//"UltraLiteJ error[{0}]: conflicting switch: {1}";
	_msgs[8] = "UltraLiteJ \u9519\u8bef[{0}]: \u627e\u5230\u975e\u6cd5\u503c: {1}";//"UltraLiteJ error[{0}]: invalid value found: {1}";
	_msgs[9] = "UltraLiteJ \u9519\u8bef[{0}]: \u5c06\u8986\u76d6 ''{1}''";//"UltraLiteJ error[{0}]: will overwrite ''{1}''";
	_msgs[10] = "UltraLiteJ \u9519\u8bef[{0}]: \u7c7b\u578b ''{1}'' \u4e0d\u5b58\u5728";//"UltraLiteJ error[{0}]: type ''{1}'' does not exist";
	_msgs[11] = "UltraLiteJ \u9519\u8bef[{0}]: \u8f93\u5165\u6587\u4ef6 ''{1}'' \u4e0d\u5b58\u5728";//"UltraLiteJ error[{0}]: input file ''{1}'' does not exist";
	_msgs[12] = "UltraLiteJ \u9519\u8bef[{0}]: \u7f3a\u5c11\u8f93\u5165\u6587\u4ef6";//"UltraLiteJ error[{0}]: input file missing";
	
	// Errors fill slots 0..12, so info id n lands at slot 12 + n; slot 12 is both the last error
	// and the base, and info id 0 is never looked up.
	_infoOffset = 0xc; // value of last error number
	
	// Info ids are not contiguous and are not assigned in order; the gaps (7-15, 30-63, 87-99,
	// 107-109) stay null and fall through to the parent bundle.
	_msgs[_infoOffset + 1] = "SQL Anywhere UltraLiteJ \u6570\u636e\u5e93\u88c5\u8f7d\u5b9e\u7528\u7a0b\u5e8f";//"SQL Anywhere UltraLiteJ Database Load Utility";
	_msgs[_infoOffset + 2] = "SQL Anywhere UltraLiteJ \u6570\u636e\u5e93\u5378\u8f7d\u5b9e\u7528\u7a0b\u5e8f";//"SQL Anywhere UltraLiteJ Database Unload Utility";
	_msgs[_infoOffset + 3] = "SQL Anywhere UltraLiteJ \u6570\u636e\u5e93\u4fe1\u606f\u5b9e\u7528\u7a0b\u5e8f";//"SQL Anywhere UltraLiteJ Database Information Utility";
	
	_msgs[_infoOffset + 4] = 
		 "\u7528\u6cd5: uljload [\u9009\u9879] <XML \u6587\u4ef6>\n\t\u901a\u8fc7 <XML \u6587\u4ef6> \u521b\u5efa\u5e76\u88c5\u8f7d\u6570\u636e\u5230\u65b0 UltraLiteJ \u6570\u636e\u5e93\u4e2d\u3002";//"Usage: uljload [options] <XML file>\n\tcreate and load data into a new UltraLiteJ database through <XML file>."; 
	_msgs[_infoOffset + 5] = 
		 "\u7528\u6cd5: uljunload [\u9009\u9879] <XML \u6587\u4ef6>\n\t\u5c06 UltraLiteJ \u6570\u636e\u5e93\u5378\u8f7d\u5230 <XML \u6587\u4ef6>\u3002";//"Usage: uljunload [options] <XML file>\n\tunload the UltraLiteJ database to <XML file>.";
	_msgs[_infoOffset + 6] = 
		 "\u9009\u9879:";//"Options:";
    
	// Info id 28 is listed before 16 to keep the help text in switch order; the array index, not
	// the source order, decides the lookup.
	_msgs[_infoOffset + 28] = "\t-a\t\u6dfb\u52a0\u81f3\u73b0\u6709\u6570\u636e\u5e93\u3002";//"\t-a\tappend to an existing database.";
	_msgs[_infoOffset + 16] = 
		 "\t-b <\u6700\u5927 blob \u5927\u5c0f>\n\t\t\u8f93\u51fa\u5230 XML \u7684 blob/char \u6570\u636e\u7684\u6700\u5927\u5927\u5c0f\u3002";//"\t-b <max blob size>\n\t\tMax size of blob/char data to output to XML.";
	_msgs[_infoOffset + 17] = "\t-c <\u6587\u4ef6> \u6570\u636e\u5e93\u6587\u4ef6\u3002";//"\t-c <file> database file.";
	_msgs[_infoOffset + 18] = "\t-d\t\u4ec5\u6570\u636e -- \u5ffd\u7565\u6a21\u5f0f\u3002";//"\t-d\tdata only -- ignore schema.";
	_msgs[_infoOffset + 19] = 
		 "\t-e \u8868,...\n\t\t\u6392\u9664\u5217\u8868\u4e2d\u6307\u660e\u7684\u8868\u7684\u6570\u636e\u3002";//"\t-e table, ...\n\t\tExclude data from tables mentioned in this list.";
	_msgs[_infoOffset + 20] = 
		 "\t-f <\u76ee\u5f55>\n\t\t\u7528\u4e8e\u5b58\u50a8\u5927\u4e8e <\u6700\u5927 blob \u5927\u5c0f> \u7684\u5217\u7684\u76ee\u5f55\u3002";//"\t-f <directory>\n\t\tDirectory used to store columns larger than <max blob size>.";
	// Two help texts exist for -f, id 20 for unloading and id 29 for loading; the tool picks the
	// one that matches its direction.
	_msgs[_infoOffset + 29] = 
		 "\t-f <\u76ee\u5f55>\n\t\t\u88c5\u8f7d .File \u8def\u5f84\u7684\u76ee\u5f55\u3002";//"\t-f <directory>\n\t\tDirectory load .File paths from.";
	_msgs[_infoOffset + 27] = "\t-i\t\u4e3a\u4e0a\u8f7d\u540c\u6b65\u63d2\u5165\u884c\u3002";//"\t-i\tinserted rows for upload synchronization.";
	_msgs[_infoOffset + 21] = "\t-n\t\u4ec5\u6a21\u5f0f -- \u5ffd\u7565\u6570\u636e\u3002";//"\t-n\tschema only -- ignore data."; 
	_msgs[_infoOffset + 22] = "\t-p\t\u8fde\u63a5\u5230\u6570\u636e\u5e93\u7684\u53e3\u4ee4\u3002";//"\t-p\tpassword to connect to database.";
	_msgs[_infoOffset + 23] = "\t-q\t\u5b89\u9759: \u4e0d\u6253\u5370\u6d88\u606f\u3002";//"\t-q\tquiet: print no messages.";
	_msgs[_infoOffset + 24] = 
		 "\t-t \u8868,...\n\t\t\u53ea\u8f93\u51fa\u5217\u8868\u4e2d\u6307\u660e\u7684\u8868\u7684\u6570\u636e\u3002";//"\t-t table, ...\n\t\tOnly output data from tables mentioned in this list.";
	_msgs[_infoOffset + 25] = "\t-v\t\u8be6\u7ec6\u6d88\u606f\u3002";//"\t-v\tverbose messages.";
	_msgs[_infoOffset + 26] = "\t-y\t\u5982\u679c\u6587\u4ef6\u5df2\u5b58\u5728\u5219\u8fdb\u884c\u8986\u76d6\u3002";//"\t-y\tforce overwrite of files if already existing.";
	
	_msgs[_infoOffset + 64] = "\u6570\u636e\u5e93\u540d: {0}";//"Database name: {0}";
	_msgs[_infoOffset + 65] = "\u78c1\u76d8\u6587\u4ef6: ''{0}''";//"Disk file: ''{0}''";
	_msgs[_infoOffset + 66] = "\u6570\u636e\u5e93 ID: {0}";//"Database ID: {0}";
	_msgs[_infoOffset + 67] = "\u9875\u9762\u5927\u5c0f: {0}";//"Page size: {0}";
	_msgs[_infoOffset + 68] = "\u4e0b\u4e00\u6b21\u4e0a\u8f7d\u4e3a {0} \u884c";//"Next upload to be for {0} rows";
	_msgs[_infoOffset + 69] = "\u65e5\u671f\u683c\u5f0f: {0}";//"Date format: {0}";
	_msgs[_infoOffset + 70] = "\u65e5\u671f\u987a\u5e8f: {0}";//"Date order: {0}";
	_msgs[_infoOffset + 71] = "\u6700\u63a5\u8fd1\u7684\u4e16\u7eaa\u503c: {0}";//"Nearest century value: {0}";
	_msgs[_infoOffset + 72] = "\u6570\u5b57\u7cbe\u5ea6: {0}";//"Number precision: {0}";
	_msgs[_infoOffset + 73] = "\u6570\u5b57\u7684\u5c0f\u6570\u4f4d\u6570: {0}";//"Number scale: {0}";
	_msgs[_infoOffset + 74] = "\u65f6\u95f4\u683c\u5f0f: {0}";//"Time format: {0}";
	_msgs[_infoOffset + 75] = "\u65f6\u95f4\u6233\u683c\u5f0f: {0}";//"Timestamp format: {0}";
	_msgs[_infoOffset + 76] = "\u65f6\u95f4\u6233\u589e\u91cf: {0}";//"Timestamp increment: {0}";
	_msgs[_infoOffset + 77] = "\u8868\u7684\u6570\u76ee: {0}";//"Number of tables: {0}";
	_msgs[_infoOffset + 78] = "\u5217\u6570: {0}";//"Number of columns: {0}";
	_msgs[_infoOffset + 79] = "\u53d1\u5e03\u6570\u91cf: {0}";//"Publications: {0}";
	_msgs[_infoOffset + 80] = "\u59cb\u7ec8\u4e0a\u8f7d\u8868\u7684\u6570\u91cf: {0}";//"Always uploaded Tables: {0}";
	_msgs[_infoOffset + 81] = "\u59cb\u7ec8\u4e0d\u540c\u6b65\u8868\u7684\u6570\u91cf: {0}";//"Never synchronized Tables: {0}";
	_msgs[_infoOffset + 82] = "\u4e3b\u952e\u6570\u91cf: {0}";//"Primary Keys: {0}";
	_msgs[_infoOffset + 83] = "\u5916\u952e\u6570\u91cf: {0}";//"Foreign Keys: {0}";
	_msgs[_infoOffset + 84] = "\u7d22\u5f15\u6570\u91cf: {0}";//"Indexes: {0}";
	_msgs[_infoOffset + 85] = "\u4e0a\u6b21\u4e0b\u8f7d\u53d1\u751f\u5728 {0}";//"Last download occurred at: {0}";
	_msgs[_infoOffset + 86] = "\u4e0a\u8f7d\u6210\u529f: {0}";//"Uploads successful: {0}";
	
	// XML progress messages for input
	_msgs[_infoOffset + 110] = "\u6b63\u5728\u88c5\u8f7d UltraLite J \u6570\u636e\u5e93\u3002";//"Loading UltraLite J database.";
	// Load progress ids 110-116 are placed above the unload ids 100-106 in the array, so both
	// ranges must stay within the 130 slots.
	_msgs[_infoOffset + 111] = "\u6b63\u5728\u88c5\u8f7d\u6a21\u5f0f\u3002";//"Loading schema.";
	_msgs[_infoOffset + 112] = "\u6b63\u5728\u521b\u5efa\u8868 ''{0}''\u3002";//"Creating table ''{0}''.";
	_msgs[_infoOffset + 113] = "\u5df2\u521b\u5efa {0} \u4e2a\u8868\u3002";//"{0} tables created.";
	_msgs[_infoOffset + 114] = "\u6b63\u5728\u4e3a\u8868 ''{0}'' \u88c5\u8f7d\u6570\u636e\u3002";//"Loading data for table ''{0}''.";
	_msgs[_infoOffset + 115] = "{0} \u884c\u5df2\u6210\u529f\u88c5\u8f7d\u5230\u8868 ''{1}''\u3002";//"{0} rows successfully loaded for table ''{1}''.";
	_msgs[_infoOffset + 116] = "\u88c5\u8f7d\u5df2\u5b8c\u6210\u3002";//"Load Completed.";
	
	// XML progress messages for output
	_msgs[_infoOffset + 100] = "\u6b63\u5728\u5378\u8f7d UltraLite J \u6570\u636e\u5e93\u3002";//"Unloading UltraLite J database.";
	_msgs[_infoOffset + 101] = "\u6b63\u5728\u5378\u8f7d\u6a21\u5f0f\u3002";//"Unloading schema.";
	_msgs[_infoOffset + 102] = "\u6b63\u5728\u4fdd\u5b58\u8868 ''{0}''\u3002";//"Saving table ''{0}''.";
	_msgs[_infoOffset + 103] = "\u5df2\u4fdd\u5b58 {0} \u4e2a\u8868\u3002";//"{0} tables saved.";
	_msgs[_infoOffset + 104] = "\u6b63\u5728\u4e3a\u8868 ''{0}'' \u5378\u8f7d\u6570\u636e\u3002";//"Unloading data for table ''{0}''.";
	_msgs[_infoOffset + 105] = "{0} \u884c\u5df2\u6210\u529f\u5378\u8f7d\u5230\u8868 ''{1}''\u3002";//"{0} rows successfully unloaded for table ''{1}''.";
	_msgs[_infoOffset + 106] = "\u5378\u8f7d\u5df2\u5b8c\u6210\u3002";//"Unload Completed.";
    }
    
}
