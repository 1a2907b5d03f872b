package welredex.ultralitej;

import java.util.Date;

//////////////////////////////////////////////////////////////////////////////
//                                                                          //
// 'Connection' is the mechanism used for managing an interface to the      //
// functionality defined by UltraLite databases.                            //
//                                                                          //
//////////////////////////////////////////////////////////////////////////////

public interface Connection
{
    /**************************************************************************
    The 'getState' method is called to identify the state of this
    connection.
    Possible states include:
         NOT_CONNECTED, CONNECTED
    *******************************************************************/
    byte getState() throws ULjException;

    
    // States which a connection can exhibit
    byte NOT_CONNECTED    = 0;
    /**
     * getState returns one of these two values.
     */
    byte CONNECTED        = 1;


    /**************************************************************************
    'release' is the method used to disconnect from
    a database.
    @exception ULjException
    @see DatabaseManager#connect(Configuration)
    @see DatabaseManager#createDatabase(Configuration)
    *******************************************************************/
    void release()
    throws ULjException;

    
    /**************************************************************************
    This method is used to forcefully shutdown and release
    the current database.
    @exception ULjException
    *******************************************************************/
    void emergencyShutdown()
    throws ULjException;

    
    /**************************************************************************
    This method gets information about the database
    against which this connection is operating.
    @exception ULjException
    @see DatabaseInfo
    *******************************************************************/
    DatabaseInfo getDatabaseInfo()
    throws ULjException;

    
    /**************************************************************************
     Returns the database ID of this connection.
     @exception ULjException
    *******************************************************************/
    int getDatabaseId()
    throws ULjException;

    
    /**************************************************************************
    Returns the value of the database option specified.
     *******************************************************************/
    String getOption( String propName )
    throws ULjException;

    
    // Options for local raw database option settings
    String OPTION_PRECISION           = "precision"; 
    /**
     * These option names are passed to getOption and setOption.
     */
    String OPTION_SCALE               = "scale"; 
    String OPTION_NEAREST_CENTURY     = "nearest_century"; 
    String OPTION_DATE_FORMAT         = "date_format"; 
    String OPTION_DATE_ORDER          = "date_order"; 
    String OPTION_TIME_FORMAT         = "time_format"; 
    String OPTION_TIMESTAMP_FORMAT    = "timestamp_format"; 
    String OPTION_TIMESTAMP_INCREMENT = "timestamp_increment";
    String OPTION_ML_REMOTE_ID        = "ml_remote_id";
    /**
     * This option holds the same database ID that is read by getDatabaseId and set by
     * setDatabaseId.
     */
    String OPTION_DATABASE_ID         = "global_database_id";

    
    /**************************************************************************
    This method sets a specific local raw database option.
    **/
    void setOption( String option, String value )
    throws ULjException;

    
    /**************************************************************************
     This method sets the database ID of this connection.
     @exception ULjException
     @see #getDatabaseId
     *******************************************************************/
    void setDatabaseId( int value, int partitionSize )
    throws ULjException;

    
    /**************************************************************************
    Returns the database partition size.
    *******************************************************************/
    int getDatabasePartitionSize()
    throws ULjException;

    
    /**************************************************************************
    This method returns the value of the database property specified.
    ***************************************************************************/
    String getDatabaseProperty( String propertyID )
    throws ULjException;
    
    /**
     * These property names are passed to getDatabaseProperty.
     */
    String PROPERTY_PAGE_SIZE   = "page_size";
    String PROPERTY_DATABASE_NAME = "database_name";

    
    /**************************************************************************
    The 'commit' method is called to commit any unapplied changes
    made to data by the current connection.
    *******************************************************************/
    void commit()
    throws ULjException;

    
    /**************************************************************************
    The 'rollback' method is called to rollback any unapplied changes
    made to data by the current connection.
    *******************************************************************/
    void rollback()
    throws ULjException;

    
    /**************************************************************************
    The 'checkpoint' method executes a checkpoint of the database.
    *******************************************************************/
    void checkpoint()
    throws ULjException;

    
    /**************************************************************************
    This method is used to create the specified table in the database.
     @exception ULjException
    **************************************************************************/
    TableSchema createTable( String tableName )
    throws ULjException;

    
    /**************************************************************************
    This method is used to prompt this connection to drop the
    the table specified.
     @throws ULjException
    **************************************************************************/
    void dropTable( String tableName )
    throws ULjException;

    
    /**************************************************************************
     The 'disableSynchronization' method is used to disable
     synchronization of changes made to the table specified.
     @exception ULjException
    **************************************************************************/
    void disableSynchronization( String tableName )
    throws ULjException;

    
    /**************************************************************************
    The 'startSynchronizationDelete' method is called to start
    synchronization deletes for this connection.
    @exception ULjException
    *******************************************************************/
    void startSynchronizationDelete()
    throws ULjException;

    
    // Publication names used with synchronization parameters
    String SYNC_ALL             = null;
    /**
     * SYNC_ALL is null, so callers testing for it must compare with == and not equals. "*" names
     * every publication.
     */
    String SYNC_ALL_PUBS        = "*";
    /**
     * This name refers to the whole database rather than a single publication.
     */
    String SYNC_ALL_DB_PUB_NAME = "ul_no_pub";

    
    /**************************************************************************
    This method is used to create synchronization parameters.
    *******************************************************************/
    SyncParms createSyncParms( String userName, String version )
    throws ULjException;

    
    /**************************************************************************
    This method is used to create synchronization parameters
    of the type specified.
    *******************************************************************/
    SyncParms createSyncParms( int syncType, String userName, String version )
    throws ULjException;

    
    /**************************************************************************
     Synchronizes the changes made to this database with the synchronization
     server.
    **/
    void synchronize( SyncParms parms )
    throws ULjException;

    
    /**************************************************************************
    Returns whether synchronization deletes are currently disabled.
    *******************************************************************/
    boolean isSynchronizationDeleteDisabled();

    
    /**************************************************************************
    The 'dropPublication' method is used to drop a publication
    identified by the name specified.
    @exception ULjException
    *******************************************************************/
    void dropPublication( String publicationName )
    throws ULjException;

    
    /**************************************************************************
    The 'createPublication' method is used to create a publication
    of the name specified over a set of tables.
    **/
    void createPublication( String publicationName, String[] publicationTableNameList )
    throws ULjException;

    
    ///////////////////////////////////////////////////////////////////
    // Enable and disable publications
    ///////////////////////////////////////////////////////////////////
    void enableSynchronization( String tableName )
    throws ULjException;

    
    /**************************************************************************
    The 'stopSynchronizationDelete' method is called to stop
    synchronization deletes for this connection.
    @exception ULjException
    *******************************************************************/
    void stopSynchronizationDelete()
    throws ULjException;

    
    /**************************************************************************
    The 'resetLastDownloadTime' method is used to clear the
    timestamp which is used to identify when data was last downloaded.
    @exception ULjException
    *******************************************************************/
    void resetLastDownloadTime( String publication )
    throws ULjException;

    
    /**************************************************************************
    Returns the time of the last download for the publication specified.
    @exception ULjException
    *******************************************************************/
    Date getLastDownloadTime( String publication )
    throws ULjException;

    
    /**************************************************************************
    The 'setNeverSynchronized' method is called to mark the publication
    specified as never synchronized.
    *******************************************************************/
    void setNeverSynchronized( String publication )
    throws ULjException;

    
    /**************************************************************************
    This method is used to create a domain of the type
    specified.
    *******************************************************************/
    Domain createDomain( int type )
    throws ULjException;

    /**************************************************************************
    This method is used to create a domain of the type and precision
    specified.
    *******************************************************************/
    Domain createDomain( int type, int precision )
    throws ULjException;

    
    /**************************************************************************
    This method is used to create a domain of the type,
    precision and scale specified.
    *******************************************************************/
    Domain createDomain( int type, int precision, int scale )
    throws ULjException;

    
    /**************************************************************************
    This method is used to create a value of the domain specified.
    *******************************************************************/
    Value createValue( Domain domain )
    throws ULjException;

    
    /**************************************************************************
    This method is used to prepare a SQL statement for execution.
     @exception ULjException
    *******************************************************************/
    PreparedStatement prepareStatement( String sql )
    throws ULjException;

    
    ///////////////////////////////////////////////////////////////////
    // Database Schema Alterations
    ///////////////////////////////////////////////////////////////////
    
    /**************************************************************************
    This method is used to truncate (erase all contents) the table specified.
    *******************************************************************/
    void truncateTable( String tableName )
    throws ULjException;

    
    /**************************************************************************
    This method is used to rename a table to the name specified.
    *******************************************************************/
    void renameTable( String oldTableName, String newTableName )
    throws ULjException;

    
    /**************************************************************************
    This method is used to drop the foreign key specified
    from the table.
    *******************************************************************/
    void dropForeignKey( String tableName, String foreignKeyName )
    throws ULjException;

    
    /**************************************************************************
    This method is used to create a foreign key relationship
    between the foreign table and the primary table.
    *******************************************************************/
    ForeignKeySchema createForeignKey( String foreignKeyName, String foreignTableName, String primaryTableName )
    throws ULjException;

    
    /**************************************************************************
    This method causes the engine to enter into schema creation mode.
    *******************************************************************/
    void schemaCreateBegin()
    throws ULjException;

    
    /**************************************************************************
    This method signifies that the schema creation mode may be ended.
    *******************************************************************/
    void schemaCreateComplete()
    throws ULjException;

    
    /**************************************************************************
    This method is used to create a decimal number object with the precision
    and scale specified.
    *******************************************************************/
    DecimalNumber createDecimalNumber( int precision, int scale )
    throws ULjException;

    
    /**************************************************************************
    This method is used to create a decimal number with the precision
    and scale specified and the value specified.
    *******************************************************************/
    DecimalNumber createDecimalNumber( int precision, int scale, String computed )
    throws ULjException;

    
    /**************************************************************************
    This method is used to create a UUID-based value.
    *******************************************************************/
    Value createUUIDValue()
    throws ULjException;

    
    /**************************************************************************
    The 'dropDatabase' method is used to initiate the deletion and disconnection
     of this connection and local database.
    @see DatabaseManager#connect(Configuration)
    @see DatabaseManager#createDatabase(Configuration)
    *******************************************************************/
    void dropDatabase()
    throws ULjException;
}
