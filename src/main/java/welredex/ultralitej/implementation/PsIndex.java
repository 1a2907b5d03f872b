/*
 * Persists a B-tree index: each node carries a disk object id, child pages are loaded lazily from
 * proxies, and modified nodes wait in a list until the next checkpoint writes them. Changes queue
 * nodes through markNodeAsUpdated into a circular list headed by _updated. checkPoint stores the
 * queued nodes through PsPersist and, when flag 0x10 is set, writes the root object id and level
 * into the schema record at _volatile_data. A child slot can hold a loaded BTNodePs, a bare
 * BTNodeProxy, or a BTNodeProxyOut that also keeps the count and min and max rows, and accessors
 * replace proxies in place as they load them. With reference counting on, rows record or remove a
 * row id as the index gains or drops references to them.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ConfigPersistent;
import welredex.ultralitej.ULjException;

/**
 * Bits of _flags used here: 4 makes the index persistent, 0x10 asks the next checkpoint to write
 * the root object id and level, and 0x20 turns on row reference counting.
 */
class PsIndex extends JrIndex {

    // Keep track of pages that have been modified so they can be written with a
    // checkpoint.
    private PsIndex.BTNodePs _updated; 

    /**
     * Object id of the root page; it is stored at _volatile_data+0 with the level at +4, and both
     * are read back by the reopening constructor and loadUsingSystemIndex.
     */
    private int              _root_object_id;
    /**
     * Offset of this index's 8-byte schema record (root id, then level); releaseIndexPages frees
     * it as 4+4 bytes.
     */
    private int              _volatile_data;
    
    static int LEVEL_OFFSET = 13; 
    
    // index uses reference counting
    protected static final byte REFERENCE_COUNTING_ROWS  = 0x20;
    private boolean isReferenceCounting() { return 0 != (_flags & REFERENCE_COUNTING_ROWS); }

    
    /**
     * Creates a new index. With persistent indexes on and a nonzero schema offset, it sets 0x14 so
     * the index is persistent and the first checkpoint writes the root record, gives the root a
     * fresh object id, and queues the root for storing.
     */
    PsIndex( String name, JrTable table, ConfigPersistent config, PsPersist persist, int volatile_data ) throws ULjException {
        super( name, table, config );
        _volatile_data = volatile_data;
       
        if( config.hasPersistentIndexes() && volatile_data!=0 ) {
            _flags |= 0x14;
            
            // Do not do reference counting for index rows on temporary tables.
            if( !table.isTemporary() ){
                _flags |= REFERENCE_COUNTING_ROWS;   
            }
            BTNodePs root = (BTNodePs)accessRoot();
            _root_object_id = persist.getNewBtreeObjectId();
            root.setObjectId( _root_object_id);
            // Without this the new root would not be in _updated, and the first checkpoint would
            // not store it.
            markNodeAsUpdated( root );
        }
    }

    /**
     * Reopens an existing index by reading the root object id and level from the schema record at
     * volatile_data. Unlike the other constructor it sets only bit 4, so no root record is
     * rewritten until a change sets 0x10. When the index is not persistent, _volatile_data stays
     * 0.
     */
    PsIndex( PsTable table,  String name, int flags, int volatile_data ) throws ULjException {
        super( table, name, flags );
        PsDatabase db = (PsDatabase)table.getDatabase();
        PsPersist persist = (PsPersist)db.getPersistence();
        
        if( db.hasPersistentIndexes() && volatile_data!=0 ) {
            _flags |= 4;
            
            // Do not do reference counting for index rows on temporary tables.
            if( !table.isTemporary() ){
                _flags |= REFERENCE_COUNTING_ROWS;   
            }
            _volatile_data = volatile_data;
            _root_object_id = persist.readStoreInt( volatile_data + 0 );
            _level = persist.readStoreInt( volatile_data + 4 );
        }
        
    }
    
    /**
     * Each new node takes the index's reference-counting setting; new leaves also enter the leaf
     * page cache through referencePage.
     */
    BTNode allocateNode( boolean leaf, BTNode parent ) throws ULjException {
        BTNodePs n;
        n = new BTNodePs( _miniDegree,leaf,parent, isReferenceCounting() );
        referencePage( n );
        return n;
    }

    /**
     * Flush all changed nodes to disk.
     * @throws ULjException
     */
    void checkPoint() throws ULjException {
       checkPoint( (PsPersist)_table.getPersistence() );
    }
    
    /**
     * Walks the circle once from _updated, storing each node and clearing its link so
     * markNodeAsUpdated can queue it again; the walk stops when the next link returns to the head.
     * The list is dropped even when indexes are not persistent. The root record is written only
     * for a PsTable with 0x10 set and not in write-at-end mode, but 0x10 is cleared in both cases.
     */
    void checkPoint( PsPersist persist ) throws ULjException {
        // Store the updated nodes through the persistence layer.
        PsIndex.BTNodePs n = _updated; 
        if( _table.getDatabase().hasPersistentIndexes() ) {
            if( n != null ) {
                do {
                    persist.storeBtNode(n,this);
                    PsIndex.BTNodePs tmp = n._next_updated;
                    n._next_updated = null;
                    if( tmp==_updated) {
                        break;
                    }
                    n = tmp;
                } while( n!=null);
            }
        }
        _updated = null;
        if( _table instanceof PsTable && 0!=(_flags & 0x10 )) {
            if( !persist.getConfiguration().writeAtEnd() ) {
                checkPointWrite(persist);
            }
            _flags &= ~0x10;
        }
    }
    
    /**
     * No longer keep track of what pages have been updated.
     * 
     *
     */
    void checkPointComplete() {
        // Unlinks every node without storing it, so hasBeenUpdated turns false for each; the loop
        // stops after one lap of the circle or at a null link.
        BTNodePs n = _updated;
        if(n!=null){
            do {
                BTNodePs tmp = n._next_updated;
                n._next_updated = null;
                n = tmp;
            } while( n!=null && n!=_updated);
            _updated = null;
        }
    }
    
    /**
     * Writes the 8-byte root record: the object id at offset +0 and the tree level at +4.
     */
    void checkPointWrite( PsPersist persist ) throws ULjException {
        // Store the root location and the level of the index.
        persist.writeStoreInt( _volatile_data + 0, _root_object_id );
        persist.writeStoreInt( _volatile_data + 4, _level );
    }
    
    /**
     * Rows are counted by walking the tree only when row limiting is active and persistence is not
     * the write-at-end kind; otherwise the table's own count is used.
     */
    int countRows()throws ULjException {
        PsPersist persist = (PsPersist) _table.getPersistence();
        // With row limiting, count the rows by walking the index.
        if( !(persist instanceof PsPersistAtEnd) && persist.rowLimiting() ) {
           return countRows(_root )-2;
        }
        // If we are not row limiting, return what is in the table
        return super.countRows();
    }
    
    /**
     * A proxy reports its stored count without loading; a leaf reports its entry count and is
     * refreshed in the leaf cache; an interior node sums its children right to left. Each bare
     * proxy child is swapped for an out proxy and written back into _children, so later walks
     * reuse its count without reading the page again.
     */
    private final int countRows( BTNodeCommon n ) throws ULjException {
        int ret;
        if( n.isProxy() ) {
            BTNodeProxyOut pn = (BTNodeProxyOut)n;
            ret = pn.getNumChildren();
        } else {
            BTNodePs nt = (BTNodePs)n;
            int child_count = nt.getNumChildren();
            ret = child_count;
            if( nt.isLeaf() ) {
                // Record the reference to the leaf page in the page cache.
                referencePage(nt);
            }else {
                ret = 0;
                for( int i = child_count; i>0; ) {
                    BTNodeCommon prox;
                    i--;
                    prox = ensureLoadedProxy((BTNodeCommon)nt._children[i],nt);
                    nt._children[i] = prox;
                    ret += countRows(prox);
                }
            }
        }
        return ret;
    }
    
    /**
     * With reference counting, the row returned by the base delete gives up the row id reference
     * this index held for it.
     */
    JrRow delete( DbPersistence persist, JrRow r, int indxs[] ) throws ULjException {
        r = super.delete( persist, r ,indxs );
        if( isReferenceCounting() ) {
            ((PsRow)r).removeRowID();
        }
        return r;
    }

    /**
     * Load the child index if it is a proxy, must not modify r nor override it.
     * @throws ULjException
     */
    BTNode ensureLoaded( BTNodeCommon r, BTNodePs parent ) throws ULjException {
        // Reads the full page behind a proxy; a loaded node is returned unchanged, and the caller
        // stores the result in the parent's slot. An out proxy held its min and max rows, so those
        // row id references are released once the full page takes its place.
        if( r.isProxy() ) {
            PsDatabase cols = null;
            PsUnpack unpack = new PsUnpack(cols);
            PsPersist persist  = (PsPersist) _table.getDatabase().getPersistence();
            BTNodeProxy prox  =(BTNodeProxy)r;
            r  = persist.loadBtNode( prox.getObjectId(),this, unpack, (PsTable)_table,parent, true);
            if( prox instanceof BTNodeProxyOut ) {
                BTNodeProxyOut plight = (BTNodeProxyOut)prox;
                if( plight._min instanceof PsRow ) {
                    ((PsRow)plight._min).removeRowID();
                }
                if( plight._max instanceof PsRow ) {
                    ((PsRow)plight._max).removeRowID();
                }
            }
        }
        return (BTNodePs)r;
    } 
    /**
     * If the passed in node is a plain proxy, load the child as an out proxy.
     * This does not load in the entire child, only the ObjectId, the child
     * count and the min/max rows.
     * @throws ULjException
     */
    BTNodeCommon ensureLoadedProxy( BTNodeCommon r, BTNodePs parent ) throws ULjException {
        // Only a bare BTNodeProxy is read; out proxies and loaded nodes already have count, min
        // and max and come back as they are.
        if( r.isProxy() && !(r instanceof BTNodeProxyOut) ) {
            PsDatabase cols = null;
            PsUnpack unpack = new PsUnpack(cols);
            PsPersist persist  = (PsPersist) _table.getDatabase().getPersistence();
            BTNodeProxy prox  =(BTNodeProxy)r;
            // load the node as an out proxy holding the min & max rows.
            return persist.loadBtNodeProxyOut( prox.getObjectId(),this, unpack, (PsTable)_table,parent);
        }
        return r;
    }
    
    /**
     * Find the record that has the same values of the indexed fields and matches the Rowid of the Row.
     * @throws ULjException
     */
    JrRow findExact( PsRow r, int[] indexes) throws ULjException {
        // Positions the cursor on the indexed values with lookUpRow, then steps forward through
        // equal keys until the object id matches; the row must be in the index, as the loop has no
        // other exit.
        final int oid = r.getObjectId();
        
        r = (PsRow)lookUpRow( r, indexes, 1, getNumberColumns());
        while(true) {
            if( r.getObjectId() == oid ) {
                break;
            }
            getNextPos(indexes);
            r = (PsRow)getRow(indexes);
        }
        return r;
    }
    
    /**
     * Leaves are dropped from the leaf cache, and a node still in the circular updated list is
     * unlinked before its page is released. If it is the head, the head moves to its successor, or
     * the list empties when the node was alone. The predecessor is then found by walking around
     * from the successor and is linked past the node. Non-persistent indexes do nothing here.
     */
    protected void freeBTNode( JrIndex.BTNode n, DbPersistence persistence ) throws ULjException {
        if(isPersistent()){
            PsPersist persist = (PsPersist) persistence;
            PsIndex.BTNodePs nt = (BTNodePs)n;
            if( nt.isLeaf() ) {
                persist.removeFromCache(nt);
            }
            PsIndex.BTNodePs next = nt._next_updated;
            if( next!=null ) {
                // If the deleted node has been updated, but not checkpointed yet,
                // we must remove it from the list of updated.
                if( _updated == nt ) {
                    if( next == nt ) {
                        _updated = null;
                    } else {
                        _updated = next;
                    } 
                }
                BTNodePs n2 = next;
                do {
                    PsIndex.BTNodePs nn = n2._next_updated;
                    if( nn==nt) {
                        n2._next_updated =next;
                        break;
                    }
                    n2 = nn;
                } while( n2 != n );
            }
            // Release the disk page of this node.
            persist.releasePageForObjectId(nt.getObjectId());
        }
    }
    
    /**
     * The root's first child takes over the root's object id, and the old root is freed under the
     * child's former id. Example: root id 7, child id 12; the child becomes 7 and the page of 12
     * is released, so _root_object_id still names the surviving node. 0x10 makes the next
     * checkpoint rewrite the root record.
     */
    protected void freeRoot( DbPersistence per ) throws ULjException {
        PsIndex.BTNodePs root = (PsIndex.BTNodePs)accessRoot();
        PsIndex.BTNodePs next = (PsIndex.BTNodePs)root.getChild(0,this);
        int id,id1;
        id = root.getObjectId();
        id1 = next.getObjectId();
        _flags |= 0x10;
        root.setObjectId(id1);
        next.setObjectId(id);
        freeBTNode( root, per );
        super.freeRoot(per);
    }

    protected int getOffsetRootSchemaData() {
        return _volatile_data;
    }
    
    /**
     * After the base insert, the row records a row id reference for this index; delete and update
     * undo it.
     */
    void insert( JrRow row, int indxs[] ) throws ULjException {
        super.insert(row, indxs);
        if( isReferenceCounting() ) {
            ((PsRow)row).recordRowID();
        }
    }
    
    /**
     * The constructors set bit 4 when persistent indexes are on and the schema offset is nonzero.
     */
    protected boolean isPersistent() {
        return 0!=(_flags&4);
    }

    /**
     * Load the root of this index into memory.
     * @param persist
     * @param tbl
     * @throws ULjException
     */
    void load( PsPersist persist,JrTable tbl ) throws ULjException{
        // The current root leaves the leaf cache before it is replaced, so the cache keeps no page
        // this index no longer points to; the new root loads with no parent.
        PsDatabase cols = null;
        PsUnpack unpack = new PsUnpack(cols);
        if( _root != null ) {
            removeFromPageCache(_root);
        }
        _root = persist.loadBtNode( _root_object_id, this, unpack, (PsTable)tbl, null, true );
    }

    /**
     * Like the load above, but passes the lookup index, row and position array through to the
     * persistence loader.
     */
    void load( PsPersist persist,JrTable tbl, PsIndex lindex, PsUnpack unpack, PsRow row, int indxs[] ) throws ULjException{
        
        if( _root!=null ) {
            removeFromPageCache(_root);
        }
        _root = persist.loadBtNode( _root_object_id, this, lindex, row, indxs, unpack, (PsTable)tbl, null );
    }

    
    /**
     * Rereads the root record from the store, then loads the root with a fresh row of the table
     * and a position array sized to the tree level as working space.
     */
    void loadUsingSystemIndex( PsTable tbl, int object_id ) throws ULjException {
        PsDatabase db = (PsDatabase)tbl.getDatabase();
        PsPersist persist = (PsPersist)db.getPersistence();
        _root_object_id = persist.readStoreInt( _volatile_data + 0 );
        _level = persist.readStoreInt( _volatile_data + 4 );
        PsUnpack unpack = new PsUnpack(db);
        int indxs[] = new int[_level];
        PsRow row = (PsRow)tbl.createRow();
        unpack.setTable(tbl);
        load( persist, tbl, null, unpack, row, indxs );
    
    }
    
    /**
     * Only persistent indexes set 0x10, so a checkpoint never writes a root record for the others.
     */
    protected void markIndexAsChanged(){
        if(0 != (_flags & 4) ) {
            _flags |= 0x10;
        }
    }

    /**
     * Inserts after the head, keeping a circle. Example: an empty list gives A→A; adding B gives
     * A→B→A; adding C gives A→C→B→A. A node with a non-null link is already listed and is skipped,
     * so no node is stored twice in one checkpoint.
     */
    protected void markNodeAsUpdated( JrIndex.BTNode node ) {
        // if this node has not already been updated then add it to the updated list.
        if( isPersistent() ){
            PsIndex.BTNodePs nt = (BTNodePs)node;
            if( nt._next_updated == null ) {
                if( _updated == null ) {
                    nt._next_updated = nt;
                    _updated = nt;
                } else {
                    nt._next_updated = _updated._next_updated;
                    _updated._next_updated = nt;
                }
            }
        }
    }
    
    /**
     * Writes the flags byte, the schema offset and the column count, then for each column, last to
     * first, its table column number and a direction byte (1 forward, 0 backward). Returns the
     * offset after the last byte written, not the length.
     */
    int packForTempTable( byte[] bytes, int offset, PsTable tbl ) {
        int off = offset;
        int count;
        off += Utility.packByte(bytes, off, _flags);
        off += Utility.packRowpackedLong(bytes, off, _volatile_data,false );
        count = _columns.count();
        off += Utility.packRowpackedLong(bytes, off, count,false );
        while( count>0) {
            int col = tbl.findColumnNumber((String)_columns.elementAt(--count));
            off += Utility.packRowpackedLong(bytes, off, col,false );
            boolean fwd;
            fwd = ((Boolean)_directions.elementAt(count)) == JrIndex.FWD;
            off += Utility.packByte(bytes, off, fwd?(byte)1:(byte)0);
        }
        return off;
    }
    
    /**
     * Free all the pages used by the ps index.
     * Go through the entire index and free each page.
     */
    void releaseIndexPages( PsPersist persist ) throws ULjException {
        // Frees the whole tree from the root down, then the 8-byte root record at _volatile_data.
        if( isPersistent() ) {
            PsIndex.BTNodePs root;
            
            root = (PsIndex.BTNodePs)accessRoot();
            releaseIndexPages( persist, root, _level - 1 );
            persist.freeSchemaChunk(_volatile_data, 4+4);
        }
    }

    /**
     * Go through all the ps nodes.
     * The page of each node is released before those of its children.
     */
    private void releaseIndexPages( PsPersist persist, BTNodeCommon node, int max_level ) throws ULjException {
        // Releases this node's page before its children. max_level counts the levels left above
        // the leaves: with _level 3 the root gets 2, its children are fully loaded and get 1, and
        // the leaves get 0 and are taken straight from _children without loading, since only their
        // object ids are needed. At leaf level with reference counting, the row ids held by a
        // loaded leaf, or by an out proxy's min and max, are released; a bare proxy holds no rows.
        int child_count;
        if( node instanceof BTNodePs ) {
            persist.releasePageForObjectId( ((BTNodePs)node).getObjectId());
        } else {
            persist.releasePageForObjectId( ((BTNodeProxy)node).getObjectId());
        }
        if( max_level !=0 ) {
            PsIndex.BTNodePs pn2 = (BTNodePs)node;
            max_level--;
            if( max_level == 0 ) {
                child_count = pn2.getNumChildren();
                while( child_count > 0 ) {
                    releaseIndexPages( persist, (BTNodeCommon)pn2._children[--child_count], max_level);
                }
            } else {
                child_count = pn2.getNumChildren();
                while( child_count>0) {
                    child_count--;
                    releaseIndexPages( persist, (BTNodePs)pn2.getChild(child_count,this),max_level);
                }
            }
        } else if( isReferenceCounting() ) {
            JrRow r;
            if( node instanceof BTNodePs ) {
                PsIndex.BTNodePs leaf = (BTNodePs)node;
                int i = leaf._count;
                while( i > 0 ){
                    r = (JrRow)leaf._children[--i];
                    if( r instanceof PsRow ) {
                        ((PsRow)r).removeRowID();
                    }
                }
            } else if( node instanceof BTNodeProxyOut ) {
                BTNodeProxyOut leaf = (BTNodeProxyOut)node; 
                if( leaf._min instanceof PsRow ) {
                    ((PsRow)leaf._min).removeRowID();
                }
                if( leaf._max instanceof PsRow ) {
                    ((PsRow)leaf._max).removeRowID();
                }
            }
        }
    }
    
    void setVolatileData( int offset ) {
        _volatile_data = offset;
    }
    
    /**
     * Reads the layout written by packForTempTable in the same order. Columns come last-first and
     * count is decremented before each setElementAt, so every column and direction returns to its
     * original position. A persistent index loads its root from the object id the constructor
     * read; otherwise the table itself is loaded.
     */
    static PsIndex unpackForTempTable( byte[] bytes, int offs, PsTable tbl ) throws ULjException {
        int id;
        PsIndex index;
        int flags, column, count;
        JrColumn col;
        Boolean dir;
        int off = offs;
        flags = (int)Utility.unpackByte(bytes ,off++);
        // get the offset of the volatile data
        id = ((int)Utility.unpackRowpackedLong(bytes, off ));
        // getNextOffset gives the offset just past the variable-length value read last.
        off = Utility.getNextOffset();
        index = new PsIndex( tbl,"sort-index",flags,id);
        count = (int)Utility.unpackRowpackedLong(bytes, off );
        off = Utility.getNextOffset();
        while(count>0) {
            --count;
            column = (int)Utility.unpackRowpackedLong(bytes, off );
            off = Utility.getNextOffset();
            col = tbl.getColumn(column);
            index._columns.setElementAt(col.getName(),count);
            boolean fwd = Utility.unpackByte(bytes, off ) ==1;
            off++;
            dir = fwd ? JrIndex.FWD : JrIndex.BWD;
            index._directions.setElementAt(dir,count);
        }
        PsDatabase db = (PsDatabase)tbl.getDatabase();
        PsPersist persist = (PsPersist)db.getPersistence();
        if( index.isPersistent() )  {
            index._root = 
                persist.loadBtNode( index._root_object_id,index, 
                        new PsUnpack(db), 
                        tbl,null,false); 
        } else {
            tbl.ensureLoaded();
        }
        return index;
    }
    
    /**
     * The new row gains a row id reference, and the replaced row returned by the base update loses
     * one.
     */
    JrRow update( JrRow oldRow, JrRow newRow, int columnsUpdated[] ) throws ULjException {
        JrRow ret;
        ret = super.update( oldRow, newRow, columnsUpdated );
        if( isReferenceCounting() ) {
            ((PsRow)newRow).recordRowID();
            ((PsRow)ret).removeRowID();
        }
        return ret;
    }
    
    /**
     * Copies the current root's object id and sets 0x10 so the next checkpoint writes it.
     */
    void updateRootObjectId() {
        BTNodePs p = (BTNodePs)accessRoot();
        _root_object_id = p.getObjectId();
        _flags |= 0x10;
    }
    
    void validateLogRow( JrRow r) {
        // If the root is a loaded leaf, replace the entry with the same object id
        // by the given row and make sure that row is in memory.
        JrRow child;
        // Only a root that is a loaded leaf is searched; the first entry with r's object id is
        // replaced by r, and a failure to bring r into memory is ignored.
        if( _root.isLeaf() && !_root.isProxy() ) {
            final short nc = _root.getNumChildren();
            final int oid = r.getObjectId();
            for( int i=0; i<nc; i++ ) {
                child = (JrRow)_root.getRowReference(i);
                if( child.getObjectId() == oid ) {
                    _root._children[i] = (PsRow)r;
                    try {
                       ((PsRow)r).ensureInMemory();
                    } catch( ULjException ex ) {
                        ;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Except in write-at-end mode, the new index's nodes and root record are stored at once and
     * the updated list is cleared.
     */
    void writeNewIndex(JrConnection connection, int column, int direction) throws ULjException {
        super.writeNewIndex(connection, column, direction);
        PsPersist p = (PsPersist)_table.getPersistence();
        if( !(p instanceof PsPersistAtEnd) ) {
            checkPoint(p);
            checkPointComplete();
        }
    }

    void consolidateIndexPageCache() throws ULjException {
        PsPersist p = (PsPersist)_table.getPersistence();
        p.consolidateIndexPageCache();
    }
    /**
     * Only loaded leaves go to the leaf cache; interior nodes and proxies are ignored.
     */
    void referencePage( JrIndex.BTNode node ) throws ULjException {
        if( node instanceof BTNodePs ) {
            BTNodePs nt = (BTNodePs)node;
            if( nt.isLeaf() ) {
                PsPersist p = (PsPersist)_table.getPersistence();
                p.referencePage( this, nt );
            }
        }
    }
    /**
     * Mirrors referencePage: only loaded leaves are taken out of the cache.
     */
    void removeFromPageCache( JrIndex.BTNode node ) throws ULjException {
        if( node instanceof BTNodePs ) {
            BTNodePs nt = (BTNodePs)node;
            if( nt.isLeaf() ) {
                PsPersist p = (PsPersist)_table.getPersistence();
                p.removeFromCache( nt );
            }
        }
    }
    
    /**
     * Child slot for a page not yet read, holding only its object id; isProxy tells accessors to
     * load it before use.
     */
    static class BTNodeProxy extends BTNodeCommon {
        private int           _object_id;
        
        BTNodeProxy( int id ){
            _object_id = id;
        }
        
        final int getObjectId(){
            return _object_id;
        }
        final boolean isProxy(){
            return true;
        }
    }
    
    /**
     * Out proxy: an unread page that also keeps its entry count and its min and max rows, enough
     * for countRows, getChildMinRow and getChildMaxRow without reading the page. The rows are
     * brought into memory when asked for.
     */
    static final class BTNodeProxyOut extends BTNodeProxy {
        private JrRow _max,_min;
        private short _count;
        boolean _is_ref_counting;
        
        BTNodeProxyOut( BTNodePs nt ) throws ULjException {
            super(nt.getObjectId());
            _max = nt.getMaxRow();
            _min =  nt.getMinRow();
            _count = nt.getNumChildren();
            _is_ref_counting = nt.isReferenceCounting();
        }
        
        BTNodeProxyOut( int objectId, short count, JrRow max, JrRow min, boolean refCount ){
            super( objectId);
            _count = count;
            _max = max;
            _min = min;
            _is_ref_counting = refCount;
        }
    
        final JrRow getMaxRow() throws ULjException {
            PsRow.ensureInMemory(_max);
            return _max;
        }
        final JrRow getMinRow() throws ULjException {
            PsRow.ensureInMemory(_min);
            return _min;
        }

        final short getNumChildren(){
            return _count;
        }
        
    }
    
    /**
     * Loaded B-tree node together with the object id of its disk page.
     */
    final static class BTNodePs extends JrIndex.BTNode {
        private int        _object_id;
        
        boolean _is_ref_counting;
        
        /**
         * Circular list of the pages modified since the last checkpoint;
         * null when the page is not in the list.
         *
         */
        BTNodePs                     _next_updated;

        BTNodePs( int miniDegree, boolean leaf, BTNode parent, boolean reference ) {
            super( miniDegree, leaf, parent);
            _is_ref_counting = reference;
        }
        
        /**
         * Loads a proxy child and writes the loaded node back into the slot, so later calls find
         * it loaded.
         */
        BTNode getChild( int index ,JrIndex idx ) throws ULjException {
            PsIndex pIndex = (PsIndex)idx;
            BTNodeCommon r = pIndex.ensureLoaded( (BTNodeCommon)_children[index],this );
            _children[index] = r;
            return (BTNode)r;
        }
        
        /**
         * Follows the last child down to a leaf, loading bare proxies on the way and writing them
         * back; an out proxy ends the walk early with its stored max row.
         */
        JrRow getChildMaxRow( int index, JrIndex idx ) throws ULjException {
            BTNodeCommon r = (BTNodeCommon) _children[index];
            if( r instanceof BTNodeProxyOut ){
                return ((BTNodeProxyOut)r).getMaxRow();
            }
            BTNode b  = ((PsIndex)idx).ensureLoaded(r,this);
            _children[index] = b;
            while(!b.isLeaf()) {
                r = (JrIndex.BTNodeCommon)b._children[b.getNumChildren()-1];
                if( r instanceof BTNodeProxyOut ){
                    return ((BTNodeProxyOut)r).getMaxRow();
                }
                BTNode target = ((PsIndex)idx).ensureLoaded(r,(BTNodePs)b);
                b._children[b.getNumChildren()-1] = target;
                b = target;
            }
            return b.getMaxRow();
        }

        /**
         * Follows the first child down in the same way, using an out proxy's stored min row.
         */
        JrRow getChildMinRow( int index ,JrIndex idx ) throws ULjException {
            BTNodeCommon r = (BTNodeCommon) _children[index];
            if( r instanceof BTNodeProxyOut ){
                return ((BTNodeProxyOut)r).getMinRow();
            }
            BTNode b  = ((PsIndex)idx).ensureLoaded(r,this);
            _children[index] = b;
            while(!b.isLeaf()) {
                r = (JrIndex.BTNodeCommon)b._children[0];
                if( r instanceof BTNodeProxyOut ){
                    return ((BTNodeProxyOut)r).getMinRow();
                }
                BTNode target = ((PsIndex)idx).ensureLoaded(r,(BTNodePs)b);
                b._children[0] = target;
                b = target;
            }
            return b.getMinRow();
        }
        
        int getObjectId() {
            return _object_id;
        }
        
        JrRow getRow( int position ) throws ULjException {
            JrRow r = super.getRow(position);
            PsRow.ensureInMemory(r);
            return r;
        }
        
        boolean hasBeenUpdated()         { return _next_updated != null; }
        boolean isReferenceCounting()    { return _is_ref_counting; }

        void setObjectId( int new_object_id ) {
            _object_id = new_object_id;
        }
        
        /**
         * Replaces the slot holding old with an out proxy built from it, scanning from the last
         * entry; old must be one of this node's children.
         */
        void setPageProxy( BTNodePs old ) throws ULjException {
            int i = _count;
            BTNodeCommon c;
            do {
                c = (BTNodeCommon)_children[--i]; 
            } while( c != old );
            
            // setup the proxy.
            _children[i] = new BTNodeProxyOut( old );
            // Rows at positions count-2 down to 1 release their row ids, while the first and last
            // stay referenced through the proxy's min and max, which ensureLoaded releases later.
            // Example: with count 5, positions 3, 2 and 1 are released.
            if( _is_ref_counting ){
                int j = old._count-1;
                while( j>1) {
                    ((PsRow)old._children[--j]).removeRowID();
                }
            }
        }
    }
}
