package welredex.ml.uljprotocol;

import welredex.ml.uljutil.BufferedInputStream;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * RowpackReader reads the rows of a download from the server's reply (layout in RowpackCommand).
 */
public class RowpackReader {
    private long _date;
    private long _seconds;
    private BufferedInputStream _in;

    /**
     * The date and seconds lead the body, so they are read before the rest is wrapped in a
     * buffered stream.
     */
    RowpackReader(ProtocolStream stream, ProtocolResponse response) throws IOException {
        _date = response.readUInt32();
        _seconds = response.readUInt32();
        _in = new BufferedInputStream(response.getResponseInputStream());
    }

    /**
     * The download timestamp is date << 32 | seconds.
     */
    public long getDownloadDate() {
        return _date;
    }

    public long getDownloadSeconds() {
        return _seconds;
    }

    /**
     * Hands the next record of the current table to the writer; 0 at the table's end.
     */
    public int readRow(IRowWriter writer) throws IOException {
        // The body has no end marker after the last table's 0, so reading past it is an error
        // here.
        int next = _in.read();
        if (next < 0) {
            throw new EOFException();
        }
        byte type = (byte)next;
        if (type == 0) {
            return 0;
        }
        _in.setMark(writer.getMaxSize());
        return writer.write(type, _in);
    }

    /**
     * Reads the next record of the current table into the row and returns its type, 0 at the
     * table's end. An upsert sets every column, each BLOB or CLOB as its chunks; a delete sets the
     * primary key after a prefix of SyncTable.getPKeyPrefixSize bytes.
     */
    public int readRow(SyncRow row, SyncTable table) throws IOException {
        // Any type other than 1 or 2 is returned without reading further. 0 ends the table, and 10
        // truncates. -1 means the stream ended; unlike in readRow(IRowWriter), this is returned,
        // not thrown.
        int type = _in.read();
        if (type != 1 && type != 2) {
            return type;
        }
        SyncRowImpl impl = (SyncRowImpl)row;
        // The row is cleared first: a delete sets only the key columns, and the other columns stay
        // cleared.
        impl.clear();
        // An upsert carries the full prefix, while a delete carries only the key columns' prefix.
        int size = type == 1 ? impl.getPrefixSize() : table.getPKeyPrefixSize();
        byte[] prefix = impl.getPrefix(size);
        new DataInputStream(_in).readFully(prefix, 0, size);
        int bit = 0;
        int[] keys = table.getPrimaryColumns();
        // Key columns are read in getPrimaryColumns order, then the other columns in column order.
        // This must match the two passes of RowpackData.append.
        for (int k = 0; k < keys.length; ++k) {
            bit = readValue(impl, table, keys[k], prefix, bit);
        }
        for (int i = 0; type == 1 && i < table.getColumnCount(); ++i) {
            if (!table.getColumn(i).isPrimaryKey()) {
                bit = readValue(impl, table, i, prefix, bit);
            }
        }
        // Chunks follow all the column values, only for an upsert and only for BLOBs that
        // readValue found not null.
        for (int i = 0; type == 1 && i < table.getColumnCount(); ++i) {
            if (table.getColumn(i).getType().isBlob() && impl.isObject(i)) {
                // Each chunk length is a u16 big-endian value, and a length of 0 ends the value.
                for (int len; (len = (_in.read() << 8) | _in.read()) != 0; ) {
                    impl.addChunk(i, readBytes(len), len);
                }
            }
        }
        return type;
    }

    /**
     * Reads one column's value, taking its null and sign bits from the prefix at bit; returns the
     * next bit. A BLOB or CLOB that is not null becomes an empty chunk list, filled after the row.
     */
    private int readValue(SyncRowImpl row, SyncTable table, int i, byte[] prefix, int bit) throws IOException {
        SyncColumn column = table.getColumn(i);
        SyncType col_type = column.getType();
        if (column.isNullable()) {
            // The bit advances whether or not the value is null.
            boolean is_null = (prefix[bit / 8] & (1 << (bit & 7))) != 0;
            ++bit;
            if (is_null) {
                row.setObject(i, null);
                return bit;
            }
        }
        if (col_type.isBlob()) {
            // The empty chunk list marks the BLOB as not null, and its chunks are added after the
            // row.
            row.addChunk(i, null, 0);
            return bit;
        }
        // The sign bit comes right after the null bit.
        if (col_type.isSigned()) {
            boolean negative = (prefix[bit / 8] & (1 << (bit & 7))) != 0;
            long v = readLong();
            row.setLong(i, negative ? -v : v);
            return bit + 1;
        }
        switch (col_type.getDomain()) {
        case 6:
            // The date is restored with its low 32 bits at 0.
            row.setLong(i, readLong() << 32);
            break;
        case 13:
        case 14: {
            long usecs = readLong();
            // The low half arrives first.
            row.setLong(i, (readLong() << 32) | usecs);
            break;
        }
        case 3:
            // These are two's-complement big-endian bytes of the unscaled value, with the scale
            // taken from size >> 8, as written by RowpackData.
            row.setObject(i, new BigDecimal(new BigInteger(readBytes((int)readLong())),
                col_type.getSize() >> 8).toString());
            break;
        case 4:
            row.setObject(i, Float.toString(new DataInputStream(_in).readFloat()));
            break;
        case 5:
            row.setObject(i, Double.toString(new DataInputStream(_in).readDouble()));
            break;
        case 9:
            row.setObject(i, new String(readBytes((int)readLong()), "UTF-8"));
            break;
        case 11:
            row.setObject(i, readBytes((int)readLong()));
            break;
        case 29:
            row.setObject(i, readBytes(16));
            break;
        default:
            row.setLong(i, readLong());
        }
        return bit;
    }

    /**
     * This is the inverse of packLong. AC 02 reads as 300, and padded 85 80 00 reads as 5.
     */
    private long readLong() throws IOException {
        long result = 0;
        int shift = 0;
        int b;
        do {
            b = _in.read();
            if (b < 0) {
                throw new EOFException();
            }
            result |= (long)(b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return result;
    }

    private byte[] readBytes(int len) throws IOException {
        byte[] b = new byte[len];
        // readFully throws EOFException if the stream ends before len bytes arrive.
        new DataInputStream(_in).readFully(b);
        return b;
    }
}
