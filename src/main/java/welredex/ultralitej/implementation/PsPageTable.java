package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class PsPageTable
//-----------------
{
    // This class represents the translation of the logical page number to the
    // physical page number. It contains all the pages that make up the page
    // table and provides methods to manipulate its contents.

    // Offsets on page table pages
    static final short OFFSET_PT_LINK_0                        = 0; // integer
    static final short OFFSET_PT_LINK_1                        = 4; // integer
    static final short OFFSET_PT_ENTRIES                       = 8;

    // PageTableEntry offsets
    static final short PT_PHYSICAL_PAGE_NO = 0; // 3-byte integer
    static final short PT_STATE            = 3; // byte, state in first
                                                    // nybble
    static final short PT_STATE_MASK       = 0x0f; // mask for state
    static final int PT_MODIFIED_PAGE  = 0x80000000; // high bit of one or
                                                          // other link

    // what we return instead of physical page number for index pages
    static final byte  PT_IDX_PAGE   = (byte)-128; // 0x80

    static final short PT_TABLE_NO                  = 4; // short
    // valid only when state is allocated or shadow

    // valid only when entry state = allocated or shadow
    static final short PT_FREE_SPACE       = 6; // unsigned short

    // Misc constants
    static final short PT_ENTRY_SIZE       = 8;


    protected PsPersist _per;  // involved PsPersist object
    protected byte[][]  _page_table;  // The actual page table
    protected int       _page_count;  // The number of entries in it
    protected byte      _old_list;    // 0 or 1
    protected short     _page_shift;  // The shift by which logical page number
                                      // is divided by the number of entries in a
                                      // page

    /**
     * PageTable ctor
     * @param per
     * @param pgCount
     */
    PsPageTable( PsPersist per, int pgCount )
    {
        _per = per;
        // Entries per page-table page are what is left after the two 4-byte link words, at 8 bytes
        // each; a 4096-byte page gives (4096 - 8) / 8 = 511 entries.
        int entries_per_page = (per.getPageSize() - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE;

        // Rounds up so a partial last page still gets its own page-table page, e.g. 1000 entries
        // at 511 per page need 2 pages.
        int page_count = (pgCount + (entries_per_page - 1)) / entries_per_page;
        
        _page_count = pgCount;
        _page_table = new byte[page_count][];
        // Every page-table page starts zero-filled, so every entry reads as STATE_ALLOC with
        // physical page 0 until it is stored.
        for (int index = page_count; index > 0;)
        {
            _page_table[--index]= new byte[per.getPageSize()]; 
        }
        
        setPageShift(per.getPageSize());
    }
    
    // Find a free slot in the page table
    protected int findFreeLogicalPage() throws JrException
    {
        int entries_per_page = (_per.getPageSize() - OFFSET_PT_ENTRIES) /
                                   PT_ENTRY_SIZE;
        // The scan starts at the slot of the next unused logical number in the last page-table
        // page, so slots at or past _page_count are not looked at there.
        int startAt = _page_count % entries_per_page;
        
        // search backwards for empty state page entries
        for (int pgTableIndex = _page_table.length; pgTableIndex > 0; startAt = entries_per_page - 1)
        {
        	byte[] page_table = _page_table[--pgTableIndex];            
        
            // search the page for a page in the free state
            // and exit out if we've found a page
        	for (int pgIndex = startAt; pgIndex > 0; pgIndex--)
        	{
        	    if (page_table[OFFSET_PT_ENTRIES + pgIndex * PT_ENTRY_SIZE + PT_STATE] == PsPageTable.STATE_FREED ) 
	             { 
	                 //return entry number
        	         return pgTableIndex * entries_per_page + pgIndex;
	             } 
        	}
        }

        //No page found, so allocate new page table pages
        int page_no;
        int entry;
        byte[] page;
        byte[][] oldPgTable;
        int pageNo;
        
        page = null;
        // No freed slot was found, so the table grows by one logical page; its number is the old
        // count.
        page_no = _page_count++; // next available logical page number
        
        entry = page_no % entries_per_page;
        pageNo = page_no / entries_per_page;
        
        // Is our page_no within the limit of the page table pages
        if ( pageNo >= _page_table.length ) 
        { 
            // Save off the old page table.
            oldPgTable = _page_table;
            // Copy it to the new, expanded table.
            _page_table = new byte[pageNo + 1][];
            page = new byte[_per.getPageSize()];
            // copy the old page table to the new one
            for (int index = pageNo; index > 0;)
            {
                // The pre-decrement runs before the right-hand index is read, so both sides use
                // the same index and pages 0..pageNo-1 are copied.
                _page_table[--index] = oldPgTable[index];
            }
            _page_table[pageNo] = page;
             
            //set up page link
            byte[] prevPage = _page_table[pageNo - 1];
            // This call recurses into findFreeLogicalPage; it must run after the new page is in
            // _page_table or the recursion could grow the table again.
            Utility.packInt( prevPage, OFFSET_PT_LINK_0, findSystemFreePage() );
            if ( _per instanceof PsPersistShadow )
            {
                Utility.packInt( prevPage, OFFSET_PT_LINK_1, findSystemFreePage() );
            }
            markModified(prevPage);
        }

        //Initialize Page Table entry 
        storeStateAndPage(page_no, STATE_FREED, page_no);
        return page_no;            
    }

    /**
     * Takes a logical slot for the page table's own use, marks it SYSTEM with no free space, and
     * returns its physical page number for use as a link.
     */
    protected int findSystemFreePage() throws JrException
    {
        int lpn = findFreeLogicalPage();
        
        storeState( lpn, PsPageTable.STATE_SYSTEM );
        storeFreeSpace( lpn, (short)0 );

        return getPhysPageNumber(lpn);
    }
    
    
    
    // This returns the free space on the page
    protected short getFreeSpace( int pageNo )
    {
        int entries = (_per.getPageSize() -  
                            OFFSET_PT_ENTRIES) / 
                                PT_ENTRY_SIZE;
        byte[] page_table = _page_table[pageNo/entries];
        int entry = OFFSET_PT_ENTRIES +  pageNo% entries *    PT_ENTRY_SIZE;
        // Free space is stored little-endian in two bytes; values above 32767 come back negative
        // once cast to short.
        short freeSpace = (short) ((page_table[entry + PT_FREE_SPACE] & 0xFF) +
                 ((page_table[entry + PT_FREE_SPACE + 1] & 0xFF) << 8));
        return freeSpace;
    }

    protected byte getOldList()
    {
        return _old_list;
    }

    protected byte[] getPage(int idx)
    {
        return _page_table[idx];
    }

    protected int getPageCount()
    {
        return _page_count;
    }

    protected int getPhysPageNumber(int pageNo)
    {
        int entries = ( _per.getPageSize() - 
                                    OFFSET_PT_ENTRIES ) / 
                                        PT_ENTRY_SIZE;
        
        byte[] page_table = _page_table[pageNo / entries];
        int entry = OFFSET_PT_ENTRIES + pageNo % entries * 
                                        PT_ENTRY_SIZE;
        // The physical page number is a 3-byte little-endian value, so it never exceeds 0xFFFFFF.
        int phys_page_no = (page_table[entry + PT_PHYSICAL_PAGE_NO ] & 0xFF) +
                 ((page_table[entry + PT_PHYSICAL_PAGE_NO + 1] & 0xFF) << 8) +
                 ((page_table[entry + PT_PHYSICAL_PAGE_NO + 2] & 0xFF) << 16);
        return phys_page_no;
    }

    protected byte getState( int pageNo )
    {
        int entries = ( _per.getPageSize() -
                                OFFSET_PT_ENTRIES ) / 
                                    PT_ENTRY_SIZE;
        byte[] page_table = _page_table[pageNo / entries];
        int entry = OFFSET_PT_ENTRIES + pageNo % entries * 
                                        PT_ENTRY_SIZE;
        // The whole state byte is returned; PT_STATE_MASK is not applied here.
        byte state = page_table[entry + PT_STATE ];
        return state;
    }

    protected short getTableNumber( int pageNo )
    {
        int entries = ( _per.getPageSize() - 
                                    OFFSET_PT_ENTRIES ) / 
                                        PT_ENTRY_SIZE;
        byte[] page_table = _page_table[pageNo / entries];
        int entry = OFFSET_PT_ENTRIES + pageNo% entries *
                                         PT_ENTRY_SIZE;
        short table_no = (short)((page_table[entry + PT_TABLE_NO] & 0xFF) +
                 ((page_table[entry + PT_TABLE_NO + 1] & 0xFF) << 8));
        return table_no;
    }

    // This loads in the page table from disk for a persistent store.
    void load( JrConfigPersistent config ) throws ULjException
    {
        int pt_head;
        int pageNo;
        byte[] page;
        int link;

        // Page 0 byte 38 holds which link list (0 or 1) is live; it also picks the link word, 0 or
        // 4, in each page-table page.
        _old_list = _per.getP0Byte( 38 );  
        // Which list (0 or 1) is live ?

        link = _per.getP0Int( 42 + 
                                    _old_list * 4 ); 
        pt_head = link;

        pageNo = 0;
        // Link value 0 ends the chain; page-table pages are read in chain order into slots 0, 1, 2
        // and so on.
        while( link != 0 ) 
        {
            page = _page_table[pageNo];
            _per.readStore( config, page, pt_head );
            // The link is read raw, so a set PT_MODIFIED_PAGE bit stays in the next physical page
            // number.
            link = Utility.unpackInt( page, _old_list*4 );
            pt_head = link;
            pageNo++;
        }
    }

    // This updates the modified bit on the page table page for the entry.
    void markModified( byte[] pt_page )
    {
        int l0link = Utility.unpackInt( pt_page, OFFSET_PT_LINK_0 );
        int l1link = Utility.unpackInt( pt_page, OFFSET_PT_LINK_1 );
        l0link |= PT_MODIFIED_PAGE;
        l1link |= PT_MODIFIED_PAGE;
        Utility.packInt( pt_page, (short)OFFSET_PT_LINK_0, l0link );
        Utility.packInt( pt_page, (short)OFFSET_PT_LINK_1, l1link );
    }

    // This returns true if the page is modified (so needs to be written back).
    boolean isModified( byte[] pt_page, int offset )
    {
        int link = Utility.unpackInt( pt_page, offset );
        if( ( link & PT_MODIFIED_PAGE ) != 0 ) 
            return true;
        return false;
    }

    // This clears the modified bit on the page so that later we don't write
    // it back unnecessarily.
    void markNotModified( byte[] pt_page, int offset )
    {
        // Clears only the high bit, 0x80000000, leaving the 31-bit link.
        Utility.packInt( pt_page, offset, ( Utility.unpackInt( pt_page,
                                                    (short)offset)& 0x7FFFFFFF) );
    }

    // This returns whether a page can be used to write an object of that size
    // to in the page table of this object.
    protected boolean pageCanContainObject( int pageNo, short tableNo,
                                                            short minSpace )
    {
        int entries = ( _per.getPageSize() - 
                                OFFSET_PT_ENTRIES ) / 
                                    PT_ENTRY_SIZE;
        byte[] page_table = _page_table[pageNo / entries];
        int entry = OFFSET_PT_ENTRIES + pageNo % entries*
                                         PT_ENTRY_SIZE;
        boolean canWrite = false;
        byte state = page_table[entry + PT_STATE];
        // A page qualifies only while it is ALLOC or SHADOW, belongs to tableNo, and reports at
        // least minSpace bytes free.
        if( ( ( state == PsPageTable.STATE_ALLOC ) ||
                        (state == PsPageTable.STATE_SHADOW ) ) &&
                                    ( ( (page_table[entry + PT_TABLE_NO] & 0xFF)+ 
                                    (((page_table[entry + PT_TABLE_NO + 1] & 0xFF)) << 8)) == tableNo ) )
            {
              if( minSpace <= ( (page_table[entry + PT_FREE_SPACE] & 0xFF) + 
                              (((page_table[entry + PT_FREE_SPACE + 1 ] & 0xFF)) << 8))) 
                    canWrite = true;
            }
        return canWrite;
    }

    protected void setOldList( byte old )
    {
        _old_list = old;
    }

    protected void setPage( int i, byte[] page )
    {
        _page_table[i] = page;
    }

    /**
     * Computes the bit count of pageSize - 1; for a power of two that is log2, e.g. 4096 gives 12.
     */
    protected void setPageShift(int pageSize)
    {
        short pageShift;
        // The cast to short assumes the page size is at most 32768.
        short pgSize = (short)(pageSize - 1);
        
        pageShift = 0;
        
        while( pgSize != 0 )
        {
            pgSize >>= 1;
            pageShift++;
        }

        _page_shift = pageShift;
    }

    protected void setTableNumber( int pageNo, short tableNo )
    {
        int entries = ( _per.getPageSize() -
                                        OFFSET_PT_ENTRIES ) / 
                                            PT_ENTRY_SIZE;
        byte[] page_table = _page_table[(pageNo / entries)];
        int entry = OFFSET_PT_ENTRIES + (pageNo % entries
                                        * PT_ENTRY_SIZE);
        // Stored little-endian; -1 writes 0xFFFF, used to mean no owning table.
        page_table[entry + PT_TABLE_NO] = (byte)tableNo;
        page_table[entry + PT_TABLE_NO + 1] = (byte)(tableNo >> 8);
        markModified( page_table );
    }

    protected void storeFreeSpace( int pageNo, short freeSpace )
    {
        int entries = ( _per.getPageSize() -
                                OFFSET_PT_ENTRIES ) / 
                                    PT_ENTRY_SIZE;
        byte[] page_table = _page_table[pageNo / entries];
        int entry = OFFSET_PT_ENTRIES + pageNo% entries * 
                                        PT_ENTRY_SIZE;
        page_table[entry + PT_FREE_SPACE] = (byte)freeSpace;
        page_table[entry + PT_FREE_SPACE + 1] = (byte)(freeSpace >> 8);    
        markModified( page_table );
    }

    protected void storePhysPageNumber( int pageNo, int physPageNo )
    {
        int entries = (_per.getPageSize() -
                                OFFSET_PT_ENTRIES) / 
                                    PT_ENTRY_SIZE;
        byte[] page_table = _page_table[pageNo/entries];
        int entry = OFFSET_PT_ENTRIES + pageNo % entries *
                                        PT_ENTRY_SIZE;
        page_table[entry + PT_PHYSICAL_PAGE_NO] = (byte)physPageNo;
        page_table[entry + PT_PHYSICAL_PAGE_NO + 1] = (byte)(physPageNo >> 8);
        page_table[entry + PT_PHYSICAL_PAGE_NO + 2] = (byte)(physPageNo >> 16);
        markModified( page_table );
    }

    protected void storeState( int pageNo, byte state )
    {
        int entries = ( _per.getPageSize() -
                                OFFSET_PT_ENTRIES ) / 
                                    PT_ENTRY_SIZE;
        byte[] page_table = _page_table[(pageNo / entries)];
        int entry = OFFSET_PT_ENTRIES + pageNo% entries * 
                                        PT_ENTRY_SIZE;
        page_table[entry + PT_STATE] = state;
        markModified( page_table );
        // System and freed pages belong to no table, so the owner is reset along with the state.
        if( ( state == PsPageTable.STATE_SYSTEM ) || ( state == PsPageTable.STATE_FREED ) )
        {
            setTableNumber( pageNo, (short)-1 );
        }
    }

    /**
     * Writes the physical number and state in one step without touching the table number or free
     * space.
     */
    protected void storeStateAndPage( int pageNo, byte state, int physPageNo )
    {
        int entries = ( _per.getPageSize() -
                        OFFSET_PT_ENTRIES ) / 
                            PT_ENTRY_SIZE;
        int entry;
        byte[] page_table = _page_table[pageNo / entries];
        entry = OFFSET_PT_ENTRIES + pageNo % entries*
                                        PT_ENTRY_SIZE;
        page_table[entry + PT_PHYSICAL_PAGE_NO + 0] = (byte)physPageNo;
        page_table[entry + PT_PHYSICAL_PAGE_NO + 0 + 1] = (byte)(physPageNo >> 8);
        page_table[entry + PT_PHYSICAL_PAGE_NO + 0 + 2] = (byte)(physPageNo >> 16);
        page_table[entry + PT_STATE] = state;
        markModified( page_table );
    }

    // Write back any dirty pages.
    protected void writeToDisk( JrConfigPersistent config ) throws ULjException
    {
        int pt_head;
        byte[] page;
        int link;
        int as_phys_page_no;
        
        // Selects the live list's link word: offset 0 for list 0, 4 for list 1.
        int offset = _old_list * 4;
        link = _per.getP0Int( 42 + _old_list*4 );
        pt_head = link;

        as_phys_page_no = 0;

        while( link != 0 )
        {   
            page = _page_table[as_phys_page_no];
            // The dirty bit is cleared before the write so the page reaches disk with a clean link
            // word.
            if( isModified( page, offset ) )
            {
                markNotModified(page, offset);
                _per.writeStore( config, page, pt_head );
            }
            // The link is read after clearing, so the dirty bit does not corrupt the next physical
            // page number.
            link = Utility.unpackInt( page, offset );
            pt_head = link;
            as_phys_page_no++;
        }
    }

    protected static final byte STATE_ALLOC   = 0x00;
    protected static final byte STATE_FREED   = 0x01;
    protected static final byte STATE_SHADOW  = 0x02;
    protected static final byte STATE_REPLACED = 0x03;
    protected static final byte STATE_SYSTEM = 0x04;
}
