package welredex.ultralitej;

import java.io.InputStream;
import java.io.Reader;
import java.util.Date;

/**
The 'CollectionOfValueReaders' interface defines the 'get' methods for
reading columns of data from containers such as Result Sets.
<p>
Data values can be retrieved by column ordinal position or by column name.
</p>
@see Value
*/
public interface CollectionOfValueReaders
{
    /** Returns the specified column's data. */
    int getInt( int columnIndex ) throws ULjException;
    /** Returns the specified column's data. */
    int getInt( String columnName ) throws ULjException;

    /** Returns the specified column's data. */
    long getLong( int columnIndex ) throws ULjException;
    /** Returns the specified column's data. */
    long getLong( String columnName ) throws ULjException;

    /** Returns the specified column's data. */
    boolean getBoolean( int columnIndex ) throws ULjException;
    /** Returns the specified column's data. */
    boolean getBoolean( String columnName ) throws ULjException;

    /** Returns the specified column's data. */
    DecimalNumber getDecimalNumber( int columnIndex ) throws ULjException;
    /** Returns the specified column's data. */
    DecimalNumber getDecimalNumber( String columnName ) throws ULjException;

    /** Returns the specified column's data. */
    float getFloat( int columnIndex ) throws ULjException;
    /** Returns the specified column's data. */
    float getFloat( String columnName ) throws ULjException;

    /** Returns the specified column's data. */
    double getDouble( int columnIndex ) throws ULjException;
    /** Returns the specified column's data. */
    double getDouble( String columnName ) throws ULjException;

    /** Returns the specified column's data. */
    String getString( int columnIndex ) throws ULjException;
    /** Returns the specified column's data. */
    String getString( String columnName ) throws ULjException;

    /** Returns the specified column's data. */
    byte[] getBytes( int columnIndex ) throws ULjException;
    /** Returns the specified column's data. */
    byte[] getBytes( String columnName ) throws ULjException;

    /** Returns the specified column's data. */
    Date getDate( int columnIndex ) throws ULjException;
    /** Returns the specified column's data. */
    Date getDate( String columnName ) throws ULjException;

    /** Returns an input stream representing the BLOB being read */
    InputStream getBlobInputStream( int columnIndex ) throws ULjException;
    /** Returns an input stream representing the BLOB being read */
    InputStream getBlobInputStream( String columnName ) throws ULjException;

    /**
    Returns a Reader over the character data of the column.
    */
    Reader getClobReader( int columnIndex ) throws ULjException;
    /**
    Returns a Reader over the character data of the column.
    */
    Reader getClobReader( String columnName ) throws ULjException;
    
    /**
    Returns a boolean value of true if the column contains a NULL value
    */
    boolean isNull( int columnIndex ) throws ULjException;
    /**
    Returns a boolean value of true if the column contains a NULL value
    */
    boolean isNull( String columnName ) throws ULjException;

    /**
    Return the 'Value' which represents the specified column
    */
    Value getValue( int columnIndex ) throws ULjException;
    /**
    Return the 'Value' which represents the specified column
    */
    Value getValue( String columnName ) throws ULjException;

    /** Returns the ordinal value associated with the given column name */
    int getOrdinal( String columnName ) throws ULjException;    
}
