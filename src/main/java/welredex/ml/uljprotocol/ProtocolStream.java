/*
 * Writes protocol commands to an ISyncStream and reads the replies back, matching each reply to
 * the command that caused it. Each send serializes a command under the stream's write lock and
 * records a (handle, id) pair, either in _cmdq, whose replies are read in send order by
 * getResponses/getResponse, or in _any_order_list, whose replies are matched by handle in
 * processAnyOrder. processResponse routes each reply by the sent command's id to a helper that
 * reads the body and passes fields to an optional ProtocolResponseHandler. A liveness timer from
 * startLiveness runs tasks built by LivenessTaskFactory with this stream and the calling thread.
 * An IOException they store through sendException is rethrown once by checkSentException, which
 * most methods call first, and afterwards the stream counts as failed.
 */
package welredex.ml.uljprotocol;

import welredex.ml.uljsyncstrm.BytesSentRecvedAbstractObserver;
import welredex.ml.uljsyncstrm.IBytesSentRecvedListener;
import welredex.ml.uljsyncstrm.ISyncStream;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;

/**
 * Registers itself as a byte-count listener on the stream and passes counts on to its own
 * observers through incrementSentCount and incrementRecvedCount.
 */
public class ProtocolStream extends BytesSentRecvedAbstractObserver implements IBytesSentRecvedListener{
	/**
	 * Bits ORed into the per-column flag byte in sendTables; 16, 64 and 128 do not overlap, so a
	 * nullable string primary key gives 128|64|16 = 208.
	 */
	private static final int RP_CD_STRING_USES_CHAR_SEMANTICS = 16;
	private static final int RP_CD_NULLABLE = 128;
	private static final int RP_CD_PRIMARY = 64;

	/**
	 * In seconds. sendSetTimeout() sends this value and uses it as the cap on the local liveness
	 * period.
	 */
	public static final int DEFAULT_LIVENESS = 100;

	/**
	 * Holds the fields decoded by readUploadResponse, in wire order, for getUploadResponse.
	 */
	public static class UploadResponseData {
		UploadResponseData(byte flags, long date, long second, int[] gen_nums) {
			_flags = flags;
			_upload_timestamp_date = date;
			_upload_timestamp_second = second;
			_generation_numbers = gen_nums;
		}
		/**
		 * Tests bit 0 only: flags 0x03 gives true, 0x02 gives false.
		 */
		public boolean getRowsIgnored() { return (_flags & 1) != 0; }

		public byte _flags;
		public long _upload_timestamp_date;
		public long _upload_timestamp_second;
		public int[] _generation_numbers;
	}
	
	/**
	 * Holds the unread part of the last monitor-info reply body. It starts empty, so the first
	 * getInfoBytes or getInfoByteAsInt call makes ensureBuffered poll the server.
	 */
	private ByteArrayInputStream _buffer = new ByteArrayInputStream(new byte[0]);
	protected ISyncStream _stream;
	/**
	 * Fetched from the stream on the first send or flush under the write lock, then reused.
	 */
	private OutputStream _ostream;

	/**
	 * Flat list of pending replies, two ints per command (handle, then id); every reader pops both
	 * together in that order.
	 */
	protected IntLinkedList _cmdq = new IntLinkedList();
	/**
	 * Same two-int layout as _cmdq, but processAnyOrder matches its replies by handle, not by
	 * position.
	 */
	protected IntLinkedList _any_order_list = new IntLinkedList();

	protected int _server_version;
	protected String _server_info;
	protected int _auth_status;
	protected int _auth_value;
	protected String _auth_info;
	protected byte[] _a_byte = new byte[1];
	protected UploadResponseData _uploadResp;
	protected long[] _mismatchedSubs;
		
	protected String _client_type_name;
	/**
	 * Non-null only between beginSendRowpack and endSendRowpack; continueUpload and
	 * startNextTableUpload depend on it.
	 */
	private RowpackCommand _uploadChunk;
	
	/**
	 * _livenessTimer and _livenessTask are replaced together by startLiveness and cleared together
	 * by stopLiveness.
	 */
	private LivenessTaskFactory _livenessTaskFactory;
	private Timer _livenessTimer;
	private LivenessTaskFactory.LivenessTask _livenessTask;
	
	/**
	 * Written by sendException and consumed by checkSentException, both under
	 * _sentExceptionMonitor.
	 */
	private IOException _sentException;
	private Object _sentExceptionMonitor = new Object();
	/**
	 * Set once checkSentException has thrown, and not cleared anywhere here. It makes isHealthy
	 * false and makes closeConnection skip its final flush.
	 */
	private boolean _livenessError = false;
	
	/**
	 * Milliseconds since the epoch; set at construction and after each completed flush.
	 */
	private long _lastTime = System.currentTimeMillis();
	
	boolean busy = false;
	Object busy_monitor = new Object();
	
	/**
	 * Also registers this object as the stream's byte-count listener, so the stream's counts reach
	 * this object's observers.
	 */
	public ProtocolStream(ISyncStream stream, LivenessTaskFactory fac, String type_name) {
		_stream = stream;
		_client_type_name = type_name;
		_livenessTaskFactory = fac;
		stream.registerBytesSentRecvedListener(this);
	}

	/**
	 * Leaves _stream unset, so setStream must be called before any send, flush or read, because
	 * all of them use _stream.
	 */
	public ProtocolStream(String type_name) {
		_client_type_name = type_name;
	}

	/**
	 * Needs a task created by startLiveness that stopLiveness or closeConnection has not yet
	 * cleared.
	 */
	public void abort() {
		_livenessTask.abort();
	}
	
	/**
	 * Does the same wiring as the three-argument constructor, for an object built with only a type
	 * name.
	 */
	public void setStream(ISyncStream stream, LivenessTaskFactory fac) {
		_stream = stream;
		stream.registerBytesSentRecvedListener(this);
		_livenessTaskFactory = fac;
	}
	
	public String getClientTypeName() { return _client_type_name; }

	/**
	 * Rethrows any pending liveness error first. It then flushes under the write lock so the flush
	 * cannot interleave with a command being written, and stamps _lastTime afterwards.
	 */
	public void flush() throws IOException {
		checkSentException();
		synchronized(_stream.writeLock()) {
			if(_ostream == null) {
				_ostream = _stream.getOutputStream();
			}
			_ostream.flush();
			updateLastTime();
		}
	}
	
	public void incrementSentCount(int count) throws IOException {
		this.notifyBytesSentListeners(count);
	}
	
	public void incrementRecvedCount(int count) throws IOException {
		this.notifyBytesRecvedListeners(count);
	}

	/**
	 * Fails with the pending liveness error, if there is one, before handing out new row data.
	 */
	public RowpackData createRowpack() throws IOException {
		checkSentException();
		return new RowpackData();
	}
		
	public void sendCommand(ProtocolCommand pc) throws IOException {
		sendCommand(pc, _cmdq);
	}
	
	/**
	 * The command is framed by ChunkedOutputStream using its total size and handle. The pair is
	 * queued inside the same lock as the write, so queue order matches the order on the wire even
	 * with several sending threads. With a null cmdq the command is sent but no reply is expected
	 * for it.
	 */
	public void sendCommand(ProtocolCommand pc, IntLinkedList cmdq) throws IOException {
		checkSentException();
		synchronized(_stream.writeLock()) {
			if(_ostream == null) {
				_ostream = _stream.getOutputStream();
			}
			pc.serialize(new ChunkedOutputStream(_ostream, pc.getTotalSize(), pc.getHandle()));
			if(cmdq != null) {
				// The handle is narrowed to int to fit the int list.
				cmdq.add((int)pc.getHandle());
				cmdq.add(pc.getId());
			}
		}
	}

	/**
	 * Writes the command straight to the raw output without ChunkedOutputStream framing;
	 * add_to_list decides whether a reply is expected on _cmdq.
	 */
	void sendCommandSimple(ProtocolCommand pc, boolean add_to_list) throws IOException {
		checkSentException();
		synchronized(_stream.writeLock()) {
			if(_ostream == null) {
				_ostream = _stream.getOutputStream();
			}
			pc.serialize(_ostream);
			if(add_to_list) {
				_cmdq.add((int)pc.getHandle());
				_cmdq.add(pc.getId());
			}
		}
	}
	
	/**
	 * The reply is later matched by handle in processAnyOrder, so it may arrive between FIFO
	 * replies without disturbing _cmdq.
	 */
	public void sendAnyOrderCommand(ProtocolCommand pc) throws IOException {
		sendCommand(pc, _any_order_list);
	}
	
	public void sendHello() throws IOException {
		this.sendHello(false);
	}
	
	/**
	 * Sends 34 as max_protocol and "UTF8" as the encoding.
	 */
	public void sendHello(boolean send_modified_beginscan) throws IOException {
		this.sendHello(34, "UTF8", send_modified_beginscan);
	}

	/**
	 * Body: uint16 max_protocol, encoding, client type name, one flag byte. info starts at 0x01,
	 * and send_modified_beginscan raises it to 0x11.
	 */
	public void sendHello(int max_protocol, String enc, boolean send_modified_beginscan) throws IOException {
		ProtocolCommand pc = new ProtocolCommand(1);
		pc.appendUInt16(max_protocol);
		pc.appendVerySmallString(enc);
		pc.appendVerySmallString(_client_type_name);
		int info = 1;
		if(send_modified_beginscan)
			info |= 0x10;
		pc.appendFlags8((short)(info & 0xFF));
		sendCommand(pc);		
	}
	
	/**
	 * Flushes at once so the goodbye actually leaves the buffer before any reply is waited for.
	 */
	public void sendGoodbye() throws IOException {
		checkSentException();
		sendCommand(new ProtocolCommand(24));
		flush();
	}
	
	public void sendServerAuth(byte[] auth) throws IOException {
		checkSentException();
		ProtocolCommand pc = new ProtocolCommand(45);
		pc.appendSmallBinary(auth);
		sendCommand(pc);		
	}
	
	/**
	 * The wire order is username, client_token, client_id, then password, which differs from the
	 * parameter order.
	 */
	public void sendUserInfo(
		String username, String password, String client_token, String client_id
	) throws IOException {
		checkSentException();
		ProtocolCommand pc = new ProtocolCommand(34);
		pc.appendSmallString(username);
		pc.appendSmallString(client_token);
		pc.appendSmallString(client_id);
		pc.appendPassword(password);
		sendCommand(pc);
	}
	
	/**
	 * Writes one password-encoded entry per element with no count in front; an empty array sends
	 * the command with no body.
	 */
	public void sendSetAuthParms(String[] auth_parms) throws IOException {
		checkSentException();
		ProtocolCommand pc = new ProtocolCommand(38);
		for(int i=0; i<auth_parms.length; i++) {
			pc.appendPassword(auth_parms[i]);
		}
		sendCommand(pc);
	}
	
	public void sendChangePass(String newpass) throws IOException {
		checkSentException();
		ProtocolCommand pc = new ProtocolCommand(7);
		pc.appendPassword(newpass);
		sendCommand(pc);
	}
	
	public void sendStartActions() throws IOException {
		checkSentException();
		sendCommand(new ProtocolCommand(27));
	}
	
	public void sendEndActions() throws IOException {
		checkSentException();
		sendCommand(new ProtocolCommand(28));
	}
	
	/**
	 * Used only by ensureBuffered; its reply fills _buffer through getMonitorInfoResponse.
	 */
	private void sendMonitorPoll() throws IOException {
		checkSentException();
		sendCommand(new ProtocolCommand(36));
	}
	
	public void sendCheckSubOffsets() throws IOException {
		checkSentException();
		sendCommand(new ProtocolCommand(14));
	}
		
	public void sendSetTimeout() throws IOException {
		checkSentException();
		this.sendSetTimeout(DEFAULT_LIVENESS);
	}
	
	/**
	 * The local timer starts before the command is written. The period is min(seconds, 100) * 1000
	 * ms: 30 gives 30000 ms with a check every 15000 ms, and 300 is capped to 100000 ms. If the
	 * reply later arrives with no handler claiming it, getTimeoutResponse restarts the timer with
	 * the server's value.
	 */
	public void sendSetTimeout(int seconds) throws IOException {
		checkSentException();
		ProtocolCommand pc = new ProtocolCommand(25);
		pc.appendUInt16(seconds);
		this.startLiveness(Math.min(seconds, DEFAULT_LIVENESS)*1000);
		sendCommand(pc);
	}

	/**
	 * The count written covers only the sync publications. When getCheckStartCookies is true, the
	 * check publications are appended after them without their own count.
	 */
	public void sendSubscriptions(SyncSchema schema) throws IOException {
		checkSentException();
		ProtocolCommand pc = new ProtocolCommand(2);
		SyncPublication curr = null;
		int sync_pub_count = schema.getSyncPubCount();
		pc.appendUInt16(sync_pub_count);
		for (int i = 0; i < sync_pub_count; i++) {
			// Each call is passed the previous publication, starting from null, to walk the
			// publications in schema order.
			curr = schema.getSyncPub(curr);
			// Written as log_id + 1, so log_id 0 goes out as 1.
			pc.appendUInt32(curr.log_id + 1);
			pc.appendSmallString(curr.name);
		}
		if (schema.getCheckStartCookies()) {
			curr = null;
			int check_pub_count = schema.getCheckPubCount();
			for (int i = 0; i < check_pub_count; i++) {
				curr = schema.getCheckPub(curr);
				pc.appendUInt32(curr.log_id + 1);
				pc.appendSmallString(curr.name);
			}
		}
		sendCommand(pc);
	}

	/**
	 * Writes a subs progress command to the stream
	 */
	public void sendSubsProgress(SyncSchema schema) throws IOException {
		checkSentException();
		// header
		ProtocolCommand pc = new ProtocolCommand(3);
		// Fixed flag byte 0x1. The entries follow with no count, in the same publication order as
		// sendSubscriptions.
		pc.appendFlags8((short)0x1);
		// progress
		SyncPublication curr = null;
		int sync_pub_count = schema.getSyncPubCount();
		for(int i = 0; i < sync_pub_count; i++) {
			curr = schema.getSyncPub(curr);
			// High half 0, low half last_sync_confirmed.
			pc.appendUInt64(0L, curr.last_sync_confirmed);
		}
		if(schema.getCheckStartCookies()) {
			curr = null;
			int check_pub_count = schema.getCheckPubCount();
			for(int i = 0; i < check_pub_count; i++) {
				curr = schema.getCheckPub(curr);
				pc.appendUInt64(0L, curr.last_sync_confirmed);
			}
		}
		sendCommand(pc);
	}

	/**
	 * Writes an explicit subscriptions LDT command to the stream
	 */
	public void sendExplicitSubLDT(SyncSchema schema) throws IOException {
		checkSentException();
		// header
		ProtocolCommand pc = new ProtocolCommand(13);
		// download timestamps
		SyncPublication curr = null;
		int sync_pub_count = schema.getSyncPubCount();
		for(int i = 0; i < sync_pub_count; i++) {
			curr = schema.getSyncPub(curr);
			// Splits the 64-bit timestamp: the unsigned shift gives the high word and the mask the
			// low word, so 0x0000000500000007 is written as 5 then 7.
			pc.appendUInt32(curr.download_timestamp >>> 32);
			pc.appendUInt32(curr.download_timestamp & 0x00000000FFFFFFFFL);
 		}
		if(schema.getCheckStartCookies()) {
			curr = null;
			int check_pub_count = schema.getCheckPubCount();
			for (int i = 0; i < check_pub_count; i++) {
				curr = schema.getCheckPub(curr);
				pc.appendUInt32(curr.download_timestamp >>> 32);
				pc.appendUInt32(curr.download_timestamp & 0x00000000FFFFFFFFL);
			}
		}
		// fire command
		sendCommand(pc);
	}

	/**
	 * schema_digest picks the hashed command 48 instead of 15, and processResponse routes both
	 * replies to OK/error/no-schema handling. Per table it writes the name, a membership bitset, a
	 * column count and then the per-column fields; no table count is written.
	 */
	public void sendTables(SyncSchema schema, boolean schema_digest, boolean send_column_names) throws IOException {
		checkSentException();

		ProtocolCommand pc;

		if (schema_digest)
		{
			pc = new ProtocolHashedCommand(48);
		}
		else
		{
			pc = new ProtocolCommand(15);
		}
		// table count
		int tbl_count = schema.getTableCount();
		// subscription bitmask
		int pub_mask = schema.getPubMask();
		// now process tables
		for(int i = 0; i < tbl_count; i++) {
			// table
			SyncTable tbl = schema.getTable(i);
			// tname
			pc.appendSmallString(tbl.getName());		
			// subscription mask
			int tmask = tbl.getPublicationMembership();
			// Compacts the table's membership into positions counted only over bits set in
			// pub_mask. With pub_mask 0b1010 and tmask 0b1000, bit 1 maps to position 0 (clear)
			// and bit 3 maps to position 1 (set). The bitset is sized by the sync publication
			// count, so pub_mask must not have more set bits than that.
			int timask = 0;
			ProtocolBitset pbs = new ProtocolBitset(schema.getSyncPubCount(), false);
			for(int j = 0; j < 32; j++) {
				if((pub_mask&(0x1<<j)) != 0) {
					if((tmask&(0x1<<j)) != 0) {
						pbs.setBit(timask);
					}
					timask++;
				}
			}
			pc.appendBitSet(pbs);
			// column count
			int col_count = tbl.getColumnCount();
			pc.appendUInt16(col_count);
			for(int j = 0; j < col_count; j++) {
				int col_type_b4;
				
				// column
				SyncColumn col = tbl.getColumn(j);
				// type of column
				SyncType type = col.getType();
				byte domain = type.getDomain();
				byte tb4 = 0;
				
				if(col.isNullable())
				{
					tb4 |= RP_CD_NULLABLE;
				}
				if(col.isPrimaryKey())
				{
					tb4 |= RP_CD_PRIMARY;
				}
				if(type.isString()){
					tb4 |= RP_CD_STRING_USES_CHAR_SEMANTICS;
				}
				col_type_b4 = tb4;
				
				if(send_column_names) {
					pc.appendSmallString(col.getName());
				} else {
					// Without names, a 16-bit zero is written where the name would go, so the
					// following fields keep their places.
					pc.appendUInt16(0);
				}

				pc.appendFlags8((short)domain);
				pc.appendFlags8((short)col_type_b4);
				pc.appendUInt16(type.getSize());
			}
		}
		sendCommand(pc);
	}

	public void sendRowPackFormat(int format) throws IOException {
		checkSentException();
		ProtocolCommand pc = new ProtocolCommand(18);
		// Fixed flag byte 0x02, followed by the format number.
		pc.appendFlags8((short)0x02);
		pc.appendUInt16(format);
		sendCommand(pc);
	}
	
	public void sendStartTransaction() throws IOException {
		checkSentException();
		sendCommand(new ProtocolCommand(16));
	}

	/**
	 * Takes the timestamp as two halves; the long overload below writes it as a single 64-bit
	 * value.
	 */
	public void sendEndTransaction(int high, int low) throws IOException {
		checkSentException();
		ProtocolCommand pc = new ProtocolCommand(17);
		pc.appendUInt64(high, low);
		sendCommand(pc);
	}

	public void sendEndTransaction(long timestamp) throws IOException {
		checkSentException();
		ProtocolCommand pc = new ProtocolCommand(17);
		pc.appendUInt64(timestamp);
		sendCommand(pc);
	}
		
	public void sendDoApplyUpload() throws IOException {
		checkSentException();
		sendCommand(new ProtocolCommand(20));
	}

	public void sendDoGenerateDownload(boolean is_initial_sync) throws IOException {
		checkSentException();
		ProtocolCommand pc = new ProtocolCommand(21);
		// The single flag byte is 0x01 for an initial sync and 0x00 otherwise.
		pc.appendFlags8((short)(is_initial_sync ? 0x01 : 0x00));
		sendCommand(pc);
	}
	
	public void sendAckDownload() throws IOException {
		checkSentException();
		sendCommand(new ProtocolCommand(22));
	}
	
	public void sendNackDownload(long timestamp) throws IOException {
		checkSentException();
		ProtocolCommand pc = new ProtocolCommand(23);
		pc.appendUInt32(timestamp);
		sendCommand(pc);
	}
	
	public void sendRowpack(RowpackData rp) throws IOException {
		checkSentException();
		sendCommand(new RowpackTableDataCommand(rp));
	}
	
	/**
	 * Starts a chunked upload bound to this stream: call continueUpload for rows,
	 * startNextTableUpload between tables, and endSendRowpack to finish and clear the chunk.
	 */
	public void beginSendRowpack() throws IOException {
		_uploadChunk = new RowpackCommand(this);
	}

	public void continueUpload(int numrows, IRowReader reader) throws IOException {
		_uploadChunk.write(numrows, reader);
	}
	
	public void startNextTableUpload() throws IOException {
		_uploadChunk.endTable();
	}
	
	public void endSendRowpack() throws IOException {
		_uploadChunk.fini();
		_uploadChunk = null;
	}
	
	/**
	 * Goes through the any-order list, so a reply arriving between FIFO replies is matched by
	 * handle. Its id 30001 is the only one processAnyOrderResponse handles.
	 */
	public void sendNoOp() throws IOException {
		checkSentException();
		sendAnyOrderCommand(new ProtocolCommand(30001));
	}

	public void sendCachedTableData() throws IOException {
		checkSentException();
		sendCommand(new ProtocolCommand(49));
	}
	
	/**
	 * Queues the flush command and pushes all buffered bytes to the server.
	 */
	public void sendFlush() throws IOException {
		checkSentException();
		sendCommand(new ProtocolCommand(12));
		flush();
	}
	
	/**
	 * Each get*Response helper reads its fields in wire order before checking the handler, so the
	 * body is consumed whether or not a handler claims it. An OK reply has no body to read.
	 */
	protected void getOKResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		// no data for ok response
		if (real_handler != null && real_handler.processesOK())
				real_handler.processOK(handler.getHandle());
	}
	
	protected void getNoSchemaResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		if (real_handler != null && real_handler.processesNoSchema())
				real_handler.processNoSchema(handler.getHandle());
	}

	/**
	 * Keeps the version and info in fields even when no handler takes them.
	 */
	protected void getServInfoResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		_server_version = handler.readUInt16();
		_server_info = handler.readVerySmallString();

		if (real_handler != null && real_handler.processesServInfo())
			real_handler.processServInfo(handler.getHandle(), _server_version, _server_info);
	}
	
	protected void getAuthResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		_auth_status =  handler.readUInt16();
		_auth_value = handler.readUInt16();
		
		if (real_handler != null && real_handler.processesAuth())
				real_handler.processAuth(handler.getHandle(), _auth_status, _auth_value);
	}
	
	/**
	 * Reads a 32-bit value and a string on top of the status. It is gated by processesAuth, the
	 * same check as the 16-bit form.
	 */
	protected void getAuth2Response(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		_auth_status =  handler.readUInt16();
		_auth_value = handler.readInt32();
		_auth_info = handler.readString();
		
		if (real_handler != null && real_handler.processesAuth())
				real_handler.processAuth2(handler.getHandle(), _auth_status, _auth_value, _auth_info);
	}
	
	/**
	 * Replaces _buffer with the new body and drops any unread bytes left from the previous one.
	 */
	protected void getMonitorInfoResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		byte[] monitor_data = handler.getBody();		
		_buffer = new ByteArrayInputStream(monitor_data);
	
		if (real_handler != null && real_handler.processesMonitorInfo())
			real_handler.processMonitorInfo(handler.getHandle(), monitor_data);
	}
	
	/**
	 * The only reply kind here that throws when no handler claims it; the other helpers simply
	 * drop unclaimed replies.
	 */
	protected void getErrorResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		int errcode = handler.readInt32();
		String errdesc = handler.readSmallString();

		if (real_handler != null && real_handler.processesError())
			real_handler.processError(handler.getHandle(), errcode, errdesc);
		else
			throw new ServerErrorException(errcode, errdesc);
	}

	protected void getBadStateResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		int state = handler.readUInt16();

		if (real_handler != null && real_handler.processesBadState())
			real_handler.processBadState(handler.getHandle(), state);
	}

	protected void getSubMismatchResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		// Counts 8-byte values, so a 24-byte body gives 3 entries.
		int size = handler.getBodyLength()/8;
		_mismatchedSubs = new long[size];
		for(int i = 0; i < size; i++) {
			_mismatchedSubs[i] = handler.readUInt64();
		}
		if(real_handler != null && real_handler.processesSubMismatch())
			real_handler.processSubMismatch(handler.getHandle(), _mismatchedSubs);
	}
	
	protected void getTimeoutResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		int timeout_value = handler.readUInt16();
		if (real_handler != null && real_handler.processesTimeout())
			real_handler.processTimeout(handler.getHandle(), timeout_value);
		else {
			// Start a timer thread that will periodically check if the client is still alive
			startLiveness(timeout_value * 1000);
		}
	}
	
	/**
	 * Takes milliseconds. It cancels any earlier timer so only one runs, then schedules the task
	 * first after half the period and again every half period, so 100000 gives runs every 50000
	 * ms. A value below 2 gives a period of 0, which Timer.schedule rejects with
	 * IllegalArgumentException.
	 */
	protected void startLiveness(int timeout_value) {
		stopLiveness();

		_livenessTimer = new Timer();
		_livenessTask = _livenessTaskFactory.createLivenessTask(timeout_value, this, Thread.currentThread());
		_livenessTimer.schedule(_livenessTask, timeout_value/2, timeout_value/2);
	}

	/**
	 * Timer.cancel stops future runs; the task itself is dropped without calling abort on it.
	 */
	private void stopLiveness() {
		// Cancel any existing liveness timer
		if(_livenessTimer != null) {
			_livenessTimer.cancel();
			_livenessTimer = null;
			_livenessTask = null;
		}
	}
	
	/**
	 * Reads a flag byte, two uint32 timestamp parts, a uint16 count, then that many int32
	 * generation numbers. The result is kept in _uploadResp even when no handler processes it.
	 */
	protected void readUploadResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		byte flags = handler.readByte();
		long date = handler.readUInt32();
		long second = handler.readUInt32();
		int num_table_entries = handler.readUInt16();
		int[] gen_nums = new int[num_table_entries];
		for(int i = 0; i < num_table_entries; i++) {
			gen_nums[i] = handler.readInt32();
		}
		_uploadResp = new UploadResponseData(flags, date, second, gen_nums);
		if(real_handler != null && real_handler.processesUpload())
			real_handler.processUpload(handler.getHandle(), _uploadResp);
	}
	
	protected void getRowpackDownloadResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		// Download rows are passed on only when the handler reports processesDownload. Otherwise
		// the body is consumed so the stream stays aligned for the next reply.
		if(real_handler != null && real_handler.processesDownload()) {
			real_handler.processDownload(handler.getHandle(), handler);
		} else {
			handler.consumeBody();
		}
	}
	
	/// begin processResponse helpers
	private void processHelloResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		switch (handler.getId()) {
			case 1:
				getErrorResponse(handler, real_handler);
				break;
			case 4:
				getServInfoResponse(handler, real_handler);
				break;
		}
	}

	private void processGoodbyeResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		processOKorErrorResponse(handler, real_handler);
	}
	/**
	 * Handles reply id 2 (OK) and 1 (error); any other id falls through without reading the body.
	 * processResponse also uses it for unlisted commands.
	 */
	private void processOKorErrorResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		switch (handler.getId()) {
			case 2:
				getOKResponse(handler, real_handler);
				break;
			case 1:
				getErrorResponse(handler, real_handler);
				break;
		}
	}
	
	private void processOKErrorOrNoSchemaResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		switch (handler.getId()) {
			case 2:
				getOKResponse(handler, real_handler);
				break;
			case 26:
				getNoSchemaResponse(handler, real_handler);
				break;
			case 1:
				getErrorResponse(handler, real_handler);
				break;
		}
	}
	
	private void processOKOrErrorOrBadStateResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		switch (handler.getId()) {
			case 2:
				getOKResponse(handler, real_handler);
				break;
			case 7:
				getBadStateResponse(handler, real_handler);
				break;
			case 1:
				getErrorResponse(handler, real_handler);
				break;
		}
	}

	private void processUserInfoResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		processOKorErrorResponse(handler, real_handler);
	}
	
	private void processChangePassResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		processOKorErrorResponse(handler, real_handler);
	}
	
	/**
	 * Besides error and no-schema, this reply may carry auth (5), auth2 (32) or a subscription
	 * mismatch (8).
	 */
	private void processStartActionsResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		switch (handler.getId()) {
			case 5:
				getAuthResponse(handler, real_handler);
				break;
			case 1:
				getErrorResponse(handler, real_handler);
				break;
			case 8:
				getSubMismatchResponse(handler, real_handler);
				break;
			case 26:
				getNoSchemaResponse(handler, real_handler);
				break;
			case 32:
				getAuth2Response(handler, real_handler);
				break;
		}
	}
	
	private void processEndActionsResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		processOKErrorOrNoSchemaResponse(handler, real_handler);
	}
	
	private void processMonitorPollResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		switch (handler.getId()) {
			case 16:
				getMonitorInfoResponse(handler, real_handler);
				break;
			case 1:
				getErrorResponse(handler, real_handler);
				break;
		}
	}
	
	private void processFlushResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		processOKorErrorResponse(handler, real_handler);
	}
	
	/**
	 * Adds the auth (5) and mismatch (8) replies to OK and error handling.
	 */
	private void processCheckSubOffsets(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		switch (handler.getId()) {
		case 2:
			getOKResponse(handler, real_handler);
			break;
		case 5:
			getAuthResponse(handler, real_handler);
			break;
		case 1:
			getErrorResponse(handler, real_handler);
			break;
		case 8:
			getSubMismatchResponse(handler, real_handler);
			break;
		}
	}
	
	private void processSetTimeoutResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		switch (handler.getId()) {
			case 1:
				getErrorResponse(handler, real_handler);
				break;
			case 11:
				getTimeoutResponse(handler, real_handler);
				break;
		}
	}
	
	private void processSubsResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		switch (handler.getId()) {
			case 2:
				getOKResponse(handler, real_handler);
				break;
			case 1:
				getErrorResponse(handler, real_handler);
				break;
		}
	}
	
	private void processSubsProgressResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		processOKOrErrorOrBadStateResponse(handler, real_handler);
	}
	
	private void processExplicitSubsLDTResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		processOKOrErrorOrBadStateResponse(handler, real_handler);
	}
	
	private void processTablesResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		processOKErrorOrNoSchemaResponse(handler, real_handler);
	}

	private void processRowPackFormatResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		processOKErrorOrNoSchemaResponse(handler, real_handler);
	}

	private void processStartTransactionResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		processOKErrorOrNoSchemaResponse(handler, real_handler);
	}

	private void processEndTransactionResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		processOKErrorOrNoSchemaResponse(handler, real_handler);
	}
	
	/**
	 * Package-private, unlike its siblings, so other classes in the package can dispatch an upload
	 * reply directly.
	 */
	void processDoApplyUploadResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		switch(handler.getId()) {
			case 9:
				readUploadResponse(handler, real_handler);
				break;
			case 1:
				getErrorResponse(handler, real_handler);
				break;
			case 7:
				getBadStateResponse(handler, real_handler);
				break;	
			case 26:
				getNoSchemaResponse(handler, real_handler);
				break;
		}
	}
	
	/**
	 * Reply id 10 carries the download rows, which getRowpackDownloadResponse either passes on or
	 * skips.
	 */
	public void processDoGenerateDownloadResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		checkSentException();
		switch (handler.getId()) {
			case 1:
				getErrorResponse(handler, real_handler);
				break;
			case 7:
				getBadStateResponse(handler, real_handler);
				break;
			case 26:
				getNoSchemaResponse(handler, real_handler);
				break;	
			case 10:
				getRowpackDownloadResponse(handler, real_handler);
				break;
		}
	}
	
	private void processAckDownloadResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		checkSentException();
		processOKorErrorResponse(handler, real_handler);
	}

	private void processNackDownloadResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		checkSentException();
		processOKorErrorResponse(handler, real_handler);
	}

	private void processSetAuthParmsResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		checkSentException();
		processOKorErrorResponse(handler, real_handler);
	}
	
	private void processSchemaDigestResponse(ProtocolResponse handler, ProtocolResponseHandler real_handler) throws IOException {
		checkSentException();
		processOKErrorOrNoSchemaResponse(handler, real_handler);
	}
	
	/**
	 * Passes no handler, so an error reply to a no-op throws ServerErrorException.
	 */
	private void processNoOpResponse(ProtocolResponse handler) throws IOException {
		checkSentException();
		processOKorErrorResponse(handler, null);
	}
	/// end processResponse helpers
	
	void processAnyOrder(ProtocolResponse handler) throws IOException {
		checkSentException();
		int iRealHandle = (int) handler.getHandle();
		int iResponse = -1;
		int iFirst = -1;
		synchronized(this.writeLock()) {
			// Rotate the pending list until the matching handle is found or a full cycle is done
			while(true) {
				int h = _any_order_list.removeFirst();
				iResponse = _any_order_list.removeFirst();
				if(h == iRealHandle) {
					break;
				} else {
					_any_order_list.add(h);
					_any_order_list.add(iResponse);
					if(iFirst == -1) {
						iFirst = h;
					} else if(h == iFirst) {
						break;
					}
				}
			}
		}
		this.processAnyOrderResponse(iRealHandle, iResponse, handler);
	}

	/**
	 * Only the no-op id 30001 is handled here; other ids are ignored unless a subclass overrides
	 * this.
	 */
	protected void processAnyOrderResponse(long handle, int id, ProtocolResponse handler) throws IOException {
		switch (id) {
			case 30001:
				processNoOpResponse(handler);
				break;
		}
	}
	
	/**
	 * Routes by the id of the command that was sent, not by the reply id, which each helper checks
	 * in turn. The response is returned so callers can read what the helper left unread. Ids not
	 * listed, such as 45 and 49, get OK/error handling.
	 */
	protected ProtocolResponse processResponse(long handle, int id, ProtocolResponseHandler real_handler) throws IOException {
		ProtocolResponse handler = new ProtocolResponse(this, _stream.getInputStream(), handle, id);

		switch(id) {
			case 1:
				processHelloResponse(handler, real_handler);
				break;
			case 7:
				processChangePassResponse(handler, real_handler);
				break;
			case 27:
				processStartActionsResponse(handler, real_handler);
				break;
			case 28:
				processEndActionsResponse(handler, real_handler);
				break;
			case 36:
				processMonitorPollResponse(handler, real_handler);
				break;
			case 12:
				processFlushResponse(handler, real_handler);
				break;
			case 14:
				processCheckSubOffsets(handler, real_handler);
				break;	
			case 25:
				processSetTimeoutResponse(handler, real_handler);
				break;
			case 2:
				processSubsResponse(handler, real_handler);
				break;
			case 3:
				processSubsProgressResponse(handler, real_handler);
 				break;
			case 13:
				processExplicitSubsLDTResponse(handler, real_handler);
				break;
			case 15:
				processTablesResponse(handler, real_handler);
				break;
			case 48:
				processSchemaDigestResponse(handler, real_handler);
				break;
			case 18:
				processRowPackFormatResponse(handler, real_handler);
				break;
			case 16:
				processStartTransactionResponse(handler, real_handler);
				break;
			case 17:
				processEndTransactionResponse(handler, real_handler);
				break;
			case 20:
				processDoApplyUploadResponse(handler, real_handler);
				break;
			case 21:
				processDoGenerateDownloadResponse(handler, real_handler);
				break;
			case 22:
				processAckDownloadResponse(handler, real_handler);
				break;
			case 23:
				processNackDownloadResponse(handler, real_handler);
				break;
			case 24:
				processGoodbyeResponse(handler, real_handler);
				break;
			case 34:
				processUserInfoResponse(handler, real_handler);
				break;
			case 38:
				processSetAuthParmsResponse(handler, real_handler);
				break;
			default:
				processOKorErrorResponse(handler, real_handler);
		}
		return handler;
	}

	/**
	 * Returns null until an upload reply has been parsed, or after resetUploadResponse.
	 */
	public UploadResponseData getUploadResponse() throws IOException {
		checkSentException();
		return _uploadResp;
	}

	public void resetUploadResponse() throws IOException {
		checkSentException();
		_uploadResp = null;
	}
	
	public void getResponses() throws IOException {
		checkSentException();
		getResponses(null);
	}
	
	/**
	 * Drains every pending FIFO reply. The arguments are evaluated left to right, so the handle is
	 * popped before the id, matching the order sendCommand adds them. Replies must arrive in send
	 * order.
	 */
	public void getResponses(ProtocolResponseHandler real_handler) throws IOException {
		checkSentException();
		while(_cmdq.size() > 0) {
			processResponse(_cmdq.removeFirst(), _cmdq.removeFirst(), real_handler);
		}
	}
	
	/**
	 * Handles exactly one pending reply, with no handler; _cmdq must hold at least one pair.
	 */
	public ProtocolResponse getResponse() throws IOException {
		checkSentException();
		return processResponse(_cmdq.removeFirst(), _cmdq.removeFirst(), null);
	}
	
	/**
	 * Pops the next pair but leaves the body unread for the caller.
	 */
	public ProtocolResponse getResponseNoProcess() throws IOException {
		checkSentException();
		return new ProtocolResponse(this, _stream.getInputStream(), _cmdq.removeFirst(), _cmdq.removeFirst());
	}
	
	/**
	 * The caller gives the handle and id, and _any_order_list is not touched.
	 */
	public ProtocolResponse getAnyOrderResponseNoProcess(long h, int id) throws IOException {
		checkSentException();
		return new ProtocolResponse(this, _stream.getInputStream(), h, id);
	}
	
	public RowpackReader getRowpackReader(ProtocolResponse handler) throws IOException {
		checkSentException();
		return new RowpackReader(this, handler);
	}
		
	public int numBytesBuffered() throws IOException {
		checkSentException();
		return _buffer.available();
	}

	/**
	 * Each round sends a monitor poll, flushes it and drains every pending reply, the poll's
	 * included, which refills _buffer. This also handles any other commands still in _cmdq with no
	 * handler, so an error reply among them throws. It sleeps 1 s after each empty result and
	 * keeps looping until data arrives.
	 */
	public void ensureBuffered() throws IOException {
		checkSentException();
		while(this.numBytesBuffered() == 0) {
			this.sendMonitorPoll();
			// Flush so the monitor poll is sent before its response is read
			this.sendFlush();
			this.getResponses();
			if (this.numBytesBuffered() == 0) {
				// We may be too fast for the server so sleep for a bit (1s)
				try { Thread.sleep(1000); } catch(Exception e) {}
			}
		}
	}

	/**
	 * Fills len bytes across as many buffer refills as needed: with len 10 and 4 bytes buffered,
	 * it copies 4, polls again, then copies 6. It returns the count so far only if a read returns
	 * less than the amount that was available.
	 */
	public int getInfoBytes(byte[] a, int off, int len) throws IOException {
		checkSentException();
		int read = 0;
		while(true) {
			this.ensureBuffered();
			// How many to get?
			int av = Math.min(len-read, _buffer.available());
			int cnt = _buffer.read(a, off + read, av);
			if(cnt != av) {
				return read;
			}
			read += cnt;
			if(read >= len)
				break;
		}
		return len;
	}

	/**
	 * Returns one byte as 0 to 255, after ensureBuffered has made data available.
	 */
	public int getInfoByteAsInt() throws IOException {
		checkSentException();
		this.ensureBuffered();
		int av = _buffer.read();
		if(av == -1) {
			throw new EOFException();
		}
		return av;
	}

	public int getAuthStatus() throws IOException{
		checkSentException();
		return _auth_status;
	}
	
	public long[] getMismatchedSubs() throws IOException {
		checkSentException();	
		return _mismatchedSubs;
	}
	
	public int getAuthValue() throws IOException{
		checkSentException();
		return _auth_value;
	}
	
	/**
	 * Nests the read lock inside the write lock so no send or read can run during shutdown. It
	 * stops the timer, rethrows any pending liveness error, and flushes only when the stream is
	 * not marked failed and output was ever obtained. The finally block closes the underlying
	 * connection even when that check or the flush throws, and any non-IO exception is rethrown as
	 * an IOException carrying only its message.
	 */
	public void closeConnection() throws IOException {
		synchronized(_stream.writeLock()) {
			synchronized(_stream.readLock()) {
				try {
					if (_livenessTimer != null) {
						_livenessTimer.cancel();
						_livenessTimer = null;
					}
					this.stopLiveness();
					checkSentException();
					if(!_livenessError && _ostream != null) {
						_ostream.flush();
					}
				} catch (Exception ex) {
					if (ex instanceof IOException)
						throw (IOException)ex;
					throw new IOException(ex.getMessage());
				}
				finally {
					_stream.closeConnection();
				}			
			}
		}
	}

	public Object readLock() {
		return _stream.readLock();
	}
	
	public Object writeLock() {
		return _stream.writeLock();
	}

	// Throws an exception reported by the liveness task once, then clears it
	// and marks the stream as failed.
	void checkSentException() throws IOException {
		synchronized(_sentExceptionMonitor) {
			if (_sentException != null) {
				IOException e = _sentException;
				_sentException = null;
				// Whenever an exception is thrown, prevent usage of this stream
				_livenessError = true;
				throw e;
			}
		}
	}

	/**
	 * False once a liveness error is pending or has already been thrown by checkSentException.
	 */
	public boolean isHealthy() {
		// check whether there has been any exception thrown on the stream
		return _sentException == null && !_livenessError;
	}
	
	void checkLiveness() throws IOException {
		// Send a noop under the write lock to keep the connection alive
		synchronized(_stream.writeLock()) {
			// Uses the any-order list so the keep-alive reply does not shift FIFO matching in
			// _cmdq. Java monitors are reentrant, so the nested write-lock acquisitions in
			// sendCommand and flush are fine, and the flush also refreshes _lastTime.
			this.sendNoOp();
			this.flush();
		}
	}

	/**
	 * Overwrites any exception still pending, so only the latest one is rethrown.
	 */
	void sendException(IOException e) {
		synchronized (_sentExceptionMonitor) {
			_sentException = e;
		}
	}

	/**
	 * Time of the last completed flush, or of construction if no flush has happened.
	 */
	public long getLastTime() {
		return _lastTime; 
	}
	
	void updateLastTime() {
		_lastTime = System.currentTimeMillis();
	}
}
