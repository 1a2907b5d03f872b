/*
 * Runs one client synchronization over a ProtocolStream as a staged state machine.
 * synchronizeClient starts the session and may first reconcile confirmed publication offsets. It
 * then sends the upload and reads the server's replies, which come back through the
 * ProtocolResponseHandler callbacks. The ISyncClient does the table and row work from inside that
 * flow through doUploadTables and doDownloadTables. Each public step checks and advances the
 * integer _stage, so a call out of order throws SyncException and marks the session failed. Byte,
 * row and table counts go to ISyncProgressData, and byte counts and several state changes go to
 * ISyncInfo.syncProgress, which can cancel the sync.
 */
package welredex.ml.uljclient.sync;

import welredex.ml.uljprotocol.IRowReader;
import welredex.ml.uljprotocol.IRowWriter;
import welredex.ml.uljprotocol.ProtocolResponse;
import welredex.ml.uljprotocol.ProtocolResponseHandler;
import welredex.ml.uljprotocol.ProtocolStream;
import welredex.ml.uljprotocol.RowpackData;
import welredex.ml.uljprotocol.RowpackReader;
import welredex.ml.uljprotocol.ServerDownException;
import welredex.ml.uljprotocol.ServerErrorException;
import welredex.ml.uljprotocol.SyncPublication;
import welredex.ml.uljprotocol.SyncRow;
import welredex.ml.uljprotocol.SyncSchema;
import welredex.ml.uljprotocol.SyncTable;
import welredex.ml.uljsyncstrm.IBytesSentRecvedListener;
import welredex.ml.uljsyncstrm.http.SyncHTTPException;
import welredex.ml.uljsyncstrm.http.SyncHTTPSException;

import java.io.IOException;

/**
 * Stages used by the code: 0 reset, 1 started, 2 hello and user info sent, 3 uploading a table, 4
 * resending the schema, 5 table uploaded, 6 upload ended, 7 download started, 8 downloading a
 * table, 9 table downloaded, 10 download ended, 11 download acknowledged, 12 failed.
 */
final public class SyncSessionUL30 extends ProtocolResponseHandler implements SyncSession, IBytesSentRecvedListener
{
  public void setFailPoint(int failPoint)
  {
    _failPoint = failPoint;
  }

  public int getFailPoint()
  {
    return _failPoint;
  }


  /**
   * Registering as the stream's byte listener lets the stream call incrementSentCount and
   * incrementRecvedCount. The closing reset() leaves a new session at stage 0 and calls
   * closeConnection on the stream.
   */
  public SyncSessionUL30(SyncSchema schema, ISyncInfo info, ProtocolStream stream, boolean directRowUpload) throws IOException
  {
    // mask of the protocol responses handled by this session
    super(277056);
    
    _protocolStream = stream;
    _protocolStream.registerBytesSentRecvedListener(this);
    _properties = info;
    _schema = schema;
    _data = info.getProgressData();
    _lastDownload = 0L;
    _directRowUpload = directRowUpload;
    reset();
  }

  /**
   * The four int arguments are progress states reported at connect, confirm, upload and end.
   * Transport and server failures become doError codes (0 server down, 2 server error, 3 I/O, 4
   * HTTP, 5 HTTPS) and are not thrown, while SyncClientException and SyncException propagate.
   */
  public void synchronizeClient(ISyncClient client, int connectState, int confirmState, int uploadState, int endState) throws SyncClientException, SyncException
  {
    _syncClient = client;
    // Cleared so that endSync sends a goodbye only if endUploadPhase got as far as flushing in
    // this run.
    _need_goodbye = false;
    boolean uploadStarted = false;

    // beginSync
    beginSync();
    callSyncProgress(connectState); 

    // If you have to confirm pubs and have not been told to ping only,
    // check the status of the last upload first
    if (_schema.getConfirmPubCount() > 0 && !_properties.isPingOnly())
    {
      // On an IOException this stays false, so the client gets doLastStatusFailed(e) and then
      // doLastStatusFailed(null).
      boolean checkUploadOK = false;
      try
      {
        callSyncProgress(confirmState);
        beginUploadSends(_syncClient);
        checkUploadOK = checkUploadStatus(_syncClient);    
      }
      // report the failed status check to the client
      catch (IOException e)
      {  
        _syncClient.doLastStatusFailed(e);
      }

      if (checkUploadOK)
        _syncClient.doLastStatusOK();
      else
        _syncClient.doLastStatusFailed(null);

    }
    else
    {
      try
      {
        // Without publications to confirm, a failure while sending hello and user info is reported
        // as code 3 and the sync still goes on to beginUploadPhase.
        beginUploadSends(_syncClient);
      }
      catch (IOException e)
      {
        _syncClient.doError(3, 0, e.getMessage(), null);
      }
    }

      // call callSyncProgress with the appropriate state to start table upload
      callSyncProgress(uploadState);

      try
      {
        // Begin Upload Phase
        beginUploadPhase(_syncClient);

        if (! (_properties.isDownloadOnly() || _properties.isPingOnly()))
        {
          uploadStarted = true;
          _syncClient.doUploadTables();
        }


        // Begin Download Phase
        endUploadPhase(endState);
      }
      catch (SyncClientException e)
      {
        // Rethrown unchanged, so the client's own exceptions never turn into a doError report.
        throw e;
      }
      catch (SyncHTTPSException e)
      {
        // report the failure to the client through the corresponding do... method; as for the
        // other transport failures, not once the end transaction has started to go out
        if (!_uploadSucceeded && !_uploadMayHaveCompleted)
        {
          _syncClient.doUploadFailed(e);
        }
        _syncClient.doError(5, e.getErrorCode(),
                            e.getMessage(), e.getURL());
      }
      catch (SyncHTTPException e)
      {
        // catch a SyncHTTPException                          
        _syncClient.doError(4, e.getResponseCode(),
                            e.getResponseMessage(), e.getURL());
      }
      catch (SyncException e)
      {
        // Stage errors from checkState arrive here after setErrorState has already set stage 12.
        throw e;
      }
      catch (ServerDownException e)
      {
        if (!_uploadSucceeded && !_uploadMayHaveCompleted)
        {
          _syncClient.doUploadFailed(e); 
        }
        _syncClient.doError(0, 0, null, null);
      }
      catch (ServerErrorException e)
      {
        // catches ServerErrorException
        if (!_uploadSucceeded)
        {
          // This check ignores _uploadMayHaveCompleted, so a server error after the end
          // transaction still gives doUploadFailed unless processUpload has already set
          // _uploadSucceeded.
          _syncClient.doUploadFailed(e); 
        }
        _syncClient.doError(2, e.getErrorCode(),
                            e.getErrorString(), null);
      }
      catch (IOException e)
      {
        // catches IOException
        if (!_uploadSucceeded && !_uploadMayHaveCompleted)
        {
          _syncClient.doUploadFailed(e); 
        }
        _syncClient.doError(3, 0, e.getMessage(), null);
      }
  }
  
  
  /**
   * Closes the connection and returns to stage 0 without the goodbye that endSync may send.
   */
  public void abortSync() throws IOException
  {
    reset();
  }

  /**
   * processDownload calls this after storing the response that getRowpackResponse hands to the
   * stream. It needs stage 6. In ping-only or upload-only syncs no row reader is made, and the
   * return value is whether the upload was reported as succeeded.
   */
  public boolean beginDownloadPhase() throws IOException
  {
    checkState(6);
    _stage = 7;
    _data.setSyncedTableCount(0);
    if (! (_properties.isPingOnly() || _properties.isUploadOnly()) && _protocolStream != null)
    {
      _rowReader = _protocolStream.getRowpackReader(getRowpackResponse());
      // The combined date and seconds value is what getLastDownload returns until setLastDownload
      // or a later download replaces it.
      _lastDownload = (_rowReader.getDownloadDate() << 32) | _rowReader.getDownloadSeconds();
    }
    return _uploadSucceeded;
  }

  /**
   * Needs stage 0, so a session must be reset by the constructor, endSync or abortSync before it
   * can sync again. All progress counters restart from zero here.
   */
  private void beginSync() throws SyncException
  {
    checkState(0);
    _stage = 1;
    _data.setReceivedByteCount(0);
    _data.setSentByteCount(0);
    _data.setSyncedTableCount(0);
    // Cleared so a failure before the end transaction is reported as doUploadFailed.
    _uploadMayHaveCompleted = false;
    _data.setTotalTableCount(_schema.getTableCount());
  }

  /**
   * Stages 6 to 9 are accepted, covering the first table after beginDownloadPhase and each table
   * after endTableDownload.
   */
  public void beginTableDownload(SyncTable table, int progress) throws IOException
  {
    checkState(6, 9);
    _stage = 8;
    _downloadingTable = table;
    _data.setCurrentTableName(table.getName());
    callSyncProgress(progress);
  }

  /**
   * Stage 2 admits the first table, 5 a table after endTableUpload and 4 a table during a schema
   * resend. Each new table clears _uploadMayHaveCompleted.
   */
  public void beginTableUpload(SyncTable table, int state) throws IOException
  {
    checkState(2, 5);
    _stage = 3;
    _userState = state;
    _data.setCurrentTableName(table.getName());
    _uploadMayHaveCompleted = false;
    callSyncProgress();
    // In rowpack mode each table opens a new section in the buffer. In direct mode the table
    // switch happens in endTableUpload instead.
    if (!_directRowUpload)
      _rowpack.startNextTable();
  }

  /**
   * Needs stage 2 and leaves it there. Table definitions and row format go out unless ping-only,
   * then the transaction and the row channel open unless download-only or ping-only.
   */
  public void beginUploadPhase(ISyncClient client) throws IOException
  {
    checkState(2);
    if (!_properties.isPingOnly())
    {
      // beginUploadSends sent subscription progress before checkUploadStatus corrected the
      // offsets, so the corrected values are sent again here.
      if (getSchema().isConfirmPubsCorrected())
        _protocolStream.sendSubsProgress(_schema);
      _protocolStream.sendTables(_schema, true, _properties.getSendColumnNames());
      _protocolStream.sendRowPackFormat(0xFFFF);
    }
    if (! (_properties.isDownloadOnly() || _properties.isPingOnly()))
    {
      _protocolStream.sendStartTransaction();

      // The row channel chosen here decides which upload*Row overloads can be used: SyncRow ones
      // append to _rowpack, IRowReader ones go straight to the stream.
      if (!_directRowUpload) // Row upload via rowpack
        _rowpack = _protocolStream.createRowpack();
      else                  // Row upload direct
        _protocolStream.beginSendRowpack();
    }
  }

  /**
   * Moves from stage 1 to 2. A client with no row id gets a newly generated one stored back
   * through setRowId before it is sent with the user info.
   */
  private void beginUploadSends(ISyncClient client) throws IOException
  {
    checkState(1);
    _stage = 2;
    String rowId = client.getRowId();
    if (rowId == null)
    {
      rowId = client.generateUniqueId();
      client.setRowId(rowId);
    }

    // Begin upload
    _protocolStream.sendHello(true);
    _protocolStream.sendUserInfo(_properties.getUserName(), _properties.getPassword(), 
                                _properties.getVersion(), rowId);
    String[] authenticationParmsArray = _properties.getAuthenticationParmsArray(); 
    // Authentication parameters go out only when there is at least one, and a password change only
    // when a new password is set.
    if (authenticationParmsArray != null && authenticationParmsArray.length > 0)
      _protocolStream.sendSetAuthParms(authenticationParmsArray);
    if (_properties.getNewPassword() != null)
      _protocolStream.sendChangePass(_properties.getNewPassword());
    if (!_properties.isPingOnly())
    {
      _protocolStream.sendSetTimeout(_properties.getLivenessTimeout());
      _protocolStream.sendSubscriptions(_schema);
      _protocolStream.sendSubsProgress(_schema);
      _protocolStream.sendExplicitSubLDT(_schema);
    }
  }

  /**
   * Flushes a sub-offset check and reads the replies without a handler, then reconciles each
   * publication that needs confirming against the server's offsets. It returns false only when
   * some server offset matches neither local value, and it leaves stage 2 so beginUploadPhase can
   * follow.
   */
  public boolean checkUploadStatus(ISyncClient client) throws IOException
  {

    boolean checkUploadSucceeded = true;
     
    // update the schema with the last upload progress
    _protocolStream.sendCheckSubOffsets();
    _protocolStream.sendFlush();
    _protocolStream.getResponses();
    long[] mismatchedSubOffsets = _protocolStream.getMismatchedSubs();
    SyncPublication pub = null;
    SyncSchema schema = getSchema();
    boolean corrected = false;
    int numPubs = schema.getConfirmPubCount();
    // With no mismatch list, each publication's sent offset rolls back to its confirmed offset.
    if (mismatchedSubOffsets == null)
    {
      for (int i = 0; i < numPubs; i++)
      {
        // Publications are walked by passing the previous one, starting from null, in the same
        // order as the offsets array, which must hold at least numPubs entries.
        pub = schema.getConfirmPub(pub);
        pub.last_sync_sent = pub.last_sync_confirmed;
      }
    }
    else
    {
      int mismatchedSubsIndex = 0;
      for (int i = 0; i < numPubs; i++)
      {
        pub = schema.getConfirmPub(pub);
        // The int cast keeps the low 32 bits of each entry.
        int sub = (int)(mismatchedSubOffsets[mismatchedSubsIndex++] & 0xFFFFFFFF);
        // Example with sent 7 and confirmed 5: server 7 sets confirmed to 7; server 5 sets sent to
        // 5 with no correction; server 6 sets confirmed to 6 and makes the result false.
        if (sub == pub.last_sync_sent)
        {
          pub.last_sync_confirmed = sub;
          corrected = true;
        }
        else if (sub == pub.last_sync_confirmed)
        {
          pub.last_sync_sent = sub;
        }
        else
        {
          pub.last_sync_confirmed = sub;
          checkUploadSucceeded = false;
          corrected = true;
        }
      }
      // beginUploadPhase reads this mark to resend subscription progress.
      if (corrected)
        schema.setConfirmPubsCorrected();
    }
    
    
    _stage = 2;
    return checkUploadSucceeded;
  }

  private void checkState(int state) throws SyncException
  {
    if (_stage != state)
    {
      // Saved before setErrorState overwrites _stage, so the exception reports the stage actually
      // reached.
      int badState = _stage;
      setErrorState();
      throw new SyncException(badState, state);

    }
  }

  private void checkState(int min, int max) throws SyncException
  {
    // Both bounds are inclusive.
    if((_stage < min) || (_stage > max))
    {
      int badState = _stage;
      setErrorState();
      throw new SyncException(badState,min,max);
    }
  }

  /**
   * Needs stage 8. Only a nonzero result from the reader is counted as a received row.
   */
  public int downloadRow(SyncRow row) throws IOException
  {
    checkState(8);

    int result = _rowReader.readRow(row, _downloadingTable);
    if (result != 0)
    {
      _data.addToReceivedRowCount(1);
    }
    return result;
  }
  
  public int downloadRow(IRowWriter rowWriter) throws IOException
  {
    checkState(8);
    
    // Unlike the SyncRow overload, the table is not passed to the reader here.
    int result = _rowReader.readRow(rowWriter); 
      if (result != 0)
    {
      _data.addToReceivedRowCount(1);
    }
    return result;
  }

  /**
   * Accepts stages 6 to 9, so the phase can end even when no table was downloaded. Dropping the
   * reader makes later downloadRow calls fail the stage check first.
   */
  public void endDownloadPhase() throws IOException
  {
    checkState(6, 9);
    _stage = 10;
    if (_rowReader != null)
    {
      _rowReader = null;
    }
  }

  /**
   * reset runs in finally, so the session returns to stage 0 and the connection is closed even
   * when the goodbye fails.
   */
  public void endSync() throws IOException
  {
    try
    {
      if (_protocolStream != null && _need_goodbye)
        _protocolStream.sendGoodbye();
    }
    finally
    {
      reset();
    }
  }

  /**
   * Stage 9 lets another beginTableDownload or endDownloadPhase follow. The synced table count was
   * zeroed in beginDownloadPhase, so it now counts downloaded tables.
   */
  public void endTableDownload(SyncTable table) throws IOException
  {
    checkState(8);
    _stage = 9;
    _downloadingTable = null;
    _data.setSyncedTableCount(_data.getSyncedTableCount() + 1);
  }

  /**
   * In direct mode the stream is told here that the next table's rows start.
   */
  public void endTableUpload(SyncTable table) throws IOException
  {
    checkState(3);
    _stage = 5;
    if (_directRowUpload)
      _protocolStream.startNextTableUpload();
    _data.setSyncedTableCount(_data.getSyncedTableCount() + 1);
  }

  public boolean endUploadPhase(int userState) throws IOException
  {
    return endUploadPhase(userState, false);
  }

  /**
   * The processingNoSchema form sends cached table data and returns true without reading replies.
   * The normal form reads replies and returns what processUpload set.
   */
  private boolean endUploadPhase(int userState, boolean processingNoSchema) throws IOException
  {
    checkState(1, 5);
    // A changed row with no new row after it is an unfinished pair, so the upload cannot end.
    if (_updatePending)
    {
      setErrorState();
      throw new SyncException("uploadChangedRow must be followed by uploadNewRow");
    }
    _stage = 6;
    _userState = userState;

    // For ping or download only there is nothing to upload, so the upload counts as succeeded
    if (_properties.isPingOnly() || _properties.isDownloadOnly())
      _uploadSucceeded = true;
    else
      _uploadSucceeded = false;

    if (! (_properties.isDownloadOnly() || _properties.isPingOnly()))
    {
      // When called from processNoSchema, send the cached table data
      // instead of the rows uploaded so far
      if(processingNoSchema)
        _protocolStream.sendCachedTableData(); 
      // if we are doing the direct row upload it's a little different
      else if (_directRowUpload)
        _protocolStream.endSendRowpack();
      else
      {
        _protocolStream.sendRowpack(_rowpack);
        _rowpack = null;
      }

      // Set before the end transaction is sent, so a failure during that send already counts as a
      // possibly completed upload.
      _uploadMayHaveCompleted = true;
      _protocolStream.sendEndTransaction(0, _schema.getEndCookie());
    }
    // Begin Client Actions
    _protocolStream.sendStartActions();
    // Ping-only sends an empty action block. Otherwise apply-upload is requested unless
    // download-only, and generate-download unless upload-only.
    if (!_properties.isPingOnly())
    {
      if (!_properties.isDownloadOnly())
        _protocolStream.sendDoApplyUpload();
      if (!_properties.isUploadOnly())
        _protocolStream.sendDoGenerateDownload(_properties.getAcknowledgeDownload());
    }

    _protocolStream.sendEndActions();
    _protocolStream.sendFlush();

    _need_goodbye = true;
    // Progress reported while the replies are read uses the client's upload-ack state.
    _userState = _syncClient.getUploadAckState();

    // next step is processing responses, unless we are processing a no schema
    if (!processingNoSchema)
    {
      // The replies call back into the process methods, which can set _uploadSucceeded and run the
      // whole download through processDownload before this returns.
      _protocolStream.getResponses(this);
      return _uploadSucceeded;
    }
    else
      return true;
  }

  /**
   * Needs stage 10. Only when acknowledgement is enabled is the ack sent and stage 11 reached;
   * otherwise just the progress state becomes otherState.
   */
  public void acknowledgeDownload(int state, int otherState) throws IOException
  {
    checkState(10);
    if (_properties.getAcknowledgeDownload())
    {
      _userState = state;
      _protocolStream.sendAckDownload();
      _stage = 11;
    }
    else
      _userState = otherState;
  }


  /**
   * Same as acknowledgeDownload, but sends a negative acknowledgement carrying the download id.
   */
  public void acknowledgeDownloadFailed(long downloadId, int state, int otherState) throws IOException
  {
    checkState(10);
    if (_properties.getAcknowledgeDownload())
    {
      _userState = state;
      _protocolStream.sendNackDownload(downloadId);
      _stage = 11;
    }
    else
      _userState = otherState;
  }

  public void callSyncProgress(int userState) throws SyncClientException
  {
    _userState = userState;
    callSyncProgress();
  }

  private void callSyncProgress() throws SyncClientException
  {
    // A failed session makes no more syncProgress calls, which also keeps the byte listener silent
    // after an error.
    if (_stage == 12)
      return;
    
    // If _properties syncProgress returns true, someone canceled sync so call
    // cancel sync
    if (_properties.syncProgress(_userState))
    {
      // The error stage is set only when cancelSync throws; a normal return leaves the stage as it
      // was.
      boolean syncError = true;
      try
      {
        _syncClient.cancelSync(_userState);
        syncError = false;
      }
      finally
      {
        if(syncError)
          setErrorState();
      }
    }
  }

  public long getLastDownload()
  {
    return _lastDownload;
  }

  public int getMaxRowSize()
  {
    return _maxRowSize;
  }

  public ISyncInfo getProperties()
  {
    return _properties;
  }

  public SyncSchema getSchema()
  {
    return _schema;
  }

  public int getStage()
  {
    return _stage;
  }

  public boolean getUploadCompleted()
  {
    return _uploadMayHaveCompleted;
  }

  /**
   * Closes the connection on every call, including the one in the constructor.
   */
  private void reset() throws IOException
  {
    if (_protocolStream != null)
      _protocolStream.closeConnection();
    _downloadingTable = null;
    _stage = 0;
  }

  public void setLastDownload(long lastDownload)
  {
    _lastDownload = lastDownload;
  }

  public void setMaxRowSize(int maxRowSize)
  {
    _maxRowSize = maxRowSize;
  }

  /**
   * Opens a changed/new pair. The row is not counted until uploadNewRow, so each pair adds one
   * sent row.
   */
  public void uploadChangedRow(SyncRow row) throws IOException
  {
    checkState(3);
    _updatePending = true;
    _rowpack.append(3, row);
  }
  
  public void uploadChangedRow(IRowReader rowReader) throws IOException
  {
    checkState(3);
    _updatePending = true;
    _protocolStream.continueUpload(3, rowReader);
  }

  /**
   * Deletes are refused while a changed row waits for its new row.
   */
  public void uploadDeletedRow(SyncRow row) throws IOException
  {
    checkState(3);
    if (_updatePending)
    {
      setErrorState();
      throw new SyncException("uploadChangedRow must be followed by uploadNewRow");
    }
    _rowpack.append(2, row);
    _data.addToSentRowCount(1);
  }
  
  public void uploadDeletedRow(IRowReader rowReader) throws IOException
  {
    checkState(3);
    if (_updatePending)
    {
      setErrorState();
      throw new SyncException("uploadChangedRow must be followed by uploadNewRow");
    }
    _protocolStream.continueUpload(2, rowReader);
    _data.addToSentRowCount(1);
  }

  /**
   * Closes any pending pair and counts one sent row.
   */
  public void uploadNewRow(SyncRow row) throws IOException
  {
    checkState(3);
    _updatePending = false;
    _rowpack.append(1, row);
    _data.addToSentRowCount(1);
  }
  
  public void uploadNewRow(IRowReader rowReader) throws IOException
  {
    checkState(3);
    _updatePending = false;
    _protocolStream.continueUpload(1, rowReader);
    _data.addToSentRowCount(1);
  }

  /**
   * Called by the stream as the byte listener. Each report also runs callSyncProgress, so a cancel
   * can take effect during a transfer.
   */
  public void incrementRecvedCount(int size) throws IOException
  {
    _data.setReceivedByteCount(_data.getReceivedByteCount() + size);
    callSyncProgress();
  }

  public void incrementSentCount(int size) throws IOException
  {
    _data.setSentByteCount(_data.getSentByteCount() + size);
    callSyncProgress();
  }
  
  private void setErrorState()
  {
    // Stage 14 is left unchanged; any other stage becomes 12.
    if (_stage != 14)
      _stage = 12;
  }

  /* 
   * Implementation of ProtocolResponseHandler protocol response callbacks  
   */

  public void processAuth(long sequence, int type, int userData) throws IOException
  {
 
    processAuth2(sequence, type, userData, "");
  }

  /**
   * Auth type values 1 through 5 are forwarded to doAuth with userData, and any other type has no
   * effect.
   */
  public void processAuth2(long sequence, int type, int userData, String str) throws IOException
  {
    // for AuthF reasons 1 - 5, call ISyncClient.doAuth; other reasons are ignored
    switch (type)
    {
      case 1:
          _syncClient.doAuth(1, userData);
          break;
      case 2:
          _syncClient.doAuth(2, userData);
          break;
      case 3:
          _syncClient.doAuth(3, userData);
          break;
      case 4:
          _syncClient.doAuth(4, userData);
          break;
      case 5:
          _syncClient.doAuth(5, userData);
          break;
      default:
          break;
    }
  }

  public void processUpload(long sequence, ProtocolStream.UploadResponseData upData) throws IOException
  {
      // A null upData marks the upload as failed, yet doUploadOK is still called. Ignored rows
      // raise warning 1.
      if (upData != null && upData.getRowsIgnored())
        _syncClient.doWarning(1);
      _uploadSucceeded = (upData != null);
      _protocolStream.resetUploadResponse();
      _syncClient.doUploadOK();
  }

  /**
   * Filled in by processDownload and read by beginDownloadPhase through getRowpackResponse.
   */
  ProtocolResponse _downloadResp;
  public void processDownload(long sequence, ProtocolResponse resp) throws IOException
  {
    // Must be stored before beginDownloadPhase, which passes it to getRowpackReader.
    _downloadResp = resp;
    beginDownloadPhase();
    if (!_properties.isUploadOnly() && !_properties.isPingOnly())
       _syncClient.doDownloadTables();
    endDownloadPhase();
  }

  ProtocolResponse getRowpackResponse()
  {
    return _downloadResp;
  }


  public void processSubMismatch(long sequence, long[] consmap) throws IOException
  {
    // Reported as doError code 1; the stage is not changed.
    _syncClient.doError(1, 0, null, null);
  }

  /**
   * Guards against a second no-schema reply arriving during the nested getResponses call below.
   */
  private boolean _processingNoSchema = false;
  // the server has no schema: resend the tables and end the upload again
  public void processNoSchema(long sequence) throws IOException
  {
    if (!_processingNoSchema)
    {
      _processingNoSchema = true;
      _protocolStream.getResponses(this);
      callSyncProgress(_syncClient.getSendingSchemaState()); 
      
      // Stage 4 lets the second endUploadPhase pass its 1-to-5 check after the first one has left
      // stage 6.
      _stage = 4;
    
      if (!_properties.isPingOnly())
      {
        _protocolStream.sendTables(_schema, false, _properties.getSendColumnNames());
        _protocolStream.sendRowPackFormat(0xFFFF);
      }
      if (!(_properties.isDownloadOnly() || _properties.isPingOnly()))
        _protocolStream.sendStartTransaction();
      // The tables are resent without column flag true and the cached table data goes out in place
      // of the uploaded rows.
      endUploadPhase(_userState, true);
      _processingNoSchema = false;
    }
  }
  /****************************************************************************
  ***                             Data Members                              ***
  ****************************************************************************/

  // ISyncClient send upload messages from
  private ISyncClient _syncClient;

  // Manages connection and request/response cycle with server.
  private ProtocolStream _protocolStream;

  private SyncTable _downloadingTable; // table currently being downloaded

  /**
   * Set from the row reader in beginDownloadPhase or by setLastDownload.
   */
  private long _lastDownload;
  // Will be 0 if never downloaded.

  private ISyncInfo _properties;
  // protocol settings for current session (version, user name, timeout, etc)

  private ISyncProgressData _data;

  private SyncSchema _schema;
  // The schema for this session

  private int _stage;
  // int to keep track of place within sync

  private boolean _updatePending;
  // is a changed row waiting for a new row
  private boolean _uploadMayHaveCompleted;
  // true if sending end transaction

  private boolean _uploadSucceeded;

  private int _userState;
  // value to pass to sync progress to report status

  private int _maxRowSize;
  

  /**
   * Set by endUploadPhase after the flush and read by endSync to decide whether to send a goodbye.
   */
  private boolean _need_goodbye = false;

  
  // _directRowUpload determines whether row upload is done directly to stream (true) or
  // cached to rowpack and then sent as a rowpack (false).  It is set by the 
  // constructor.
  private boolean _directRowUpload;
  
  // only used if not uploading rows directly via ProtocolStream.  Holds the database
  // table data to be uploaded 
  private RowpackData _rowpack;

  // only used if downloading rows.  Holds the downloaded database table data 
  private RowpackReader _rowReader;






  // fail point value, only stored and returned here
  private int _failPoint = 0;


}
