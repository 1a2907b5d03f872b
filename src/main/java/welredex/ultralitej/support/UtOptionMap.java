package welredex.ultralitej.support;

/**
 * This class handles the mapping between string options and integer constants
 * for building options given to the executable. This class encompasses both the
 * J2ME side and the desktop side of things.
 * For J2ME:
 * OPT_XXXXX    - For int -> String_J2ME name lookup in ULjOptions.
 * For desktop:
 * ULOPT_XXXXX  - For query functions
 * OPT_XXXXX    - For int -> String_desktop name lookup in ULOptions.
 */
public class UtOptionMap {

    /**
     * These ints index both ULjOptions and ULOptions, so all three lists must keep the same order
     * and length of 8.
     */
    public static final int OPT_DATE_FORMAT = 0;
    public static final int OPT_DATE_ORDER = 1;
    public static final int OPT_NEAREST_CENT = 2;
    public static final int OPT_PRECISION = 3;
    public static final int OPT_SCALE = 4;
    public static final int OPT_TIME_FORMAT = 5;
    public static final int OPT_TIMESTAMP_FORMAT = 6;
    public static final int OPT_TIMESTAMP_INCREMENT = 7;

    /**
     * Each ULOPT_ string equals the entry at the same index in ULOptions.
     */
    public static final String ULOPT_DATE_FORMAT = "dateformat";
    public static final String ULOPT_DATE_ORDER = "dateorder";
    public static final String ULOPT_NEAREST_CENT = "nearestcentury";
    public static final String ULOPT_PRECISION = "precision";
    public static final String ULOPT_SCALE = "scale";
    public static final String ULOPT_TIME_FORMAT = "timeformat";
    public static final String ULOPT_TIMESTAMP_FORMAT = "timestampformat";
    public static final String ULOPT_TIMESTAMP_INCREMENT = "timestampincrement";
    
    // J2ME Options
    public static final String [] ULjOptions = { "date_format",
		  			  "date_order",
					  "nearest_century",
					  "precision",
					  "scale",
					  "time_format",
					  "timestamp_format",
					  "timestamp_increment"
    };


    // Desktop Options
    public static final String [] ULOptions = { "dateformat",
		  			  "dateorder",
					  "nearestcentury",
					  "precision",
					  "scale",
					  "timeformat",
					  "timestampformat",
					  "timestampincrement"
    };
}
