/*
 * Base of the expression tree nodes. It holds each node's domain, error offset and three-valued
 * result flags, and offers static helpers that build, rewrite and walk trees. Parsing helpers
 * combine ParseResult pieces into operator nodes for BETWEEN, NOT and quantified subquery
 * comparisons, and addCast inserts cast nodes when a domain must change. Tree-wide passes go
 * through ExprIterBottomUp and ExprIterTopDown: top-down passes may replace nodes and then read
 * back a possibly new root, and bottom-up passes handle children before their parents, as
 * evaluation needs. Subclasses supply analyze, evaluate, cloneSelf, getValue and matches;
 * evaluation stores the outcome in _is_null and _is_true, which getConditionalResult and the is*
 * methods read.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

abstract class Expr implements TreeIterable {

    /**
     * Offset handed on to error reporting; operator nodes built here copy it from an operand or
     * from a token.
     */
    protected short _error_offset;
    protected JrDomain _domain;
    /**
     * Together with _is_true this gives a three-valued result: when _is_null is set the result is
     * unknown whatever _is_true holds, otherwise _is_true picks true or false.
     */
    protected boolean _is_null;
    protected boolean _is_true;
    /**
     * Whether the expression involves an aggregate; deduceAggregation and propogateFlags recompute
     * it from the children.
     */
    protected boolean _aggregate;

    /**
     * Codes for getConditionalResult and evaluatePredicate; that method yields only TRUE or FALSE,
     * because an unknown result is reported as FALSE.
     */
    static final byte
    		TRUE = 1,
    		UNKNOWN = 0,
    		FALSE = -1 ;

/* package */ Expr() {}

/* package */ Expr( short error_offset ) {
		_error_offset = error_offset;
	}

/* package */ static Expr addCast(Preparer preparer, Expr expr,
					JrDomain domain)  throws ULjException {	
		return addCast(preparer, expr, domain, false ); 
	}

/* package */ static Expr addCast(Preparer preparer, Expr expr,
					JrDomain domain, boolean check_more)  throws ULjException {
		Expr result;
		// An input node deduces its own type from the target domain, and a node of domain type 0
		// simply takes the target domain; only other nodes can be wrapped in a cast.
		if( expr instanceof ExprInput ) {
			result = ((ExprInput)expr).deduceType(preparer, domain);
		} else if( expr.getDomain().getType() == 0 ) {
			expr.setNullConstantDomain(preparer, domain);
			result = expr;
		} else {
			result = addCast(expr, domain, check_more );
		}
		return result;
	}

/* package */ static Expr addCast(Expr expr,
		JrDomain domain, boolean check_more) throws ULjException {

		Expr result;
		short  expected_type = domain.getType();

		boolean need_cast = expr.getDomain().getType() != expected_type;
		// With check_more a cast is also added when the types agree but the size attributes
		// differ: precision and scale for type 3, size for types 9 and 11. For example, a type 3
		// target with precision 10 and scale 2 over an operand with precision 10 and scale 4 gets
		// a cast.
		if( check_more && !need_cast ) {
			JrDomain actual_domain = expr.getDomain();
			switch( expected_type ) {
			   case 3:
				   need_cast =
						domain.getPrecision() != actual_domain.getPrecision() ||
						domain.getScale() != actual_domain.getScale();
				   break;
			   case 9:
			   case 11:
				   need_cast = domain.getSize() != actual_domain.getSize();
				   break;
			   default:
				   break;
			}
		}
		if( need_cast ) {
			// The cast is a unary operator 15 over the original node and carries the target
			// domain, while the original node keeps its own domain.
			Expr cast_expr = new ExprUnaryOperator(expr.getErrorOffset(), 
									(short) 15, expr);
			cast_expr.setDomain(domain );
			((ExprOperator)cast_expr).setExecutionNumber(60);
			result = cast_expr;
		} else {
			result = expr;
		}
		return result;
	}
	
/* package */ static Expr applyOperatorNot( 
						ParseResult right, Expr expr ) {
		// Wraps the node in a logical NOT only when the parse result recorded one.
		if( right.getOperatorApplyNot() ) {
			expr = createLogicalNot(expr);
		}
		return expr;
	}

/* package */ Expr checkForColumnReference(Preparer preparer) 
																throws ULjException {
		return this;
	}

/* package */ void cloneAssign(Expr expr) throws ULjException {
		// Copies the shared attributes onto a fresh clone; _is_true is not copied.
		_domain = expr._domain;
		_error_offset = expr._error_offset;
		_is_null = expr._is_null;
		_aggregate = expr._aggregate;
	}

/* package */ static Expr cloneExpr(JrConnection conn, Expr expr) throws ULjException {
		Expr result = null;
		// A null tree clones to null.
		if( expr != null ) {
			result = expr.cloneSelf(conn);
		}
		return result;
	}
	
/* package */ void copyDomain(Expr expr) {
		_domain = expr._domain;
	}

	// [NOT] BETWEEN
		/* package */ static Expr createBetween( JrConnection conn, ParseResult left,
					ParseResult not, ParseResult low, ParseResult high)
						throws ULjException {
			Expr expr = left.getExpr();
			// The tested expression appears in both comparisons, so the second comparison gets its
			// own clone instead of sharing the node.
			Expr cloned_expr = expr.cloneSelf(conn);

			int conditional0, conditional1, operator;
			// NOT selects a different pair of comparison operators and a different joining
			// operator. Each comparison takes its bound's error offset, and the joining node takes
			// the NOT token's offset.
			if( not.getOperatorApplyNot() ) {
				conditional0 = 29;
				conditional1 = 28;
				operator = 3;
			} else {
				conditional0 = 30;
				conditional1 = 31;
				operator = 2;
			}

			Expr greaterEqual = low.getExpr();
			Expr lessEqual = high.getExpr();

			ExprBinaryOperator leftOperand =
					new ExprBinaryOperator(greaterEqual.getErrorOffset(),
							(short) conditional0, expr, greaterEqual );
			ExprBinaryOperator rightOperand =
					new ExprBinaryOperator(lessEqual.getErrorOffset(),
							(short) conditional1, cloned_expr, lessEqual );
			return new ExprBinaryOperator(not.getTokenOffset(),
					(short) operator, leftOperand, rightOperand );
		}


	// [NOT] binary operation [operand] creation
/* package */ static Expr createBinaryOperationWithNot( ParseResult left,
			ParseResult not, ParseResult right ) {

			// The operator comes from the not-part, and applyOperatorNot then wraps the result
			// when that part carried NOT.
			Expr expr = new ExprBinaryOperator(left, not.getOperator(),
												not, right );
			expr = applyOperatorNot( not, expr );
			return expr;
		}

/* package */ static Expr createCompWithSubQ(ParseResult left, short compare_op,
		short quantity, ParseResult right, boolean not_in) throws ULjException {
		DfoSubQuery subquery = (DfoSubQuery)right.getDfo();
		// A SELECT * has no select list yet, so it is rejected with -151; a union's select list is
		// built from its branches when it is analysed.
		if( subquery.getSelect() == null && !(subquery.getChild() instanceof DfoUnionAll) ) {
			JrException.throwException(-151, subquery);
		}
		// The subquery is referenced through its first select-list entry, column 0.
		Expr expr = new ExprSubQueryRef(subquery, 0, subquery.getErrorOffset());
		// for quantifier 36 negate the comparison and the overall result
		if( quantity == 36 ) {
			compare_op = Oper.negateComparison(compare_op);
			not_in = ! not_in;
		}
		Expr left_expr = left.getExpr();
		ExprBinaryOperator comparison = new ExprBinaryOperator(left_expr.getErrorOffset(),
				compare_op, left_expr, expr );
		 expr = new
		    ExprSubQueryAny(subquery.getErrorOffset(), quantity, comparison, subquery);
		// not_in, possibly flipped above, wraps the quantified comparison in the same operator 4
		// node that createLogicalNot builds.
		if( not_in ) {
		    expr = new ExprUnaryOperator(expr.getErrorOffset(), (short) 4, expr);
		}
		return( expr );
	}

	/* package */ static Expr createLogicalNot(Expr expr) {
		return new ExprUnaryOperator(expr.getErrorOffset(), (short) 4, expr);
	}

/* package */ Expr createReference() throws ULjException {
		// By default a reference is an ExprTempRef over this node; ExprColumnRef overrides this
		// with a plain clone.
		return new ExprTempRef(this);
	}

	// NOT [binary operation] operand creation
/* package */ static Expr createUnaryOperationWithNot(ParseResult right,
																ParseResult not) {
		Expr expr = new ExprUnaryOperator(not.getOperator(), not, right );
		expr = applyOperatorNot( not, expr );
		return( expr );
	}

/* package */ void deduceAggregation() {/* default */}
/* package */ void deduceAggregation(Expr left) {
		if( left != null ) {
			// With a null operand the flag is left as it was.
			_aggregate = left.isAggregate();
		}
	}
/* package */ void deduceAggregation(Expr left, Expr right) {
		// The result is aggregate if either operand is; a null operand counts as non-aggregate.
		_aggregate = (left != null) && left.isAggregate() ||
				( right != null && right.isAggregate() );
	}

/* package */ Expr deleteConjunct(Expr conjunct) {
		// Removes the node that is identical to conjunct from a tree of operator 2 nodes and
		// returns the new root, or null when this node itself is the one removed. When one side of
		// an operator 2 node vanishes, the node is replaced by its other side: deleting B from (A
		// op2 B) returns A. The search never goes inside nodes of other kinds.
		Expr result = null;
		if( conjunct != this ) {
			result = this;
			if( this instanceof ExprBinaryOperator ) {
				ExprBinaryOperator expr = (ExprBinaryOperator)this;
				if( expr.getOperator() == 2 ) {
					Expr left = expr.getLeft().deleteConjunct(conjunct);
					Expr right = expr.getRight().deleteConjunct(conjunct);
					if( left == null ) {
						result = right;
					} else if( right == null ) {
						result = left;
					} else {
						expr.setLeft(left);
						expr.setRight(right);
					}
				}
			}
		}
		return result;
	}

/* package */ final void evaluateExpression( PrepStmtBase statement ) throws ULjException {
		// Bottom-up order evaluates the operands before the operator that reads their flags and
		// values.
		ExprIterBottomUp iter = new ExprIterBottomUp(this);
		Expr c;
		try {
			while( (c = iter.next()) != null ) {
				c.evaluate(statement);

			}
		} finally {
			// An error midway must not leave the tree's links reversed.
			iter.complete();
		}
	}

/* package */ static void evaluateExpression(PrepStmtBase statement, Expr tree)
																throws ULjException {
		if( tree != null ) {
			tree.evaluateExpression(statement);
		}
	}

	/* package */ final byte evaluatePredicate( PrepStmtBase statement )
															throws ULjException {
		// Evaluates the whole tree, then reports the root's outcome.
		evaluateExpression(statement);
		return getConditionalResult();
	}

	// find the expression at the specified (1-based) position in the specified list of expressions
/* package */ static Expr findExpr( ExprList left, int index ) {
		// Returns null when the index is past the end of the list.
		ExprList iter = findListExpr(left, index);
		Expr expr = null;
		if( iter != null ) {
			expr = iter.getLeft();
		}
		return expr;
	}

/* package */ static ExprList findListExpr( ExprList left, int index ) {
		ExprList found = null;
		// The index is 1-based. With index 2 it drops to 1 at the first entry and to 0 at the
		// second, which is returned. An index of 0 or less never reaches 0, so the walk ends with
		// null, as it does past the end.
		while( left != null ) {
			if( --index == 0 ) {
				found = left;
				break;
			}
			left = (ExprList)left.getRight();
		}
		return found;
	}


/* package */ static void findOuterReferences(Expr expr, JrArray ar,
						DfoSubQuery subquery ) throws ULjException {
		if( expr != null ) {
			// Each node reports its own outer references; the base version records nothing.
			ExprIterBottomUp iter = new ExprIterBottomUp(expr);
			Expr c;
			while( (c = iter.next()) != null ) {
				c.findOuterReferences(ar, subquery);

			}
		}
	}

   void findOuterReferences(JrArray ar,
									DfoSubQuery subquery ) throws ULjException {
	}

/* package */ void generate(Preparer prep ) throws ULjException {/* default */}

/* package */ static void generate(Expr expr, Preparer prep)
																throws ULjException {
		if( expr != null ) {
			expr.generate(prep);
		}
	}

/* package */ JrValue generateValue() throws ULjException {
	// Without a preparer the value is created with no database.
	return Factory.createValue(_domain, null);
}
/* package */ JrValue generateValue(Preparer prep) throws ULjException {
	return Factory.createValue(_domain, prep.getPreparedStatement()
								.getConnection().getDatabase());
}

/* package */  byte getConditionalResult() {
		// A null result also maps to FALSE, so callers can't tell unknown from false here.
		return !_is_true || _is_null ? FALSE : TRUE;
	}
	
	// returns the i-th expr: 0->left most ANDed conjunct
/* package */ Expr getConjunct(int index) {
		// Walks down through operator 2 nodes and numbers their non-operator-2 descendants from 0,
		// left to right. For a root that is not an operator 2 node, index 0 returns the root and
		// any other index returns null.
		Expr found = null;
		TreeIterable iterable = null;
		TreeIterable child;
		TreeIterable current = this;
		int counter = 0;
		while( true ) {
			while( (current instanceof ExprBinaryOperator &&
					((ExprBinaryOperator)current).getOperator() == 2) ) {
				// traverseChildFirst is given the parent, and traverseChildReset hands it back
				// later, so the walk keeps no stack of its own.
				child = current.traverseChildFirst(iterable);
				iterable = current;
				current = child;
			}
			// A match is only recorded here, because the walk must run on to the root so that each
			// node it entered is reset on the way up.
			if( counter == index ) {
				found = (Expr)current;
			}
			++counter;
			// climb back up until an ancestor has a next child
			while( true ) {
				if( iterable == null ) {
					return found;
				}
				child = iterable.traverseChildReset(current);
				current = iterable.traverseChildNext(child);
				if( current != null ) {
					break;
				}
				// This node has no further child, so the walk moves up one level, using the parent
				// returned by traverseChildReset.
				current = iterable;
				iterable = child;
			}
		}
	}

/* package */ final JrDomain getDomain() {
		return _domain;
	}

/* package */ final short getErrorOffset() {
		return _error_offset;
	}

/* package */ final static JrDomain getNumericDomain(Preparer prep, JrDomain domain)
																throws ULjException {
		JrDomain result;
		// Maps an operand's type to a type 3 domain. Most codes get a fixed precision; types 4, 5
		// and 9 take the preparer's default precision and scale; type 3 is kept as it is; any
		// other type raises a conversion error.
		switch( domain.getType() ) {
			case 0:
				result = JrDomain.makeDomain(3, 1 );
				break;
			case 1:
			case 22:
				result = JrDomain.makeDomain(3, 5 );
				break;
			case 2:
			case 21:
				result = JrDomain.makeDomain(3, 10 );
				break;
			case 3:
				result = domain;
				break;
			case 4:
			case 5:
			case 9:
				result = JrDomain.makeDomain(3,
				prep.getDefaultPrecision(), prep.getDefaultScale());
				break;
			case 6:
			case 20:
			case 23:
				result = JrDomain.makeDomain(3, 20 );
				break;
			case 19:
				result = JrDomain.makeDomain(3, 3 );
				break;
			case 24:
				result = JrDomain.makeDomain(3, 1 );
				break;
			default:
				JrException.throwConvErrException(domain.getType(), 3);
				return null;
		}
		return result;
	}

/* package */ final JrDomain getNumericDomain(Preparer prep) 
								throws ULjException {
		JrDomain new_domain = getNumericDomain(prep, _domain);
		// A null constant also adopts the numeric domain as its own.
		if( _domain == JrDomain.NULL ) {
			setNullConstantDomain(prep, new_domain );
		}
		return new_domain;
	}

/* package */ Expr getReferencedExpression() {
		return this;
	}

/* package */ final static JrDomain getRemainderDomain(JrDomain d1, JrDomain d2)
																throws ULjException {
		// Starts from d2's precision and scale and widens to d1's scale when that is larger,
		// adding the extra digits to the precision, capped at 127. For example, d2 with precision
		// 10 and scale 2 and d1 with scale 4 give precision 12 and scale 4.
		int precision = d2.getPrecision();
		int scale = d2.getScale();
		int left_scale = d1.getScale();
		if( scale < left_scale ) {
			precision += (left_scale - scale);
			if( precision > 127 ) {
				precision = 127;
			}
			scale = left_scale;
		}
		return Factory.createDomain(3, precision, scale);
	}

/* package */ final boolean isAggregate() {
		return _aggregate;
	}

/* package */  boolean isAggregateFunction() {
		return false;
	}

/* package */ boolean isBlob() {
		return _domain.getType() == 12;
	}

/* package */ boolean isClob() {
		return _domain.getType() == 10;
	}
/* package */ final boolean isConditional() {
		// Compared by identity with the shared CONDITIONAL domain.
		return _domain == JrDomain.CONDITIONAL;
	}

/* package */ final boolean isFalse() {
		return !_is_true && !_is_null;
	}

/* package */ final boolean isNull() {
		return _is_null;
	}

/* package */ final boolean isTrue() {
		return _is_true && !_is_null;
	}

/* package */ final boolean isUnknown() {
		return _is_null;
	}

/* package */ Expr makeReferenceForAggregate( DfoSubQuery subquery ) {
		return subquery.makeReferenceForAggregate(this);

	}

	// wraps aggregate function with a subquery reference
	// start with the tree, traverse top down
/* package */ static Expr makeReferencesForAggregateExpr( DfoSubQuery subquery,
																Expr tree ) {
		if( tree != null ) {
			// Each node may return a replacement. Its aggregate flag is recomputed and it is
			// swapped in, and the root is read back from the iterator afterwards because the top
			// node itself may have been replaced.
			ExprIterTopDown iter = new ExprIterTopDown(tree);
			Expr c;
			while( (c = iter.next()) != null ) {
				Expr matched = c.makeReferenceForAggregate(subquery);
				matched.deduceAggregation();
				if( matched == c ) {/* empty */} else {
					iter.replace(matched);
				}
			}
			tree = iter.getRoot();
		}
		return tree;
	}

/* package */ Expr matchable() {
		return getReferencedExpression();
	}

/* package */ abstract void evaluate( PrepStmtBase statement )
																throws ULjException;

/* package */ abstract Expr analyze(Preparer preparer)
																throws ULjException;

/* package */ abstract Expr cloneSelf(JrConnection conn)
																throws ULjException;

/* package */ abstract JrValue getValue() throws ULjException;
/* package */ abstract boolean matches(Expr right);
 	 	public TreeIterable traverseChildReset(TreeIterable child) { return null; }
 	 	public TreeIterable traverseChildNext(TreeIterable prev_child) { return null; }
	public TreeIterable traverseChildFirst(TreeIterable new_parent) { return null; }

	protected void propogateFlags(){/* default */}
/* package */ final protected void propogateFlags(Expr child) {
		// Copies the null, truth and aggregate flags from a single child, for nodes that pass a
		// child's outcome through.
		_is_null = child._is_null;
		_is_true = child._is_true;
		_aggregate = child._aggregate;
	}

/* package */  boolean referencesTable(ValidatorForTableRefs validator) {
		return false;
	}

/* package */  static void removeSubQueryReferences(Preparer prep, Expr expr)
					throws ULjException {
		if( expr != null ) {
			// Bottom-up pass that turns subquery references into the nodes they stand for and
			// optimizes nested subqueries. List nodes and plain nodes recompute their aggregate
			// flag from children already handled. The preparer passed in must be a PreparerQuery.
			PreparerQuery preparer = (PreparerQuery)prep;
			ExprIterBottomUp iter = new ExprIterBottomUp(expr);
			Expr c;
			while( (c = iter.next()) != null ) {
				if( c instanceof ExprList ) {
					c.deduceAggregation();
				} else {
					Expr	matchable = c.getReferencedExpression();
					// ExprAtomicSelect has to be tested before ExprSubQueryRef because it extends
					// that class.
					if( matchable instanceof ExprAtomicSelect ) {
						((ExprAtomicSelect)matchable).
									getSubQuery().optimizeQuery(preparer);
					} else if( matchable instanceof ExprSubQueryRef ) {
						ExprSubQueryRef subqref = (ExprSubQueryRef)matchable;
						DfoSubQuery subquery = subqref.getSubQuery();
						ExprList list = subquery.getSelect();
						// Column numbers are 0-based: column 2 moves two entries to the right of
						// the head of the select list.
						for( int column = subqref.getColumnNumber(); column > 0; --column) {
							list = (ExprList)list.getRight();
						}
						Expr subq_expr = list.getLeft();
						if( subq_expr instanceof ExprColumnRef ) {
							// A column is cloned, and the clone is written both into this tree
							// and back into the subquery list so that both hold the same node.
							subq_expr = cloneExpr(preparer.getPreparedStatement()
										.getConnection(), subq_expr);
							iter.replace(subq_expr);
							list.setLeft(subq_expr);
						} else {
							// Any other value is read as the subquery computed it, from a cast in
							// its list that holds the value (a cast there holds it already): the
							// subquery's NULL-extended row of an outer join nulls its list
							// (DfoSubQuery.makeRowNull), while a constant, or an expression
							// computed again over the nulled columns, would keep a value.
							if( !(subq_expr instanceof ExprUnaryOperator
									&& ((ExprOperator)subq_expr).getOperator() == 15) ) {
								ExprUnaryOperator cast = Preparer.createConversion(subq_expr.getDomain(),
												subq_expr);
								cast.setExecutionNumber(60);
								subq_expr = cast;
								list.setLeft(subq_expr);
							}
							iter.replace(new ExprTempRef(subq_expr));
						}
					} else if( matchable instanceof ExprSubQuery ) {
						ExprSubQuery subq = (ExprSubQuery)matchable;
						DfoSubQuery subquery = subq.getSubquery();
						// The subquery is optimized and its own references removed; a quantified
						// comparison also has its comparison tree handled.
						preparer.optimizeQuery(subquery);
						Dfo.removeSubQueryReferences(preparer, subquery);
						if( matchable instanceof ExprSubQueryAny ) {
							removeSubQueryReferences(preparer,
										((ExprSubQueryAny)subq).getComparison());
						}
					} else {
						c.deduceAggregation();
					}
				}
			}
		}
	}

/* package */ static void removeSubQueryReferencesFromList(Preparer prep, ExprList list)
						throws ULjException {
		removeSubQueryReferences(prep, list);
	}

/* package */ final void setAggregate() {
		_aggregate = true;
	}

/* package */ final void setDomain(JrDomain domain) {
		_domain = domain;
	}

/* package */ final void setDomainConditional() {
		_domain = JrDomain.CONDITIONAL;
	}

/* package */ final void setNotAggregate() {
		_aggregate = false;
	}

/* package */ final void setNotNull() {
		_is_null = false;
	}

/* package */ final void setNull() {
		_is_null = true;
	}
	// called when there is no other choice of a domain
	// just make it the specified one
/* package */  void setNullConstantDomain(Preparer prep, JrDomain domain) throws ULjException {
		_domain = domain;
	}

/* package */ final void setNullIndicator( boolean is_null ) {
		_is_null = is_null;
	}

/* package */ final void setTrue(boolean is_true) {
		_is_true = is_true;
		// Setting a truth value also clears the null flag, so the result becomes known.
		_is_null = false;
	}

/* package */ final void setUnknown() {
		_is_null = true;
	}
	
	// Replace all occurrences of an expression which matches a group by expression with
	// a reference to that group by expression and return the possibly modified
	// current expression.
/* package */ Expr substituteGroupBy(ExprList group_by)
							throws ULjException {
		// Each node may replace itself through the iterator; the base version leaves nodes
		// unchanged.
		ExprIterTopDown iter = new ExprIterTopDown(this);
		Expr c;
		while( (c = iter.next()) != null ) {
			c.substituteGroupBy(iter, group_by);
		}
		Expr tree = iter.getRoot();
		// After the replacements, a bottom-up pass recomputes the flags so that parents see the
		// references now in place; the rewritten root must then be aggregate or a constant, or
		// -149 is raised.
		ExprIterBottomUp rev_iter = new ExprIterBottomUp( tree );
		while( (c = rev_iter.next()) != null ) {
			c.propogateFlags();
		}
		if( ! (tree.isAggregate() || ( tree instanceof ExprConstant) ) ) {
			JrException.throwException(-149, "non-aggregate", tree);

		}
		return tree;
	}


/* package */  Expr substituteGroupBy(ExprIter iter, ExprList group_by)
							throws ULjException {
		return this;
	}

/* package */  static Expr substituteGroupBy(ExprIter iter, ExprList group_by, Expr expr)
							throws ULjException {
		Expr rvalue = null;
		rvalue = expr;
		// The group-by list is searched in order, and with no match the expression comes back
		// unchanged. A null iter leaves the tree untouched and only returns the reference.
		while( group_by != null ) {
			// More than one group by element registers match. In
			// this case the first takes precedence
			ExprGroupBy group_by_al = (ExprGroupBy)group_by.getLeft();
			if( group_by_al.getExpression().matches(expr) ) {
				rvalue = new ExprTempRef(group_by_al);
				if( iter != null ) {
					iter.replace(rvalue);
				}
				break;
			}
			group_by = group_by.getRightList();
		}
		return rvalue;
	}

	protected final void throwException(int errorCode)
							throws ULjException {
		JrException.throwException(errorCode, this);
	}

/* package */  boolean traverseAll(TraverseAll all) throws ULjException {
		return false;
	}

	// constants are accepted and marked as aggregate
/* package */ void verifyAggregateOrConstant() throws ULjException {
		if( !_aggregate &&	( !(this instanceof ExprConstant) ) ) {
			throwException(-149);
		} else {
			_aggregate = true;
		}
	}

	final void verifyConditional() throws ULjException {
		// Raises -156 when a conditional is required but the node has another domain;
		// verifyNotConditional raises the same code in the opposite case.
		if( !isConditional() ) {
			throwException(-156);
		}
	}

/* package */ final void verifyNotConditional() throws ULjException {
		if( isConditional() ) {
			throwException(-156);
		}
	}
}
