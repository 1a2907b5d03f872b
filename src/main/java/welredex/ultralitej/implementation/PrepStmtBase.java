package welredex.ultralitej.implementation;

import welredex.ultralitej.DecimalNumber;
import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ResultSet;
import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

// PreparedStatement is the UL/J implementation of Java's
// PreparedStatement interface.

abstract class PrepStmtBase implements PreparedStatement
{
    // _conn refers to the connection context in which this statement's
    // operations have been prepared.

    protected JrConnection _conn;

    // _lexer is the primary query buffer for this statement.  The table
    // and primary set objects within the statement's execution plan
    // keep references to spots in the query buffer.

    protected Lexer _lexer;

    // _temp_tables records any temporary tables which are part of the
    // statement's execution plan.  The _temp_tables variable is created
    // when the statement's execution plan is set up at prepare.  Those
    // tables may not have their locks freed until the statement is
    // closed, or until its connection closes.  Notice that the primary
    // set within the query may not last as long as the _temp_tables
    // array.  Temporary tables are created for GROUP BY, ORDER BY,
    // DISTINCT and the right side of some types of joins.

    private JrArray _temp_tables;

    // _stmt_code holds the type of prepared statement.

    protected byte _stmt_code; // Not used, just for symmetry.

    // _host_vars holds all host variables which have been established.
    // _host_var_count holds the quantity of host variables.
    
    protected HostVariable _host_vars;
    /**
     * The host variables form a chain from _host_vars back through previous(). The head holds
     * ordinal _host_var_count and each previous() step lowers the ordinal by one, so the count
     * must always equal the chain length.
     */
    protected short _host_var_count;

    // _check_join_lhs_row_deletes gives the current statement's validation
    // pass direction.  For example, when _check_join_lhs_row_deletes equals
    // true, then join left-hand-side cursors are being deleted.

    protected boolean _check_join_lhs_row_deletes;

    // _update_count holds the most recent update count for non-
    // SELECT operations, or is -1 if no updates have yet occured for
    // this statement.

    protected int _update_count;

    // _executions counts this statement's executions; subquery caches
    // are reloaded when it changes.

    int _executions;

    // Statement code values.

    static final byte STMT_COMMIT = 0;
    static final byte STMT_QUERY = 1;
    static final byte STMT_ROLLBACK = 2;
    static final byte STMT_SET_OPTION = 3;
    static final byte STMT_INSERT = 4;
    static final byte STMT_DELETE = 5;
    static final byte STMT_START_SYNC_DELETE = 6;
    static final byte STMT_STOP_SYNC_DELETE = 7;
    static final byte STMT_TRUNCATE = 8;
    static final byte STMT_CREATE_INDEX = 9;
    static final byte STMT_DROP_INDEX = 10;
    static final byte STMT_CREATE_TABLE = 11;
    static final byte STMT_DROP_TABLE = 12;
    static final byte STMT_ALTER_TABLE = 13;
    static final byte STMT_CHECKPOINT = 14;
    static final byte STMT_CREATE_SYNC_PROFILE = 15;
    static final byte STMT_ALTER_SYNC_PROFILE = 16;
    static final byte STMT_DROP_SYNC_PROFILE = 17;
    static final byte STMT_SYNCHRONIZE = 18;
    static final byte STMT_CREATE_PUBL = 19;
    static final byte STMT_ALTER_PUBL = 20;
    static final byte STMT_DROP_PUBL = 21;
    

    // Constructor.

    PrepStmtBase( JrConnection conn, Lexer lexer, byte stmt_code )
    {
        _conn = conn;
        _lexer = lexer;
        _stmt_code = stmt_code;
        _update_count = -1; // no updates yet
    }

    final JrConnection getConnection()
    {
        return _conn;
    }

    // getHostVariableOrdinal returns the ordinal of the named host
    // variable.  Notice the 0-offset between the inner and outer
    // ('ordinal') spaces.

    int getHostVariableOrdinal( String name ) throws ULjException
    {
        // Check the parameters:
        if( name == null )
        {
            JrException.throwException( -1277, 1 ); // position == 1
        }

        HostVariable host_var = _host_vars;
        // Walks from the newest variable (ordinal _host_var_count) toward ordinal 1. Names are
        // compared with JrDatabase.equalsName, and when names repeat the newest match wins. With
        // three variables, a match on the oldest returns 1.
        for( int inner = _host_var_count; ;
             --inner, host_var = host_var.previous() )
        {
            if( host_var == null )
            {
                // Reached when the chain runs out without a match; the loop has no other exit.
                JrException.throwException( -155, name );
            }
            if( JrDatabase.equalsName( name, host_var.getName() ) )
            {
                return inner;
            }
        }
    }

    final Lexer getLexer()
    {
        return _lexer;
    }

    // joinLhsRowDeleteCheckingDisable and joinLhsRowDeleteCheckingEnable
    // are used when in pass 2 of statement validate.  They identify
    // whether or not we are at a best-guess location for checking for
    // deletes of rows from join LHS cursors.  For example, a query plan
    // validation pass 2 of positioned operations when the left side of
    // a join is not at a row will fail to check for deletes, because
    // there is no row, and the column values are going to be set to NULL.
    // The checkpoint cost of checking for deletes every time is too high.

    final void joinLhsRowDeleteCheckingDisable()
    {
        _check_join_lhs_row_deletes = false;
    }

    final void joinLhsRowDeleteCheckingEnable()
    {
        _check_join_lhs_row_deletes = true;
    }

    final boolean joinLhsRowDeleteCheckingEnabled()
    {
        return _check_join_lhs_row_deletes;
    }

    // Release BLOB IDs.

    void releaseBlobs() throws ULjException
    {
        // Default: nothing to release.
    }

    // registerTempTable records a temporary table reference within the
    // statement's temp table repository.

    final void registerTempTable( JrTable table ) throws ULjException
    {
        // The array is created only when the first temporary table is registered, so statements
        // without temporary tables never allocate it.
        if( _temp_tables == null )
        {
            _temp_tables = new JrArray();
        }

        // Add in the temporary table.

        _temp_tables.append( table );
    }

    // Release all temporary tables.

    /* package */ final void releaseTempTables() throws ULjException
    {
        if( _temp_tables != null )
        {
            JrDatabase db = _conn.getDatabase();

            // Tables are released in reverse order of registration. Clearing the array afterwards
            // makes a second call do nothing.
            int index = _temp_tables.count();
            while( index > 0 )
            {
                JrTable table = (JrTable)_temp_tables.elementAt( --index );
                db.releaseTempTable( table );
            }

            // Release the temporary table collection.

            _temp_tables = null;
        }
    }

    // Set a value to null or otherwise into a host variable.

    final void set( int ordinal, JrValue value ) throws ULjException
    {
        // Takes neither the lock nor verifyUsable; callers do both. value must not be null, and
        // the ordinal is checked by getHostVarInputExpr.
        ExprInput expr_input = getHostVarInputExpr( ordinal );
        if( value.isNull() )
        {
            // Only the input and constant null flags change here; the stored value is left as it
            // was, unlike setNull(int), which also clears it.
            setNull( expr_input );
        }
        else
        {
            expr_input.getValue().set( value );
            setNotNull( expr_input );
        }
    }

    // validateNoTableReferences recurses throughout the tree looking
    // for nodes that may be tables.  If the table is referenced in
    // this statement then an error is thrown.  The default function
    // ignores queries.

    void validateNoTableReferences( ValidatorForTableRefs vf )
        throws ULjException
    {
    }

    // Verify that the specified table is not in a publication.
    // To be effective, this method must be called within the scope of DbMgr._databases.

    static void verifyTableNotInPublication( JrConnection connCtx, JrTable table )
        throws ULjException
    {
        JrDatabase db = connCtx.getDatabase();
        JrPublicationSet pubSet = db.getPublications();

        // Load the publication set

        pubSet.load( connCtx, db );
        // The publication set is loaded only for this check and is unloaded in every case,
        // including when -281 is thrown.
        try
        {
            // Verify that the table is unpublished

            if( table.getPublicationMembership() != 1 )
            {
                JrException.throwException( -281, table.getName() );
            }
        }
        finally
        {
            // Unload the publication set

            pubSet.unload();
        }
    }
    // verifyUsable ensures that a prepared statement is usable otherwise
    // it throws an "invalid handle" exception.

    final void verifyUsable() throws ULjException
    {
        // close() sets _conn to null, so any call after close fails here with -908.
        if( _conn == null )
        {
            JrException.throwException( -908 ); // invalid stmt/cursor handle
        }
        _conn.verifyUsable();
    }

    /* package */ final void verifyWhenSystemOperation( JrTable table, String operation )
        throws ULjException
    {
        // Only a schema-changer connection may operate on a system table; any other connection
        // gets -121 naming the operation and the table.
        if( table.isSystemTable() && !_conn.isSchemaChanger() )
        {
            JrException.throwException( -121, operation, table.getName() );
        }
    }

    /**
     * host_var_count must equal the length of the chain starting at host_vars, since every ordinal
     * lookup counts down from it.
     */
    final void setHostVarInfo( HostVariable host_vars, short host_var_count )
    {
        _host_vars = host_vars;
        _host_var_count = host_var_count;
    }

    final HostVariable getHostVariables()
    {
        return _host_vars;
    }

    /**
     * The ordinal is validated against the count. The walk then starts at the head (ordinal count)
     * and steps back once per ordinal. With three variables, ordinal 1 takes two previous() steps.
     */
    private final ExprInput getHostVarInputExpr( int ordinal ) throws ULjException
    {
        int outer = _host_var_count;
        Utility.validateOrdinal( ordinal, outer );
        HostVariable host_var = _host_vars;
        while( ordinal != outer )
        {
            outer--;
            host_var = host_var.previous();
        }
        return host_var.getTargetExpression();
    }

    // pruneHostVariable removes a host variable from the collection of
    // host variables.

    final void pruneHostVariable( HostVariable target )
    {
        // prev trails one node newer than next. If target is not in the chain, nothing changes,
        // and the count is lowered only on an actual removal. Removal renumbers only the newer
        // variables: removing ordinal 2 of 3 makes the former 3 become 2.
        HostVariable prev = null;
        HostVariable next = _host_vars;
        while( next != null )
        {
            if( next == target )
            {
                next = target.previous();
                if( prev == null )
                {
                    _host_vars = next;
                }
                else
                {
                    prev.setPrevious( next );
                }
                --_host_var_count;
                break;
            }
            prev = next;
            next = next.previous();
        }
    }

    /**
     * The input and its constant expression hold separate null flags, and both must change
     * together, as here and in setNull.
     */
    private static void setNotNull( ExprInput expr_input )
    {
        expr_input.setNotNull();
        expr_input.getConstantExpr().setNotNull();
    }

    private static void setNull( ExprInput expr_input )
    {
        expr_input.setNull();
        expr_input.getConstantExpr().setNull();
    }

    // completeTableScans closes out any table scans which were marked 'not
    // complete'.

    void completeTableScans() throws ULjException
    {
    }

    /**
     * Close a prepared statement.
     */
    public void close() throws ULjException
    {
        // verifyUsable comes first, so a second close fails with -908. releaseTempTables and
        // removePreparedStatement still need the connection, so _lexer and _conn are cleared last.
        synchronized( DbMgr._databases )
        {
            verifyUsable();
            // Completing a query block truncates its temp tables, so it comes before their release.
            completeTableScans();
            releaseTempTables();
            releaseBlobs();
            _conn.removePreparedStatement( this );
            _lexer = null;
            _conn = null;    // Indicate that the statement has been closed.
        }
    }

    void createPlan( StringBuffer plan )
    {
        // Default.
    }
    
    /**
     * Execute a prepared statement containing a query.
     */
    public final ResultSet executeQuery() throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyUsable();
            // The base getResultSet raises error 111, so this returns a result set only in
            // subclasses that override it.
            execute();
            return getResultSet();
        }
    }

    /**
     * Get the access plan for this statement.
     */
    public final String getPlan() throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            // With the default createPlan, the returned plan is an empty string.
            StringBuffer plan = new StringBuffer(); // allocate storage
                                                      // only if it's
                                                      // requested.
            createPlan( plan );
            return plan.toString();
        }
    }

    /**
     * Get the update count.
     */
    public final int getUpdateCount() throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyUsable();
            return _update_count;
        }
    }

    /**
     * Tell whether this statement returns a result set.
     */
    public boolean hasResultSet() throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyUsable();
            return false; // Default.
        }
    }

    /**
     * Get the associated result set.
     */
    public ResultSet getResultSet() throws ULjException
    {
        // Statements that produce a result set override this default, which raises error 111.
        JrException.throwException( 111 );
        return( null );
    }

    /**
     * Get a blob output stream.
     * @param ordinal The parameter ordinal, based on 1.
     */
    public final java.io.OutputStream getBlobOutputStream( int ordinal )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyUsable();
            // The parameter is marked not null before the stream is returned, so it counts as
            // non-null even if nothing is ever written to the stream.
            ExprInput expr_input = getHostVarInputExpr( ordinal );

            // Mark the parameter as not null.

            setNotNull( expr_input );

            return expr_input.getValue().getBlobOutputStream();
        }
    }

    /**
     * Get a blob output stream.
     * @param p_name The parameter's name.
     */
    public final java.io.OutputStream getBlobOutputStream( String p_name )
        throws ULjException
    {
        // The name is resolved before the lock is taken; the ordinal overload then locks and
        // checks usability. The same holds for every name-based overload in this class.
        return getBlobOutputStream( getOrdinal( p_name ) );
    }

    /**
     * Get a CLOB writer.
     * @param ordinal The parameter ordinal, based on 1.
     */
    public final java.io.Writer getClobWriter( int ordinal )
        throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyUsable();
            ExprInput expr_input = getHostVarInputExpr( ordinal );

            // Mark the parameter as not null.

            setNotNull( expr_input );

            return expr_input.getValue().getClobWriter();
        }
    }

    /**
     * Get a CLOB writer.
     * @param p_name The parameter's name.
     */
    public final java.io.Writer getClobWriter( String p_name )
        throws ULjException
    {
        return getClobWriter( getOrdinal( p_name ) );
    }

    /**
     * Get a parameter's ordinal.
     */
    public int getOrdinal( String name ) throws ULjException
    {
        // Ordinals returned here count from 1 at the oldest host variable up to _host_var_count at
        // the newest.
        return getHostVariableOrdinal( name ); // Default.
    }

    /**
     * Set a parameter value.
     */
    public final void set( int ordinal, boolean value ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyUsable();
            ExprInput expr_input = getHostVarInputExpr( ordinal );
            expr_input.getValue().set( value );
            setNotNull( expr_input );
        }
    }

    /**
     * Set a parameter value.
     */
    public final void set( String p_name, boolean value ) throws ULjException
    {
        set( getOrdinal( p_name ), value );
    }

    /**
     * Set a parameter value.
     */
    public final void set( int ordinal, DecimalNumber value ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyUsable();

            ExprInput expr_input = getHostVarInputExpr( ordinal );
            // A null object sets SQL NULL through the flags alone. The primitive overloads cannot
            // receive null and always mark the parameter not null.
            if( value == null )
            {
                setNull( expr_input );
            }
            else
            {
                expr_input.getValue().set( value );
                setNotNull( expr_input );
            }
        }
    }

    /**
     * Set a parameter value.
     */
    public final void set( int ordinal, int value ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyUsable();

            ExprInput expr_input = getHostVarInputExpr( ordinal );
            expr_input.getValue().set( value );
            setNotNull( expr_input );
        }
    }

    /**
     * Set a parameter value.
     */
    public final void set( String p_name, int value ) throws ULjException
    {
        set( getOrdinal( p_name ), value );
    }

    /**
     * Set a parameter value.
     */
    public final void set( int ordinal, long value ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyUsable();
            ExprInput expr_input = getHostVarInputExpr( ordinal );
            expr_input.getValue().set( value );
            setNotNull( expr_input );
        }
    }

    /**
     * Set a parameter value.
     */
    public final void set( String p_name, long value ) throws ULjException
    {
        set( getOrdinal( p_name ), value );
    }

    /**
     * Set a parameter value.
     */
    public final void set( int ordinal, float value ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyUsable();
            ExprInput expr_input = getHostVarInputExpr( ordinal );
            expr_input.getValue().set( value );
            setNotNull( expr_input );
        }
    }
    /**
     * Set a parameter value.
     */
    public final void set( String p_name, float value ) throws ULjException
    {
        set( getOrdinal( p_name ), value );
    }

    /**
     * Set a parameter value.
     */
    public final void set( int ordinal, double value ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyUsable();
            ExprInput expr_input = getHostVarInputExpr( ordinal );
            expr_input.getValue().set( value );
            setNotNull( expr_input );
        }
    }

    /**
     * Set a parameter value.
     */
    public final void set( String p_name, double value ) throws ULjException
    {
        set( getOrdinal( p_name ), value );
    }

    /**
     * Set a BLOB parameter value.
     */
    public final void set( int ordinal, byte[] value ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyUsable();
            ExprInput expr_input = getHostVarInputExpr( ordinal );
            if( value == null )
            {
                setNull( expr_input );
            }
            else
            {
                expr_input.getValue().set( value );
                setNotNull( expr_input );
            }
        }
    }

    /**
     * Set a BLOB parameter value.
     */
    public final void set( String p_name, byte[] value ) throws ULjException
    {
        set( getOrdinal( p_name ), value );
    }

    /**
     * Set a parameter value.
     */
    public final void set( int ordinal, String value ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyUsable();
            ExprInput expr_input = getHostVarInputExpr( ordinal );
            if( value == null )
            {
                setNull( expr_input );
            }
            else
            {
                expr_input.getValue().set( value );
                setNotNull( expr_input );
            }
        }
    }

    /**
     * Set a parameter value.
     */
    public final void set( String p_name, String value ) throws ULjException
    {
        set( getOrdinal( p_name ), value );
    }

    /**
     * Set a parameter value.
     */
    public final void set( int ordinal, java.util.Date value ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyUsable();
            ExprInput expr_input = getHostVarInputExpr( ordinal );
            if( value == null )
            {
                setNull( expr_input );
            }
            else
            {
                expr_input.getValue().set( value );
                setNotNull( expr_input );
            }
        }
    }

    /**
     * Set a parameter value.
     */
    public final void set( String p_name, java.util.Date value ) throws ULjException
    {
        set( getOrdinal( p_name ), value );
    }

    /**
     * Set a parameter value.
     */
    public final void set( int ordinal, Value value ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            // value must be a non-null JrValue. The cast throws ClassCastException for other Value
            // implementations, and set(int, JrValue) dereferences it.
            verifyUsable();
            set( ordinal, (JrValue)value );
        }
    }

    /**
     * Set a parameter value.
     */
    public final void set( String p_name, Value value ) throws ULjException
    {
        set( getOrdinal( p_name ), value );
    }

    /**
     * Set a parameter value.
     */
    public final void setNull( int ordinal ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyUsable();
            ExprInput expr_input = getHostVarInputExpr( ordinal );
            // Unlike the null branches of the object overloads, this clears the stored value as
            // well as the flags.
            expr_input.getValue().setNull();
            setNull( expr_input );
        }
    }

    /**
     * Set a parameter value.
     */
    public final void setNull( String p_name ) throws ULjException
    {
        setNull( getOrdinal( p_name ) );
    }
}
// class PrepStmtBase
