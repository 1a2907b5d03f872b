package welredex.ml.uljprotocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Vector;

/**
 * RowpackData collects the rows of an upload in memory, table by table, in the layout written
 * down in RowpackCommand.
 */
public class RowpackData {
    // the rows appended so far, each table ended but the last (RowpackTableDataCommand ends it)
    ByteArrayOutputStream _data = new ByteArrayOutputStream();
    /**
     * Counts startNextTable calls; it is only used to skip the end byte before the first table.
     */
    private int _tables = 0;

    public RowpackData() {
    }

    /**
     * This must be called before each table's rows, even for a table with no rows, because the
     * reader expects one end byte per table of the schema.
     */
    public void startNextTable() {
        // each table but the first ends the one before it
        if (_tables++ > 0) {
            _data.write(0);
        }
    }

    /**
     * Packs the row: a prefix of SyncRowImpl.getPrefixSize bytes (a null bit for each nullable
     * column, a sign bit for each signed one), the values with the primary key columns first, then
     * unless the row is deleted each BLOB or CLOB as chunks.
     */
    public void append(int op, SyncRow row) throws IOException {
        // Only SyncRowImpl rows can be packed; any other SyncRow fails on this cast.
        SyncRowImpl impl = (SyncRowImpl)row;
        Vector columns = row.getColumns();
        int size = impl.getPrefixSize();
        // Prefix bits are only ever OR-ed in, so a clear bit means not null, or not negative.
        byte[] prefix = impl.getPrefix(size);
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        // Bits are used in the same order as values are written: key columns first, then the rest.
        // RowpackReader.readValue consumes them in that order.
        int bit = 0;
        // Pass 0 takes the primary key columns, and pass 1 takes all the others, each in column
        // order.
        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 0; i < columns.size(); ++i) {
                SyncColumn column = (SyncColumn)columns.elementAt(i);
                if (column.isPrimaryKey() != (pass == 0)) {
                    continue;
                }
                SyncType type = column.getType();
                // A state of 0 or 1 is written as null: the value gets no bytes at all.
                if (row.getState(i) <= 1) {
                    // null: the null bit is set
                    if (column.isNullable()) {
                        // A column that is not nullable has no null bit to set.
                        prefix[bit / 8] |= 1 << (bit & 7);
                        ++bit;
                    }
                    continue;
                }
                // A non-null value still uses its null bit position, which is left clear.
                if (column.isNullable()) {
                    ++bit;
                }
                // A BLOB has only its null bit here; its chunks follow after every column value.
                if (type.isBlob()) {
                    continue;
                }
                long v = row.getLong(i);
                // The sign goes in its own prefix bit, right after the null bit, and the magnitude
                // is packed. For example, -5 sets the bit and packs 05. Long.MIN_VALUE negates to
                // itself, and the unsigned packing writes it as 2^63; the reader's negation maps
                // that back.
                if (type.isSigned()) {
                    if (v < 0) {
                        prefix[bit / 8] |= 1 << (bit & 7);
                    }
                    ++bit;
                    packLong(values, v < 0 ? -v : v, 0);
                    continue;
                }
                switch (type.getDomain()) {
                case 6:     // date: minutes
                    // The low 32 bits are not sent, and the reader restores them as 0.
                    packLong(values, v >>> 32, 0);
                    break;
                case 13:    // timestamp, time: microseconds of the minute, minutes
                case 14:
                    // The low half is written first and then the high half. The reader rebuilds
                    // the value in that order.
                    packLong(values, v & 0xFFFFFFFFL, 0);
                    packLong(values, v >>> 32, 0);
                    break;
                case 3: {   // numeric: the unscaled value's bytes
                    // The scale is the type size shifted right by 8. At scale 2, "1.005" rounds to
                    // 1.01 with an unscaled value of 101, which is one byte, 0x65, with a length
                    // of 1.
                    byte[] b = new BigDecimal(row.getString(i))
                        .setScale(type.getSize() >> 8, BigDecimal.ROUND_HALF_UP).unscaledValue().toByteArray();
                    packLong(values, b.length, 0);
                    values.write(b);
                    break;
                }
                case 4:     // real, double: big-endian bits
                    // DataOutputStream writes big-endian bits straight through to values, so no
                    // flush is needed.
                    new DataOutputStream(values).writeFloat(Float.parseFloat(row.getString(i)));
                    break;
                case 5:
                    new DataOutputStream(values).writeDouble(Double.parseDouble(row.getString(i)));
                    break;
                case 9: {   // string: UTF-8 after a three-byte length
                    byte[] b = row.getString(i).getBytes("UTF-8");
                    // The length always takes at least three bytes. For example, a length of 5 is
                    // written as 85 80 00.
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
                    // Exactly 16 bytes are written, and a shorter array throws
                    // IndexOutOfBoundsException.
                    values.write(row.getBytes(i), 0, 16);
                    break;
                default:    // unsigned, tiny and bit
                    packLong(values, v, 0);
                }
            }
        }
        // BLOB chunks follow in column order, for each non-null BLOB, except when op is 2 (a
        // deleted row).
        for (int i = 0; op != 2 && i < columns.size(); ++i) {
            if (((SyncColumn)columns.elementAt(i)).getType().isBlob() && row.getState(i) > 1) {
                ((DBBlobInputStream)row.getObject(i)).read(new DataOutputStream(values));
            }
        }
        _data.write(op);
        // The length covers the prefix and the values, but neither the op byte nor the length
        // itself.
        new ProtocolUInt32(size + values.size()).serialize(_data);
        _data.write(prefix, 0, size);
        values.writeTo(_data);
    }

    /**
     * Writes val seven bits a byte, low group first, 0x80 on each byte but the last, padded to
     * min_bytes.
     */
    private static void packLong(OutputStream out, long val, int min_bytes) throws IOException {
        // For example, 300 is written as AC 02 and 0 as one byte 00. The unsigned shift makes a
        // negative value take ten bytes rather than loop forever.
        int count = 0;
        do {
            ++count;
            int b = (int)(val & 0x7F);
            val >>>= 7;
            out.write(val != 0 || count < min_bytes ? b | 0x80 : b);
        } while (val != 0);
        // Padding bytes only add zero groups: 80 continues and the final 00 ends. The decoded
        // value is unchanged.
        while (count < min_bytes) {
            ++count;
            out.write(count < min_bytes ? 0x80 : 0);
        }
    }
}
