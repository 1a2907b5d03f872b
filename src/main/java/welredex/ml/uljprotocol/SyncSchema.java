package welredex.ml.uljprotocol;

import java.util.Vector;

/**
 * Holds the tables of a sync and three publication masks. Bit i of each mask selects _pubs[i].
 */
public final class SyncSchema
{
    /**
     * The name of the schema.
     */
    private String _name;
    /**
     * the list of tables in the schema.
     */
    private Vector _tables = new Vector();
    /**
     * the publication which should be sync'd with the client
     */
    private SyncPublication[] _pubs;
    /**
     * The _confirmCorrected keeps track of the whether the confirm
     * publications array has been adjusted such that it does not contain
     * publications that couldn't be sync'd completely.
     */
    private boolean _confirmCorrected;
    /**
     * the number of publications which should be confirmed by the client
     */
    private int _confirmCount;
    /**
     * mask encoded as a bitfield
     * This is a cached optimization
     */
    private int _confirmMask;
    /**
     * the number of publications which should be checked by the client
     */
    private int _checkCount;
    /**
     * mask encoded as a bitfield.
     * This is a cached optimization
     */
    private int _checkMask;
    /**
     * the number of publications which should be synchronized
     */
    private int _syncCount;
    /**
     * synchronize mask encoded as bitfield
     * This is a cached optimization
     */
    private int _syncMask;
    /**
     * the end cookie value sent by the server
     */
    private int _endCookie;
    /**
     * _checkStartCookies tells the client if it should check
     * whether the start cookies are correct or not.
     */
    private boolean _checkStartCookies;

    /**
     * SyncSchema constructs an instance.
     * 
     * @param  name				The name of the schema.
     */
    public SyncSchema(String name)
    {
        _name = name;
        _confirmCorrected = false;
    }

    /**
     * addTable adds a table description to the schema.
     */
    public void addTable(SyncTable table)
    {
        // Null tables are ignored.
        if (table != null) {
            _tables.addElement(table);
        }
    }

    /**
     * getCheckStartCookies returns whether the client must check the start
     * cookies or not.
     */
    public boolean getCheckStartCookies()
    {
        return _checkStartCookies;
    }

    /**
     * getCheckPubCount returns the number of publications which must be
     * checked by the client. These are not necessarily
     * publications that need to be sync'd.
     */
    public int getCheckPubCount()
    {
        return _checkCount;
    }

    /**
     * getCheckPub returns the next publication after the given one that
     *               should be checked by the client, starting from the
     *               first one when null.
     */
    public SyncPublication getCheckPub(SyncPublication pub)
    {
        // Iteration resumes after pub.phys_id, so phys_id must equal the publication's index in
        // _pubs. Start with null and pass each result back in until null comes back. Java masks
        // int shift counts to 5 bits, so 1 << 32 tests bit 0; only indexes 0 to 31 are
        // addressable.
        int i = pub != null ? pub.phys_id + 1 : 0;
        // setPublications must have been called first, since _pubs starts out null.
        int n = _pubs.length;
        for (; i < n; ++i) {
            if ((_checkMask & (1 << i)) != 0) {
                return _pubs[i];
            }
        }
        return null;
    }

    /**
     * getConfirmPubCount returns the number of publications which must be
     * confirmed by the client. These are not necessarily publications
     * that need to be sync'd.
     */
    public int getConfirmPubCount()
    {
        return _confirmCount;
    }

    /**
     * getConfirmPub returns the next publication after the given one that
     *               should be confirmed by the client, starting from the
     *               first one when null.
     */
    public SyncPublication getConfirmPub(SyncPublication pub)
    {
        // Same walk as getCheckPub, over the confirm mask.
        int i = pub != null ? pub.phys_id + 1 : 0;
        int n = _pubs.length;
        for (; i < n; ++i) {
            if ((_confirmMask & (1 << i)) != 0) {
                return _pubs[i];
            }
        }
        return null;
    }

    /**
     * getConfirmPubMask returns a bit mask of confirmPublications.
     */
    public int getConfirmPubMask()
    {
        return _confirmMask;
    }

    /**
     * getEndCookie returns the end cookie of the schema.
     */
    public int getEndCookie()
    {
        return _endCookie;
    }

    /**
     * getSyncPubCount returns the number of publications which must be
     * synchronized.
     */
    public int getSyncPubCount()
    {
        return _syncCount;
    }

    /**
     * getPubMask returns a bit mask of publications that should
     * be synchronized.
     */
    public int getPubMask()
    {
        return _syncMask;
    }

    /**
     * getSyncPub returns the next publication after the given one that
     *             should be synchronized, starting from the first one
     *             when null.
     */
    public SyncPublication getSyncPub(SyncPublication pub)
    {
        // Same walk as getCheckPub, over the sync mask.
        int i = pub != null ? pub.phys_id + 1 : 0;
        int n = _pubs.length;
        for (; i < n; ++i) {
            if ((_syncMask & (1 << i)) != 0) {
                return _pubs[i];
            }
        }
        return null;
    }

    /**
     * getTableCount returns the number of tables in the schema.
     */
    public final int getTableCount()
    {
        return _tables.size();
    }

    /**
     * getTable returns the table definition at the given index.
     */
    public final SyncTable getTable(int index)
    {
        // Returns null for an out-of-range index.
        if (index < 0 || index >= _tables.size()) {
            return null;
        }
        return (SyncTable)_tables.elementAt(index);
    }

    /**
     * isConfirmPubsCorrected tells whether the confirm publications
     * array has been filtered to only contain the publications that
     * have been fully synchronized, or not.
     */
    public boolean isConfirmPubsCorrected()
    {
        return _confirmCorrected;
    }

    /**
     * setConfirmPubsCorrected sets a flag to return true for
     * "isConfirmPubsCorrected".
     */
    public void setConfirmPubsCorrected()
    {
        // The flag only goes from false to true; nothing here clears it.
        _confirmCorrected = true;
    }

    /**
     * setEndCookie sets the client end cookie for the sync message.
     */
    public void setEndCookie(int cookie)
    {
        _endCookie = cookie;
    }

    /**
     * setPublications sets the publications that should be synchronized,
     * as well as any publications that should be checked.
     */
    public void setPublications(SyncPublication[] pubs, int confirmMask,
            int confirmCount, int checkMask, int checkCount, int syncMask,
            int syncCount, boolean checkStartCookies)
    {
        // The array is kept, not copied. The counts are stored as given, not derived from the
        // masks, so the caller must keep them consistent with the bits set.
        _pubs = pubs;
        _confirmMask = confirmMask;
        _confirmCount = confirmCount;
        _checkMask = checkMask;
        _checkCount = checkCount;
        _syncMask = syncMask;
        _syncCount = syncCount;
        _checkStartCookies = checkStartCookies;
    }

	/**
     * toPrettyPrinter
     */
    public final Debug.PrettyPrinter toPrettyPrinter(Debug.PrettyPrinter pp)
    {
        if (pp == null) {
            pp = new Debug.PrettyPrinter();
        }
        pp.print("schema(");
        pp.print(_name);
        pp.println("){");
        pp.increment();
        int count = getTableCount();
        for (int i = 0; i < count; ++i) {
            getTable(i).toPrettyPrinter(pp);
            pp.newline();
        }
        pp.decrement();
        pp.print('}');
		return pp;
    }

    /**
     * Convenience function that prints the schema and returns
     * the result as a string.
     */
    public final String toString()
    {
        Debug.PrettyPrinter pp = toPrettyPrinter(null);
        return pp.toString();
    }
}
