/*
 * Applies a kind code that needs no extra data: nullability, a unique or primary-key index on the
 * column, nothing, or, for any other code, a default action on the column.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//==================================================
/*package*/ final class ColumnModifierSimple extends ColumnModifier
{
    public ColumnModifierSimple(byte modifier, int offset)
    {
        super(modifier, offset);
    }
    //-----------------------------------------------------
    public boolean execute(JrConnection dbConn,
                           JrColumn for_column,
                           JrTable to_table,
                           boolean no_idea_what_this_is_for ) throws ULjException
    {
        to_table.getTableId();
        // Stays true only for the nullability and index cases; NOTHING and default actions return
        // false.
        boolean rc = true;
        String column_name = for_column.getName();
        
        switch(_modifier)
        {
        case NOT_NULLABLE:
            for_column.setNullable(false);
            break;

        case NULLABLE:
            for_column.setNullable(true);
            break;

        case NOTHING:
            rc = false;
            break;

        case UNIQUE:
        {
            // A unique index is named after the column, and a primary-key index is always named
            // "prime_key" and flagged as primary; each holds only this column.
            JrIndex newIndex = to_table.createNewIndex(
                column_name, true, true, true);
            newIndex.addColumn(column_name, (byte) 0);
        }
        break;

        case PRIMARY_KEY:
        {
            JrIndex newIndex = to_table.createNewIndex("prime_key", true, true, true);
            newIndex.setPrimaryIndex();
            newIndex.addColumn(column_name, (byte) 0);
        }
        break;
                
        default:
            for_column.setDefaultAction(_modifier);
            rc = false;
        }

        return rc;
    }
    //-----------------------------------------------------
    void executeSchemaSql(JrConnection dbConn,
                          JrColumn for_column, JrTable to_table)
        throws ULjException
    {
        JrIndex index;

        // Writes the table's last index, so it must run after execute has created this column's
        // unique index and before any other index is added.
        if(_modifier == UNIQUE)
        {
            index = (JrIndex)to_table.getIndexes().last();
            index.writeNewIndex(dbConn, to_table.getTableId(), index.getId());
        }
    }
}
