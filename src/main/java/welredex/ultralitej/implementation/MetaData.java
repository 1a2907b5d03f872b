package welredex.ultralitej.implementation;

/*
 * This contains meta-data descriptors, which are used to determine what
 * a name refers to.
 */
interface MetaData {
	/*
	 * Names can be unspecified.
	 */
	byte NAME_UNDEFINED		 = 0;
	
	/*
	 * The format is used for aliases, i.e. select x as y
	 */
	byte NAME_ALIAS			 = 1;
	
	byte NAME_COLUMN			= 2;

	byte NAME_TABLE_COLUMN	   = 3;
	/**
	 * Each code names one kind of thing a name can refer to.
	 */
	byte NAME_CORRELATION_COLUMN = 4;
	byte NAME_DERIVED_TABLE_COLUMN = 5;
	byte NAME_DERIVED_COLUMN	= 6;
}
