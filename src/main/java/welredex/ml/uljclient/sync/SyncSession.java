package welredex.ml.uljclient.sync;

import welredex.ml.uljprotocol.IRowReader;
import welredex.ml.uljprotocol.IRowWriter;
import welredex.ml.uljprotocol.SyncRow;
import welredex.ml.uljprotocol.SyncSchema;
import welredex.ml.uljprotocol.SyncTable;

/**
 * The <code>SyncSession</code> interface drives a synchronization
 * between the client and the synchronization server.
 *
 */

public interface  SyncSession {

    // ===========================================================
    // Errors - for getting specific information
    // ===========================================================
    public interface Errors {
        /**
         * NO_ERROR is -1, apart from every error code, and 0 is GENERAL_FAILURE, not success.
         */
        int NO_ERROR = -1; 
        int GENERAL_FAILURE = 0; 
        int LOG_COOKIE_MISMATCH = 1; 
        int SQL_ERROR = 2; 
        int IO_ERROR = 3; 
        int HTTP_ERROR = 4; 
        int HTTPS_ERROR = 5;
    }
    public interface AuthStatusCode {
        /**
         * UNKNOWN is 0, and the statuses run from VALID at 1 to IN_USE at 5.
         */
        int UNKNOWN = 0; 
        int VALID = 1; 
        int VALID_BUT_EXPIRES_SOON = 2; 
        int EXPIRED = 3; 
        int INVALID = 4; 
        int IN_USE = 5; 
    } 
    public interface Warnings
    {
        /**
         * NO_WARNING is -1, so 0 is not a valid "no warning" value.
         */
        int NO_WARNING = -1; 
        int UPLOADED_ROWS_IGNORED = 1;
    }
    // ===========================================================
    // Row-state Description used in uploadNewRow and uploadDeletedRow
    // ===========================================================
    public interface RowStates {
        /**
         * The values are not contiguous (3, 4, 6, 8 and 9 are unused), so match them by name and
         * never by range.
         */
        int DONE = 0;
        int INSERT = 1;
        int DELETE = 2;
        int ERROR = 5;
        int WARNING = 7;
        int TRUNCATE = 10;
    }
    
    // ===========================================================
    // Stage Description used in getStage()
    // ===========================================================
    public interface Stages
    {
        /**
         * The numbers follow the phase order from begin sync through upload, download and
         * acknowledge. ERROR, CANCELLED and DONE take the three highest values.
         */
        int NOT_SYNCHRONIZING = 0;
        int BEGIN_SYNC = 1;
        int BEGIN_UPLOAD_PHASE = 2;
        int BEGIN_TABLE_UPLOAD = 3;
        int SENDING_SCHEMA = 4;
        int END_TABLE_UPLOAD = 5;
        int END_UPLOAD_PHASE = 6;
        int BEGIN_DOWNLOAD_PHASE = 7;
        int BEGIN_TABLE_DOWNLOAD = 8;
        int END_TABLE_DOWNLOAD = 9;
        int END_DOWNLOAD_PHASE = 10;
        int ACK_DOWNLOAD = 11;
        int ERROR = 12;
        int CANCELLED = 13;
        int DONE = 14;
    }
    
    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =  = = 
    // Fail-Point injection.
    public abstract void setFailPoint(int failPoint)  ;
    public abstract int getFailPoint()   ;
    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =  = = 
    
    public abstract ISyncInfo getProperties();
    /**
     * Setter and getter for the same limit. The unit of maxRowSize is not fixed by this interface.
     */
    public abstract void setMaxRowSize(int maxRowSize);
    public abstract int getMaxRowSize()   ;
    
    // returns the sync stage value,  see Stages interface
    public abstract int getStage()   ;
    public abstract SyncSchema getSchema();
    
/* *************************************************************************************
           *  U  P  L O A D
           ************************************************************************************* */
    
    // Tells if upload has been completed
    public abstract boolean getUploadCompleted();
    // write the begin upload table data
    public abstract void beginTableUpload(SyncTable table,int uploadOperations) throws java.io.IOException;
    // Uploads a changed row.
    public abstract void uploadChangedRow( SyncRow row ) throws java.io.IOException;
    // Uploads a changed row.
    public abstract void uploadChangedRow( IRowReader row ) throws java.io.IOException;
    
    // Uploads a deleted row
    public abstract void uploadDeletedRow( SyncRow row ) throws java.io.IOException;
    /**
     * Each upload kind has a SyncRow and an IRowReader overload, so a change to one must be
     * matched in the other.
     */
    public abstract void uploadDeletedRow( IRowReader row ) throws java.io.IOException;
    
    // Uploads a new row
    public abstract void uploadNewRow( SyncRow row ) throws java.io.IOException;
    public abstract void uploadNewRow( IRowReader row ) throws java.io.IOException;
    
    
    
    // finish table upload
    public abstract void endTableUpload(SyncTable table) throws java.io.IOException;
    // finish uploading the upload stream
    public abstract boolean endUploadPhase( int UploadOperations) throws java.io.IOException;
    
    /* *************************************************************************************
           *  D  O   W N LO A D
           ************************************************************************************* */
    public abstract boolean checkUploadStatus( ISyncClient client) throws java.io.IOException;
    
    // begin table download
    public abstract void beginTableDownload(SyncTable table,int downloadOperations) throws java.io.IOException;
    
    /**
     * Download a row.
     */
    public abstract int downloadRow( SyncRow row ) throws java.io.IOException;
    /**
     * Mirrors the SyncRow overload and returns the same int result.
     */
    public abstract int downloadRow( IRowWriter row ) throws java.io.IOException;
    
    // end table download
    public abstract void endTableDownload(SyncTable table) throws java.io.IOException;
    
    // end download phase
    public abstract void endDownloadPhase() throws java.io.IOException;
    
    
    /* *************************************************************************************
           *  T  E R M I N A T I O N
           ************************************************************************************* */
    
    // end sync
    public abstract void endSync() throws java.io.IOException;
    
    /**
     * A second way to end a sync beside endSync, and it too can throw IOException.
     */
    public abstract void abortSync() throws java.io.IOException;
    
    
    /* *************************************************************************************
           *  O V E  R A L L   S  Y  N C
           ************************************************************************************* */
    
    // returns the last download time as an epoch timestamp
    public abstract long getLastDownload();
    // sets the last download time as an epoch timestamp
    public abstract void setLastDownload( long newValue);
    
    /**
     * previous is an int here but a long in acknowledgeDownloadFailed, so a previous value above
     * Integer.MAX_VALUE fits only the failed variant.
     */
    public abstract void acknowledgeDownload(int previous, int count)  throws java.io.IOException;
    public abstract void acknowledgeDownloadFailed(
						   long previous, 
						   int count,
						   int reason) 
	throws java.io.IOException;
    
    /**
     * Both declared exceptions extend IOException, so a caller catching IOException covers either
     * one. The retry count and the seconds between retries come from the caller.
     */
    public abstract void synchronizeClient( 
					   ISyncClient client,
					   int getUploadStatusTicks,
					   int getSendingSchemaTicks,
					   int maximumNumberOfRetries,
					   int secondsBeforeRetry)
	throws  SyncClientException,SyncException;
    
    /**
     * Takes a Stages value like ISyncInfo.syncProgress, and may throw SyncClientException.
     */
    public abstract void callSyncProgress (int Stage) throws SyncClientException;
    
}
