package welredex.ultralitej;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Date;

/**
'CollectionOfValueWriters' is a generic interface for an entity
which implements the 'set' methods used to write column values into
collections such as PreparedStatements.
<p>
Data values can be assigned by ordinal column position or by column name.
</p>
@see Value
@see PreparedStatement
 */
public interface CollectionOfValueWriters
{    
    /**
    Write a boolean value into the column.
    */
    void set( int columnIndex, boolean value ) throws ULjException;
    /**
    Write a boolean value into the column.
    @see CollectionOfValueWriters#set(int, boolean)
    */
    void set( String columnName, boolean value ) throws ULjException;

    /** Write a 'DecimalNumber' value into the column. */
    void set( int columnIndex, DecimalNumber value )
    throws ULjException;

    /**
    Write an int value into the column. */
    void set( int columnIndex, int value ) throws ULjException;
    /**
    Write an int value into the column.
    @see CollectionOfValueWriters#set(int, int) 
    */
    void set( String columnName, int value )
    throws ULjException;

    /** Write a 'java.util.Date' value into the column. */
    void set( int columnIndex, Date value )
    throws ULjException;
    /**
    Write a 'java.util.Date' value into the column.
    @see CollectionOfValueWriters#set(int, Date) 
     */
    void set( String columnName, Date value )
    throws ULjException;

    /**
    Write a long value into the column.
    */
    void set( int columnIndex, long value ) throws ULjException;
    /**
    Write a long value into the column.
    @see CollectionOfValueWriters#set(int, long) 
    */
    void set( String columnName, long value )
    throws ULjException;

    /**
    Write a float value into the column.
    */
    void set( int columnIndex, float value ) throws ULjException;
    /**
    Write a float value into the column.
    @see CollectionOfValueWriters#set(int, float) 
    */
    void set( String columnName, float value )
    throws ULjException;

    /**
    Write a double value into the column.
    */
    void set( int columnIndex, double value ) throws ULjException;
    /**
    Write a double value into the column.
    @see CollectionOfValueWriters#set(int, double)
    */
    void set( String columnName, double value )
    throws ULjException;

    /**
    Write binary data into the column. */
    void set( int columnIndex, byte value[] ) throws ULjException;
    /**
    Write binary data into the column.
    @see CollectionOfValueWriters#set(int, byte[]) 
    */
    void set( String columnName, byte value[] )
    throws ULjException;

    /** Write character data into the column. */
    void set( int columnIndex, String value ) throws ULjException;
    /**
    Write character data into the column.
    @see CollectionOfValueWriters#set(int, String) 
    */
    void set( String columnName, String value )
    throws ULjException;

    /**
    Write data from the 'welredex.ultralitej.Value' object into the column.
    */
    void set( int columnIndex, Value value ) throws ULjException;
    /**
    Write data from the 'welredex.ultralitej.Value' object into the column.
    @see CollectionOfValueWriters#set(int, Value)
    */
    void set( String columnName, Value value )
    throws ULjException;

    /** Sets the column specified to be null. */  
    void setNull( int columnIndex ) throws ULjException;
    /**
    Sets the column specified to be null.
    @see CollectionOfValueWriters#setNull(int)
    */
    void setNull( String columnName )
    throws ULjException;

    /**
    Returns the output stream in which BLOB data can be written
    into the column specified.
    */
    OutputStream getBlobOutputStream( int columnIndex ) throws ULjException;
    /**
    Returns the output stream in which BLOB data can be written
    into the column specified.
    @see CollectionOfValueWriters#getBlobOutputStream(int)
    */
    OutputStream getBlobOutputStream( String columnName ) throws ULjException;

    /**
    Returns a Writer through which character data can be written
    into the column specified.
    */
    Writer getClobWriter( int columnIndex ) throws ULjException;
    /**
    Returns a Writer through which character data can be written
    into the column specified.
    */
    Writer getClobWriter( String columnName ) throws ULjException;
    
    /** Returns the ordinal value associated with the given column name */
    int getOrdinal( String columnName ) throws ULjException;
}
