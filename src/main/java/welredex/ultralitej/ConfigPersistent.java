package welredex.ultralitej;

/**
'ConfigPersistent' defines the configuration used to establish or create
persistant databases.
@see ConfigFile
 */
public interface ConfigPersistent extends Configuration
{
    /** 
    Value indicating whether or not indexes are persisted to disk.
     */
    boolean hasPersistentIndexes();

    ////////////////////////////////////////////////////////////////////////////
    // Indication of whether autocheckpoint is enabled for this connection
    //
    boolean getAutoCheckpoint();

    
    ////////////////////////////////////////////////////////////////////////////
    // Get database cache size
    //
    int getCacheSize();

    
    ////////////////////////////////////////////////////////////////////////////
    // Indication of whether indexes are loaded lazily
    //
    boolean getLazyLoadIndexes();

    
    ////////////////////////////////////////////////////////////////////////////
    // Enables or disables autocheckpoint
    //
    ConfigPersistent setAutocheckpoint( boolean enabled ) throws ULjException;

    
    ////////////////////////////////////////////////////////////////////////////
    // Set cache size
    //
    ConfigPersistent setCacheSize( int size_in_kb ) throws ULjException;
    
    /**
    Establishes an encyption object for managing decryption/encryption
    upon reading/writing pages from the disk.
    @see EncryptionControl
    */
    ConfigPersistent setEncryption( EncryptionControl encryptionhandler );

    
    ////////////////////////////////////////////////////////////////////////////
    // Enables or disables indexes persisted to disk
    //
    ConfigPersistent setIndexPersistence( boolean enabled ) throws ULjException;

    
    ////////////////////////////////////////////////////////////////////////////
    // Enables or disables lazy loading of indexes
    //
    ConfigPersistent setLazyLoadIndexes( boolean enabled ) throws ULjException;

    
    ////////////////////////////////////////////////////////////////////////////
    // Enabled or disables shadow paging
    //
    ConfigPersistent setShadowPaging( boolean enabled ) throws ULjException;

    
    ////////////////////////////////////////////////////////////////////////////
    // Sets the write-at-end flag
    //
    ConfigPersistent setWriteAtEnd( boolean enabled ) throws ULjException;
    
    /**
    Sets the maximum row threshold.
    */

    ConfigPersistent setRowMaximumThreshold( int value_num_of_rows );

    
    ////////////////////////////////////////////////////////////////////////////
    // Sets the minimum row threshold
    //
    ConfigPersistent setRowMinimumThreshold( int value_num_of_rows );

    
    ////////////////////////////////////////////////////////////////////////////
    // WriteAtEnd property
    //
    boolean writeAtEnd();
}
