/*
 * Callbacks that a sync session uses to run a client's table upload and download, to report
 * upload, status, authentication, error and warning outcomes, and to read acknowledgement and
 * schema-sending states and row ids. `SyncSession.checkUploadStatus` and `synchronizeClient` take
 * an implementation of it.
 */
package welredex.ml.uljclient.sync;

public interface ISyncClient 
{
  void doLastStatusFailed(java.io.IOException caught) throws SyncClientException;
  void doLastStatusOK() throws SyncClientException;
  void doUploadTables() throws java.io.IOException;
  void doUploadFailed(java.io.IOException caught) throws SyncClientException;
  void doUploadOK() throws SyncClientException;
  boolean hasDownloadBegun();
  void doDownloadTables()  throws java.io.IOException;
  void cancelSync(int code) throws SyncClientException;
  void doAuth(int Status, int Value) throws SyncClientException;
  void doError(int code, int SQLCode, String SQLMessage, String Errmsg) throws SyncClientException;
  void doWarning(int code);
    // never throw exception
  
  
  int getUploadAckState();  
  int getSendingSchemaState();

  String getRowId() throws SyncClientException;
  void setRowId( String pk ) throws SyncClientException;
  String generateUniqueId()  throws SyncClientException;
}
