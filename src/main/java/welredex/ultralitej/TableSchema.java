package welredex.ultralitej;

/**
 * TableSchema lets you create and manipulate the schema of a table in the database.
 */
public interface TableSchema {

	/**
	 * Name of the system table that contains all tables (system and application) in the database.
	 */
	public static final String SYS_TABLES = "systable";

	/**
	 * Name of the system table that contains all database columns in the database.
	 */
	public static final String SYS_COLUMNS = "syscolumn";

	/**
	 * Name of the system table that contains all indexes in the database.
	 */
	public static final String SYS_INDEXES = "sysindex";

	/**
	 * Name of the system table that contains all indexed columns in the database.
	 */
	public static final String SYS_INDEX_COLUMNS = "sysindexcolumn";

	/**
	 * Name of the system table that contains internal information.
	 */
	public static final String SYS_INTERNAL = "sysinternal";

	/**
	 * Name of the system table that contains all publications in the database.
	 */
	public static final String SYS_PUBLICATIONS = "syspublications";

	/**
	 * Name of the system table that contains all articles in all publications in the database.
	 */
	public static final String SYS_ARTICLES = "sysarticles";

	/**
	 * Name of the system table that contains all foreign keys in the database.
	 */
	public static final String SYS_FOREIGN_KEYS = "sysforeignkey";

	/**
	 * Name of the system table that contains all foreign key columns in the database.
	 */
	public static final String SYS_FKEY_COLUMNS     = "sysfkcol";

	/**
	 * Name of the 'primary' index that is associated with primary key columns.
	 */
	public static final String SYS_PRIMARY_INDEX = "primary";

	/**
	 * Bitmask constant used for specifying the TABLE_IS_SYSTEM attribute for a table.
	 */
	public static final short TABLE_IS_SYSTEM = (short) 0x8000;

	/**
	 * Bitmask constant used for specifying the table_is_nosync attribute for a table.
	 */
	public static final short TABLE_IS_NOSYNC = 0x4000;

	/**
	 * Creates a new ColumnSchema instance for the named column.
	 *
	 * @param name the column name.
	 * 		The column name must be unique within the table.
	 * @param coltype
	 * 		The column type.
	 * @return the created ColumnSchema instance.
	 * @throws ULjException - if any schema error occurs.
	 * @see ColumnSchema
	 * @see Domain
	 */
	public ColumnSchema createColumn( String name, short coltype )
			throws ULjException;

	/**
	 * Creates new ColumnSchema instance for the named column with this table
	 * for the specified domain.
	 *
	 * For domains that support sizes the specified size is used.
	 * For all other domains, the size is ignored.
	 *
	 * @param name the column name.
	 * 		The column name must be unique within this table.
	 * @param coltype
	 * 		The column type.
	 * @param size the size of this column.
	 * If a domain does not support size, this parameter has no effect.
	 * @return the created ColumnSchema instance.
	 * @throws ULjException - if any schema error occurs.
	 * @see ColumnSchema
	 * @see Domain
	 */
	public ColumnSchema createColumn( String name, short coltype, int size )
			throws ULjException;

	/**
	 * Creates a new ColumnSchema instance for the named column, for the specified domain.
	 *
	 * For domains that support scale, the specified scale is used.
	 * For all other domains, the scale is ignored.
	 *
	 * @param name the column name.
	 * 		The column name must be unique within this table.
	 * @param coltype
	 * 		The column type.
	 * @param size the size of this column.
	 * If a domain does not support size, this parameter has no effect.
	 * @param scale the scale of this column.
	 * 		If a domain does not support scale, this parameter has no effect.
	 * @return the created ColumnSchema instance.
	 * @throws ULjException - if any schema error occurs.
	 * @see ColumnSchema
	 * @see Domain
	 */
	public ColumnSchema createColumn( String name, short coltype, int size, int scale )
			throws ULjException;

	/**
	 * Creates an IndexSchema instance for a new named index in this table.
	 *
	 * @param name the name of the index to be created.
	 * 		The index name must be unique within the table.
	 * @return the IndexSchema instance created.
	 * @throws ULjException - if any schema error occurs.
	 * @see IndexSchema
	 */
	public IndexSchema createIndex( String name ) throws ULjException;
	
	/**
	 * Creates an IndexSchema instance for the primary key index.
	 *
	 * @param name the index name.
	 * @return the IndexSchema instance created.
	 * @throws ULjException - if any schema error occurs.
	 * @see IndexSchema
	 * @see #SYS_PRIMARY_INDEX
	 */
	public IndexSchema createPrimaryIndex(String name) throws ULjException;

	/**
	 * Creates an IndexSchema instance for a non-primary unique index
	 * for this table.
	 *
	 * @param name the index name.
	 * @return a new IndexSchema instance.
	 * @throws ULjException - if any schema error occurs.
	 * @see IndexSchema
	 */
	public IndexSchema createUniqueIndex( String name )
			throws ULjException;

	/**
	 * Creates an IndexSchema instance for a non-primary unique key index
	 * for this table.
	 *
     * @param name the index name.
	 * @return a new IndexSchema instance.
	 * @throws ULjException - if any schema error occurs.
	 * @see IndexSchema
	 */
	public IndexSchema createUniqueKey( String name ) throws ULjException;

	/**
	 * Sets a No Sync flag for this table.
	 *
	 * @param noSync A No Sync flag.
	 * @return A reference to this table schema instance.
	 * @throws ULjException - if any schema error occurs.
	 */
	public TableSchema setNoSync( boolean noSync ) 
	    throws ULjException;
}
