package welredex.ultralitej;

/**
'IndexSchema' is the object used for creating indices to be associated
with a specific TableSchema object.  These indices may be specified
as unique or nonunique and may be composed of columns in ascending
or descending order.
 */
public interface IndexSchema
{
    /** Define a column in the index that is sorted in ascending order. */
    static final byte ASCENDING = (byte)0;
    /** Define a column in the index that is sorted in descending order. */
    static final byte DESCENDING = (byte)1;
    /** Defines a unique key. */
    static final byte UNIQUE_KEY = (byte)1;
    /** Defines a unique index. */
    static final byte UNIQUE_INDEX = (byte)2;
    /** Defines a persistent index. */
    static final byte PERSISTENT = (byte)4;
    /** Defines the primary index. */
    static final byte PRIMARY_INDEX = (byte)8;
        
    /**
    Adds the column specified to the index definition
    and defines the ascending/descending ordering of this column
    in the index.
    @param column_option_flags
        ASCENDING or DESCENDING
    @see welredex.ultralitej.IndexSchema#ASCENDING
    @see welredex.ultralitej.IndexSchema#DESCENDING
     */
    IndexSchema addColumn( String column_name, byte column_option_flags )
    throws ULjException;
}
