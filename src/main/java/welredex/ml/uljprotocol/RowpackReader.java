package welredex.ml.uljprotocol;

import welredex.ml.uljutil.BufferedInputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Vector;

/**
 * RowpackReader reads the rows of a download from the server's reply (layout in RowpackCommand).
 */
public class RowpackReader {
    private long _date;
    private long _seconds;
    private BufferedInputStream _in;

    RowpackReader(ProtocolStream stream, ProtocolResponse response) throws IOException {
        _date = response.readUInt32();
        _seconds = response.readUInt32();
        _in = new BufferedInputStream(response.getResponseInputStream());
    }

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
        byte type = (byte)_in.read();
        if (type == 0) {
            return 0;
        }
        _in.setMark(writer.getMaxSize());
        return writer.write(type, _in);
    }

    /**
     * Reads the next record of the current table into the row and returns its type, 0 at the
     * table's end. An upsert sets every column, a delete the primary key; a BLOB or CLOB column
     * gets a SyncBlobInputStream that must be read, column by column, before the next record.
     */
    public int readRow(SyncRow row, SyncTable table) throws IOException {
        int type = _in.read();
        if (type != 1 && type != 2) {
            return type;
        }
        Vector columns = table.getColumns();
        byte[] prefix = new byte[RowpackData.prefixSize(columns)];
        _in.read(prefix);
        int bit = 0;
        for (int pass = 0; pass < (type == 1 ? 2 : 1); ++pass) {
            for (int i = 0; i < columns.size(); ++i) {
                SyncColumn column = (SyncColumn)columns.elementAt(i);
                if (column.isPrimaryKey() != (pass == 0)) {
                    continue;
                }
                SyncType col_type = column.getType();
                if (column.isNullable()) {
                    boolean is_null = (prefix[bit / 8] & (1 << (bit & 7))) != 0;
                    ++bit;
                    if (is_null) {
                        row.setObject(i, null);
                        continue;
                    }
                }
                if (col_type.isBlob()) {
                    row.setObject(i, _blob);
                    continue;
                }
                if (col_type.isSigned() || col_type.isBit()) {
                    boolean set = (prefix[bit / 8] & (1 << (bit & 7))) != 0;
                    ++bit;
                    if (col_type.isSigned()) {
                        long v = readLong();
                        row.setLong(i, set ? -v : v);
                    } else {
                        row.setLong(i, set ? 1 : 0);
                    }
                    continue;
                }
                switch (col_type.getDomain()) {
                case 6:
                    row.setLong(i, readLong() << 32);
                    break;
                case 13:
                case 14: {
                    long usecs = readLong();
                    row.setLong(i, (readLong() << 32) | usecs);
                    break;
                }
                case 3:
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
            }
        }
        return type;
    }

    private long readLong() throws IOException {
        long result = 0;
        int shift = 0;
        int b;
        do {
            b = _in.read();
            result |= (long)(b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return result;
    }

    private byte[] readBytes(int len) throws IOException {
        byte[] b = new byte[len];
        new DataInputStream(_in).readFully(b);
        return b;
    }

    /**
     * The BLOB and CLOB values of a record, read in column order: chunks of a big-endian
     * length and bytes, ended by a zero length.
     */
    private SyncBlobInputStream _blob = new SyncBlobInputStream() {
        public int getChunkLength() throws IOException {
            return (_in.read() << 8) | _in.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return _in.read(b, off, len);
        }
    };
}
