package welredex.ultralitej;

/**
DatabaseInfo is a structure containing information about the
database at the time of the call.
@see Connection#getDatabaseInfo()
*/

public interface DatabaseInfo
{
    /** Returns the number of commits. */
    int getCommitCount();
    
    /** Returns the number of rows which are marked for upload.
    @see welredex.ultralitej.Connection#synchronize */
    int getNumberRowsToUpload();

    /** Returns the page size of the database as an int value. */
    int getPageSize();
    
    /**
    Returns the number of page reads.
    */
    int getPageReads();
    
    /** Returns the page writes. */
    int getPageWrites();
    
    /** Returns the log size. */
    int getLogSize();
    
    /** Returns the database format. */
    int getDbFormat();
    
    /** Returns the database size. */
    int getDbSize();
    
    /** Returns the UltraLite release number. */
    String getRelease();
}
