package welredex.ultralitej.implementation;

import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ULjException;

/**
 * This is the workhorse class that guides the preparation process.  Note that
 * preparing a statement, can be broken into three phases: parsing, analyzing
 * for semantic errors, and generating the runtime objects.  The last two
 * phases are executed in the "checkSemantics" and "generate" methods,
 * respectively.
 *
 * For certain types of statements, the second and third phase are tightly
 * interwoven, i.e. if one analyzes several columns in a select list, one
 * generates expressions for those.  For this, the analysis and generation has
 * been split into two routines for expressions and DFOs, "analyze" and
 * "generate."
 *
 * These pieces of analysis and generation code cannot be written generically.
 * Nevertheless, the shape of the overall process will be the same for several
 * types of statements, for example, when a table must be looked up.  That's
 * why different pieces of the code have been split off.  The fragments can be
 * reused, but some of them are handled generically through virtual methods.
 *
 * There is a fixed number of statement types, all of them distinguished on
 * the top level by specific sub-classes that try to group several analysis 
 * and generation phases together.  Some of these classes are even specialized 
 * further.
 */
class Preparer {

    protected PrepStmtBase _prep_stmt;
    protected ExprIter _expr_iterator;
    protected boolean _extended_lookup;

    private Dfo _lookup_start;
    private Dfo _lookup_list;
    protected DfoIter _column_lookup_iterator;
    protected DfoSubQuery _current_sub_query;
    private boolean _must_be_read_only;
    private boolean _aggregates_allowed;
    protected boolean _is_sync_predicate;

    // This group of fields is used for communication during column lookups.
    /**
     * The lookup routines assign the discovered reference back to the object
     * by setting a reference here.
     */
    Expr _lookup_column_reference;
    /**
     * The lookup stops successfully if a result has been found and no need for
     * further checking exists.  This field tracks the need for further
     * checking.
     */
    boolean _lookup_stop;
    /**
     * During the lookup, several references might be discovered.  The first
     * discovered reference is used, but the presence of a second triggers an
     * error later on.
     */
    boolean _lookup_ambiguous;
    /**
     * The lookup sets this flag when a match has been found.
     */
    boolean _lookup_found;
    /**
     * The lookup allows clones for the conditions used for alias lookup
     * internally, if needed.
     */
    boolean _clone_aliases;
    /**
     * The kind of name the lookup discovered.
     */
    byte _lookup_name_type;
    /**
     * The expression passed in with the column reference being looked up.
     */
    Expr _lookup_expr;
    /**
     * The element of an expression list that is currently being analyzed.
     */
    ExprList _lookup_alias_bound;

    ////////////////////////////////////////////////////////////////////////////
    Preparer(PrepStmtBase prep_stmt) {
        _prep_stmt = prep_stmt;
        _aggregates_allowed = true;
    }
    ////////////////////////////////////////////////////////////////////////////
    final boolean aggregatesAllowed() {
        return _aggregates_allowed;
    }

    final void aggregatesNotAllowed() {
        _aggregates_allowed = false;
    }

    /**
     * A null expression is passed through unchanged, so callers may hand in optional clauses.
     */
    final Expr checkForColumnReference(Expr expr) throws ULjException {
        if (expr != null) {
            expr = expr.checkForColumnReference(this);
        }
        return expr;
    }

    /**
     * The base check does nothing; statements without semantic rules inherit this.
     */
    void checkSemantics()
        throws ULjException
    {
    }

    /**
     * Clears the column lookup iterator, so any column lookup after this point fails until
     * checkSemanticsInitialization runs again.
     */
    final void checkSemanticsCompletion() throws ULjException {
        _column_lookup_iterator = null;
        HostVariable list = HostVariable.completeList(this, 
            _prep_stmt.getHostVariables());
        HostVariable curr;
        short count = 0;
        // The list is walked through previous(), so the count covers every variable linked back
        // from the head; with three host variables the count is 3, and it is kept in a short.
        for (curr = list; curr != null; curr = curr.previous()) count++;
        _prep_stmt.setHostVarInfo(list, count);
    }

    /**
     * The lookup start is swapped in only for the duration of the check and restored afterwards;
     * if the check throws, the old start is not restored.
     */
    final Expr checkSemanticsConditional(Dfo ref, Expr expr)
        throws ULjException
    {
        if (expr != null) {
            Dfo old = setLookupStart(ref);
            expr = checkSemanticsExprTree(expr);
            expr.verifyConditional();
            setLookupStart(old);
        }
        return expr;
    }

    /**
     * Check the semantics of the entire DFO tree, as described by the root
     * statement "root".
     */
    protected final void checkSemanticsDfoTree(Dfo root)
        throws ULjException
    {
        // Early return for statements that do not have a subquery tree.
        if (root == null) {
            return;
        }
        Dfo curr;
        // Initialize
        _must_be_read_only = false;
        // Enabling extended lookup here means a later caller that disabled it must disable it
        // again after this tree is checked.
        _extended_lookup = true;
        setLookupStart(root);
        // Let's iterate
        DfoIterTwice iter = new DfoIterTwice(root);
        while (true) {
            Dfo repl;
            curr = iter.next();
            if (curr == null) {
                break;  // End of the loop.
            }
            
            // The iterator visits every node on the way down and on the way
            // up; on the way up a node may be replaced.
            if (iter.visitingDown()) {
                // Each node is checked twice, once before and once after its children, and only
                // the upward visit may replace it.
                curr.semanticCheckDown(this);
            }
            else {
                repl = curr.semanticCheckUp(this);
                if (repl != curr) {
                    iter.replace(repl);
                }
            }
        }
    }

    /**
     * Check the expression trees that are arranged horizontally, as chained
     * by the linked list code.
     */
    protected final void checkSemanticsExprList(ExprList list)
        throws ULjException
    {
        // Each element is analyzed on its own; _lookup_alias_bound marks it so an alias lookup can
        // tell which elements precede the current one.
        while (list != null) {
            // For the lookup bounds analysis
            _lookup_alias_bound = list;
            
            // To avoid analyzing the rest of the expressions, we temporarily
            // detach them from the main list.
            ExprList left = list.getRightList();
            list.setRight(null);
            // Only the detached head element is analyzed; its replacement result is discarded, so
            // the element object itself must stay in place.
            checkSemanticsExprTree(list);
            // Re-attach the rest of the tree.
            list.setRight(left);

            list = left;
        }

        _lookup_alias_bound = null;
    }

    /**
     * Check the semantics of the an expression tree, as described by a root
     * expression.
     */
    protected final Expr checkSemanticsExprTree(Expr root)
        throws ULjException
    {
        if (root != null) {
            // Initialize the bottom-up iterator
            ExprIterBottomUp iter = new ExprIterBottomUp(root);
            // The iterator is kept in a field so that analyze() on a node can reach the iteration
            // in progress.
            _expr_iterator = iter;
            while (true) {
                Expr curr = iter.next();
                if (curr == null) {
                    break;  // End of the loop.
                }

                Expr repl = curr.analyze(this);
                if (repl != curr) {
                    iter.replace(repl);
                }
            }
            // The root is re-read from the iterator because analyze() may have replaced the
            // original root node.
            root = iter.getRoot();

            // The generic handling of column references must be done in this
            // context, as the expression tree is split into fragments.
            root = checkForColumnReference(root);
        }
        return root;
    }

    final void checkSemanticsInitialization() throws ULjException {
        // Initialize the lookup iterator
        _column_lookup_iterator = new DfoIterBottomUpShallow(null);
    }

    final Expr checkSemanticsPredicate(Dfo from, Expr pred, boolean is_sync_pred)
        throws ULjException
    {
        // Analysis of the predicate may change the extended lookup flag; it is restored
        // afterwards. The is_sync_pred argument is not used here.
        boolean is_lookup = _extended_lookup;
        pred = checkSemanticsConditional(from, pred);
        _extended_lookup = is_lookup;
        return pred;
    }

    final void checkSemanticsSubquery(DfoSubQuery root) throws ULjException {
        // A sub query reached from several places is analyzed only once.
        if (root.hasBeenAnalyzed()) {
            return;
        }
        // Lookup start and current sub query are saved and restored so the enclosing query
        // continues with its own scope.
        Dfo old_column_lookup_root = setLookupStart(root);
        DfoSubQuery old_sub_query = setCurrentSubQuery(root);
        checkSemanticsDfoTree(root);
        setLookupStart(old_column_lookup_root);
        setCurrentSubQuery(old_sub_query);
    }

    /**
     * Builds a one-element article list with no column list and no name.
     */
    static JrArray createArticle(Lexer lexer, ParseResult expr) {
        return createArticle(lexer, expr, null, null);
    }
    
    static JrArray createArticle(Lexer lexer, ParseResult pstart, ParseResult
        p_col_list /* can be null */, ParseResult pname)
    {
        Article art = new Article(lexer, pstart, p_col_list, pname);
        JrArray article_list = new JrArray();
        article_list.append(art);
        return article_list;
    }

    /**
     * Process a column reference.  An unqualified name is first tried as an
     * alias within the current sub query; otherwise the name is looked up
     * within the DFO tree starting at the lookup start and, if extended
     * lookup is enabled, along the lookup links of the current sub query.
     *
     * If successful, the corresponding expression tree is returned.
     * Otherwise, an exception is thrown.
     */
    final Expr createColumnReference(
        ExprName qualifier,
        ExprName name,
        Expr expr)
        throws ULjException
    {
        // Clear the lookup state
        _lookup_column_reference = null;
        // Every lookup field is reset, so nothing from a previous reference leaks into this one.
        _lookup_name_type = 0;
        _lookup_stop = false;
        _lookup_found = false;
        _lookup_ambiguous = false;
        _lookup_expr = expr;

        String qname = name.getName();
        String qual_str = null;
        // The cheaper thing is to try for an alias.  But, this is only safe
        // when there is no qualifier.  In addition, it is not possible if
        // there is no sub-query at the appropriate scope level.
        if (qualifier == null) {
            if (_current_sub_query != null)
                _current_sub_query.findAliasName(this, null, qname);
        }
        else {
            qual_str = qualifier.getName();
        }
        
        if (!_lookup_found) {
            // No alias has been found so far.  Now, try the column name
            // hierarchy, starting at the current lookup start.
            _column_lookup_iterator.reset(_lookup_start);
            while (true) {
                Dfo dfo = _column_lookup_iterator.next();
                if (dfo == null) {
                    break;
                }
                dfo.lookupColumnName(this, qual_str, qname);
                if (_lookup_stop) {
                    // complete() ends the iteration early so the next reset starts from a
                    // consistent state.
                    _column_lookup_iterator.complete();
                    break;
                }
            }
            // Now, let's look up the remainder of the hierarchy if nothing
            // has been found and the search has not been stopped.
            if (!_lookup_found && !_lookup_stop && _extended_lookup
                && _current_sub_query != null) {
                Dfo link_iter = _current_sub_query;
                while ((link_iter = link_iter.getLookupLink()) != null) {
                    link_iter.lookupColumnName(this, qual_str, qname);
                    if (_lookup_stop) {
                        break;
                    }
                }
            }
        }
        
        if (!_lookup_found || _lookup_ambiguous) {
            // An ambiguous name reports -144, an unknown one -143, both with the qualified name,
            // e.g. "T.c".
            JrException.throwException(_lookup_ambiguous ? -144 : -143,
                qualifiedName(qual_str, qname));
        }

        // Ok, all we have to do now is return the expression that has been
        // located.
        return _lookup_column_reference;
    }

    static ExprUnaryOperator createConversion(JrDomain domain, Expr expr) {
        ExprUnaryOperator conv;
        // This generates a conversion with the appropriate location
        conv = new ExprUnaryOperator(expr.getErrorOffset(), (short) 15, expr);
        conv.setDomain(domain);
        return conv;
    }

    /**
     * The base generation produces nothing extra and returns the statement as prepared.
     */
    PreparedStatement generate()
        throws ULjException
    {
        return _prep_stmt;
    }
    
    static void generateDfoTree(Dfo root, Preparer preparer)
        throws ULjException
    {
        // Children are generated before their parents.
        DfoIterBottomUp iter = new DfoIterBottomUp(root);
        Dfo curr;
        while ((curr = iter.next()) != null) {
            curr.generate(preparer);
        }
    }
    
    static void generateExprTree(Expr root, Preparer preparer)
        throws ULjException
    {
        ExprIterBottomUp iter = new ExprIterBottomUp(root);
        Expr curr;

        while ((curr = iter.next()) != null) {
            curr.generate(preparer);
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    final DfoSubQuery getCurrentSubQuery() {
        return _current_sub_query;
    }

    final JrDatabase getDatabase() {
        return getConnection().getDatabase();
    }

    final String getDbOption(String option) throws ULjException {
        return getDatabase().getOption(option);
    }

    final JrConnection getConnection() {
        return _prep_stmt.getConnection();
    }

    final int getDefaultPrecision() throws ULjException {
        return getDatabase().getOptionInt("precision");
    }

    final int getDefaultScale() throws ULjException {
        return getDatabase().getOptionInt("scale");
    }

    final PrepStmtBase getPreparedStatement() {
        return _prep_stmt;
    }

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Check if a match has been found previously to the current one, and if so,
     * record such.
     *
     * @return  Whether a previous hit has been found.
     */
    final boolean lookupCheckAmbiguity() {
        boolean found;
        if (found = _lookup_found) {
            _lookup_ambiguous = true;
            _lookup_stop = true;
        }
        _lookup_found = true;
        return found;
    }

    final void lookupSetColumnReference(Expr expr) {
        _lookup_column_reference = expr;
    }

    void optimize()
        throws ULjException
    {
    }

    static final Preparer parse(JrConnection conn, String stmt_str)
        throws ULjException
    {
        Lexer lexer = new Lexer(stmt_str);
        return Parser.parseSQL(conn, lexer);
    }

    /**
     * For "T" and "c" this gives "T.c"; with a null qualifier it gives "c".
     */
    static String qualifiedName(String qualifier, String name) {
        StringBuffer buffer = new StringBuffer();
        if (qualifier != null) {
            buffer.append(qualifier);
            buffer.append('.');
        }
        buffer.append(name);
        return buffer.toString();
    }

    final void registerTempTable(JrTable table)
        throws ULjException
    {
        _prep_stmt.registerTempTable(table);
    }

    final void releaseTempTables()
        throws ULjException
    {
        _prep_stmt.releaseTempTables();
    }

    /**
     * Only valid for a query whose root's child is a filter over a table scan; any other shape
     * fails with a ClassCastException.
     */
    final void setAsSyncPredicate() {
        _is_sync_predicate = true;
        DfoFilter filter = (DfoFilter) ((PrepStmtQuery) _prep_stmt).getRoot()
            .getChild();
        ((DfoTableScan)filter.getChild()).setNeverBound();
    }

    /**
     * Returns the previous sub query so the caller can restore it.
     */
    final DfoSubQuery setCurrentSubQuery(DfoSubQuery root) {
        DfoSubQuery old = _current_sub_query;
        _current_sub_query = root;
        return old;
    }

    final void setExtendedLookup(boolean flag) {
        _extended_lookup = flag;
    }

    final Dfo setLookupLink(Dfo link) {
        Dfo old = _lookup_list;
        _lookup_list = link;
        return old;
    }

    final Dfo setLookupStart(Dfo scope) {
        Dfo old = _lookup_start;
        _lookup_start = scope;
        return old;
    }

    ////////////////////////////////////////////////////////////////////////////
    final static class PreparerSimple
        extends Preparer
    {
        PreparerSimple(JrConnection conn, Lexer lexer, byte type) {
            super(new PrepStmtSimple(conn, lexer, type));
        }
    }
}
