package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class PsPersistNoShadow extends PsPersist
//=======================================
{
    boolean _page_table_corrupt;

   
    PsPersistNoShadow( PhysicalStore store )
    //-----------------------------------------
    {
        super( store );
        _page_table_corrupt = false;
        // Type code 2 marks this store kind.
        _db_type = 2;
    }



    @Override
    void flushToDisk( JrConfigPersistent config ) throws ULjException
    //--------------------------------------------------------------
    {
        // To commit to disk we
        // write out any dirty pages in the cache
        // write the page table
        // write page zero
        freeInProgressBlobs();
        // Order matters: cache pages first, then the page table that maps them, then page 0 that
        // points to the table.
        writeTempTables();
        writeInProgressBlobs();
        writeDirtyCachePages( config );
        _pt.writeToDisk( config );
        
        // Mark that the page table is not corrupt
        _page_table_corrupt = false;
        writePageZero( config );
    }






    @Override
    protected void releasePage( int logicalPage ) throws ULjException
    //----------------------------------------------------------
    {
        // storeState already sets the table number to -1 for FREED.
        _pt.storeState( logicalPage, PsPageTable.STATE_FREED ); //mark unused
        _pt.setTableNumber( logicalPage, (short)-1 );

        // check the page cache and free up the page there if it has it
        for( int i = _cache_count; --i >= 0; )
        {
            if( getLogicalPageNumber( i ) == logicalPage )
            {
                _log_page_no[i] = 0;
                _last_refed[i] = 0;
                break;
            }
        }

        // The page table in memory no longer matches the one on disk.
        setPageTableCorrupt();
    }

  
    @Override
    void rollback() throws ULjException
    //------------------------------
    {
        // When the table on disk no longer matches memory it is not reloaded and cache entries are
        // kept.
        if( _page_table_corrupt == false )
        { // reload the page table from disc
            byte[] page;
            int pt_head, link;
            int page_no;
    
            JrConfigPersistent config = (JrConfigPersistent)_db.getConfiguration();
    
            _pt.setOldList( getP0Byte( 38 ) );
            // Which list (0 or 1) is live ?
            link = getP0Int( 42 + 4*_pt.getOldList() );
            pt_head = link;
            page_no = 0;
            // For each page on table pages set page pointer in page table
            // back to that from disc.
            while( link != 0 )
            {
                page = null;
                page = new byte[ _page_size ];
                readStore( config, page, pt_head );
                _pt.setPage( page_no, page );
                link = Utility.unpackInt( page, (short)(_pt.getOldList()*4) );
                pt_head = link;
                page_no++;
            }
    
            // reset any pages in use in the page cache (which we modified)
            for( int i = _cache_count; i-- > 0; )
            {
                // Bit 0x40000000 marks a dirty cache slot; the low 30 bits hold the logical page
                // number.
                if( ( _log_page_no[i]&0x40000000 )!= 0 )
                {
                    _log_page_no[i] = 0;
                    _last_refed[i] = 0;
                }
            }
        }
    }



    @Override
    protected void setInitialPageState( int page_no ) 
    //----------------------------------------------------
    {
        _pt.storeState( page_no, PsPageTable.STATE_ALLOC );  //mark used
    }
    

    void setPageTableCorrupt() throws ULjException
    //--------------------------------------------
    {
        // Page 0 is written only on the first change to corrupt, not on every page write.
        if( _page_table_corrupt == true )
        {
            return;
        }
        _page_table_corrupt = true;
        // Save the state in database page 0
        Utility.packByte( _page_0, (short)95, 
                                   (byte)(_page_table_corrupt ? 1 : 0) );
        JrDatabase db = _db;
        if( db == null ) return;
        writeStore( (JrConfigPersistent)(db.getConfiguration()), _page_0, 0 );
    }




   @Override
   void shutDown( boolean checkPoint ) throws ULjException
   //----------------------------------------------------------
   {
       if( checkPoint )
       {
           //this will write all the pages that are in cache still not done
           flushToDisk( (JrConfigPersistent) getConfiguration() );
       }
       super.shutDown( checkPoint );
   }
  
    
    @Override
    protected void writeIfDirty( JrConfigPersistent config, int pg ) 
    //--------------------------------------------------------
    throws ULjException
    {
        int logPgNo;
        int physPgNo;

        logPgNo = _log_page_no[pg];              
        // Writes in place at the page's current physical location, so the on-disk table may differ
        // until flush; hence the corrupt flag.
        if( ( logPgNo & 0x40000000 ) != 0 ) 
        {
            physPgNo =_pt.getPhysPageNumber( logPgNo&0x3fffffff );
            writeStore( config, getCachedPage( pg ), physPgNo );

            // 0xbfffffff clears only the dirty bit, keeping the logical number.
            _log_page_no[pg] &= 0xbfffffff;
            setPageTableCorrupt();
        }
    }
    
}
