package welredex.ultralitej;

/**
'ColumnSchema' is the basic object used for describing the schema
of a column.
*/
public interface ColumnSchema
{
    /** Apply no autoincrement or default value to column data */
    static final byte COLUMN_DEFAULT_NONE = (byte)0;
    /** Defines a default value using an auto-incremented value. */
    static final byte COLUMN_DEFAULT_AUTOINC = (byte)1;
    /** Defines a default value using a global auto-incremented value. */
    static final byte COLUMN_DEFAULT_GLOBAL_AUTOINC = (byte)2;
    /** Defines a default value using the current date for this row. */
    static final byte COLUMN_DEFAULT_CURRENT_DATE = (byte)3;
    /** Defines a default value using the current time for this row. */
    static final byte COLUMN_DEFAULT_CURRENT_TIME = (byte)4;
    /** Defines a default value using the current timestamp for this row. */
    static final byte COLUMN_DEFAULT_CURRENT_TIMESTAMP = (byte)5;
    /** Defines a default value using a system-generated UUID for this row. */
    static final byte COLUMN_DEFAULT_UNIQUE_ID = (byte)6;
    /** Defines a constant, user-specified default value. */
    static final byte COLUMN_DEFAULT_CONSTANT = (byte)7;

    /**
    Sets whether this column is a nullable column.
    @param is_nullable
        This should be true if the column is supposed to accept NULL values.
     */
    ColumnSchema setNullable( boolean is_nullable );

    /**
    Sets this column to be a default column of the type specified.
    @param default_type
        One of the COLUMN_DEFAULT_ constants.
    @see welredex.ultralitej.ColumnSchema#COLUMN_DEFAULT_AUTOINC
    @see welredex.ultralitej.ColumnSchema#COLUMN_DEFAULT_CURRENT_TIMESTAMP
     */
    ColumnSchema setDefault( byte default_type );
}
