package welredex.ultralitej;

/** 
A 'ResultSet' object holds the returned data from a statement. 
Each call to the 'next' method of the ResultSet moves the ResultSet cursor
one row forward. The data is accessed through the get methods 
of the CollectionOfValueReaders interface using either column numbers or column names. 

@see ResultSetMetadata
*/
public interface ResultSet extends CollectionOfValueReaders
{
    /**
    Advances the cursor to the next row in the ResultSet, making the
    next row the current row.
    @return True is returned if the operation was successful, false if there is no valid row at the returned cursor location.
     */
    boolean next() throws ULjException;
    
    
    /**
     * Moves the cursor to the previous row in the result set.
     * @return True is returned if the operation was successful, false if there is no valid row at the returned cursor location.
     */
    boolean previous()
    throws ULjException;

    
    /**
     * get the metadata associated with this result set
     *
     * @return Metadata object associated with the ResultSet
     * @throws ULjException
     * @see ResultSetMetadata
     */
    ResultSetMetadata getResultSetMetadata()
    throws ULjException;

    
    /**
    Closes this result set.
    **/
    void close()
    throws ULjException;
}
