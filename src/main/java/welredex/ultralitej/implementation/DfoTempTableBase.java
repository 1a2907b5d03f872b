/*
 * Materialises a query's rows into a temporary table and serves them through an internal
 * DfoTableScan over that table's sort index. createTable asks a subclass for the ordering and data
 * expressions, builds the schema with key columns for the ordering part, and rewrites the query's
 * expressions to read temp-table columns. At run time prepare opens the scan and clears the built
 * flag, the first fetch drains the child into the table through the subclass's insert, and
 * complete empties it so a restart refills it. _flags chooses which query parts are relocated and
 * tracks whether the table is built.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

abstract class DfoTempTableBase extends DfoSingleChild
{
    /**
     * Bit set of the TMP_FLAG_ values; createTable overwrites it with relocation bits before
     * asking the subclass for the order list.
     */
    byte _flags;
    /**
     * Reads the temp table; createSchema gives it the sort index, and every relocated reference
     * points at it.
     */
    protected DfoTableScan _scan;
    /**
     * Expressions whose values fill the temp-table columns, entry i becoming column i.
     */
    protected ExprList _exprs;
    /**
     * Null until createSchema runs and again after releaseTempTable.
     */
    protected JrTable _temp_table;
    private boolean _temp_table_built;
    
    /**
     * Makes createSchema honour descending order of sort expressions in the key index.
     */
    static byte TMP_FLAG_ORDER = (byte)0x80;
    /**
     * Makes relocation rewrite the expression inside a GROUP BY node instead of replacing the
     * node.
     */
    static byte TMP_FLAG_PRESERVE_GRPBY = (byte)0x40;
    /**
     * The RELOC bits choose which query parts createTable rewrites to reference temp-table
     * columns.
     */
    static byte TMP_FLAG_RELOC_SELECT = (byte)0x20;
    static byte TMP_FLAG_RELOC_ORDER_BY = (byte)0x10;
    static byte TMP_FLAG_RELOC_GROUP_BY = (byte)0x08;
    static byte TMP_FLAG_RELOC_HAVING = (byte)0x04;
    static byte TMP_FLAG_RELOC_AGG_FUNS = (byte)0x02;
    /**
     * Set once the child has been drained into the table; prepare and complete clear it.
     */
    static byte TMP_FLAG_TEMP_TABLE_BUILT = (byte)0x01;
    
    
    
    
    DfoTempTableBase(DfoSubQuery query, Dfo child)
    {
        super(child);
        _scan = new DfoTableScan();
        _scan.setErrorOffset(query.getErrorOffset());
        _scan.setLookupLink(query);
    }
    
    
    
    
    /**
     * Splices this node between the query and its former child.
     */
    DfoTempTableBase(DfoSubQuery query)
    {
        this(query, query.getChild());
        query.setChild(this);
        _flags |= TMP_FLAG_ORDER;
    }
    
    
    
    
    /**
     * Expands SELECT * to one reference per temp-table column, in _exprs order, each with the
     * domain of the expression that fills that column.
     */
    ExprList buildSelectAll(short errorOffset,
                            ExprList last,
                            DfoSubQuery query)
            throws ULjException
    {
        ExprList list = _exprs;
        int i = 0;
        
        while ( list != null )
        {
            ExprColumnRef ref = new ExprColumnRef(_scan,
                                                  i,
                                                  list.getDomain(),
                                                  list.getErrorOffset());
            
            ExprList newList = new ExprList(ref);
            
            if ( last == null )
            {
                query.setSelectList(newList);
            }
            else
            {
                last.setRight(newList);
            }
            
            last = newList;
            list = list.getRightList();
            i++;
        }
        
        return last;
    }
    
    
    
    
    final ExprColumnRef createColumnRef(int column, Expr expr)
    {
        return new ExprColumnRef(_scan,
                                 column,
                                 expr.getDomain(),
                                 expr.getErrorOffset());
    }
    
    
    
    
    /**
     * Builds a temp table with one column col_n per _exprs entry, typed from that entry's domain,
     * and one index named sort-index keyed on the columns from firstKeyColumn on, in list order.
     * For example, 5 entries with firstKeyColumn 3 give columns col_0..col_4 keyed on (col_3,
     * col_4). The table is registered with the database and the preparer, and the scan is pointed
     * at the index.
     */
    private void createSchema(PreparerQuery preparer, 
                              DfoSubQuery query, 
                              int firstKeyColumn)
            throws ULjException
    {
        JrDatabase database = preparer.getDatabase();
        DbPersistence pers = database.getPersistence();
        
        JrTable table = pers.createTempTable(database);
        JrIndex index = pers.createIndex("sort-index", 
                                         table,
                                         database.getConfiguration(),
                                         true);
        
        index.setTemporaryIndex();
        table.addIndex(index);
        ExprList list = _exprs;
        StringBuffer tmp = new StringBuffer("col_");
        int colnum = 0;
        
        while (list != null)
        {
            // Cuts back to the four-character prefix col_ before appending the column number.
            tmp.setLength(4);
            tmp.append(colnum);
            String colname = tmp.toString();
            JrDomain domain = list.getDomain();
            short type = domain.getType();
            short size = domain.getSize();
            
            // these column types need a size of at least 1
            if ((type == 9) || (type == 11))
            {
                if (size == 0)
                    size = 1;
            }
            
            table.addColumn(pers.createColumn(colname, 
                                              type, 
                                              size, 
                                              (short)domain.getScale(), 
                                              true));
            
            // A key column is descending only when TMP_FLAG_ORDER is set and the expression is not
            // ascending.
            if (colnum >= firstKeyColumn)
            {
                // 1 = descending, 0 = ascending
                index.addColumn(colname, 
                                ((_flags & TMP_FLAG_ORDER) != 0) 
                                        && !list.isAscending() 
                                        ? (byte)1 
                                        : (byte)0);
            }
            
            colnum++;
            list = list.getRightList();
        }
        
        table.computePrefixBits();
        database.addTempTable(table);
        _temp_table = table;
        _scan.setIndex(index);
        preparer.registerTempTable(table);
    }
    
    
    
    
    /**
     * getOrderList runs after _flags is reset and before getDataList, so a subclass can add flags
     * there. The _exprs length is counted after the data expressions are appended and before the
     * sort expressions, and that count is where key columns begin in createSchema. The query's own
     * expressions are rewritten only after the schema exists.
     */
    final void createTable(PreparerQuery preparer, DfoSubQuery query)
            throws ULjException
    {
        _flags = (byte)(DfoTempTableBase.TMP_FLAG_RELOC_SELECT
                        | DfoTempTableBase.TMP_FLAG_RELOC_ORDER_BY
                        | DfoTempTableBase.TMP_FLAG_RELOC_GROUP_BY
                        | DfoTempTableBase.TMP_FLAG_RELOC_HAVING);
        
        ExprList lastSort = getOrderList(preparer, query);
        ExprList lastData = getDataList(query);
        
        _exprs = ExprList.append(_exprs, lastData);
        
        int len = (_exprs == null) ? 0 : _exprs.countList();
        
        _exprs = ExprList.append(_exprs, lastSort);
        createSchema(preparer, query, len);
        
        if (this instanceof DfoTempTableUnionDistinct)
        {
            // When building a UNION DISTINCT temp table we must ONLY relocate
            // the order by expressions.  Because we are making a union the 
            // select list of the sub queries are no longer valid for this 
            // query.  This is in stark contrast to a temp table for a 
            // COMBINED query - in this case we must send all the expressions
            // down.
            relocate(query.getOrderBy());
        }
        else
        {
            if (0 != (_flags & TMP_FLAG_RELOC_SELECT))
            {
                relocate(query.getSelect());
            }
            
            if (0 != (_flags & TMP_FLAG_RELOC_ORDER_BY))
            {
                relocate(query.getOrderBy());
            }
            
            if (0 != (_flags & TMP_FLAG_RELOC_GROUP_BY))
            {
                relocate(query.getGroupBy());
            }
            
            // createTable does not set this bit itself, so aggregate functions move only if
            // getOrderList or getDataList added it.
            if (0 != (_flags & TMP_FLAG_RELOC_AGG_FUNS))
            {
                relocate(query.getAggFuns());
            }
        
            if (0 != (_flags & TMP_FLAG_RELOC_HAVING))
            {
                query.setHaving(relocateExpr(query.getHaving()));
            }
        }
    }
    
    
    
    
    /**
     * Builds a parallel list whose k-th entry references temp-table column k, with the domain of
     * list's k-th expression; an empty list gives null.
     */
    protected final ExprList createReferencingList(ExprList list)
            throws ULjException
    {
        ExprList head = null;
        ExprList crt = null;
        int offset = 0;
        
        while (list != null)
        {
            ExprColumnRef ref = createColumnRef(offset++,
                                                list.getLeft());
            
            ExprList newList = new ExprList(ref);
            
            if (head == null)
            {
                head = newList;
            }
            else
            {
                crt.setRight(newList);
            }
            
            crt = newList;
            list = list.getRightList();
        }
        
        return head;
    }
    
    
    
    
    /**
     * The rows hold what the query reads from outside it, such as an outer column in a relocated
     * HAVING or select list; its subquery cache is keyed on these.
     */
    void findOuterReferences(JrArray list, DfoSubQuery query) throws ULjException
    {
        Expr.findOuterReferences(_exprs, list, query);
    }
    
    
    
    
    final void generate(Preparer preparer) throws ULjException
    {
        Preparer.generateDfoTree(_scan, preparer);
        Preparer.generateExprTree(_exprs, preparer);
        _scan.generate(preparer);
    }
    
    
    
    
    final DfoTableScan getUnderlyingScanDfo() {return _scan;}
    
    
    
    
    void optimizeToIndexDfos(PreparerQuery query)
    {
        query.optimizeToIndexDfoBoundDfo(this);
    }
    
    
    
    
    /**
     * Clearing _temp_table makes a repeated call do nothing.
     */
    final void releaseTempTable(JrDatabase database) throws ULjException
    {
        if (_temp_table != null)
        {
            database.releaseTempTable(_temp_table);
            _temp_table = null;
        }
    }
    
    
    
    
    final void relocate(ExprList list)
    {
        while ( list != null )
        {
            list.setLeft(relocateExpr(list.getLeft()));
            list = list.getRightList();
        }
    }
    
    
    
    
    /**
     * Rewrites a nested subquery: first its select list, then every Dfo below it bottom-up, each
     * relocating its own expressions through relocateForTempTable.
     */
    private void relocate(DfoSubQuery query)
    {
        relocate(query.getSelect());
        DfoIterBottomUp iter = new DfoIterBottomUp(query);
        
        for (;;)
        {
            Dfo next = iter.next();
            if ( next == null )
                break;
            next.relocateForTempTable(this);
        }
    }
    
    
    
    
    /**
     * A temp table found inside a relocated subquery has its column expressions rewritten against
     * the outer temp table.
     */
    void relocateForTempTable(DfoTempTableBase tempTable)
    {
        tempTable.relocate(_exprs);
    }
    
    
    
    
    /**
     * Walks expr bottom-up and replaces each node that matches an _exprs entry with a reference to
     * that entry's column: a match on entry i becomes column i of the scan. The root itself may be
     * replaced, which is why the result comes from iter.getRoot(); a null expr is returned
     * unchanged.
     */
    final Expr relocateExpr(Expr expr)
    {
        if ( expr != null)
        {
            ExprIterBottomUp iter = new ExprIterBottomUp(expr);
            
            for ( ;; )
            {
                Expr next = iter.next();
                if ( next == null )
                    break;
                
                int i = 0;
                Expr refExpr = next;
                
                // Follows reference chains through GROUP BY wrappers to the underlying expression
                // before matching it against temp-table columns. Subqueries are relocated
                // recursively; a scalar subquery only when no temp-table column holds it.
                for ( ;; )
                {   
                    refExpr = refExpr.getReferencedExpression();
                    
                    if ( refExpr instanceof ExprGroupBy )
                    {
                        refExpr = ((ExprGroupBy)refExpr).getExpression();
                        continue;
                    }
                    else if (refExpr instanceof ExprSubQuery)
                    {
                        relocate(((ExprSubQuery)refExpr).getSubquery());
                        if (refExpr instanceof ExprSubQueryAny)
                            relocateExpr(((ExprSubQueryAny)refExpr).getComparison());
                        break;
                    }
                    else if (refExpr instanceof ExprIf)
                    {
                        ExprIf exprIf = (ExprIf)refExpr;
                        // The branches of an IF are rewritten first; the whole IF can still match
                        // a column below.
                        exprIf.setTrueExpr(relocateExpr(exprIf.getTrueExpr()));
                        exprIf.setFalseExpr(
                                relocateExpr(exprIf.getFalseExpr()));
                    }
                    
                    ExprList list;
                    for ( list = _exprs;
                          list != null;
                          list = list.getRightList(), i++ )
                    {
                        Expr m = list.getMatchable();
                        if ( m.matches(refExpr) )
                        {
                            ExprColumnRef ref = new ExprColumnRef(_scan,
                                                                  i,
                                                                  m.getDomain(),
                                                                  m.getErrorOffset());
                            // With PRESERVE_GRPBY the GROUP BY node stays in the tree and only its
                            // inner expression becomes the column reference.
                            if ( next instanceof ExprGroupBy && 
                                ((_flags & TMP_FLAG_PRESERVE_GRPBY) != 0))
                            {
                                ((ExprGroupBy)next).setExpression(ref);
                            }
                            else
                            {
                                iter.replace(ref);
                            }
                            break;
                        }
                    }
                    if ( list == null && refExpr instanceof ExprAtomicSelect )
                    {
                        relocate(((ExprSubQueryRef)refExpr).getSubQuery());
                    }
                    break;
                }
            }
            
            expr = iter.getRoot();
        }
        
        return expr;
    }
    
    
    
    
    void removeSubQueryReferences(Preparer preparer) throws ULjException
    {
        Expr.removeSubQueryReferencesFromList(preparer, _exprs); 
    }
    
    
    
    
    /**
     * Called once the table has been filled and before the first scan fetch; it does nothing here.
     */
    void tempTableBuilt(PrepStmtBase statement, byte direction)
            throws ULjException
    {
        
    }
    
    
    
    
    /**
     * The expressions are not visited when visiting the scan returns true.
     */
    boolean traverseAll(TraverseAll traverser) throws ULjException
    {
        return traverser.visitAll(_scan) || traverser.visitAll(_exprs);
    }
    
    
    
    
    abstract ExprList getDataList(DfoSubQuery query) throws ULjException;
    
    
    
    
    abstract ExprList getOrderList(PreparerQuery preparer, DfoSubQuery query)
            throws ULjException;
    
    
    
    
    /**
     * Called with a new temp-table row for each row the child fetches.
     */
    abstract void insert(PrepStmtBase statement, JrRow row) throws ULjException;
    
    
    
    
    final void createPlan(StringBuffer buffer)
    {
        createPlan(buffer, "temp-table");
    }
    
    
    
    
    /**
     * Empties the temp table and clears the built flag so the next fetch refills it; the table
     * stays registered until releaseTempTable.
     */
    byte complete(PrepStmtBase statement) throws ULjException
    {
        if (_temp_table != null)
        {
            _temp_table.truncateTableNotCommitted(statement.getConnection());  
            _flags &= (~TMP_FLAG_TEMP_TABLE_BUILT);
        }
        
        _state = _scan.complete(statement);
        
        return _state;
    }
    
    
    
    
    byte fetch(PrepStmtBase statement, byte direction) throws ULjException
    {
        // fill the temp table from the child on the first fetch
        if ( 0 == (_flags & TMP_FLAG_TEMP_TABLE_BUILT))
        {
            // The child is always read forward, whatever direction was requested.
            _state = _child.prepare(statement, (byte)1);
            // State -1 means the child is ready; each fetch returning 0 has produced a row, which
            // is handed to insert with a new temp-table row.
            if (_state == -1)
            {
                for (;;)
                {
                    _state = _child.fetch(statement, (byte)1);
                    if (_state != 0)
                    {
                        break;
                    }
                    insert(statement, _temp_table.createRow());
                }
            }
            // The child must end in state 1; any other state returns -3 without marking the table
            // built.
            if (_state != 1)
            {
                _state = -3;
                return _state;
            }
            // The child is completed and the built flag set only after draining, so the hook and
            // the first scan fetch see a full table.
            _child.complete(statement);
            _flags |= TMP_FLAG_TEMP_TABLE_BUILT;
            tempTableBuilt(statement, direction);
        }
        
        _state = _scan.fetch(statement, direction);
        
        return _state;
    }
    
    
    
    
    void makeRowNull(PrepStmtBase statement)
            throws ULjException
    {
        _scan.makeRowNull(statement);
    }
    
    
    
    
    /**
     * Reopens the scan and clears the built flag so the next fetch refills the table from the
     * child.
     */
    byte prepare(PrepStmtBase statement, byte mode) throws ULjException
    {
        _state = _scan.prepare(statement, mode);
        _flags &= (~TMP_FLAG_TEMP_TABLE_BUILT);
        
        return _state;
    }
    
    
    
    
    byte restart(PrepStmtBase statement, byte mode) throws ULjException
    {
        // complete truncates the temp table, so the next fetch rebuilds it from the child; the
        // scan is prepared forward and restarted in the direction, as at execute.
        complete(statement);
        prepare(statement, (byte) 1);
        _state = _scan.restart(statement, mode);
        
        return _state;
    }
}
