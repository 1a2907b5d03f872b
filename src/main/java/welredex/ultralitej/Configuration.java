package welredex.ultralitej;

/**
'Configuration' is the basic object defining the configuration used
to establish or create a database. It is extended by the specialized
types of configurations (ex. ConfigNonPersistent and ConfigPersistent).
<p>
@see ConfigNonPersistent
@see ConfigPersistent
@see ConfigFile
@see DatabaseManager#createDatabase(Configuration)
*/
public interface Configuration
{
    /**
     * get the database name set in this configuration, which may or
     * may not refer to a physical disk location
     * @return String name of database
     */
    String getDatabaseName();

    /** Returns the current size of the database pages. */
    int getPageSize();

    /** Establishes the name of the database to be opened or created. */
    Configuration setDatabaseName( String dbname ) throws ULjException;
    
    /** Defines the size of the page to be used by this database. */
    Configuration setPageSize( int page_size ) throws ULjException;
    
    /** Establishes the password used when opening this database.*/
    Configuration setPassword( String pwd ) throws ULjException;
}
