package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * LRU cache of the leaf pages of persistent indexes.
 *
 */
class PsIndexLeafCache {
    private int              _lower_bound,_upper_bound;
    private int              _cache_count;
    
    CachedLeafPage           _lru,_mru,_free;

    PsIndexLeafCache( int lower, int upper ) {
        _lower_bound = lower;
        _upper_bound = upper;
    }
    
    private void addToCache( PsIndex index, PsIndex.BTNodePs n ) {
         // Entries are reused from a free list linked through _next_in_cache to avoid allocating a
         // new one per reference.
         CachedLeafPage tmp = _free;
         if( tmp == null ) {
             tmp = new CachedLeafPage();
         } else {
             _free = tmp._next_in_cache;
         }
         tmp._page = n;
         tmp._index = index;
         addToCache(tmp);
     }
    
    /**
     * Appends at the MRU end; _lru is the oldest and eviction starts there.
     */
    private void addToCache( CachedLeafPage page ) {
        page._pred_in_cache = _mru;
        page._next_in_cache = null;
        if(_mru==null ){
            _lru = page;
        } else{
            _mru._next_in_cache = page;
        }
        _mru = page;
        ++_cache_count;
    }
    

    /**
     * Once the upper bound is reached, remove pages until the lower bound of
     * pages is reached.
     * @throws ULjException
     */
    void consolidateCache() throws ULjException {
        // Eviction begins only at the upper bound and then trims down to the lower bound, so the
        // cache does not evict on every reference.
        if( _cache_count>=_upper_bound ) {
            while(_cache_count>_lower_bound) {
                removeFromCache( _lru,true );
            }
        }
    }
    
    private CachedLeafPage findInCache( PsIndex.BTNodePs page ) {
        // Linear search from the most recently used end, since recent pages are the likeliest to
        // be found.
        CachedLeafPage p = _mru;
        while( p != null ) {
            if( p._page == page ) {
                return p;
            }
            p = p._pred_in_cache;
        }
        return null;
    }
   
    /**
     * Either adds the page to the front of the cache, or moves it to the front 
     * of the cache as a most recently used item.
     * @param page
     */
    void pageReference( PsIndex index, PsIndex.BTNodePs page ) {
        CachedLeafPage np = findInCache( page );
        if( np == null ) {
            addToCache(index,page);
        }else if( np != _mru ){
            unlinkFromCache( np );
            addToCache(index,page);
        }
    }

    /**
     * Remove a page from the cache, checkpointing its index first if the
     * page has unsaved changes.
     * @throws ULjException
     */
    private void removeFromCache( CachedLeafPage page, boolean doProxy ) throws ULjException {
        PsIndex.BTNodePs npage = page._page;
        PsIndex.BTNodePs p = (PsIndex.BTNodePs)npage.getParent();
        // A modified page with a parent is checkpointed before it leaves the cache, so its changes
        // are stored before the parent points to a proxy.
        if( npage.hasBeenUpdated() && p!=null ) {
            page._index.checkPoint();
        }
        unlinkFromCache(page);
        page._page = null;
        page._index = null;
        page._next_in_cache=_free;
        _free = page;
        // Only eviction turns the parent's pointer into an out proxy; explicit removal leaves the
        // parent as it is.
        if( doProxy ) {
            if( p != null ) {
                // Change the parent's reference to the child from a ps node
                // to an out proxy.
                p.setPageProxy( npage );
            }
        }        
    }
    
    void removeFromCache( PsIndex.BTNodePs page ) throws ULjException {
        CachedLeafPage np = findInCache( page );
        if( np != null ) {
            removeFromCache( np,false );
        }
    }
  
    /**
     * The cache count must not be 0 before we call this method.
     * 
     * @param page
     */
    private void unlinkFromCache( CachedLeafPage page ){
        CachedLeafPage next = page._next_in_cache;
        CachedLeafPage prev = page._pred_in_cache;
        // A null predecessor means this page was the LRU end; a null successor means it was the
        // MRU end.
        if( prev==null ){
            _lru = next;
        } else {
            prev._next_in_cache = next;
        }
        if( next == null ) {
            _mru= prev;
        }else {
            next._pred_in_cache = prev;
        }
        page._pred_in_cache = null;
        page._next_in_cache = null;
        --_cache_count;
    }
    
    private static class CachedLeafPage {
        CachedLeafPage        _next_in_cache, _pred_in_cache;
        PsIndex.BTNodePs      _page;
        PsIndex               _index;
        CachedLeafPage(){
        }
    }
    
}
