package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class PrepStmtAlterTable extends PrepStmtBase
{
    AlterTableBase _at;

    PrepStmtAlterTable( JrConnection conn,
                        Lexer lexer,
                        AlterTableBase at ) throws ULjException
    {
        super( conn, lexer, STMT_ALTER_TABLE );
        _at = at;
    }

    // public interface methods:
    
    /**
     * Alter a table.
     */
    public final boolean execute() throws ULjException
    {
        synchronized( DbMgr._databases )
	    {
            //    Verify that the database has no cursor, transaction or synchronization session.
            // These run before the try, so a refusal leaves the connection's pending changes alone.
            _conn.getDatabase().verifyNoCursors();
            _conn.getDatabase().verifyNoTransactions();
            _conn.checkAllCommitted( null );
            _conn.getDatabase().verifyNoSync();

            try
            {
                //    Verify that there are no cursors on the table.
                _at.verifyTableNoCursors();

                //    Check if we can alter the table.
                _at.checkAlterationTable( this );

                //    Commit changes that have been accumulated so far.
                _conn.checkpointInternal();

                // Runs only after the checkpoint above, so changes accumulated earlier are already
                // committed when the table is altered. The alteration is then committed and
                // checkpointed on its own.
                _at.execute();
                _conn.commitInternal();
                _conn.checkpointInternal();
            }
            catch( ULjException ole )
            {
                // Any failure after the verifications above rolls the connection back before the
                // original exception is rethrown.
                _conn.rollback();
                throw ole;
            }
	    }
        return true;
    }
}
