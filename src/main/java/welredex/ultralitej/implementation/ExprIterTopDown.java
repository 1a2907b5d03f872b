package welredex.ultralitej.implementation;

final class ExprIterTopDown extends ExprIter {

	private boolean _skip_children;
	
	ExprIterTopDown(Expr expr) {
	  super(expr);
		// Nodes are visited twice, and next returns only downward visits, so each node comes
		// before its children.
		_visit_twice = true;                                    
  }

	/** Get the next Expr object.
	 * @return the next Expr object or null if the iteration is over
	 */
	Expr next() {
		if (_skip_children) {
			// Turning the pending step upward skips the current node's children.
			_visiting_down = false;
			_skip_children = false;
		}
		Expr rc;
		do {
			rc = super.next();
		} while (rc != null && !_visiting_down);
		return rc;
	}

	/**
	 * No child of the current parent will be visited on the downward pass.
	 */
	void skipChildren() {
		_skip_children = true;
	}
}
