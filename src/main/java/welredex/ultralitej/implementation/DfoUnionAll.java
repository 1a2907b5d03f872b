/*
 * Merges the rows of several child operators into one result stream, column by column. append
 * fills the child array, and analyzeUnion checks that every child has the same column count. It
 * then works out one common domain per column and gives each child a select list of references
 * cast to that domain. buildReferenceList exposes those columns to the parent query. At run time
 * prepare or restart chooses a start child, and fetch drains the children one after another in the
 * fetch direction, evaluating the current child's select list for each row it returns.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class DfoUnionAll extends Dfo {

// visitor fields
	private int _traversal_no;

	/**
	 * One select list per child, indexed like _children; it is empty until analyzeUnion prepends
	 * one cast reference per union column.
	 */
	private ExprList [] _child_select;
	private Dfo [] _children;

	private Dfo _lookup_link;
	/**
	 * Chain of column references linked through setNextReference; addColumnReference prepends, so
	 * the newest reference is the head.
	 */
	private ExprColumnRef _references;

	/**
	 * Index of the child that fetch is reading; prepare and restart set it to the first or last
	 * child depending on direction.
	 */
	private int _curr_child;
	private boolean _is_distinct;

	DfoUnionAll( int num_children, boolean is_distinct )
	{
		// append fills _children in order, using _traversal_no as its cursor.
		_children = new Dfo[num_children];
		_child_select = new ExprList[num_children];
		_is_distinct = is_distinct;
	}

	void addColumnReference( ExprColumnRef ref )
	{
		ref.setNextReference( _references );
		_references = ref;
	}

	void analyzeUnion( Preparer preparer ) throws ULjException
	{
		int num_children = _children.length;
		// Column numbers here are 1-based, and column 1 returns the whole first select list, so
		// countList gives the first child's column count; a child with a different count raises
		// error -153.
		int num_cols = getUnionChildListExpr( _children[0], 1 ).countList();

		for ( int i = num_children; i > 1; )
		{
			--i;
			ExprList select = getUnionChildListExpr( _children[i], 1 );
			if ( num_cols != select.countList() ) {
				JrException.throwException( -153, select );
			}
		}

		// compute the domain of the union expressions
		for ( int j = num_cols; j > 0; --j )
		{
			JrDomain union_domain;
			short string_size;
			short int_domain_size;
			int int_domain_scale;

			union_domain = JrDomain.NULL;
			string_size = 0;
			int_domain_size = 1;
			int_domain_scale = 0;

			// Folds each child's domain for column j into union_domain: the first typed child sets
			// it, and each later child is merged through getCompareDomain.
			for ( int i = num_children; i > 0; )
			{
				--i;
				ExprList select = getUnionChildListExpr( _children[i], j );
				JrDomain child_domain, compare_domain;

				child_domain = select.getDomain();

				if( _is_distinct )
				{
					/** LOBs cannot be part of a distinct union.
					*/
					
					if( child_domain.isBLOB() || child_domain.isCLOB())
					{
						JrException.throwException( -710,
																								select );
					}
				}

				if ( union_domain.getType() == 0 )
				{
					union_domain = child_domain;
				}
				else
				{
					// must be compatible types
					compare_domain = select.getCompareDomain( preparer, union_domain, child_domain );
					if ( compare_domain.getType() == 3 ) {
						// new NUMERIC domain built from the sizes gathered so far
						compare_domain = Factory.createDomain(
														3,
														int_domain_size,
														int_domain_scale );
					}
					union_domain = compare_domain;
				}

				switch ( union_domain.getType() )
				{
				default:
					break;
				case 9:
				case 11:
					// get the max length of the two
					short child_string_size = select.getDomain().getSize();
					if ( child_string_size > string_size )
					{
						string_size = child_string_size;
					}
					break;
				// Numeric sizes build up across children: each child's domain, converted to
				// numeric if it isn't, is combined with the current union domain, and the result
				// sizes the NUMERIC domain built for the next child.
				case 3:
					{
						// get new union domain sizes
						JrDomain child_int_domain = select.getDomain();
						// need to convert non-NUMERIC child expressions
						if (child_domain.getType() != 3) {
							child_int_domain = select.getNumericDomain(preparer);
						}
						JrDomain int_result_domain =
							ExprOperator.combineNumericDomains( child_int_domain, union_domain );
						int_domain_size = int_result_domain.getSize();
						int_domain_scale = int_result_domain.getScale();
					}
					break;
				} // end switch
			} // end for all children

			// assign real_domain sizes
			int domain_size;

			// Sets the final size: types 9 and 11 take the longest child size, so children of size
			// 10 and 25 give 25; types 10 and 12 get 0; the numeric case takes the combined size;
			// other types use their constant size.
			switch ( union_domain.getType() )
			{
			default:
				domain_size = JrDomain.getConstantDomainSize( union_domain.getType() );
				break;
			case 9:
			case 11:
				domain_size = string_size;
				break;
			case 10:
			case 12:
				domain_size = 0;
				break;
			case 3:
				domain_size = int_domain_size;
				break;
			} // end switch
			
			union_domain.setSize(domain_size);

			// update select lists in all children
			for ( int i = num_children; i > 0; )
			{
				--i;
				ExprList select = getUnionChildListExpr( _children[i], j );
				Dfo child = _children[i];
				Expr expr;
				if( child instanceof DfoTempTableBase )
				{
					expr = new ExprColumnRef ( 	child, j - 1, 
															select.getDomain(),
                                                            select.getErrorOffset()
					                                          ).analyze( preparer );
				}
				else
				{
					expr = new ExprSubQueryRef( (DfoSubQuery)child, j - 1,
                                                            select.getErrorOffset()
                                          ).analyze( preparer );
				}

				expr = Expr.addCast( preparer, expr, union_domain, true );
				expr = new ExprList( expr.getErrorOffset(), expr, _child_select[i] );
				_child_select[i] = (ExprList) expr;
			}
		} // end for all columns
	}

	void append( Dfo child )
	{
		// A call past the number of children given to the constructor throws
		// ArrayIndexOutOfBoundsException.
		_children[_traversal_no++] = child;
	}

	/**
	 * Puts the union's column references in as the subquery's whole select list when new_list is
	 * null, or else after new_list, and returns the last element so the caller can keep appending.
	 */
	@Override
	ExprList buildSelectAll( short set_quantifier, ExprList new_list, DfoSubQuery subq )
		throws ULjException
	{
		// doesn't use set_quantifier so we don't look at it
		ExprList r_list = buildReferenceList();

		if ( new_list == null )
		{
			subq.setSelectList( r_list );
		}
		else
		{
			new_list.setRight( r_list );
		}
		return r_list.findRightmost();
	}

	ExprList buildReferenceList()
	{
		// Builds one reference to this union per column of the first child's analysed list,
		// numbered from 0; it returns null if that list is empty.
		ExprList child_select = _child_select[0];
		ExprList first_list = null;
		ExprList curr_list = null;
		int i = 0;

		while ( child_select != null )
		{
			ExprColumnRef expr = new ExprColumnRef( this, i, child_select.getDomain(),
                                                            child_select.getErrorOffset() );
			ExprList list = new ExprList( expr );
			if ( first_list == null )
				first_list = list;
			else
				curr_list.setRight( list );

			curr_list = list;
			child_select = child_select.getRightList();
			++i;
		}
		return first_list;
	}

	void findOuterReferences( JrArray params, DfoSubQuery subq, int col_no )
		throws ULjException
	{
		// must analyze the select list to find any outer references therein
		++col_no;
		for ( int i = _child_select.length; i > 0; )
		{
			--i;
			Expr.findOuterReferences( _child_select[i].getListOperand(col_no).getLeft(),
																params, subq );
		}
	}

	@Override
	final void generate( Preparer preparer ) throws ULjException
	{
		for ( int i = _child_select.length; i > 0; )
		{
			--i;
			Preparer.generateExprTree( _child_select[i], preparer );
		}
	}

	Dfo getCurrentChild()
	{
		return _children[_curr_child];
	}

	ExprList getCurrentSelectList()
	{
		return _child_select[_curr_child];
	}

	@Override
	Dfo getLookupLink()
	{
		return _lookup_link;
	}

	/**
	 * Descends through temp-table wrappers and the first child of nested unions to the underlying
	 * subquery, then steps right n - 1 times; it returns null if the list has fewer than n
	 * columns.
	 */
	ExprList getUnionChildListExpr( Dfo child, int n ) throws ULjException
	{
		for ( ;; )
		{
			if( child instanceof DfoTempTableBase )
			{
				child = ((DfoTempTableBase)child).getChild();
			}
			else if( child instanceof DfoUnionAll )
			{
				child = ((DfoUnionAll)child)._children[0];
			}
			else
			{
				break;
			}
		}

		ExprList select_list = ((DfoSubQuery)child).getSelect();
		while ( n > 1 && select_list != null )
		{
			select_list = (ExprList)select_list.getRight();
			--n;
		}
		return select_list;
	}

	@Override
	void makeRowNull( PrepStmtBase stmt ) throws ULjException
	{
		_children[_curr_child].makeRowNull( stmt );
		// Re-evaluating the select list copies the nulled child row into the union's output
		// columns.
		_child_select[_curr_child].evaluateExpression( stmt );
		_state = 0;
	}

	@Override
	boolean optimizeForGroupBy( PreparerQuery preparer, DfoSubQuery subq )
	{
		return false;
	}

	@Override
	void removeSubQueryReferences( Preparer preparer ) throws ULjException
	{
		for ( int i = _children.length; i > 0; )
		{
			--i;
			Expr.removeSubQueryReferencesFromList( preparer, _child_select[i] );
		}
	}

	@Override
	void semanticCheckDown( Preparer preparer )
	{
		_lookup_link = preparer.setLookupLink( this );
	}

	@Override
	Dfo semanticCheckUp( Preparer preparer ) throws ULjException
	{
		analyzeUnion( preparer );

		Dfo new_child = this;

		// A distinct union hands the caller a DfoTempTableUnionDistinct that wraps this node and
		// creates its table in the current subquery; otherwise the node returns itself.
		if( _is_distinct )
		{
			// we will make this a DfoTempTableUnionDistinct and create table.
			DfoSubQuery parent_subQ = preparer.getCurrentSubQuery();
			DfoTempTableUnionDistinct new_temptblChild = new DfoTempTableUnionDistinct( parent_subQ, this );
			new_temptblChild.createTable( (PreparerQuery)preparer, parent_subQ );
			new_child = new_temptblChild;
		}
		return( new_child );
	}

	@Override
	final byte complete( PrepStmtBase stmt ) throws ULjException
	{
		for ( int i = 0; i < _children.length; ++i )
		{
			_children[i].complete( stmt );
		}
		_state = -4;
		return _state;
	}

	@Override
	final void createPlan( StringBuffer plan )
	{
		plan.append( "union" );

		// Children are listed last first, so children A, B, C print as union(C,B,A).
		char c = '(';
		for ( int i = _children.length; i > 0; )
		{
			plan.append( c );
			c = ',';
			--i;
			_children[i].createPlan( plan );
		}
		plan.append( ')' );
	}

	@Override
	final byte fetch( PrepStmtBase stmt, byte fetch_type ) throws ULjException
	{
		byte result = _state;
		for ( ;; )
		{
			// Running past either end parks _curr_child on the last or first child, so a fetch in
			// the other direction resumes there. For example, forward over two children: child 0
			// ends, the index moves to 1, child 1 returns rows until it ends, then the index
			// reaches 2 and is reset to 1 with result 1.
			if ( _curr_child >= _children.length && fetch_type == 1 )
			{
				_curr_child = _children.length - 1;
				result = 1;
				break;
			}
			else if ( _curr_child < 0 && fetch_type == -1 )
			{
				_curr_child = 0;
				result = -1;
				break;
			}
			result = _children[_curr_child].fetch( stmt, fetch_type );
			// Result 0 means the child produced a row; any other result moves to the next child in
			// the fetch direction.
			if ( result == 0 )
			{
				_child_select[_curr_child].evaluateExpression( stmt );
				break;
			}
			else if ( fetch_type == 1 )
				_curr_child++;
			else
				_curr_child--;
		}
		_state = result;
		return result;
	}

	@Override
	boolean hasDeletedRow()
	{
		// A deleted row can only be reported while positioned on a row.
		if ( _state == 0 )
			return _children[_curr_child].hasDeletedRow();
		else
			return false;
	}

	@Override
	final byte prepare( PrepStmtBase stmt, byte fetch_type ) throws ULjException
	{
		for ( int i = 0; i < _children.length; ++i )
		{
			_children[i].prepare( stmt, fetch_type );
		}
		if ( fetch_type == 1 )
			_curr_child = 0;
		else
			_curr_child = _children.length - 1;
		// Forward starts at -1 and backward at 1, the values fetch returns after running off the
		// start and the end.
		_state = (fetch_type == 1) ? (byte) -1 : (byte) 1;
		return _state;
	}

	@Override
	final byte restart( PrepStmtBase stmt, byte fetch_type ) throws ULjException
	{
		for ( int i = 0; i < _children.length; ++i )
		{
			_children[i].restart( stmt, fetch_type );
		}
		if ( fetch_type == 1 )
			_curr_child = 0;
		else
			_curr_child = _children.length - 1;
		_state = (fetch_type == 1) ? (byte) -1 : (byte) 1;
		return _state;
	}

	@Override
	public TreeIterable traverseChildFirst( TreeIterable next )
	{
		// Each traversal call stores next into a child slot and returns what the slot held;
		// traverseChildNext advances _traversal_no, and traverseChildReset swaps the current slot
		// again, so passing a returned child back restores it.
		_traversal_no = 0;
		Dfo first = _children[0];
		_children[0] = (Dfo) next;
		return first;
	}

	@Override
	public TreeIterable traverseChildNext( TreeIterable next )
	{
		Dfo result = null;
		_traversal_no++;
		if ( _traversal_no < _children.length ) {
			result = _children[ _traversal_no ];
			_children[ _traversal_no ] = (Dfo) next;
		}
		return result;
	}

	@Override
	public TreeIterable traverseChildReset( TreeIterable next )
	{
		Dfo child = _children[ _traversal_no ];
		_children[_traversal_no] = (Dfo) next;
		return child;
	}

}
