/*
 * Base for the modifiers attached to a column definition: each carries a kind code and an offset,
 * and the subclasses override execute to apply it to a column and its table. The base execute does
 * nothing and returns false. The three-argument form forwards with the flag set to false, and
 * executeSchemaSql is a separate step that does nothing here.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//==================================================
class ColumnModifier
{
    /**
     * ColumnDefinition.onlyChangesDefault treats the range from NULLABLE to PRIMARY_KEY as more
     * than a default change.
     */
    static final byte NULLABLE                      = 100;
    static final byte NOT_NULLABLE                  = 101;
    static final byte UNIQUE                        = 102;
    static final byte PRIMARY_KEY                   = 103;
    static final byte SET_PARTITION_SIZE            = 104;
    static final byte NOTHING                       = 105;
    static final byte DEFAULT_CONSTANT              = 106;

    byte _modifier;
    /**
     * Passed with the column name into the -131 errors raised by ColumnDefinition.
     */
    int _offset;
//-----------------------------------------------------
    public ColumnModifier(byte modifier, int offset)
    {
        _modifier = modifier;
 	_offset = offset;
    }
//-----------------------------------------------------
    public boolean execute(JrConnection dbConn,
                           JrColumn for_column,
                           JrTable to_table
        ) throws ULjException
    {
        return execute(dbConn, for_column, to_table, false);
    }
 //-----------------------------------------------------   
    public boolean execute(JrConnection dbConn,
                           JrColumn for_column,
                           JrTable to_table,
                           boolean executionOn_rollback
        ) throws ULjException
    {
	return false;
    }
//-----------------------------------------------------
    void executeSchemaSql(JrConnection dbConn,
                                        JrColumn for_column, JrTable to_table)
        throws ULjException
    {
    }
//-----------------------------------------------------
//-----------------------------------------------------    
    /*package*/ byte getModifier()
    { return _modifier; }
//-----------------------------------------------------    
    /*package*/ int getOffset()
    { return _offset; }
//-----------------------------------------------------    
    public boolean isPrimaryKey()
    {
        return (_modifier == PRIMARY_KEY);
    }
//-----------------------------------------------------
    public boolean isUniqueIndex()
    {
	return (_modifier == UNIQUE);
    }
}
