/*
 * Holds one synchronized column's name, type, nullability and primary key flag, fixed at
 * construction, and renders them as text through a pretty printer that toString creates fresh and
 * toPrettyPrinter can also extend.
 */
package welredex.ml.uljprotocol;

/**
 * SyncColumn describes one column of a synchronized table: its name,
 * its type, and whether it is nullable and part of the primary key.
 */
public final class SyncColumn {
    private final String _name;
    private final SyncType _type;
    private final boolean _nullable;
    private final boolean _pkey;

    public SyncColumn(String name, SyncType type, boolean nullable, boolean pkey)
    {
        _name = name;
        _type = type;
        _nullable = nullable;
        _pkey = pkey;
    }

    public final String getName()
    {
        return _name;
    }

    public final SyncType getType()
    {
        return _type;
    }

    /**
     * RowpackData and RowpackReader give a nullable column a null bit in the row prefix.
     */
    public final boolean isNullable()
    {
        return _nullable;
    }

    public final boolean isPrimaryKey()
    {
        return _pkey;
    }

	/**
     * toPrettyPrinter
     */
    public final Debug.PrettyPrinter toPrettyPrinter(Debug.PrettyPrinter pp)
    {
        // A null printer means a new one is made, which is how toString calls it.
        if (pp == null) {
            pp = new Debug.PrettyPrinter();
        }
        pp.print(_name);
        pp.print(' ');
        pp.print(_type);
        // Only flags that differ from the default print, so a non-nullable key column ends with "
        // not null primary key".
        if (!_nullable) {
            pp.print(" not null");
        }
        if (_pkey) {
            pp.print(" primary key");
        }
		return pp;
    }

    public final String toString()
    {
        Debug.PrettyPrinter pp = toPrettyPrinter(null);
		return pp.toString();
    }
}
