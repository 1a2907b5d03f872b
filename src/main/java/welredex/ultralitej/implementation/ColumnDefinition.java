/*
 * Holds one column of a table definition (its name, domain, modifier list and offset), checks its
 * modifiers, and then applies them to a table. checkSemantics rejects conflicting or unsuitable
 * modifiers with error -131, carrying the column name and the modifier's offset. execute adds the
 * column to the table and runs each modifier against the new column, which getNewColumn then
 * returns. The other methods report whether the modifiers declare a primary key or unique index,
 * or only change defaults.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//==================================================
class ColumnDefinition
    implements CreateElement
{
    private JrArray _modifiers;
    private JrDomain _domain;
    private String _columnName;
    private int _offset;   
    private JrColumn _new_column;
//-----------------------------------------------------
    public ColumnDefinition( final String name, final JrDomain dom,
					JrArray mods, int offset )
    {
        _domain = dom;
        _columnName = name;

        // _modifiers is never null after construction; a null list becomes an empty one.
        if(mods != null)
            _modifiers = mods;
        else
            _modifiers = new JrArray( 0);

        _offset = offset;
    }
    //-----------------------------------------------------
    public void checkSemantics()
        throws ULjException
    {
        // A second nullability modifier of either kind fails with -131, so NULLABLE followed by
        // NOT_NULLABLE is rejected just like two NULLABLE modifiers.
        boolean got_nullability = false; // Nullability already specified

        for(int col_mod_index = 0; col_mod_index < _modifiers.count(); col_mod_index++)
        {
            ColumnModifier mod = (ColumnModifier)_modifiers.elementAt(col_mod_index);
            byte type = mod.getModifier();
            
            if (type == ColumnModifier.NOT_NULLABLE ||
                type == ColumnModifier.NULLABLE)
            {
                if (got_nullability)
                    JrException.throwException(-131,
                                                _columnName,
                                                mod.getOffset());
                
                got_nullability = true;
            }
            // Modifier codes 1 and 2 pass only when the domain type is one of those listed in
            // isValidAutoincrementType.
            if(type == 1 || type == 2)
                isValidAutoincrementType( mod.getOffset() );
            
            // Validate that the domain can hold a UUID
            if(type == 6)
            {
                // Passes for type 11 or 29 of size 16, or type 9 of size 36. Type 9 of size 36
                // makes the second half false, while type 11 of size 8 makes both halves true and
                // throws.
                if( ((_domain.getType() != 11 &&
                      _domain.getType() != 29) ||
                     _domain.getSize() != 16) &&
                    (_domain.getType() != 9 ||
                     _domain.getSize() != 36))
                {
                    JrException.throwException(-131,
                                                _columnName,
                                                mod.getOffset());
                }
            }
        }
    }
    //-----------------------------------------------------
    public void execute(JrConnection dbConn, final JrTable into_table)
        throws ULjException
    {
        short column_size = getDomain().getSize();
        // A char column declared with size 0 is created with size 1.
        if(getDomain().getType() == 9 && column_size == 0)
        {	// Set default character type to be size-1 not size 0.
            column_size = 1;
        }
        // Nullability starts at the domain type's default, which a NULLABLE or NOT_NULLABLE
        // modifier applied below can override.
        _new_column = into_table.addColumn(
            getName(),
            getDomain().getType(),
            column_size,
            getDomain().getScale(),
            JrDomain.getDefaultDomainNullability(
                getDomain().getType()));
        
        // Modifiers run from the last in the list to the first, each against the column just
        // added.
        for(int col_mod_index = _modifiers.count(); col_mod_index > 0;)
        {
            ColumnModifier mod = (ColumnModifier)_modifiers.elementAt(--col_mod_index);
            mod.execute(dbConn, _new_column, into_table);
        }
    }
   //-----------------------------------------------------  
    /*package*/ JrColumn getNewColumn()
    {
        // Null until execute has run.
        return _new_column;
    }
 //-----------------------------------------------------
    private void isValidAutoincrementType( final int offset )
        throws ULjException
    {
        switch(_domain.getType())
        {
	case 1:
	case 2:
	case 3:
	case 19:
	case 20:
	case 21:
	case 22:
	case 23:
            break;
        default:
            // Any domain type outside the listed codes fails with -131 at the given modifier
            // offset.
            JrException.throwException(-131,
                                        _columnName,
                                        offset);
        }
    }
   //-----------------------------------------------------
    public boolean isPrimaryKey()
    {
        if (_modifiers == null)
            return false;
                
        for(int col_mod_index = 0; col_mod_index < _modifiers.count(); col_mod_index++)
        {
            if(((ColumnModifier)_modifiers.elementAt(col_mod_index)).isPrimaryKey())
                return true;
        }

        return false;
    }
//-----------------------------------------------------
    public boolean isUniqueIndex()
    {
	if (_modifiers == null)
            return false;
	
	for(int col_mod_index = 0; col_mod_index < _modifiers.count(); col_mod_index++)
	{
            if(((ColumnModifier)_modifiers.elementAt(col_mod_index)).isUniqueIndex())
                return true;
	}

        return false;
    }
 //-----------------------------------------------------   
    public JrDomain getDomain()
    {
        return _domain;
    }
 //-----------------------------------------------------   
    public JrArray getModifiers()
    {
        return _modifiers;
    }
  //-----------------------------------------------------  
    public String getName()
    {
        return _columnName;
    }
    //-----------------------------------------------------
    public byte getType()
    {
        return 0;
    }
    //-----------------------------------------------------
    public boolean onlyChangesDefault()
    {
        for(int col_mod_index = 0; col_mod_index < _modifiers.count(); col_mod_index++)
        {
            ColumnModifier mod;
     
            mod = (ColumnModifier)_modifiers.elementAt( col_mod_index );
            // Codes NULLABLE through PRIMARY_KEY (100 to 103) change nullability or add an index.
            // Any other code, such as DEFAULT_CONSTANT, counts as default-only, so a list holding
            // only a default constant, or an empty list, yields true.
            if (mod._modifier >= ColumnModifier.NULLABLE &&
                mod._modifier <= ColumnModifier.PRIMARY_KEY)
                return false;
        }
        return true;
    }
  //-----------------------------------------------------   
    public void setDomain( final JrDomain dom )
    { _domain = dom; }
}
