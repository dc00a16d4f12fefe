package pl.norvevia.Common;

/**
 * SyncedRowCount is expected to stay at most RowCount.
 */
public class SyncResult
{
    /**
     * Number of rows
     */
    public int RowCount = 0;

    /**
     * Number of synced rows
     */
    public int SyncedRowCount = 0;
}
