package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * An object of this type is used during local/recursive optimizations.  The
 * caller allocates an object of this type and passes when calling optimization.
 * 
 * This simply tracks the various leaves and joins encountered, rearranges them
 * into order by evaluation order, and rebuilds the DFO graph.
 */

class OptLocalData {

	private final static int DFO_ORDER_MAX = 255;

	/**
	 * The arrays hold 32 entries, as many as the tables OptReorderData reorders.
	 */
	private Dfo[] _leaf = new Dfo[32];
	private Dfo[] _join = new Dfo[32];
	private Dfo[] _filter = new Dfo[32];
	private int _leaf_count;
	private int _join_count;
	private int _filter_count;
	protected int[] _order = new int[32];
	protected int[] _graph_order = new int[32];
	protected int _graph_count;
	private OptReorderData _global_data;

	OptLocalData(OptReorderData global_data) {
		_global_data = global_data;
	}

	/**
	 * The last _leaf_count graph orders are copied to _order, one per leaf, then collapsed into
	 * one entry holding the lowest order. With orders {3,1,4} the graph list gains a single 1.
	 */
	private void assignOrders() throws ULjException {
		int leaf_count = _leaf_count;
		int order = _graph_count - leaf_count;
		int lowest_order = DFO_ORDER_MAX;
		while (leaf_count > 0) {
			--leaf_count;
			int order1 = _order[leaf_count] = _graph_order[order + leaf_count];
			if (order1 < lowest_order) {
				lowest_order = order1;
			}
		}
		_graph_order[order] = lowest_order;
		_graph_count = order + 1;
	}

	/**
	 * Collect either inner join, filter, and leaves, and build a list for each.
	 */

	private void collectOptData(Dfo dfo) throws ULjException {
		if (dfo instanceof DfoInnerJoin) {
			DfoJoin join = (DfoInnerJoin) dfo;
			collectOptData(join._lhs);
			collectOptData(join._rhs);
			collectOptPredicate(join.getPredicate());
			// Join predicates are moved into standalone filters and cleared from the join, so they
			// are applied above the rebuilt join chain.
			join.setPredicate(null);
			_join[_join_count++] = dfo;
		} else if (dfo instanceof DfoFilter) {
			_filter[_filter_count++] = (DfoFilter) dfo;
			collectOptData(((DfoFilter) dfo).getChild());
		} else {
			_leaf[_leaf_count++] = dfo;
		}
	}

	/**
	 * Add exactly one filter operation for the given expression.
	 */

	private void collectOptPredicate(Expr expr) throws ULjException {
		if (expr != null) {
			DfoFilter dfo_filter = new DfoFilter(expr);
			_allocated_filters = dfo_filter;
			_filter[_filter_count++] = dfo_filter;
		}
	}

	private Dfo _allocated_filters;

	Dfo optimize(Dfo dfo) throws ULjException {
		// The flag is cleared before work starts, so each inner-join region is reordered only
		// once.
		if (_global_data._has_inner_join) {
			_global_data._has_inner_join = false;
			_leaf_count = 0;
			_join_count = 0;
			_filter_count = 0;
			collectOptData(dfo);
			assignOrders();
			sortLeaves();
			dfo = rebuildLocalGraph();
		}

		return dfo;
	}

	/**
	 * Take all of the joins, filters and leaves collected and build
	 * a local join graph.
	 */

	private Dfo rebuildLocalGraph() throws ULjException {
		// Simply rebuild the DFO graph from the local arrays.
		// The basic algorithm is:
		// 1) The bottom of the graph is the first leaf node.
		// 2) Each join takes the graph built so far as its
		// left side and the next leaf as its right side.
		// 3) Once all joins have been placed a series of
		// filters are put above them.
		Dfo current = _leaf[0];
		int leaf_index = 0;
		// Rebuild the join nodes first.
		while (leaf_index < _join_count) {
			// A chain of k joins uses leaves 0 to k, so _leaf_count must be _join_count + 1.
			DfoJoin join = (DfoJoin) _join[leaf_index++];
			join._lhs = current;
			join._rhs = _leaf[leaf_index];
			current = join;
		}
		// Build a series of chained filters over the join chain.
		int order = _filter_count;
		while (order > 0) {
			// The filters are wrapped in reverse order, leaving the first collected filter
			// outermost.
			DfoFilter dfo_filter = (DfoFilter) _filter[--order];
			dfo_filter._child = current;
			current = dfo_filter;
		}
		_allocated_filters = null;
		return current;
	}

	/**
	 * Sort the leaves by order numbers (lowest to highest).
	 */

	private void sortLeaves() throws ULjException {
		int order1;
		Dfo dfo;
		int i;
		final int end = _leaf_count;
		int index = end - 1;
		// An insertion sort that runs from the end: each leaf is moved right past smaller orders,
		// keeping _order and _leaf in step.
		while (index > 0) {
			order1 = _order[--index];
			dfo = _leaf[index];
			i = index + 1;
			while (i < end && order1 > _order[i]) {
				_order[i - 1] = _order[i];
				_leaf[i - 1] = _leaf[i];
				i = i + 1;
			}
			_order[i - 1] = order1;
			_leaf[i - 1] = dfo;
		}
	}

}
