package welredex.ml.uljprotocol;

import java.util.Vector;

/**
 * SyncRowImpl is a default implementation of a SyncRow.
 * 
 */
public class SyncRowImpl implements SyncRow {
    /**
     * numbers is an array for primitive integers.
     * to optimize performance.
     */
    private long[] _numbers;
    /**
     * values contains any object (even numbers though it takes
     * a lot of space). This is used as a lazy cache for numbers.
     */
	private Object[] _objects;
    /**
     * vector of all the columns to which this row must conform.
     */
	private Vector _columns;
    /**
     * prefix is a reused buffer for the row prefix. This is an
     * optimization to avoid allocating a byte array every time.
     */
    private byte[] _prefix;
    /**
     * The state of each column: 0 unassigned, 1 null,
     * 2 integer value, 3 object value.
     */
	private byte[] _states;
    /**
     * The opcode.
     */
	private int _opcode;

	/**
	 * The row is bound to the given column Vector; every column starts out unassigned.
	 */
	public SyncRowImpl(Vector columns) {
		reset(columns);
	}

	public SyncRowImpl(SyncRow row) {
		copyFrom(row);
    }

    /**
     * Appends one chunk to the column's chunk Vector and ignores out-of-range indexes. The first
     * chunk replaces whatever value the column held, marks it as an object (state 3) and sets its
     * number to Long.MIN_VALUE.
     */
    public void addChunk(int idx, byte[] value, int size)
    {
        if (idx < 0 || idx >= getColumnCount()) {
            return;
        }
        Object obj = _objects[idx];
        Vector vec;
        if (obj instanceof Vector) {
            vec = (Vector)obj;
        } else {
            vec = new Vector();
            _numbers[idx] = Long.MIN_VALUE;
            _objects[idx] = vec;
            _states[idx] = 3;
        }
        // A null or empty chunk still turns the column into an empty chunk list.
        if (size <= 0 || value == null) {
            // Nothing to do, obviously.
        } else if (value.length > size) {
            byte[] copy = new byte[size];
            System.arraycopy(value, 0, copy, 0, size);
            vec.addElement(copy);
        } else {
            vec.addElement(value);
        }
    }

    public void clear()
    {
        int length = _numbers.length;
        for (int index = 0;
            index < length;
            ++index)
        {
            _numbers[index] = Long.MIN_VALUE;
            _objects[index] = null;
            _states[index] = 0;
        }
    }

    /**
     * Copying from itself or from null does nothing. Object values, including chunk Vectors and
     * byte arrays, are shared with the source, not cloned.
     */
    public void copyFrom(SyncRow row)
    {
        if (row == this || row == null) {
            return;
        }
        int columnCount = row.getColumnCount();
		reset(row.getColumns());
        if (row instanceof SyncRowImpl) {
            SyncRowImpl impl = (SyncRowImpl)row;
            for (int index = 0; index < columnCount; ++index) {
                _numbers[index] = impl._numbers[index];
                _objects[index] = impl._objects[index];
                _states[index] = impl._states[index];
            }
        } else {
            for (int index = 0; index < columnCount; ++index) {
                // Only plain numbers with no cached box are copied as longs. Everything else goes
                // through setObject, which files Integer and Long back as numbers. An unassigned
                // source column arrives here as null (state 1).
                if (row.getState(index) == 2
                    && !row.hasObject(index))
                {
                    setLong(index, row.getLong(index));
                } else {
                    setObject(index, row.getObject(index));
                }
            }
        }
    }

    public boolean getBoolean(int idx)
    {
        // Truncates to int first, so a long of 4294967296 reads as false.
        return getInt(idx) != 0;
    }

    public byte[] getBytes(int idx)
    {
        Object obj = getObject(idx);
        // Returns null for numbers and for chunked columns, whose object is a Vector.
        return obj instanceof byte[] ? (byte[])obj : null;
    }

    public byte[] getChunk(int idx, int chunk)			
    {
        if (idx < 0 || idx >= getColumnCount()) {
            return null;
        }
        Object obj = _objects[idx];
        if (!(obj instanceof Vector)) {
            return null;
        }
        Vector vec = (Vector)obj;
        int size = vec.size();
        if (chunk < 0 || chunk >= size) {
            return null;
        }
        return ((byte[]) vec.elementAt(chunk));
    }

    public int getColumnCount()
    {
        return _columns.size();
    }

    public Vector getColumns()
    {
        return _columns;
    }

    public int getInt(int idx)
    {
        if (idx >= 0 && idx < getColumnCount()) {
            // Keeps only the low 32 bits; a stored 4294967297 returns 1.
            return (int) _numbers[idx];
        } else {
            return Integer.MIN_VALUE;
        }
    }

    public long getLong(int idx)
    {
        if (idx >= 0 && idx < getColumnCount()) {
            return _numbers[idx];
        } else {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Numbers are boxed lazily and the box is cached in _objects. A value within int range becomes
     * an Integer, otherwise a Long: 3000000000 gives a Long. An out-of-range index or an
     * unassigned column gives null.
     */
    public Object getObject(int idx)			{
        if (idx >= 0 && idx < getColumnCount()) {
            Object obj = _objects[idx];
            if (obj != null) {
                return obj;
            }
            if (_states[idx] == 2) {
                long number = _numbers[idx];
                if (number >= Integer.MIN_VALUE &&
                    number <= Integer.MAX_VALUE)
                {
                    obj = new Integer((int)number);
                } else {
                    obj = new Long(number);
                }
                // After caching, hasObject is true for this column.
                _objects[idx] = obj;
                return obj;
            }
        }
        return null;
    }

    /**
     * getPrefix returns a zeroed prefix buffer of at least the given size.
     */
    public byte[] getPrefix(int size)
    {
        // PERFORMANCE: prefix vector is reused. This avoids having to
        // allocate memory when creating a new message. This could lead to
        // problems if, for whatever reason, some reference is kept on that
        // structure. However, with the code currently written, that
        // shouldn't happen.
        if (_prefix == null || _prefix.length < size) {
            // The buffer only grows and may be longer than size. Only the first size bytes are
            // zeroed, so callers must use size, not length. Each call returns the same array,
            // overwriting the previous prefix.
            _prefix = new byte[size];
        } else {
		    while (size > 0) {
                _prefix[--size] = 0;
            }
        }
        return _prefix;
    }

    /**
     * getPrefixSize returns the number of bytes preceding the row
     * data containing information about the columns whose values
     * are in the row.
     */
    public final int getPrefixSize() {
        // One bit per nullable column and one more per signed column, rounded up to whole bytes.
        // For example, 5 nullable and 4 signed columns make 9 bits, which is 2 bytes.
        int size = _columns.size();
        int count = 0;
        for (int i = 0; i < size; ++i) {
            SyncColumn column = (SyncColumn) _columns.elementAt(i);
            if (column.isNullable())
                ++count;
            if (column.getType().isSigned())
                ++count;
        }
        return (count + 7) / 8;
    }

    public void setOpcode(int opcode)
    {
        _opcode = opcode;
    }

    public int getOpcode()
    {
        return _opcode;
    }

    /**
     * getColumn returns the column at the specified index.
     * 
     */
    public SyncColumn getColumn(int index)
    {
        return (SyncColumn)_columns.elementAt(index);
    }

    /**
     * getBlobCount walks through all the columns to find any type
     * of blob, and return how many there are in the row.
     */
    public int getBlobCount() {
        int count = 0;
        for (int i = 0; i < _columns.size(); ++i)
            if (getColumn(i).getType().isBlob())
                ++count;
        return count;
    }

    public int getState(int idx)
    {
        if (idx >= 0 && idx < getColumnCount()) {
            return _states[idx];
        }
        return 0;
    }

    /**
     * getString returns the value of the column as a string.
     */
    public String getString(int idx)
    {
        Object obj = getObject(idx);
        return obj != null ? obj.toString() : null;
    }

    public boolean hasObject(int idx)
    {
        if (idx >= 0 && idx < getColumnCount()) {
            return _objects[idx] != null;
        }
        // An out-of-range index reports true.
        return true;
    }

    /**
     * isAssigned returns true if the value of the specified column
     * has been set to some value and false otherwise.
     */
    public final boolean isAssigned(int index) {
        return getState(index) != 0;
    }

    /**
     * isInteger returns true if the value of the specified column
     * is of type integer and false otherwise.
     */
    public final boolean isInteger(int index) {
        return getState(index) == 2;
    }

    /**
     * isNull returns true if the value of the specified column
     * is of type null and false otherwise.
     */
    public final boolean isNull(int index) {
        return getState(index) == 1;
    }

    /**
     * isObject returns true if the value of the specified column
     * is of type object and false otherwise.
     */
    public final boolean isObject(int index) {
        return getState(index) == 3;
    }

    /**
     * The arrays are reallocated only when too small, so after a switch to fewer columns they can
     * be longer than getColumnCount; clear() still resets every slot. Always returns true.
     */
    public boolean reset(Vector columns)
    {
        _columns = columns;
        if (_numbers == null || _numbers.length < _columns.size()) {
            _objects = new Object[getColumnCount()];
            _numbers = new long[getColumnCount()];
            _states = new byte[getColumnCount()];
        }
        clear();
        return true;
    }

    public void setBoolean(int idx, boolean value)
    {
        setLong(idx, (long)(value ? 1 : 0));
    }

    public void setInt(int idx, int value)
    {
        setLong(idx, (long)value);
    }

    public void setLong(int idx, long value)
    {
        if (idx >= 0 && idx < getColumnCount()) {
            _numbers[idx] = value;
            // Drops any cached box so getObject re-boxes the new value.
            _objects[idx] = null;
            _states[idx] = 2;
        }
    }

    public void setObject(int idx, Object value)
    {
        if (idx < 0 || idx >= getColumnCount()) {
            return;
        }
        // Integer and Long are stored as numbers (state 2) and keep the given box as the cache. A
        // null value means null (state 1), not unassigned.
        if (value instanceof Integer)
        {
            _numbers[idx] = ((Integer)value).intValue();
            _objects[idx] = value;
            _states[idx] = 2;
        } else if (value instanceof Long) {
            _numbers[idx] = ((Long)value).longValue();
            _objects[idx] = value;
            _states[idx] = 2;
        } else {
            _numbers[idx] = Long.MIN_VALUE;
            _objects[idx] = value;
            _states[idx] = (byte)(value != null
                                  ? 3
                                  : 1);
        }
    }

	/**
     * toPrettyPrinter
     */
    public Debug.PrettyPrinter toPrettyPrinter(Debug.PrettyPrinter pp)
    {
        if (pp == null) {
            pp = new Debug.PrettyPrinter();
        }
        pp.print("row(");
        for (int i = 0; i < getColumnCount(); ++i) {
            if (i > 0) {
                pp.print(',');
            }
            byte state = _states[i];
            if (state == 2) {
                pp.print(_numbers[i]);
            } else if (state == 3) {
                // Object values are printed only as their state, not their contents.
                pp.print('{');
                pp.print(state);
                pp.print('}');
            } else if (state == 1) {
                pp.print("<null>");
            } else {
                pp.print("<unassigned>");
            }
        }
        pp.print(')');
		return pp;
    }

    public String toString()
    {
        Debug.PrettyPrinter pp = toPrettyPrinter(null);
		return pp.toString();
    }
}
