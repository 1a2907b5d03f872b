package welredex.ml.uljprotocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Vector;

/**
 * RowpackData collects the rows of an upload in memory, table by table, in the layout written
 * down in RowpackCommand. A SyncRow is packed as the database packs a row: prefix bits, primary
 * key columns first, then each BLOB or CLOB as chunks.
 */
public class RowpackData {
    private ByteArrayOutputStream _data = new ByteArrayOutputStream();
    private int _tables = 0;

    public RowpackData() {
    }

    public void startNextTable() {
        // each table but the first ends the one before it
        if (_tables++ > 0) {
            _data.write(0);
        }
    }

    public void append(int op, SyncRow row) throws IOException {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        pack(row, op != 2, image);
        _data.write(op);
        new ProtocolUInt32(image.size()).serialize(_data);
        image.writeTo(_data);
    }

    /**
     * The rows appended so far and the last table's end (the 0 that copyOf adds).
     */
    byte[] toByteArray() {
        byte[] data = _data.toByteArray();
        return _tables == 0 ? data : Arrays.copyOf(data, data.length + 1);
    }

    /**
     * One prefix bit for each nullable column and one for each signed or bit column.
     */
    static int prefixSize(Vector columns) {
        int bits = 0;
        for (int i = 0; i < columns.size(); ++i) {
            SyncColumn column = (SyncColumn)columns.elementAt(i);
            SyncType type = column.getType();
            bits += (column.isNullable() ? 1 : 0) + (type.isSigned() || type.isBit() ? 1 : 0);
        }
        return (bits + 7) / 8;
    }

    /**
     * Writes val seven bits a byte, low group first, 0x80 on each byte but the last, padded to
     * min_bytes.
     */
    static void packLong(OutputStream out, long val, int min_bytes) throws IOException {
        int count = 0;
        do {
            ++count;
            int b = (int)(val & 0x7F);
            val >>>= 7;
            out.write(val != 0 || count < min_bytes ? b | 0x80 : b);
        } while (val != 0);
        while (count < min_bytes) {
            ++count;
            out.write(count < min_bytes ? 0x80 : 0);
        }
    }

    private static void pack(SyncRow row, boolean with_blobs, OutputStream out) throws IOException {
        Vector columns = row.getColumns();
        byte[] prefix = new byte[prefixSize(columns)];
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        int bit = 0;
        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 0; i < columns.size(); ++i) {
                SyncColumn column = (SyncColumn)columns.elementAt(i);
                if (column.isPrimaryKey() != (pass == 0)) {
                    continue;
                }
                SyncType type = column.getType();
                if (row.getState(i) <= 1) {
                    // null: the null bit is set
                    if (column.isNullable()) {
                        prefix[bit / 8] |= 1 << (bit & 7);
                        ++bit;
                    }
                    continue;
                }
                if (column.isNullable()) {
                    ++bit;
                }
                if (type.isBlob()) {
                    continue;
                }
                long v = row.getLong(i);
                if (type.isSigned() || type.isBit()) {
                    if (type.isSigned() ? v < 0 : v != 0) {
                        prefix[bit / 8] |= 1 << (bit & 7);
                    }
                    ++bit;
                    if (type.isSigned()) {
                        packLong(values, v < 0 ? -v : v, 0);
                    }
                    continue;
                }
                switch (type.getDomain()) {
                case 6:     // date: minutes
                    packLong(values, v >>> 32, 0);
                    break;
                case 13:    // timestamp, time: microseconds of the minute, minutes
                case 14:
                    packLong(values, v & 0xFFFFFFFFL, 0);
                    packLong(values, v >>> 32, 0);
                    break;
                case 3: {   // numeric: the unscaled value's bytes
                    byte[] b = new BigDecimal(row.getString(i))
                        .setScale(type.getSize() >> 8, BigDecimal.ROUND_HALF_UP).unscaledValue().toByteArray();
                    packLong(values, b.length, 0);
                    values.write(b);
                    break;
                }
                case 4:     // real, double: big-endian bits
                    new DataOutputStream(values).writeFloat(Float.parseFloat(row.getString(i)));
                    break;
                case 5:
                    new DataOutputStream(values).writeDouble(Double.parseDouble(row.getString(i)));
                    break;
                case 9: {   // string: UTF-8 after a three-byte length
                    byte[] b = row.getString(i).getBytes("UTF-8");
                    packLong(values, b.length, 3);
                    values.write(b);
                    break;
                }
                case 11: {  // binary
                    byte[] b = row.getBytes(i);
                    packLong(values, b.length, 0);
                    values.write(b);
                    break;
                }
                case 29:    // uuid: 16 bytes
                    values.write(row.getBytes(i), 0, 16);
                    break;
                default:    // unsigned and tiny integers
                    packLong(values, v, 0);
                }
            }
        }
        out.write(prefix);
        values.writeTo(out);
        for (int i = 0; with_blobs && i < columns.size(); ++i) {
            if (((SyncColumn)columns.elementAt(i)).getType().isBlob() && row.getState(i) > 1) {
                ((DBBlobInputStream)row.getObject(i)).read(new DataOutputStream(out));
            }
        }
    }
}
