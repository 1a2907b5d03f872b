/*
 * Column modifier whose execute sets the partition size of the whole table rather than the column,
 * and returns false.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//==================================================
/*package*/ final class ColumnModifierSetPartition extends ColumnModifier
{
    int _partition_size;
    public ColumnModifierSetPartition( int partition_size, int offset )
    {
        super( SET_PARTITION_SIZE, offset );
        // Stored unchanged, with no range check here.
        _partition_size = partition_size;
    }
    //-----------------------------------------------------
    public boolean execute(JrConnection dbConn,
                           JrColumn for_column,
                           JrTable to_table,
                           boolean ignore_this ) throws ULjException
    {
        to_table.setPartitionSize( _partition_size );
        return false;
    }
}
