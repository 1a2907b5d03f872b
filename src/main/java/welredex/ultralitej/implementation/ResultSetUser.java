/*
 * Presents a query's rows through the public result-set and metadata interfaces by forwarding each
 * call to a prepared query object. Every call except getState runs inside a lock on the shared
 * DbMgr._databases object, so navigation and reads do not interleave with other code holding that
 * lock. close releases the query's result set and drops the reference. After that, next, previous
 * and getColumnCount fail with error -908, while the other getters pass straight through to the
 * query.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.DecimalNumber;
import welredex.ultralitej.ResultSet;
import welredex.ultralitej.ResultSetMetadata;
import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.InputStream;
import java.io.Reader;
import java.util.Date;

final class ResultSetUser implements ResultSet,
    ResultSetMetadata
{
    ResultSetUser( PrepStmtQuery prepStmt )
    {
        _prep_stmt = prepStmt;
    }

    /**
     * A null query reference means the result set was closed; error -908 is raised through
     * JrException.
     */
    private void verifyNotClosed()
        throws ULjException
    {
        if ( _prep_stmt == null )
            JrException.throwException( -908 );
    }

    public byte getState()
    {
        // Reads the state from the query's root without taking the lock.
        return _prep_stmt.getRoot().getState();
    }

    public final void close()
        throws ULjException
    {
        // The query closes its result set before the reference is cleared, and both happen under
        // the lock, so no locked call runs between them.
        synchronized( DbMgr._databases )
        {
            _prep_stmt.closeRs();
            _prep_stmt = null;
        }
    }

    public final ResultSetMetadata getResultSetMetadata()
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            // Returns the same object, since the class implements both the result-set and metadata
            // interfaces.
            return this;
        }
    }

    public final boolean next()
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyNotClosed();
            // Moves the query's cursor, and previous moves it back the same way; the boolean comes
            // from the query and is returned while the lock is still held.
            return _prep_stmt.next();
        }
    }

    public final boolean previous()
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyNotClosed();
            return _prep_stmt.previous();
        }
    }

    public final int getColumnCount()
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyNotClosed();
            // The column count is the length of the select list held by the query's root.
            return _prep_stmt.getRoot().getSelect().countList();
        }
    }

    public final boolean isNull( int n )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            // Column reads come in pairs, by column number and by name, and each forwards to the
            // same-named query method; unlike next, these do not check for close first.
            return _prep_stmt.isNull( n );
        }
    }

    public final boolean isNull( String name )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.isNull( name );
        }
    }

    public final boolean getBoolean( int n )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getBoolean( n );
        }
    }

    public final boolean getBoolean( String name )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getBoolean( name );
        }
    }

    public final byte[] getBytes( int n )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getBytes( n );
        }
    }

    public final byte[] getBytes( String name )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getBytes( name );
        }
    }
    
    public final InputStream getBlobInputStream( int n )
        throws ULjException
    {
        synchronized (DbMgr._databases)
        {
            // Blob and clob accessors return a stream or reader from the query; the lock covers
            // only getting it, not later reads from it.
            return _prep_stmt.getBlobInputStream(n);
        }
    }    

    public final InputStream getBlobInputStream( String name )
        throws ULjException
    {
        synchronized (DbMgr._databases)
        {
            return _prep_stmt.getBlobInputStream(name);
        }
    }   
    
    public final Reader getClobReader( int n )
        throws ULjException
    {
        synchronized (DbMgr._databases)
        {
            return _prep_stmt.getClobReader(n);
        }
    }   

    public final Reader getClobReader( String name )
        throws ULjException
    {
        synchronized (DbMgr._databases)
        {
            return _prep_stmt.getClobReader(name);
        }
    }
    
    public final Date getDate( int n )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getDate( n );
        }
    }

    public final Date getDate( String name )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getDate( name );
        }
    }

    public final DecimalNumber getDecimalNumber( int n )    
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getDecimalNumber( n );
        }
    }
    
    public final DecimalNumber getDecimalNumber( String name )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getDecimalNumber( name );
        }
    }
    
    public final double getDouble( int n )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getDouble( n );
        }
    }

    public final double getDouble( String name )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getDouble( name );
        }
    }

    public final float getFloat( int n )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getFloat( n );
        }
    }

    public final float getFloat( String name )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getFloat( name );
        }
    }

    public final int getInt( int n )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getInt( n );
        }
    }

    public final int getInt( String name )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getInt( name );
        }
    }

    public final long getLong( int n )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getLong( n );
        }
    }

    public final long getLong( String name )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getLong( name );
        }
    }

    public final int getOrdinal( String name )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            // The name lookup is forwarded to the query's getOrdinalReader.
            return _prep_stmt.getOrdinalReader( name );
        }
    }

    public String getString( int n )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getString( n );
        }
    }

    public final String getString( String name )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return _prep_stmt.getString( name );
        }
    }
    
    public final Value getValue( int n )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            // The query's value object is cast to the public Value interface.
            return (Value) _prep_stmt.getValue( n );
        }
    }

    public final Value getValue( String name )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return (Value) _prep_stmt.getValue( name );
        }
    }

    /**
     * Set by the constructor and cleared by close; null marks a closed result set.
     */
    PrepStmtQuery _prep_stmt;
}
