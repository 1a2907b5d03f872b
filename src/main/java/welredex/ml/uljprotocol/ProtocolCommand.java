package welredex.ml.uljprotocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProtocolCommand {

    // Command codes
    /**
     * Unicode conversion id: UTF8 coded unicode values.
     */
    public static final int UNICONV_CID_UTF8 = -4;

    /**
     * No-op
     */
    public static final int MLCMD_NULL = 0;

    /**
     * Hello
     */
    public static final int MLCMD_HELLO = 1;

    /**
     * Synchronization subscriptions.
     */
    public static final int MLCMD_SUBS = 2;

    /**
     * intermediate progress of MLCMD_SUBS execution
     */
    public static final int MLCMD_SUBS_PROGRESS = 3;

    /**
     * The "reconnect identifier" request (for reconnect-handling).
     */
    public static final int MLCMD_RECONNECT_ID = 4;

    /**
     * A "reconnect" request.
     */
    public static final int MLCMD_RECONNECT = 5;

    /**
     * User name and password.
     */
    public static final int MLCMD_USER_AND_PASS = 6;

    /**
     * Changes remote user password.
     */
    public static final int MLCMD_CHANGE_PASS = 7;

    /**
     * Sets the MD5 checksum of a data block.
     */
    public static final int MLCMD_SET_DATA_BLOCK_MD5 = 8;

    /**
     * Sets synchronization parameters.
     */
    public static final int MLCMD_SET_SYNC_PARMS = 9;

    /**
     * Uploads the error log.
     */
    public static final int MLCMD_UPLOAD_ERROR_LOG = 10;

    /**
     * Restart the connection.
     */
    public static final int MLCMD_RESTART_CONNECTION = 11;

    /**
     * Flush.
     */
    public static final int MLCMD_FLUSH = 12;

    /**
     * Explicit subscription LDTs.
     */
    public static final int MLCMD_EXPLICIT_SUBS_LDT = 13;

    /**
     * Check subscription offsets.
     */
    public static final int MLCMD_CHECK_SUB_OFFSETS = 14;

    /**
     * List of tables.
     */
    public static final int MLCMD_TABLES = 15;

    /**
     * Used to start/end transactions.
     */
    public static final int MLCMD_START_TRANSACTION = 16;
    public static final int MLCMD_END_TRANSACTION = 17;

    /**
     * Specifies the rowpack format settings.
     */
    public static final int MLCMD_ROWPACK_FORMAT = 18;

    /**
     * Specifies the rowpack data of a table.
     */
    public static final int MLCMD_ROWPACK_TABLE_DATA = 19;

    /**
     * Requests the server to apply the client's uploaded operations.
     */
    public static final int MLCMD_DO_APPLY_UPLOAD = 20;

    /**
     * Requests the server to generate the download.
     */
    public static final int MLCMD_DO_GENERATE_DOWNLOAD = 21;

    /**
     * Acknowledges the download.
     */
    public static final int MLCMD_ACK_DOWNLOAD = 22;

    /**
     * Does not acknowledge the download.
     */
    public static final int MLCMD_NACK_DOWNLOAD = 23;

    /**
     * Goodbye.
     */
    public static final int MLCMD_GOODBYE = 24;

    /**
     * Sets the timeout to use on the connection.
     */
    public static final int MLCMD_SET_TIMEOUT = 25;

    /**
     * Start compressing.
     */
    public static final int MLCMD_START_COMPRESS = 26;

    /**
     * Signals the start of a block of actions.
     */
    public static final int MLCMD_START_ACTIONS = 27;

    /**
     * Signals the end of a block of actions started with MLCMD_START_ACTIONS.
     */
    public static final int MLCMD_END_ACTIONS = 28;

    /**
     * Echo.
     */
    public static final int MLCMD_ECHO = 29;

    /**
     * User.
     */
    public static final int MLCMD_USER = 30;

    public static final int MLCMD_SIS_IN_ORDER = 31;

    public static final int MLCMD_SUBS_MAX_PROGRESS = 32;

    public static final int MLCMD_DO_GET_DOWNLOAD_FILE_INFO = 33;

    public static final int MLCMD_USER_INFO = 34;

    public static final int MLCMD_XFER = 35;

    public static final int MLCMD_MONITOR_POLL = 36;

    public static final int MLCMD_SET_AUTH_PARMS = 38;

    public static final int MLCMD_QANY_IN_ORDER = 39;


    /**
     * Noop
     */
    public static final int MLCMD_NOOP = 30001;

    public static final int MLCMD_SIS_ANY_ORDER = 30003;

    public static final int MLCMD_E2EE = 40;

    /**
     * Read a numeric blackboard value.
     */
    public static final int MLCMD_READ_BLACKBOARD_VAL = 41;

    /**
     * Read a string blackboard value.
     */
    public static final int MLCMD_READ_BLACKBOARD_STR = 42;

    /**
     * Request monitoring events.
     */
    public static final int MLCMD_READ_MONITOR_EVENTS = 43;

    /**
     * Server-server authentication.
     */
    public static final int MLCMD_SERVER_SERVER_AUTH = 45;

    public static final int MLCMD_USER_DEFINED = 46;

    public static final int MLCMD_POLL_NO_AUTH = 47;

    public static final int MLCMD_SCHEMA_DIGEST = 48;

    public static final int MLCMD_CACHED_TABLE_DATA = 49;

    // Command flags:
    /**
     * sub-command flag: The sub-command is a "command".
     */
    protected static final byte CCF_CMD = 1;

    /**
     * sub-command flag: The sub-command is the last chunk.
     */
    protected static final byte CCF_LST = 2;

    /**
     * sub-command flag: block.
     */
    protected static final byte CCF_BLK = 4;

    // Command flags: MLCMD_HELLO
    public static final byte MLCMDFLAG_HELLO_1100ga_VERSION = 33;

    public static final byte MLCMDFLAG_HELLO_1101ga_VERSION = 34;

    public static final byte MLCMDFLAG_HELLO_VER1_LIC = 1;

    /**
     * Implementation-id
     */
    public static final byte MLCMDFLAG_HELLO_IMPL_ID = 0;

    public static final byte MLCMDFLAG_HELLO_VER1_BIG_AUTH = 16;

    /**
     * Rowpack format flag: primary key column order.
     */
    public static final byte MLCMDFLAG_RPFORMAT_PK_COL_ORDER = 0x02;


    /**
     * A chunk's 16-bit length field cannot exceed this value, and the length excludes the 2 bytes
     * of the field itself.
     */
    static final int MAX_CHUNK_SIZE = 65535;
    /**
     * The command header is 2 length + 2 handle + 1 flags + 2 id bytes; the counted length leaves
     * out the first 2.
     */
    static final int COMMAND_HEADER_LEN = 7;
    /**
     * The chunk header is 2 length + 2 handle + 1 flags + 4 index bytes, as written by
     * ChunkedOutputStream.
     */
    static final int CHUNK_HEADER_SIZE = 9;

    protected ByteArrayOutputStream serialized = new ByteArrayOutputStream();

    /**
     * Shared by every command in the JVM and only touched through the synchronized nextHandle.
     */
    private static long _handle_gen = 0;
    protected int _id;
    protected long _handle;
    protected int _chunkIndex = 0;

    /**
     * Create a new protocol command
     * @param id Protocol command id
     * @throws IOException 
     */
    public ProtocolCommand(int id)
            throws IOException {
        _handle = nextHandle();
        _id = id;
    }

    public void appendUInt8(short value) throws IOException {
        appendItem(new ProtocolUInt8(value));
    }

    public void appendUInt16(int value) throws IOException {
        appendItem(new ProtocolUInt16(value));
    }

    public void appendInt32(int value) throws IOException {
        appendItem(new ProtocolInt32(value));
    }

    public void appendUInt32(long value) throws IOException {
        appendItem(new ProtocolUInt32(value));
    }

    public void appendUInt64(long high, long low) throws IOException {
        appendItem(new ProtocolUInt64(high, low));
    }

    public void appendUInt64(long v) throws IOException {
        appendItem(new ProtocolUInt64(v));
    }

    public void appendFlags8(short value) throws IOException {
        appendItem(new ProtocolFlags8(value));
    }

    public void appendBitSet(ProtocolBitset value) throws IOException {
        appendItem(value);
    }

    public void appendString(String value) throws IOException {
        appendItem(new ProtocolString(value));
    }

    public void appendSmallString(String value) throws IOException {
        appendItem(new ProtocolSmallString(value));
    }


    public void appendPassword(String value) throws IOException {
        appendItem(new ProtocolPassword(value));
    }

    public void appendVerySmallString(String value) throws IOException {
        appendItem(new ProtocolVerySmallString(value));
    }

    public void appendSmallBinary(byte[] value) throws IOException {
        appendItem(new ProtocolSmallBinary(value));
    }

    public void appendBinary(byte[] value) throws IOException {
        appendItem(new ProtocolBinary(value));
    }

    public void appendRawBinary(byte[] value) throws IOException {
        appendItem(new ProtocolRawBinary(value));
    }

    public void appendItem(IProtocolItem item) throws IOException {
        // Items are buffered in memory until serialize runs, so the total size is known before the
        // header is written.
        item.serialize(serialized);
    }

    public int getId() {
        return _id;
    }

    public long getHandle() {
        return _handle;
    }


    protected final boolean isChunk() {
        return _chunkIndex != 0;
    }

    /**
     * the command header size
     * @return the header size
     */
    protected int headerSize() {
        // While _chunkIndex is 0 this gives 5, the counted header bytes after the length field.
        return COMMAND_HEADER_LEN - 2 + (isChunk() ? 2 : 0);
    }

    /**
     * Serialize an object to the stream
     * @param out Output stream
     * @throws IOException 
     */
    public void serialize(OutputStream out) throws IOException
    {
        writeHeader(out);
        // This writes the entire buffer whether or not the header marked it as a single chunk.
        out.write(serialized.toByteArray());
    }
    protected void writeHeader(OutputStream out) throws IOException {
        // The length field counts everything after itself: 5 header bytes plus the payload.
        int len = COMMAND_HEADER_LEN - 2;
        short flags = CCF_CMD;

        // Oversized commands declare a full 65535-byte first chunk and leave CCF_LST clear; later
        // chunks must then come from a chunking writer such as ChunkedOutputStream.
        if (len + getTotalSize() > MAX_CHUNK_SIZE) {
            len = MAX_CHUNK_SIZE;
        } else {
            // For example, 20 payload bytes give a length of 25 and the last-chunk flag set.
            len = len + getTotalSize();
            flags |= CCF_LST;
        }

        ProtocolUInt16 v = new ProtocolUInt16(len);
        v.serialize(out);

        // The cast is safe for the 16-bit field because nextHandle never returns more than 32768.
        new ProtocolUInt16((int) _handle).serialize(out);
        new ProtocolUInt8(flags).serialize(out);

        new ProtocolUInt16(_id).serialize(out);
    }

    public int getTotalSize() throws IOException {
        return serialized.size();
    }


    // generate handles in the range {0x0001,0x8000}
    private synchronized static long nextHandle() {
        // This returns values 1 to 32768 and never 0; after 32768 the sequence wraps around to 1.
        if (_handle_gen >= 32768) // wrap value
            _handle_gen = 0;
        return ++_handle_gen;
    }


}
