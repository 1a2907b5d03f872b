/*
 * Represents one node of an SQL expression tree that has a left and a right operand: comparisons,
 * AND/OR, arithmetic, concatenation, bitwise operators, LIKE and IN. During preparation, analyze
 * resolves column references, types host inputs and untyped NULL constants, and looks up an
 * implementation. That lookup sets the execution number, and the matching init_* method then wraps
 * the children in casts and sets the result domain. At run time evaluate dispatches on the same
 * execution number and writes either _value or the _is_null/_is_true flags, reading the children's
 * results, which must already be evaluated. The class also rewrites IN lists into chains of
 * equalities joined by OR, tests structural equality for matching, and offers a child-walking
 * protocol that temporarily overwrites a child link.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.DecimalNumber;
import welredex.ultralitej.ULjException;
import welredex.util.Unsigned64;

class ExprBinaryOperator extends ExprOperator
{
    /**
     * Only stores the children; no typing or casting happens until analyze runs.
     */
    ExprBinaryOperator(short error_offset, short operator, Expr lhs,
                       Expr rhs)
    {
	super(error_offset, operator);
	_lhs          = lhs;
	_rhs          = rhs;
    }

    /**
     * The offset of the operator token, not of either operand, becomes the error offset reported
     * for this node.
     */
    ExprBinaryOperator(ParseResult lhs, short operator, ParseResult op,
		       ParseResult rhs) 
    {
	this(op.getTokenOffset(), operator, lhs.getExpr(), rhs.getExpr());
    }

    /**
     * Always returns this node, except when a NULL operand lets the node collapse into its left
     * operand. The implementation lookup at the end relies on both children already being resolved
     * and typed.
     */
    @Override
    Expr analyze(Preparer prep) throws ULjException
    {
	Expr result = this;
        // Column references (operator 34) are resolved elsewhere.
        if( _operator != 34 ) {
	    // A host input has no type of its own, so the right side is resolved first and deduceType
	    // takes the type from it. When both sides are inputs there is nothing to deduce from, so
	    // error -156 is raised.
	    if (_lhs instanceof ExprInput) {
		if (_rhs instanceof ExprInput) {
		    JrException.throwException(-156, _rhs);
                }
		_rhs = prep.checkForColumnReference(_rhs);
		_lhs = ((ExprInput) _lhs).deduceType(prep, _rhs, this);
            }
            else {
                _lhs = prep.checkForColumnReference(_lhs);
		if (_rhs instanceof ExprInput) {
		    _rhs = ((ExprInput) _rhs).deduceType(prep, _lhs, this);
                }
                else {
                    _rhs = prep.checkForColumnReference(_rhs);
                }
            }
            
	    // Untyped NULL constants report JrDomain.NULL; the steps below give them a concrete domain
	    // so that the lookup has two real types to match.
	    JrDomain ldom = _lhs.getDomain();
	    JrDomain rdom = _rhs.getDomain();
            if( ldom == JrDomain.NULL ) {
		if( rdom == JrDomain.NULL ) {
                    Object dom = null;
		    switch(_operator) {
		    case 2:
		    case 3:
		    case 28:
		    case 29:
		    case 30:
		    case 31:
		    case 32:
		    case 33:
			// For comparison operators, the type of the NULL
			// constants is irrelevant; TINY is used by convention.
			dom = JrDomain.domTiny;
			break;
		    case 5:
		    case 6:
		    case 7:
		    case 8:
		    case 9:
		    case 10:
		    case 11:
		    case 13:
		    case 14:
		    case 24:
			// With NULL on both sides, these operators return the left NULL operand in place of
			// this node, so no implementation is looked up for them.
			return _lhs;
		    case 16:
			dom = JrDomain.makeDomain(9, 1);
			break;
		    default:
			break;
		    }
		    // Reached for every operator not returned above; both NULL constants get domTiny
		    // whatever the switch chose.
		    _lhs.setNullConstantDomain(prep, JrDomain.domTiny);
		    _rhs.setNullConstantDomain(prep, JrDomain.domTiny);
                }
                else {
                    // A NULL on the left borrows the right side's domain. For example, NULL + c
                    // where c has domain D leaves both operands typed D.
                    _lhs.setNullConstantDomain(prep, rdom);
                }
	    }
	    else if( rdom == JrDomain.NULL ) {
		// For operator 24 a NULL right operand makes the node collapse into its left operand.
		if( _operator == 24 ) {
		    return _lhs;
		}
		_rhs.setNullConstantDomain(prep, ldom);
	    }
            
	    // Converts + into concatenation for string operands.
	    if (_operator == 5
		&& domainIsConcatable(_lhs.getDomain())
		&& domainIsConcatable(_rhs.getDomain()))
            {
                // This test runs after NULL typing, so it reads the final domains of both
                // operands.
                _operator = 13;
            }
            
            // Lookup the implementation for the operator
	    initializeImplementation(prep,
				     lookupImplementation(getOperatorGroup(_operator),
							  _lhs.getDomain(), _rhs.getDomain()));
        }
        return( result );
    }

    /**
     * Both children are cast to the same domain; the node's own domain is left alone.
     */
    private void castChildren(Preparer prep, JrDomain dom) throws ULjException
    {
	_lhs = addCast(prep, _lhs, dom);
	_rhs = addCast(prep, _rhs, dom);
    }

    /**
     * Same as castChildren, but the node's result also takes that domain.
     */
    private void castChildrenSelf(Preparer prep, JrDomain dom) throws ULjException
    {
	_domain = dom;
	castChildren(prep, dom);
    }

    /**
     * No cast is added when the type already matches, when the target type is 9, or when both
     * types are 11. For example, an expression of type 20 compared under target type 3 gets a
     * cast.
     */
    private static Expr castForCompare(Preparer prep, Expr expr, JrDomain targetDomain)
	throws ULjException
    {
	short dexpr = expr.getDomain().getType();
	if(    (targetDomain.getType() == dexpr)
	    || targetDomain.getType() == 9
	    || (targetDomain.getType() == 11 && dexpr == 11))
	    // Do not cast if duplicates
	    return expr;
	else
	    return addCast(prep, expr, targetDomain);
    }

    @Override
    final Expr checkForColumnReference(Preparer prep) throws ULjException
    {
	Expr result = this;
	// For operator 34 both children are cast to ExprName, so the parser must have built them as
	// names; the cast throws otherwise.
	if (_operator == 34) {
	    result = prep.createColumnReference((ExprName) _lhs, (ExprName) _rhs, this);
        }
	return result;
    }

    @Override
    Expr cloneSelf(JrConnection jrconnection) throws ULjException
    {
        // The left child is cloned directly, while the right goes through cloneExpr. The new node
        // then keeps the same offset and operator, and cloneAssign is applied with this node as
        // its source.
        Expr lhs = _lhs.cloneSelf(jrconnection);
        Expr rhs = cloneExpr(jrconnection, _rhs);
        Expr op = new ExprBinaryOperator(_error_offset, _operator, lhs, rhs);
        op.cloneAssign(this);
        return op;
    }

    @Override
    void deduceAggregation()
    {
	deduceAggregation(_lhs, _rhs);
    }

    private static boolean domainIsConcatable(JrDomain dom)
    {
        // Only types 9 and 29 count; analyze requires both operands to pass before it turns
        // operator 5 into 13.
        short dtype = dom.getType();
        return dtype == 9
	    || dtype == 29;
    }

    @Override
    void evaluate(PrepStmtBase preparedStatement) throws ULjException 
    {
        // _execution_no comes from lookupImplementation or is set directly by init_in. The
        // children must already hold their values for the current row.
        switch (_execution_no) {

        case 6:
            evaluateComparison();
            break;
	
        case 8:
            //: Follows Kleene's Three Valued Logic
            //: AND is not true unless all inputs are true
            //: It is false if any input is false.
            //: AND is unknown if any input is unknown, and 
            //: no input is false.
	    _is_null = false;
            if( _lhs.isNull() ) {
		if( _rhs.isNull() ) {
		    _is_null = true;
                }
		else if( _rhs.isTrue() ) {
		    _is_null = true;
                }
                else {
		    _is_true = false;
                }
            }
	    else {
		if( _rhs.isNull() ) {
		    if( _lhs.isTrue() ) {
			_is_null = true;
                    }
		    else {
			_is_true = false;
                    }
                }
                else {
		    _is_true = _lhs.isTrue() && _rhs.isTrue();
                }
            }
	    break;
        
        case 9:
            //: Follows Kleene's Three Valued Logic
            //: OR is true if any input is true
            //: OR is false if all inputs are false
            //: OR is unknown if no input is true, and some input
            //: is unknown.
	    _is_null = false;
            if( _lhs.isNull() ) {
		if( _rhs.isNull() ) {
		    _is_null = true;
                }
		else if( _rhs.isTrue() ) {
		    _is_true = true;
                }
                else {
		    _is_null = true;
                }
            }
	    else {
		if( _rhs.isNull() ) {
		    if( _lhs.isTrue() ) {
			_is_true = true;
                    }
                    else {
			_is_null = true;
                    }
                }
                else {
		    _is_true = _lhs.isTrue() || _rhs.isTrue();
                }
            }
	    break;

        // PLUS SHORT
        case 11:
        case 14:
	    // Each arithmetic case starts with evaluateNull, so any NULL operand gives a NULL result
	    // and skips the arithmetic.
	    if( !evaluateNull() ) {
		short lval = (short) _lhs.getValue().getInt();
		short rval = (short) _rhs.getValue().getInt();
		// Java promotes the shorts to int, so 30000 + 30000 reaches _value.set as 60000.
		_value.set(lval + rval);
            }
            break;

        // PLUS INT
        case 12:
        case 15:
	    if( !evaluateNull() ) {
		// Java int addition wraps on overflow; for example, 2147483647 + 1 gives -2147483648.
		int result = _lhs.getValue().getInt() + _rhs.getValue().getInt();
		_value.set(result);
            }
            break;

        // PLUS BIGINT
        case 13:
        case 16:
	    if( !evaluateNull() ) {
		long result = _lhs.getValue().getLong() + _rhs.getValue().getLong();
		_value.set(result);
            }
            break;

        // PLUS DATE DATE
        case 17:
	    if( !evaluateNull() ) {
		((TemporalValue) _lhs.getValue())
		    .addDate((TemporalValue) _rhs.getValue(), _value);
            }
            break;

	case 18:
	    if( !evaluateNull() ) {
		((TemporalValue)_lhs.getValue()).addDays(_rhs.getValue().getIntInternal(), _value);
            }
            break;

        case 19:
	    if( !evaluateNull() ) {
		((TimestampValue) _value)
		    .addDaysNumeric((TimestampValue) _lhs.getValue(),
				    (NumericValue) _rhs.getValue(), false);
            }
            break;

        // PLUS FLOAT
        case 20:
	    if( !evaluateNull() ) {
		float result = _lhs.getValue().getFloat() + _rhs.getValue().getFloat();
		_value.set(result);
            }
            break;

        // PLUS DOUBLE
        case 21:
	    if( !evaluateNull() ) {
		double result = _lhs.getValue().getDouble() + _rhs.getValue().getDouble();
		_value.set(result);
            }
            break;

        // PLUS NUMERIC
        case 22:
	    if( !evaluateNull() ) {
		((NumericValue) _value).add((DecimalNumber) _lhs.getValue(),
					    (DecimalNumber) _rhs.getValue());
            }
            break;

        // MINUS SHORT
	case 23:
        case 26:
	    if( !evaluateNull() ){ 
		short lval = (short) _lhs.getValue().getInt();
		short rval = (short) _rhs.getValue().getInt();
		_value.set(lval - rval);
            }
            break;

        // MINUS INT
	case 24:
        case 27:
	    if( !evaluateNull() ) {
		int result = _lhs.getValue().getInt() - _rhs.getValue().getInt();
		_value.set(result);
            }
            break;

        // MINUS BIGINT
	case 25:
        case 28:
	    if( !evaluateNull() ) {
		long result = _lhs.getValue().getLong() - _rhs.getValue().getLong();
		_value.set(result);
            }
            break;
        
        // MINUS DATE INT
        case 29:
	    if( !evaluateNull() ) {
		((TemporalValue) _lhs.getValue()).addDays(-_rhs.getValue().getIntInternal(), _value);
            }
            break;

        // MINUS TIMESTAMP TIMESTAMP
        case 30:
	    if( !evaluateNull() ) {
		long tmsdiff =
		    ((TimestampValue) _lhs.getValue()).getMins()
		    - ((TimestampValue) _rhs.getValue()).getMins();
		// minutes per day
		_value.set(tmsdiff / 1440L);
            }
            break;

	case 31:
	    if( !evaluateNull() ) {
		((TimestampValue) _value)
		    .addDaysNumeric((TimestampValue) _lhs.getValue(),
				    (NumericValue) _rhs.getValue(), true);
            }
            break;

        // MINUS FLOAT
	case 32:
	    if( !evaluateNull() ) {
		float result = _lhs.getValue().getFloat() - _rhs.getValue().getFloat();
		_value.set(result);
            }
            break;

        // MINUS DOUBLE
	case 33:
	    if( !evaluateNull() ) {
		double result = _lhs.getValue().getDouble() - _rhs.getValue().getDouble();
		_value.set(result);
            }
            break;

        // MINUS NUMERIC
	case 34:
	    if( !evaluateNull() ) {
		((NumericValue) _value)
		    .subtract((DecimalNumber) _lhs.getValue(),
			      (DecimalNumber) _rhs.getValue());
            }
            break;

        // STAR INT
        case 35:
        case 38:
	    if( !evaluateNull() ) {
		int result = _lhs.getValue().getInt() * _rhs.getValue().getInt();
		_value.set(result);
            }
            break;
        
        // STAR BIGINT
	case 36:
	case 39:
	    if( !evaluateNull() ) {
		long result = _lhs.getValue().getLong() * _rhs.getValue().getLong();
		_value.set(result);
	    }
	    break;

        // STAR SHORT
        case 37:
	    if( !evaluateNull() ) {
		short lval = (short) _lhs.getValue().getInt();
		short rval = (short) _rhs.getValue().getInt();
		_value.set(lval * rval);
	    }
	    break;

        // STAR FLOAT
        case 40:
	    if( !evaluateNull() ) {
		float result = _lhs.getValue().getFloat() * _rhs.getValue().getFloat();
		_value.set(result);
	    }
	    break;

        // STAR DOUBLE
        case 41:
	    if( !evaluateNull() ) {
		double result = _lhs.getValue().getDouble() * _rhs.getValue().getDouble();
		_value.set(result);
	    }
	    break;

        // STAR NUMERIC
        case 42:
	    if( !evaluateNull() ) {
		((NumericValue) _value).multiply((DecimalNumber) _lhs.getValue(),
						 (DecimalNumber) _rhs.getValue());
            }
            break;

        // SLASH SHORT
        case 43:
        case 46:
	    if( !evaluateNull() ) {
		short lval = (short) _lhs.getValue().getInt();
		short i = (short) _rhs.getValue().getInt();
		// Error -628 is raised before dividing. Java integer division truncates, so -7 / 2 gives
		// -3.
		if( i == 0 ) {
		    throwException(-628);
                }
		_value.set(lval / i);
            }
            break;
        
        // SLASH INT
        case 44:
        case 47:
	    if( !evaluateNull() ) {
		int lval = _lhs.getValue().getInt();
		int i = _rhs.getValue().getInt();
		if( i == 0 ) {
		    throwException(-628);
                }
		int result = lval / i;
		_value.set(result);
	    }
	    break;

	// SLASH BIGINT
        case 45:
	    if( !evaluateNull() ) {
		long lval = _lhs.getValue().getLong();
		long i = _rhs.getValue().getLong();
		if( i == 0L )
		    throwException(-628);
		long result = lval / i;
		_value.set(result);
            }
            break;

        // SLASH UNSIGNED BIGINT
        case 48:
	    if( !evaluateNull() ) {
		long lval = _lhs.getValue().getLong();
		long i = _rhs.getValue().getLong();
		if( i == 0L )
		    throwException(-628);
		// The zero check is the same as above, but the quotient comes from Unsigned64.divide
		// instead of the signed / operator.
		long result = Unsigned64.divide(lval, i);
		_value.set(result);
            }
            break;

        // SLASH FLOAT
        case 49:
	    if( !evaluateNull() ) {
		float lval = _lhs.getValue().getFloat();
		float f = _rhs.getValue().getFloat();
		// In Java 0.0F == -0.0F is true, so both signed zeros raise -628.
		if( f == 0.0F )
		    throwException(-628);
                float result = lval / f;
		_value.set(result);
            }
            break;

        // SLASH DOUBLE
        case 50:
	    if( !evaluateNull() ) {
		double lval = _lhs.getValue().getDouble();
		double d = _rhs.getValue().getDouble();
		if( d == 0.0 )
		    throwException(-628);
                double result = lval / d;
		_value.set(result);
            }
            break;

        // SLASH NUMERIC
        case 51:
	    if( !evaluateNull() ) {
		((NumericValue) _value).divide((DecimalNumber) _lhs.getValue(),
					       (DecimalNumber) _rhs.getValue());
	    }
	    break;

        case 52:
	    if( !evaluateNull() ) {
		// Bitwise operators work on int values; for example, 6 & 3 gives 2, 6 | 3 gives 7 and 6 ^
		// 3 gives 5 in the next two cases.
		int result = _lhs.getValue().getInt() & _rhs.getValue().getInt();
		_value.set(result);
            }
            break;        
        case 53:
	    if( !evaluateNull() ) {
		int result = _lhs.getValue().getInt() | _rhs.getValue().getInt();
		_value.set(result);
            }
            break;
        case 54:
	    if( !evaluateNull() ) {
		int result = _lhs.getValue().getInt() ^ _rhs.getValue().getInt();
		_value.set(result);
            }
            break;

        // CHAR CONCAT
        case 56:
            {
                // A NULL operand adds nothing; the result is never NULL.
                String result = (_lhs.isNull() ? "" : _lhs.getValue().getString())
                    + (_rhs.isNull() ? "" : _rhs.getValue().getString());
		// For example, 'ab' with a NULL right side gives 'ab'.
		_value.set(result);
            }
            break;

        // MODULO SHORT
        case 57:
	    if( !evaluateNull() ) {
		short lval = (short) _lhs.getValue().getInt();
		short rval = (short) _rhs.getValue().getInt();
		// The sign of a Java remainder follows the dividend, so -7 % 3 gives -1.
		_value.set(lval % rval);                
            }
            break;

        // MODULO INT
        case 58:
	    if( !evaluateNull() ) {
		int result = (_lhs.getValue().getInt() %
			      _rhs.getValue().getInt());
		_value.set(result);
            }
            break;
	    
        // MODULO NUMERIC
        case 59:
	    if( !evaluateNull() ) {
		((NumericValue) _value).remainder(_lhs.getValue(), _rhs.getValue());
	    }
	    break;

        // LIKE
	case 61:
            // A NULL operand makes LIKE unknown; a predicate has no _value for evaluateNull to set.
            _is_null = _lhs.isNull() || _rhs.isNull();
            if( !_is_null ) {
                // The left operand is the subject and the right is the pattern, both passed to
                // Like.like as char arrays.
                setTrue( Like.like(_lhs.getValue().getString().toCharArray(), 
                                   _rhs.getValue().getString().toCharArray()) );
            }
            break;

        // Execution numbers not listed here leave the node's value and flags untouched.
        default:
            break;
        }

    }

    /**
     * compareValueInternal returns a negative, zero or positive result, and the operator code maps
     * that sign to truth. For example, a result of -1 under operator 29 sets true, and under 28
     * sets false.
     */
    private void evaluateComparison() throws ULjException
    {
	if( _lhs.isNull() || _rhs.isNull() ) {
	    _is_null = true;
	}
	else {
	    int result = _lhs.getValue().compareValueInternal(_rhs.getValue());
            switch( getOperator() ) {
            case 28:
		setTrue(result > 0);
                break;
            case 29:
		setTrue(result < 0);
                break;
            case 30:
		setTrue(result >= 0);
                break;
            case 31:
		setTrue(result <= 0);
                break;
            case 32:
		setTrue(result == 0);
                break;
            case 33:
		setTrue(result != 0);
                break;
            default:
                break;
            }
        }
    }


    /**
     * Returns true when the result is NULL, telling the caller to skip the computation. It reads
     * the children's _is_null fields directly.
     */
    private boolean evaluateNull()    
    {
	if( _rhs._is_null || _lhs._is_null ) {
	    _is_null = true;
	    // The value's own null flag follows, as in ExprUnaryOperator: readers of a select list
	    // entry see the value.
	    _value.setNull(true);
	    return true;
	}
	_is_null = false;
	return false;
    }

    /**
     * Result scale is the larger scale, and precision is the larger integer-digit count plus that
     * scale plus one for a carry. Example: (10,2) and (5,4) give scale 4, integer digits
     * max(8,1)=8, precision 8+4+1=13.
     */
    final JrDomain getNumericAddSubDomain(Preparer prep) throws ULjException 
    {        
	JrDomain ldom = _lhs.getNumericDomain(prep);
	JrDomain rdom = _rhs.getNumericDomain(prep);        

	int scale = Math.max(ldom.getScale(), rdom.getScale ());
	int precision = Math.max( ldom.getPrecision() - ldom.getScale(),
				  rdom.getPrecision() - rdom.getScale() );
	precision += scale + 1;
        return JrDomain.makeDomain(3, precision, scale);
    }

    /**
     * Example: left (10,2) and right (5,4) give scale 2+1+1=4 and precision 4+8+5=17.
     */
    final JrDomain getNumericDivDomain(Preparer prep) throws ULjException 
    {
	JrDomain ldom = _lhs.getNumericDomain(prep);
	JrDomain rdom = _rhs.getNumericDomain(prep);
	int lscale = ldom.getScale()
	    + (rdom.getPrecision() - rdom.getScale()) + 1;
	int lprecision = lscale
	    + (ldom.getPrecision() - ldom.getScale()) + rdom.getPrecision();
        return JrDomain.makeDomain(3, lprecision, lscale);
    }
    
    /**
     * Precisions and scales both add; for example, (10,2) times (5,4) gives (15,6).
     */
    final JrDomain getNumericMultDomain(Preparer prep) throws ULjException 
    {
	JrDomain ldom = _lhs.getNumericDomain(prep);
	JrDomain rdom = _rhs.getNumericDomain(prep);
	int scale = ldom.getScale() + rdom.getScale();
	int precision = ldom.getPrecision() + rdom.getPrecision();
        return JrDomain.makeDomain(3, precision, scale );
    }
    
    final Expr getLeft()
    {
	return _lhs;
    }
    
    final Expr getRight()
    {
	return _rhs;
    }

    /**
     * Both operands must be conditional, such as comparisons or AND/OR nodes, and the node itself
     * becomes conditional.
     */
    @Override
    final void init_logical() throws ULjException
    {
	_lhs.verifyConditional();
	_rhs.verifyConditional();
        setDomainConditional();
    }
    
    /**
     * BLOB and CLOB operands raise -710. When the two types differ, a shared compare domain
     * decides how each side is cast before compareValueInternal runs.
     */
    @Override
    void init_comparison(Preparer prep) throws ULjException
    {
	_lhs.verifyNotConditional();
	_rhs.verifyNotConditional();
        
	if (_lhs.isBlob() || _lhs.isClob() || _rhs.isBlob() || _rhs.isClob()) {
	    throwException(-710);
        }
        
	int ldom = _lhs.getDomain().getType();
	int rdom = _rhs.getDomain().getType();
	if( ldom != rdom ) {
	    JrDomain domain =
		getCompareDomain(prep, _lhs.getDomain(), _rhs.getDomain());
            switch( domain.getType() ) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 10:
            case 12:
            case 13:
            case 14:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 29:
		_lhs = castForCompare(prep, _lhs, domain );
		_rhs = castForCompare(prep, _rhs, domain );
                break;
            case 3:
		// For type 3 each side is cast to its own numeric domain rather than to the shared one.
		_lhs = castForCompare(prep, _lhs, _lhs.getNumericDomain( prep ));
		_rhs = castForCompare(prep, _rhs, _rhs.getNumericDomain( prep ));
                break;
            case 11:
                {
                    // Figure out the maximum storage size of the comparison
                    // from either the left or right operand
		    short lsize = _lhs.getDomain().getSize(); 
		    short rsize = _rhs.getDomain().getSize(); 
                    if( lsize < rsize )
                        lsize = rsize;
                    // Both sides take the larger size; for example, sizes 10 and 20 both become
                    // type 11 of size 20.
                    JrDomain sized = JrDomain.makeDomain(11, lsize);
		    _lhs = castForCompare(prep, _lhs, sized );
		    _rhs = castForCompare(prep, _rhs, sized );
                    break;
                }
            default:
                break;
            }
        }
        setDomainConditional();
    }

    /**
     * dops packs three domain codes, which the extract helpers pull out for the result, the left
     * operand and the right operand.
     */
    @Override
    final void init_dop_scalar(Preparer prep, int dops) throws ULjException
    {
	setDomain(JrDomain.makeDomain(extractResultDomain(dops)));
	_lhs = addCast(prep, _lhs, JrDomain.makeDomain(extractLHSDomain(dops)));
	_rhs = addCast(prep, _rhs, JrDomain.makeDomain(extractRHSDomain(dops)));
    }

    @Override
    final void init_dop_divide(Preparer prep, int dops) throws ULjException
    {
	init_dop_scalar(prep, dops);
    }

    /**
     * Each operand is still cast to the domain code of its original side, and then the two trade
     * places; temp keeps the old left child.
     */
    @Override
    final void init_swap_args(Preparer prep, int dops) throws ULjException
    {
        // The order of arguments is swapped, but the result types stays the same.
        Expr temp = _lhs;
	setDomain(JrDomain.makeDomain(extractResultDomain(dops)));
	_lhs = addCast(prep, _rhs, JrDomain.makeDomain(extractRHSDomain(dops)));
	_rhs = addCast(prep, temp, JrDomain.makeDomain(extractLHSDomain(dops)));
    }

    /**
     * Only the right child is cast, to its own numeric domain; the left keeps whatever type it
     * has.
     */
    @Override
    final void init_arg_to_num(Preparer prep, int dops) throws ULjException
    {
	setDomain(JrDomain.makeDomain(extractResultDomain(dops)));
        // The right argument is the one being converted.
	JrDomain domain = _rhs.getNumericDomain(prep);
	_rhs = addCast(prep, _rhs, domain);
    }

    @Override
    final void init_arg_to_num_swap(Preparer prep, int dops) throws ULjException
    {
        // Swapping first makes init_arg_to_num convert the original left operand.
        Expr temp = _lhs;
	_lhs = _rhs;
	_rhs = temp;
        init_arg_to_num(prep, dops);
    }

    @Override
    void init_arg1_to_double(Preparer prep) throws ULjException
    {
	// The node takes domain code 5, and only the left child is cast to it.
	setDomain(JrDomain.makeDomain(5));
	_lhs = addCast(prep, _lhs, _domain );
    }

    @Override
    void init_arg2_to_double(Preparer prep) throws ULjException
    {
	// As above, but only the right child is cast.
	setDomain(JrDomain.makeDomain(5));
	_rhs = addCast(prep, _rhs, _domain );
    }

    @Override
    final void init_args_to_bigint(Preparer prep) throws ULjException
    {
	castChildrenSelf(prep, JrDomain.makeDomain(20));
    }

    @Override
    final void init_addsub(Preparer prep) throws ULjException
    {
	castChildrenSelf(prep, getNumericAddSubDomain(prep));
    }

    @Override
    final void init_concat(Preparer prep) throws ULjException
    {
	// The result size is the sum of both sizes, so sizes 10 and 20 give a varchar of 30. The
	// children themselves are not cast.
	_domain = CharValue.makeVarcharDomain(getStringDomainSize(_lhs.getDomain(), prep)
				       + getStringDomainSize(_rhs.getDomain(), prep));
    }

    @Override
    final void init_div(Preparer prep) throws ULjException
    {
	castChildrenSelf(prep, getNumericDivDomain(prep));
    }
    
    /**
     * _rhs must be an ExprList whose entries are read with getLeft and getRightList. This node is
     * rewritten in place into one equality, or into OR nodes over equalities.
     */
    @Override
    void init_in(Preparer prep) throws ULjException
    {
	_lhs.verifyNotConditional();
	ExprList values = (ExprList) _rhs;
	while (values != null) {
	    Expr value = values.getLeft();
	    // Host inputs in the list take the left operand's domain; any other value must not be
	    // conditional.
	    if (value instanceof ExprInput) {
		ExprInput input = (ExprInput) value;
		JrDomain domain = _lhs.getDomain();
		input.setDomain(domain);
		values.setDomain(domain);
	    }
	    else {
		value.verifyNotConditional();
	    }
	    values = values.getRightList();
	}
	ExprList equals   = (ExprList) _rhs;
	Object   shared   = null;
	ExprBinaryOperator prevOrEq = null;
	// The chain is left-deep. For values a, b and c, the first pass builds x=a, the second makes
	// OR(x=a, x=b), and the third turns this node into OR of that with x=c.
	for (;;) {
	    Expr eq = equals.getLeft();
	    Expr input;
	    if (shared == null) {
		input = _lhs;
		shared = _lhs;
	    }
	    else {
		// Only the first equality uses _lhs itself; later ones take a reference so the same left
		// operand is not owned by two parent nodes. shared is set once _lhs has been used.
		input = _lhs.createReference();
            }
	    ExprList tail  = equals.getRightList();
	    if (tail == null && prevOrEq == null) {
		// Only one value, do a comparison, not an OR
		_operator = 32;
		_execution_no = 6;
		init_comparison(prep);
		return;
	    }
	    short error_offset = eq.getErrorOffset();
	    // Each equality reports the error offset of its own list value.
	    ExprBinaryOperator e = new ExprBinaryOperator(error_offset, (short) 32, input, eq);
	    e._execution_no = 6;
	    e.init_comparison(prep);
	    if (prevOrEq == null) {
		prevOrEq = e;
		equals = tail;
		continue;
            }
	    else if( tail == null ) {
		// We are at the end of the list, so OR them together.
		_operator  = 3;
		_execution_no = 9;
		_lhs         = prevOrEq;
		_rhs         = e;
		init_logical();
		return;
            }
	    prevOrEq = new ExprBinaryOperator(error_offset, (short) 3,
					      prevOrEq, e);
	    prevOrEq.init_logical();
	    prevOrEq._execution_no = 9;
	    equals = tail;
        }
    }

    @Override
    final void init_like(Preparer prep) throws ULjException
    {
	if( _lhs.isConditional() ) {
	    JrException.throwException(-156, _lhs);
	}
	else if( _rhs.isConditional() ) {
	    JrException.throwException(-156, _rhs);
        }
        // Both operands are cast to a varchar large enough for either input.
	castChildren(prep, CharValue.makeVarcharDomain(getStringDomainSize(_lhs.getDomain(), prep)
					       + getStringDomainSize(_rhs.getDomain(), prep)));
        setDomainConditional();
    }

    @Override
    final void init_mul(Preparer prep) throws ULjException 
    {
	castChildrenSelf(prep, getNumericMultDomain(prep));
    }

    @Override
    final void init_remnum(Preparer prep, int dops) throws ULjException
    {
	JrDomain ldom = _lhs.getNumericDomain( prep );
	_lhs = addCast(prep, _lhs, ldom);
	JrDomain rdom = _rhs.getNumericDomain(prep);
	_rhs = addCast(prep, _rhs, rdom);
	_domain = getRemainderDomain(ldom, rdom);
	propogateFlags(_lhs);
	propogateFlags(_rhs);
    }  

    @Override
    final boolean isAggregateFunction() 
    {
	// Operator 27 always counts as an aggregate function; operator 25 counts only when _aggregate
	// is set.
	return (_operator == 27 ||
		(_aggregate && _operator == 25));
    }

    private int lookupImplementation(int index, JrDomain lhs, JrDomain rhs)
    {
	// opGroup[index] and opGroup[index+1] give the range of operSem searched for the two domains.
	// The execution code packed into the result is stored so that evaluate can dispatch on it.
	int opid = lookupImplementation(SqlSemantics.operSem,
					SqlSemantics.opGroup[index], SqlSemantics.opGroup[index+1],
					lhs, rhs);
	setExecutionNumber(extractExecCode(opid));
	return opid;
    }

    @Override
    final boolean matches(Expr expr) 
    {
	Expr g = expr.matchable();
	boolean result = false;
	if( this == g ){
	    result = true;
        }
	else if( g != null && g instanceof ExprBinaryOperator && _domain == g._domain )   
        {
	    ExprBinaryOperator op = (ExprBinaryOperator) g;
	    // Children match pairwise through matchable().matches, and a null child matches only a
	    // null child.
	    if( _operator == op._operator
                && (_lhs == null ?
		    op._lhs == null :
		    op._lhs != null
                    && _lhs.matchable().matches(op._lhs))
                && (_rhs == null ?
		    op._rhs == null :
		    op._rhs != null
                    && _rhs.matchable().matches(op._rhs))){
		result = true;
            }
        }
	return result;
    }

    @Override
    protected void propogateFlags() 
    {
	// The right child may be null here, so it is checked before isAggregate is called.
	if (_lhs.isAggregate()
	    || (_rhs != null && _rhs.isAggregate()) )
	    setAggregate();
	
    }

    final void setLeft(Expr expr)
    {
	_lhs = expr;
    }
    
    @Override
    void setNullConstantDomain(Preparer prep, JrDomain dom)
	throws ULjException
    {
	// Only the left child receives the domain; the right child is not touched.
	_lhs.setNullConstantDomain(prep, dom);
	_domain = dom;
        // Propogate flags
	propogateFlags(_lhs);
    }

    final void setRight(Expr expr)
    {
	_rhs = expr;
    }

    /**
     * Starts a walk over the children without recursion. The first non-null child is returned, and
     * its field is overwritten with reset. _traversed records which field holds reset: false for
     * the left, true for the right. With no children nothing changes and null is returned.
     */
    @Override
    public final TreeIterable traverseChildFirst(TreeIterable reset) {
        TreeIterable ret = _lhs;
        if ( ret == null ) {
            ret = _rhs;
            if ( ret != null ) {
                _rhs = (Expr)reset;
                _traversed = true;
            }
        }else{
            _lhs = (Expr)reset;
            _traversed = false;
        }
        return ret;
    }

    /**
     * Moves from the left child to the right, storing reset in _rhs. Once the right side is
     * reached, or when it is null, null is returned.
     */
    @Override
    public final TreeIterable traverseChildNext(TreeIterable reset) {
        TreeIterable ret = null;
        if ( ! _traversed ) {
            ret = _rhs;
            if ( ret != null ) {
                _rhs = (Expr)reset;
                _traversed = true;
            }
        }
        return ret;
    }

    /**
     * Exchanges reset with the field that traverseChildFirst or traverseChildNext overwrote,
     * restoring the child link and returning the pointer that was stored there.
     */
    @Override
    public final TreeIterable traverseChildReset(TreeIterable reset) {
        TreeIterable ret = null;
        if ( _traversed ) {
            ret = _rhs;
            _rhs = (Expr)reset;
        }else{
            ret = _lhs;
            _lhs = (Expr)reset;
        }
        return ret;
    }

    /**
     * Left operand; for operator 34 it is an ExprName.
     */
    protected Expr		  _lhs;
    /**
     * Right operand; it may be null, and for IN it is the ExprList of values.
     */
    protected Expr		  _rhs;
    /**
     * Tells whether the walk has moved to the right child, and so which child field currently
     * holds the pointer stored by the walk.
     */
    private boolean _traversed;
}
