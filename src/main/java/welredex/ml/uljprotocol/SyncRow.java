package welredex.ml.uljprotocol;

import java.util.Vector;

/**
 * SyncRow is one row of a synchronized table, as the sync protocol reads and writes it.
 * @see SyncRowImpl
 */
public interface SyncRow {
    /**
     * idx is a column's position in getColumns, counted from 0.
     */
    public byte[] getBytes(int idx);
    public int getColumnCount();
    public Vector getColumns();
    public int getInt(int idx);
    public long getLong(int idx);
    public Object getObject(int idx);
    /**
     * RowpackData writes a state of 0 or 1 as null; higher states have a value.
     */
    public int getState(int idx);
    public String getString(int idx);
    public boolean hasObject(int idx);
    public void setInt(int idx, int value);
    public void setLong(int idx, long value);
    public void setObject(int idx, Object value);
}
