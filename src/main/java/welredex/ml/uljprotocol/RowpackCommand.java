package welredex.ml.uljprotocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * RowpackCommand streams the rows of an upload to the server in chunks.
 * <p>
 * The rowpack layout, for the upload (command 19) and the download (reply 10 to command 21);
 * integers are little-endian:
 * <pre>
 * upload:   u8 format flags (MLCMDFLAG_RPFORMAT_PK_COL_ORDER), then for each table of the
 *           schema, in the order of TABLES:
 *             per row:      u8 op (1 new row, 2 deleted row, 3 old image of an update, which is
 *                           always followed by its op 1), u32 length, then length bytes of image
 *             end of table: u8 0
 *           The command is sent as chunks of at most 65535 counted bytes while it is written;
 *           fini sends the last chunk, and the command is answered once, after that chunk.
 * download: u32 date, u32 seconds (the download timestamp, date &lt;&lt; 32 | seconds, nonzero),
 *           then for each table of the schema, in the order of TABLES:
 *             per record:   u8 type, then 1 upsert: the row image as uploaded with op 1;
 *                           2 delete: the table's prefix bytes and the primary key values;
 *                           10 truncate: nothing
 *             end of table: u8 0
 *           The body ends with the last table's end of table; there is no other end marker.
 * </pre>
 * A row image is the packed row (prefix bits, primary key columns first) and, unless the row is
 * deleted, each non-null BLOB or CLOB after it as chunks of u16 big-endian length and bytes,
 * ended by 00 00.
 */
class RowpackCommand extends ProtocolCommand {
    private ProtocolStream _stream;
    private boolean _last = false;

    /**
     * The format flags byte is the first counted byte of the body, so the first chunk always
     * carries it.
     */
    RowpackCommand(ProtocolStream stream) throws IOException {
        super(19);
        _stream = stream;
        appendFlags8(MLCMDFLAG_RPFORMAT_PK_COL_ORDER);
    }

    /**
     * The row image is buffered whole because its u32 length has to be written before it.
     */
    void write(int op, IRowReader reader) throws IOException {
        ByteArrayOutputStream row = new ByteArrayOutputStream();
        reader.read(row);
        appendUInt8((short)op);
        appendUInt32(row.size());
        row.writeTo(serialized);
        sendFullChunks();
    }

    void endTable() throws IOException {
        appendUInt8((short)0);
        sendFullChunks();
    }

    /**
     * _last is set before the send so that writeHeader marks this final chunk with CCF_LST.
     */
    void fini() throws IOException {
        _last = true;
        _stream.sendCommandSimple(this, true);
    }

    /**
     * Sends a chunk for each full chunk's worth of written bytes, keeping the rest.
     */
    private void sendFullChunks() throws IOException {
        // Room is recomputed after each send because a chunk's header can differ in size from the
        // command's first header.
        int room = MAX_CHUNK_SIZE - headerSize();
        // The test is strictly greater, so a buffer of exactly room bytes is kept and fini never
        // sends an empty last chunk after an exact fit.
        while (serialized.size() > room) {
            byte[] rest = serialized.toByteArray();
            // While a chunk is sent, serialized holds only that chunk's bytes; the remainder is
            // put back afterwards.
            serialized.reset();
            serialized.write(rest, 0, room);
            _stream.sendCommandSimple(this, false);
            // The index is bumped after the send, so each chunk carries the next number.
            ++_chunkIndex;
            serialized.reset();
            serialized.write(rest, room, rest.length - room);
            room = MAX_CHUNK_SIZE - headerSize();
        }
    }

    protected void writeHeader(OutputStream out) throws IOException {
        // The first piece carries CCF_CMD and the command id; later chunks carry their chunk index
        // in place of the id.
        short flags = isChunk() ? 0 : CCF_CMD;
        if (_last) {
            flags |= CCF_LST;
        }
        // The length field counts the header as well as the body.
        new ProtocolUInt16(headerSize() + getTotalSize()).serialize(out);
        new ProtocolUInt16((int) _handle).serialize(out);
        new ProtocolUInt8(flags).serialize(out);
        if (isChunk()) {
            new ProtocolUInt32(_chunkIndex).serialize(out);
        } else {
            new ProtocolUInt16(_id).serialize(out);
        }
    }
}
