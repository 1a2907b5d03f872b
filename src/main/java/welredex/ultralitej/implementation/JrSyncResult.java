/*
 * Collects the outcome and running progress of one synchronization: authentication status, stream
 * error code and message, byte and row counts, and table progress. Sync code fills it through
 * package-private and public setters, while the same object is passed to observers as progress
 * data. reset returns every field to zero, false or null.
 */
package welredex.ultralitej.implementation;

import welredex.ml.uljclient.sync.ISyncProgressData;
import welredex.ultralitej.SyncResult;

/**
 * A concrete implementation of the SyncResult class.
 */
public final class JrSyncResult extends SyncResult implements ISyncProgressData {
    public JrSyncResult() {
	// Calling reset here gives a new object the same starting state as one that is reused.
	reset();
    }

    public final int getAuthStatus() {
	return _authStatus;
    }

    void setAuthStatus(int status) {
	_authStatus = status;
    }

    public final int getAuthValue() {
	return _authValue;
    }

    void setAuthValue(int value) {
	_authValue = value;
    }

    public final boolean getIgnoredRows() {
	return _ignoredRows;
    }

    /**
     * This is the only way to raise the ignored-rows flag, and only reset clears it again.
     */
    void setIgnoredRows() {
	_ignoredRows = true;
    }

    public final long getReceivedByteCount() {
	return _receivedByteCount;
    }

    public final void setReceivedByteCount(long count) {
	_receivedByteCount = count;
    }

    public final void setSentByteCount(long count) {
	_sentByteCount = count;
    }

    public final long getSentByteCount() {
	return _sentByteCount;
    }

    public final int getStreamErrorCode() {
	return _errorCode;
    }

    void setStreamErrorCode(int code) {
	_errorCode = code;
    }

    public final String getStreamErrorMessage() {
        return _errorMessage;
    }

    void setStreamErrorMessage(String message) {
	_errorMessage = message;
    }

    public final boolean isUploadOK() {
	return _uploadOK;
    }

    /**
     * Like setIgnoredRows, this only sets the flag, so a successful upload stays recorded until
     * reset.
     */
    void setUploadOK() {
	_uploadOK = true;
    }

    /**
     * Call this before reusing the object for another sync, because the row counts are added to
     * rather than replaced.
     */
    public final void reset() {
	_authStatus = 0;
	_authValue = 0;
	_ignoredRows = false;
	_errorCode = 0;
	_errorMessage = null;
	_receivedByteCount = 0;
	_sentByteCount = 0;
	_uploadOK = false;
	_receivedRows = 0;
	_sentRows = 0;
	_totalTables = 0;
	_tableName = null;
	_syncedTables = 0;
    }

    public final int getReceivedRowCount() {
	return _receivedRows;
    }

    public final int getSentRowCount() {
	return _sentRows;
    }

    public final String getCurrentTableName() {
	return _tableName;
    }

    public final int getTotalTableCount() {
	return _totalTables;
    }

    public final int getSyncedTableCount() {
	return _syncedTables;
    }

    public final void addToReceivedRowCount(int count) {
	// Accumulates across calls; for example, adding 10 and then 5 reports 15 until reset.
	_receivedRows += count;
    }

    public final void addToSentRowCount(int count) {
	_sentRows += count;
    }

    public final void setCurrentTableName(String tableName) {
	_tableName = tableName;
    }

    public final void setTotalTableCount(int count) {
	_totalTables = count;
    }

    public final void setSyncedTableCount(int count) {
	_syncedTables = count;
    }

    private int _authStatus;
    private int _authValue;
    private boolean _ignoredRows;
    private int _errorCode;
    private String _errorMessage;
    /**
     * Byte counts are longs, while row counts are ints.
     */
    private long _receivedByteCount;
    private long _sentByteCount;
    private boolean _uploadOK;
    private int _receivedRows;
    private int _sentRows;
    private int _totalTables;
    private String _tableName;
    private int _syncedTables;
}
