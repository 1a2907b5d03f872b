package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class PsPersistShadow extends PsPersist
//=====================================
{
    
    PsPersistShadow( PhysicalStore store )
    //-------------------------------------
    {
        super( store );
        // Type code 1 marks this store kind.
        _db_type = 1;

    }

    
    /**
     * Before the first write to an ALLOC page, its data is redirected to a spare physical page so
     * the committed copy survives until flush.
     */
    void ensureShadowPage( int pg ) throws ULjException
    //-----------------------------------------------------
    {
        // find a free logical page
        // mark pt(current logical page number) as being shadow
        //" & (old physical) page number
        // mark pt(free page) as replaced & being (old physical) page number

        int state;
        int free_page;
        int this_phys_page_no;
        int free_phys_page_no;

        state = _pt.getState( pg );
        switch( state )
        {
        case PsPageTable.STATE_ALLOC:
            free_page = _pt.findFreeLogicalPage();
            this_phys_page_no = _pt.getPhysPageNumber( pg );
            free_phys_page_no = _pt.getPhysPageNumber( free_page );
            // The page now points at the spare physical page; the spare's slot keeps the old
            // physical page as REPLACED so it is freed only at commit.
            _pt.storeStateAndPage( pg, PsPageTable.STATE_SHADOW, free_phys_page_no );
            _pt.storeStateAndPage( free_page, PsPageTable.STATE_REPLACED, this_phys_page_no );
            _pt.storeFreeSpace( free_page, _pt.getFreeSpace( pg ) );
        // ALLOC falls through here on purpose; a page already SHADOW has its spare and needs
        // nothing more.
        case PsPageTable.STATE_SHADOW:
            break;
        default:
            break;
        }
    }




    @Override
    void flushToDisk( JrConfigPersistent config ) throws ULjException
    //--------------------------------------------------------------
    {
        // To commit to disk we
        //  1 write out any dirty pages in the cache - this includes NEW pages
        //  2 Clean up the page table (transform shadow/replaced)
        //  3 write the page table
        //  4 write page zero
        freeInProgressBlobs();
        writeTempTables();
        writeInProgressBlobs();
        writeDirtyCachePages( config );
        
        // Clean common pages from page table
        int i = _pt.getPageCount();
        // SHADOW pages become ALLOC and REPLACED become FREED, so the new table is correct before
        // the live list flips.
        while( i-- > 0 )
        {
            transformState( i );
        }
        // Now switch the active page table list
        _pt.setOldList( (byte) (_pt.getOldList() ^ 1) );
        
        _pt.writeToDisk( config ); //writes all modified pt pages to disk
        writePageZero( config );
    }



    @Override
    protected void releasePage( int page_no )
    //----------------------------------------------------------
    {
        byte state;
        
        for( int i = _cache_count; --i >= 0; )
        {
            if( getLogicalPageNumber( i ) == page_no )
            {
                _log_page_no[i] = 0;
                _last_refed[i] = 0;
                break;
            }
        }
        state = _pt.getState( page_no );
        // An ALLOC page holds committed data, so it is only marked REPLACED and freed at the next
        // flush; a SHADOW page has nothing committed and is freed at once.
        if( state == PsPageTable.STATE_ALLOC ) 
        {
            _pt.storeState( page_no, PsPageTable.STATE_REPLACED ); //mark for transform
        }
        else
        {
            if( state == PsPageTable.STATE_SHADOW ) 
            {
                _pt.storeState( page_no, PsPageTable.STATE_FREED ); //mark unused
            }
        }
        // doesn't belong to anybody so not 'my' page
        _pt.setTableNumber( page_no, (short)-1 );
    }




    @Override
    void rollback() throws ULjException
    //----------------------------------
    {
        byte[] page;
        int pt_head;
        int link;
        int page_no;
        
        int state;

        JrConfigPersistent config = (JrConfigPersistent)_db.getConfiguration();

        // Reloads the committed page table from the live list, discarding all SHADOW and REPLACED
        // changes made since the last flush.
        _pt.setOldList( getP0Byte( 38 ) );// Which list is live ?
        link = getP0Int( 42 + 4*_pt.getOldList() );
        pt_head = link;
        page_no = 0;

        while( link != 0 ) 
        {
            page = null;
            page = new byte[_page_size];
            readStore( config, page, pt_head );
            _pt.setPage( page_no, page );
            link = Utility.unpackInt( page, (short)(_pt.getOldList()*4) );
            pt_head = link;
            page_no++;
        }

        // reset any pages in use in the page cache (which we modified)
        for( int i = _cache_count; --i >= 0; )
        {
            state = _pt.getState( getLogicalPageNumber( i ) );
            // Cached pages whose slot is no longer plainly allocated, or that are dirty, hold
            // uncommitted data and are dropped.
            if( ( ( PsPageTable.STATE_FREED == state ) || 
                  ( PsPageTable.STATE_SHADOW == state ) ||
                  ( PsPageTable.STATE_REPLACED == state ) ) ||
                  ( ( _log_page_no[i]&0x40000000 ) != 0 ) )
            {
                _log_page_no[i] = 0;
                _last_refed[i] = 0;
            }
        }
    }

    @Override
    protected void setInitialPageState( int logicalPage ) 
    //----------------------------------------------------
            throws ULjException
    {
        // New pages start as SHADOW so a rollback discards them and a flush promotes them to
        // ALLOC.
        _pt.storeState( logicalPage, PsPageTable.STATE_SHADOW );
    }



    protected void transformState( int pg )
    //--------------------------------------
    {
        switch( _pt.getState( pg ) )
        {
        case PsPageTable.STATE_SHADOW:
            _pt.storeState( pg, PsPageTable.STATE_ALLOC );
            break;
        case PsPageTable.STATE_REPLACED:
            _pt.storeState( pg, PsPageTable.STATE_FREED );
            break;
        default:
            break;
        }
    }

    
    
    @Override
    protected void writeIfDirty( JrConfigPersistent config, int pg) 
    //--------------------------------------------------------
    throws ULjException
    {
        int logical_page;
        int logPgNo;

        logPgNo = _log_page_no[pg];    //get cached page data for this page
        if( ( logPgNo & 0x40000000 ) != 0 )    //if it is marked dirty
        {
            logical_page = logPgNo&0x3fffffff; //get the logical page number

            // Must run before the physical number is read, since it may change it to the spare
            // page.
            ensureShadowPage( logical_page );//add the page to the shadow page set
            int physPgNo = _pt.getPhysPageNumber( logical_page );  
            writeStore( config, getCachedPage( pg ), physPgNo );

            _log_page_no[pg] &= 0xbfffffff;//unmark
        }
    }
}
