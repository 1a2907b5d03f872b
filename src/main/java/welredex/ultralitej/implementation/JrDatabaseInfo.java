/*
 * Plain holder of database statistics kept in package-private fields; the format number is fixed
 * and the release string comes from VersionNumber.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.DatabaseInfo;

class JrDatabaseInfo implements DatabaseInfo
{
	int _commit_count;
    int _log_size;
    int _page_count;
    int _page_size;
    int _page_reads;
    int _page_writes;
    int _count_rows_to_upload;
    
	public int getCommitCount() { return _commit_count;	}
    public int getDbFormat() { return 20081225; }
    /**
     * Size is derived as page count times page size, e.g. 100 pages of 4096 bytes give 409600.
     */
    public int getDbSize() { return _page_count*_page_size; }
    public int getLogSize() { return _log_size; }
    public int getNumberRowsToUpload() { return _count_rows_to_upload; }
    public int getPageReads() { return _page_reads; }
    public int getPageSize() { return _page_size; }
    public int getPageWrites() { return _page_writes; }
    public String getRelease() { return VersionNumber.getVersionNumber(); }
}
