package welredex.ultralitej;

/** 
 * An interface for reporting synchronization progress to an application.
 *<br />
 * A class implementing SyncObserver needs to be associated 
 * with a Connection.  During synchronization, this interface's 
 * callback method gets invoked at various stages in the synchronization. 
 * At each callback, the implementation of the SyncObserver can examine the 
 * SyncResult passed to it to collect information, 
 * such as total bytes sent or number of rows downloaded, and process 
 * the information accordingly.
 */
public interface SyncObserver  { 

    /**
     * This method is invoked at various stages in the synchronization process.
     * State is an integral value indicating the current
     * state of the synchronization. The state can be one of the values specified in 
     * the SyncObserver.States interface. 
     *
     * syncResult contains information about the current status of the synchronization.
     * syncResult.getCurrentTableName() returns the name of the current table being synchronized.
     * syncResult.getSentRowCount returns the number of rows that have been sent 
     * so far.  syncResult.getReceivedRowCount returns the number of rows that 
     * have been received so far. syncResult.getTotalTableCount returns the number 
     * of tables that are involved in the set of publications passed to the synchronize
     * method. syncResult.getSyncedTableCount returns how many tables have been
     * synchronized so far.  syncResult.isUploadOK returns true if the upload
     * has been acknowledged back by the server indicating that the server
     * has finished committing the upload. syncResult.getIgnoredRows
     * returns true if there is rows that were attempted to be download 
     * but were ignored.
     */
    public boolean syncProgress(int state, SyncResult syncResult);

    /**
     * Constants used in the syncProgress method, to provide
     * information about the state of the current synchronization.
     */
    public static interface States {

        /** Indicates that the synchronize is starting. */
        final static int STARTING               = 1;
    
        /** Indicates that information about the last upload is being collected. */
        final static int CHECKING_LAST_UPLOAD   = 2;
    
        /** Indicates that header information is being sent to the remote server. */
        final static int SENDING_HEADER         = 3;
    
        /** Indicates that upload information about a table is being sent 
         * to the remote server. */
        final static int SENDING_TABLE          = 4;
    
        /** Indicates that upload is finished. */
        final static int FINISHING_UPLOAD       = 5;
    
        /** Indicates that the local client is reading the upload 
         * acknowledgment from the remote server. */
        final static int RECEIVING_UPLOAD_ACK   = 6;
    
        /** Indicates that schema information is being sent. */
        final static int SENDING_SCHEMA 	= 7;
        
        /** Indicates that download information for a table is being received 
         * from the remote server. */
        final static int RECEIVING_TABLE        = 8;
    
        /** Indicates that download information is being committed to the 
         * publications in the database. */
        final static int COMMITTING_DOWNLOAD    = 9;
    
        /** Indicates that download acknowledgment information is being 
         * sent to the remote server. */
        final static int SENDING_DOWNLOAD_ACK   = 10;
    
        /** Indicates that the connection to the remote server is being 
         * terminated. */
        final static int DISCONNECTING          = 11;
    
        /** Indicates that the synchronize has finished with no error. */
        final static int DONE                   = 12;
    
        /** Indicates that the synchronize has finished with an error. */
        final static int ERROR                  = 13;
    
        /** Indicates that the client is rolling back the download. */
        final static int ROLLING_BACK_DOWNLOAD  = 14;
    }
}
