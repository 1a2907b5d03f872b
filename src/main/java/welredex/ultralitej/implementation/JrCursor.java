/*
 * Abstract cursor base that ties a cursor to its owning connection and converts between user and
 * physical positioning states. getState locks on the shared database registry, checks that the
 * cursor is still attached and its connection usable, then asks the subclass for the state;
 * release detaches the cursor, after which each check throws.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.Connection;
import welredex.ultralitej.Cursor;
import welredex.ultralitej.ULjException;

abstract class JrCursor
implements Cursor
{
	protected JrConnection _connection;
	
	JrCursor(JrConnection connection) { _connection = connection; }
	
	public final Connection getConnection() { return _connection; }
	JrConnection getJrConnection() { return _connection; }
	
    // with a reversed sense (-1), before-first (1) and after-last (-1) swap places
    static final byte getPhysicalStateFromUserState(byte state, byte sense)
    {
        byte retVal = state;

        // Example: sense -1 maps state -1 to 1; any other sense, or a state such as 0, passes
        // through unchanged.
        if (sense == -1) {
            if (state == -1)
                retVal = 1;
            else if (state == 1)
                retVal = -1;
        }
        return (retVal);
    }

    // subclasses need to implement this one to translate their state model
    abstract byte getUserState();

    // inverse of getPhysicalStateFromUserState
    static final byte getUserStateFromPhysicalState(byte state, byte sense) {
        byte retVal = state;

        if (sense == -1) {
            if (state == -1)
                retVal = 1;
            else if (state == 1)
                retVal = -1;
        }

        return (retVal);
    }
    
	void verifyCanBeUsed() throws ULjException {
		// The field is null after release, so a released cursor fails here with -908.
		if (_connection == null)
			JrException.throwException(-908);
		_connection.verifyUsable();		
	}
	
	public final byte getState() throws ULjException
	{
        synchronized (DbMgr._databases)
        {
            verifyCanBeUsed();
            return getUserState();
        }
	}
	
	public void release() throws ULjException
    {
		// The guard makes a second release a no-op.
		if (_connection != null)
		{
			_connection.removeCursor(this);
			_connection = null;
		}
	}
}
