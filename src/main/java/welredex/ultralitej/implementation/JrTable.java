/*
 * Represents one SQL table in memory: its columns, indexes, foreign keys, publication bits, a
 * short of state flags, the autoincrement counter and the row-prefix size. Schema calls such as
 * createColumn and createIndex take the DbMgr._databases lock and add entries to the in-memory
 * arrays while the in-creation flag is set. writeNewTable later stores the table, its columns, its
 * indexes and any new foreign keys as rows in the system tables, and markAsCreated then clears the
 * flags. Row operations build value arrays from column domains and fill defaults and autoincrement
 * values. They then insert, update or delete the row in every index, handling the primary index
 * last on update and delete and undoing index changes when one fails.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ColumnSchema;
import welredex.ultralitej.Connection;
import welredex.ultralitej.Domain;
import welredex.ultralitej.IndexSchema;
import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.TableSchema;
import welredex.ultralitej.ULjException;

/// class JrTable
///
/// Implementation of a SQL table, either temporary or permanent.
class JrTable implements TableSchema
{
    /**
     * Passes id 0 straight through, since only -1 asks the database for a fresh id; a table made
     * here keeps id 0 until setTableId or initializeSystemTable assigns another.
     */
    JrTable( JrDatabase db ) throws ULjException
    {
	initialize( db, 0 );
    }
    
    JrTable( JrDatabase db, String name ) throws ULjException
    {
	// -1 requests a new table id from the database
	initialize( db, -1 );

	_name = name;
    }

    /**
     * Used when the id and flags are already known. tableFlags is narrowed to a byte and ORed onto
     * the in-creation bit that initialize sets, so the table still counts as being created until
     * markAsCreated runs.
     */
    JrTable( JrDatabase db, int tableId, String name, int tableFlags ) throws ULjException
    {
	initialize( db, tableId );

	_name = name;
        _flags |= (byte) tableFlags;
    }

    protected final JrColumn addColumn
    (
     String   name,
     short    type,
     int      size,
     int      scale,
     boolean  nullable
     ) throws ULjException
    {
        // Rejects a duplicate name through JrException before anything is created; the lookup
        // compares names with JrDatabase.equalsName.
        if (findColumnNumber( name ) != -1 )
        {
            JrException.throwException( -110, name );
        }
        
        JrColumn column = getPersistence().createColumn( name, type, size, (short)scale, nullable );

        // find the maximum column number used and increment it.
        int maxColumnNumber = -1;
        // The new id is one past the largest existing id rather than the column count, so gaps are
        // not reused: ids 0, 2 and 5 give 6, and an empty table gives 0.
        for (int i = 0; i < _columns.count(); i++) 
        {
            JrColumn jrColumn = (JrColumn)_columns.elementAt( i );
            if( maxColumnNumber < jrColumn.getColumnId() )
                maxColumnNumber = jrColumn.getColumnId();
        }
        column.setColumnId(maxColumnNumber+1);
        _columns.append( column );
        return column;
    }

    /**
     * Appends as given, without the duplicate check or id assignment of the other addColumn, so
     * the caller must supply a fully set-up column.
     */
    final void addColumn( JrColumn col ) throws ULjException
    {
	_columns.append( col );
    }
    

    final int addForeignKey( JrForeignKey fkey ) throws ULjException
    {
	// Return an id that is at least the number of foreign keys and
	// above the ids of all existing foreign keys.
	//
	int max = _foreign_keys.count();
	// Scans from the last key down. Ids 0, 1 and 4 in a list of three start max at 3, then 4
	// raises it to 5, so 5 is returned; an empty list returns 0. The id is handed back to the
	// caller and not written into fkey here.
	for ( int i = max; i > 0; )
	{
	    int k = ((JrForeignKey) _foreign_keys.elementAt( --i )).getId();
	    if ( max <= k )
	    {
		max = k + 1;
	    }
	}

	_foreign_keys.append( fkey );

	return( max );
    }

    final void addIndex( JrIndex index ) throws ULjException
    {
	_indexes.append( index );

    }
    
    /**
     * Predicates accumulate into one statement: the first call starts SELECT * FROM name WHERE (
     * p1 ) and each later one appends OR ( p2 ), so rows matching any predicate qualify.
     * createSyncTable takes the text and resets it, as does clearSyncStatement.
     */
    final void addSyncPredicate( String pred )
    {
	StringBuffer sb = _sync_statement;
	
	if ( sb == null )
	{
	    _sync_statement = sb = new StringBuffer();
	    sb.append( "SELECT * FROM " );
	    sb.append( _name );
	    sb.append( " WHERE ( " );
	}
	else
	{
	    sb.append( " OR ( " );
	}

	sb.append( pred );
	sb.append( " )" );
    }

    /**
     * One slot per column, in column-list order; the slots start null and createRowValues fills
     * them.
     */
    JrValue[] allocateRowValuesArray()
    {
	return( new JrValue[ _columns.count() ] );
    }

    void clearSyncStatement()
    {
	_sync_statement = null;
    }

    /**
     * Looks the column up by name and reads its nullability; the name must belong to a column of
     * this table.
     */
    final boolean columnNullable( String name )
    {
	int id = findColumnNumber( name );
	JrColumn column = ((JrColumn) _columns.elementAt( id ));

	return( column.isNullable() );
    }

    /**
     * Complete the process of table modification by executing a
     * database-dependent suite of steps.
     */
    void completeTableModification() throws ULjException
    {
    }

    /**
     * Builds a table of the same name through the persistence layer and copies id, prefix bits,
     * autoincrement counter, flags, publication bits and the column and foreign-key lists. The
     * copy also gets TABLE_IN_CREATION, so writeNewTable treats it as new. Indexes are not copied
     * here, and _key_columns is shared by reference.
     */
    final JrTable copyTable( JrConnection conn ) throws ULjException
    {
	JrTable copy =  _db.getPersistence().createTable( _db, _name, true, -1 );

	copy.setPartitionSize( getPartitionSize() );

	copy.setPublicationMembership( getPublicationMembership(), getLastUploadedCookie() );
	
	copy._table_id = _table_id;
	copy._prefixBits = _prefixBits;
	copy._autoinc_ctr = _autoinc_ctr;

	copy._flags = _flags;
	copy._flags |= TABLE_IN_CREATION;

	copy._columns.assign( _columns );
	copy._foreign_keys.assign( _foreign_keys );
	copy._key_columns = _key_columns;

	return( copy );
    }

    /**
     * Built on first use and then kept in _downloadDeleteRow. Every later call, including
     * createDownloadUpsertRow, returns that same object, so whichever caller fills it next
     * overwrites the values.
     */
    JrRow createDownloadDeleteRow() throws ULjException
    {
	if ( _downloadDeleteRow == null )
	{
	    JrValue[] vals = createRowValues();
	    _downloadDeleteRow = new JrRow( vals );
	}

	return( _downloadDeleteRow );
    }
    
    // The upsert row is the same instance as the download delete row.
    //
    final JrRow createDownloadUpsertRow() throws ULjException
    {
	return( createDownloadDeleteRow() );
    }

    JrIndex createNewIndex( String name,
                            boolean unique,
                            boolean key,
                            boolean implicit ) throws ULjException
    {
	// An index name may clash neither with an index nor with a foreign key; verifyForeignKeyName
	// applies the same pair of checks from the other side.
	if (( findIndex( name ) != null ) || 
        ( findForeignKey( name ) != null ))
        {
            JrException.throwException( -110, name );
        }
	
	JrIndex index = getPersistence().createIndex( name, this, _db.getConfiguration(), implicit );
	
	// key takes precedence: a unique key is set even when unique is false, and unique alone gives
	// a plain unique index.
	if (key)
	{
	    index.setUniqueKey();
	}
	else if (unique)
	{
	    index.setUnique();
        }
	
	// As with columns, the id is one past the highest existing id: ids 0 and 3 give 4, and the
	// first index of a table gets 0.
	int maxIndexNumber = -1;
        for (int i = _indexes.count(); i > 0;)
        {
            JrIndex jrIndex = (JrIndex)_indexes.elementAt( --i );
            int indexNo = jrIndex.getId();
            if( indexNo > maxIndexNumber) maxIndexNumber = indexNo;
        }
        index.setId(maxIndexNumber+1);
	_indexes.append( index );
	
        return( index );
    }
    
    /**
     * Pairs freshly built values with a new row id drawn from the persistence layer.
     */
    JrRow createRow() throws ULjException
    {
	JrValue[] row = createRowValues();
	DbPersistence persistence = getPersistence();
        return new JrRow( row, persistence.getNewRowId() );
    }

    JrRow createProxyRow( int id ) throws ULjException
    {
	getPersistence();
	return( new JrRow( id ) );
    }

    final JrValue[] createRowValues() throws ULjException
    {
	JrValue val;

	JrValue[] values = allocateRowValuesArray();
	// Walks columns from last to first and creates one value per column domain. Non-nullable
	// columns get values marked not nullable. Nullable columns of domain type 24 are set to null
	// explicitly, and other nullable values keep the initial state Factory.createValue gives them.
	for ( int i = _columns.count(); i > 0; )
	{
	    JrColumn column = (JrColumn) _columns.elementAt( --i );
	    JrDomain domain = column.getDomain();
	    val = Factory.createValue( domain, _db );
	    if ( !column.isNullable() )
	    {
		val.setNotNullable();
	    }
	    else if ( domain.getType() == 24 )
	    {
		val.setNull();
	    }
	    values[ i ] = val;
	}
	return( values );
    }

    /**
     * Snapshots the name, publication bits and accumulated sync statement into a JrSyncTable, then
     * clears the statement so the next sync starts empty. Columns are added in column-list order.
     */
    final JrSyncTable createSyncTable() throws ULjException
    {
	JrSyncTable table = new JrSyncTable( _name, _pubs_membership, _sync_statement );
	_sync_statement = null;
	
	int i = 0;
	for ( int max = _columns.count(); i < max; i++ )
	{
	    JrColumn column = (JrColumn)_columns.elementAt( i );
	    table.addColumn( column.createSyncColumn() );
	}
	
	return( table );
    }

    final JrTable createSystemColumn( String name, int type )  throws ULjException
    {
	return( createSystemColumn( name, type, 0 /* length */ ) );
    }

    final JrTable createSystemColumnNullable( String name, int type )  throws ULjException
    {
	return( createSystemColumnNullable( name, type, 0 /* length */ ) );
    }

    final JrTable createSystemColumn( String name, int type, int length )  throws ULjException
    {
        return( createSystemColumn( name, type, length, false /* isNullable */ ) );
    }

    final JrTable createSystemColumnNullable( String name, int type, int length )  throws ULjException
    {
        return( createSystemColumn( name, type, length, true /* isNullable */ ) );
    }


    /**
     * All system-column helpers end here with scale 0 and return this table, so calls can be
     * chained; the two-argument forms pass length 0.
     */
    final JrTable createSystemColumn( String name, int type, int length, boolean isNullable )  throws ULjException
    {
	addColumn( name, (short)type, length, 0 /* scale */, isNullable );
	return( this );
    }

    /**
     * Named primary, always unique and a key, and marked implicit only while the database is in
     * STATE_CREATING. A clash with an existing index or foreign key of that name throws from
     * createNewIndex.
     */
    final JrIndex createSystemPrimaryKey() throws ULjException
    {
	JrIndex index = createNewIndex( "primary", true /* unique */, true /* key */, _db.getState() == JrDatabase.STATE_CREATING );
	index.setPrimaryIndex();
        return( index );
    }

    /**
     * ORs in the publication bits and keeps the larger upload cookie: with a stored cookie of 40,
     * adding 35 leaves 40 and adding 52 stores 52.
     */
    final void addPublicationMembership( int publication, long uploadCookie )
    {
	_pubs_membership |= publication;
	if ( uploadCookie > _last_upload_cookie )
		{
			_last_upload_cookie = uploadCookie;
		}
    }

    final public long getLastUploadedCookie()
    {
	return _last_upload_cookie;
    }

    final public void setLastUploadedCookie( long uploadCookie )
    {
    	_last_upload_cookie = uploadCookie;
    }

    /**
     * Returns true as soon as any index reports the column, and false for a table with no indexes.
     */
    boolean columnInIndex( String cname )
    {
	boolean rslt = false;
	for ( int i = 0; i < _indexes.count(); i++ )
	{
	    if ( ((JrIndex) _indexes.elementAt( i )).inIndex( cname ) )
	    {
		rslt = true;
		break;
	    }
	}
	return rslt;
    }
    
    /**
     * Sums each column's domain prefix bits plus one bit per nullable column. Two non-nullable
     * 3-bit columns and one nullable 2-bit column give 3 + 3 + 2 + 1 = 9 bits, which getPrefixSize
     * rounds to 2 bytes. Domain types 12 and 10 also set TABLE_HAS_BLOB_OR_CLOB, which this method
     * sets but never clears.
     */
    void computePrefixBits()
    {
	int sum = 0;

	for ( int i = _columns.count(); i > 0; )
	{
	    JrColumn col = (JrColumn) _columns.elementAt( --i );
	    sum += col.getDomain().getPrefixBitSize() + ( col.isNullable() ? 1 : 0 );

	    switch ( col.getDomain().getType() )
	    {
	    case 12:
	    case 10:
		_flags |= TABLE_HAS_BLOB_OR_CLOB;
		break;
	    default:
		break;
	    }
	}
	_prefixBits = sum;
    }

    /**
     * Gets the coordinate scratch array through getSuitableCoords, which calls ensureLoaded first,
     * so indexes are loaded before any entry is removed.
     */
    final JrRow delete( JrRow row ) throws ULjException
    {
	int[] dels = getSuitableCoords();
	return( delete( row, dels ) );
    }
    
    JrRow deleteTempRow( JrRow row ) throws ULjException
    {
	return( delete( row ) );
    }

    /*
     * Delete a row from this table, including removing it from all
     * the indexes it might belong to.
     *
     */
    JrRow delete( JrRow row, int[] dels ) throws ULjException
    {
	DbPersistence persistence = getPersistence();

	JrIndex primaryIndex = null;
    	// Removes the row from every secondary index in list order while remembering the primary
    	// index. The primary is handled last, so its delete result becomes the returned row. Every
    	// index reuses the same dels scratch array.
    	for ( int i = 0, max = _indexes.count(); i < max; i++ )
    	{
	    JrIndex index = (JrIndex) _indexes.elementAt( i );
	    if ( index.isPrimaryIndex() )
	    {
		primaryIndex = index;
	    }
	    else
	    {
		index.delete( persistence, row, dels );
	    }
    	}

	JrRow deletedRow = primaryIndex.delete( persistence, row, dels );

	_db.markJoinsToCheckLhs();

    	return( deletedRow );
    }
    
    /**
     * Delete a column from this table.
     *
     * @param column column object to remove
     * @return the subscript the column had in this table
     */

    final int deleteColumn( JrColumn column )
    {
        int subscript;
        // Searches by reference from the last column down and stops only on a match, so column
        // must be held in _columns as that very object. The returned subscript is its position
        // before removal.
        for ( subscript = _columns.count(); column != (JrColumn) _columns.elementAt( --subscript ); );
        _columns.delete( subscript );
        return( subscript );
    }
    
    JrRow deleteDownloadPrep( JrDatabase db, JrConnection conn, JrRow row ) throws ULjException
    {
        int dels[] = getSuitableCoords();
	// Find if the synchronizing row exists.
	//
	DbPersistence persistence = getPersistence();
	// Looks for a stored row whose primary-key values equal those in row. A null result means
	// nothing matches, and no lock check is made.
	JrRow realRow = getPrimaryIndex().findEquiv( persistence, row, dels );

	if ( realRow != null )
	{
	    // Check if this row is locked or being uploaded.
	    //
	    db.verifyRowNotLockedOrUploading( conn, this, realRow, true );
	}
	
	return realRow;
    }

    /**
     * Sets bit 0x4000, which lies inside TABLE_PERSISTENT_FLAGS, so noSync then reports true and
     * writeNewTable stores the bit. enableSynchronization and setNoSync(false) clear the same bit.
     */
    final void disableSynchronization()
    {
	_flags |= 0x4000;
    }

    private void deleteUsingWhere( JrConnection conn, String tableName, String pred )
	    throws ULjException
    {
    	// pred must start with a space and a WHERE clause: " WHERE table_id = 7" gives DELETE FROM
    	// "syscolumn" WHERE table_id = 7. The table name is double-quoted, and the predicate is
    	// inserted as given.
    	conn.executeSql( "DELETE FROM \"" + tableName + "\"" + pred );
    }

    void drop( JrConnection conn ) throws ULjException
    {
	// Every index must be free of table uses before anything is deleted. Schema rows are removed
	// next, and transactions touching this table are pruned last.
	for ( int i = _indexes.count(); i > 0; )
	{
	    ((JrIndex) _indexes.elementAt( --i )).verifyNoTableUses();
	}

	dropFromSchema( conn );
	
	_db.pruneTransactionsForTable( this );
    }

    protected final void dropFromSchema( JrConnection conn ) throws ULjException
    {
    	// Removes every row carrying this table id from six catalog tables, then hands the table
    	// to _db.drop.
    	String pred = " WHERE table_id = " + Integer.toString( _table_id );
    	deleteUsingWhere( conn, "systable", pred );
    	deleteUsingWhere( conn, "syscolumn", pred );
    	deleteUsingWhere( conn, "sysindex", pred );
    	deleteUsingWhere( conn, "sysindexcolumn", pred );
    	deleteUsingWhere( conn, "sysforeignkey", pred );
    	deleteUsingWhere( conn, "sysfkcol", pred );

    	_db.drop( this );
    }

    void dropForeignKeys( JrConnection conn, JrIndex index ) throws ULjException
    {
    	// Walks backward so that dropping a key, which deletes it from _foreign_keys, does not
    	// shift the keys still to be visited.
    	for ( int i = _foreign_keys.count(); i > 0; )
    	{
    	    JrForeignKey fkey = (JrForeignKey) _foreign_keys.elementAt( --i );
    	    if ( fkey.getRiIndex().equals( index ) )
    	    {
    		    dropForeignKey( conn, fkey );
    	    }
    	}
    }

    final void dropForeignKey( JrConnection conn, String name ) throws ULjException
    {
    	dropForeignKey( conn, findForeignKeyRequired( name ) );
    }

    private void dropForeignKey( JrConnection conn, JrForeignKey fkey ) throws ULjException
    {
    	int id = fkey.getId();
    	// Both catalog tables are cleared for the pair of table id and key id and the change is
    	// committed. Only then is the key removed from the in-memory list, so a failed delete
    	// leaves the list unchanged.
    	String pred = " WHERE table_id = " + _table_id + " AND foreign_key_id = " + id;
    	deleteUsingWhere( conn, "sysforeignkey", pred );
    	deleteUsingWhere( conn, "sysfkcol", pred );
    	conn.commitInternal();
    	_foreign_keys.delete( fkey );
    }

    /**
     * The lookup throws if no index has this name. The commit follows the removal of the index and
     * of the foreign keys that use it.
     */
    void dropIndex( JrConnection conn, String name ) throws ULjException
    {
	dropIndex( conn, findIndexRequired( name ) );
	conn.commitInternal();
    }

    void dropIndex( JrConnection conn, JrIndex index ) throws ULjException
    {
	// Checks run before any deletion: the index must not be in use, and the primary index is never
	// dropped.
	index.verifyNoTableUses();

	int id = index.getId();
	if (index.isPrimaryIndex() ) {
		JrException.throwException( -118, index.getName(), _name);
	}
	String pred = " WHERE table_id = " + _table_id + " AND index_id = "	+ id;
	deleteUsingWhere( conn, "sysindex", pred );
	deleteUsingWhere( conn, "sysindexcolumn", pred );
	
	JrDatabase db = conn.getDatabase();

	// drop the foreign keys that use this index
	//
	db.dropForeignKeys( conn, index );
	
	// The index leaves the in-memory list last, after its catalog rows and dependent foreign keys
	// are gone.
	_indexes.delete( index );
    }

    final void enableSynchronization()
    {
	_flags &= ~0x4000;
    }

    /**
     * Empty in this class. findIndex, getSuitableCoords, insertIntoIndexes and insertUnique call
     * it before using _indexes.
     */
    void ensureLoaded() throws ULjException
    {
    }

    final JrColumn findColumn( String name )
    {
	JrColumn column;

	// A negative result from findColumnNumber becomes null.
	int i = findColumnNumber( name );
	column = ( i < 0 ) ? null : (JrColumn) _columns.elementAt( i );

	return( column );
    }
    
    final JrColumn findColumnRequired( String name ) throws ULjException
    {
	JrColumn column = findColumn( name );
	if ( column == null )
	{
	    JrException.throwException( -143, name, _name );
	}
	
	return( column );
    }

    final int findColumnNumber( String name )
    {
	int i = _columns.count();
	// Searches from the last column down. When no name matches, the loop ends with i at -1, which
	// is returned.
	while ( --i >= 0 )
	{
	    if ( JrDatabase.equalsName( name, ((JrColumn) _columns.elementAt( i )).getName() ) )
	    {
		break;
	    }
	}
	
	return( i );
    }
    
    final int findColumnNumberRequired( String name ) throws ULjException
    {
	int id = findColumnNumber( name );
	
	if ( id < 0 )
	{
	    JrException.throwException( -143, _name + '.' + name );
	}
	
	return( id );
    }

    protected JrForeignKey findForeignKey( String name ) throws ULjException
    {
	JrForeignKey key;
	int i = _foreign_keys.count(); 
	while ( i > 0 )
	{
	     key = (JrForeignKey) _foreign_keys.elementAt( --i );
	    // Foreign-key names are compared without regard to case through
	    // Utility.compareToIgnoreCase, while column and index lookups use JrDatabase.equalsName.
	    if ( 0 == Utility.compareToIgnoreCase( name, key.getName() ) )
	    {
		return( key );
	    }
	}
	return( null );
    }
    
    final JrForeignKey findForeignKey( int num ) throws ULjException
    {
	// A negative number gives null; any other is used as a subscript into _foreign_keys, not as a
	// key id.
	return( (num < 0) ? null : (JrForeignKey) _foreign_keys.elementAt( num ) );
    }
    
    JrForeignKey findForeignKeyRequired( String keyName ) throws ULjException
    {
	JrForeignKey key = findForeignKey( keyName );
	
	if ( key == null )
	{
	    JrException.throwException( -145, keyName );
	}
	
	return( key );
    }
    
    final JrIndex findIndex( String indexName ) throws ULjException
    {
	JrIndex rslt = null;

	// Make sure the table is loaded before searching, except in database states 1 and 2.
	switch (_db.getState())
	{
	    case 1:
	    case 2:
		break;

	    default:
		ensureLoaded();
		break;
	}

	// Searches from the last index down and returns the first name match, or null.
	int i = _indexes.count();
	while ( --i >= 0 )
	{
	    JrIndex index = (JrIndex) _indexes.elementAt( i );
	    if ( JrDatabase.equalsName( indexName, index.getName() ) )
	    {
		rslt = index;
		break;
	    }
	}

	return( rslt );
    }

    final JrIndex findIndex( int id )
    {
	JrIndex rslt = null;
	// The loop stops only on a match, so id must belong to an index in _indexes.
	for ( int i = _indexes.count(); ; )
	{
	    JrIndex index = (JrIndex)_indexes.elementAt( --i );
	    if ( index.getId() == id )
	    {
		rslt = index;
		break;
	    }
	}
	return rslt;
    }
    
    final JrIndex findIndexRequired( String name ) throws ULjException
    {
	JrIndex index = findIndex( name );
	
	if ( index == null )
	{
	    JrException.throwException( -183, _name + '.' + name );
	}
	
	return( index );
    }

    final long getAutoincCounter()
    {
	return( _autoinc_ctr );
    }
    
    final JrColumn getColumn( int column_num )
    {
	return( (JrColumn) _columns.elementAt( column_num ) );
    }

    final Domain getColumnDomain( int column_num ) throws ULjException
    {
	return( ((JrColumn) _columns.elementAt( column_num )).getDomain() );
    }
    
    final short getFlags()
    {
	return( _flags );
    }

    final JrIndex getIndex( int index_num )
    {
	return( (JrIndex) _indexes.elementAt( index_num ) );
    }
    
    final int getIndexCount()
    {
	return( _indexes.count() );
    }

    final JrArray getIndexes()
    {
	return _indexes;
    }
    
    protected final int[] getMaximalCoords() throws ULjException
    {
	int max = 0;

	// First get the number of coordinates needed.
	//
	for ( int i = _indexes.count(); i > 0; )
	{
	    int level = (( (JrIndex) _indexes.elementAt( --i ) )).getLevel();
	    if ( level > max )
	    {
		max = level;
	    }
	}

	// Use one more since levels are numbered from 0 to max
	//
	max++;

	// Now make sure that the global coords path is long enough
	//
	int[] dels = _maximal_coordinates;
	// The array is kept and reused while it is long enough, so repeated calls return the same
	// object, and a caller must not rely on its contents across another call. An array of 5 serves
	// a table whose deepest level is 2 and is replaced only when an index needs more than 5 slots.
	if ( ( dels == null ) || ( dels.length < max ) )
	{
	    _maximal_coordinates = dels = new int[ max ];
	}

	return( dels );
    }

    final int getPackOrder( int column_num )
    {
	return( ((JrColumn) _columns.elementAt( column_num )).getPackOrder() );
    }

    
    final String getName()
    {
	return( _name );
    }

    final int getNumCols()
    {
	return( _columns.count() );
    }

    final int getNumForeignKeys()
    {
	return( _foreign_keys.count() );
    }
    
    final DbPersistence getPersistence()
    {
	return( _db.getPersistence() );
    }
    
    /**
     * Keeps only the TABLE_PERSISTENT_FLAGS bits, which in a short are 0x8000 and 0x4000; a table
     * marked by setSystemTable yields both.
     */
    final short getPersistentFlags()
    {
	return( (short)( _flags & TABLE_PERSISTENT_FLAGS ) );
    }

    final JrIndex getPrimaryIndex()
    {
	JrIndex rslt = null;
	// Scans from the last index down and stops only on the primary index, so the table must
	// already have one.
	for ( int i = _indexes.count(); ; )
	{
	    JrIndex index = (JrIndex) _indexes.elementAt( --i );
	    if ( index.isPrimaryIndex() )
	    {
		rslt = index;
		break;
	    }
	}
	return( rslt );
    }

    final int getPublicationMembership()
    {
	return _pubs_membership;
    }

    /**
     * Returns the first index, in list order, whose isSuitableForRI accepts the given column
     * array, or null when none does.
     */
    final JrIndex getRiIndex( int[] suitable )
    {
	JrIndex rslt = null;
	int length = suitable.length;
	
	for ( int i = 0, max = _indexes.count(); i < max; i++ )
	{
	    JrIndex index = (JrIndex) _indexes.elementAt( i );
	    if ( index.isSuitableForRI( suitable, length ) )
	    {
		rslt = index;
		break;
	    }
	}
	return( rslt );
    }

    int getSchemaDataOffset()
    {
	return( 0 );
    }

    /**
     * Loads the table first so that the level count from getMaximalCoords covers every index.
     */
    private int[] getSuitableCoords() throws ULjException
    {
        ensureLoaded();        
        return( getMaximalCoords() );
    }
    
    final int getTableId()
    {
	return( _table_id );
    }

    final boolean hasBlobOrClob()
    {
	return( 0 != (_flags & TABLE_HAS_BLOB_OR_CLOB) );
    }

    final boolean matchesName( String name )
    {
	return( 0 == Utility.compareToIgnoreCase( name, _name ) );
    }

    /**
     * An id of -1 draws the next id from the database, and any other id is kept as given. Flags
     * start with only TABLE_IN_CREATION. The partition size is copied from the persistence layer
     * and is later used by global autoincrement.
     */
    private void initialize( JrDatabase db, int id )
    {
	_db = db;
	if ( id == -1 )
	{
	    id = db.getNextTableId();
	}
	_table_id = id;

	_columns = new JrArray();
	_indexes = new JrArray();
	_foreign_keys = new JrArray();
	
	_partition_size = db.getPersistence().getDatabasePartitionSize();
	_flags = TABLE_IN_CREATION;
    }

    void initializeSystemTable( int tableId ) throws ULjException
    {
	_table_id = tableId;
	// Sets 0x8000, the top bit of the short, which isSystemTable tests; the compound assignment
	// truncates the int constant to a short.
	_flags |= 0xffff8000;
	
	// In STATE_LOADING the in-creation bit is cleared here, so writeNewTable will not write this
	// table's definition.
	if ( _db.getState() == JrDatabase.STATE_LOADING )
	{
	    _flags &= ~TABLE_IN_CREATION;
	}
    }

    /**
     * Fills one column's value according to its default action when nullRow says the caller left
     * it unset, and tracks the largest autoincrement value seen. Afterwards it rejects a null in a
     * primary-key or non-nullable column. The counter is stored only if it changed.
     */
    void populateDefaultColumn( JrRow row, int i, boolean nullRow ) throws ULjException
    {
	DbPersistence persistence = _db.getPersistence();
	boolean updateAutoInc = false;
	long autoinc = getAutoincCounter();
	JrColumn column = (JrColumn) _columns.elementAt( i );
	JrValue val = row.getValueInternal( i );

	switch ( column.getDefaultAction() )
	{
	// With a counter of 10, an unset null value becomes 11 and the counter becomes 11. A supplied
	// 25 raises the counter to 25, and a supplied 5 leaves it at 10. The value is made writable
	// for this step only and left read-only.
	case 1:		// autoincrement
		val.setReadOnly( false );
		if ( val.isNull() && nullRow )
		{
		    val.set( ++autoinc );
		    updateAutoInc = true;
		}
		else
		{
		    long new_autoinc = val.getLong();
		    if ( new_autoinc > autoinc )
		    {
			autoinc = new_autoinc;
			updateAutoInc = true;
		    }
		}
		val.setReadOnly( true );
		break;

	case 2:		// global autoincrement
		val.setReadOnly( false );
		// The base is the database id, taken as unsigned 32 bits, times _partition_size. With id 3
		// and size 1000 the base is 3000, so a counter of 41 yields 3042 and becomes 42. Once the
		// counter reaches 1000, no value is assigned and the null check below applies.
		long offset = persistence.getDatabaseId() & 0xffFFffFFl;
		offset *= _partition_size;
		if (	val.isNull()
			&&	nullRow )
		{
			if ( autoinc < _partition_size )
			{
				autoinc++;
				val.set( offset + autoinc );
				updateAutoInc = true;
			}
		}
		else
		{
			// A supplied value counts only if it falls inside this database's partition. With base
			// 3000 and size 1000, the value 3500 gives 500 and raises a lower counter to 500,
			// while 5000 gives 2000 and is ignored.
			offset = val.getLong() - offset;
			if (	offset > 0
				&&	offset <= _partition_size )
			{
				if ( offset > autoinc )
				{
					autoinc = offset;
					updateAutoInc = true;
				}
			}
		}
		val.setReadOnly( true );
		break;
		
	// Cases 3, 4 and 5 stamp the current date, time and timestamp respectively, passing setCurrent
	// the types 6, 14 and 13 that it maps to those value classes.
	case 3:
	    if ( val.isNull() && nullRow )
	    {
		setCurrent( 6, val );
		}
		break;
			
	case 4:
	    if ( val.isNull() && nullRow )
	    {
		setCurrent( 14, val );
		}
		break;
			
	case 5:
	    if ( val.isNull() && nullRow )
	    {
		setCurrent( 13, val );
		}
	    break;
	
	case 6:		// new UUID
	    if ( val.isNull() && nullRow )
	    {
		    UUIDValue id = new UUIDValue();
		id.generateNewUUID( _db );
		    val.set( id );
		}
	    break;
		
	case 7:		// constant default
	    if ( val.isNull() && nullRow )
	    {
		val.set( column.getDefaultValue() );
	    }
	    break;

	default:
	    break;
	}

	// Checked after defaults are applied, so a default can satisfy it; a primary-key column is
	// refused null even if declared nullable.
	if ( val.isNull() && ( column.inPrimaryKey() || !column.isNullable() ) )
	{
	    JrException.throwException( -195, column.getName(), getName() );
		}
	
	if ( updateAutoInc )
	{
	    setAutoincCounter( autoinc );
	}
    }

    /**
     * valuesSet needs an entry per column, and false marks a column the caller left unset so
     * defaults and autoincrement may fill it. All columns are filled before any index sees the
     * row.
     */
    void insert( JrRow row, boolean[] valuesSet ) throws ULjException
    {
	for ( int i = 0, max = _columns.count(); i < max; i++ )
	{
	    populateDefaultColumn( row, i, !valuesSet[i] );
	}
	
	insertIntoIndexes( row );
    }
     
    void insertIntoIndexes( JrRow row ) throws ULjException
    {
	ensureLoaded();
	
	int []suitable = getMaximalCoords();
	int count = _indexes.count();
	int i = count;
	
	try
	{
	    while ( i > 0 )
	    {
		JrIndex index = (JrIndex) _indexes.elementAt( --i );
		index.insert( row, suitable );
	    }
	}
	catch ( ULjException ex )
	{
	    // Indexes are inserted from last to first, and i is the one that failed, so cleanup starts
	    // one above it. With four indexes and a failure at index 1, indexes 2 and 3 have the row
	    // removed and index 1 is left alone; the exception is then rethrown.
	    i++;
	    while ( i < count )
	    {
		JrIndex index = (JrIndex) _indexes.elementAt( i );
		index.delete( getPersistence(), row, suitable );
		i++;
	    }
	    throw( ex );
	}
    }
    
    /**
     * Writes the catalog rows for one foreign key: its sysforeignkey row, then its sysfkcol rows.
     * Each goes through its own prepared statement, closed even on failure.
     */
    final void insertIntoForeignKeys( Connection conn, JrForeignKey fkey ) throws ULjException
    {
	PreparedStatement pstmt = conn.prepareStatement( INSERT_INTO_FKEYS );
	try
	{
	    fkey.insert( pstmt );
	}
	finally
	{
	    pstmt.close();
	}

	pstmt = conn.prepareStatement( INSERT_INTO_FKEY_COLUMNS );
	try
	{
	    fkey.insertColumns( pstmt );
	}
	finally
	{
	    pstmt.close();
	}
    }

    /**
     * Inserts through the first index in _indexes only and returns that index's result; the other
     * indexes are not touched here.
     */
    JrRow insertUnique( JrRow row ) throws ULjException
    {
	ensureLoaded();
	
	int []suitable = getMaximalCoords();
	return( ((JrIndex) _indexes.elementAt( 0 )).insertUnique( row, suitable ) );
    }

    final boolean isBeingCreated()
    {
	return( 0 != (_flags & TABLE_IN_CREATION) );
    }

    /**
     * Ignores bit 1: a membership of 1 alone gives false, while 2 or 3 gives true.
     */
    final boolean isInAnyPub()
    {
	    return( (_pubs_membership & ~1) != 0 );
    }

    final boolean isInPub( int publication )
    {
	return( (_pubs_membership & publication) != 0 );
    }

    /**
     * Tests every bit above 0x7fff. After promotion of the short that comes down to its top bit
     * 0x8000, which setSystemTable and initializeSystemTable set.
     */
    final boolean isSystemTable()
    {
	    return( 0 != (_flags & ~0x7fff) );
    }

    final boolean isTemporary()
    {
	return( 0 != (_flags & TABLE_IS_TEMPORARY) );
    }

    final void markForeignKeyAdded()
    {
	_flags |= TABLE_ADDED_FOREIGN_KEY;
    }

    /**
     * Uses the subscripts recorded by setPrimaryIndexColumns, which must have been called first.
     */
    final void markPrimaryIndexColumnsReadOnly( JrRow row )
    {
	for ( int i = _key_columns.length; i > 0; )
	{
	    JrValue val = row.getValueInternal( _key_columns[ --i ] );
	    val.setReadOnly( true );
	}
    }

    /**
     * True when either TABLE_PERSISTENT_FLAGS bit is set, so a table marked by setSystemTable also
     * reports true.
     */
    final boolean noSync()
    {
	return( 0 != (_flags & TABLE_PERSISTENT_FLAGS) );
    }

    final void rename( String newName )
    {
	_name = newName;
    }

    /**
     * The same object is trivially equal. Otherwise every column of the primary index is compared,
     * and 0 from compareRowColumns means equal keys.
     */
    boolean rowsHaveSamePrimaryKey( JrRow lhsRow, JrRow rhsRow ) throws ULjException
    {
	if ( lhsRow == rhsRow )
	{
	    return( true );
	}

	JrIndex primary = getPrimaryIndex();
	int[] columns = primary.createColumnNumberArray();
	return( primary.compareRowColumns( columns, columns.length, lhsRow, rhsRow ) == 0 );
    }
    
    void setAutoincCounter( long counter )
    {
	_autoinc_ctr = counter;
    }

    final void setColumn( JrColumn column, int col_no ) throws ULjException
    {
	_columns.setElementAt( column, col_no );
    }

    final void setPartitionSize( int size )
    {
	_partition_size = size;
    }

    /**
     * Builds a value of the given domain type and sets it to the current moment for types 14, 13
     * and 6. It then copies that value into val, which is made writable for the copy and left
     * read-only afterwards, even if it was writable before.
     */
    private void setCurrent( int type, JrValue val ) throws ULjException
    {
	JrDomain domain = JrDomain.makeDomain( type );
	JrValue newValue = Factory.createValue( domain, _db );
	
	switch ( type )
	{
	case 14:
	    ((TimeValue) newValue).setCurrent();
	    break;

	case 13:
	    ((TimestampValue) newValue).setCurrent();
	    break;

	case 6:
	    ((DateValue) newValue).setCurrent();
	    break;
	    
	default:
	    break;
	}
	
	val.setReadOnly( false );
	val.set( newValue );
	val.setReadOnly( true );
    }

	/**
	 * Set or clear the pending-in-publication flag of this table.
	 *
	 * @param maybeAdd true to set the flag, false to clear it
	 * @return whether the flag was set before the call */
    final boolean setPendingInPub( boolean maybeAdd )
    {
	boolean pendingInPub = (_flags & PENDING_IN_PUB) != 0;
		
	if ( maybeAdd )
	{
	    _flags |= PENDING_IN_PUB;
	}
	else
	{
	    _flags &= ~PENDING_IN_PUB;
	}

	return( pendingInPub );
    }
    
    final void setLoaded()
    {
	_flags |= TABLE_IS_LOADED;
    }
    
    /**
     * Replaces both fields outright, unlike addPublicationMembership, which merges bits and keeps
     * the larger cookie.
     */
    final void setPublicationMembership( int pubs, long uploadCookie )
    {
	_pubs_membership = pubs;
	_last_upload_cookie = uploadCookie;
    }
    
    public final void setUniqueKey( String name ) throws ULjException
    {
	int num = findColumnNumberRequired( name );

	JrColumn col = (JrColumn) _columns.elementAt( num );
	col.setUniqueKey();
    }
    
    /**
     * Removes each foreign key whose hasBeenAdded is true and keeps the rest. Walking backward
     * keeps the positions still to visit valid after each delete.
     */
    final void undoForeignKeysBeingCreated()
    {
	int i = _foreign_keys.count();
	while ( i > 0 )
	{
	    JrForeignKey fkey = (JrForeignKey) _foreign_keys.elementAt( --i );
	    if ( fkey.hasBeenAdded() )
	    {
		_foreign_keys.delete( i );
	    }
	}
    }

    void storeRow( PsRow row_header ) throws ULjException
    {
      // do nothing.
    }

    final int subscriptOf( JrIndex index )
    {
	return( _indexes.subscriptOf( index ) );
    }

    /**
     * Secondary indexes are updated in list order and the primary index last, and the primary's
     * result is returned. The primary's update is called whatever happened before, so the table
     * must have one.
     */
    JrRow update( JrRow origRow, JrRow newRow ) throws ULjException
    {
	int[] coords = getMaximalCoords();
	JrIndex primary = null;
	int count = _indexes.count();
	int i = 0;

	try
	{
	    for ( ; i < count; i++ )
	    {
		JrIndex index = (JrIndex) _indexes.elementAt( i );

		if ( index.isPrimaryIndex() )
		{
		    primary = index;
		}
		else
		{
		    index.update( origRow, newRow, coords );
		}
	    }

	    return( primary.update( origRow, newRow, coords ) );
	}
	catch ( ULjException ex )
	{
	    // i is the index that failed, or count if the primary failed, so rollback starts one below
	    // it and works down to 0, skipping the primary. With the primary at 0 and a failure at
	    // index 2, only index 1 is rolled back. Rollback errors are swallowed so the original
	    // exception is the one rethrown.
	    for ( --i; i >= 0; i-- )
	    {
		JrIndex index = (JrIndex) _indexes.elementAt( i );

		try
		{
		    if ( !index.isPrimaryIndex() )
		    {
			index.updateRollback( origRow, newRow, coords );
		    }
		}
		catch ( ULjException ignored )
		{
		}
	    }

	    throw( ex );
	}
    }

    /**
     * Applies the same name checks as createNewIndex and returns the name unchanged, so the caller
     * can use the result directly.
     */
    final String verifyForeignKeyName( String fkeyName ) throws ULjException
    {
	if ( ( findForeignKey( fkeyName ) != null ) || ( findIndex( fkeyName ) != null ) )
	{
	    JrException.throwException( -110, fkeyName );
	}
	return( fkeyName );
    }
    
    final JrRow writeNewTable( JrConnection conn ) throws ULjException
    {
	PreparedStatement pstmt;
	JrRow row = null;

	// The definition is written only while TABLE_IN_CREATION is set, and a table with no columns
	// is refused. The order is the systable row, then prefix bits and index validation, then
	// column rows, then index rows.
	if ( 0 != (_flags & TABLE_IN_CREATION) )
	{
	    int max = _columns.count();
	    if ( max == 0 )
	    {
		JrException.throwException( -1273, _name );
	    }
	    
	    // Clear the in-creation bit of systable while its row for
	    // this table is inserted, then restore it.
	    //
	    {
		JrTable sysTab = _db.findTable( "systable" );
		// Only systable's in-creation bit is saved, so the OR in the finally block restores
		// exactly its prior state even if the insert fails.
		short oldFlags = (short)( sysTab._flags & TABLE_IN_CREATION );
		sysTab._flags &= ~TABLE_IN_CREATION;
		
		pstmt = conn.prepareStatement( INSERT_INTO_SYSTABLES );
		try
		{
		    int col = 1;
		    // Parameters follow the column order of INSERT_INTO_SYSTABLES. The flags are masked to
		    // 16 bits, so a table with both persistent bits is stored as 49152 rather than as a
		    // negative short.
		    pstmt.set( col++, _table_id );
		    pstmt.set( col++, _name );
		    // write out persistent flags only
		    pstmt.set( col++, 0xFFff & (_flags & TABLE_PERSISTENT_FLAGS) );
		    pstmt.set( col++, getSchemaDataOffset() );
		    pstmt.set( col++, getAutoincCounter() );
		
		    pstmt.execute();
		}
		finally
		{
		    pstmt.close();

		    sysTab._flags |= oldFlags;
		}
	    }

	    computePrefixBits();
	    
	    // validateNewIndex runs for every index, and at least one call must return true or the
	    // table is rejected.
	    boolean foundPrimary = false;
	    
	    for ( int i = 0, maxIndexes = _indexes.count(); i < maxIndexes; i++ )
	    {
		if ( ((JrIndex) _indexes.elementAt( i )).validateNewIndex() )
		{
		    foundPrimary = true;
		}
	    }
	    
	    if ( !foundPrimary )
	    {
		JrException.throwException( -118, _name );
	    }

	    JrTable sysCol = _db.findTable( "syscolumn" );
	    short oldFlags = (short)( sysCol._flags & TABLE_IN_CREATION );
	    sysCol._flags &= ~TABLE_IN_CREATION;
	    
	    try
	    {
		// Each column is written with its list position, so the order of _columns becomes the
		// stored order.
		for ( int i = 0, maxCols = _columns.count(); i < maxCols; i++ )
		{
		    ((JrColumn) _columns.elementAt( i )).writeNewColumn( conn, _table_id, i );
		}
	    }
	    finally
	    {
		sysCol._flags |= oldFlags;
	    }
	    
	    JrTable sysIndex = _db.findTable( "sysindex" );
	    oldFlags = (short)( sysIndex._flags & TABLE_IN_CREATION );
	    sysIndex._flags &= ~TABLE_IN_CREATION;
	    JrTable sysIndexCol = _db.findTable( "sysindexcolumn" );
	    short oldFlags2 = (short)( sysIndexCol._flags & TABLE_IN_CREATION );
	    sysIndexCol._flags &= ~TABLE_IN_CREATION;
	    
	    try
	    {
		// Each index is written under its own id. The in-creation bits of sysindex and
		// sysindexcolumn are lifted together and restored in the finally block.
		for ( int i = 0, maxIndexes = _indexes.count(); i < maxIndexes; i++ )
		{
		    JrIndex index = (JrIndex) _indexes.elementAt( i );
		    index.writeNewIndex( conn, _table_id, index.getId() );
		}
	    }
	    finally
	    {
		sysIndex._flags |= oldFlags;
		sysIndexCol._flags |= oldFlags2;
	    }
	}
	
	
	// Runs for a new table and for an existing one that gained foreign keys. Only keys whose
	// hasBeenAdded is true are written: first their RI index is set, then all their sysforeignkey
	// rows, then all their sysfkcol rows, each batch through one prepared statement.
	if ( 0 != (_flags & TABLE_ADDED_FOREIGN_KEY) )
	{
	    {
		int pos = _foreign_keys.count();
		while ( pos > 0 )
		{
		    JrForeignKey fkey = (JrForeignKey) _foreign_keys.elementAt( --pos );
		    if ( fkey.hasBeenAdded() )
		    {
			fkey.setRiIndex();
		    }
		}
	    }
	    
	    pstmt = conn.prepareStatement( INSERT_INTO_FKEYS );
	    try
	    {
		int pos = _foreign_keys.count();
		while ( pos > 0 )
		{
		    JrForeignKey fkey = (JrForeignKey) _foreign_keys.elementAt( --pos );
		    if ( fkey.hasBeenAdded() )
		    {
			fkey.insert( pstmt );
		    }
		}
	    }
	    finally
	    {
		pstmt.close();
	    }

	    pstmt = conn.prepareStatement( INSERT_INTO_FKEY_COLUMNS );
	    try
	    {
		int pos = _foreign_keys.count();
		while ( pos > 0 )
		{
		    JrForeignKey fkey = (JrForeignKey) _foreign_keys.elementAt( --pos );
		    if ( fkey.hasBeenAdded() )
		    {
			fkey.insertColumns( pstmt );
		    }
		}
	    }
	    finally
	    {
		pstmt.close();
	    }
	    
	    // Cleared only after both batches succeed; markAsCreated also clears it.
	    _flags &= ~TABLE_ADDED_FOREIGN_KEY;
	}

	return( row );
    }


    //
    // ***** Package Accessors
    //
    
    /**
     * @return JrDatabase to which this table belongs
     */
    final JrDatabase getDatabase()
    {
	return( _db );
    }

    /**
     * Get the number of bytes for prefix for rows of this table.
     * @return prefix size
     */
    final int getPrefixSize()
    {
	// Rounds up to whole bytes: 9 bits give 2, 8 bits give 1 and 0 bits give 0.
	return( (_prefixBits + 7) / 8 );
    }
    
    final int getPartitionSize()
    {
	return( _partition_size );
    }
    
    /**
     * Acts only while either bit is set. It then calls markAsCreated on every foreign key, not
     * just the added ones, and clears both bits.
     */
    final void markAsCreated()
    {
	if ( 0 != (_flags & (TABLE_IN_CREATION | TABLE_ADDED_FOREIGN_KEY)) )
	{
	    {
		int pos = _foreign_keys.count();
		while ( pos > 0 )
		{
		    JrForeignKey fkey = (JrForeignKey) _foreign_keys.elementAt( --pos );
		    fkey.markAsCreated();
		}
	    }
	    _flags &= ~(TABLE_IN_CREATION | TABLE_ADDED_FOREIGN_KEY);
	}
    }

    final void relocateForeignKeys( JrTable lhs, JrTable rhs )
    {
	int pos = _foreign_keys.count();
	while ( pos > 0 )
	{
	    JrForeignKey fkey = (JrForeignKey) _foreign_keys.elementAt( --pos );
	    fkey.relocateForeignKey( lhs, rhs );
	}
    }

    void renameColumn( String oldName, String newName )
    {
	// The old name must belong to a column, since findColumn returns null otherwise. Each index
	// then updates its own reference to the name.
	findColumn( oldName ).setName( newName );
	for ( int subscript = 0; subscript < _indexes.count(); subscript++ )
	{
	    JrIndex index = (JrIndex)_indexes.elementAt( subscript );
	    index.renameColumn( oldName, newName );
	}
    }

    void replaceColumn( JrColumn column, int subscript )
    {
	_columns.setElementAt( column, subscript );
    }

    final void setFlags( short flags )
    {
	_flags = flags;
    }

    /**
     * Marks each listed column as part of the primary key and keeps the array itself, which
     * markPrimaryIndexColumnsReadOnly walks later.
     */
    final void setPrimaryIndexColumns( int[] columns )
    {
	for ( int i = columns.length; i > 0; )
	{
	    ((JrColumn) _columns.elementAt( columns[ --i ] )).setPrimaryKey();
	}
	
	_key_columns = columns;
    }

    final void setSystemTable()
    {
	// Sets both TABLE_PERSISTENT_FLAGS bits, 0x8000 and 0x4000 once truncated to the short, so
	// both isSystemTable and noSync report true. initializeSystemTable sets only 0x8000.
	_flags |= 0xffffc000;
    }

    final void setTableId( int id )
    {
	_table_id = id;
    }

    final int truncateDownload( JrConnection conn ) throws ULjException
    {
	// Works through a table usage over the first index and returns the count it reports after the
	// usage is released.
	JrTableUsage use = new JrTableUsage( conn, this, (JrIndex) _indexes.elementAt( 0 ), 1 );
	int count = use.truncateDownload();
	use.release();
	return( count );
    }
    
    /**
     * Runs truncateTableNotCommitted and then commits internally.
     */
    final void truncateTable( JrConnection conn ) throws ULjException
    {
	truncateTableNotCommitted( conn );
	conn.commitInternal();
    }

    final int truncateTableNotCommitted( JrConnection conn ) throws ULjException
    {
	JrTableUsage use = new JrTableUsage( conn, this, (JrIndex) _indexes.elementAt( 0 ), 1 );
	int count = use.truncate();
	use.release();
	return( count );
    }

    /**
     * Throws on the first foreign key whose foreign table is the given object, compared by
     * reference.
     */
    final void validateNoForeignKeyRefs( JrTable foreignTable ) throws ULjException
    {
	int count = _foreign_keys.count(); 
	while ( count > 0 )
	{
	    if ( foreignTable == ((JrForeignKey) _foreign_keys.elementAt( --count )).getForeignTable() )
	    {
	        String tabname = foreignTable.getName();
	        JrException.throwException( -214, tabname );
	    }
	}
    }
    
    private void verifySchemaCreation()
    {
    }

    //******** Proxy table access methods *****************************************
	/**
	 * Create set of columns for the proxy table.
	 * @param domains array of domains to describe columns
	 * @param sort_order array of sort order for columns
	 */
    final void createColumns( Domain[] domains, byte[] sort_order ) 
		throws ULjException
	{
		// Proxy columns are named col-0, col-1 and so on and are never nullable. Each gets its
		// list position as id, replacing the id addColumn computed. The sort index then takes the
		// first sort_order.length columns, each with its sort-order byte, so sort_order may be
		// shorter than domains.
		int sz = domains.length;
		for ( int i = 0; i < sz; i++ )
		{
			String	name = TEMP_TABLE_COL_NAME + String.valueOf( i );
			Domain	domain = domains[i];
			addColumn( name, domain.getType(), 
				((JrDomain)domain).getSize(), (short) domain.getScale(), false )
				.setColumnId( i );
		}
		JrIndex index = 
			_db.getPersistence().createIndex( 
				TEMP_TABLE_INDEX_NAME, this, _db.getConfiguration(), true );
		_indexes.append( index );
		sz = sort_order.length;
		for ( int i = 0; i < sz; i++ )
		{
			String  name = TEMP_TABLE_COL_NAME + String.valueOf( i );
			index.addColumn( name, sort_order[i] );
		}
	}
	/**
	 * Copies this table's column domains into domains starting at di and returns the next free
	 * slot: di 2 with three columns fills 2 to 4 and returns 5. The array must have room for them.
	 */
	final int getColumnDomains( Domain[] domains, int di )
		throws ULjException
	{
		int sz = _columns.count();
		for ( int i = 0; i < sz; i++ ) {
			domains[ di++ ] = getColumnDomain( i );
	}
		return di;
	}
    final void initializeAsTempTable()
		throws ULjException
	{
		// Sets the 0x4000 bit together with temporary and loaded, so noSync reports true and the
		// table counts as loaded.
		_flags |= 0x4000 | TABLE_IS_TEMPORARY | TABLE_IS_LOADED;
	}
	void release()
		throws ULjException
	{
	}

	void verifyNotBeingUsed()
		throws ULjException
	{
		// Makes the same check that drop makes before deleting, and throws from the first index
		// still in use.
		for ( int i = _indexes.count(); i > 0; )
		{
			JrIndex index = (JrIndex) _indexes.elementAt( --i );
			index.verifyNoTableUses();
		}
	}

    // *********** TableSchema interface implementation methods ***************************************************************

    public final ColumnSchema createColumn( String name, short type ) throws ULjException
    {
	// Each schema method holds the DbMgr._databases lock, checks that schema creation is allowed
	// and validates the identifier. On failure it passes the exception to undoSchemaCreation and
	// returns null if that call returns. Here the size and nullability come from the type.
	synchronized ( DbMgr._databases )
	{
	    _db.verifyCreatingSchema();

	    Utility.validateIdentifier( 1, name );
	    try
	    {
		return( addColumn( name, type, JrDomain.getConstantDomainSize( type ), 0, JrDomain.getDefaultDomainNullability( type ) ) );
	    }
	    catch ( ULjException ex )
	    {
		_db.undoSchemaCreation( (JrException) ex );
	    }
	}
	return( null );
    }

    /**
     * The int argument is passed to addColumn as the column size; the scale is 0 and nullability
     * follows the type.
     */
    public final ColumnSchema createColumn( String name, short type, int domain ) throws ULjException
    {
	synchronized ( DbMgr._databases )
	{
	_db.verifyCreatingSchema();

	Utility.validateIdentifier( 1, name );
	try
	{
	    return( addColumn( name, type, domain, 0, JrDomain.getDefaultDomainNullability( type ) ) );
	}
	catch ( ULjException ex )
	{
	    _db.undoSchemaCreation( (JrException) ex );
	}
	}
	return( null );
    }

    /**
     * Like the three-argument form, but with the given scale passed through.
     */
    public final ColumnSchema createColumn( String name, short type, int domain, int scale ) throws ULjException
    {
	synchronized ( DbMgr._databases )
	{
	_db.verifyCreatingSchema();

	Utility.validateIdentifier( 1, name );
	try
	{
	    return( addColumn( name, type, domain, scale, JrDomain.getDefaultDomainNullability( type ) ) );
	}
	catch ( ULjException ex )
	{
	    _db.undoSchemaCreation( (JrException) ex );
	}
	}
	return( null );
    }
    
    /**
     * A plain index, neither unique nor a key. It is created with implicit set to true, as is
     * every index made through these public methods.
     */
    public final IndexSchema createIndex( String name ) throws ULjException
    {
	synchronized ( DbMgr._databases )
	{
	_db.verifyCreatingSchema();

	Utility.validateIdentifier( 1, name );
	try
	{
	    return( createNewIndex( name, false, false, true ) );
	}
	catch ( ULjException ex )
	{
	    _db.undoSchemaCreation( (JrException) ex );
	}
	return( null );
	}
    }
    
    public final IndexSchema createPrimaryIndex( String name ) throws ULjException
    {
	synchronized ( DbMgr._databases )
	{
	_db.verifyCreatingSchema();

	Utility.validateIdentifier( 1, name );
	try
	{
	    JrIndex primaryIndex = null;
	    // A second primary index is refused before anything is created. The new one is made
	    // through createUniqueKey, which takes the same lock again; Java monitors are reentrant,
	    // so this does not block.
	    for ( int i = _indexes.count(); i > 0; )
	    {
		JrIndex index = (JrIndex) _indexes.elementAt( --i );
		if ( index.isPrimaryIndex() )
		{
		    primaryIndex = index;
		    JrException.throwException( -112, primaryIndex.getName() );
		}
	    }
	    primaryIndex = (JrIndex) createUniqueKey( name );
	    primaryIndex.setPrimaryIndex();
	    return( primaryIndex );
	}
	catch ( ULjException ex )
	{
	    _db.undoSchemaCreation( (JrException) ex );
	}
	return( null );
	}
    }
    
    public final IndexSchema createUniqueIndex( String name ) throws ULjException
    {
	synchronized ( DbMgr._databases )
	{
	_db.verifyCreatingSchema();

	Utility.validateIdentifier( 1, name );
	try
	{
	    return( createNewIndex( name, true, false, true ) );
	}
	catch ( ULjException ex )
	{
	    _db.undoSchemaCreation( (JrException) ex );
	}
	return( null );
	}
    }
    
    public final IndexSchema createUniqueKey( String name ) throws ULjException
    {
	synchronized ( DbMgr._databases )
	{
	_db.verifyCreatingSchema();

	Utility.validateIdentifier( 1, name );
	try
	{
	    return( createNewIndex( name, true, true, true ) );
	}
	catch ( ULjException ex )
	{
	    _db.undoSchemaCreation( (JrException) ex );
	}
	return( null );
	}
    }
    
    public final TableSchema setNoSync( boolean on ) throws ULjException
    {
	synchronized ( DbMgr._databases )
	{
	_db.verifyCreatingSchema();

	// only for tables that are not system tables
	if ( ( _flags & ~0x7fff ) == 0 )
	{
	    // Bit 0x4000 is the one noSync reports. System tables are left unchanged, and the table is
	    // returned either way.
	    if ( on )
	    {
		_flags |= 0x4000;
	    }
	    else
	    {
		_flags &= ~0x4000;
	    }
	}
	}
	return( this );
    }
    
    // *********** JrTable Member Variable Declarations ***************************************************************

    //
    // ***** Package Member Variables
    //
    
    /**
     * Table Id number.
     */
    protected int _table_id;

    /**
     * Database to which this table belongs.
     */
    protected JrDatabase _db;
    
    /**
     * Name of the table.
     */
    protected String _name;
    
    /**
     * Columns in this table.
     */
    protected JrArray _columns;

    /**
     * Column numbers of primary key.
     */
    protected int[] _key_columns;

    /**
     * Indexes on this table.
     */
    protected JrArray _indexes;

    /**
     * Foreign keys  on this table.
     */
    protected JrArray _foreign_keys;

    /**
     * Status of the table.
     */
    protected short _flags;
    
    /**
     * Current value of the Auto increment counter.
     */
    protected long _autoinc_ctr;
    
    /**
     * Number of bits needed to store the prefix of a row.
     */
    protected int _prefixBits;

    //
    // ***** Private Member Variables
    //
    
    /**
     * Publication bitfield. Each bit indicating the membership of the
     * table in a corresponding publication.
     */
    private int _pubs_membership;
    
    /**
     * Highest upload cookie recorded for this table.
     */
    private long _last_upload_cookie;
    
    /**
     * Array large enough to hold the coordinates of the longest branch
     * in all the indexes of this table. Grown when needed.
     */
    private int _maximal_coordinates[];
    
    /**
     * Size of the range of values used for global autoincrement
     * columns of this table.
     */
    private int _partition_size;
    
    /**
     * Row used to pass values to delete and upsert during a download.
     */
    protected JrRow _downloadDeleteRow;
    
    /**
     * Sync statement built from the predicates added with
     * addSyncPredicate().
     */
    protected StringBuffer _sync_statement;
    
    //
    // ***** Package Member Constants
    //

    /**
     * Constants used by _flags
     */
    protected static final short TABLE_IS_LOADED = 0x0001;
    protected static final short PENDING_IN_PUB = 0x0002;
    /**
     * Set by initialize and copyTable. writeNewTable writes the definition only while it is set,
     * and markAsCreated clears it.
     */
    protected static final short TABLE_IN_CREATION = 0x0004;
    protected static final short TABLE_IS_TEMPORARY = 0x0008;
    protected static final short TABLE_HAS_BLOB_OR_CLOB = 0x0010;
    /**
     * Set by markForeignKeyAdded so that writeNewTable writes new foreign keys even for a table
     * already created.
     */
    protected static final short TABLE_ADDED_FOREIGN_KEY = 0x0020;
    protected static final short TABLE_DEFN_NEEDS_REWRITE = 0x0040;

    /**
     * In a short this is 0xC000. Bit 0x8000 is the one isSystemTable tests and bit 0x4000 the one
     * the synchronization setters toggle; these are the only flag bits writeNewTable stores.
     */
    protected static final short TABLE_PERSISTENT_FLAGS = (short) 0xFFFFC000;
    
        
	/**
	 * Name of the single index that createColumns builds over a proxy table.
	 */
	static final String TEMP_TABLE_INDEX_NAME = "sort-index";
	protected static final String TEMP_TABLE_COL_NAME = "col-";

	// Pack orders of columns.
	//
	static final int PACK_ORDER_PRIMARY_KEY = 0;
	static final int PACK_ORDER_OTHER = 1;
	static final int PACK_ORDER_BOUND = 2;

    //
    // ***** Static strings
    //

    private static final String INSERT_INTO_SYSTABLES =
	    "INSERT INTO systable( table_id, table_name, table_flags, table_data, table_autoinc ) VALUES(?,?,?,?,?)";
    /**
     * Its five parameters are filled by JrForeignKey.insert; writeNewTable reuses one statement
     * for every added key.
     */
    private static final String INSERT_INTO_FKEYS =
	    "INSERT INTO sysforeignkey( table_id, foreign_table_id, foreign_key_id, name, index_name ) VALUES(?,?,?,?,?)";
    private static final String INSERT_INTO_FKEY_COLUMNS =
	    "INSERT INTO sysfkcol( table_id, foreign_key_id, item_no, column_id, foreign_column_id ) VALUES(?,?,?,?,?)";
}	//************************* end class JrTable ************************
