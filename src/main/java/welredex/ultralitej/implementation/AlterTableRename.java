/*
 * Handles the ALTER TABLE renames of the table, an index constraint, a column or a foreign key.
 * The constructor stores the type and the new name, plus the source name for every type except the
 * table rename. execute checks for clashes and builds one UPDATE against the matching system
 * table. It runs and commits that statement, then makes the same rename on the in-memory objects.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//=====================================================================
final class AlterTableRename extends AlterTableBase
{
    /**
     * Type codes given by the parser to the constructor. execute branches on them and can turn
     * RENAME_CONSTRAINT into RENAME_FOREIGN_KEY.
     */
    static final byte  TYPE_RENAME_TABLE       = 0;
    static final byte  TYPE_RENAME_CONSTRAINT  = 1;
    static final byte  TYPE_RENAME_COLUMN      = 2;
    static final byte  TYPE_RENAME_FOREIGN_KEY = 3;

    /**
     * Not final, because execute may rewrite it before the in-memory switch.
     */
    private byte    _type;
    private String  _from_name;
    private String  _to_name;

    //----------------------------------------------------------------------
    public
    AlterTableRename( JrConnection conn, Lexer lexer,
                      ParseResult from_name, // tname, cname, colname
                      ParseResult tname_or_colname,
                      byte type )
    {
        super( conn, lexer );

        _type = type;
        // The table-rename form leaves from_name null, so only the other types read a from-name.
        if( _type != TYPE_RENAME_TABLE )
            _from_name = lexer.getString( from_name );

        _to_name = lexer.getString( tname_or_colname );
    }

    //----------------------------------------------------------------------
    public
    AlterTableRename( JrConnection conn, Lexer lexer,
                      ParseResult tname )
    {
        // For a table rename the source is the table's own name, which comes later through
        // setTableName, so no from-name is parsed.
        this( conn, lexer, null, tname, TYPE_RENAME_TABLE );
    }

    //-------------------------------------------------------------------
    boolean
    execute()
        throws ULjException
    {
        String  sql_statement = null;
        JrDatabase  database = _conn.getDatabase();
        JrTable     table    = database.findTableRequired( _table_name );
        JrIndex     index    = null;
        JrForeignKey fk      = null;

		if( _type == TYPE_RENAME_TABLE )
        {
            
            // Another table already under the new name raises -110 with the new and current names.
            JrTable alternate = database.findTable( _to_name );
            if( alternate != null )
                JrException.throwException( -110,
                                            _to_name, _table_name );

            sql_statement =
                "UPDATE systable SET table_name='" + _to_name +
                "' WHERE table_name='" + _table_name + "'";
        }
		else if( _type == TYPE_RENAME_CONSTRAINT || _type == TYPE_RENAME_FOREIGN_KEY )
        {
            // A constraint name is tried as an index first. A foreign-key rename skips the index
            // lookup and goes straight to the foreign keys.
            index = _type == TYPE_RENAME_CONSTRAINT ? table.findIndex( _from_name ) : null;
            if( index == null )
            {
                // The type is rewritten so that the switch after the commit renames fk rather than
                // index.
                _type = TYPE_RENAME_FOREIGN_KEY;

                // must then be a foreign key
                fk = table.findForeignKey( _from_name );
                // Raises -937 when the name matches neither an index nor a foreign key of this
                // table.
                if( fk == null )
                    JrException.throwException( -937,
                                                _from_name, _table_name );
				sql_statement =
					"UPDATE sysforeignkey SET name='" + _to_name +
					"' WHERE foreign_key_id=" + fk.getId() +
					" AND table_id=" + table.getTableId();
			}
			else
			{
				// A primary index cannot be renamed; this raises -121 with the index and table
				// names.
				if( index.isPrimaryIndex() )
					JrException.throwException( -121,
												index.getName(), _table_name );
				sql_statement =
					"UPDATE sysindex SET index_name='" + _to_name +
					"' WHERE index_name='" + _from_name +
					"' AND table_id=" + table.getTableId();
			}
        }
        else if( _type == TYPE_RENAME_COLUMN )
        {
            // Called for the lookup alone; the returned column is not kept.
            table.findColumnRequired( _from_name );

            // A column already named with the target name raises -110 with the target and source
            // names.
            JrColumn  new_column = table.findColumn( _to_name );
            if( new_column != null )
                JrException.throwException( -110,
                                            _to_name, _from_name );

            sql_statement =
                "UPDATE syscolumn SET column_name='" + _to_name +
                "' WHERE column_name='" + _from_name +
                "' AND table_id=" + table.getTableId();
        }

        // The statement runs and is committed before any in-memory change, so if executeSql
        // throws, the in-memory schema is left as it was.
        _conn.executeSql( sql_statement );
        _conn.commitInternal();

        // we alter in memory
        switch( _type )
        {
		// fk is set only in the foreign-key branch and index only in the constraint branch, so
		// each case uses the object its own branch found.
		case TYPE_RENAME_FOREIGN_KEY:
			fk.setName( _to_name );
			break;
        case TYPE_RENAME_TABLE:
            table.rename( _to_name );
            break;
        case TYPE_RENAME_CONSTRAINT:
            index.setName( _to_name );
            break;
        case TYPE_RENAME_COLUMN:
            table.renameColumn( _from_name, _to_name );
            break;
        }

		return true;
    }
}
