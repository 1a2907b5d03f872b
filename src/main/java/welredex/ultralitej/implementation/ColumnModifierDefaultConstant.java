/*
 * Column modifier that sets a constant as the column's default value.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//==================================================
/*package*/ final class ColumnModifierDefaultConstant
    extends ColumnModifier
{
    JrValue _default;
//-----------------------------------------------------
    public ColumnModifierDefaultConstant(
        ExprConstant default_value, int offset)
    {
        super(DEFAULT_CONSTANT, offset);
        // The constant's value is taken once here and passed to setDefaultValue on each execute,
        // which returns false.
        _default = default_value.getValue();
    }
 //-----------------------------------------------------   
    public boolean execute(JrConnection dbConn,
                           JrColumn for_column,
                           JrTable to_table,
                           boolean ignore_this ) throws ULjException
    {
        for_column.setDefaultValue(_default);
        return false;
    }
}
