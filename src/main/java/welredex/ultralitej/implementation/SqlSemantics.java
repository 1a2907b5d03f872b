/*
 * Holds static lookup tables that describe SQL operators and built-in functions as packed
 * integers, plus small accessors that unpack them. An operator code (the OP_ constants) selects a
 * run of entries in operSem through opGroup. Each operSem entry packs the result, left and right
 * operand domains, an init code, an exec code and a prototype type into one int. A function is
 * described by its func_defns entry, which packs a prototypes start and an actions number.
 * Everything is static and final and built at class load, so no call order is needed.
 */
package welredex.ultralitej.implementation;

/**
 * Packed prototype and action tables for SQL operators and built-in functions.
 */

class SqlSemantics
{
    /**
     * Bit layout of one prototype int, low to high: result domain in bits 0-4, left operand domain
     * in bits 5-9, right operand domain in bits 10-14, init code in bits 15-19, exec code in bits
     * 20-29 and prototype type in bits 30-31. For example, (1 << 30) | (6 << 20) | (2 << 15) | (3
     * << 10) | (4 << 5) | 5 = 1080102021 unpacks to type 1, exec 6, init 2, rhs 3, lhs 4 and
     * result 5.
     */
    private static final int PROTO_SHIFT_DOMAIN_RESULT = 0;
    private static final int PROTO_SHIFT_DOMAIN_LHS = 5;
    private static final int PROTO_SHIFT_DOMAIN_RHS = 10;
    private static final int PROTO_SHIFT_INIT = 15;
    private static final int PROTO_SHIFT_EXEC = 20;
    /**
     * The type field includes bit 31, the sign bit, so any entry whose type is 2 or 3 is a
     * negative int, as several operSem and func_protos entries are.
     */
    private static final int PROTO_SHIFT_TYPE = 30;
    /**
     * Field widths follow from the masks: 5 bits (0 to 31) for each domain and the init code, 10
     * bits (0 to 1023) for the exec code and 2 bits for the type. The getters below repeat these
     * shifts and masks as literals instead of reading these constants, so a layout change has to
     * be made in both places.
     */
    private static final int PROTO_MASK_DOMAIN = 31;
    private static final int PROTO_MASK_INIT = 31;
    private static final int PROTO_MASK_EXEC = 1023;
    private static final int PROTO_MASK_TYPE = 3;
    /**
     * Layout of a func_defns entry: bits 0-8 hold a prototypes start (0 to 511) and bits 9-15 hold
     * an actions number (0 to 127). For example, (7 << 9) | 20 = 3604 yields a prototypes start of
     * 20 and an actions number of 7.
     */
    private static final int FUNC_PROTO_SHIFT = 0;
    private static final int FUNC_PROTO_MASK = 511;
    private static final int FUNC_PROC_SHIFT = 9;
    private static final int FUNC_PROC_MASK = 127;
    /**
     * Compared against getPrototypeType results; that field can also yield 0 or 3, which have no
     * named constant here.
     */
    static final int PROTO_BINARY = 1;
    static final int PROTO_UNARY = 2;
    /**
     * 141 packed prototypes grouped by operator: operator op owns indexes opGroup[op] up to but
     * not including opGroup[op + 1]. Tracing opGroup, OP_minus owns indexes 0 to 5 (six
     * prototypes), OP_cmp owns 6 to 29, and OP_fun_call owns only index 140. The array length must
     * stay equal to the last opGroup entry, or the final group would run past the end.
     */
    static final int[] operSem = new int[]
    {
       -2147482591, -2146432958, -2145365356, -2144301981, -2143285116, -2142235483,
       1080121013, 1080100930, 1080123127, 1080119956, 1080104101, 1080108329, 1080109386, 1080110443, 1080111500,
       1080105158, 1080113614, 1081186765, 1081194701, 1080112557, 1080101556, 1080120404, 1080100546, 1080121378,
       1080101029, 1080104005, 1080102053, 1080104037, 1080101987, 1080129469, 1082286872, 1083335448, -2136841448,
       1085277217, 1086326850, 1087394452, 1088445142, 1089492661, 1090543351, 1091582157, 1091738061, 1081278926,
       1081292814, 1092618669, 1092793421, 1093903789, 1093940525, 1093897645, 1093940333, 1081377198, 1081390094,
       1094717572, 1095767205, 1087703732, 1087722580, 1086686914, 1086707746, 1096157349, 1096193093, 1096158373,
       1096193125, 1097272419, 1097860129, 1098909762, 1099977364, 1101028054, 1102075573, 1103126263, 1081278926,
       1081292814, 1104153005, 1105212834, 1106486701, 1106480557, 1107300484, 1108350117, 1100286644, 1100305492,
       1099269826, 1099290658, 1108740261, 1108776005, 1108741285, 1108776037, 1109855331, 1110444098, 1111511700,
       1112562390, 1113609909, 1114660599, 1115689092, 1116738725, 1111820980, 1111839828, 1110804162, 1110824994,
       1117128869, 1117164613, 1117129893, 1117164645, 1118276707, 1119355937, 1120405570, 1121473172, 1122523862,
       1123571381, 1124622071, 1125650564, 1126700197, 1121258164, 1121277012, 1120241346, 1120262178, 1126566053,
       1126601797, 1126567077, 1126601829, 1127779427, 1128269890, 1128289973, 1129318466, 1129338549, 1130367042,
       1130387125, -2089809854, -2089789771, 1133061417, 1133511713, 1134561346, 1136233571, -2083913728,
       1138402601, -2081751040, -2080669696, -2079653888, -2080702464, 1142685696, 1143767040, 1144848384,
       1145929728, 1147011072
    };
    /**
     * Operator codes run 0 to 25 with no gaps and index opGroup directly, so adding an operator
     * means inserting a group start at its position and shifting every later start in opGroup.
     */
    static final short OP_minus = 0;
    static final short OP_cmp = 1;
    static final short OP_and = 2;
    static final short OP_or = 3;
    static final short OP_not = 4;
    static final short OP_add = 5;
    static final short OP_sub = 6;
    static final short OP_mul = 7;
    static final short OP_div = 8;
    static final short OP_bit_and = 9;
    static final short OP_bit_or = 10;
    static final short OP_bit_xor = 11;
    static final short OP_bit_not = 12;
    static final short OP_concat = 13;
    static final short OP_rem = 14;
    static final short OP_cast = 15;
    static final short OP_like = 16;
    static final short OP_is_false = 17;
    static final short OP_is_null = 18;
    static final short OP_is_true = 19;
    static final short OP_is_unknown = 20;
    static final short OP_in = 21;
    static final short OP_any = 22;
    static final short OP_exists = 23;
    static final short OP_no_op = 24;
    static final short OP_fun_call = 25;
    // Start index in operSem for each operator; the last entry marks the end of the table
    static final short[] opGroup = new short[]
    {
       0, 6, 30, 31, 32, 33, 62, 85, 101, 118, 120, 122, 124, 126, 127, 130, 131, 132, 133,
       134, 135, 136, 137, 138, 139, 140, 141
    };
    /**
     * Exec codes are numbered 0 to 69 with no gaps and fit easily in the 10-bit exec field. The
     * packed tables store the numbers, not the names, so renumbering a code silently changes what
     * every entry carrying the old number means.
     */
    static final short EXEC_unminusshort = 0;
    static final short EXEC_unminuslong = 1;
    static final short EXEC_unminusbig = 2;
    static final short EXEC_unminusnumeric = 3;
    static final short EXEC_unminusreal = 4;
    static final short EXEC_unminusdouble = 5;
    static final short EXEC_comparison = 6;
    static final short EXEC_NULL = 7;
    static final short EXEC_do_and = 8;
    static final short EXEC_do_or = 9;
    static final short EXEC_do_not = 10;
    static final short EXEC_addshort = 11;
    static final short EXEC_addlong = 12;
    static final short EXEC_addbigint = 13;
    static final short EXEC_addushort = 14;
    static final short EXEC_addulong = 15;
    static final short EXEC_addubigint = 16;
    static final short EXEC_combinetime = 17;
    static final short EXEC_adddate = 18;
    static final short EXEC_adddatenum = 19;
    static final short EXEC_addreal = 20;
    static final short EXEC_adddouble = 21;
    static final short EXEC_adddecimal = 22;
    static final short EXEC_subshort = 23;
    static final short EXEC_sublong = 24;
    static final short EXEC_subbigint = 25;
    static final short EXEC_subushort = 26;
    static final short EXEC_subulong = 27;
    static final short EXEC_sububigint = 28;
    static final short EXEC_subdate = 29;
    static final short EXEC_diffdate = 30;
    static final short EXEC_subdatenum = 31;
    static final short EXEC_subreal = 32;
    static final short EXEC_subdouble = 33;
    static final short EXEC_subdecimal = 34;
    static final short EXEC_mullong = 35;
    static final short EXEC_mulbigint = 36;
    static final short EXEC_mulushort = 37;
    static final short EXEC_mululong = 38;
    static final short EXEC_mulubigint = 39;
    static final short EXEC_mulreal = 40;
    static final short EXEC_muldouble = 41;
    static final short EXEC_muldecimal = 42;
    static final short EXEC_divshort = 43;
    static final short EXEC_divlong = 44;
    static final short EXEC_divbigint = 45;
    static final short EXEC_divushort = 46;
    static final short EXEC_divulong = 47;
    static final short EXEC_divubigint = 48;
    static final short EXEC_divreal = 49;
    static final short EXEC_divdouble = 50;
    static final short EXEC_divdecimal = 51;
    static final short EXEC_do_bit_and = 52;
    static final short EXEC_do_bit_or = 53;
    static final short EXEC_do_bit_xor = 54;
    static final short EXEC_do_bit_not = 55;
    static final short EXEC_concatstring = 56;
    static final short EXEC_remshort = 57;
    static final short EXEC_remlong = 58;
    static final short EXEC_remnum = 59;
    static final short EXEC_cast = 60;
    static final short EXEC_like = 61;
    static final short EXEC_is_false = 62;
    static final short EXEC_is_null = 63;
    static final short EXEC_is_true = 64;
    static final short EXEC_in = 65;
    static final short EXEC_any = 66;
    static final short EXEC_exists = 67;
    static final short EXEC_no_op = 68;
    static final short EXEC_fun_call = 69;
    /**
     * Init codes 0 to 28 go into the 5-bit init field, which can hold at most 32 distinct codes (0
     * to 31); a code above 31 would spill into the exec field.
     */
    static final short INIT_Dop_scalar = 0;
    static final short INIT_unminus_numeric = 1;
    static final short INIT_comparison = 2;
    static final short INIT_NULL = 3;
    static final short INIT_init_logic = 4;
    static final short INIT_swap_args = 5;
    static final short INIT_diag_time_addsub = 6;
    static final short INIT_arg_to_num = 7;
    static final short INIT_arg_to_num_swap = 8;
    static final short INIT_diag_timestamp_add = 9;
    static final short INIT_args_to_bigint = 10;
    static final short INIT_args_to_int = 11;
    static final short INIT_arg2_to_double = 12;
    static final short INIT_arg1_to_double = 13;
    static final short INIT_init_addsub = 14;
    static final short INIT_init_mul = 15;
    static final short INIT_Dop_divide = 16;
    static final short INIT_init_div = 17;
    static final short INIT_concat = 18;
    static final short INIT_remnum = 19;
    static final short INIT_cast = 20;
    static final short INIT_like = 21;
    static final short INIT_is_expr = 22;
    static final short INIT_is_null = 23;
    static final short INIT_in = 24;
    static final short INIT_any = 25;
    static final short INIT_exists = 26;
    static final short INIT_no_op = 27;
    static final short INIT_fun_call = 28;
    /**
     * 108 lower-case function names in ascending character order; an underscore sorts before
     * letters, which is why "char_length" precedes "charindex" and "short_plan" precedes "sign".
     * Appending a name out of order would break that ordering.
     */
    static final String[] func_names = new String[]
    {
       "abs", "acos", "argn", "ascii", "asin", "atan", "atan2", "avg", "byte_length", "byte_substr", "ceiling", "char",
       "char_length", "charindex", "coalesce", "convert", "cos", "cot", "count", "datalength", "date", "dateadd",
       "datediff", "dateformat", "datename", "datepart", "datetime", "day", "dayname", "days", "db_property", "degrees",
       "difference", "dow", "exp", "explanation", "floor", "getdate", "greater", "hextoint", "hour", "hours", "ifnull",
       "insertstr", "inttohex", "isdate", "isnull", "lcase", "left", "length", "lesser", "list", "locate", "log",
       "log10", "lower", "ltrim", "max", "min", "minute", "minutes", "mod", "month", "monthname", "months", "newid",
       "now", "nullif", "patindex", "pi", "power", "quarter", "radians", "remainder", "repeat", "replace", "replicate",
       "right", "round", "rtrim", "second", "seconds", "short_plan", "sign", "similar", "sin", "soundex", "space",
       "sqrt", "str", "string", "strtouuid", "stuff", "substr", "substring", "sum", "tan", "today", "trim", "truncate",
       "truncnum", "ucase", "upper", "uuidtostr", "weeks", "year", "years", "ymd",
    };
    /**
     * Hard-coded rather than taken from func_names.length; it currently equals that length, so the
     * two must be updated together.
     */
    static final int FUNCTIONS_COUNT = 108;
    /**
     * Packed function prototypes; several entries are repeated verbatim at different positions.
     * Any position reached through getFunctionPrototypesStart must be below 512, since that
     * accessor keeps only 9 bits.
     */
    static final int[] func_protos = new int[]
    {
       -2147461066, -2146413483, -2145382268, -2144332635, -2143286173, -2142235483,
       1080033345, -2140142303, -2139089755, -2138041179, 1084232869, -2135944027, -2134897565, 1087373314,
       1088424299, -2131749723, -2130697175, -2129655518, -2128606878, -2127558334, -2126509694, -2129655518,
       1095771426, 1096810497, 1097859072, -2122312539, -2121263963, 1101004802, 1087373314, -2119165754,
       1103104045, 1104163874, 1105208745, 1106261033, 1107309602, -2112866899, 1109399745, 1110443433,
       -2109732446, 1112541613, 1113601442, -2106579671, -2105535323, 1116742945, -2103442239, -2102389595,
       -2101336791, -2100292443, -2099235411, 1123024896, -2097149662, -2096101983, -2095052382, 1127221710,
       1127221677, 1128281506, 1129316353, 1130374217, -2089802679, -2089802103, 1132462370, 1096810497,
       -2087705303, 1134561577, -2129655518, -2128606878, -2127558334, -2126509694, -2129655518, 1123024896,
       -2085608151, 1136665890, -2083515227, -2082466651, -2087705303, -2081413847, -2080374784, -2079326208,
       -2078276191, -2077226590, 1145047502, 1145047469, 1146107298, 1147143201, 1148192834, 1149242467,
       -2070936383, 1151337897, -2068837982, 1153435053, 1154495906, -2065664067, -2099235411, 1156579329,
       1157637410, -2062543707, -2061495131, -2060449374, -2059397979, 1147143201, 1148192834, 1149242467,
       1162873129, -2057296599, 1162873129, 1164970281, 1166018725, 1167067235, -2053102295, -2052061791,
       -2050993740, 1171261902, 1171261869, 1172321716, -2101336791, -2047867743, -2046819263, -2045770655,
       1176511777, -2043669339, 1178608929, -2041568183, -2040523611, 1181747369, 1182805355, 1182803241,
       1183842621, 1184893218, 1088424299, 1185941801, 1088424299, 1185941801, -2034235326, -2135944027,
       -2134897565, -2033183579, -2032133946, -2031082199, 1191184549, 1192233059, 1191184549, 1192233059,
       -2027936471, -2027936471, 1194329001, -2025846366, 1196427693, 1197487522, -2022701663, -2022701663,
       1199572397, 1200633249, 1201669158,
    };
    /**
     * 109 packed entries, one more than FUNCTIONS_COUNT, each read by getFunctionPrototypesStart
     * (bits 0-8) and getFunctionActionsStart (bits 9-15). Every value here is below 65536, so bits
     * 16 and up are unused by those accessors.
     */
    static final int[] func_defns = new int[]
    {
       16384, 10245, 4614, 10247, 10248, 10249, 14346, 11, 5645, 3086, 10255, 3600, 10257,
       14358, 4119, 5144, 10265, 10266, 539, 5660, 10269, 6174, 13855, 14880, 15393, 14370, 10275, 10276, 6693,
       7206, 16937, 10282, 14379, 10284, 10285, 15918, 10287, 11824, 18481, 10290, 10291, 7220, 7736, 8249, 8762,
       10300, 4157, 16446, 17983, 10304, 18501, 1094, 9287, 10312, 10313, 16458, 16459, 1612, 2125, 10318, 7247,
       10835, 10326, 6743, 7256, 21595, 11868, 9821, 14430, 11871, 14432, 10337, 10338, 10851, 14950, 12903, 14952,
       18025, 11370, 16492, 10349, 7278, 15986, 10355, 14454, 10359, 10360, 15993, 10362, 19067, 12412, 20094,
       17535, 19584, 19586, 2692, 10375, 11912, 16521, 18058, 18060, 16526, 16527, 20624, 7313, 10388, 7317, 13976,
       153,
    };
    /**
     * Function exec codes numbered 0 to 122 with no gaps; all fit inside the 10-bit exec field
     * range of 0 to 1023 that getPrototypeExecCode reads.
     */
    static final short FUNC_EXEC_eval_ABS_short = 0;
    static final short FUNC_EXEC_eval_ABS_long = 1;
    static final short FUNC_EXEC_eval_ABS_real = 2;
    static final short FUNC_EXEC_eval_ABS_double = 3;
    static final short FUNC_EXEC_ULAbsNumeric = 4;
    static final short FUNC_EXEC_ULAcosDouble = 5;
    static final short FUNC_EXEC_eval_ARGN = 6;
    static final short FUNC_EXEC_ULAscii = 7;
    static final short FUNC_EXEC_ULAsinDouble = 8;
    static final short FUNC_EXEC_ULAtanDouble = 9;
    static final short FUNC_EXEC_ULAtan2Double = 10;
    static final short FUNC_EXEC_eval_SUM_double = 11;
    static final short FUNC_EXEC_eval_SUM_num = 12;
    static final short FUNC_EXEC_eval_DATALENGTH = 13;
    static final short FUNC_EXEC_ULBinSubstr = 14;
    static final short FUNC_EXEC_ULCeilingDouble = 15;
    static final short FUNC_EXEC_ULSShortToChar = 16;
    static final short FUNC_EXEC_ULLength = 17;
    static final short FUNC_EXEC_eval_BYTE_LENGTH_BIN = 18;
    static final short FUNC_EXEC_eval_LENGTH_Clob = 19;
    static final short FUNC_EXEC_eval_LENGTH_Blob = 20;
    static final short FUNC_EXEC_eval_charindex = 21;
    static final short FUNC_EXEC_eval_ISNULL = 22;
    static final short FUNC_EXEC_eval_CONVERT = 23;
    static final short FUNC_EXEC_ULCosDouble = 24;
    static final short FUNC_EXEC_ULCotDouble = 25;
    static final short FUNC_EXEC_eval_COUNT = 26;
    static final short FUNC_EXEC_ULDate = 27;
    static final short FUNC_EXEC_ULDateadd = 28;
    static final short FUNC_EXEC_ULDatediff = 29;
    static final short FUNC_EXEC_ULDateFormat = 30;
    static final short FUNC_EXEC_ULDatename = 31;
    static final short FUNC_EXEC_ULDatePart = 32;
    static final short FUNC_EXEC_copy_arg_datetime = 33;
    static final short FUNC_EXEC_ULGetDay = 34;
    static final short FUNC_EXEC_ULDayName = 35;
    static final short FUNC_EXEC_ULGetDays = 36;
    static final short FUNC_EXEC_ULAddDays = 37;
    static final short FUNC_EXEC_ULSubDays = 38;
    static final short FUNC_EXEC_ULGetDBProperty = 39;
    static final short FUNC_EXEC_ULDegreesDouble = 40;
    static final short FUNC_EXEC_ULDifference = 41;
    static final short FUNC_EXEC_ULGetDayOfWeek = 42;
    static final short FUNC_EXEC_ULExpDouble = 43;
    static final short FUNC_EXEC_ULPlanFunc = 44;
    static final short FUNC_EXEC_ULFloorDouble = 45;
    static final short FUNC_EXEC_ULNow = 46;
    static final short FUNC_EXEC_NOT_USED = 47;
    static final short FUNC_EXEC_ULHexToInt = 48;
    static final short FUNC_EXEC_ULGetHour = 49;
    static final short FUNC_EXEC_ULGetHours = 50;
    static final short FUNC_EXEC_ULAddHours = 51;
    static final short FUNC_EXEC_ULSubHours = 52;
    static final short FUNC_EXEC_eval_IFNULL = 53;
    static final short FUNC_EXEC_ULInsertStr = 54;
    static final short FUNC_EXEC_ULIntToHex = 55;
    static final short FUNC_EXEC_ULIsDate = 56;
    static final short FUNC_EXEC_ULLCase = 57;
    static final short FUNC_EXEC_ULLeft = 58;
    static final short FUNC_EXEC_ULAggListString = 59;
    static final short FUNC_EXEC_ULLocate = 60;
    static final short FUNC_EXEC_ULLogDouble = 61;
    static final short FUNC_EXEC_ULLog10Double = 62;
    static final short FUNC_EXEC_ULLTrim = 63;
    static final short FUNC_EXEC_eval_MAX = 64;
    static final short FUNC_EXEC_eval_MIN = 65;
    static final short FUNC_EXEC_ULGetMinute = 66;
    static final short FUNC_EXEC_ULGetMinutes = 67;
    static final short FUNC_EXEC_ULAddMinutes = 68;
    static final short FUNC_EXEC_ULSubMinutes = 69;
    static final short FUNC_EXEC_ULRemainderSShort = 70;
    static final short FUNC_EXEC_ULRemainderSLong = 71;
    static final short FUNC_EXEC_ULRemainderNumeric = 72;
    static final short FUNC_EXEC_ULGetMonth = 73;
    static final short FUNC_EXEC_ULMonthName = 74;
    static final short FUNC_EXEC_ULGetMonths = 75;
    static final short FUNC_EXEC_ULAddMonths = 76;
    static final short FUNC_EXEC_ULSubMonths = 77;
    static final short FUNC_EXEC_ULGetNewUUID = 78;
    static final short FUNC_EXEC_eval_NULLIF = 79;
    static final short FUNC_EXEC_ULPatIndex = 80;
    static final short FUNC_EXEC_eval_PI = 81;
    static final short FUNC_EXEC_ULPowerDouble = 82;
    static final short FUNC_EXEC_ULQuarter = 83;
    static final short FUNC_EXEC_ULRadiansDouble = 84;
    static final short FUNC_EXEC_ULRepeat = 85;
    static final short FUNC_EXEC_ULReplace = 86;
    static final short FUNC_EXEC_ULRight = 87;
    static final short FUNC_EXEC_ULRoundDoubleSLong = 88;
    static final short FUNC_EXEC_ULRoundNumericSLong = 89;
    static final short FUNC_EXEC_ULRTrim = 90;
    static final short FUNC_EXEC_ULGetSecond = 91;
    static final short FUNC_EXEC_ULGetSeconds = 92;
    static final short FUNC_EXEC_ULAddSeconds = 93;
    static final short FUNC_EXEC_ULSubSeconds = 94;
    static final short FUNC_EXEC_ULSignDouble = 95;
    static final short FUNC_EXEC_ULSignSLong = 96;
    static final short FUNC_EXEC_ULSignNumeric = 97;
    static final short FUNC_EXEC_ULSimilar = 98;
    static final short FUNC_EXEC_ULSinDouble = 99;
    static final short FUNC_EXEC_ULSoundex = 100;
    static final short FUNC_EXEC_ULSpace = 101;
    static final short FUNC_EXEC_ULSqrtDouble = 102;
    static final short FUNC_EXEC_ULStr = 103;
    static final short FUNC_EXEC_ULAppendString = 104;
    static final short FUNC_EXEC_ULStrToUuid = 105;
    static final short FUNC_EXEC_ULStuff = 106;
    static final short FUNC_EXEC_ULSubstr = 107;
    static final short FUNC_EXEC_eval_SUM_long = 108;
    static final short FUNC_EXEC_ULTanDouble = 109;
    static final short FUNC_EXEC_ULToday = 110;
    static final short FUNC_EXEC_ULTrim = 111;
    static final short FUNC_EXEC_ULTruncateDoubleSLong = 112;
    static final short FUNC_EXEC_ULTruncateNumericSLong = 113;
    static final short FUNC_EXEC_ULUCase = 114;
    static final short FUNC_EXEC_ULUuidToStr = 115;
    static final short FUNC_EXEC_ULGetWeeks = 116;
    static final short FUNC_EXEC_ULAddWeeks = 117;
    static final short FUNC_EXEC_ULSubWeeks = 118;
    static final short FUNC_EXEC_ULGetYear = 119;
    static final short FUNC_EXEC_ULAddYears = 120;
    static final short FUNC_EXEC_ULSubYears = 121;
    static final short FUNC_EXEC_ULYMD = 122;
    /**
     * Each value equals the position of the same-named actions_ array inside FUNCTION_ACTIONS,
     * from 0 for actions_agg_avg to 42 for actions_newid. All are below 128, the limit of the
     * 7-bit actions field that getFunctionActionsStart returns.
     */
    static final short FUNC_PROC_actions_agg_avg = 0;
    static final short FUNC_PROC_actions_agg_count = 1;
    static final short FUNC_PROC_actions_agg_list = 2;
    static final short FUNC_PROC_actions_agg_max = 3;
    static final short FUNC_PROC_actions_agg_min = 4;
    static final short FUNC_PROC_actions_agg_sum = 5;
    static final short FUNC_PROC_actions_byte_substr = 6;
    static final short FUNC_PROC_actions_char = 7;
    static final short FUNC_PROC_actions_common_arg_one = 8;
    static final short FUNC_PROC_actions_common_arg_two = 9;
    static final short FUNC_PROC_actions_convert = 10;
    static final short FUNC_PROC_actions_datalength = 11;
    static final short FUNC_PROC_actions_dateadd = 12;
    static final short FUNC_PROC_actions_datename = 13;
    static final short FUNC_PROC_actions_datedelta = 14;
    static final short FUNC_PROC_actions_ifnull = 15;
    static final short FUNC_PROC_actions_insertstr = 16;
    static final short FUNC_PROC_actions_inttohex = 17;
    static final short FUNC_PROC_actions_locate = 18;
    static final short FUNC_PROC_actions_nullif = 19;
    static final short FUNC_PROC_actions_one_arg_simple = 20;
    static final short FUNC_PROC_actions_remainder = 21;
    static final short FUNC_PROC_actions_round = 22;
    static final short FUNC_PROC_actions_star_arg = 23;
    static final short FUNC_PROC_actions_string = 24;
    static final short FUNC_PROC_actions_three_args_max_type = 25;
    static final short FUNC_PROC_actions_three_args_128_type = 26;
    static final short FUNC_PROC_actions_three_args_simple = 27;
    static final short FUNC_PROC_actions_two_args_simple = 28;
    static final short FUNC_PROC_actions_two_args_max_type = 29;
    static final short FUNC_PROC_actions_two_args_small_type = 30;
    static final short FUNC_PROC_actions_one_arg_max_type = 31;
    static final short FUNC_PROC_actions_one_arg_retn_arg = 32;
    static final short FUNC_PROC_actions_db_property = 33;
    static final short FUNC_PROC_actions_stuff = 34;
    static final short FUNC_PROC_actions_two_args_arg_one_type = 35;
    static final short FUNC_PROC_actions_two_args_arg_max_type = 36;
    static final short FUNC_PROC_actions_str = 37;
    static final short FUNC_PROC_actions_substr = 38;
    static final short FUNC_PROC_actions_strtouuid = 39;
    static final short FUNC_PROC_actions_uuidtostr = 40;
    static final short FUNC_PROC_actions_zero_args = 41;
    static final short FUNC_PROC_actions_newid = 42;
    /**
     * Five byte codes, 0 to 4; nothing in this class reads them.
     */
    static final byte AGG_TYPE_COUNT = 0;
    static final byte AGG_TYPE_LIST = 1;
    static final byte AGG_TYPE_MAX = 2;
    static final byte AGG_TYPE_MIN = 3;
    static final byte AGG_TYPE_SUM = 4;
    /**
     * Short byte sequences, one per FUNC_PROC_ entry; every byte in them lies within 0 to 45, the
     * range spanned by the FNVM_ constants below. Some sequences are shared in shape, such as
     * actions_agg_max and actions_agg_min, which differ only in their fifth byte.
     */
    static final byte[] actions_agg_avg = new byte[] { 0, 1, 2, 3, 4 };
    static final byte[] actions_agg_count = new byte[] { 5, 6, 2, 7, 0, 4 };
    static final byte[] actions_agg_list = new byte[] { 8, 1, 9, 7, 1, 10, 4 };
    static final byte[] actions_agg_max = new byte[] { 0, 11, 12, 7, 2, 4 };
    static final byte[] actions_agg_min = new byte[] { 0, 11, 12, 7, 3, 4 };
    static final byte[] actions_agg_sum = new byte[] { 0, 1, 13, 14, 7, 4, 4 };
    static final byte[] actions_byte_substr = new byte[] { 15, 1, 13, 16, 4 };
    static final byte[] actions_char = new byte[] { 0, 1, 17, 4 };
    static final byte[] actions_common_arg_one = new byte[] { 15, 18, 4 };
    static final byte[] actions_common_arg_two = new byte[] { 15, 19, 20, 4 };
    static final byte[] actions_convert = new byte[] { 8, 21, 4 };
    static final byte[] actions_datalength = new byte[] { 0, 2, 4 };
    static final byte[] actions_dateadd = new byte[] { 22, 2, 23, 4 };
    static final byte[] actions_datename = new byte[] { 0, 1, 24, 4 };
    static final byte[] actions_datedelta = new byte[] { 25, 1, 2, 4 };
    static final byte[] actions_ifnull = new byte[] { 15, 26, 19, 4 };
    static final byte[] actions_insertstr = new byte[] { 22, 1, 27, 4 };
    static final byte[] actions_inttohex = new byte[] { 0, 1, 28, 4 };
    static final byte[] actions_locate = new byte[] { 15, 2, 29, 4 };
    static final byte[] actions_nullif = new byte[] { 30, 12, 31, 4 };
    static final byte[] actions_one_arg_simple = new byte[] { 0, 1, 2, 4 };
    static final byte[] actions_remainder = new byte[] { 30, 1, 32, 4 };
    static final byte[] actions_round = new byte[] { 30, 1, 13, 33, 4 };
    static final byte[] actions_star_arg = new byte[] { 5, 34, 2, 4 };
    static final byte[] actions_string = new byte[] { 8, 1, 35, 4 };
    static final byte[] actions_three_args_max_type = new byte[] { 22, 1, 9, 4 };
    static final byte[] actions_three_args_128_type = new byte[] { 22, 1, 36, 4 };
    static final byte[] actions_three_args_simple = new byte[] { 22, 1, 2, 4 };
    static final byte[] actions_two_args_simple = new byte[] { 30, 1, 2, 4 };
    static final byte[] actions_two_args_max_type = new byte[] { 30, 1, 9, 4 };
    static final byte[] actions_two_args_small_type = new byte[] { 30, 1, 37, 4 };
    static final byte[] actions_one_arg_max_type = new byte[] { 0, 1, 9, 4 };
    static final byte[] actions_one_arg_retn_arg = new byte[] { 0, 1, 13, 4 };
    static final byte[] actions_db_property = new byte[] { 0, 1, 38, 4 };
    static final byte[] actions_stuff = new byte[] { 39, 40, 4 };
    static final byte[] actions_two_args_arg_one_type = new byte[] { 30, 1, 13, 4 };
    static final byte[] actions_two_args_arg_max_type = new byte[] { 30, 41 };
    static final byte[] actions_str = new byte[] { 8, 1, 42, 4 };
    static final byte[] actions_substr = new byte[] { 15, 1, 13, 43, 4 };
    static final byte[] actions_strtouuid = new byte[] { 0, 1, 44, 4 };
    static final byte[] actions_uuidtostr = new byte[] { 0, 1, 45, 4 };
    static final byte[] actions_zero_args = new byte[] { 34, 2, 4 };
    static final byte[] actions_newid = new byte[] { 5, 34, 44, 4 };
    /**
     * 43 rows listed in exactly the FUNC_PROC_ order, so FUNCTION_ACTIONS[FUNC_PROC_actions_round]
     * is actions_round. The rows are the same array objects as the actions_ fields, not copies.
     * Inserting a row anywhere but the end requires renumbering every later FUNC_PROC_ constant.
     */
    static final byte[][] FUNCTION_ACTIONS = new byte[][]
    {
        actions_agg_avg, actions_agg_count, actions_agg_list, actions_agg_max, actions_agg_min, actions_agg_sum,
        actions_byte_substr, actions_char, actions_common_arg_one, actions_common_arg_two, actions_convert,
        actions_datalength, actions_dateadd, actions_datename, actions_datedelta, actions_ifnull, actions_insertstr,
        actions_inttohex, actions_locate, actions_nullif, actions_one_arg_simple, actions_remainder, actions_round,
        actions_star_arg, actions_string, actions_three_args_max_type, actions_three_args_128_type,
        actions_three_args_simple, actions_two_args_simple, actions_two_args_max_type, actions_two_args_small_type,
        actions_one_arg_max_type, actions_one_arg_retn_arg, actions_db_property, actions_stuff,
        actions_two_args_arg_one_type, actions_two_args_arg_max_type, actions_str, actions_substr, actions_strtouuid,
        actions_uuidtostr, actions_zero_args, actions_newid,
    };
    /**
     * Byte codes 0 to 45 with no gaps; the values used in the actions_ arrays fall within this
     * range, so adding a code means taking 46 or higher.
     */
    static final byte FNVM_VERIFY_ONE_ARG = 0;
    static final byte FNVM_CAST_ALL_OPERANDS = 1;
    static final byte FNVM_TYPE_FROM_IMPL = 2;
    static final byte FNVM_AVG = 3;
    static final byte FNVM_END = 4;
    static final byte FNVM_STAR_OK = 5;
    static final byte FNVM_COUNT = 6;
    static final byte FNVM_AGGREGATE = 7;
    static final byte FNVM_VERIFY_ONE_ARG_MINIMUM = 8;
    static final byte FNVM_TYPE_MAX_SIZE = 9;
    static final byte FNVM_LIST = 10;
    static final byte FNVM_VERIFY_NOT_BLOB_CLOB = 11;
    static final byte FNVM_TYPE_MAX_OPERAND = 12;
    static final byte FNVM_TYPE_FROM_ARG_ONE = 13;
    static final byte FNVM_SUM = 14;
    static final byte FNVM_VERIFY_TWO_ARGS_MINIMUM = 15;
    static final byte FNVM_BYTE_SUBSTR = 16;
    static final byte FNVM_CHAR = 17;
    static final byte FNVM_COMMON_DOMAIN_ARG_ONE = 18;
    static final byte FNVM_COMMON_DOMAIN_ARG_TWO = 19;
    static final byte FNVM_CAST_ARG_ONE = 20;
    static final byte FNVM_CONVERT = 21;
    static final byte FNVM_VERIFY_THREE_ARGS = 22;
    static final byte FNVM_DATEADD = 23;
    static final byte FNVM_TYPE_SIZE_9 = 24;
    static final byte FNVM_DATEDELTA = 25;
    static final byte FNVM_IFNULL = 26;
    static final byte FNVM_INSERTSTR = 27;
    static final byte FNVM_HEX = 28;
    static final byte FNVM_LOCATE = 29;
    static final byte FNVM_VERIFY_TWO_ARGS = 30;
    static final byte FNVM_CAST_TO_ARG1 = 31;
    static final byte FNVM_REMAINDER = 32;
    static final byte FNVM_ROUND = 33;
    static final byte FNVM_VERIFY_ZERO_ARGS = 34;
    static final byte FNVM_STRING = 35;
    static final byte FNVM_TYPE_SIZE_128 = 36;
    static final byte FNVM_TYPE_SMALL_SIZE = 37;
    static final byte FNVM_TYPE_SIZE_PROPERTY = 38;
    static final byte FNVM_VERIFY_FOUR_ARGS = 39;
    static final byte FNVM_STUFF = 40;
    static final byte FNVM_COMPARISON = 41;
    static final byte FNVM_STR = 42;
    static final byte FNVM_SUBSTR = 43;
    static final byte FNVM_TYPE_SIZE_16 = 44;
    static final byte FNVM_TYPE_SIZE_36 = 45;

    /**
     * Shifts out the result and left-operand fields, then keeps five bits, so the result is 0 to
     * 31. For 1080102021 this yields 3.
     */
    static final short getPrototypeDomainRhs(final int proto)
    {
        return (short)(proto >> 10 & 31);
    }

    /**
     * Shifts out the result field and keeps the next five bits; for 1080102021 this yields 4.
     */
    static final short getPrototypeDomainLhs(final int proto)
    {
        return (short)(proto >> 5 & 31);
    }

    /**
     * The shift by zero has no effect, and the mask alone keeps bits 0-4; for 1080102021 this
     * yields 5.
     */
    static final short getPrototypeDomainResult(final int proto)
    {
        return (short)(proto >> 0 & 31);
    }

    /**
     * Keeps bits 15-19, so the result is at most 31 and can be compared against the INIT_
     * constants; for 1080102021 this yields 2.
     */
    static final short getPrototypeInitCode(final int proto)
    {
        return (short)(proto >> 15 & 31);
    }

    /**
     * Keeps the ten bits 20-29, so the result is 0 to 1023 and fits in a short; for 1080102021
     * this yields 6.
     */
    static final short getPrototypeExecCode(final int proto)
    {
        return (short)(proto >> 20 & 1023);
    }

    /**
     * The shift is arithmetic, so a negative proto fills the upper bits with ones, and the mask of
     * 3 removes them. For example, Integer.MIN_VALUE | 1 shifted right by 30 is -2, and -2 & 3
     * gives type 2, while 1080102021 gives 1.
     */
    static final short getPrototypeType(final int proto)
    {
        return (short)(proto >> 30 & 3);
    }

    /**
     * Indexes func_defns directly, so func must be 0 to 108 or an ArrayIndexOutOfBoundsException
     * is thrown. The masked value is 0 to 511 and always fits in a short.
     */
    static final short getFunctionPrototypesStart(final int func)
    {
        return (short)(SqlSemantics.func_defns[func] >> 0 & 511);
    }

    /**
     * Uses the same literals as FUNC_PROC_SHIFT and FUNC_PROC_MASK; the result is 0 to 127, and
     * for 3604 it is 7.
     */
    static final short getFunctionActionsStart(final int func)
    {
        return (short)(SqlSemantics.func_defns[func] >> 9 & 127);
    }

    /**
     * Only the start is returned; the caller finds the end at opGroup[op + 1]. That is valid for
     * op 0 to 25, because opGroup has 27 entries. Passing 26 returns the end marker 141, and
     * larger values throw ArrayIndexOutOfBoundsException.
     */
    static final short getOperatorPrototypesStart(final int op)
    {
        return SqlSemantics.opGroup[op];
    }
}
