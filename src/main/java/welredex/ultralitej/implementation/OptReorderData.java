/*
 * Chooses a join order for the table-scan and dummy leaves of a data-flow tree by a greedy cost
 * search. build() collects up to 32 leaves into _dfo. It then turns each comparison in filter and
 * join predicates into conjuncts linked through _conjunct, and sets each leaf's starting cost.
 * computeOrder() repeatedly picks the unordered leaf with the lowest current cost and clears that
 * leaf from every conjunct's reference mask, which can make more conjuncts usable and lower the
 * cost of other leaves. reorderDfos() then walks the tree again, stacking the chosen orders and
 * replacing certain subtrees with what OptLocalData.optimize returns; the calls must run in that
 * sequence because each reads state the one before fills.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class OptReorderData {
    private Preparer _prep_data;
    private Dfo _root;
    /**
     * Indexed by leaf number in the order buildDfo appended them; the size of 32 matches the 32
     * bits of OptConjunct._refs, where leaf n owns bit 1 << n.
     */
    private OptDfo _dfo[] = new OptDfo[32];
    /**
     * Head of a singly linked list; each new conjunct is pushed in front, so the list runs newest
     * first.
     */
    protected OptConjunct _conjunct;
    /**
     * Changed during tree walks: lowered when the visited node is a DfoLeftOuterJoin, raised when
     * the visited node's parent is one. Each leaf and conjunct records the value current when it
     * was created, and costOfLeafNode only lets a conjunct price a leaf with the same value.
     */
    private int _visible_region;
    private int _visible_region_next;
    private int _dfo_count;
    /**
     * Set instead of failing when a 33rd leaf arrives; that leaf is then not added to _dfo.
     */
    protected boolean _too_many_dfos;
    protected boolean _has_inner_join;
    protected boolean _disable_optimization;
    /**
     * computeCost returns this for any leaf kind it cannot price.
     */
    private final int MAX_COST = 268435455;
    /**
     * Second result of costAfterConjunct, which returns the new scan state and leaves the new cost
     * here for the caller to read at once.
     */
    private int _temp_cost;
    /**
     * Scan states, used as indices into proportion; that table never rises from one index to the
     * next, so moving to a later state can only keep or lower a price.
     */
    private final int STATE_FULL_SCAN = 0;
    private final int STATE_CMP_NO_INDEX = 1;
    private final int STATE_LEFT_FENCE_POST = 2;
    private final int STATE_RIGHT_FENCE_POST = 3;
    private final int STATE_TWO_FENCE_POSTS = 4;
    private final int STATE_CMP_EQUALS = 5;
    // percentage of the initial cost remaining for each scan state
    final int[] proportion = {100, 80, 67, 67, 33, 5};

    OptReorderData(Preparer prep_data, Dfo dfo) {
        _prep_data = prep_data;
        _root = dfo;
    }

    /**
     * Only a binary comparison yields conjuncts, and it yields two, one for each side, so
     * whichever operand is a column of a tracked leaf gets a conjunct that depends on the other
     * operand; any other expression is ignored.
     */
    private void appendConjunct(Expr expr) throws ULjException {
        short oper = ((ExprOperator) expr).getOperator();
        if (expr instanceof ExprBinaryOperator && Oper.isComparison(oper) == true) {

            ExprBinaryOperator bop = (ExprBinaryOperator) expr;
            appendExpr(oper, bop.getLeft(), bop.getRight());

            // The mirrored entry keeps operator 32 as it is and, for any other comparison, uses
            // whatever Oper.negateComparison returns.
            if (oper == 32)
                appendExpr(oper, bop.getRight(), bop.getLeft());
            else
                appendExpr(Oper.negateComparison(oper), bop.getRight(), bop.getLeft());
        }
    }

    /**
     * A new leaf starts unordered with both costs at MAX_COST; computeInitialCost sets the real
     * values later in build.
     */
    private void appendDfo(Dfo reln) throws ULjException {
        if (_dfo_count >= 32)
            _too_many_dfos = true;
        else {
            _dfo[_dfo_count] = new OptDfo(reln, _visible_region, OptDfo.UNDEFINED_ORDER, MAX_COST, MAX_COST);

            ++_dfo_count;
        }
    }

    /**
     * Adds a conjunct only when expr is a column of a leaf in _dfo; a column from an unlisted
     * source (getDfoNumber gives -1) or any non-column expression is dropped.
     */
    private void appendExpr(short oper, Expr expr, Expr ref_expr) throws ULjException {
        if (expr instanceof ExprColumnRef) {
            int dfo_no = getDfoNumber((ExprColumnRef) expr);
            if (dfo_no >= 0) {
                // Created with _refs 0 and _expr_defined true; computeRefs on this new head then
                // clears _expr_defined if ref_expr reads any tracked leaf.
                _conjunct =
                        new OptConjunct(
                                _conjunct, (ExprColumnRef) expr, _dfo[dfo_no], 0, oper, _visible_region, true, false);
                computeRefs(ref_expr);
            }
        }
    }

    /**
     * Splits binary operator 2 recursively into its operands, so (a op2 b) op2 c gives conjuncts
     * from a, b and c separately; null adds nothing.
     */
    private void appendPredicate(Expr expr) throws ULjException {
        if (expr == null)
            return;

        if (expr instanceof ExprBinaryOperator && ((ExprBinaryOperator) expr).getOperator() == 2) {
            ExprBinaryOperator bop = (ExprBinaryOperator) expr;
            appendPredicate(bop.getLeft());
            appendPredicate(bop.getRight());
        } else
            appendConjunct(expr);
    }

    /**
     * buildDfo must run first, because conjuncts find their leaf through getDfoNumber, which only
     * searches leaves already in _dfo.
     */
    void build() throws ULjException {
        buildDfo();
        buildConjunct();

        for (int i = _dfo_count; i > 0; )
            computeInitialCost(--i);
    }

    /**
     * Walks the whole tree and takes predicates only from filters and joins; meeting any DfoJoin
     * sets _has_inner_join.
     */
    private void buildConjunct() throws ULjException {
        DfoIter it = new DfoIter(_root);
        while (true) {
            Dfo dfo = it.next();
            if (dfo == null)
                break;

            Expr pred = null;


            if (dfo instanceof DfoFilter) {
                DfoFilter filter = (DfoFilter) dfo;
                pred = filter.getPredicate();
            } else if (dfo instanceof DfoJoin) {
                DfoJoin join = (DfoJoin) dfo;
                pred = join.getPredicate();
                _has_inner_join = true;
            } else if (dfo instanceof DfoSubQuery) {
            } else if (dfo instanceof DfoTableScan) {
            } else if (dfo instanceof DfoDummy) {
            } else if (dfo instanceof DfoGroupBySingle) {
            } else if (dfo instanceof DfoCountStar) {
            } else if (dfo instanceof DfoUnionAll) {
            } else if (dfo instanceof DfoTempTableBase) {
            } else if (dfo instanceof DfoRowLimit) {
            }

            if (pred != null)
                appendPredicate(pred);

            // The region change comes after appendPredicate, so a left outer join's own predicate
            // is recorded under the region the join had on arrival.
            if (dfo instanceof DfoLeftOuterJoin)
                --_visible_region;

            Dfo parent = it.getParent();
            if (parent != null && parent instanceof DfoLeftOuterJoin) {
                ++_visible_region;
            }

        }
    }

    /**
     * Collects table scans and dummies bottom-up and stops at the first group-by, temp table,
     * subquery or child of a union; leaves past that point never enter _dfo.
     */
    void buildDfo() throws ULjException {
        DfoIterBottomUp it = new DfoIterBottomUp(_root);

        do {
            Dfo dfo = it.next();
            if (dfo == null)
                return;

            if (dfo instanceof DfoGroupBySingle)
                break;

            if (dfo instanceof DfoTempTableBase)
                break;

            Dfo parent = it.getParent();
            if (parent instanceof DfoUnionAll)
                break;

            if (dfo instanceof DfoSubQuery)
                break;

            if (dfo instanceof DfoTableScan) {
                appendDfo(dfo);
            } else if (dfo instanceof DfoDummy) {
                appendDfo(dfo);
            } else if (dfo instanceof DfoSubQuery) {
            }

            if (dfo instanceof DfoLeftOuterJoin)
                --_visible_region;

            parent = it.getParent();
            if (parent != null && parent instanceof DfoLeftOuterJoin) {
                ++_visible_region;
            }

        } while (true);

        it.complete();
    }

    /**
     * Dummies cost 1, table scans are priced by costOfLeafNode, every other kind stays at
     * MAX_COST.
     */
    private int computeCost(int dfo_no) throws ULjException {
        int cost = MAX_COST;

        Dfo dfo = _dfo[dfo_no]._dfo;
        if (dfo instanceof DfoDummy)
            cost = 1;
        else if (dfo instanceof DfoTableScan) {
            // Priced from _initial_cost and the conjuncts currently usable, so the result can fall
            // as computeOrder marks more leaves ordered.
            cost = costOfLeafNode(dfo_no);
        } else if (dfo instanceof DfoFilter
                || dfo instanceof DfoGroupBySingle
                || dfo instanceof DfoTempTableBase
                || dfo instanceof DfoJoin) {
        } else if (dfo instanceof DfoSubQuery) {
        } else if (dfo instanceof DfoCountStar) {
        } else if (dfo instanceof DfoUnionAll) {
        } else if (dfo instanceof DfoRowLimit) {
        }

        return cost;
    }

    /**
     * Table scans start at tableScanCost, a row limit at its limit, a root subquery at MAX_COST
     * and anything else at computeCost; _initial_cost and _cost both receive that start.
     */
    private void computeInitialCost(int dfo_no) throws ULjException {
        OptDfo dfo = _dfo[dfo_no];

        int cost;
        Dfo pdfo = dfo._dfo;

        if (pdfo instanceof DfoSubQuery && ((DfoSubQuery) pdfo).isRoot()) {
            cost = MAX_COST;
        } else if (pdfo instanceof DfoRowLimit) {
            cost = ((DfoRowLimit) pdfo).getLimit();
        } else if (pdfo instanceof DfoTableScan) {
            cost = tableScanCost(pdfo);
        } else {
            cost = computeCost(dfo_no);
        }

        dfo._initial_cost = cost;
        dfo._cost = cost;
    }

    /**
     * Pass k recomputes every leaf's cost against the conjuncts unlocked by passes 0 to k-1 and
     * gives order k to the cheapest unordered leaf. The strict < means ties go to the lowest leaf
     * number. Example: leaves A and B both at 1000, with a conjunct on B's indexed column that
     * reads A; pass 0 picks A, modifyConjuncts clears A's bit, and pass 1 prices B using that
     * conjunct.
     */
    void computeOrder() throws ULjException {
        for (int order = 0; _dfo_count > order; ++order) {
            int min_dfo_no = _dfo_count;
            int min_cost = MAX_COST;

            for (int dfo_no = 0; dfo_no < _dfo_count; ++dfo_no) {
                OptDfo dfo = _dfo[dfo_no];
                int cost = computeCost(dfo_no);
                if (dfo._order == OptDfo.UNDEFINED_ORDER && cost < min_cost) {
                    min_cost = cost;
                    min_dfo_no = dfo_no;
                }
            }
            _dfo[min_dfo_no]._order = order;
            _dfo[min_dfo_no]._cost = min_cost;
            modifyConjuncts(min_dfo_no);
        }
    }

    /**
     * Works on the head conjunct, the one appendExpr just pushed; each column of a tracked leaf
     * sets that leaf's bit in _refs, and temp and group-by references are followed into the
     * expressions they wrap.
     */
    private void computeRefs(Expr expr) throws ULjException {
        OptConjunct conjunct = _conjunct;

        ExprIterBottomUp it = new ExprIterBottomUp(expr);
        do {
            Expr eptr = it.next();
            if (eptr == null)
                break;

            if (eptr instanceof ExprColumnRef) {
                int dfo_no = getDfoNumber((ExprColumnRef) eptr);
                if (dfo_no >= 0) {
                    conjunct._refs |= 1 << dfo_no;
                    conjunct._expr_defined = false;
                }
            } else if (eptr instanceof ExprTempRef) {
                computeRefs(((ExprTempRef) eptr).getReference());
            } else if (eptr instanceof ExprGroupBy) {
                computeRefs(((ExprGroupBy) eptr).getExpression());
            }

        } while (true);
    }

    /**
     * Advances the scan state for one conjunct against the first column of index index_no. A match
     * there with operator 28 or 30 adds a left fence post and 29 or 31 a right one, and a post on
     * the other side gives STATE_TWO_FENCE_POSTS; 32 jumps to STATE_CMP_EQUALS. A conjunct on any
     * other column only lifts STATE_FULL_SCAN to STATE_CMP_NO_INDEX.
     */
    private int costAfterConjunct(int cost, OptDfo dfo, int state, OptConjunct conjunct, int index_no)
            throws ULjException {
        DfoTableScan scan = (DfoTableScan) dfo._dfo;
        JrTable table = scan.getIndex().getTable();
        int actual_col_no = ((JrIndex) table.getIndexes().elementAt(index_no)).getTableColumnNumber(0);

        boolean update_required = false;

        if (actual_col_no == conjunct._col_ref.getColumnNumber()) {
            switch (conjunct._oper) {
                case 28:
                case 30: {
                    switch (state) {
                        case STATE_FULL_SCAN:
                        case STATE_CMP_NO_INDEX: {
                            state = STATE_LEFT_FENCE_POST;
                            update_required = true;
                            break;
                        }
                        case STATE_RIGHT_FENCE_POST: {
                            state = STATE_TWO_FENCE_POSTS;
                            update_required = true;
                            break;
                        }
                    }
                    break;
                }
                case 29:
                case 31: {
                    switch (state) {
                        case STATE_FULL_SCAN:
                        case STATE_CMP_NO_INDEX: {
                            state = STATE_RIGHT_FENCE_POST;
                            update_required = true;
                            break;
                        }
                        case STATE_LEFT_FENCE_POST: {
                            state = STATE_TWO_FENCE_POSTS;
                            update_required = true;
                        }
                    }
                    break;
                }
                case 32: {
                    state = STATE_CMP_EQUALS;
                    update_required = true;
                    break;
                }
            }
        } else {
            if (state == STATE_FULL_SCAN) {
                state = STATE_CMP_NO_INDEX;
                update_required = true;
            }
        }

        // The new cost is a share of the initial cost, not of the running one, and is kept only if
        // lower. Example: initial 1000 at STATE_TWO_FENCE_POSTS gives 1000 * 33 / 100 = 330, and a
        // later 32 match gives 1000 * 5 / 100 = 50.
        int tcost = cost;
        if (update_required) {
            tcost = dfo._initial_cost * proportion[state] / 100;
            if (tcost < cost)
                cost = tcost;
        }

        _temp_cost = cost;
        return state;
    }

    /**
     * Returns 0 when the scan already has an established index. Otherwise each index of the table
     * is tried against each usable conjunct of this leaf, carrying one state and cost through all
     * pairs, so fence posts found on different indexes combine.
     */
    private int costOfLeafNode(int dfo_no) throws ULjException {
        OptDfo dfo = _dfo[dfo_no];
        int cost = dfo._initial_cost;
        int state = STATE_FULL_SCAN;
        int visible_region = dfo._visible_region;

        DfoTableScan scan = (DfoTableScan) dfo._dfo;
        JrTable table = scan.getIndex().getTable();

        if (scan.indexIsEstablished()) {
            cost = 0;
        } else {
            int begin = 0;
            int end = table.getIndexCount();
            for (int index_no = begin; index_no < end; ++index_no) {
                OptConjunct conjunct = _conjunct;
                for (; conjunct != null; conjunct = conjunct._next) {

                    // A conjunct counts only if it belongs to this leaf, lies in the same visible
                    // region, and every leaf its other side reads is already ordered.
                    if (visible_region != conjunct._visible_region
                            || conjunct._expr_defined == false
                            || dfo != conjunct._dfo)
                        continue;

                    state = costAfterConjunct(cost, dfo, state, conjunct, index_no);
                    cost = _temp_cost;
                }
            }
        }

        return cost;
    }

    /**
     * Searches from the last leaf down and ends at -1 when the source is not in _dfo.
     */
    private int getDfoNumber(Dfo dfo) throws ULjException {
        int dfo_no = _dfo_count;
        while (--dfo_no >= 0) {
            if (_dfo[dfo_no]._dfo == dfo)
                break;
        }

        return dfo_no;
    }

    private int getDfoNumber(ExprColumnRef columnRef) throws ULjException {
        return getDfoNumber(columnRef.getSource());
    }

    /**
     * Clears bit dfo_no in every conjunct; a conjunct whose mask reaches 0 no longer waits on an
     * unordered leaf and becomes usable for pricing.
     */
    private void modifyConjuncts(int dfo_no) throws ULjException {
        int refs = ~(1 << dfo_no);

        for (OptConjunct i = _conjunct; i != null; i = i._next) {
            i._refs &= refs;
            if (i._refs == 0)
                i._expr_defined = true;
        }
    }

    /**
     * Repeats the bottom-up walk, with _ctr counting leaves so that the k-th leaf met reads
     * _dfo[k]; this relies on meeting leaves in the order buildDfo appended them. Each leaf pushes
     * its chosen order onto local_data._graph_order, and a left outer join pops the top entry and
     * keeps the smaller of it and the new top.
     */
    void reorderDfos() throws ULjException {
        Dfo root = _root;
        OptLocalData local_data = new OptLocalData(this);
        DfoIterBottomUp it = new DfoIterBottomUp(root);
        Dfo parent;
        int order;
        int _ctr = 0;
        _has_inner_join = false;

        while (true) {
            Dfo dfo = it.next();
            if (dfo == null)
                return;

            if (dfo instanceof DfoGroupBySingle)
                break;

            if (dfo instanceof DfoTempTableBase)
                break;

            if (dfo instanceof DfoUnionAll)
                break;

            if (dfo instanceof DfoSubQuery)
                break;

            if (dfo instanceof DfoLeftOuterJoin) {
                order = local_data._graph_order[--local_data._graph_count];
                if (local_data._graph_order[local_data._graph_count - 1] > order) {
                    local_data._graph_order[local_data._graph_count - 1] = order;
                }
            } else if (dfo instanceof DfoJoin) {
                _has_inner_join = true;
            } else if (dfo instanceof DfoTableScan) {
                local_data._graph_order[local_data._graph_count++] = _dfo[_ctr++]._order;
            } else if (dfo instanceof DfoDummy) {
                local_data._graph_order[local_data._graph_count++] = _dfo[_ctr++]._order;
            } else if (dfo instanceof DfoDistinct) {
            } else if (dfo instanceof DfoGroupBySingle) {
            } else if (dfo instanceof DfoSubQuery) {
            } else if (dfo instanceof DfoFilter) {
            } else if (dfo instanceof DfoTempTableBase) {
            } else if (dfo instanceof DfoRowLimit) {
            } else if (dfo instanceof DfoCountStar) {
            } else if (dfo instanceof DfoUnionAll) {
            }

            parent = it.getParent();
            if (parent != null) {
                if (parent instanceof DfoSubQuery
                        || parent instanceof DfoGroupBySingle
                        || parent instanceof DfoTempTableBase
                        || parent instanceof DfoLeftOuterJoin
                        || parent instanceof DfoDistinct) {
                    // A child of a subquery, group-by, temp table, left outer join or distinct is
                    // swapped for the result of OptLocalData.optimize.
                    it.replace(local_data.optimize(dfo));
                } else if (parent instanceof DfoJoin) {
                } else if (parent instanceof DfoTableScan) {
                } else if (parent instanceof DfoDummy) {
                } else if (parent instanceof DfoFilter) {
                } else if (parent instanceof DfoRowLimit) {
                } else if (parent instanceof DfoCountStar) {
                } else if (parent instanceof DfoUnionAll) {
                    break;
                }
            }
        }

        it.complete();
    }

    /**
     * Fixed starting cost of 1000 for every table scan; the argument is not consulted.
     */
    private int tableScanCost(Dfo dfo) throws ULjException {
        int bound = 1000;

        return bound;
    }

    /**
     * One pricing fact for a leaf: a column of _dfo compared by _oper with an expression whose
     * tracked leaves are the set bits of _refs.
     */
    class OptConjunct {
        protected OptConjunct _next;
        private ExprColumnRef _col_ref;
        private OptDfo _dfo;
        private int _refs;
        private short _oper;
        private int _visible_region;
        /**
         * True once _refs is 0, that is, when no unordered leaf is still needed.
         */
        private boolean _expr_defined;
        private boolean _col_ref_defined;

        OptConjunct(
                OptConjunct next,
                ExprColumnRef col_ref,
                OptDfo dfo,
                int refs,
                short oper,
                int visible_region,
                boolean expr_defined,
                boolean col_ref_defined) {
            _next = next;
            _col_ref = col_ref;
            _dfo = dfo;
            _refs = refs;
            _oper = oper;
            _visible_region = visible_region;
            _expr_defined = expr_defined;
            _col_ref_defined = col_ref_defined;
        }
    }

    /**
     * Per-leaf optimizer state; _order stays UNDEFINED_ORDER until computeOrder gives the leaf its
     * position.
     */
    class OptDfo {
        private Dfo _dfo;
        private int _visible_region;
        /**
         * _cost ends as the price at which computeOrder picked the leaf; _initial_cost is the base
         * that the proportion shares are taken from.
         */
        private int _cost;
        private int _initial_cost;
        private int _order;
        private static final int UNDEFINED_ORDER = 255;

        OptDfo(Dfo dfo, int visible_region, int order, int cost, int initial_cost) {
            _dfo = dfo;
            _visible_region = visible_region;
            _order = order;
            _cost = cost;
            _initial_cost = initial_cost;
        }
    }
}
