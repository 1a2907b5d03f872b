/*
 * Represents one table in a query's FROM list as a data-flow operator that reads rows through an
 * index. Semantic checking binds the table name to the table's index 0, or puts a DfoDummy in its
 * place for DUMMY. Optimization may then establish another index and record how many leading index
 * columns serve ORDER BY or GROUP BY. Execution runs prepare, fetch, restart and complete against
 * the JrTableUsage held in _table_use. Column references that point at this scan are chained
 * through _references so they can be repointed when the scan is copied.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class DfoTableScan extends Dfo
{
    /**
     * Index that rows are read through; its table is the scanned table. It stays null until a
     * constructor, semanticCheckUp, setIndex or establishIndex sets it, and buildSelectAll,
     * createPlan and lookupColumnName dereference it without a check.
     */
    protected JrIndex _index;
    protected String _correlation_name;
    protected String _table_name;
    /**
     * Holds the Dfo that the preparer's setLookupLink returned when this scan entered semantic
     * checking, or one set directly through setLookupLink.
     */
    protected Dfo _lookup_link;
    /**
     * Runtime cursor: prepare creates it and complete releases and clears it, so fetch, restart
     * and makeRowNull rely on prepare having run.
     */
    protected JrTableUsage _table_use;
    /**
     * Becomes true only through establishIndex, or by copying in the copy constructor; setIndex
     * and semanticCheckUp change the index without setting it.
     */
    protected boolean _index_established;
    protected boolean _never_bound;
    /**
     * Number of leading index positions that equivalentIndexes requires to match; set by
     * setOrderByCount or by establishGroupByIndex in mode 1.
     */
    protected short _no_order_by;
    /**
     * Head of a singly linked chain of column references to this scan, newest first, linked
     * through each reference's next-reference field.
     */
    private ExprColumnRef _references;
    /**
     * Number of leading index columns that carry GROUP BY; zero skips the grouping check in
     * equivalentIndexes.
     */
    private short _no_group_by;
    
    
    
    
    /**
     * Creates a scan with no table name or index; a temp table later gives it an index through
     * setIndex.
     */
    DfoTableScan() {}
    
    
    
    
    DfoTableScan(String tableName)
    {
        super();
        _table_name = tableName;
    }
    
    
    
    
    /**
     * Takes the table name from the parsed token and keeps the token offset as the error offset.
     */
    DfoTableScan(Lexer lexer, ParseResult tableResult)
    {
        super(tableResult.getTokenOffset());
        _table_name = lexer.getString(tableResult);
    }
    
    
    
    
    DfoTableScan(JrIndex index, short errorOffset)
    {
        super(errorOffset);
        _index = index;
    }
    
    
    
    
    DfoTableScan(Lexer lexer, ParseResult tableResult, ParseResult correlationResult)
    {
        this(lexer, tableResult);
        
        // A token offset of 0 is taken to mean no correlation name was written, so the name stays
        // null and only the table name can qualify columns.
        if (correlationResult.getTokenOffset() != 0)
            _correlation_name = lexer.getString(correlationResult);
    }
    
    
    
    
    /**
     * Copies the binding and index choice but not _table_use, the order and group counts, the
     * never-bound flag or _references. It then repoints every column reference chained on source
     * to this scan.
     */
    DfoTableScan(DfoTableScan source)
    {
        super(source.getErrorOffset());
        _index = source._index;
        _correlation_name = source._correlation_name;
        _table_name = source._table_name;
        _lookup_link = source._lookup_link;
        _index_established = source._index_established;
        relocateColumnRefs(source);
    }
    
    
    
    
    void addColumnReference(ExprColumnRef ref)
    {
        // Inserts at the head, so the chain is in reverse order of registration;
        // relocateColumnRefs walks it.
        ref.setNextReference(_references);
        _references = ref;
    }
    
    
    
    
    /**
     * Expands SELECT * for this table into one select entry per column, in column order, each
     * referencing column i with that column's domain. When last is null the first entry becomes
     * the query's select list; otherwise entries are linked after last. The returned node is the
     * new tail, so the caller can keep appending.
     */
    ExprList buildSelectAll(short errorOffset, ExprList last, DfoSubQuery query)
            throws ULjException
    {
        JrTable t = _index.getTable();
        
        int cols = t.getNumCols();
        
        for (int i = 0; i < cols; i++)
        {
            JrColumn col = t.getColumn(i);
            ExprColumnRef ref = new ExprColumnRef(this,
                                                  i, 
                                                  col.getDomain(),
                                                  errorOffset);
            
            ExprList list = new ExprList(errorOffset, ref);
            list.setSelect();
            
            if (last == null)
            {
                query.setSelectList(list);
            }
            else
            {
                last.setRight(list);
            }
            
            last = list;
        }
        
        return last;
    }
    
    
    
    
    final boolean canBeBound() {return !_never_bound;}
    
    
    
    
    /**
     * Writes kind followed by [table,index], for example table-scan[T,I].
     */
    final void createPlan(StringBuffer buffer, String kind)
    {
        buffer.append(kind);
        
        buffer.append('[');
        buffer.append(_index.getTable().getName());
        buffer.append(',');
        buffer.append(_index.getName());
        buffer.append(']');
    }
    
    
    
    
    /**
     * Checks that second can stand in for first: the first _no_order_by columns must match
     * position by position, and each of the first _no_group_by columns of first must appear among
     * the first _no_group_by columns of second, so that second keeps the groups together. Example:
     * with _no_group_by = 2, columns (a,b) against (b,a,c) pass, but (a,c) and (c,a,b) do not.
     */
    final boolean equivalentIndexes(JrIndex first, JrIndex second)
            throws ULjException
    {
        int[] idx = first.createColumnNumberArray();
        int[] idx2 = second.createColumnNumberArray();
        
        if (_no_order_by > 0)
        {   
            if (_no_order_by > idx2.length)
                return false;
            
            for (int i = _no_order_by, j = _no_order_by - 1; i > 0; i--, j--)
            {
                if (idx[j] != idx2[j])
                    return false;
            }
        }
        
        if (_no_group_by > 0)
        {
            if (_no_group_by > idx2.length)
                return false;
            
            for (int i = _no_group_by, j = _no_group_by - 1; i > 0; i--, j--)
            {
                int col = idx[j];
                
                for (int k = _no_group_by; ; k--)
                {    
                    // k reaching 0 means the leading columns of second were searched without
                    // finding col.
                    if (k == 0)
                        return false;
                        
                    if (col == idx2[k - 1])
                    {
                        break;
                    }
                }
            }
        }
        
        return true;
    }
    
    
    
    
    final void establishIndex(JrIndex index)
    {
        _index_established = true;
        _index = index;
    }
    
    
    
    
    /**
     * Only exprs[c..exprCount-1], the range left after sortDfoExprsToEnd returns c, are matched
     * against this table's indexes; when c equals exprCount nothing is chosen and 0 is returned.
     * Indexes are tried from the last one down. Result bit 0x04 means an index qualified, and bit
     * 0x08 means a fully covered index is unique, which ends the search. A qualifying index that
     * does not end the search is replaced by any later one that qualifies. In a nonzero mode, a
     * partial cover also ends the search.
     */
    final byte establishGroupByIndex(DfoSubQuery query, Expr[] exprs, short exprCount,
            byte mode)
    {
        byte result = 0x00;
        
        short c = ExprColumnRef.sortDfoExprsToEnd(this, exprs, exprCount);
        
        if (c < exprCount)
        {
            JrArray indexList = _index.getTable().getIndexes();
        
            JrIndex bestIndex = null;
            short bestNumber = -1;
        
            for (int i = indexList.count(); i > 0; i--)
            {
                JrIndex index = (JrIndex)indexList.elementAt(i - 1);
                byte coverage = index.computeCoverage(exprs, c, exprCount);
   
                // coverage bit 0x02: the whole index is covered
                if (0 != (coverage & 0x02))
                {   
                    bestIndex = index;
                    // A full cover uses every column of the index as the prefix length.
                    bestNumber = index.getNumberColumns();
                    result |= 0x04;
                    
                    if (index.isUnique() || index.isUniqueKey())
                    {
                        result |= 0x08;
                        break;
                    }
                }
                
                // coverage bit 0x01: the expressions are covered by part of the index
                if (0 != (coverage & 0x01))
                {
                    bestIndex = index;
                    // A partial cover counts only the matched expressions: for example, c = 1 and
                    // exprCount = 3 gives a prefix of 2.
                    bestNumber = (short)(exprCount - c);
                    result |= 0x04;
                    
                    if (mode != 0)
                    {
                        break;
                    }
                }
            }
        
            // Mode 1 records the prefix for ORDER BY, and modes 0 and 2 record it for GROUP BY;
            // any other mode establishes the index without recording a count.
            if (bestIndex != null)
            {
                establishIndex(bestIndex);
                
                switch (mode)
                {
                    case 1:
                        _no_order_by = bestNumber;
                        break;
                        
                    case 0:
                    case 2:
                        _no_group_by = bestNumber;
                        break;
                }
            }
        }
        
        return result;
    }
    
    
    
    
    final boolean findDistinctTableScan(Dfo dfo)
    {
        return dfo == this;
    }
    
    
    
    
    final int getGroupByCount()
    {
        return _no_group_by;
    }
    
    
    
    
    final JrIndex getIndex() {return _index;}
    
    
    
    
    final Dfo getLookupLink() {return _lookup_link;}
    
    
    
    
    final String getTableName() {return _table_name;}
    
    
    
    
    final JrTableUsage getTableUsage() {return _table_use;}
    
    
    
    
    final boolean indexIsEstablished() {return _index_established;}
    
    
    
    
    /**
     * Resolves a possibly qualified column name against this scan and reports through the
     * preparer's _lookup_ fields. A qualifier must equal the correlation name or, failing that,
     * the table name; otherwise the scan is no candidate and the preparer is left untouched. If
     * the preparer already holds a match from an earlier call, the lookup is flagged ambiguous and
     * stopped instead of recording a second reference.
     */
    final void lookupColumnName(Preparer preparer, String qualifier, String columnName)
    {   
        boolean match = false;
        // name type: 2 = unqualified, 3 = table name, 4 = correlation name
        int nameType = 2;
        JrTable t = _index.getTable();
        
        if (qualifier != null)
        {
            if ((_correlation_name != null) 
                    && JrDatabase.equalsName(qualifier, _correlation_name))
            {
                match = true;
                nameType = 4;
            }
            
            if (!match)
            {        
                if (!JrDatabase.equalsName(qualifier, t.getName()))
                    return;
                
                nameType = 3;
            }
        }
        
        JrColumn column = t.findColumn(columnName);
        
        if (column != null)
        {
            if (preparer._lookup_found)
            {   
                preparer._lookup_found = false;
                preparer._lookup_stop = true;
                preparer._lookup_ambiguous = true;
            }
            else
            {   
                preparer._lookup_column_reference = new 
                    ExprColumnRef(this,
                                  t.findColumnNumber(columnName), 
                                  column.getDomain(),
                                  preparer._lookup_expr.getErrorOffset());
                preparer._lookup_found = true;
                preparer._lookup_name_type = (byte)nameType;
            }
        }
    }
    
    
    
    
    /**
     * Has the table usage produce a null row and sets state 0, the state that fetch loops treat as
     * a current row, so callers read nulls from this table.
     */
    void makeRowNull(PrepStmtBase statement)
            throws ULjException
    {
        _table_use.makeRowNull();
        _state = 0;
    }
    
    
    
    /**
     * Tries to have an index supply the GROUP BY order: the indexes are tried from the
     * highest-numbered down until one leads with the GROUP BY columns. Returns true when grouping
     * is covered or when no GROUP BY column belongs to this scan.
     */
    boolean optimizeForGroupBy(PreparerQuery preparerQuery, DfoSubQuery query)
    {
        boolean columnRemoved = false;
        boolean foundEntryInIndex = false;
        
        JrTable t = _index.getTable();
        
        JrArray arr = t.getIndexes();
        
        nextIndex:
        for (int i = arr.count();
             i > 0;
             i--)
        {
            JrIndex index = (JrIndex)arr.elementAt(i - 1);
            JrArray columns = index.getColumns();
            int count = columns.count();
            
            // the column bitmap must fit in an int
            if (count >= 31)
            {
                continue;
            }
            
            // Bit j is set for index position j of each GROUP BY column that belongs to this scan.
            int bitMap = 0;
            
            for (ExprList list = query.getGroupBy();
                 list != null;
                 list = list.getRightList())
            {
                ExprGroupBy expr = (ExprGroupBy)list.getLeft();
                
                // Each GROUP BY entry must resolve to a column reference; otherwise the cast
                // throws ClassCastException.
                ExprColumnRef ref = (ExprColumnRef)expr.getExpression()
                        .getReferencedExpression();
                
                if (ref.getSource() != this)
                    continue;
                
                foundEntryInIndex = true;
                
                int column = ref.getColumnNumber();
                String name = t.getColumn(column).getName();
                
                // Index columns are matched by name, ignoring case, searching from the last
                // position down.
                int j = columns.count();
                
                for (;;)
                {
                    // a group by column missing from this index: try the next index
                    if (j <= 0)
                        continue nextIndex;
                    
                    j--;
                    String indexName = (String)columns.elementAt(j);
                    
                    if (0 == Utility.compareToIgnoreCase(indexName, name))
                    {
                        break;
                    }
                }
                
                bitMap |= (1 << j);
            }
            
            // All n GROUP BY entries must fill index positions 0..n-1 exactly. For GROUP BY (b,a)
            // on index (a,b,c) the bits are 0b11, and 3+1 equals 1<<2. Index (a,c,b) gives 0b101
            // and fails. Entries from other scans set no bits, so a GROUP BY that mixes scans
            // never matches here.
            if ((bitMap + 1) == (1 << query.getGroupBy().countList()))
            {
                for (ExprList list = query.getGroupBy();
                     list != null;
                     list = list.getRightList())
                {
                    ExprGroupBy expr = (ExprGroupBy)list.getLeft();
                
                    ExprColumnRef ref = (ExprColumnRef)expr.getExpression()
                            .getReferencedExpression();
                
                    if (ref.getSource() != this)
                        continue;
                    
                    expr.markInOptimizationIndex();
                }
                
                establishIndex(index);
                // The count is the whole GROUP BY length, which the check above proves is all this
                // scan's columns.
                _no_group_by = (short)query.getGroupBy().countList();
                columnRemoved = true;
                break;
            }
        }
        
        return columnRemoved || (!foundEntryInIndex);
    }
    
    
    
    
    void optimizeToIndexDfos(PreparerQuery query) throws ULjException
    {
       query.optimizeToIndexDfoLeaf(this);
    }
    
    
    
    
    boolean referencesTable(ValidatorForTableRefs validator)
    {
        // The scan of a temp table has no table name.
        return _table_name != null && validator.getTable().matchesName(_table_name);
    }
    
    
    
    
    /**
     * Repoints every reference chained on dfo, which must be a DfoTableScan, to this scan. The
     * chain itself stays on dfo; this scan's own _references is not extended.
     */
    void relocateColumnRefs(Dfo dfo)
    {
        ExprColumnRef ref;
        ExprColumnRef next = ((DfoTableScan)dfo)._references;
        
        while (next != null)
        {
            ref = next;
            next = ref.getNextReference();
            
            ref.setSource(this);
        }
    }
    
    
    
    
    final void semanticCheckDown(Preparer preparer)
    {
        _lookup_link = preparer.setLookupLink(this);
    }
    
    
    
    
    final Dfo semanticCheckUp(Preparer preparer) throws ULjException
    {
        /* A DUMMY table in the from list is not bound to a real table;
         * it is replaced by a DfoDummy.
         * 
         * "select age from DUMMY where id = ?"
         */
        
        Dfo result = null;
        
        if (JrDatabase.equalsName(_table_name, "DUMMY"))
        {
            result = new DfoDummy();
            result.setErrorOffset(_error_offset);
        }
        else
        {
        	// Binds to the table's index 0 as the default access path; indexIsEstablished stays
        	// false until establishIndex is called.
        	_index = preparer.getDatabase()
                             .findTableExisting(_table_name).getIndex(0);
            result = this;
        }
        
        return result;
    }
    
    
    
    
    final void setIndex(JrIndex index) {_index = index;}
    
    
    
    
    final void setLookupLink(Dfo link) {_lookup_link = link;}
    
    
    
    
    final void setNeverBound() {_never_bound = true;}
    
    
    
    
    final void setNoGroupByColumns(short count) {_no_group_by = count;}
    
    
    
    
    /**
     * Releases the cursor if there is one and sets state -2; a second call finds _table_use null
     * and only resets the state.
     */
    byte complete(PrepStmtBase preparedStatement) throws ULjException
    {
        if (_table_use != null)
        {
            _table_use.releaseInternal();
        }
        
        _table_use = null;
        _state = -2;
        
        return _state;
    }
    
    
    
    
    void createPlan(StringBuffer buffer) {createPlan(buffer, "table-scan");}
    
    
    
    
    /**
     * Direction 1 moves forward and any other value moves backward; the new state comes from the
     * table usage.
     */
    byte fetch(PrepStmtBase statement, byte direction) throws ULjException
    {
        if (direction == 1)
        {
            _table_use.next();
        }
        else
        {
            _table_use.previous();
        }
        
        _state = _table_use.getUserState();
        
        return _state;
    }
    
    
    
    
    /**
     * Only a scan positioned on a row (state 0) asks the table usage; in any other state the
     * answer is false.
     */
    boolean hasDeletedRow()
    {
        return (_state == 0) ? _table_use.hasDeletedRow()
                             : false;
    }
    
    
    
    
    /**
     * Opens a new JrTableUsage on the current index's table and the statement's connection, so the
     * index must already be bound.
     */
    byte prepare(PrepStmtBase statement, byte mode) throws ULjException
    {
        _table_use = new JrTableUsage(statement.getConnection(), 
                                      _index.getTable(),
                                      _index,
                                      mode);
        _state = _table_use.getUserState();
        
        return _state;
    }
    
    
    
    
    /**
     * Reuses the open table usage, so prepare must have run and complete must not have run since.
     */
    byte restart(PrepStmtBase statement, byte mode) throws ULjException
    {
        _table_use.restart(mode);
        
        _state = _table_use.getUserState();
        
        return _state;
    }
    
    
    
    
    /**
     * Narrows to short; counts above 32767 would wrap.
     */
    final void setOrderByCount(int count) {_no_order_by = (short)count;}
}
