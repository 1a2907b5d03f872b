package welredex.ml.uljprotocol;

import java.util.Vector;

/**
 * A named table: its ordered columns, publication membership bits and lazily computed primary-key
 * data.
 */
public class SyncTable
{
    /**
     * the name of the table.
     * The table is assumed owned by the owner in the schema. Related
     * objects (such as columns) are associated to this table.
     */
    private final String _name;
    /**
     * the columns that belong to this table
     */
    private final Vector _columns;
    /**
     * place to keep track of blob columns
     * to ease traversal of all blobs for a table
     */
    private int _blobCount = 0;
    /**
     * place to keep track of primary key columns
     * to ease traversal of all columns in the
     * table's primary key.
     */
    private int[] _pkeyColumns = null;
    /**
     * Prefix size of the primary key columns.
     * Computed and cached only when required.
     */
    private int _pkeyPrefixSize = -1;
    /**
     * the pre-computed number of primary key columns.
     * This count is computed on first access, and reset
     * when any new column is added.
     */
    private int _primaryCount = -1;
    /**
     * the publications the table belongs to.
     */
    private int _pubMembership = 0;

    /**
     * SyncTable constructs a new table.
     * 
     * @param		name			the table name
     * @param		pubMembership	the publications the table belongs to
     */
    public SyncTable(String name, int pubMembership)
    {
        _columns = new Vector();
        _name = name;
        _pubMembership = pubMembership;
    }
    /**
     * addColumn adds a column to the array of columns.
     */
    public final void addColumn(SyncColumn column)
    {
        // Resets the cached key count so the next getPrimaryColumnCount recounts.
        _columns.addElement(column);
        _primaryCount = -1;
        if (column.getType().isBlob()) {
            ++_blobCount;
        }
    }

    /**
     * addColumn creates a column and adds it to the array of columns.
     */
    public final void addColumn(String name, SyncType type,
        boolean nullable, boolean pkey)
    {
        addColumn(new SyncColumn(name, type, nullable, pkey));
    }

    /**
     * createRow creates a new row with the correct number of columns in it.
     */
    public final SyncRow createRow()
    {
        // The row holds this table's own column Vector, not a copy.
        return new SyncRowImpl(getColumns());
    }

    /**
     * getBlobCount returns the number of blob columns in the table.
     */
    public final int getBlobCount()
    {
        return _blobCount;
    }

    /**
     * getColumnCount returns the number of columns in the table.
     */
    public final int getColumnCount()
    {
        return _columns.size();
    }

    /**
     * getColumns returns the vector of columns being part of the table.
     */
    public final Vector getColumns()
    {
        // Returns the live Vector, not a copy.
        return _columns;
    }

    /**
     * Returns the column at the given index.
     */
    public final SyncColumn getColumn(int index)
    {
        // Returns null for an out-of-range index.
        if (index < 0 || index >= _columns.size()) {
            return null;
        }
        return (SyncColumn)_columns.elementAt(index);
    }

    /**
     * getName returns the name of the table.
     */
    public final String getName()
    {
        return _name;
    }

    /**
     * getPKeyPrefixSize returns the prefix size in bytes for the
     * primary key columns.
     */
    public final int getPKeyPrefixSize()
    {
        // Computed on the first call and then reused. Each primary-key column adds one bit if it
        // is nullable and one more if its type is signed or bit. For example, 3 bits round up to 1
        // byte and 9 bits to 2 bytes.
        if (_pkeyPrefixSize < 0) {
            int size = _columns.size();
            int n = 0;
            for (int i = 0; i < size; ++i) {
                SyncColumn col = (SyncColumn)_columns.elementAt(i);
                if (col.isPrimaryKey()) {
                    if (col.isNullable()) {
                        ++n;
                    }
                    SyncType type = col.getType();
                    if (type.isSigned() || type.isBit()) {
                        ++n;
                    }
                }
            }
            // Compute the number of bytes required.
            _pkeyPrefixSize = (n + 7) / 8;
        }
        return _pkeyPrefixSize;
    }

    /**
     * getPrimaryColumns returns the indexes of all the columns which
     * are part of the primary key of the table.
     */
    public final int[] getPrimaryColumns()
    {
        if (_pkeyColumns == null) {
            // Built once on the first call. Indexes are listed in column order, and n ends equal
            // to the primary column count.
            _pkeyColumns = new int[getPrimaryColumnCount()];
            for (int index = 0, n = 0, size = _columns.size();
                index < size;
                ++index)
            {
                if (((SyncColumn)_columns.elementAt(index)).isPrimaryKey()) {
                    _pkeyColumns[n++] = index;
                }
            }
        }
        return _pkeyColumns;
    }

    /**
     * getPrimaryColumnCount returns the number of columns which are
     * part of the primary key of the table.
     */
    public final int getPrimaryColumnCount()
    {
        // -1 means not yet counted.
        if (_primaryCount < 0) {
            int size = _columns.size();
            int primary_count = 0;
            // Find the number of primary keys columns in the table.
            for (int i = 0; i < size; ++i) {
                SyncColumn col = (SyncColumn)_columns.elementAt(i);
                if (col.isPrimaryKey()) {
                    ++primary_count;
                }
            }
            _primaryCount = primary_count;
        }
        return _primaryCount;
    }

    /**
     * getPublicationMembership returns the publications the table
     * belongs to.
     */
    public final int getPublicationMembership()
    {
        return _pubMembership;
    }

	/**
     * toPrettyPrinter
     */
    public final Debug.PrettyPrinter toPrettyPrinter(Debug.PrettyPrinter pp)
    {
        if (pp == null) {
            pp = new Debug.PrettyPrinter();
        }
        pp.print("table(");
        pp.print(_name);
        pp.println("){");
        pp.increment();
        int count = getColumnCount();
        for (int i = 0; i < count; ++i) {
            getColumn(i).toPrettyPrinter(pp);
            pp.newline();
        }
        pp.decrement();
        pp.print('}');
		return pp;
    }

    /**
     * Convenience function that prints the table, and returns
     * the result as a string.
     */
    public final String toString()
    {
        Debug.PrettyPrinter pp = toPrettyPrinter(null);
        return pp.toString();
    }
}
