package welredex.ml.uljprotocol;

/**
 * SyncPublication holds the sync state of one publication slot.
 */
public final class SyncPublication {
    /** The publication id; -1 for an unused slot. */
    public int log_id = -1;
    /** The slot index. */
    public int phys_id;
    /**
     * The following fields are read and written directly; set is only a shortcut that fills them
     * all.
     */
    public String name;
    public long download_timestamp;
    public int last_sync_sent;
    public int last_sync_confirmed;

    /**
     * A new instance starts as an unused slot, with log_id at -1.
     */
    public SyncPublication()
    {
    }

    /**
     * Overwrites every field. Passing -1 as logId marks the slot unused again.
     */
    public void set(int logId, int physId, String pubName, long downloadTimestamp,
        int lastSyncSent, int lastSyncConfirmed)
    {
        log_id = logId;
        phys_id = physId;
        name = pubName;
        download_timestamp = downloadTimestamp;
        last_sync_sent = lastSyncSent;
        last_sync_confirmed = lastSyncConfirmed;
    }
}
