package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

// This class attempts to use a LIKE predicate to establish upper and lower bounds on a index.

final class DfoLikeScan extends DfoIndexScan  {

    private Expr _like_pattern; // the right hand side of the LIKE predicate
    private JrValue _beg_key; // beginning of the scan (derived from the like pattern)
    private JrValue _end_key; // end of the scan (derived from the like pattern)
    private boolean _have_bounds; // whether _beg_key and _end_key represent a vaild range.

    DfoLikeScan(DfoTableScan table_scan,Expr like_pattern) throws ULjException {
        super(table_scan,(short) 1,false,null,null);
	_like_pattern = like_pattern;
    }

    /**
     * scan values in the direction indicated by the scan order,
     * setting the state if a boudary is hit
     */
    protected void checkFetch(PrepStmtBase prepStmt, byte direction) throws ULjException {

	// Without bounds the scan runs unfiltered, and this check does nothing.
	if (_have_bounds) {

	    int columns[]=_index.getColumnNumbers();
	    CharValue value=(CharValue)_table_use.getRow().getValue(columns[0]);
	    boolean isAscending=true;
	    if (direction==1) {
		isAscending=true;
	    } else {
		isAscending=false;
	    }
	    boolean inRange=true;
	    if (value.isNull()) {
		inRange=false;
	    } else {
		CharValue pattern=(CharValue) _beg_key;
		int patternLength=pattern.getSize();
		// A value shorter than the prefix cannot start with it.
		if (patternLength>value.getSize()) {
		    inRange=false;
		} else {
		    char[] data = pattern.getData();
		    char[] value_data=value.getData();
		    // Just compare the shorter of the input pattern and the value
		    while (patternLength-->0) {
			if (data[patternLength]==value_data[patternLength]) {
			    continue;
			}
			if (Character.toLowerCase(data[patternLength])==Character.toLowerCase(value_data[patternLength])) {
			    continue;
			}
			inRange=false;
			break;
		    }
		} 
	    }
	    if (!inRange) {
		// Leaving the prefix range ends the scan: +1 going forward, -1 going backward.
		if(isAscending) {
		    _state=(byte)+1;
		} else {
		    _state=(byte)-1;
		}
	    } 
	}
    }

    /**
     * The bound keys take their size from the pattern's domain plus one character for the high
     * sentinel, so they can hold any prefix the pattern yields.
     */
    void generate(Preparer preparer) throws ULjException {

        super.generate(preparer);

        // generate nodes for the like pattern
        Preparer.generateExprTree(_like_pattern,preparer);

        // setup the end points
        JrDomain domain = JrDomain.makeDomain(9,_like_pattern.getDomain().getSize()+1);
	_beg_key = new CharValue(domain);
	_end_key = new CharValue(domain);
    }

    final boolean traverseAll(TraverseAll traversal) throws ULjException {
        return traversal.visitAll(_like_pattern);
    }

    /**
     * Positions the index table lowerbound and upperbound visitors to the correct input location
     for the DfoIndexScan.
     */
    protected void start(PrepStmtBase prepStmt, byte direction) throws ULjException {
	// assume the search pattern has same
	// domain as first index column
	_have_bounds=false;
	_like_pattern.evaluateExpression(prepStmt);
	if (!_like_pattern.isNull()) { 
	    // The bounds are valid only if Like.setLikeValue can derive a prefix from the pattern.
	    _have_bounds=Like.setLikeValue(_beg_key,_like_pattern.getValue());
	}
	if (_have_bounds) {
	    boolean isForward=true;
	    // Effective direction is the fetch direction, flipped once by reverse order and once more
	    // by a descending first index column.
	    if (direction==-1) {
		isForward=false;
	    }
	    if (this._reverse_order) {
		isForward=!isForward;
	    }
	    Boolean index_dir = _index.getOrder(0);
	    if (index_dir==JrIndex.BWD) {
		isForward=!isForward;
	    }
	    // change the roles of the upper and lower bound,
	    // keeping in mind that in the case where the index uses descending order,
	    // then the roles are reversed
	    JrValue eptemp=_beg_key;
	    _beg_key=_end_key;
	    _end_key=eptemp;

	    _beg_key.set(_end_key);
	    if (!isForward) {
		CharValue upperbound=(CharValue)_end_key;
		int valsize=upperbound.getSize();
		// Writes at index valsize, so the buffer needs room beyond the current size.
		upperbound.getData()[valsize]=(char)0xFFFF;
		upperbound.setSize(valsize+1);
		
	    } 
	    _values[0]=_end_key;

	    _table_use.positionInternal(_values,direction);
	    _state=_table_use.getPhysicalState();
	    
	} else {
	    // With no usable prefix the scan just steps the table one row.
	    if (direction==1) {
		_table_use.next();
	    } else {
		_table_use.previous();
	    }
	    _state=_table_use.getPhysicalState();
	}
    }

    final void createPlan(StringBuffer sb) {
        createPlan(sb,"like-scan");
    }

    
}
