/*
 * Base settings shared by configurations: database name, password and page size, plus a count of
 * open connections. incrementConnections and decrementConnections move the count, and
 * verifyNoConnection throws unless it is zero, so the setters only succeed while nothing is
 * connected. Subclasses decide how persistence is created or opened.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.Configuration;
import welredex.ultralitej.ULjException;

public abstract class JrConfiguration implements Configuration {
    //Internal Members - PSettings
    private String _db_name;
    protected String _password;
    /**
     * Package-private and not set here; it is 0 unless a subclass constructor sets it, as
     * JrConfigPersistent does with 1024.
     */
    int _page_size;

    //Internal Members - PFlags
    protected int _num_connections;

    public JrConfiguration() {
        _num_connections = 0;
        // Default password until setPassword replaces it.
        _password = "dba";
    }

    abstract DbPersistence createNewPersistence()
      throws ULjException;

    abstract DbPersistence createOldPersistence()
      throws ULjException;

    void incrementConnections() {
        _num_connections++;
    }

    void decrementConnections() {
        _num_connections--;
    }

    void verifyNoConnection()
        throws ULjException
    {
        // Any count other than zero fails, including a negative one left by unmatched decrements.
        if (_num_connections != 0) {
            JrException.throwException( -1276 );
        }
    }

    // ---------------------------------------------------------------------------------------------
    // PUBLIC INTERFACE - Part of Configuration

    public final String getDatabaseName() {
        return _db_name;
    }

    public final int getPageSize() {
        return _page_size;
    }

    public final String getPassword() {
        return _password;
    }

    public final Configuration setDatabaseName( String name )
        throws ULjException
    {
        verifyNoConnection();
        _db_name = name;
        return this;
    }

    public final Configuration setPageSize( int size )
        throws ULjException
    {
        verifyNoConnection();
        // The accepted range is 256 to 32767 inclusive. For example, 255 throws -972, 32768 throws
        // -97 and 512 is stored.
        if ( size < 256 ) {
            JrException.throwException( -972, size );
        }
        else if ( size > 32767 ) {
            JrException.throwException( -97, size );
        }
        _page_size = size;
        return this;
    }

    public final Configuration setPassword( String password )
        throws ULjException
    {
        verifyNoConnection();
        // Null or empty input throws -218, so the stored password is never null or empty.
        if ( password == null || password.length() == 0 ) {
            JrException.throwException( -218 );
        }
        _password = password;
        return this;
    }
}
