/*
 * Holds the settings of a database kept in a PhysicalStore and turns them into a persistence
 * object. createNewPersistence builds a store through the subclass's createStore and chooses a
 * persistence type from the shadow-paging and write-at-end flags. createOldPersistence opens an
 * existing store and reads its 128-byte header, and the type stored there may overwrite those
 * flags before the same choice is made. Most setters first call verifyNoConnection, so they fail
 * while connections are counted. The lazy-load getters report false whenever write-at-end is set.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ConfigPersistent;
import welredex.ultralitej.EncryptionControl;
import welredex.ultralitej.ULjException;

/**
 * Configuration settings for a database whose persistence is kept in a PhysicalStore.
 */
public abstract class JrConfigPersistent extends JrConfiguration implements ConfigPersistent {

    // Internal Members - PSettings
    private int _cache_size;

    // Internal Members - PFlags
    protected boolean _auto_checkpoint;
    protected boolean _lazy_load_rows;
    protected boolean _lazy_load_indexes;
    protected boolean _store_indexes = true;
    protected boolean _shadow_paging;
    protected boolean _write_at_end;
    protected boolean _read_only;

    protected EncryptionControl _encryption;

    protected int _row_minimum_threshold;
    protected int _row_maximum_threshold;

    /**
     * Defaults are 1024-byte pages, a cache of 20 * 1024 = 20480, auto-checkpoint on and shadow
     * paging on, so a configuration left as is yields type 1.
     */
    public JrConfigPersistent() {
        _page_size = 1024;
        _cache_size = 20 * 1024;
        _auto_checkpoint = true;
        _shadow_paging = true;
    }

    DbPersistence createNewPersistence( )
      throws ULjException
    {
        // The store's name is the canonical form of the configured database name, and the
        // active-database check below uses that form.
        PhysicalStore ps = createPhysicalStore();

        // The file of an open database is left alone; createDatabase then reports -664.
        if( DbMgr.getActiveDatabase( ps._db_name ) == null )
            ps.create();
        // A new database always takes its type from the current flags; nothing is read from the
        // store here.
        return createPersistence( getConfigurationDatabaseType(), ps );
    }

    DbPersistence createOldPersistence( )
      throws ULjException
    {
        // The encryption control is initialized with the current password before the header is
        // read through readStore, which is passed this configuration.
        setupEncryption();
        PhysicalStore ps = createPhysicalStore();
        ps.open();

        // A ULjException from the header read or from an unknown type closes the store opened
        // above before it is rethrown.
        try {
            byte[] header = new byte[128];
            PsPersist.readStore( ps, this, header, 0 );

            // Persistence type: 0 = dynamic, 1 = shadow, 2 = single, 3 = write at end
            byte persistence = header[100];
            // Types 1 to 3 overwrite the flags, so the getters then describe the stored file: a
            // header byte of 3 sets write-at-end, and getLazyLoadRows then returns false. A byte
            // of 0 keeps the configured flags and uses the type they give.
            switch( persistence ) {
                case 0:
                    persistence = getConfigurationDatabaseType();
                    break;
                case 1:
                    _shadow_paging = true;
                    _write_at_end = false;
                    break;
                case 2:
                    _shadow_paging = false;
                    _write_at_end = false;
                    break;
                case 3:
                    _shadow_paging = false;
                    _write_at_end = true;
                    break;
                default:
                    // Any header byte other than 0 to 3 is rejected with error -1006, which
                    // carries the database name.
                    JrException.throwException( -1006, getDatabaseName() );
                    break;
            }
            return createPersistence( persistence, ps );
        } catch( ULjException e ) {
            ps.close();
            throw e;
        }
    }

    /**
     * Maps a type byte to a PsPersist subclass. When indexes are not stored, it also switches lazy
     * index loading off and zeroes both row thresholds, and these changes stay in this
     * configuration.
     */
    private DbPersistence createPersistence( byte type, PhysicalStore ps )
    {
        if( _store_indexes == false ) {
            // Can't lazy load indexes if the indexes are not persisted.
            _lazy_load_indexes = false;
            _row_minimum_threshold = 0;
            _row_maximum_threshold = 0;
        }
        PsPersist persist;
        switch ( type ) {
            case 1:
                persist = new PsPersistShadow( ps );
                break;
            case 2:
                persist = new PsPersistNoShadow( ps );
                break;
            // Covers type 3 and any other value.
            default:
                persist = new PsPersistAtEnd( ps );
                break;
        }
        return persist;
    }

    private PhysicalStore createPhysicalStore()
      throws ULjException
    {
        PhysicalStore ps = createStore();
        ps.setDbName( ps.getCanonicalName( getDatabaseName() ) );
        return ps;
    }

    /**
     * Subclasses supply the concrete store, and each creation or open asks for a new one.
     */
    public abstract PhysicalStore createStore() throws ULjException;

    private byte getConfigurationDatabaseType()
    {
        // Shadow paging takes precedence over write-at-end. For example, shadow true gives 1
        // whatever the write-at-end flag is, and turns that flag off so the database runs as the
        // type it gets; shadow false with write-at-end true gives 3, and with it false gives 2.
        int dbType = 1;
        if( _shadow_paging == false ) {
            dbType = ( _write_at_end == true ? 3 : 2 );
        } else {
            _write_at_end = false;
        }
        return (byte) dbType;
    }

    EncryptionControl getEncryption()
    {
        return _encryption;
    }

    void setupEncryption() throws ULjException {
        // Without an encryption control nothing happens. With one, it is initialized from the
        // password, which is "dba" unless setPassword changed it.
        if( _encryption != null ){
            _encryption.initialize( _password );
        }
    }

    // ---------------------------------------------------------------------------------------------
    // PUBLIC INTERFACE - Part Of ConfigPersistent

    public final boolean getAutoCheckpoint() {
        return _auto_checkpoint;
    }

    public final int getCacheSize() {
        return _cache_size;
    }

    public final boolean getLazyLoadIndexes() {
        if( _write_at_end ) {
            return false;      // Lazy load is disabled for write-at-end databases
        }

        return _lazy_load_indexes;
    }

    public final boolean getLazyLoadRows() {
        if( _write_at_end ) {
            return false;      // Lazy load is disabled for write-at-end databases
        }
        return _lazy_load_rows;
    }

    public final int getRowMaximumThreshold() {
        return _row_maximum_threshold;
    }

    public final int getRowMinimumThreshold() {
        return _row_minimum_threshold;
    }

    public final boolean hasPersistentIndexes() {
        return _store_indexes;
    }

    public final boolean isReadOnly() {
        return _read_only;
    }

    public final ConfigPersistent setAutocheckpoint( boolean autoCheckpoint )
      throws ULjException
    {
        // Throws -1276 while any connection is counted, so the setting can only change while
        // nothing is connected.
        verifyNoConnection();
        _auto_checkpoint = autoCheckpoint;
        return this;
    }

    public final ConfigPersistent setCacheSize( int cacheSize )
      throws ULjException
    {
        verifyNoConnection();
        _cache_size = cacheSize;
        return this;
    }

    /**
     * No connection check here, unlike the settings above.
     */
    public final ConfigPersistent setEncryption( EncryptionControl control )
    {
        _encryption = control;
        return this;
    }

    public final ConfigPersistent setIndexPersistence( boolean storeIndexes )
      throws ULjException
    {
        verifyNoConnection();
        _store_indexes = storeIndexes;
        return this;
    }

    public final ConfigPersistent setLazyLoadIndexes( boolean lazyLoadIndexes )
      throws ULjException
    {
        verifyNoConnection();
        _lazy_load_indexes = lazyLoadIndexes;
        return this;
    }

    public final ConfigPersistent setLazyLoadRows( boolean lazyLoadRows )
      throws ULjException
    {
        verifyNoConnection();
        _lazy_load_rows = lazyLoadRows;
        return this;
    }

    /**
     * Only ever sets the flag to true; no setter in this class clears it.
     */
    public final ConfigPersistent setReadOnly()
    {
        _read_only = true;
        return this;
    }

    /**
     * Neither threshold setter checks connections, and createPersistence resets both thresholds to
     * 0 when index persistence is off.
     */
    public final ConfigPersistent setRowMaximumThreshold( int maximum )
    {
        _row_maximum_threshold = maximum;
        return this;
    }

    public final ConfigPersistent setRowMinimumThreshold( int minimum )
    {
        _row_minimum_threshold = minimum;
        return this;
    }

    /**
     * Shadow paging on makes getConfigurationDatabaseType give type 1 and clear write-at-end,
     * whatever write-at-end was set to.
     */
    public final ConfigPersistent setShadowPaging( boolean shadowPaging )
      throws ULjException
    {
        verifyNoConnection();
        _shadow_paging = shadowPaging;
        return this;
    }

    /**
     * Write-at-end only decides the type when shadow paging is off. While it is set, both
     * lazy-load getters return false.
     */
    public final ConfigPersistent setWriteAtEnd( boolean writeAtEnd )
      throws ULjException
    {
        verifyNoConnection();
        _write_at_end = writeAtEnd;
        return this;
    }

    public final boolean writeAtEnd()
    {
        return _write_at_end;
    }
}
