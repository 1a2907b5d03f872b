package welredex.ultralitej.implementation;

import welredex.ml.uljprotocol.SyncBlobInputStream;
import welredex.ml.uljprotocol.SyncRow;
import welredex.ml.uljprotocol.SyncTable;
import welredex.ml.uljprotocol.SyncType;
import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.IOException;
import java.io.InputStream;

/**
 * Encapsulation of a row object
 */
class JrRow
{

    // objectId: is the id associated with this object used by the server.
    protected int _object_id;


    protected JrValue[] _contents;

    /**
     * Connection id that "owns" the row.
     */
    protected int _conn_lock_id;

    protected int _flags;

    protected static final int LOCK_IN_MEMORY = 0x01;
    protected static final int OLD_ROW        = 0x02;
    protected static final int DOWNLOADED     = 0x04;
    private static final int WORK_ROW        = 0x08;

    JrRow()
    {
        // Empty constructor for use by proxy rows.
    }

    JrRow(JrValue[] contents)
    {
        _contents = contents;
    }

    JrRow(JrValue[] contents, int objectId)
    {
        this(contents);
        try {
            setObjectId(objectId);
        } catch (ULjException e) {}
    }

    JrRow(int objectId)
    {
        try {
            setObjectId(objectId);
        } catch (ULjException e) {}
    }

    void ensureInMemory()
        throws ULjException
    {
        //No op for an in-memory row. should have over ridden for row persistance
    }

    int getConnLock()
    {
        return _conn_lock_id;
    }

    void setConnLock(int id)
    {
        _conn_lock_id = id;
    }

    int getObjectId()
    {
        return _object_id;
    }


    void setObjectId(int oid)
        throws ULjException        // to satisfy overrides
    {
        _object_id = oid;

    }

    /**
     * Used by the row pool to clean up a row.
     */
    final void setRowForReuse()
    {
        _object_id = 0;
    }

    /**
     * The new row comes from the table so its value array matches the column layout; each value is
     * copied into the matching slot by index.
     */
    JrRow deepCopy(JrTable table)
        throws ULjException
    {
        // Create a new row with its contents
        JrRow row = table.createRow();
        int index = _contents.length;

        while (0 < index)
        {
            // The index is decremented before both array accesses, so source and target use the
            // same slot.
            _contents[--index].deepCopy(row._contents[index]);
        }

        return row;
    }

    /**
     * Called when an update is completed. Calls the endUpdatePhase on all blob values.
     */
    void endBlobUpdatePhase()
        throws ULjException
    {
        int index = _contents.length;

        while (0 < index)
        {
            JrValue value = _contents[--index];
            JrDomain domain = (JrDomain) value.getDomain();

            if (domain.isBLOB() || domain.isCLOB())
            {
                value.endUpdatePhase();
            }
        }
    }


    /**
     * Returns the length of the row.
     */
    int getSize()
        throws ULjException
    {
        int size = 0;
        // Sums every value's size; an empty row gives 0.
        int index = _contents.length - 1;

        while (0 <= index)
        {
            size += _contents[index].getSize();
            index--;
        }

        return size;
    }


    /**
     * Returns the total length of all the BLOB/CLOB values
     */
    int getSizeOfBlobs()
    {
        int size = 0;
        int index = _contents.length;

        // Null values add nothing.
        while (0 < index)
        {
            JrValue  value  = _contents[--index];

            if (value.isNull())
            {
                continue;
            }

            // Each non-null BLOB or CLOB counts 4 bytes here regardless of its data length.
            short domainType = value.getDomain().getType();
            // 10: CLOB, 12: BLOB
            if (domainType == 12 || domainType == 10)
            {
                size += 4;
            }
        }

        return size;
    }



    JrValue getValue(int index) throws ULjException
    {
        JrValue[] values = _contents;

        // Ordinals are 1-based, so index 0 is checked as ordinal 1.
        Utility.validateOrdinal(1 + index, values.length);

        return values[index];
    }

    JrValue getValueInternal(int index)
    {
        // No bounds check; an out-of-range index throws ArrayIndexOutOfBoundsException.
        return _contents[index];
    }


    int getValueCount() throws ULjException {
        return _contents.length;
    }

    /**
     * Returns a reference to the internal value array. Callers should use <code>getValue(int index)</code>
     * instead.
     */
    JrValue[] getValues() throws ULjException
    {
        return _contents;
    }


    /**
     * Returns whether this row is a proxy for a row in the database
     * or a fully local row.
     *
     * @return <code>true</code> if this row is a proxy for a row in the database,
     * <code>false</code> if it is a local row.
     */
    boolean isProxy()
    {
        // A proxy row has no value array until its contents are loaded.
        return _contents == null;
    }

    final boolean isWorkRow()
    {
        return 0 != (_flags & WORK_ROW);
    }

    /**
     * Called when we need to flush the data to a page
     */
    int pack(byte[] page, int current, JrTable table)
        throws ULjException
    {
        int start  = current;

        JrValue[] values          = getValues();
        int NumberOfValues             = values.length;
        int numBytesPrefix       = table.getPrefixSize();

        // The prefix holds one null bit per nullable column plus each domain's own prefix bits,
        // packed low bit first within each byte; bit 10 lands in byte 1, mask 0x04.
        int prefixStart            = current;
        int prefixBit              = 0;
        boolean    hasBlobsOrClobs = false;

        // A null page makes this a sizing pass: nothing is written, but offsets still advance so
        // the returned length matches a real pack.
        if (null != page)
        {
            // Clear the prefix array
            for (int i = numBytesPrefix; i > 0;)
            {
                page[prefixStart + --i] = 0x00;
            }
        }

        current += numBytesPrefix;


        //Values are packed in two passes ordered by the column pack order.
        //The BLOB and CLOB data is packed after both passes.
        for (int pass = 0; pass < 2; pass++)
        {
            //Get all the values of this row and loop through the values
            for (int i = 0; i < NumberOfValues; ++i)
            {
                //Get the column, value, and the domain of i'th column.
                JrColumn column = table.getColumn(i);

                if (pass != column.getPackOrder())
                {
                    //Not interested in this column.
                    continue;
                }

                JrValue    value  = values[i];

                // Number of prefix bits used by this value.
                int        prefixBits = 1;

                if (value.isNull())
                {
                    if (null != page)
                    {
                        page[prefixStart + prefixBit / 8] |= (byte) (1 << (prefixBit & 0x07));
                    }
                }
                else
                {
                    // A non-null value in a non-nullable column takes no prefix bit; prefixBits
                    // stays 1 only when the column is nullable and the value is a BLOB or CLOB.
                    if (!column.isNullable())
                    {
                        prefixBits = 0;
                    }
                    JrDomain domain = column.getDomain();
                    short domainType = domain.getType();

                    //checking the type of this column.
                    if (domainType == 12 || domainType == 10)
                    {
                        // The real data will be added later.
                        hasBlobsOrClobs = true;
                    }
                    else
                    {
                        prefixBits = domain.getPrefixBitSize();
                        // For a nullable non-null value the null flag bit stays 0 and is skipped,
                        // so the value's own prefix bits start just after it.
                        if (value.isNullable())
                        {
                            ++prefixBit;        // skip the null flag.
                        }


                        // Pack this value.
                        current = value.pack(page, current, prefixStart, prefixBit);
                    }
                }

                prefixBit += prefixBits;

            }        // end of the for loop that packs all the row values.

        }        // end for 2 passes

        // BLOB and CLOB bodies follow all fixed values so the scalar layout does not depend on
        // their length; they are packed in column index order, not pack order.
        if (hasBlobsOrClobs)
        {
            //Process all the BLOB and CLOB values here.
            for (int i = 0; i < NumberOfValues; i++)
            {
                JrColumn column = table.getColumn(i);
                short domainType = column.getDomain().getType();

                if (domainType == 12 || domainType == 10)
                {
                    JrValue value = values[i];
                    if (!value.isNull())
                    {
                        current = value.pack(page, current, 0,0);

                    }
                }
            }
        }

        // The length is cast to short, so a row image longer than 32767 bytes would come back
        // negative.
        return (short) (current - start);
    }


    /**
     * Called when we need to unpack the data from a page
     */
    int unpack(byte[] page, int current, JrTable table)
        throws ULjException
    {
        int numBytesPrefix       = table.getPrefixSize();

        int prefixStart            = current;
        int prefixBit              = 0;

        current += numBytesPrefix;

        //Get all the values of this row and loop through the values
        JrValue[] values          = _contents;
        int NumberOfValues             = values.length;


        //Values are unpacked in two passes ordered by the column pack order.
        //The BLOB and CLOB data is read after both passes.
        for (int pass = 0; pass < 2; pass++)
        {
            for (int i = 0; i < NumberOfValues; ++i)
            {
                //Get the column, value, and the domain of i'th column.
                JrColumn column = table.getColumn(i);

                if (pass != column.getPackOrder())
                {
                    //Not interested in this column.
                    continue;
                }

                JrValue value  = values[i];

                int totalBits = ((JrDomain) value.getDomain()).getPrefixBitSize();

                // check if this value is null.
                boolean notNull = true;

                // Not nullable columns won't have a bit entry
                if (value.isNullable())
                {
                    // A set bit means null; this must mirror the bit pack writes for a nullable
                    // column.
                    boolean    isNull = 0 != (page[prefixStart + prefixBit / 8] & (1 << (prefixBit & 0x07)));
                    prefixBit++;

                    if (isNull)
                    {
                        notNull = false;
                        // A null value has no domain prefix bits stored, so only the null flag bit
                        // is consumed.
                        totalBits = 0;    // don't move the bit pointer
                        value.setNull();
                    }
                }

                if (notNull)
                {
                    value.setNotNull();

                    short domainType = column.getDomain().getType();
                    //checking the type of this column.
                    if (domainType != 12 && domainType != 10)
                    {
                        //Only trying to process non-BLOB/CLOB values.
                        current = value.unpack(page, current, prefixStart, prefixBit);
                    }
                }

                prefixBit += totalBits;

            }        // end of the for loop that unpacks all the row values.

        }    // end of both passes


        // Read the Blob values
        for (int num = 0; num <NumberOfValues; num++)
        {
            JrValue value = values[num ];
            if (!value.isNull())
            {
                short    domtype = value.getDomain().getType();

                if ((domtype == 12) || (domtype == 10))
                {
                    current = value.unpack(page, current, 0, 0);
                }
            }
        }



        return current;
    }

    //override if persistent row
    void releaseResources()
        throws ULjException
    {
    }

    final void setAsWorkRow()
    {
        _flags |= WORK_ROW;
    }

    /**
     * Sync row state 1 means null and state 2 an integer-typed download; state 3 carries string,
     * binary, UUID, BLOB or CLOB data checked against the sync column type. Other states leave the
     * value untouched.
     */
    void setDownloadedValues(SyncRow sync_row, SyncTable table)
        throws ULjException
    {
        JrValue[] values = _contents;
        int count = sync_row.getColumnCount();

        // Columns are matched by position, so the local row must have at least as many values as
        // the sync row has columns.
        for (int ii = 0; ii < count; ++ii)
        {
            int state = sync_row.getState(ii);
            JrValue value = values[ii];
            short domainType = value.getDomain().getType();

            if (state == 1)
            {
                value.setNull();
            }
            else if (state == 2)
            {
                switch (domainType)
                {
                case 1:
                case 2:
                case 19:
                case 22:
                case 24:
                    value.set(sync_row.getInt(ii));
                    break;
                case 20:
                case 21:
                case 23:
                    value.set(sync_row.getLong(ii));
                    break;
                case 6:
                case 13:
                case 14:
                    value.setSyncTemporal(sync_row.getLong(ii));
                    break;
                default:
                    JrException.throwException(-300,
                            "Downloaded value is wrong type: found integer in col " +
                                ii + " of " + table.getName());
                }
            }
            else if (state == 3)
            {
                SyncType type = table.getColumn(ii).getType();

                switch (domainType)
                {
                case 3:
                case 4:
                case 5:
                case 9:
                    if (type.isString())
                    {
                        value.set(sync_row.getString(ii));
                    }
                    else
                    {
                        JrException.throwException(-300,
                            "Downloaded value is wrong type: expected string in col " +
                                ii + " of " + table.getName());
                    }
                    break;

                case 11:
                    if (type.isBinary())
                    {
                        value.set(sync_row.getBytes(ii));
                    }
                    else
                    {
                        JrException.throwException(-300,
                            "Downloaded value is wrong type: expected binary in col " +
                                ii + " of " + table.getName());
                    }
                    break;

                case 12:
                    if (type.isBlob())
                    {
                        BlobValue blobValue = (BlobValue) value;
                        // The value is set null first so the output stream starts from an empty
                        // BLOB before the downloaded data is written.
                        blobValue.setNull();
                        BlobBinaryOutputStream bos = null;
                        try
                        {
                            bos =
                                (BlobBinaryOutputStream) blobValue.getBlobOutputStream();
                            bos.write((SyncBlobInputStream) sync_row.getObject(ii));
                            bos.close();
                        }
                        catch (IOException e)
                        {
                            BlobValue.blobError(e);
                        }
                    }
                    else
                    {
                        JrException.throwException(-300,
                            "Downloaded value is wrong type: expected BLOB in col " +
                                ii + " of " + table.getName());
                    }
                    break;

                case 29:
                    if (type.isUUID())
                    {
                        value.set(sync_row.getBytes(ii));
                    }
                    else
                    {
                        JrException.throwException(-300,
                            "Downloaded value is wrong type: expected UUID in col " +
                                ii + " of " + table.getName());
                    }
                    break;

                case 10:
                    // The CLOB case accepts a sync column reported as a BLOB type.
                    if (type.isBlob())
                    {
                        ClobValue clobValue = (ClobValue) value;
                        clobValue.setNull();
                        int streamLength = 0;
                        ClobWriter cw = null;
                        try
                        {
                            cw = (ClobWriter) clobValue.getClobWriter();
                            cw.getBlobOutputStream().write((SyncBlobInputStream) sync_row.getObject(ii),
                                cw.getChunkLengthFinder());
                            // The download length passed here is always 0.
                            cw.setDownloadLength(streamLength);
                            cw.close();
                        }
                        catch (IOException e)
                        {
                            ClobValue.clobError(e);
                        }
                    }
                    else
                    {
                        JrException.throwException(-300,
                            "Downloaded value is wrong type: expected BLOB/CLOB in col " +
                            ii + " of " + table.getName());
                    }
                    break;
                }
            }
        }
    }




    /**
     * Fills the sync row by position from this row's values; a null value becomes a null object
     * whatever its domain.
     */
    void setUploadValues(SyncRow sync_row)
        throws ULjException
    {
        JrValue[] values = _contents;
        int count = sync_row.getColumnCount();

        for (int ii = 0; ii < count; ++ii)
        {
            JrValue value = values[ii];

            if (value.isNull())
            {
                sync_row.setObject(ii, null);
            }
            else
            {
                short domainType = value.getDomain().getType();

                switch (domainType)
                {
                case 1:
                case 2:
                case 19:
                case 22:
                case 24:
                    sync_row.setInt(ii, value.getInt());
                    break;

                case 20:
                case 21:
                case 23:
                    sync_row.setLong(ii, value.getLong());
                    break;

                case 6:
                case 13:
                case 14:
                    sync_row.setLong(ii, value.getSyncLong());
                    break;

                case 3:
                case 4:
                case 5:
                case 9:
                    sync_row.setObject(ii, value.getString());
                    break;

                case 29:
                case 11:
                    sync_row.setObject(ii, value.getBytes());
                    break;

                case 10:
                {
                    ClobValue clobValue = (ClobValue) value;
                    int bytesPerChunk = (clobValue._blob.getPageSize() - 8);
                    // Large values are handed over as readers or streams, not copied into the sync
                    // row.
                    sync_row.setObject(ii, (ClobReader) clobValue.getClobReader());
                    break;
                }

                case 12:
                    sync_row.setObject(ii, (BlobBinaryInputStream) ((BlobValue) value).getBlobInputStreamInternal());
                    break;
                }
            }
        }
    }

    void setNull(int index, JrTable table) throws ULjException
    {
        JrValue value = getValue(index);

        // Non-nullable columns reject null with error -195 naming the column and table.
        if (value.isNullable())
        {
            value.setNull();
        }
        else
        {
            JrException.throwException(-195, table.getColumn(index).getName(), table.getName());
        }
    }

    void setValue(Value value, int index, JrTable table) throws ULjException
    {
        if (value.isNull())
        {
            setNull(index, table);
        }
        else
        {
            JrValue targetValue = getValue(index);
            // The incoming Value is cast to JrValue, so only implementation values may be passed.
            targetValue.setInternal((JrValue)value);
        }
    }

    void setValues(JrValue[] values) throws ULjException
    {
        _contents = values;
    }


    /**
     * Called when we need to unpack the data from a stream
     */
    int unpack(InputStream stream, JrTable table, int pack_count, boolean reuse, byte[] work)
        throws IOException, ULjException
    {
        // The work buffer is filled once with the null bitmap; a short read is not checked.
        stream.read(work);

        int bit_index = 0;
        int num_cols = table.getNumCols();
        int long_count = 0;

        // Stream rows may use more pack passes than page rows; pack_count sets how many.
        for (int cur_pack = 0; cur_pack < pack_count; cur_pack++)
        {

            for (int ii = 0; ii < num_cols; ++ii)
            {

                JrColumn column = table.getColumn(ii);

                if (cur_pack != column.getPackOrder())
                {
                    //Not interested in this column.
                    continue;
                }

                JrValue value  = _contents[ii];

                boolean    notNull = true;    // assume not null

                if (column.isNullable())
                {
                    boolean    isNull = Utility.getBit(work, 0, bit_index++);

                    if (isNull)
                    {
                        notNull = false;
                        value.setNull();
                    }
                }

                if (notNull)
                {
                    value.setNotNull();
                    short    domtype = value.getDomain().getType();

                    // Long strings are read inline, but BLOB and CLOB bodies are left for
                    // unpackBlobsAndClobs.
                    if ((domtype == 12) || (domtype == 10) ||
                        (domtype == 9))
                    {
                        // Long strings are read from the stream here; BLOB/CLOB values are skipped.
                        if (domtype == 9)
                        {
                            long_count += ((CharValue) value).unpack(stream, reuse);
                        }
                        continue;
                    }
                    bit_index = value.unpack(stream, work, 0, bit_index);
                }
            }
        }

        // Returns the total reported by the long string unpacks.
        return long_count;
    }


    /**
     * Must run after the stream unpack so the stream is positioned at the BLOB and CLOB bodies,
     * which come in column order.
     */
    boolean unpackBlobsAndClobs(InputStream stream, DbPersistence persistence, int pageSize)
        throws IOException, ULjException
    {
        boolean hasLongString = false;
        int value_count = _contents.length;

        for (int num = 0; num < value_count; num++)
        {
            JrValue value = _contents[num];
            short    domtype = value.getDomain().getType();

            if (!value.isNull())
            {
                int originalRowId = 0;
                if ( (domtype == 10) )
                {
                    originalRowId = ((ClobValue) value).unpack(stream);
                }
                else if (domtype == 12)
                {
                    originalRowId = ((BlobValue) value).unpack(stream);
                }
                else
                {
                    continue;
                }


                // A nonzero row id marks a value whose data must be finished from an earlier row.
                if (originalRowId != 0)
                {
                    persistence.completeBlobDownload(this, originalRowId, pageSize);
                }
                hasLongString = true;
                // Each value read moves pageSize up by 4 before the next value.
                pageSize += 4;
            }
        }

        return hasLongString;
    }

}
