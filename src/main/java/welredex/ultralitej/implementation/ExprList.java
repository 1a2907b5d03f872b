/*
 * A chain of expression-list nodes: each node keeps one element as its left operand and links the
 * next node as its right operand, so a list of three elements is three nodes and the last one has
 * a null right side. Select, order-by, ascending and distinct flags are set per node through the
 * setters and read back by the query code. The list is built with the constructors and append,
 * measured and indexed with countList, getListOperand and positionTo, and each node resolves and
 * types only its own element in analyze.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class ExprList extends ExprBinaryOperator {

    /**
     * Per-node flags; each starts false, is turned on only by its setter and is copied by
     * cloneSelf.
     */
    private boolean _is_ascending;
    private boolean _select;
    private boolean _order_by;

    private boolean _distinct;

    /**
     * The right operand must be another ExprList or null, because getRightList and findRightmost
     * cast it without a check; the node takes the element's domain and flags from the start.
     */
    ExprList(final short pos, Expr lhs, Expr rhs) {
        super(pos, (short) 26, lhs, rhs);
        copyDomain(lhs);
        propogateFlags();
    }

    ExprList(final short pos, Expr lhs) {
        this(pos, lhs, null);
    }

    /**
     * The node reports errors at the element's own source offset.
     */
    ExprList(Expr lhs) {
        this(lhs.getErrorOffset(), lhs, null);
    }

    ExprList(ParseResult lhs, ParseResult rhs) {
        this(lhs.getExpr().getErrorOffset(), lhs.getExpr(), rhs.getExpr());
    }

    ExprList(ParseResult lhs) {
        this(lhs.getExpr().getErrorOffset(), lhs.getExpr(), null);
    }

    /**
     * Only this node's element is resolved and typed here; nodes further right are not visited by
     * this method.
     */
    Expr analyze(final Preparer prep)
    throws
        ULjException
    {
        _lhs = prep.checkForColumnReference(_lhs);

        JrDomain dom = _lhs.getDomain();
        // A NULL element outside a select list keeps the NULL domain and returns early, so its
        // flags are not propagated; inside a select list the null constant is forced to domTiny so
        // the column gets a concrete type.
        if (dom == JrDomain.NULL) {
            if (!_select) {
                _domain = JrDomain.NULL;
                return this;
            }
            dom = JrDomain.domTiny;
            _lhs.setNullConstantDomain(prep, dom);
        } else if (dom == null) {
            // An element with no domain at all raises -156 in a select or order-by list; in any
            // other list it passes, and the node's domain is set to null.
            if (_select || _order_by)
                JrException.throwException(-156, this);
        } else
            _lhs.verifyNotConditional();

        setDomain(dom);
        propogateFlags(_lhs);
        return this;
    }

    /**
     * Walks to the last node and links other there, so the cost grows with the list length;
     * returning this allows chained calls.
     */
    ExprList append(ExprList other) {
        findRightmost().setRight(other);
        return this;
    }

    /**
     * A null target returns other itself, so callers can start from an empty list, for example
     * target null plus a one-node list gives that node.
     */
    static ExprList append(ExprList target, ExprList other)
    {
        return
            (target == null) ? other : target.append(other);
    }

    /**
     * Clones the element and, through cloneExpr, the rest of the chain; the flags are copied by
     * hand because the constructor does not carry them over.
     */
    Expr cloneSelf(JrConnection db)
    throws
        ULjException
    {
        Expr lhs = _lhs.cloneSelf(db);
        Expr rhs = cloneExpr(db, _rhs);

        ExprList dup = new ExprList(_error_offset, lhs, rhs);
        dup.cloneAssign(this);

        dup._is_ascending = _is_ascending;
        dup._select = _select;
        dup._order_by = _order_by;

        dup._distinct = _distinct;
        return dup;
    }

    /**
     * Counts this node and every node to its right, so the result is at least 1; a three-element
     * list gives 3.
     */
    final int countList()
    {
        int count = 0;
        for (ExprList p = this; p != null; p = p.getRightList())
            count++;
        return count;
    }

    final void deduceAggregation()
    {
        _aggregate = _lhs._aggregate;
    }

    /**
     * Builds new nodes that hold the same element objects, not clones of them, and none of the
     * flags; a null list gives null, and three input nodes give three new linked nodes.
     */
    static ExprList duplicateContents(ExprList list)
    {
        ExprList head = null;
        ExprList tail = null;
        for (; list != null; list = list.getRightList()) {
            ExprList qel = new ExprList(list.getLeft());
            if (head == null)
                head = qel;
            else tail.setRight(qel);
            tail = qel;
        }
        return head;
    }

    final void evaluate(PrepStmtBase stmt)
    throws
        ULjException
    {
        // Takes over the element's null and truth state; the element's own evaluation is not
        // started from here.
        _is_null = _lhs._is_null;
        _is_true = _lhs._is_true;
    }

    /**
     * Follows the right links, casting each one, until a node with no right operand is reached.
     */
    final ExprList findRightmost()
    {
        ExprList tail = this;
        while (tail._rhs != null)
            tail = (ExprList) tail._rhs;
        return tail;
    }

    // Returns the n-th element (1-based), or null when the list is shorter.
    final ExprList getListOperand(int n)
    {
        ExprList list = this;
        // Pre-decrement means n = 1 returns this node without stepping, n = 3 steps twice, and n
        // of 0 or less also returns this node.
        while (--n > 0) {
            list = list.getRightList();
            if (list == null)
                break;
        }
        return list;
    }

    /**
     * Follows referenced-expression and matchable links from the element and stops at the first
     * expression that matchable returns unchanged.
     */
    final Expr getMatchable()
    {
        Expr e = getLeft();
        while (true) {
            Expr next = e.getReferencedExpression().matchable();
            if (next == e)
                return next;
            e = next;
        }
    }

    final ExprList getRightList()
    {
        return (ExprList) _rhs;
    }

    void generate()
    throws
        ULjException
    {
    }

    final JrValue getValue()
    throws
        ULjException
    {
        return _lhs.getValue();
    }

    final boolean isAscending() { return _is_ascending; }
    final boolean isOrderBy() { return _order_by; }
    final boolean isSelect() { return _select; }

    /**
     * Rewrites every element of this list in place and returns the same head node.
     */
    final Expr makeReferencesForAggregate(DfoSubQuery newQb)
    {
        makeReferencesForAggregateList(newQb, this);
        return this;
    }

    static void makeReferencesForAggregateList(DfoSubQuery newQb,
                                               ExprList list)
    {
        // Each element is replaced by the expression the aggregate rewrite returns, so elements
        // can change identity.
        while (list != null) {
            list.setLeft(Expr.makeReferencesForAggregateExpr(newQb, list.getLeft()));
            list = list.getRightList();
        }
    }

    /**
     * Zero-based, unlike getListOperand: pos 0 returns this node, pos 2 returns the third node,
     * and a list that is too short gives null.
     */
    final ExprList positionTo(int pos)
    {
        ExprList list = this;
        while (list != null && pos > 0) {
            list = list.getRightList();
            pos--;
        }
        return list;
    }

    protected void propogateFlags()
    {
        propogateFlags(_lhs);
    }

    final void setAscending() { _is_ascending = true; }

    /**
     * Pushes the given domain into a null-constant element and then takes the element's resulting
     * domain and flags for this node.
     */
    final void setNullConstantDomain(Preparer prep, JrDomain null_dom)
    throws
        ULjException
    {
        _lhs.setNullConstantDomain(prep, null_dom);
        _domain = _lhs.getDomain();
        propogateFlags(_lhs);
    }

    final boolean isDistinct() { return _distinct; }
    final void setDistinct() { _distinct = true; }
    final void setOrderBy() { _order_by = true; }

    final void setRight(ExprList rhs) { _rhs = rhs; }

    final void setSelect() { _select = true; }
}
