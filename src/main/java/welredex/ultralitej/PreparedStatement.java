package welredex.ultralitej;

/**
The 'PreparedStatement' interface represents a prepared SQL statement.
@see Value
@see Connection#prepareStatement(String)
*/
public interface PreparedStatement extends CollectionOfValueWriters
{
    /**
    Executes the statement.
    @see #executeQuery
    @throws ULjException
    @see ResultSet
    @see #getResultSet
    @see #getUpdateCount
    */
    boolean execute() throws ULjException;
    
    
    /**
    Returns the update count of the executed statement.
    @throws ULjException
    @see #execute
     */
    int getUpdateCount() throws ULjException;

    
    /**
     *  Executes a SELECT query as a ResultSet.
     */
    ResultSet executeQuery() throws ULjException;

    
    /**
    Returns the result set of the executed statement.
    @see welredex.ultralitej.ResultSet
    @see #executeQuery
    @throws ULjException
     */
    ResultSet getResultSet()
    throws ULjException;

    
    /**
    Returns true if the executed statement has a result set.
    @see #getResultSet
    @throws ULjException
     */
    boolean hasResultSet() throws ULjException;

    
    /**
    Returns the query plan of this statement
     */
    String getPlan() throws ULjException;
    
    
    /**
    Releases the resources of a prepared statement.
    @throws ULjException
     */
    void close() throws ULjException;
}
