/*
 * Checks that a column named for an index exists and is not a BLOB or CLOB column. The check runs
 * against an existing table's columns or against the element list of a table still being defined;
 * either way, a missing name raises -143 and a large-object column raises -650.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class IndexColumn {
    String _column_name;
    byte _ascending;

    public IndexColumn( final ExprName en, final byte direction ) {
        _column_name = en.getName();
        _ascending = direction;
    }

    String getColumnName() {
        return _column_name;
    }

    byte getAscending() {
        return _ascending;
    }

    /**
     * Looks the name up on an existing table, so the column must be found before its domain is
     * read.
     */
    void checkSemantics(final JrTable table) throws ULjException  {
        JrColumn col = table.findColumn( _column_name );
        if( col == null ) {
                JrException.throwException(-143, _column_name );
        }

        if( col.getDomain().isBLOB() || col.getDomain().isCLOB() ) {
                JrException.throwException(-650, _column_name);
        }
    }

    void checkSemantics( final JrArray table_elements) throws ULjException  {
        boolean found = false;

        // Search the entire table definition to find the column which
        // has the same name as this one.
        for( int j=0; j<table_elements.count(); j++ ) {
            // Only elements whose type is 0 are treated as column definitions; the scan runs to
            // the end, so a name matching more than one column definition is checked against each
            // of them.
            if( ((CreateElement)table_elements.elementAt(j)).getType() == 0) {
                ColumnDefinition cd = (ColumnDefinition)table_elements.elementAt(j);
                if( JrDatabase.equalsName( _column_name, cd.getName() ) ) {
                    found = true;
                    // Ensure it is not a CLOB or BLOB.
                    if( cd.getDomain().isBLOB() || cd.getDomain().isCLOB() ) {
                        JrException.throwException(-650, _column_name);
                    }
                }
            }
        }

        // Error -143 is raised only after every element has been scanned without a name match.
        if( !found ) {
                JrException.throwException(-143, _column_name );
        }
    }

}
