/*
 * Walks statement parts through TraverseAll and raises the table-in-use error when a visited Dfo
 * or Expr reports through referencesTable(this) that it uses the held table.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class ValidatorForTableRefs extends TraverseAll {

    private PrepStmtBase _curr;

    private JrTable _table; // used to ensure that a table isn't currently in use

    ValidatorForTableRefs(PrepStmtBase stmt, JrTable table) {
        super();
        _curr = stmt;
        _table = table;
    }

    /**
     * referencesTable receives this validator, so these getters expose the statement and the
     * table.
     */
    PrepStmtBase getCurrentPreparedStatement() { return _curr; }
    JrTable getTable() { return _table; }

    static void throwTableInUse() throws ULjException {
        JrException.throwException(-214);
    }

    @Override
    boolean visit(Dfo osel) throws ULjException {
        if (osel.referencesTable(this)) {
            throwTableInUse();
        }
        return false;
    }

    @Override
    boolean visit(Expr expr) throws ULjException {
        if (expr.referencesTable(this)) {
            throwTableInUse();
        }
        return false;
    }

}
