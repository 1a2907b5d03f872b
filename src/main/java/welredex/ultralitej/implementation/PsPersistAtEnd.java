/*
 * Keeps the database only in the cache while it runs and writes everything to a new store when
 * shutDown is called with checkpoint true, so commit, rollback, page release, index updates and
 * transaction storage do nothing here. Row packing goes to a MemRowPacking that packedRowPageLock
 * creates on first use, and the other packing calls use that same instance. The _shutting_down
 * flag lets createRowPage and storeBtNode use the parent's real page logic, but only during the
 * checkpoint. The checkpoint writes schema data, then rows, then index nodes, then the transaction
 * log into a temp file, and moves that file into place.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.Configuration;
import welredex.ultralitej.ULjException;

import java.io.InputStream;

//persistent store where the data & metadata is written (to flash) all at once
//(when the db is successfully shut down)
//so intermediate operations only take place in the cache
//data from prior commits is _not_ maintained
final class PsPersistAtEnd extends PsPersistNoShadow
{
    /**
     * Set at the start of shutDown and never cleared in this class; createRowPage and storeBtNode
     * check it.
     */
    protected boolean _shutting_down;
    protected long _timestamp;
    /**
     * Null until the first packedRowPageLock call assigns it from MemRowPacking.ensureAllocated.
     */
    private  MemRowPacking  _row_packing;


    
    PsPersistAtEnd( PhysicalStore store )
    //-------------------------------------
    {
        super( store );
        // Replaces the 2 that the PsPersistNoShadow constructor sets, so this store reports type
        // 3.
        _db_type = 3;
    }

    private void setCanonicalName( Configuration config ) throws ULjException 
    {  
        PhysicalStore store = getStore();
        _db_name = store.getCanonicalName( config.getDatabaseName() ); 
        store.setDbName( _db_name ); //now _db_name should include path (to persistent store)
    }
    
    @Override
    final void completeBasicRowDownload( InputStream s, JrTable table, JrRow row,
            int rowLength, int schemaLen, int bitMaskLen )
            throws ULjException
    {
        // Only checks that the downloaded row would fit on a page; nothing is written here.
        // Example: rowLength 100, schemaLen 3 and bitMaskLen 2 give 100 + 2 + 12 + 2 = 116 bytes.
        int totalLen = rowLength + 2 + schemaLen * 4 + bitMaskLen;
        verifyPageLargeEnough( table, (short)totalLen );
    }


    @Override
    void completeBlobDownload( JrRow row, int logicalSize, int realSize )
    //-------------------------------------------------------------
    {        
    }
    

    @Override
    int createRowPage() throws ULjException
    //---------------------------------------------------
    {
        // Outside shutdown it returns 0 and allocates no page, because rows stay in the cache; the
        // checkpoint's writes get real pages from the parent.
        if( _shutting_down )
        {
            return super.createRowPage();
        }
        else
        {
            return 0;
        }
    }



    void deleteTempTables( PsUnpack un )
    //-----------------------------------------------------------
    throws ULjException
    {
    }


    @Override
    void freeSchemaChunk( int chunk, int size ) throws ULjException
    //-----------------------------------------------------------
    {
    }


    /**
     * Construct pointers to packed runs of contiguous bits
     * @param row
     * @param modelLen
     * @return
     * @throws ULjException
     */
    @Override
    int packedRowLength( JrRow row, int modelLen) throws ULjException
    {        
        return _row_packing.packedRowLength( row, modelLen );
    }    


    
    @Override
    int packedRowOffset( JrRow row, int modelLen ) throws ULjException
    {
        return _row_packing.packedRowOffset( row, modelLen );
    }
    

    @Override 
    //---------------------------------------------
    byte[] packedRowPage( int objId ) throws ULjException
    {
        return _row_packing.packedRowPage( objId );
    }

    
    /**
     * Take a reference to the packed row page, allocating the packing on first use.
     */
    @Override
    int packedRowPageLock( JrRow row, JrTable table ) throws ULjException
    {
        // Every lock call passes the current field to ensureAllocated and stores the result, so
        // later packing calls reach the same instance.
        _row_packing = MemRowPacking.ensureAllocated( _row_packing );
        return _row_packing.packedRowPageLock( row, table );        
    }


    @Override
    void packedRowPageUnlock( int rowLen ) throws ULjException
    {        
        _row_packing.packedRowPageUnlock( rowLen );   
    }

    
    /**
     * Pages are never returned to a free list, because the store is rebuilt from scratch at
     * shutdown.
     */
    @Override
    final void releasePageRing( int startPage, boolean addPagesToFreeList )
    //---------------------------------------------------------------------------
    throws ULjException
    {
       //don't free any pages
    }
    
    

    void releaseTempTable( JrTable table )
    //-------------------------------------
    throws ULjException
    {
    }

    // The file is written only at shutdown, so page 0 of the live file is left as it is.
    @Override
    void setPageTableCorrupt()
    {
    }

    @Override
    protected final void setRowLimiting()
    //---------------------------------
    {
    }

    
    /**
     * Index pages are not updated before shutdown; the index nodes are written during the
     * checkpoint.
     */
    void updateIndex( int pgNo, int state ) throws ULjException 
    //--------------------------------------------------------------------------------
    {
        return;
    }
    

    void writeIndexLevel( int rootLevel, int childLevel ) throws ULjException
    //--------------------------------------------------
    {
        return;
    }

    @Override
    void addInProgressBlob(int blobId) throws ULjException {
        
    }

    @Override
    void removeInProgressBlob(Integer blobId) throws ULjException {
    }

    @Override
    Integer findInProgressBlob(int blobId) throws ULjException {
        // Because addInProgressBlob records nothing, a lookup always returns null.
        return null;
    }

    @Override
    void commit() throws ULjException {
    }

    @Override
    void commitDelete(JrTable table, JrRow row) throws ULjException {
    }

    @Override
    void commitTruncate(JrTable tab, JrRow[] saveRows) throws ULjException {
    }

    @Override
    void commitInsert(JrTable table, JrRow row) throws ULjException {
    }

    @Override
    BlobValue createBlob() throws ULjException {
        // Blobs are created as PsBlobAtEnd objects tied to this store.
        return new PsBlobAtEnd( this );
    }

    @Override
    void releaseTempTables() throws ULjException {
    }

    @Override
    public void alterTableFixup(JrTable table, JrTable newTable) throws ULjException
    //----------------------------------------------------------------------------------------------------
    {
    }

    @Override
    int getPageCount() {
        return -1;
    }

    @Override
    public int getPageReads() {
        return 0;
    }

    @Override
    public int getPageWrites() {
        return 0;
    }

    @Override
    void rollback() throws ULjException {
    }

    void schemaUpdated() throws ULjException 
    //-------------------------------------
    {       
    }

    @Override
    void shutDown( boolean checkpoint ) throws ULjException {
        // The configuration is read here, before setStore swaps in the temp file store.
        JrConfigPersistent config = getConfiguration();
        
        // Must be set before any checkpoint writes, so that createRowPage and storeBtNode take the
        // parent's paths for them.
        _shutting_down = true;
        
        // The current store is closed even when checkpoint is false, and in that case nothing is
        // written.
        getStore().close();
        
        if( checkpoint )
        {
            PhysicalStore fileStore;
            int table_id;
            int schemaOffset;
            int tableRowStore;
            int indexData;
            JrConnection connection;
            TransactionLogDb transLog;
            JrTable table;
            PsTable psTable;
            JrTableUsage tu;
            JrArray tables;
            JrArray indexes;
            int tableCount;
            int logCount;
            int indCount;
            PsIndex index;
            PsRow ll_prop;
            
            // The id and the partition size are kept here and applied again after createStore
            // builds the new metadata.
            int dbId = getDatabaseId();
            int partitionSize = getDatabasePartitionSize();

            //create the temp file for the database
            fileStore = config.createStore();
            // From here on, every write goes to the new temp file instead of the old store.
            setStore(fileStore);
            fileStore.setDbName( _db_name );
            fileStore.switchToTempFile(); 
            fileStore.create(); //create the new empty storage required by this persistent type
            
            //store the meta data
            createStore( config );
            setDatabaseId( dbId, partitionSize );
            
            // Save a reference to all of the tables
            tables = _db.getTables();
            tableCount = tables.count();
            // A connection is needed to walk each table's rows.
            connection = Factory.newConnection(_db);
            // The connection is registered with the database so it can run the SQL updates and
            // walk the table rows below.
            _db.addConnection(connection);

            // ----------------------------------------------------------------
            // ---------------------- PHASE I --------------------------------- 
            // ----------------------------------------------------------------
            try
            {
                // The first pass gives each table new schema data and records its offset in
                // systable. It also gives each index 8 bytes of volatile data and records that in
                // sysindex, then checkpoints the table.
                for( short i = 0; i < tableCount; i++ )
                {
                    // First, update the schema data in sys* meta data tables
                    table = (JrTable)tables.elementAt( i );
                    psTable = (PsTable)table;    
                    table_id = psTable.getTableId();

                    psTable.allocateSchemaData();
                    schemaOffset = psTable.getSchemaDataOffset();
                    connection.executeSql("UPDATE systable SET table_data = " + 
                                schemaOffset + " WHERE table_id = " + table_id);
                    if ( hasPersistentIndexes() ) 
                    {
                        indexes = psTable.getIndexes();
                        indCount = indexes.count(); 
        
                        for( int j = 0; j < indCount; j++ )
                        {
                            index = (PsIndex) indexes.elementAt( j ); 
                            
                            indexData = allocateSchemaData( 8 );
                            index.setVolatileData( indexData );
                            connection.executeSql("UPDATE sysindex SET index_data = " + 
                                    indexData + " WHERE table_id = " + 
                                    table_id + " AND index_id = " + index.getId());
                        }
                    }
                    
                    //for the given table, save the packed schema info
                    psTable.checkPointWrite();
                }
                //now commit the updated schema rows
                connection.commitInternal();

                // The second pass walks each table's rows in primary index order. writeNewObject
                // returns an object id, which is stored on the row and then turned into a page
                // number, so each row's write starts from the page the previous row was written
                // to.
                for( short i = 0; i < tableCount; i++ )
                {
                    table = (JrTable)tables.elementAt( i );
                    psTable = (PsTable)table;

                    tableRowStore = psTable.getRowStore();    
                    JrIndex index2 = psTable.getPrimaryIndex();

                    tu = new JrTableUsage( connection, table.getName(),  
                                                    index2.getName(), (byte)1 );
                    
                    try
                    {
                        while( tu.next() )
                        {
                            ll_prop = (PsRow)tu.getRow();
                            tableRowStore = writeNewObject( tableRowStore, ll_prop, 0, 0, psTable );
                            ll_prop.setObjectId( tableRowStore ); 
                            tableRowStore = pageNoFromObjectId( tableRowStore );
                        }
                        // The last page reached is saved as the table's row store, so later writes
                        // continue from it.
                        psTable.setRowStore( tableRowStore );
                        psTable.checkPointWrite();
                    }
                    finally
                    {
                        // The table usage is released even if a row write throws.
                        tu.release();
                    }
                }
            }
            finally
            {
                // The connection is released even if a schema update or a row write fails.
                connection.release();
            }

            //now store the index nodes themselves
            if ( hasPersistentIndexes() ) 
            {
                // This runs after the row loop, when every row already holds the object id set at
                // 772.
                for( int i = 0; i < tableCount; i++ )
                {
                    table = (JrTable)tables.elementAt( i );    
                    psTable = (PsTable) table; 
                    indexes = psTable.getIndexes(); 
                    indCount = indexes.count(); 
                    for( int j = 0; j < indCount; j++ )
                    {
                        index = (PsIndex) indexes.elementAt( j ); 
                        // The root node is stored first, then the index records its root object
                        // id, then the index checkpoints its own data.
                        storeBtNode( (PsIndex.BTNodePs)index.accessRoot(), index );
                        index.updateRootObjectId();
                        index.checkPointWrite( this );
                    }
                }
            }

            //now do some internal housekeeping on the header data for the write log
            transLog = _db.getTransactionLog();
            
            // Keep only the transactions that have not been synced with the server.
            transLog.saveOnlyUnsyncedTransactions();
            // The log is trimmed to unsynced transactions first, so the count packed into page 0
            // covers only those.
            logCount = transLog.count();
            Utility.packInt( _page_0, (short)58, logCount );

            // Preserve the checkpoint ID.
            Utility.packInt( _page_0, (short)96, 
                                    transLog.getCheckpointID() );

            // The remaining transactions are written starting at iterator position 0.
            storeTransactionLog( transLog.getIterator(0), 
                                    (short)54, true );

            // Save the current commit count.
            setCommitCount( _db.getCommitCount() );
            
            // This uses the PsPersistNoShadow flush: dirty cache pages, then the page table, then
            // page zero, all into the temp file before it is closed.
            flushToDisk( config ); 
            fileStore.close();
            
            //pull the new contents into place
            fileStore.saveTempFile();
        }
    }

    //btree nodes are only stored during shutdown
    @Override
    void storeBtNode( PsIndex.BTNodePs node, PsIndex index ) throws ULjException {
        // Outside shutdown no B-tree nodes are stored; the checkpoint stores them all at once.
        if( _shutting_down )
        {
            super.storeBtNode( node, index );
        }
    }

    @Override
    protected final void storeTransactions( TransactionLogDb transactionLog, int index) {
        
    }

    @Override
    protected void storeUncommittedTransactions(){    
    }
    
    @Override
    void syncCompleted() {
    }

}
