/*
 * Keeps the in-memory state of one open database: its tables, temporary tables, option list, open
 * connections, persistence layer and transaction log. Connections report inserts, updates and
 * deletes through the addTransaction methods, which build Transaction objects through
 * DbPersistence. Committed work goes into the transaction log, and checkpoint and
 * persistTransactions write that log back through the persistence layer. synchronize builds a
 * SyncSchema from the publication table list, opens an HTTP SyncSession and hands it the inner
 * SyncClient, whose callbacks upload log entries table by table, apply the server's confirmation
 * and download rows. State shared with other threads is touched while holding the DbMgr._databases
 * lock, and _state is switched to STATE_CREATING around schema and publication changes, then back
 * to STATE_RUNNING in finally blocks.
 */
package welredex.ultralitej.implementation;

import welredex.ml.uljclient.sync.ISyncClient;
import welredex.ml.uljclient.sync.SyncClientException;
import welredex.ml.uljclient.sync.SyncSession;
import welredex.ml.uljclient.sync.SyncSessionFactory;
import welredex.ml.uljprotocol.ServerErrorException;
import welredex.ml.uljprotocol.SyncSchema;
import welredex.ml.uljprotocol.SyncTable;
import welredex.ml.uljsyncstrm.http.SyncHTTPException;
import welredex.ml.uljsyncstrm.http.SyncHTTPSException;
import welredex.ultralitej.Configuration;
import welredex.ultralitej.DatabaseInfo;
import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ULjException;

import java.io.IOException;

class JrDatabase {

    /**
     * Set false in the constructor; the name helpers in this class compare without regard to case
     * whatever its value.
     */
    protected boolean                 _case_sensitive;
    /**
     * Holds user and system tables; the system tables are appended first, so their positions match
     * their ids 0 to 8 when the list starts empty.
     */
    protected JrArray                 _tables;
    /**
     * Name/value pairs that mirror the rows of the sysinternal table; lookups search from the end,
     * so the last appended entry with a name wins.
     */
    protected JrArray                 _options;
    /**
     * Temporary tables; they count toward getNextTableId and are released when the last connection
     * closes.
     */
    protected JrArray                 _temp_tables;
    /**
     * Open connections; a connection's position in this array is the index used by
     * getConnectionIndex and release(int).
     */
    protected JrArray                 _connections;
    protected String                  _name;
    protected DbPersistence           _persistence;
    protected Configuration           _config;
    protected TransactionLogDb        _transaction_log;
    /**
     * Set only while synchronize runs; element i is paired with table i of the SyncSchema by both
     * uploadTables and downloadTables.
     */
    protected JrArray                 _tables_for_sync;
    /**
     * Predicates collected by syncPredicateAdd and applied to tables by syncPredicatesPrepare.
     */
    private JrArray                   _sync_predicates;
    /**
     * Non-null only inside synchronize; addDownloadedTransaction and uploadTable use it and are
     * only valid in that window.
     */
    private JrConnection              _download_conn;
    /**
     * Commit count minus one when the current sync uploads, -1 otherwise; passed to the log when
     * checking rows for upload conflicts.
     */
    private int                       _upload_cookie;
    /**
     * Starts at 1; synchronize derives the end cookie as this value minus one.
     */
    private int                       _commit_count;
    protected byte                    _state;
    private JrPublicationSet          _publications;
    /**
     * Non-null while a connection is creating schema; verifyCreatingSchema and
     * verifyNotCreatingSchema test this field.
     */
    private JrConnection              _conn_create_schema;
    private boolean                   _is_syncing;
    protected boolean                 _has_persistent_indexes;
    // The invalid id for tables, indexes etc.
    static final int INVALID_OBJECT_ID = 0;
    /**
     * Used as the length of every name and value string column in the system tables.
     */
    static final int IDENTIFIER_MAX_LEN = 128;
    static final byte STATE_RUNNING  = 0;  // open for user access
    static final byte STATE_CREATING = 1;  // schema creation
    static final byte STATE_LOADING  = 2;
    static final byte STATE_CLOSING  = 3;
    static final byte STATE_ERROR    = 4;
    final static int SYNC_ALL_DB_ID = 0;
    /**
     * These defaults are written into the option list and the sysinternal table by
     * createSystemTables when a database is created.
     */
    private static final String DEFAULT_DATABASE_ID = "0";
    private static final String DEFAULT_DATE_FORMAT = "YYYY-MM-DD";
    private static final String DEFAULT_DATE_ORDER = "YMD";
    private static final String DEFAULT_NEAREST_CENTURY = "50";
    private static final String DEFAULT_PRECISION = "30";
    private static final String DEFAULT_SCALE = "6";
    private static final String DEFAULT_TIME_FORMAT = "HH:NN:SS.SSS";
    private static final String DEFAULT_TIMESTAMP_FORMAT = "YYYY-MM-DD HH:NN:SS.SSS";
    private static final String DEFAULT_TIMESTAMP_INCREMENT ="1";


    /**
     * Labels for the sync auth status values.
     */
    private static String[] _authStatusLabels = {
        "UNKNOWN", // unknown
        "VALID", // AUTH_STATUS_VALID
        "VALID_BUT_EXPIRES_SOON", // AUTH_STATUS_VALID_BUT_EXPIRES_SOON
        "MOBILINK_PASSWORD_EXPIRED", // AUTH_STATUS_MOBILINK_PASSWORD_EXPIRED
        "INVALID_MOBILINK_ID_OR_PASSWORD", // AUTH_STATUS_INVALID_MOBILINK_ID_OR_PASSWORD
        "MOBILINK_ID_IN_USE" // AUTH_STATUS_MOBILINK_ID_IN_USE
    };

    /**
     * Starts in STATE_RUNNING with empty lists, a fresh transaction log and a commit count of 1;
     * the publication set is created lazily and the sync table list stays null until synchronize.
     */
    JrDatabase( String name, DbPersistence persist, Configuration config )
        throws JrException
    {
        _case_sensitive = false;
        _tables = new JrArray();
        _options = new JrArray();
        _temp_tables = new JrArray();
        _connections = new JrArray();
        _commit_count = 1;
        _sync_predicates = new JrArray();
        _name = name;
        _persistence = persist;
        _config = config;
        _transaction_log = new TransactionLogDb();
        _state = STATE_RUNNING;
        _is_syncing = false;
    }

    /**
     * The connection's position in _connections becomes its index for later lookups and for
     * release(int).
     */
    void addConnection( JrConnection conn )
        throws JrException
    {
        _connections.append( conn );
    }

    /**
     * Delegates to the transaction log and returns the log's result unchanged.
     */
    int addCommittedTransaction( Transaction trans )
        throws ULjException
    {
        return _transaction_log.addCommittedTransaction( trans );
    }

    /**
     * Downloaded changes are attached to the connection that started the sync, so this must only
     * be called while synchronize has set _download_conn.
     */
    void addDownloadedTransaction( Transaction trans )
        throws ULjException
    {
        _download_conn.addTransaction( trans );
    }

    /**
     * Refuses the append once 32767 tables are held, so the list never grows past 32767 entries;
     * the check runs before the append, so a refused table is not added.
     */
    void addTable( JrTable table )
        throws JrException
    {
        if( _tables.count() >= 32767 ) {
            JrException.throwException(-685, "tables");
        }
        _tables.append( table );
    }

    void addTempTable( JrTable table )
        throws ULjException
    {
        _temp_tables.append( table );
    }

    /**
     * When the connection has deletes excluded from synchronization, the transaction is flagged as
     * already synced before the connection takes it.
     */
    void addTransactionDelete( JrConnection conn, JrTable table, JrRow row )
        throws ULjException
    {
        Transaction trans = getPersistence().createTransactionDelete( table, row );

        if( conn.isSynchronizationDeleteDisabled() ) {
            trans.setSynced( true );
        }

        conn.addTransaction( trans );
    }

    /**
     * Same pattern as the delete case, governed by the connection's insert flag.
     */
    void addTransactionInsert( JrConnection conn, JrTable table, JrRow row )
        throws ULjException
    {
        Transaction trans = getPersistence().createTransactionInsert( table, row );

        if( conn.isSynchronizationInsertDisabled() ) {
            trans.setSynced( true );
        }

        conn.addTransaction( trans );
    }

    /**
     * Records both the old and new row; the connection's update flag decides whether the
     * transaction starts flagged as synced.
     */
    void addTransactionUpdate( JrConnection conn, JrTable table, JrRow row_old, JrRow row_new )
        throws ULjException
    {
        Transaction trans = getPersistence().createTransactionUpdate( table, row_old, row_new );

        if( conn.isSynchronizationUpdateDisabled() ) {
            trans.setSynced( true );
        }

        conn.addTransaction( trans );
    }

    /**
     * Applies the rows gathered during download through the connection; on failure it reports
     * progress 14, swallowing any callback error so the original exception survives, rolls the
     * connection back under the global lock and rethrows.
     */
    void applySyncToDb( JrConnection conn, JrSyncParms sync_parms, SyncSession session ) throws ULjException
    {
        try {
            conn.applyDownload( this );
        }
        catch( ULjException ex ) {
            try {
                session.callSyncProgress( 14 );
            } catch( SyncClientException ignore ) {
            }
            synchronized( DbMgr._databases ){
                conn.rollback();
            }
            throw( ex );
        }
    }

    /**
     * Runs after the server confirms the upload: table cookies are advanced to the schema's end
     * cookie, the log is trimmed, and the upload is marked completed; any failure drops the cached
     * publication state before rethrowing.
     */
    void applyUploadToDb( JrConnection conn, SyncSchema sync_schema )
        throws ULjException
    {
        try {
            int end_cookie = sync_schema.getEndCookie();
            getPublications().updateTableCookies( conn, this, end_cookie );
            cleanUpLog();
            getPublications().uploadCompleted( conn, this, end_cookie, true );

        } catch( ULjException ex ) {
            getPublications().unload();
            throw( ex );
        }
    }

    /**
     * Asks every connection, last to first, to check the given table; any connection can stop the
     * loop by throwing.
     */
    void checkAllCommitted( JrTable table )
        throws ULjException
    {
        for( int i = _connections.count(); i > 0; ) {
            ( (JrConnection) _connections.elementAt( --i ) ).checkAllCommitted( table );
        }
    }

    /**
     * A negative save_size is clamped to 0. When the log says a checkpoint is due or a forced save
     * is pending, the log is split and its saved part is written, with the extra size dropped to 0
     * for a forced save; otherwise only the tables and uncommitted transactions are written and
     * committed.
     */
    void checkpoint( int save_size )
        throws ULjException
    {
        if( save_size < 0 ) save_size = 0;
        boolean forced_save = _transaction_log.isForcedSaveRequired();

        if( _transaction_log.isCheckpointNeeded() || forced_save == true ) {
            try {
                _transaction_log.getCheckpointID();
                // The checkpoint returns the part of the log to keep, and it replaces the current
                // log only after the persistence commit succeeds.
                TransactionLogDb savepart = _transaction_log.checkpoint( this );

                checkPointTables( true );
                if( forced_save ) {
                    save_size = 0;
                }
                _persistence.storeTransactions( savepart, save_size );
                _persistence.storeUncommittedTransactions();
                _persistence.commit();
                _transaction_log = savepart;

            } catch( ULjException e ) {
                // Error -1132 is passed to the caller unchanged; every other failure inside the
                // checkpoint goes to criticalError with this database.
                if( e.getErrorCode() == -1132 ) {
                    throw e;
                } else {
                    JrException.criticalError( e, this );
                }
            }

        } else {
            // No checkpoint is due, so the log object is left as is while tables and uncommitted
            // work are still stored and committed.
            checkPointTables( true );
            _persistence.storeUncommittedTransactions();
            _persistence.commit();
        }
    }

    /*
     * Nothing to do by default.
     */
    void checkPointTables( boolean force )
        throws ULjException
    {
    }

    /**
     * The log hands back the part it retains; that part is stored with no extra save size and then
     * becomes the current log.
     */
    void cleanUpLog()
        throws ULjException
    {
        TransactionLogDb retainpart = _transaction_log.cleanUpLog();

        _persistence.storeTransactions( retainpart, 0 );
        _transaction_log = retainpart;
    }

    /**
     * Case-insensitive ordering: it returns a negative, zero or positive value, for example a
     * negative value for "Abc" against "abd".
     */
    static int compareNames( String name_a, String name_b )
    {
        return( name_a.compareToIgnoreCase( name_b ) );
    }

    /**
     * Appends without checking for an existing name; because lookups search from the end, a later
     * duplicate would shadow an earlier one.
     */
    protected JrOption createDbOption( String name, String value )
        throws ULjException
    {
        JrOption op = new JrOption( name, value );
        _options.append( op );
        return op;
    }

    /**
     * Both table names must resolve, otherwise error -141 is thrown; the child table may adjust
     * the reference name before the key is built and flagged as added on both the key and the
     * table.
     */
    JrForeignKey createForeignKey( String tableName, String parentName,
                                   String refName )
        throws ULjException
    {
        JrTable table = findTableRequired( tableName );
        JrTable parent = findTableRequired( parentName );

        // Verify and adjust reference name.
        refName = table.verifyForeignKeyName( refName );

        JrForeignKey fk = new JrForeignKey( table, parent, refName );
        fk.markAsAdded();
        table.markForeignKeyAdded();
        return fk;
    }

    /**
     * Requires _tables_for_sync to be set; an empty list is an error -956 unless the sync is
     * ping-only. SyncTables are added in list order, which uploadTables and downloadTables rely on
     * when they look tables up by position.
     */
    private SyncSchema createSyncSchema( JrSyncParms sync_parms )
        throws ULjException
    {
        int count = _tables_for_sync.count();
        if( ( count == 0 ) && ! sync_parms.isPingOnly() ) {
            JrException.throwException( -956, "tables" );
        }


        SyncSchema schema = new SyncSchema( _name );
        int i = 0;
        while( i < count ) {
            schema.addTable( ((JrTable) _tables_for_sync.elementAt(i)).createSyncTable() );
            ++i;
        }

        getPublications().setSyncSchema( schema );

        return schema;
    }

    /**
     * The maximum row size is the page size plus 2 minus 8; for a 4096-byte page that is 4090. An
     * IOException while opening the session becomes error -1279 carrying the exception message.
     */
    SyncSession createSyncSession( JrSyncParms sync_parms, SyncSchema schema )
        throws ULjException
    {
        SyncSession session = null;

        try {
            session = SyncSessionFactory.createHTTPSession(schema, sync_parms,
                    "UltraLiteJ " + VersionNumber.getVersionNumber());
            session.setMaxRowSize( _config.getPageSize() - -2 - 8 );
        } catch (IOException e) {
            JrException.throwException(-1279, "createSynsSession", e.getMessage());
        }
        return( session );
    }

    /**
     * The table is passed as new only while the state is STATE_CREATING. Appending through
     * addTable puts it at position table_id when _tables started empty, which the prefix-bit loop
     * in createSystemSchema depends on.
     */
    private JrTable createSystemTable( int table_id, String table_name ) throws ULjException
    {
        JrTable table = _persistence.createTable( this, table_name, (_state == STATE_CREATING), table_id );
        table.setSystemTable();
        table.setLoaded();
        addTable( table );
        return table;
    }

    /**
     * Builds nine system tables with ids 0 to 8 by chaining column and primary-key builders, then
     * computes prefix bits from id 8 down to 0, reading each table by its position in _tables.
     */
    protected void createSystemSchema() throws ULjException
    {
        int table_id = 0;

        // These system tables need to be in order of oldest to newest.
        createSystemTable( table_id++, "systable" )
            .createSystemColumn( "table_id",    2 )
            .createSystemColumn( "table_name",  9, IDENTIFIER_MAX_LEN )
            .createSystemColumn( "table_flags", 22 )
            .createSystemColumn( "table_data",  21 )
            .createSystemColumn( "table_autoinc", 20 )
            .createSystemPrimaryKey()
            .addColumn( "table_id" )
        ;

        createSystemTable( table_id++, "syscolumn" )
            .createSystemColumn( "table_id",   2 )
            .createSystemColumn( "column_id",   2 )
            .createSystemColumn( "column_name", 9, IDENTIFIER_MAX_LEN )
            .createSystemColumn( "column_flags", 19 )
            .createSystemColumn( "column_domain", 19 )
            .createSystemColumn( "column_length", 22 )
            .createSystemColumn( "column_default", 19 )
            .createSystemColumnNullable( "column_default_value", 9, IDENTIFIER_MAX_LEN )
            .createSystemPrimaryKey()
            .addColumn( "table_id" )
            .addColumn( "column_id" )
        ;

        createSystemTable( table_id++, "sysindex" )
            .createSystemColumn( "table_id",    2 )
            .createSystemColumn( "index_id",    2 )
            .createSystemColumn( "index_name",  9, IDENTIFIER_MAX_LEN )
            .createSystemColumn( "index_flags", 19 )
            .createSystemColumn( "index_data",  21 )
            .createSystemPrimaryKey()
            .addColumn( "table_id" )
            .addColumn( "index_id" )
        ;

        createSystemTable( table_id++, "sysindexcolumn" )
            .createSystemColumn( "table_id",     2 )
            .createSystemColumn( "index_id",     2 )
            .createSystemColumn( "order",        2 )
            .createSystemColumn( "column_id",    22 )
            .createSystemColumn( "index_column_flags", 19 )
            .createSystemPrimaryKey()
            .addColumn( "table_id" )
            .addColumn( "index_id" )
            .addColumn( "order" )
        ;
        // Create the system internal table to save global options.
        createSystemTable( table_id++, "sysinternal" )
            .createSystemColumn( "name",  9, IDENTIFIER_MAX_LEN )
            .createSystemColumn( "value", 9, IDENTIFIER_MAX_LEN )
            .createSystemPrimaryKey()
            .addColumn( "name", (byte) 0 );
    
        // Unlike the other system columns, publication_id is added through addColumn with an
        // explicit default, so this table is built in two statements.
        JrTable ttable = createSystemTable( table_id++, 
                                            "syspublications" );
        ttable.addColumn( "publication_id", (short) 2, 0, 0, 
                          false ).setDefault( (byte) 1 );
        ttable.createSystemColumn( "publication_name", 
                                   9, IDENTIFIER_MAX_LEN )
            .createSystemColumn( "download_timestamp", 13 )
            .createSystemColumn( "last_sync_sent", 21 )
            .createSystemColumn( "last_sync_confirmed", 21 )
            .createSystemPrimaryKey()
            .addColumn( "publication_id" )
        ;

        createSystemTable( table_id++, "sysarticles" )
            .createSystemColumn( "publication_id",   2 )
            .createSystemColumn( "table_id",   2 )
            .createSystemColumnNullable( "predicate", 9, 
                                         IDENTIFIER_MAX_LEN )
            .createSystemPrimaryKey()
            .addColumn( "publication_id" )
            .addColumn( "table_id" )
        ;

        createSystemTable( table_id++, "sysforeignkey" )
            .createSystemColumn( "table_id", 2 )
            .createSystemColumn( "foreign_table_id", 22 )
            .createSystemColumn( "foreign_key_id",   2 )
            .createSystemColumn( "name", 9, IDENTIFIER_MAX_LEN )
            .createSystemColumn( "index_name", 9, IDENTIFIER_MAX_LEN )
            .createSystemPrimaryKey()
            .addColumn( "table_id" )
            .addColumn( "foreign_key_id" )
        ;

        createSystemTable( table_id++, "sysfkcol" )
            .createSystemColumn( "table_id", 2 )
            .createSystemColumn( "foreign_key_id",   2 )
            .createSystemColumn( "item_no",   1 )
            .createSystemColumn( "column_id", 22 )
            .createSystemColumn( "foreign_column_id", 22 )
            .createSystemPrimaryKey()
            .addColumn( "table_id" )
            .addColumn( "foreign_key_id" )
            .addColumn( "item_no" )
        ;

        // Compute the prefix bits of the tables in the opposite order in which
        // they were added to the table array.
        for( --table_id; table_id >= 0; --table_id ) {
            ((JrTable) _tables.elementAt(table_id)).computePrefixBits();
        }
    }

    /**
     * The state is STATE_CREATING only while the system tables are built, so they are made as new
     * tables; it returns to STATE_RUNNING before the schema rows, default options and the first
     * publication row are written, committed and checkpointed. The finally block restores
     * STATE_RUNNING on failure too.
     */
    void createSystemTables( JrConnection conn ) throws ULjException
    {
        _state = STATE_CREATING;
        try {
            createSystemSchema();
            _state = STATE_RUNNING;

            // create system data rows.
            writeSchemaDataRows( conn );
            createDbOption( "global_database_id", DEFAULT_DATABASE_ID );
            createDbOption( "date_format", DEFAULT_DATE_FORMAT );
            createDbOption( "date_order", DEFAULT_DATE_ORDER );
            createDbOption( "nearest_century", DEFAULT_NEAREST_CENTURY );
            createDbOption( "precision", DEFAULT_PRECISION );
            createDbOption( "time_format", DEFAULT_TIME_FORMAT );
            createDbOption( "timestamp_format", DEFAULT_TIMESTAMP_FORMAT );
            createDbOption( "timestamp_increment", DEFAULT_TIMESTAMP_INCREMENT );
            createDbOption( "scale", DEFAULT_SCALE );
            // A single prepared insert is reused for every option in _options, walked from last to
            // first, so each option present at this point gets a sysinternal row.
            PreparedStatement insert_stmt = conn.prepareStatement( "INSERT INTO sysinternal( name, value ) VALUES( ? ,? )" );
            for( int i = _options.count(); i > 0; ) {
                JrOption o = (JrOption) _options.elementAt( --i );
                insert_stmt.set( 1, o.getName() );
                insert_stmt.set( 2, o.getValue() );
                insert_stmt.execute();
            }
            insert_stmt.close();
            // Writes publication row 0 named "ul_no_pub" before the commit, so it is stored with
            // the default options.
            JrPublicationSet.writePublicationRow( conn, 0, "ul_no_pub" );
            conn.commitInternal();
            conn.checkpointInternal();

        } finally {
            _state = STATE_RUNNING;
        }
    }

    /**
     * The state is held at STATE_CREATING during the publication change and restored in finally,
     * even if the publication set throws.
     */
    public void createPublication( JrConnection conn, String publication_name,
                                   String articles[], String predicates[] )
        throws ULjException
    {
        _state = STATE_CREATING;
        try {
            getPublications().createPublication( conn, this, publication_name,
                                                 articles, predicates );
        } finally {
            _state = STATE_RUNNING;
        }
    }

    /**
     * A name that matches an existing table without regard to case is rejected with -110. The
     * table is created with id -1 and marked loaded only after addTable accepts it.
     */
    JrTable createTable( String table_name )
        throws ULjException
    {
        if( findTable( table_name ) != null ) {
            JrException.throwException(-110, table_name);
        }

        JrTable table = _persistence.createTable( this, table_name, true, -1 );
        addTable( table );
        table.setLoaded();
        return table;
    }

    /**
     * Builds one truncate transaction covering the first num_active entries of rows_to_delete,
     * through the persistence layer.
     */
    Transaction createTransactionTruncate( JrTable table, JrRow rows_to_delete[], int num_active )
        throws ULjException
    {
        return( getPersistence().createTransactionTruncate( table, rows_to_delete, num_active ) );
    }

    /**
     * Removes only the last matching entry, searching backwards, and throws -200 when no option
     * has that name; only the in-memory list changes here.
     */
    void deleteOption( String name )
        throws ULjException
    {
        for( int i = _options.count(); i > 0; ) {
            JrOption pt = (JrOption) _options.elementAt( --i );
            if( equalsName( pt.getName(), name ) ) {
                _options.delete( i );
                return;
            }
        }
        JrException.throwException(-200,
                                   name );
    }

    /**
     * One row writer is reused and pointed at each table in turn; table i of the schema is paired
     * with element i of _tables_for_sync.
     */
    void downloadTables(SyncSession session, SyncSchema schema) throws ULjException, IOException
    {
        JrIRowWriter row_writer = new JrIRowWriter(this);
        int count = _tables_for_sync.count();
        for( int i = 0; i < count; ++i ) {
            JrTable table = (JrTable) _tables_for_sync.elementAt( i );
            row_writer.setTable( table );
            downloadTable(session, schema.getTable(i), table, row_writer);
        }
    }

    /**
     * Each row is fetched under the global lock, so other threads can run between rows of a long
     * download; the loop ends when downloadRow returns 0 or 5.
     */
    private void downloadTable( SyncSession session, SyncTable sync_table, JrTable table, JrIRowWriter row_writer )
       throws ULjException, IOException
    {
        boolean more;
        session.beginTableDownload(sync_table, 8);
        do {
            /*
             * download table data
             */
            synchronized( DbMgr._databases ) {
                int next = session.downloadRow(row_writer);
                more = (next != 0 && next != 5);
            }
        } while(more);
        session.endTableDownload(sync_table);
    }


    /**
     * Removes the table from the list; foreign keys and logged transactions are not touched here.
     */
    void drop( JrTable table )
    {
        _tables.delete( table );
    }

    /**
     * Every table, last to first, drops the foreign keys tied to the index being dropped.
     */
    void dropForeignKeys( JrConnection conn, JrIndex drop_index )
        throws ULjException
    {
        for( int i = _tables.count(); i > 0; ) {
            ( (JrTable) _tables.elementAt( --i ) ).dropForeignKeys( conn, drop_index );
        }
    }

    /**
     * Mirrors createPublication: STATE_CREATING during the drop and STATE_RUNNING afterwards in
     * all cases.
     */
    public void dropPublication( JrConnection conn, String publication_name )
        throws ULjException
    {
        _state = STATE_CREATING;
        try {
            getPublications().dropPublication( conn, this, publication_name );
        } finally {
            _state = STATE_RUNNING;
        }
    }

    /**
     * Every step is attempted even after a failure: each connection is released and those that
     * fail are removed from the array, then persistence is shut down and the database is
     * deregistered. Only the first exception is kept and thrown at the end. Walking the
     * connections backwards keeps delete(i) from shifting entries not yet visited.
     */
    void emergencyShutdown()
        throws ULjException
    {
        ULjException throw_ex = null;
        for( int i = _connections.count(); i > 0; ) {
            JrConnection conn = (JrConnection) _connections.elementAt( --i );
            try {
                conn.emergencyRelease();
            } catch( ULjException ex ) {
                if( throw_ex == null ) {
                    throw_ex = ex;
                }
                _connections.delete( i );
            }
        }
        try {
            _persistence.shutDown( false );
        } catch( ULjException ex ) {
            if( throw_ex == null ) {
                throw_ex = ex;
            }
        }
        try {
            DbMgr.delete( this );
        } catch( ULjException ex ) {
            if( throw_ex == null ) {
                throw_ex = ex;
            }
        }
        if( throw_ex != null ) {
            throw throw_ex;
        }
    }

    /**
     * Index names are searched across every table; a name found in two tables is ambiguous and
     * throws -678, and an unknown name returns null.
     */
    JrIndex findIndex( String index_name )
        throws ULjException
    {
        JrIndex fnd_index = null;
        for( int i = _tables.count(); i > 0; ) {
            JrIndex idx =
                ( (JrTable) _tables.elementAt( --i ) ).findIndex( index_name );
            if( idx != null ) {
                if( fnd_index != null ) {
                    JrException.throwException(-678, index_name);
                }
                fnd_index = idx;
            }
        }
        return fnd_index;
    }

    /**
     * Expects id to belong to a table in _tables; it scans from the end and returns the first
     * table with that id.
     */
    JrTable findTable( int id )
    {
        for( int i = _tables.count(); ; ) {
            JrTable table = (JrTable) _tables.elementAt( --i );
            if( table.getTableId() == id ) {
                return table;
            }
        }
    }

    /**
     * Returns null for a null list or a null name; otherwise it returns the last table whose name
     * matches without regard to case.
     */
    JrTable findTable( String name )
    {
        if( _tables == null ) {
            return( null );
        }
        if( name == null ) {
            return( null );
        }
        for( int i = _tables.count(); i > 0; ) {
            JrTable table = (JrTable) _tables.elementAt( --i );
            if( equalsName( name, table.getName() ) ) {
                return table;
            }
        }
        return null;
    }

    /**
     * Missing tables and tables still being created both throw -141.
     */
    JrTable findTableExisting( String name )
        throws ULjException
    {
        JrTable table = findTableRequired( name );
        // Reject a table that is still being created.
        if( table.isBeingCreated() ) {
            JrException.throwException(-141, name);
        }
        return table;
    }

    /**
     * A null name is reported as "<NULL>" in the -141 error so the message has something to show.
     */
    JrTable findTableRequired( String name )
        throws ULjException
    {
        JrTable table = findTable( name );
        if( table == null ) {
            if( name == null ) {
                name = "<NULL>";
            }
            JrException.throwException(-141, name);
        }
        return table;
    }

    void forceLogSave()
    {
        _transaction_log.forceSave();
    }

    /**
     * Compares by identity and returns the first position from the front, or -1 when the table is
     * not held.
     */
    int findTableOrdinal( JrTable dead )
    {
        int i;
        for( i = 0; i < _tables.count(); ++i ) {
            if( _tables.elementAt( i ) == dead ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only a persistent configuration carries the auto-checkpoint setting; any other configuration
     * reports false.
     */
    boolean getAutoCheckpoint() {
        boolean autocheckpoint = false;
        if (_config instanceof JrConfigPersistent) {
            autocheckpoint = ((JrConfigPersistent)_config).getAutoCheckpoint();
        }
        return autocheckpoint;
    }

    int getCommitCount()
    {
        return _commit_count;
    }

    Configuration getConfiguration()
    {
        return _config;
    }

    /**
     * Compares by identity; since i is already decremented when the match breaks the loop, the
     * result is the array position, or -1 when the connection is not held.
     */
    int getConnectionIndex( JrConnection conn )
    {
        int index = -1;
        for( int i = _connections.count(); i > 0; ) {
            if( ( (JrConnection) _connections.elementAt( --i ) ) == conn ) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Turns the -1 from getConnectionIndex into error -908.
     */
    int getConnectionIndexRequired( JrConnection conn )
        throws ULjException
    {
        int index = getConnectionIndex( conn );
        if( index == -1 ) {
            JrException.throwException(-908);
        }
        return index;
    }

    /**
     * Takes a snapshot of page statistics, rows waiting for upload, commit count and log size;
     * later changes are not reflected.
     */
    DatabaseInfo getDatabaseInfo() throws ULjException
    {
        JrDatabaseInfo info = new JrDatabaseInfo();
        info._page_size = _config.getPageSize();
        info._page_count = _persistence.getPageCount();
        info._page_reads = _persistence.getPageReads();
        info._page_writes = _persistence.getPageWrites();
        info._count_rows_to_upload = _transaction_log.countRowsToUpload();
        info._commit_count = _commit_count;
        info._log_size = _transaction_log.count();
        return info;
    }

    final JrConnection getDownloadConnection()
    {
        return _download_conn;
    }

    /**
     * Returns the larger of max and every table id in the array, so results can be chained across
     * lists.
     */
    private int getMaxTableId( JrArray tables, int max )
    {
        for( int i = tables.count(); i > 0; ) {
            int id = ((JrTable) tables.elementAt( --i )).getTableId();
            if( id > max ) {
                max = id;
            }
        }
        return max;
    }

    /**
     * Returns one more than the largest id across tables and temporary tables; starting from -1
     * makes an empty database yield 0, and system ids 0 to 8 plus a temporary table with id 12
     * yield 13.
     */
    int getNextTableId()
    {
        int res = getMaxTableId( _tables, -1 );
        res = getMaxTableId( _temp_tables, res );
        return res + 1;
    }

    /**
     * Throws -200 when the option does not exist.
     */
    String getOption( String name )
        throws ULjException
    {
        return( getOptionInternal( name, true ) );
    }

    // Returns null if the option does not exist.
    String getOptionAllowNotExist( String name )
        throws ULjException
    {
        return( getOptionInternal( name, false ) );
    }

    /**
     * With req_exist false a missing option yields null; with it true the call throws -200.
     */
    String getOptionInternal( String name, boolean req_exist )
        throws ULjException
    {
        JrOption o = getOptionObject( name );
        if( o == null ) {
            if ( !req_exist ) {
                return null;
            }
            JrException.throwException(-200,
                                       name);
        }
        return o.getValue();
    }

    /**
     * Reads the option, which must exist, and parses it as a decimal int.
     */
    int getOptionInt( String name )
        throws ULjException
    {
        return parseOptionInt( name, getOption( name ) );
    }

    /**
     * Any parse failure, including a null value, becomes error -201 carrying both the option name
     * and the raw value.
     */
    static int parseOptionInt( String name, String val )
        throws ULjException
    {
        try {
            return Integer.parseInt( val );
        } catch( Exception ex ) {
            JrException.throwException(-201, name, val);
        }
        // Never reached:
        return 0;
    }

    /**
     * Searches from the end, so the most recently appended option with a matching name is
     * returned.
     */
    private JrOption getOptionObject( String name )
    {
        for( int i = _options.count(); i > 0; ) {
            JrOption o = (JrOption) _options.elementAt( --i );
            if( equalsName( o.getName(), name ) ) {
                return o;
            }
        }
        return null;
    }

    TransactionLogDb getTransactionLog()
    {
        return( _transaction_log );
    }

    // Doubles single quotes so a value can be placed in a SQL string literal.
    private static String escapeSqlString( String value )
    {
        // A null value passes through as null; each single quote is doubled, so O'Brien becomes
        // O''Brien inside the quoted literal.
        if( value == null ) {
            return null;
        }
        StringBuffer buf = new StringBuffer( value.length() );
        for( int i = 0; i < value.length(); ++i ) {
            char c = value.charAt( i );
            if( c == '\'' ) {
                buf.append( '\'' );
            }
            buf.append( c );
        }
        return buf.toString();
    }

    // Requires: name must already be the correct case here.
    void setOption( JrConnection conn, String name, String newValue )
        throws ULjException
    {
        // Four cases: no option and no value throws -200; no option and a value inserts a row; an
        // option and no value deletes the row unless the name is protected; an option and a value
        // updates the row. The in-memory list is changed before the SQL is executed.
        JrOption old_option = getOptionObject( name );
        String sql = "";
        if( old_option == null ) {
            if( newValue == null ) {
                // The user is trying to delete a non-existent option.
                JrException.throwException(-200, name);
            } else { // append the option to sysinternal.
                sql = "INSERT INTO sysinternal( name, value ) VALUES( '" +
                      escapeSqlString( name ) + "', '" + escapeSqlString( newValue ) + "' )";
                createDbOption( name, newValue );
            }
        } else {
            if( newValue == null ) { // delete operation
                // Global options and ml_remote_id cannot be deleted.
                if( !name.equals( "global_database_id" ) &&
                    !name.equals( "date_format" ) &&
                    !name.equals( "date_order" ) &&
                    !name.equals( "nearest_century" ) &&
                    !name.equals( "precision" ) &&
                    !name.equals( "time_format" ) &&
                    !name.equals( "timestamp_format" ) &&
                    !name.equals( "timestamp_increment" ) &&
                    !name.equals( "scale" ) &&
                    !name.equals( "ml_remote_id" ) )
                {
                    sql = "DELETE FROM sysinternal WHERE name ='" +
                          escapeSqlString( name ) + "'";
                    deleteOption( name );
                } else {
                    JrException.throwException(-200, name);
                }
            }
            else {
                sql = "UPDATE sysinternal SET value = '" + escapeSqlString( newValue ) +
                      "' WHERE name = '" + escapeSqlString( name ) + "'";

                // update the existing option
                old_option.set( newValue );
            }
        }

        // All three statements run on the caller's connection and are committed right away.
        conn.executeSql( sql );

        // commit the change
        conn.commitInternal();
    }

    String getName()
    {
        return _name;
    }

    /**
     * Created on first use; unload elsewhere clears its cached contents but keeps this object.
     */
    JrPublicationSet getPublications()
    {
        if( _publications == null ) {
            _publications = new JrPublicationSet();
        }
        return _publications;
    }

    DbPersistence getPersistence()
    {
        return _persistence;
    }

    byte getState()
    {
        return( _state );
    }

    JrArray getTables()
    {
        return _tables;
    }

    boolean hasPersistentIndexes()
    {
        return _has_persistent_indexes;
    }


    final boolean isSyncing()
    {
        return _is_syncing;
    }

    /**
     * Case-insensitive equality; name_a must not be null, while a null name_b simply gives false.
     */
    static boolean equalsName( String name_a, String name_b )
    {
        return name_a.equalsIgnoreCase(name_b);
    }

    /**
     * Forwards to every open connection, last to first.
     */
    void markJoinsToCheckLhs()
    {
        for( int i = _connections.count(); i > 0; ) {
            ( (JrConnection) _connections.elementAt( --i ) ).markJoinsToCheckLhs();
        }
    }

    /**
     * A pending forced save overrides the caller's extra size with 0 before the log is stored.
     */
    void persistTransactions( int extra_save_sz )
        throws ULjException
    {
        if( _transaction_log.isForcedSaveRequired() ) {
            extra_save_sz = 0;
        }
        _persistence.storeTransactions( _transaction_log, extra_save_sz );
    }

    /**
     * The table's transactions are removed both from the shared log and from every connection's
     * pending work.
     */
    void pruneTransactionsForTable( JrTable table )
    {
        _transaction_log.pruneTransactionsForTable( table );

        for( int i = _connections.count(); i > 0; ) {
            ( (JrConnection) _connections.elementAt( --i ) ).pruneTransactionsForTable( table );
        }

        // Since we have altered the persistent transactions force a full save
        _transaction_log.forceSave();
    }


    /**
     * Releases each connection but leaves them in the array; release(int) is what removes them.
     */
    void release()
        throws ULjException
    {
        for( int i = _connections.count(); i > 0; ) {
            ( (JrConnection) _connections.elementAt( --i ) ).release();
        }
    }

    /**
     * When the last connection leaves and the database is not already closing, the state moves to
     * STATE_CLOSING, which stops a second shutdown. With page persistence, temporary tables are
     * released, and only if some existed and write-at-end is off are changes flushed before
     * shutdown and deregistration.
     */
    void release( int conn_index )
        throws ULjException
    {
        _connections.delete( conn_index );
        if( _connections.count() == 0 && _state != STATE_CLOSING ) {
            _state = STATE_CLOSING;
            if (_persistence instanceof PsPersist){
                PsPersist db_persist = (PsPersist)_persistence;
                // Flush changes to the persistent storage
                if (releaseTempTables()){
                    // Incremental save if WriteAtEnd flag is not set
                    if (db_persist.getConfiguration().writeAtEnd() == false ){
                        db_persist.flushToDisk((JrConfigPersistent)_config);
                    }
                }
            }
            _persistence.shutDown( true );
            DbMgr.delete( this );
        }
    }

    /**
     * Releases the table's storage before dropping it from the temporary list.
     */
    void releaseTempTable( JrTable table ) throws ULjException
    {
        table.release();
        _temp_tables.delete( table );
    }

    /**
     * Returns true only when at least one temporary table existed and was released; release(int)
     * uses this to decide whether to flush.
     */
    private boolean releaseTempTables() throws ULjException
    {
        boolean delete = false;
        int count = _temp_tables.count();
        if( count > 0  ) { // delete all temp tables from file
            for( int i = count; i > 0; ) {
                releaseTempTable( (JrTable) _temp_tables.elementAt( --i ) );
            }
            _temp_tables.clear();
            delete = true;
        }
        return delete;
    }


    void removeTable( JrTable dead )
    {
        _tables.delete( dead );
    }

    /**
     * Forwards to the log so that only unsynced transactions are written on later saves.
     */
    final void saveOnlyUnsyncedTransactions()
    {
        _transaction_log.saveOnlyUnsyncedTransactions();
    }

    void schemaLoad( JrConnection conn )
        throws ULjException
    {
    }

    /**
     * Every table is written before any is marked created, so a failure while writing leaves all
     * new tables flagged as being created, and the catch removes exactly those. Publication state
     * is unloaded only on success.
     */
    void schemaCreateComplete( JrConnection conn )
        throws ULjException
    {
        int count = _tables.count();
        try {
            for( int i = 0; i < count; ++i ) {
                ( (JrTable) _tables.elementAt( i ) ).writeNewTable( conn );
            }
            for( int i = 0; i < count; ++i ) {
                ( (JrTable) _tables.elementAt( i ) ).markAsCreated();
            }
            getPublications().unload();
        } catch( ULjException ex ) {
            // Remove incompletely created tables.
            for( int i = count; i > 0; ) {
                JrTable table = (JrTable) _tables.elementAt( --i );
                if( table.isBeingCreated() ) {
                    _tables.delete( table );
                }
            }
            throw ex;
        }
    }

    /**
     * Passes the counter straight to the current log; a log swapped in later by checkpoint or
     * cleanUpLog keeps its own count.
     */
    void setCheckpointCount( int counter )
    {
        _transaction_log.setCheckpointCount( counter );
    }

    void setCommitCount( int commit_count )
    {
        _commit_count = commit_count;
    }

    void setCreateSchemaConnection( JrConnection conn )
    {
        _conn_create_schema = conn;
    }

    void setPersistentIndexes()
    {
        _has_persistent_indexes = true;
    }

    void setState( byte state )
    {
        _state = state;
    }

    void setSynchronizing( boolean is_syncing )
    {
        _is_syncing = is_syncing;
    }

    /**
     * old_table must be in _tables, since the search loop stops only on a match; every table then
     * moves its foreign keys from the old table to the new one.
     */
    void swapTables( JrTable old_table, JrTable new_table )
    {
        int i;
        // Find the slot of the old table and put the new table there.
        for( i = _tables.count(); (JrTable) _tables.elementAt( --i ) != old_table; ) {
        }
        _tables.setElementAt( new_table, i );
        // Relocate all existing foreign keys referencing old table to the new table.
        for( i = _tables.count(); i > 0; ) {
            ( (JrTable) _tables.elementAt( --i ) ).relocateForeignKeys( old_table, new_table );
        }
    }

    /**
     * Stores the predicate with its table and publication ids; it is applied to the table only
     * later, by syncPredicatesPrepare.
     */
    void syncPredicateAdd( int synch_table_id, int synch_publication_id, String synch_predicate )
    {
        _sync_predicates.append( new JrPublicationPredicate( synch_table_id, synch_publication_id, synch_predicate) );
    }

    void syncPredicatesClear()
    {
        _sync_predicates.clear();
    }

    /**
     * pub_bits is a bit mask where bit n selects publication id n; with pub_bits 5 (binary 101)
     * predicates of publications 0 and 2 are added to their tables. Each predicate's table id must
     * exist.
     */
    void syncPredicatesPrepare( int pub_bits )
    {
        int i = _sync_predicates.count();
        while( i > 0 ) {
            JrPublicationPredicate pp = (JrPublicationPredicate) _sync_predicates.elementAt( --i );
            if( 0 != ( pub_bits & ( 1 << pp.getPublicationId() ) ) ) {
                JrTable table = findTable( pp.getTableId() );
                table.addSyncPredicate( pp.getPredicate() );
            }
        }
    }

    // Requires: sync_parms must already be set for upload and download
    void synchronize( JrConnection conn, JrSyncParms sync_parms )
        throws ULjException
    {      
        // Inside the lock the table list, schema, cookies, session and client are set up; with a
        // fresh database whose commit count is 1, the end cookie is 0, and the upload cookie is 0
        // when uploading or -1 when not.
        long download_timestamp = 0;
        boolean close_session = false;        
        
        SyncSession session;
        SyncClient client;
        SyncSchema schema;
        
        synchronized( DbMgr._databases ){
            // Have the publication set determine the tables to synchronize.
            _tables_for_sync = getPublications().getTableList( conn, this,
                  sync_parms._publications,
                  sync_parms._tableOrder);

            schema = createSyncSchema( sync_parms );
            // End cookie will be where the first "new" transaction will go because
            //  uncommitted does not get incremented until commit
            schema.setEndCookie( _commit_count - 1 );
            _upload_cookie = (sync_parms.getUpload())? _commit_count - 1 : -1;

            session = createSyncSession( sync_parms, schema );

            // Reset the result status.
            sync_parms._syncResult.reset();

            _download_conn = conn;
            client = new SyncClient(conn, session, sync_parms, schema);
        }
        
        try {
            try {                
                // The session drives the whole exchange, calling back into the SyncClient for
                // upload, upload result, download and errors.
                session.synchronizeClient(client, 1, 2, 3, 5);
                // A download that ends without a download timestamp is treated as failed with
                // -1271.
                if (sync_parms.getDownload()) {
                    download_timestamp = session.getLastDownload();
                    if( download_timestamp == 0 ) {
                        JrException.throwException(-1271);
                    }
                }
                try {
                    if ( sync_parms.getDownload() && download_timestamp != 0 ) {                            
                        session.callSyncProgress( 9 );
                        applySyncToDb( conn, sync_parms, session);
                        // Rows sent during the sync change what the log must store, so a full save
                        // is forced.
                        if ( sync_parms.getSyncResult().getSentRowCount() > 0 ) {
                            _transaction_log.forceSave();
                        }
                        synchronized( DbMgr._databases ){
                            getPublications().downloadCompleted( conn, download_timestamp );
                        }
                        // The download is acknowledged only after it has been applied and the
                        // publications record its timestamp.
                        session.acknowledgeDownload(10, 11);
                    }                        
                    // Set only when the download path finished; an endSync I/O error is then
                    // reported, while on failure paths it is swallowed so the first error
                    // propagates.
                    close_session = true;

                } catch (ULjException ex) {
                    // The server is told the download failed, with the error code, before the
                    // exception continues upward.
                    session.acknowledgeDownloadFailed(ex.getErrorCode(), 10, 11);
                    throw( ex );
                }
            } catch (SyncClientException ex) {
                // A wrapped cause is rethrown as is; otherwise a new exception is raised from the
                // SyncClientException's code and message.
                Throwable t = ex.getCause();
                if (t == null) {
                    JrException.throwException(ex.getCode(), ex.getMessage());
                } else {
                    throw(ULjException)t;
                }
            } catch (IOException ex) {
                JrException.communicationError(ex);
            } finally {                
                try {
                    session.endSync();
                } catch (IOException ex) {
                    if( close_session ) {
                        JrException.communicationError(ex);
                    }
                }
            }

        }
        catch( ULjException ex ) {
            // Progress 13 is reported for any failure reaching this point before the exception
            // continues.
            sync_parms.syncProgress( 13 );
            throw( ex );
            
        }finally{
            // Cleared on every exit so no later call treats another connection as the download
            // connection.
            _download_conn = null;            
        }

        // Release the list of tables used for synchronization.
        _tables_for_sync = null;
        // Reached only when no exception escaped; it reports progress 12 after releasing the sync
        // table list.
        sync_parms.syncProgress( 12 );
    }

    /**
     * Requires _conn_create_schema to be set. The connection is rolled back, half-built foreign
     * keys are undone, tables still being created are removed and publication state is unloaded;
     * any error in that cleanup is ignored, the field is cleared, and ex is always rethrown.
     */
    void undoSchemaCreation( JrException ex )
        throws ULjException
    {
        JrConnection conn =  _conn_create_schema;
        try{
            conn.rollbackInternal();
            for( int i = _tables.count(); i > 0; ) {
                JrTable table = (JrTable) _tables.elementAt( --i );
                table.undoForeignKeysBeingCreated();
                if( table.isBeingCreated() ) {
                    _tables.delete( i );
                }
            }
            if( _publications != null ) {
                _publications.unload();
            }
        }catch( Throwable ignore ){
        }finally{            
            _conn_create_schema = null;
        }
        throw(ex);
    }

    /**
     * The log size is read once under the lock; each table is then uploaded with the schema's
     * table at the same position, cast to JrSyncTable.
     */
    private void uploadTables(SyncSession session, SyncSchema sch)
        throws ULjException, IOException
    {
        int count;
        synchronized( DbMgr._databases ){
            count = _transaction_log.count();
        }
        int i;
        int size = _tables_for_sync.count();

        for( i = 0; i < size; ++i ) {
            JrTable table = (JrTable) _tables_for_sync.elementAt( i );

            JrSyncTable sync_table = (JrSyncTable)sch.getTable(i);
            uploadTable(session, sync_table, table, count);
        }
    }
 
    /**
     * The sync table is prepared with the download connection before the session starts the table.
     * A table with nothing in the log sends no rows. Each transaction up to the end cookie is
     * fetched and sent under the lock; one the session does not accept has its syncing flag
     * cleared. The table is ended with the session only on success, but uploadEnd always runs.
     */
    private void uploadTable( SyncSession session, JrSyncTable sync_table, JrTable table, int num_transactions )
        throws ULjException, IOException
    {
        boolean success = false;
        sync_table.uploadBegin(_download_conn);
        try {
            session.beginTableUpload(sync_table, 4);
            TransactionLogTable trans_log_table = _transaction_log.uploadBegin( table );
            if( trans_log_table != null ) {
                int end_cookie = session.getSchema().getEndCookie();
                while(true) {
                    synchronized( DbMgr._databases ){                    
                        Transaction transaction = trans_log_table.uploadNext(end_cookie, this._persistence);
                        if( transaction == null ) {
                            break;
                        }
                       
                        if (!transaction.syncUpload(session, sync_table))
                            transaction.setSyncing(false);
                    }
                }                
            }
            success = true;
        } finally {
            if( success ) {
                session.endTableUpload(sync_table);
            }
            sync_table.uploadEnd();            
        }
    }

    /**
     * Skips the table itself, so a table's references to itself do not count.
     */
    void validateNoForeignKeyRefs( JrTable table )
        throws ULjException
    {
        for( int i = _tables.count(); i > 0; ) {
            JrTable next = ( (JrTable) _tables.elementAt( --i ) );
            if( next != table ) {
                next.validateNoForeignKeyRefs( table );
            }
        }
    }


    /**
     * One validator is built and handed to every connection in turn.
     */
    final void validateNoPrepStmtRefs( PreparedStatement pstmt, JrTable table )
        throws ULjException
    {
        ValidatorForTableRefs cb =
            new ValidatorForTableRefs( (PrepStmtBase) pstmt, table );
        for( int i = _connections.count(); i > 0; ) {
            JrConnection conn = (JrConnection) _connections.elementAt( --i );
            conn.validateNoPrepStmtRefs( cb );
        }
    }

    /**
     * Any entry in the log, synced or not, throws -121.
     */
    void verifyNoTransactions()
        throws ULjException
    {
        if( _transaction_log.count() != 0 ) {
            JrException.throwException(-121, "unsynced transactions");
        }
    }

    /**
     * Throws -953 unless a connection is creating schema; verifyNotCreatingSchema below is its
     * opposite and throws -1278.
     */
    void verifyCreatingSchema()
        throws ULjException
    {
        if( _conn_create_schema == null ) {
            JrException.throwException(-953);
        }
    }

    void verifyNoCursors()
        throws ULjException
    {
        for( int i = _connections.count(); i > 0; ) {
            ( (JrConnection) _connections.elementAt( --i ) ).verifyNoCursors();
        }
    }

    /**
     * Throws -1272 while a sync is marked as running.
     */
    void verifyNoSync()
        throws ULjException
    {
        if( _is_syncing == true ) {
            JrException.throwException(-1272);
        }
    }

    /**
     * Throws -211 unless exactly one connection is open.
     */
    void verifyOneConnection()
        throws ULjException
    {
        if( _connections.count() != 1 ) {
            JrException.throwException(-211, "connection");
        }
    }

    // Requires: _connections locked
    void verifyRowNotLocked( JrConnection conn, JrRow no_lock, boolean my_locks_only, JrTable table )
        throws ULjException
    {
        // With my_locks_only, a row that is unlocked (lock id 0) or locked by this connection
        // passes, and any other lock throws -210 naming this connection's lock id and the table;
        // otherwise every other connection checks the row itself.
        if( my_locks_only ) {
            int lock_id = no_lock.getConnLock();
            if(  lock_id != 0 && lock_id != conn.getLockID() ) {
                JrException.throwException(-210, Integer.toString(conn.getLockID()), table.getName());
            }
        }
        else {
            for( int i = _connections.count(); i > 0; ) {
                JrConnection other = (JrConnection) _connections.elementAt( --i );
                if( other != conn ) {
                    other.verifyRowNotLocked( table, no_lock );
                }
            }
        }
    }

    // Requires: _connections locked
    void verifyRowNotLockedOrUploading( JrConnection conn, JrTable table, JrRow row, boolean my_locks_only )
        throws ULjException
    {
        // Check for conflicts with other connections
        try {
            // Any lock error is replaced by -839 and the original is dropped; the row is then
            // checked against the upload in progress using _upload_cookie.
            verifyRowNotLocked( conn, row, my_locks_only, table );
        } catch( ULjException e ) {
            // Report the lock conflict with a different error code
            JrException.throwException(-839);
        }
        // Check for conflict with upload table
        _transaction_log.verifyRowNotLockedOrUploading( table, row, _upload_cookie );
    }

    void verifyNotCreatingSchema()
        throws ULjException
    {
        if( _conn_create_schema != null ) {
            JrException.throwException(-1278);
        }
    }

    /**
     * Writing the schema rows is done by completing schema creation, which writes every table in
     * _tables.
     */
    private void writeSchemaDataRows( JrConnection conn )
        throws ULjException
    {
        schemaCreateComplete( conn );
    }
    
    /**
     * Callback object given to the session by synchronize; it carries the connection, session,
     * sync parameters and schema. Its two flags record whether the upload has started and whether
     * the upload result has been handled; the second one picks the error code that doError uses
     * for server errors.
     */
    private class SyncClient implements ISyncClient {
        private JrConnection  _conn;
        private SyncSession   _session; 
        private JrSyncParms   _config;              
        private SyncSchema    _schema;
        private boolean       _hasUploadBegun;
        private boolean       _hasDownloadBegun;
        
        SyncClient( JrConnection c, SyncSession s, JrSyncParms p, SyncSchema sch ) {
            this._conn = c;
            this._session = s;
            this._config = p;
            this._schema = sch;
        }
        
        /**
         * Always ends in an exception: with an I/O error the publications are unloaded and doError
         * throws first, otherwise -857 is thrown.
         */
        public void doLastStatusFailed(IOException e) throws SyncClientException {
            synchronized( DbMgr._databases ){
                if ( e != null ) {
                    getPublications().unload();
                    doError(e);
                }
                throw new SyncClientException( -857, "PROGRESS_OFFSET_ERROR" );
            }
        }
        
        /**
         * The publication set confirms the last status on the sync connection under the lock; its
         * errors are wrapped for the session.
         */
        public void doLastStatusOK() throws SyncClientException {        
            try {
                synchronized( DbMgr._databases ) {
                    getPublications().confirmLastStatus( _conn, JrDatabase.this );
                }
            }catch( ULjException e ){
                throw new SyncClientException( e );
            }
        }
           
        /**
         * The flag is set before any work so that doUploadFailed knows to reset the log.
         * Publications record the upload as sent before rows go out; on failure that is reverted
         * and the log's syncing marks are cleared, with errors from that cleanup ignored.
         */
        public void doUploadTables() throws IOException { 
            // From here on a failure counts as a failed upload.
            _hasUploadBegun = true;
            try {
                synchronized( DbMgr._databases ){
                    JrDatabase.this.getPublications().uploadCompleted( _conn, JrDatabase.this, _schema.getEndCookie(), false );
                }
                uploadTables(_session, _schema);
            }
            catch( ULjException ex ) {
                try {
                    synchronized( DbMgr._databases ){
                        JrDatabase.this.getPublications().revertUploadSent( _conn, JrDatabase.this );
                        _transaction_log.setNotSyncing();
                    }
                }
                catch( ULjException ignore ) {
                }
                throw new SyncClientException( ex );
            }
        }

        /**
         * The sent state is always reverted, but the log is reset only when the upload had begun;
         * the error is then mapped and thrown by doError.
         */
        public void doUploadFailed(IOException e) throws SyncClientException {
            try {
                synchronized( DbMgr._databases ){                                
                    JrDatabase.this.getPublications().revertUploadSent( _conn, JrDatabase.this );                
                    if( _hasUploadBegun ) {
                        _transaction_log.setNotSyncing();
                    }
                }
            }catch( ULjException ex ) {
            }
            doError(e);
        }

        /**
         * The result is applied only when an upload actually began. The download flag is set
         * afterwards, so later server errors are reported with -857 rather than -794.
         */
        public void doUploadOK() throws SyncClientException {
            try {
                if (_hasUploadBegun) {
                    _config._syncResult.setUploadOK();
                    synchronized( DbMgr._databases ){                                
                        applyUploadToDb(_conn, _schema);
                    }
                }
            }catch( ULjException ex ){
                throw new SyncClientException( ex ); 
            }
            _hasDownloadBegun = true;
        }        

        public boolean hasDownloadBegun(){
            return _hasDownloadBegun;
        }        
        
        /**
         * ULjException from the download is wrapped so it travels through the session as an I/O
         * error.
         */
        public void doDownloadTables() throws IOException {
            try {
                downloadTables(_session, _schema);
            }catch( ULjException ex ){
                throw new SyncClientException( ex ); 
            }            
        }

        /**
         * Cancellation reasons 9 to 14 are ignored and return normally; any other reason throws
         * -299.
         */
        public void cancelSync(int reason) throws SyncClientException {
            switch(reason) {
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    return;
                default: throw new SyncClientException( -299, null );    
            }        
        }
        
        /**
         * Both values are stored in the result first; a status above 2 throws -857 with its label,
         * so status 4 reports "INVALID_MOBILINK_ID_OR_PASSWORD".
         */
        public void doAuth(int status, int auth_value) throws SyncClientException {            
            JrSyncResult result = _config._syncResult;       
            result.setAuthValue(auth_value);
            result.setAuthStatus(status);
            if( status > 2 )
                throw new SyncClientException( -857, _authStatusLabels[status] );           
        } 
        
        /**
         * Each specific branch calls doError with a kind that throws, so the later checks and the
         * generic kind 3 fallback run only for other I/O errors.
         */
        public void doError(IOException e) throws SyncClientException {
            if(e instanceof SyncClientException)
                throw (SyncClientException)e;
            
            if(e instanceof ServerErrorException){
                ServerErrorException see = (ServerErrorException)e;
                doError(2, see.getErrorCode(), see.getErrorString(), null);
            }
            
            if (e instanceof SyncHTTPException) {
                SyncHTTPException ex = (SyncHTTPException) e; 
                doError(4, ex.getResponseCode(), ex.getResponseMessage(), ex.getURL());
            }
            
            if (e instanceof SyncHTTPSException){
                SyncHTTPSException ex = (SyncHTTPSException)e;
                doError(5, ex.getErrorCode(), ex.getMessage(), ex.getURL());
            }
            
            doError(3, 0, e.getMessage(), null);            
        }

        /**
         * Report a non-driver error event.
         * 
         * @param kind identifies the type of non-driver error.
         * @param code the error code.
         * @param message the error message.
         * @param resource a pointer to the resource that caused the error.
         */
        public void doError(int kind, int code, String message,String resource) throws SyncClientException {

            // Kinds 0 to 5 each throw; kind 4 also stores the stream code and message in the
            // result, so an HTTP 404 gives "(HTTP 404, URL <url>) <message>". Any other kind
            // returns without throwing.
            JrSyncResult result = _config._syncResult;            
               
            switch( kind ) {
                case 0: {
                    throw new SyncClientException( -857, "GENERAL_FAILURE" );
                }
                case 1: {
                    throw new SyncClientException( -857, "COOKIE_MISMATCH" );
                }
                case 2: {
                    int error_code = _hasDownloadBegun? -857: -794;
                    throw new SyncClientException(error_code ,"(SQLCODE " + code + ") " + message );
                }
                case 3: {
                    throw new SyncClientException( -85, message );
                }
                case 4: {
                    result.setStreamErrorCode( code );
                    result.setStreamErrorMessage( message );
                    throw new SyncClientException( -85,  
                            "(HTTP " + code + ", URL " + resource + ") " + message );
                }
                case 5:
                {
                    String msg = (code == 0) ? "HTTPS_NULL_CERTIFICATE"
                                             : "HTTPS_UNAUTHORIZED URL=" + resource;
                    throw new SyncClientException( -85, msg );
                }        
                default: 
            }
        }  

        /**
         * Only warning kind 1 does anything, and only when the sync uploads: the result is marked
         * as having ignored rows.
         */
        public void doWarning(int kind) {
            JrSyncResult result = _config._syncResult;
            
            switch( kind ) {
                case 1: {
                    if( _config.getUpload() ){
                        // Indicate to the user that one or more rows been ignored
                        result.setIgnoredRows();
                    }                   
                }
                default:
            }            
        }
        
        /**
         * Returns the fixed state value 6 for the upload acknowledgement step.
         */
        public int getUploadAckState() {
            return 6;
        }

        /**
         * Returns the fixed state value 7 for the schema-sending step.
         */
        public int getSendingSchemaState(){
            return 7;
        }
       
        /**
         * Reads the ml_remote_id option and returns null when it has never been set.
         */
        public String getRowId() throws SyncClientException{
            try{
                String row_id;
                synchronized( DbMgr._databases ){
                    row_id = getOptionAllowNotExist("ml_remote_id");
                }
                return row_id;
            }catch(ULjException e){
                throw new SyncClientException( e );
            }                        
        }
        
        /**
         * Goes through setOption, so the first call inserts the option and later ones update it; a
         * null id for an existing option throws -200 because the name is protected.
         */
        public void setRowId(String remote_id) throws SyncClientException{
            try{
                synchronized( DbMgr._databases ){
                    setOption( _conn, "ml_remote_id", remote_id );
                }
            }catch(ULjException e){
                throw new SyncClientException( e );                
            }
        }
        
        /**
         * A new UUID is generated against this database under the lock and returned in string
         * form.
         */
        public String generateUniqueId() throws SyncClientException {                 
            try{
                synchronized( DbMgr._databases ){
                    UUIDValue unique_id = new UUIDValue();
                    unique_id.generateNewUUID( JrDatabase.this );
                    return unique_id.getString();                
                }
            }catch(ULjException e){
                throw new SyncClientException(e);
            }        
        } 
    };
}
