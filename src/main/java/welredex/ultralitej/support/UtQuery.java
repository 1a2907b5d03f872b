package welredex.ultralitej.support;

import welredex.ultralitej.CollectionOfValueReaders;
import welredex.ultralitej.Connection;
import welredex.ultralitej.DecimalNumber;
import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ResultSet;
import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.InputStream;
import java.io.Reader;
import java.util.Date;

/**
 * This is a support class to make doing queries with a UL connection slightly easier.
 * It takes in a connection and a sql query, and after each call to next() lets you access
 * the result set via SQL column name or number.
 */
public class UtQuery implements CollectionOfValueReaders {
    
    /**
     * The result set is opened in the constructor, so the query runs once at creation; close()
     * closes only the statement.
     */
    private PreparedStatement _ps;
    private ResultSet _rs;
    
    /**
     * Any failure in prepareStatement or executeQuery is thrown from the constructor, leaving no
     * object to close.
     */
    public UtQuery(Connection c,String sql) throws ULjException
    {
	_ps = c.prepareStatement(sql);
	_rs = _ps.executeQuery();
    }
    
    public void close() throws ULjException
    {
        _ps.close();
    }
    
    /**
     * Must be called and return true before any getter reads the current row.
     */
    public boolean next() throws ULjException
    {
        return _rs.next();
    }
  

    /**
     * @return true when columnExpression is NULL.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#isNull(int)
     */
    public final boolean isNull(int columnExpression) throws ULjException {
	// Every getter below forwards to the current row of _rs, so column numbers start at 1 and the
	// value depends on the last next().
	return _rs.isNull(columnExpression);
    }

    /**
     * @return true when columnExpression is NULL.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#isNull(java.lang.String)
     */
    public final boolean isNull(String columnExpression) throws ULjException {
	return _rs.isNull(columnExpression);
    }

    /**
     * @return the value stored in columnExpression as a Java boolean.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getBoolean(int)
     */
    public final boolean getBoolean(int columnExpression) throws ULjException {
	return _rs.getBoolean(columnExpression);
    }

    /**
     * @return the value stored in columnExpression as a Java boolean
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getBoolean(java.lang.String)
     */
    public final boolean getBoolean(String columnExpression) throws ULjException {
	return _rs.getBoolean(columnExpression);
    }

    /**
     * 
     * @return the value stored in columnExpression as a byte[].
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getBytes(int)
     */
    public final byte[] getBytes(int columnExpression) throws ULjException {
	return _rs.getBytes(columnExpression);
    }

    /**
     * @return the value stored in columnExpression as a byte[].
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getBytes(java.lang.String)
     */
    public final byte[] getBytes(String columnExpression) throws ULjException {
	return _rs.getBytes(columnExpression);
    }

    /**
     * 
     * @return the stream representing the blob value in columnExpression.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getBlobInputStream(int)
     */
    public final InputStream getBlobInputStream(int columnExpression) throws ULjException {
	return _rs.getBlobInputStream(columnExpression);
    }

    /**
     * @return the stream representing the blob value in columnExpression.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getBlobInputStream(java.lang.String)
     */
    public final InputStream getBlobInputStream(String columnExpression) throws ULjException {
	return _rs.getBlobInputStream(columnExpression);
    }

    /**
     * @return the character stream representing the clob value in columnExpression.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getClobReader(int)
     */
    public final Reader getClobReader(int columnExpression) throws ULjException {
	return _rs.getClobReader(columnExpression);
    }

    /**
     * @return the character stream representing the clob value in columnExpression,
     *  or null when columnExpression is NULL.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getClobReader(java.lang.String)
     */
    public final Reader getClobReader(String columnExpression) throws ULjException {
	return _rs.getClobReader(columnExpression);
    }

    /**
     * @return the Java date object found in colExpression, or null when columnExpression is NULL.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getDate(int)
     */
    public final Date getDate(int columnExpression) throws ULjException {
	return _rs.getDate(columnExpression);
    }

    /**
     * @return the Java date object found in colExpression, or null when columnExpression is NULL.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getDate(java.lang.String)
     */
    public final Date getDate(String columnExpression) throws ULjException {
	return _rs.getDate(columnExpression);
    }

    /**
     * @return the Java DecimalNumber value found in the columnExpression, or null when columnExpression is NULL.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getDecimalNumber(int)
     */
    public final DecimalNumber getDecimalNumber(int columnExpression)
	    throws ULjException {
	return _rs.getDecimalNumber(columnExpression);
    }

    /**
     * @return the Java DecimalNumber value found in the columnExpression, or null when columnExpression is NULL.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getDecimalNumber(java.lang.String)
     */
    public final DecimalNumber getDecimalNumber(String columnExpression)
	    throws ULjException {
	return _rs.getDecimalNumber(columnExpression);
    }

    /**
     * @return the value stored in the required column as a double.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getDouble(int)
     */
    public final double getDouble(int columnExpression) throws ULjException {
	return _rs.getDouble(columnExpression);
    }

    /**
     * @return the value stored in the required column as a double.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getDouble(java.lang.String)
     */
    public final double getDouble(String columnExpression) throws ULjException {
	return _rs.getDouble(columnExpression);
    }

    /**
     * @return the value stored in columnExpression expressed as a float.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getFloat(int)
     */
    public final float getFloat(int columnExpression) throws ULjException {
	return _rs.getFloat(columnExpression);
    }

    /**
     * @return the value stored in columnExpression expressed as a float. 
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getFloat(java.lang.String)
     */
    public final float getFloat(String columnExpression) throws ULjException {
	return _rs.getFloat(columnExpression);
    }

    /**
     * @return the value stored in columnExpression expressed as an int.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getInt(int)
     */
    public final int getInt(int columnExpression) throws ULjException {
	return _rs.getInt(columnExpression);
    }

    /**
     * @return the value stored in columnExpression expressed as an int. 
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getInt(java.lang.String)
     */
    public final int getInt(String columnExpression) throws ULjException {
	return _rs.getInt(columnExpression);
    }

    /**
     * @return the value stored in columnExpression expressed as a long.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getLong(int)
     */
    public final long getLong(int columnExpression) throws ULjException {
	return _rs.getLong(columnExpression);
    }

    /**
     * @return the value stored in columnExpression expressed as a long.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getLong(java.lang.String)
     */
    public final long getLong(String columnExpression) throws ULjException {
	return _rs.getLong(columnExpression);
    }

    /**
     * 
     * @return the ordinal expressed by the columnExpression.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getOrdinal(java.lang.String)
     */
    public final int getOrdinal(String columnExpression) throws ULjException {
	return _rs.getOrdinal(columnExpression);
    }

    /**
     * @return the Java string value found in the column.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getString(int)
     */
    public final String getString(int columnExpression) throws ULjException {
	return _rs.getString(columnExpression);
    }

    /**
     * @return the Java string value found in the column.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getString(java.lang.String)
     */
    public final String getString(String columnExpression) throws ULjException {
	return _rs.getString(columnExpression);
    }

    /**
     * 
     * @return the Value value found in column.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getValue(int)
     */
    public final Value getValue(int columnExpression) throws ULjException {
	return _rs.getValue(columnExpression);
    }

    /**
     * 
     * @return the Value value found in column.
     * @param columnExpression either column number (starting at 1) or column name.
     * @throws ULjException 
     *
     * @see welredex.ultralitej.CollectionOfValueReaders#getValue(java.lang.String)
     */
    public final Value getValue(String columnExpression) throws ULjException {
	return _rs.getValue(columnExpression);
    }
}
