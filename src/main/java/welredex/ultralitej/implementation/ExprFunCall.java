/*
 * Represents one SQL function call in the expression tree. The left side holds the function name,
 * and after analysis its resolved implementation; the right side holds a linked ExprList of
 * arguments. The static create methods build the node while parsing, turning a leading date-part
 * name into an integer code for the date functions. analyze looks the name up in SqlSemantics and
 * runs the function's byte action sequence to check arguments, add defaults, insert casts and pick
 * a result domain, then swaps the name for an ExprFunc or ExprFuncAgg carrying an execution code.
 * evaluate switches on that code, and aggregates accumulate in _value across rows after
 * initializeAggregateFunctions resets them.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.DecimalNumber;
import welredex.ultralitej.ULjException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Function call 
 */
final class ExprFunCall extends ExprBinaryOperator {

    // steps of the binary search over SqlSemantics.func_names
    private static int FUN_IDX_0 = 54;
    /**
     * The probe steps in lookupName add up to 107 (54+27+13+7+3+2+1), so the search can settle on
     * any index from 0 to 107 of SqlSemantics.func_names.
     */
    private static int FUN_IDX_1 = 27;
    private static int FUN_IDX_2 = 13;
    private static int FUN_IDX_3 = 7;
    private static int FUN_IDX_4 = 3;
    private static int FUN_IDX_5 = 2;
    private static int FUN_IDX_6 = 1;
    
    /**
     * These codes are positions in date_parts and date_part_abbrevs. convertDatePart stores them
     * as integer constants in place of the first argument, and datePart and the date-add and
     * date-difference cases of evaluate switch on them.
     */
    private static final int DATE_PART_year = 0;
    private static final int DATE_PART_month = 1;
    private static final int DATE_PART_day = 2;
    private static final int DATE_PART_hour = 3;
    private static final int DATE_PART_minute = 4;
    private static final int DATE_PART_second = 5;
    private static final int DATE_PART_weekday = 6;
    private static final int DATE_PART_quarter = 7;
    private static final int DATE_PART_week = 8;
    private static final int DATE_PART_dayofyear = 9;
    private static final int DATE_PART_millisecond = 10;
    private static final int DATE_PART_calweekofyear = 11;
    private static final int DATE_PART_calyearofweek = 12;
    private static final int DATE_PART_caldayofweek = 13;
    
    /**
     * lookupDatePart returns the position of a case-insensitive match here, so "Quarter" gives 7,
     * the value of DATE_PART_quarter.
     */
    static final String date_parts[] = { // this array depends on the previous numbers
	    "year",
	    "month",
	    "day",
	    "hour",
	    "minute",
	    "second",
	    "weekday",
	    "quarter",
	    "week",
	    "dayofyear",
	    "millisecond",
	    "calweekofyear",
	    "calyearofweek",
	    "caldayofweek"
    };
    /**
     * Matched at the same positions as date_parts, so "qq" also gives 7 and "cwk" gives 11; a
     * change to either array has to keep the two aligned with the DATE_PART codes.
     */
    static final String date_part_abbrevs[] = { // this array depends on the previous numbers
	    "yy",
	    "mm",
	    "dd",
	    "hh",
	    "mi",
	    "ss",
	    "dw",
	    "qq",
	    "wk",
	    "dy",
	    "ms",
	    "cwk",
	    "cyr",
	    "cdw"
    };
    
    /**
     * Unit lengths in milliseconds: day works out to 86,400,000 and week to 604,800,000. addDate
     * multiplies an amount by one of them and subDate divides a millisecond difference by one.
     */
    private static long DATE_SHIFT_millisecond = 1;
    private static long DATE_SHIFT_second = 1000;
    private static long DATE_SHIFT_minute = DATE_SHIFT_second * 60;
    private static long DATE_SHIFT_hour = DATE_SHIFT_minute * 60;
    private static long DATE_SHIFT_day = DATE_SHIFT_hour * 24;
    private static long DATE_SHIFT_week = DATE_SHIFT_day * 7;
    /**
     * Added to a date's millisecond time before it is divided by DATE_SHIFT_hour,
     * DATE_SHIFT_minute or DATE_SHIFT_second in the evaluate cases that count whole units.
     */
    private static long GETDATE_ADJUST = 62162107200000L;
            
    /**
     * Constructor of a function call on parse
     * @param name function name subtree
     * @param args function arguments subtree
     */
    ExprFunCall(short error_offset, ExprName name, Expr args) {
        // Operator 25 marks an ordinary call and 27 a DISTINCT argument list. Later code reads 27
        // to choose distinct handling for aggregates and to reject DISTINCT on scalar functions.
        // The cast assumes args is an ExprList.
        super(error_offset, (short) 25, name, args );
        if (args != null && ((ExprList)args).isDistinct())
            _operator = 27;
    }

    /**
     * Constructor adjusting the function to another after verification
     * @param operator the operator code
     * @param function function reference
     * @param args function arguments subtree
     */
    ExprFunCall(short error_offset, short operator, Expr function, Expr args) {
        // Takes the operator as is, so cloneSelf can rebuild a call whose DISTINCT flag and
        // function node were already settled by analysis.
        super(error_offset, operator, function, args );
    }

    /**
     * Create a CONVERT() call
     * @param errorOffset is a statement offset
     * @param domain is a domain to be converted to
     * @param arg is an argument expression
     * @param styleGiven is true if given as a 3rd optional argument
     */
    static ExprFunCall createConvert( short errorOffset, JrDomain domain, Expr arg, boolean styleGiven ) throws ULjException
    {
        // The name is "convert", so lookupName finds the conversion function when the call is
        // analyzed.
        ExprName name = new ExprName( errorOffset, "convert" );
        // A third style argument is recorded by setting the star flag on the name node.
        if( styleGiven )
            name.setStarArgument();
        ExprFunCall ret = new ExprFunCall( errorOffset, name, arg );
        // The target domain is kept in _domain; analyze's conversion action reads it back through
        // getDomain to choose between a styled conversion and a plain cast.
        ret._domain = domain;
        return ret;
    }

    
    /**
     * Function to handle conversion of date part
     */
    static ExprList convertDatePart( ExprList lst ) throws ULjException {
        // A null list gives null. Otherwise the first argument must be an ExprName naming a date
        // part, or error -156 is raised with that argument. On a match a new list head holds an
        // Int32 constant of the part's code and takes over the old tail, so a first argument mm
        // followed by d becomes the constant 1 followed by d.
        if( lst != null ){
	    Expr a0= lst.getLeft();
	    if( a0 instanceof ExprName ){
		ExprName name= (ExprName)a0;
		int idx= lookupDatePart( name.getName() );
		if( idx >= 0 ){
		    Int32Value val= new Int32Value( idx );
		    ExprConstant idxConst= new ExprConstant( name.getErrorOffset(), val ); 
		    ExprList res= new ExprList( lst.getErrorOffset(), idxConst ); 
		    res.setRight( lst.getRight() );
		    return res;
		}else
                    JrException.throwException( -156, a0 );
	   }else
                JrException.throwException( -156, a0 );
        }
        return null;
        
    }
    
    // name - name for the function
    static Expr createFunctionCall(Lexer lexer, ParseResult namePr, ParseResult args) throws ULjException
    {
        // Only dateadd, datediff, datename and datepart, matched case-insensitively, get their
        // first argument rewritten from a part name to its integer code before the node is built.
        ExprName name = new ExprName(lexer, namePr);
        String fname = name.getName();
        Expr argList = (Expr)args.getExpr();
        if(fname.equalsIgnoreCase("dateadd") || fname.equalsIgnoreCase("datediff") || 
                fname.equalsIgnoreCase("datename") || fname.equalsIgnoreCase("datepart")) {
            //convert date part
            argList = ExprFunCall.convertDatePart( (ExprList)argList);
        }
        // The name's error offset is used for the whole call, so errors raised later point at the
        // function name.
        Expr ret = new ExprFunCall(name.getErrorOffset(), name, (ExprList)argList );
        return ret;
    }
      
    /**
     * Create with the star as an argument
     */
    static Expr createFunctionCallStarArg(Lexer lexer,  ParseResult pr) {
        // The argument list is null, so the call carries no ExprList. Action 5 in analyze clears
        // the star flag set here; verifyArgCount raises -156 if the flag is still set when it
        // runs.
        ExprName mName = new ExprName( lexer, pr);
        ExprBinaryOperator expr = new ExprFunCall( mName.getErrorOffset(), mName, (ExprList)null );
        ((ExprName)expr.getLeft()).setStarArgument();
        return expr;
    }

    
    /**
     * Create with the star as an argument
     */
    static Expr createFunctionCallStarArg(short errorOffset,  String pr) {
        // Same as the parser form, but built from a plain name string and a statement offset
        // instead of lexer results.
        ExprName mName = new ExprName( errorOffset, pr );
        ExprBinaryOperator expr = new ExprFunCall( mName.getErrorOffset(), mName, (ExprList)null );
        ((ExprName)expr.getLeft()).setStarArgument();
        return expr;
    }
    
    
    /**
     * Functions evaluate aggregate when one of the operands is aggregate
     */
    @Override
    void deduceAggregation() {
        // The call counts as aggregate when its left side is already an ExprFuncAgg, or when any
        // argument reports being aggregate, so a scalar function over SUM counts too. The loop
        // stops at the first aggregate argument.
        boolean is_agg= false;
        if( !(_lhs instanceof ExprFuncAgg) ) {
            for( ExprList ars= (ExprList)_rhs; ars != null; ars= (ExprList)ars.getRight() )
                if( ars.isAggregate() ) {
        	is_agg= true;
        	break;
                }
        } else
            is_agg= true;
        _aggregate= is_agg;	
    }

    private void divideByZero() throws ULjException {
        // Error -628 is raised by the integer and numeric remainder cases of evaluate when the
        // divisor is zero.
        throwException( -628 );
    }

    /**
     * Perform the string replace function
     * @param out null to compute size, non null to fill in
     * @param arg the string searched
     * @param pattern the string to be replaced
     * @param replace the replacement string
     * @return the size of the result
     */
    private int doReplace( CharValue out, CharValue arg, CharValue pattern, CharValue replace ) throws ULjException {
        // Run twice by the replace case: once with out null to count the result length, then with
        // out allocated to that length to copy. Matching goes left to right without overlap, so
        // replacing "aa" by "b" in "aaa" gives "ba" with size 2.
        char arg_data[] = arg.getData();
        char pat_data[] = pattern.getData();
        char rep_data[] = replace.getData();
        int arg_size = arg.getSize();
        int pat_size = pattern.getSize();
        int rep_size = replace.getSize();
        int cur_size = 0;
        char out_data[] = null;
        
        
        if( out != null )
            out_data = out.getData();
        for(int i=0; i < arg_size;) {
            boolean found = false;
            // An empty pattern never matches, so the input is copied unchanged. The length test
            // keeps arg_data[i + j] inside the searched string.
            if( pat_size != 0 && pat_size <= arg_size - i) {
                // check whether found pattern at this location
                found = true;
                for(int j = 0; j < pat_size; ++ j)
                    if( arg_data[i + j] != pat_data[j] ) {
                        found = false;
                        break;
                    }
            }
            if( found ) {
                for(int k= 0; k < rep_size; ++k ) {
                    if( out_data != null )
                        out_data[cur_size]= rep_data[k];
                    ++cur_size;
                }
                // Jump past the whole match, so its characters can't start another match.
                i+= pat_size;	
            } else {
                // In the sizing pass out_data is null and only cur_size advances.
                if( out_data != null )
                    out_data[cur_size]= arg_data[i];
                ++i;
                ++cur_size;
            
            }
        }	
        return cur_size;
    }

    
    /** 
     * Recognizes "extractable" date part and returns its code,
     * or -1 if nothing recognized
     */
    static int lookupDatePart( String name ){
	// Linear scan over both name tables. The first index where the full name or the abbreviation
	// matches, ignoring case, is returned, so "MI" gives 4 and "hour" gives 3.
	int i, i_max, ret= -1;
	for( i= 0, i_max= date_parts.length; i < i_max; ++i )
	    if( name.equalsIgnoreCase(date_parts[i]) ||
                    name.equalsIgnoreCase(date_part_abbrevs[i]) ){
		ret= i;
		break;
	    }
	return ret;
    }
    
    
    private static boolean isSpace( char ch ){
	// Whitespace test used by the similarity case, where a matched whitespace character resets the
	// gap count.
	return ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r' || ch == '\f';
    }
    
    private static boolean isLetter( char ch ){
	// ASCII letters only. ULSoundex relies on this so that ch - 'a' after lower-casing is an index
	// from 0 to 25 into its 26-entry table.
	return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }
    
    
    @Override
    final Expr makeReferenceForAggregate( DfoSubQuery query ){
	// Hands this call to the subquery, which builds the reference used in its place for the
	// aggregate.
	return query.makeReferenceForAggregate( this );
    }
    
   /**
     * Apply a set of casts to the arguments of the function call
     */
    private void castAllOperands( int prototypeIndex, Preparer context) throws ULjException {
	// The prototype gives one domain for the first argument and another for every later one. The
	// loop casts each argument in order and switches to the rhs domain after the first.
	short domain_lhs= SqlSemantics.getPrototypeDomainLhs( prototypeIndex );
	short domain_rhs= SqlSemantics.getPrototypeDomainRhs( prototypeIndex );
	for( ExprList ars= (ExprList)_rhs; ars != null; ars= (ExprList)ars.getRight() ){
	    castOperand( ars, domain_lhs, context );
	    domain_lhs= domain_rhs; // the same for all except the first operand
	}
    }

    /**
     * Cast the argument to a function
     */
    static void castOperand( ExprList arg, short domain_type, Preparer context) throws ULjException{
	// The argument is the left side of the list node; castOperandExact stores any cast back into
	// that node.
	Expr arg_expr= arg.getLeft();
	JrDomain arg_domain= arg_expr.getDomain(); 
	if( arg_domain != null ) // may be null in the case of COUNT(*)
        {    
            // Domain type 3 keeps the argument's own numeric domain, and type 9 builds a string
            // domain sized from the argument. Type 11 keeps an argument already of type 11 and
            // otherwise uses size 16. Any other type is built from its code alone.
            switch( domain_type ) {
                case 3:
                    arg_domain = arg_expr.getNumericDomain( context );
                    break;
                case 9:
                    arg_domain = JrDomain.makeDomain( domain_type, getStringDomainSize( arg_domain, context) );
                    break;
                case 11:
                    if( arg_domain.getType() != 11 )
                        arg_domain = JrDomain.makeDomain( 11, 16 );
                    break;
                default:
                    arg_domain= JrDomain.makeDomain( domain_type );
                    break;
            }
            castOperandExact(arg, arg_domain, context );
        }
    }
    
    /**
     * Cast the argument to a function
     */
    static void castOperand( ExprList arg, JrDomain arg_domain, Preparer context) throws ULjException{
	Expr arg_expr= arg.getLeft();
	// For a type-9 target the size is recomputed from the argument's current domain, so the size
	// passed in is used only when the argument has no domain.
	if( arg_domain.getType() == 9 && arg_expr.getDomain() != null ) {
            arg_domain = JrDomain.makeDomain( 9, getStringDomainSize( arg_expr.getDomain(), context) );	    
	}
	castOperandExact( arg, arg_domain, context );
    }
    
   /*
     * Cast to the given domain
     */
    private static void castOperandExact( ExprList arg, JrDomain arg_domain, Preparer context) throws ULjException {
	Expr arg_expr= arg.getLeft();
	// An operand with no domain, such as a parameter or a NULL constant, simply takes the domain.
	// A typed operand is wrapped in a cast by addCast.
	if( arg_expr.getDomain() == null )
	    arg_expr.setDomain( arg_domain ); // deduce a type for the constant
	else{
	    Expr expr= arg_expr;
	    arg_expr= addCast( context, expr, arg_domain );
	    // addCast may hand back the operand itself when no cast is needed; the list node is
	    // rewritten only when a new node came back.
	    if( arg_expr != expr )
		arg.setLeft( arg_expr );
	}
	// The list node carries the argument's domain as well, and later checks such as verifyArgCount
	// read it from there.
	arg.setDomain( arg_domain );
	arg.propogateFlags( arg_expr );
    }

    /**
     * Cast the arguments from arg_number on to their common comparison domain
     */
    private JrDomain castOperandsCommonDomain( ExprList arg, Preparer context, int arg_number) throws ULjException {
	// Walks to the arg_number-th argument, counting from 1. With arg_number 2 the loop advances
	// once and leaves arg_cnt at 2. Only that argument and the ones after it take part in the
	// common domain.
	ExprList arg_inx= arg;
	int arg_cnt;
	for( arg_cnt= 1; arg_inx != null && arg_cnt < arg_number;arg_inx= (ExprList)(arg_inx.getRight()), ++arg_cnt );
	JrDomain cmn_domain= JrDomain.NULL;
	// An untyped parameter takes the domain of the others when it is cast below.
	for( ExprList arg1= arg_inx; arg1 != null; arg1= arg1.getRightList() )
	    if( arg1.getDomain() != null )
		cmn_domain= getCompareDomain( context, cmn_domain, arg1.getDomain() );
	// If every argument was a NULL constant the common domain stays NULL and nothing is cast;
	// an untyped parameter among them then has no domain to take, as in ? + ?.
	for( ExprList arg1= arg_inx; arg1 != null; arg1= arg1.getRightList() )
	    if( cmn_domain != JrDomain.NULL )
		castOperand( arg1, cmn_domain, context );
	    else if( arg1.getDomain() == null )
		JrException.throwException( -156, arg1 );
	// the result domain is derived from the arguments starting at arg_cnt
	return funcDomainFromArgs( context, arg, cmn_domain, arg_cnt );
    }
    
    private JrDomain funcDomainFromArgs(Preparer context, ExprList arg, JrDomain cmn_domain, int arg_cnt)
	    throws ULjException{
	
	// Repeats the walk to the arg_cnt-th argument. By now those arguments carry the common domain,
	// and the first of them seeds the result.
	ExprList arg_inx= arg;
	int count;
	for( count = 1; arg_inx != null && count < arg_cnt;arg_inx= (ExprList)(arg_inx.getRight()), ++count );
	JrDomain retDom = arg_inx.getDomain();

	// A numeric result widens across all argument domains. Types 9 and 11 take the largest
	// argument size. Other types keep the first argument's domain.
	switch (cmn_domain.getType()) {
	case 3:
	    // Each later argument is folded in with combineNumericDomains, starting from the first
	    // counted argument's domain.
	    for( ExprList arg1= arg_inx.getRightList(); arg1 != null; arg1= arg1.getRightList() )
		retDom = combineNumericDomains(retDom, arg1.getDomain());
	    break;
	case 9:
	case 11:
	    short maxSize = 0;
	    
	    for( ExprList arg1= arg_inx; arg1 != null; arg1= arg1.getRightList() ){
		short size = arg1.getDomain().getSize();
		if( size > maxSize)
		    maxSize = size;
	    }
	    // For string arguments of sizes 10 and 20 the result is type 9 with size 20.
	    retDom = JrDomain.makeDomain( cmn_domain.getType(), maxSize );
	    
	    break;
	}
	    
	return retDom;
    }
   
    /**
     * Init an aggregate expression: find within it all aggregate functions
    */

    private static void initializeAggregateExpression( Expr expr, boolean distinct ) throws ULjException {
	// Bottom-up walk over one output expression. Every nested call whose left side is already an
	// ExprFuncAgg is reset, so an average split into a sum and a count gets both halves reset.
	ExprIterBottomUp iter= new ExprIterBottomUp( expr );
	Expr ex;
	while( (ex= iter.next()) != null ) {
	    if( ex instanceof ExprFunCall ){
		ExprFunCall fun= (ExprFunCall)ex;
		if( fun.getLeft() instanceof ExprFuncAgg ) {
		    fun.initializeAggregateValue();
		    // A DISTINCT list item forces the DISTINCT operator onto each aggregate inside it.
		    if( distinct )
			fun._operator= 27;	    
		}
	    }
	}
    }

    /**
     * Init aggregate expression list
     */
    static void initializeAggregateFunctions( ExprList list ) throws ULjException {
	// Walks a list of output expressions; only items that report isAggregate are scanned, each
	// with its own distinct flag.
	while( list != null ) {
	    if( list.isAggregate() )
		initializeAggregateExpression( list.getLeft(), list.isDistinct() );
	    list= list.getRightList();
	}
		
    }

    /**
     * Aggregate init is performed for the function itself
     */
    private final void initializeAggregateValue() throws ULjException {
        // Resets the running value before aggregation starts. Aggregate type 0 starts at 0 and not
        // NULL, type 1 as an empty string, and type 4 at 0 but NULL. Any other type keeps its
        // value but is marked NULL. A DISTINCT call also asks the ExprFuncAgg to reset its
        // distinct state.
        boolean is_null= true;
        ExprFuncAgg func= (ExprFuncAgg)_lhs;
        switch( func.getAggregateType() ){
            case 0 :
                _value.set( 0 );
                is_null= false; // this is a legal situation
                break;
            case 1 :
                ((CharValue)_value).setSize( 0 );
        	break;
            case 4 :
		_value.set( 0 );
		break;
        }
        if( _operator == 27 )
            func.initializeDistinctFunctionValue();
        // Both the node's flag and the value's own null flag are set, because the accumulating
        // cases of evaluate read one or the other.
        _is_null= is_null;
        _value.setNull( is_null );
    }

    /**
     * Look up a function with given name
     */
    private static int lookupName( ExprName name ) throws ULjException {
	// Fixed-step binary search over SqlSemantics.func_names, which must be in ascending order
	// under Utility.compareToIgnoreCase. Each probe moves forward when the name is not below the
	// probed entry, so fun_idx ends on the last entry that is not above the name.
	String name_str= name.getName();
	int fun_idx= 0; // index for binary search 

	// A name equal to entry 60 moves to 54, stays put at the probes of 81, 67 and 61, then steps
	// to 57, 59 and 60.
	if( 0 <= Utility.compareToIgnoreCase( name_str, SqlSemantics.func_names[fun_idx+FUN_IDX_0] ) )
            fun_idx+= FUN_IDX_0;
	if( 0 <= Utility.compareToIgnoreCase( name_str, SqlSemantics.func_names[fun_idx+FUN_IDX_1] ) )
            fun_idx+= FUN_IDX_1;
	if( 0 <= Utility.compareToIgnoreCase( name_str, SqlSemantics.func_names[fun_idx+FUN_IDX_2] ) )
            fun_idx+= FUN_IDX_2;
	if( 0 <= Utility.compareToIgnoreCase( name_str, SqlSemantics.func_names[fun_idx+FUN_IDX_3] ) )
            fun_idx+= FUN_IDX_3;
	if( 0 <= Utility.compareToIgnoreCase( name_str, SqlSemantics.func_names[fun_idx+FUN_IDX_4] ) )
            fun_idx+= FUN_IDX_4;
	if( 0 <= Utility.compareToIgnoreCase( name_str, SqlSemantics.func_names[fun_idx+FUN_IDX_5] ) )
            fun_idx+= FUN_IDX_5;
	if( 0 <= Utility.compareToIgnoreCase( name_str, SqlSemantics.func_names[fun_idx+FUN_IDX_6] ) )
            fun_idx+= FUN_IDX_6;
	// The landing entry must equal the name, ignoring case; a name that falls between two entries
	// raises -148.
	if( 0 != Utility.compareToIgnoreCase( name_str, SqlSemantics.func_names[fun_idx] ) )
            JrException.throwException( -148, name );
	return fun_idx;
    }

    /**
     * @return true if any argument is null, so the result is null
     */
    private boolean functionNullWithNullArgs() {
	// Scans the arguments and stops at the first NULL; with no arguments, as for a star call, it
	// returns false. Most evaluate cases test this first and leave the result NULL when it is
	// true.
	boolean res= false;
	for( ExprList args= (ExprList) _rhs; args != null; args= args.getRightList() ){
	    if( (res= args.isNull()) )
                break;
	}
	return res;
    }

    /**
     * Create an optional argument and put it to the end of the list
     */
    private static ExprList createSLongOptionalArg(Preparer context, ExprBinaryOperator e, ExprList lrg, int value) throws ULjException{
	// Builds a constant of domain type 2 holding value, links it directly after lrg and returns
	// the new list node, so callers can keep it as op2 or op3.
	JrValue int_val= Factory.createValue( JrDomain.makeDomain( 2 ), context.getPreparedStatement().getConnection().getDatabase() );
	int_val.set( value );
	ExprConstant c = new ExprConstant( e.getErrorOffset(), int_val );
	ExprList o1 = new ExprList( c );
	// This overwrites lrg's right link, so callers use it only when no argument follows lrg.
	lrg.setRight( o1 );
	return o1;
    }

    /**
     * Recognize short long constant value
     */
    private static int getConstantIntegerOperand( Expr e ) throws ULjException{
	// Follows left links through nested list nodes down to the first expression that isn't a list.
	for( ; e instanceof ExprList; e= ((ExprList) e).getLeft() );
	return getSLongConstantValue( e );
    }

    private static int getSLongConstantValue( Expr expr ) throws ULjException{
	// Returns -1 unless the expression has one of the integer domain types listed below and
	// getValue returns a value.
	int ret= -1;
	switch( expr.getDomain().getType() ){
	    case 1 :
	    case 2 :
	    case 19 :
	    case 21 :
	    case 22 :
	    case 24 :
                JrValue val= expr.getValue();
                if( val != null )
                    ret= val.getIntInternal();
                break;
	}
	return ret;		
    }

    /**
     * Datetime domain?
     */
    private static boolean isTemporalDomain(short domain ) {
	// Domain types 6, 13 and 14 count as date or time; the conversion action and the styled
	// conversion case test for them.
	boolean ret= false;
	switch( domain ){
	case 6 :
	case 13 :
	case 14 :
	    ret= true;
	    break;
	}
	return ret;
    }
    
    /**
     * Memorize the fact that the function is called with the distinct
     */
    void setDistinct() {
        // Same marker the constructor sets for a DISTINCT argument list; analyze, evaluate and
        // generate read it.
        _operator= 27;
    }

    /**
     * Recursively set null constant to the appropriate type
     * @param domain is the requested domain
     */
    @Override
    void setNullConstantDomain(Preparer context, JrDomain domain) throws ULjException{
	// Passes the requested domain to every argument, takes it as the call's own domain, and copies
	// flags from the function node on the left.
	ExprList list= (ExprList)_rhs;
	while( list != null ){
	    list.setNullConstantDomain( context, domain );
	    list= list.getRightList();
	}
        _domain=domain;

	propogateFlags( _lhs );	
    }

    /**
     * Varchar size given by a constant integer operand
     */
    private static short setDomainSizeWhenConstant(Expr expr) throws ULjException {
        // Reads the integer constant under expr and turns it into a varchar size through
        // JrDomain.getVarcharSize; a non-constant operand passes -1.
        return JrDomain.getVarcharSize((getConstantIntegerOperand(expr)));
    }
    
    
    /**
     * Adds num units of shift_by milliseconds to the date's time, so adding 2 with DATE_SHIFT_day
     * moves it by 172,800,000 ms. The Date taken from right_val gets the new time through setTime
     * and is returned.
     */
    private Date addDate( long shift_by, JrValue right_val, JrValue add_val ) throws ULjException {
        long new_date;
	Date date = ((TemporalValue)right_val).getDateInternal();
        long dt = date.getTime();
        long num =  add_val.getIntInternal() ;
        new_date = dt + num *shift_by;
        // If the time moved against the sign of num, the long arithmetic wrapped around, and an
        // overflow error for the date's domain is raised.
        if( (new_date < dt && num > 0) || (new_date > dt && num < 0))
            JrException.throwOverflowException((JrDomain)right_val.getDomain());
        date.setTime(new_date);
        return date;
    }
    
    /**
     * Difference rightVal minus leftVal in milliseconds, divided by the unit. Java division
     * truncates toward zero, so 36 hours in days gives 1 and minus 36 hours gives -1.
     */
    private long subDate( long shift_by, JrValue leftVal, JrValue rightVal ) throws ULjException {
        long date_diff;
        long left_date = ((TemporalValue)leftVal).getDateInternal().getTime();
        long right_date = ((TemporalValue)rightVal).getDateInternal().getTime();
        date_diff= (right_date - left_date) / shift_by;
        return date_diff;
    }
    
    /**
     * Counts months from year 0. November 2020 (MONTH 10) plus 3 gives 3 + 24240 + 10 = 24253,
     * which splits into year 2021 and MONTH 1, February. Day and time come from the input date,
     * and the result goes into inDate.
     */
    private void addMonths( JrValue month_val, JrValue right_val, JrValue inDate ) throws ULjException {
        Calendar c = Calendar.getInstance();
        c.setTime(((TemporalValue)right_val).getDateInternal());
        int dt = month_val.getInt() + c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
        int temp  = dt/12;
        dt =dt - temp*12;
        c.set(Calendar.MONTH, dt);
        c.set(Calendar.YEAR, temp);
        inDate.setInternal(c.getTime());
    }

    /**
     * Only the YEAR field changes; month, day and time come from the input date, and the result
     * goes into inDate.
     */
    private void addYears( JrValue yr_val, JrValue right_val, JrValue inDate ) throws ULjException {
        Calendar c = Calendar.getInstance();
        c.setTime(((TemporalValue)right_val).getDateInternal());
        int dt = yr_val.getInt() + c.get(Calendar.YEAR);
        c.set(Calendar.YEAR, dt);
        inDate.setInternal(c.getTime());
    }
    
    /**
     * Extracts one date part by its DATE_PART code, using the Calendar from Calendar.getInstance,
     * so the default time zone and locale apply. A code outside 0 to 13 returns 0.
     */
    private int datePart(int date_part, JrValue val) throws ULjException{
        int ret = 0;
        Calendar dt_c = Calendar.getInstance();
        Date dt = ((TemporalValue)val).getDateInternal();
        dt_c.setTime(dt);
        Calendar base = Calendar.getInstance();
        // The base is 1 January 1970 moved to the previous year of the input. The calyearofweek
        // count is measured from that point; week and dayofyear count from 1 January of the input.
        Date d = new Date(0); //jan 1, 1970
        base.setTime(d); 
        base.set(Calendar.YEAR, dt_c.get(Calendar.YEAR) -1); // previous year
        d = base.getTime();
        long days;
        switch(date_part){
            case DATE_PART_year:
                ret = dt_c.get(Calendar.YEAR);
                break;
            case DATE_PART_month:
                // Calendar.MONTH is zero-based, so January returns 1.
                ret = dt_c.get(Calendar.MONTH) + 1;
                break;
            case DATE_PART_day:
                ret = dt_c.get(Calendar.DAY_OF_MONTH);
                break;
            case DATE_PART_hour:
                ret = dt_c.get(Calendar.HOUR_OF_DAY);
                break;
            case DATE_PART_minute:
                ret = dt_c.get(Calendar.MINUTE);
                break;
            case DATE_PART_second:
                ret = dt_c.get(Calendar.SECOND);
                break;
            case DATE_PART_caldayofweek: 
            case DATE_PART_weekday:
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and both weekday codes
                // return it unchanged.
                ret = dt_c.get(Calendar.DAY_OF_WEEK);
                break;
            case DATE_PART_quarter:
                // MONTH is zero-based, so March is 2 and 2/3 + 1 = 1.
                ret = dt_c.get(Calendar.MONTH)/3 + 1;
                break;
            case DATE_PART_calweekofyear:
            // Day 7 of the year gives 6/7 + 1 = 1 and day 8 gives 7/7 + 1 = 2.
            case DATE_PART_week:
                // Whole weeks since 1 January, counting from 1.
                ret = (dt_c.get(Calendar.DAY_OF_YEAR) - 1)/7 + 1;
                break;
            case DATE_PART_calyearofweek: 
                // Whole days elapsed since the base, counting the base day as day 1.
                days = dt.getTime() - d.getTime();
                days = (days / DATE_SHIFT_day) + 1;
                // The input belongs to its own year once it is past the days that
                // firstWeekDaysInPrevYear counts from the base; otherwise the previous year is
                // returned.
                if( days > firstWeekDaysInPrevYear( base ))
                    ret = dt_c.get(Calendar.YEAR);
                else 
                    ret = dt_c.get(Calendar.YEAR) - 1;
                break;
            case DATE_PART_dayofyear:
                ret = dt_c.get(Calendar.DAY_OF_YEAR);
                break;
            case DATE_PART_millisecond:
                ret = dt_c.get(Calendar.MILLISECOND);
                break;
        }
        return ret;
    }
    private int firstWeekDaysInPrevYear( Calendar cal )throws ULjException{
        // With Sunday as 1, a base on Thursday, Friday or Saturday (5, 6 or 7) gives 3, 2 or 1,
        // which is 8 minus the day; any earlier weekday gives 0.
        int dayCtr = 0;
        int dw = cal.get(Calendar.DAY_OF_WEEK);
        if( dw > 4 ){
            dayCtr = 8 - dw;
        }
        return dayCtr;
    }
    
    private void setClobResultLength(JrValue val, ClobValue clob) throws ULjException {
        // Reads the character length through a ClobReader and stores it in val. An IOException
        // from closing the reader is passed to ClobValue.clobError.
        ClobReader reader = new ClobReader( clob );
        val.set(reader.getClobCharLength() );
        try {
            reader.close();	
        } catch( IOException e ){
            ClobValue.clobError( e );
        }
        
    }
    
    /**
     * Month difference from leftVal to rightVal, ignoring days: November 2020 to February 2021
     * gives 12 + 1 - 10 = 3.
     */
    private int subMonths( JrValue leftVal, JrValue rightVal ) throws ULjException {
        Calendar leftCal = Calendar.getInstance();
        Calendar rightCal = Calendar.getInstance();
        leftCal.setTime(((TemporalValue)leftVal).getDateInternal());
        rightCal.setTime(((TemporalValue)rightVal).getDateInternal());
        int diff = ( rightCal.get( Calendar.YEAR ) - leftCal.get( Calendar.YEAR ) )*12 +
                rightCal.get( Calendar.MONTH ) - leftCal.get(Calendar.MONTH);
        return diff;
    }
    
    /**
     * Year fields only, so 31 December 2020 to 1 January 2021 counts as 1.
     */
    private int subYears( JrValue leftVal, JrValue rightVal ) throws ULjException {
        Calendar leftCal = Calendar.getInstance();
        Calendar rightCal = Calendar.getInstance();
        leftCal.setTime(((TemporalValue)leftVal).getDateInternal());
        rightCal.setTime(((TemporalValue)rightVal).getDateInternal());
        int diff =  rightCal.get(Calendar.YEAR) - leftCal.get(Calendar.YEAR);
        return diff;
    }

    /**
     * Modified soundex code
     */
    private short ULSoundex(String value) {
	// soundex representation
	final byte soundex_repr_t[] = 
	    { 0, 1, 2, 3, 0, 1, 2, 0, 0, 2, 2, 4, 5, 5, 0, 1, 2, 6, 2, 3, 0, 1, 0, 2, 0, 2 };
	// modified Soundex code
	byte soundex_code[]= new byte[4];
        
        // Code of the last letter seen, used to drop a letter whose code repeats the one before
        // it.
        byte last_code = 0;
        
        char arr[] = value.toCharArray();
        int i = 0;

        // The first ASCII letter, lower-cased, is stored as itself in slot 0, and i moves past it;
        // characters before it are skipped.
        for (i = 0; i < arr.length; ++i) {
            char ch= Character.toLowerCase( arr[i] );
            if( isLetter(ch) ) {
                //save last one
                last_code = soundex_repr_t[ch-'a'];
                soundex_code[0] = (byte)ch;
                // advance
                ++i;
                break;
            }
        }
        
        // Up to three more codes fill slots 1 to 3. A letter with code 0, or with the same code as
        // the letter before, adds nothing. Non-letters are skipped without resetting last_code,
        // and unfilled slots stay 0.
        for (int j = 1; j < 4 && i < arr.length; ++i) {

            char ch= Character.toLowerCase( arr[i] );
            
            if( isLetter(ch) ) {
                byte current_code = soundex_repr_t[ch-'a'];
                // add the code if nonzero and differs from the last one
                if( 0 != current_code && last_code != current_code ) {
                    soundex_code[j++] = current_code;
                }
                last_code = current_code;
            }
        }

        // Slot 0 goes into bits 0 to 6, and slots 1, 2 and 3 into three-bit fields at bits 7, 10
        // and 13. The difference case compares these same fields.
        short soundex =(short) ((soundex_code[3]<<13)|(soundex_code[2]<<10)|(soundex_code[1]<<7)|soundex_code[0]);
        	
        return soundex;	
    }
    
    
    /**
     * Raises -150 where the current context doesn't allow aggregates. A DISTINCT call is
     * registered with the current subquery.
     */
    private void verifyAggregateOk(Preparer context) throws ULjException {
        if (!context.aggregatesAllowed())
            throwException( -150);
        if( _operator == 27 )
            context.getCurrentSubQuery().setFunctionWithDistinct( this );
    }
    
    
    
    /**
     * A spec above 0 is the exact argument count; 0 or below is minus the minimum, so -2 means at
     * least two. A mismatch raises -154 with the function name, and a name still carrying a star
     * raises -156. The prototype is chosen from the domains of at most the first two arguments.
     */
    private int verifyArgCount( int fun_idx, int arg_count_spec ) throws ULjException {
        ExprName name= (ExprName)_lhs;
        if( name.hasStarArgument() ) {
            JrException.throwException( -156,  name );
            return 0;
        } else {
            ExprList args= (ExprList)_rhs;
            int arg_count= args == null ? 0 : args.countList();
    
            if( arg_count_spec > 0 ) {
                if( arg_count_spec != arg_count )
                    JrException.throwException( -154, name.getName(),  this );
            } else {
                // arg_count_spec = min arg count
                if( -arg_count_spec > arg_count)
                    JrException.throwException( -154, name.getName(),  this );
            }
            // lookup function prototype
            short proto_begin = SqlSemantics.getFunctionPrototypesStart( fun_idx );
            // A function's prototypes sit together, from its own start index up to the next
            // function's start.
            short proto_end = SqlSemantics.getFunctionPrototypesStart( fun_idx + 1 );
            int proto_idx = 0;
            switch( arg_count ) {
                case 0 :
                    // With no arguments the function's first prototype is used.
                    proto_idx = SqlSemantics.func_protos[proto_begin];
                    break;
                case 1 :
                {
                    JrDomain arg_domain0= args.getDomain();
                    // A single argument with no domain can't choose among several prototypes, so
                    // -156 is raised unless the function has exactly one.
                    if (arg_domain0 == null && 1 != (proto_end - proto_begin))
                        JrException.throwException( -156, args );
                    proto_idx = lookupImplementation( SqlSemantics.func_protos, proto_begin, proto_end, arg_domain0 );
                    break;
                }
                default :
                { 
                    JrDomain arg_domain0= args.getDomain();
                    JrDomain arg_domain1= args.getRightList().getDomain();
                    // If both of the first two arguments lack a domain and the function has more
                    // than one prototype, -156 is raised. Arguments after the second don't affect
                    // the choice.
                    if (arg_domain0 == null && arg_domain1 == null && 1 != (proto_end - proto_begin))
                        JrException.throwException( -156, args );
                    proto_idx = lookupImplementation( SqlSemantics.func_protos, proto_begin, proto_end, arg_domain0, arg_domain1 );
                    break;
                }
            }
            return proto_idx;    
        }
    }
    
    private void verifyEndOfArgs(Preparer context, ExprList arg, ExprBinaryOperator expr ) throws ULjException {
        // arg must be the last argument. Anything after it means too many arguments and raises
        // -154 with the function name.
        if (null != arg.getRight())
            JrException.throwException( -154, ((ExprName)(expr.getLeft())).getName(), this );
    }
    
    /**
     * Analysis: verify function operands; perform major casts
     * This is done by running the action sequence of the function and
     * comparing with the set of representation prototypes for the function
     */
    @Override
    Expr analyze(Preparer context) throws ULjException 
    {
        // Starts with execution number 69, which the final step sets again. A call whose left side
        // is no longer an ExprName is returned unchanged.
        _execution_no = 69;
        Expr result = this;
        
        if( _lhs instanceof ExprName )
        {    
              
            ExprName name = (ExprName)_lhs;
            int prototype_idx = 0;
            short arg_count = 0;
            byte actionCode = 127; // 127: not an aggregate
            // Set when another expression held in result takes the place of this call, such as the
            // average's division or a plain cast. The final step then skips setting up this node
            // and just returns result.
            boolean aggregated = false;
            boolean star = false;
            JrDomain domain = null;

            // An unknown name raises -148 before any action runs.
            int fun_idx = lookupName( name );

            // collect the function prolog of actions
            short  action_idx =  SqlSemantics.getFunctionActionsStart( fun_idx );

            // The function's action bytes. They are handled below in order, and a code with no
            // case of its own ends the sequence.
            byte action_seq[] =  SqlSemantics.FUNCTION_ACTIONS[ action_idx ];

            // function arguments
            ExprList op1 = (ExprList)_rhs;
            // op1, op2 and op3 hold the first three list nodes; actions that append default
            // arguments update them.
            ExprList op2 = null;
            ExprList op3 = null;
            if( op1 != null ) {
                op2 = op1.getRightList();
                if( op2 != null )
                    op3 = op2.getRightList();
            }
            // run through prolog
            for( int i = 0; ; ++i )
            {
                // One action runs per pass. When an action or the end code sets finished, the
                // setup after the switch runs once and the method returns.
                boolean finished = false;
                switch( action_seq[ i ] )
                {
                    case 0 :
                        // Exactly one argument. The prototype index chosen here feeds the later
                        // domain actions and the final execution code.
                        prototype_idx = verifyArgCount( fun_idx, 1 );
                        arg_count = 1;
                        break;
                    case 1 :
                        // Casts every argument to the domains of the prototype chosen by an
                        // earlier count action.
                        castAllOperands( prototype_idx, context );
                        break;
                    case 2 :
                        // The result domain is the prototype's result type, built with no explicit
                        // size.
                        domain = JrDomain.makeDomain( SqlSemantics.getPrototypeDomainResult( prototype_idx ) );
                        break;
                    case 3 :
                        // average: sum / count
                        {
                            // SUM and COUNT are built over the same argument list and analyzed at
                            // once. Each takes this call's operator, so DISTINCT carries over, and
                            // they are joined by binary operator 8. aggregated is set but the
                            // sequence continues, so later actions still run.
                            short errorOffset = getErrorOffset();
                            ExprName sumName = new ExprName( errorOffset, "sum" );
                            Expr sum = new ExprFunCall( errorOffset, sumName, op1 ).analyze( context );
                            sum.setNull();
                            ((ExprFunCall)sum)._operator = _operator;
                            ExprName countName = new ExprName( errorOffset, "count" );
                            Expr count = new ExprFunCall( errorOffset, countName, op1 ).analyze( context );
                            ((ExprFunCall)count)._operator = _operator;
                            result = new ExprBinaryOperator( errorOffset, (short)8, sum, count ).analyze( context );
                            result.setAggregate();
                            result.setNull();
                            aggregated = true;
                        }
                        break;
                    case 5 :
                        // Clears a star argument and remembers it, so verifyArgCount won't reject
                        // the star and action 6 counts no arguments.
                        if( name.hasStarArgument() ) {
                            name.removeStarArgument();
                            star = true;
                        }
                        break;
                    case 6 :
                        // A star call or an empty list counts as zero arguments; anything else
                        // counts as one.
                        arg_count = !star && op1 != null ? (short)1 : (short)0;
                        prototype_idx = verifyArgCount( fun_idx, arg_count );
                        break;
                    case 7 :
                        // aggregate: the next byte is the aggregate type
                        actionCode = action_seq[ ++i ];
                        verifyAggregateOk( context );
                        setAggregate();
                        break;
                    case 8 :
                        // At least one argument.
                        prototype_idx = verifyArgCount( fun_idx, -1 );
                        break;
                    case 9 :
                        // Result domain from the prototype's result type with size 32767.
                        domain = JrDomain.makeDomain( SqlSemantics.getPrototypeDomainResult( prototype_idx ), 32767 );
                        break;
                    case 10 :
                        // default separator
                        if( op2 == null ) {
                            // With a single argument a "," constant is appended as the second, so
                            // later code sees two arguments; verifyEndOfArgs then rejects a third.
                            short errorOffset = getErrorOffset();
                            ExprConstant separator = new ExprConstant( errorOffset, new CharValue( "," ) );
                            ExprList sepArg = new ExprList( errorOffset, separator );
                            op1.setRight( sepArg );
                            op2 = sepArg;
                        }
                        arg_count = 2;
                        verifyEndOfArgs( context, op2, this );
                        break;
                    case 11 :
                        // A blob or clob first argument is rejected with -134, since the function
                        // compares values.
                        if( op1.getDomain().isBlobOrClob() )
                            JrException.throwException( -134, "comparison", op1 );
                        break;
                    case 12 :
                        // Casts all arguments to their common comparison domain. For a
                        // variable-length result the size then rises to the largest argument size,
                        // so sizes 10 and 30 give 30.
                        domain = castOperandsCommonDomain( op1, context, 1 );
                        if( domain.isVariableLength() ) {
                            for( ExprList arg = op1; arg != null; arg = arg.getRightList() ) {
                                short size = arg.getDomain().getSize();
                                if( size > domain.getSize() )
                                    domain = JrDomain.makeDomain( domain.getType(), size );
                                if( domain == null )
                                    domain = arg.getDomain();
                            }
                        }
                        break;
                    case 13 :
                        // arg1 domain; an untyped parameter can't give one, as for ABS(?)
                        domain= op1.getDomain();
                        if( domain == null )
                            JrException.throwException( -156, op1 );
                        break;
                    case 14 :
                        // For a numeric result the precision grows by 8, up to 127, and the scale
                        // is kept: precision 30 gives 38 and precision 125 gives 127.
                        if( domain.getType() == 3 )
                        {    
                            domain.getSize();
                            int scale= domain.getScale();
                            int precision= domain.getPrecision();
                            if( precision + 8 > 127 )
                                precision= 127;
                            else
                                precision+= 8;
                            domain= JrDomain.makeDomain( 3, precision, scale );	    
                        }
                        break;
                    case 15 :
                        prototype_idx = verifyArgCount( fun_idx, -2 );
                        break;
                    case 16 :
                        {
                            // A missing third argument is added, equal to the first argument's
                            // size.
                            if( op3 == null ) {
                                createSLongOptionalArg( context, this, op2, op1.getDomain().getSize() );
                                op3 = op2.getRightList();
                            }
                            // A constant third argument from 1 to 32766 sets the result size to
                            // one more than itself, so 10 gives 11; any other size uses the first
                            // argument's size.
                            short size = setDomainSizeWhenConstant( op3 );
                            if( size >= 1 && size <= 32766 )
                                size++;
                            else
                                size = op1.getDomain().getSize();
                            domain.setSize( size );
                            verifyEndOfArgs( context, op3, this );
                        }
                        break;
                    case 17 :
                        // A type-9 domain of size 1.
                        domain= JrDomain.makeDomain( 9, 1 );
                        break;
                    case 18 :
                        // Common domain over all arguments here, and from the second argument on
                        // in action 19; funcDomainFromArgs derives the result domain.
                        domain = castOperandsCommonDomain( op1, context, 1 );
                        break;
                    case 19 :
                        domain = castOperandsCommonDomain( op1, context, 2 );
                        break;
                    case 20 :
                        // Only the first argument is cast, to the prototype's domain for the first
                        // argument.
                        castOperand( op1, SqlSemantics.getPrototypeDomainLhs( prototype_idx ), context );
                        break;
                    case 21 :
                        // conversion: with a style between string and datetime, otherwise a cast
                        {
                            createDefaultStringDomain( context, op1 );
                            domain = getDomain();
                            short type = domain.getType();
                            short arg_type = op1.getDomain().getType();
                            // Between a type-9 result and a temporal argument, or the reverse, the
                            // call stays a function with a style argument; a missing style
                            // defaults to 0, and a given one is cast to type 2. Any other pair
                            // becomes a unary operator 15 cast that replaces this call.
                            if( type == 9 && isTemporalDomain( arg_type ) || arg_type == 9 && isTemporalDomain( type ) ) {
                                if( op2 == null )
                                    op2 = createSLongOptionalArg( context, this, op1, 0 );
                                else
                                    castOperand( op2, (short)2, context );
                                verifyEndOfArgs( context, op2, this );
                                arg_count = 2;
                                break;
                            }
                            // The cast is analyzed and returned in place of this call; finished
                            // ends the action sequence at once.
                            Expr cast = new ExprUnaryOperator( getErrorOffset(), (short)15, op1.getLeft() );
                            cast.setDomain( domain );
                            result = cast.analyze( context );
                            aggregated = true;
                            finished = true;
                        }
                        break;
                    case 22 :
                        // Exactly three arguments.
                        prototype_idx = verifyArgCount( fun_idx, 3 );
                        arg_count = 3;
                        break;
                    case 23 :
                        // The three arguments are cast to domain types 1, 2 and 13 in order.
                        castOperand( op1, (short)1, context );
                        castOperand( op2, (short)2, context );
                        castOperand( op3, (short)13, context );
                        break;
                    case 24 :
                        // Result domain from the prototype's result type with size 9.
                        domain = JrDomain.makeDomain( SqlSemantics.getPrototypeDomainResult( prototype_idx ), 9 );
                        break;
                    case 25 :
                        // One or two arguments, chosen by whether a second is present; the
                        // prototype is looked up for that count.
                        if( op2 == null ) {
                            prototype_idx = verifyArgCount( fun_idx, 1 );
                            arg_count = 1;
                        } else {
                            prototype_idx = verifyArgCount( fun_idx, 2 );
                            arg_count = 2;
                        }
                        break;
                    case 26 :
                        // A missing third argument becomes a NULL constant typed like the second.
                        // More than three arguments then raise -154.
                        if( op3 == null ) {
                            ExprConstant nullConst = new ExprConstant( getErrorOffset() );
                            nullConst.setDomain( op2.getDomain() );
                            op3 = new ExprList( nullConst );
                            op2.setRight( op3 );
                        }
                        verifyEndOfArgs( context, op3, this );
                        arg_count = 3;
                        break;
                    case 27 :
                        // A string result sized for both inputs together, so sizes 10 and 20 ask
                        // getVarcharSize for 30.
                        domain= JrDomain.makeDomain( 9,
                                JrDomain.getVarcharSize( op1.getDomain().getSize() + op2.getDomain().getSize() ) );
                        break;
                    case 28 :
                        // Sixteen characters, or eight when the argument is domain type 2; the
                        // hex-digit case of evaluate writes the same counts.
                        domain= JrDomain.makeDomain( 9, op1.getDomain().getType() == 2 ? 8 : 16 );
                        break;
                    case 29 :
                        // Two string arguments and an optional third, defaulting to 0 or else cast
                        // to type 2; a fourth raises -154.
                        castOperand( op1, (short)9, context );
                        castOperand( op2, (short)9, context );
                        if( op3 == null )
                            op3= createSLongOptionalArg( context, this, op2, 0 );
                        else
                            castOperand( op3, (short)2, context );
                        verifyEndOfArgs( context, op3, this ); // too many arguments supplied
                        break;
                    case 30 :
                        prototype_idx = verifyArgCount( fun_idx, 2 );
                        arg_count = 2;
                        break;
                    case 31 :
                        // cast the remaining arguments to the domain of the first one
                        {
                            JrDomain first_domain = op1.getDomain();
                            // A first argument of type 0 leaves the others as they are.
                            if( first_domain.getType() != 0 ) {
                                for( ExprList arg = op1.getRightList(); arg != null; arg = arg.getRightList() )
                                    castOperand( arg, first_domain, context );
                            }
                        }
                        break;
                    case 32 :
                        {
                            short result_type = SqlSemantics.getPrototypeDomainResult( prototype_idx );
                            if( result_type == 3 ) {
                                // An untyped parameter takes the other argument's domain, as it
                                // does beside the % operator, before the numeric domains are read.
                                if( op1.getDomain() == null )
                                    castOperandExact( op1, op2.getDomain(), context );
                                if( op2.getDomain() == null )
                                    castOperandExact( op2, op1.getDomain(), context );
                                domain = getRemainderDomain( op1.getNumericDomain( context ),
                                        op2.getNumericDomain( context ) );
                            } else
                                domain = JrDomain.makeDomain( result_type );
                        }
                        break;
                    case 33 :
                        // negative constant scale needs one more digit of precision
                        if( domain.getType() == 3 ) {
                            // Only a literal second argument of type 1, 2 or 20 with a negative
                            // value counts, so precision 5, scale 2 becomes precision 6, scale 2.
                            Expr right0 = op2.getLeft();
                            if( right0 instanceof ExprConstant ) {
                                switch( right0.getDomain().getType() ) {
                                    case 1 :
                                    case 2 :
                                    case 20 :
                                        if( right0.getValue().getLong() < 0L )
                                            domain = JrDomain.makeDomain( 3, domain.getPrecision() + 1,
                                                    domain.getScale() );
                                        break;
                                }
                            }
                        }
                        break;
                    case 34 :
                        // No arguments.
                        prototype_idx = verifyArgCount( fun_idx, 0 );
                        break;
                    case 35 :
                        {
                            // The result size is the sum of all argument sizes passed through
                            // getVarcharSize, and arg_count becomes the number of arguments.
                            int total_size = 0;
                            arg_count = 0;
                            for( ExprList arg = op1; arg != null; arg = arg.getRightList() ) {
                                total_size += arg.getDomain().getSize();
                                ++arg_count;
                            }
                            short varchar_size = JrDomain.getVarcharSize( total_size );
                            domain = JrDomain.makeDomain( SqlSemantics.getPrototypeDomainResult( prototype_idx ), varchar_size );
                        }
                        break;
                    case 36 :
                        // Fixed result sizes: 128 here, then 32 and 256 in the next two actions,
                        // and 16 and 36 in actions 44 and 45.
                        domain = JrDomain.makeDomain( SqlSemantics.getPrototypeDomainResult( prototype_idx ), 128 );
                        break;
                    case 37 :
                        domain = JrDomain.makeDomain( SqlSemantics.getPrototypeDomainResult( prototype_idx ), 32 );
                        break;
                    case 38 :
                        domain = JrDomain.makeDomain( SqlSemantics.getPrototypeDomainResult( prototype_idx ), 256 );
                        break;
                    case 39 :
                        // Exactly four arguments.
                        prototype_idx = verifyArgCount( fun_idx, 4 );
                        break;
                    case 40 :
                        {
                            // The first and fourth arguments become strings, and the second and
                            // third integers of type 2. The result takes the first argument's
                            // string domain, widened by the fourth's size.
                            castOperand( op1, (short)9, context );
                            domain = op1.getDomain();
                            castOperand( op2, (short)2, context );
                            castOperand( op3, (short)2, context );
                            ExprList op4 = op3.getRightList();
                            castOperand( op4, (short)9, context );
                            domain.setSize( JrDomain.getVarcharSize( domain.getSize() + op4.getDomain().getSize() ) );
                        }
                        break;
                    case 41 :
                        // greater/lesser: built as an IF over a comparison
                        {    
                            // The name GREATER picks comparison operator 28 and any other name 29.
                            // The IF then picks one of two references to the compared operands,
                            // and that IF replaces this call.
                            int operator = ((ExprName)_lhs).getName().equalsIgnoreCase("GREATER") ? 28 : 29;
                            ExprBinaryOperator cmp= (ExprBinaryOperator)new ExprBinaryOperator( getErrorOffset(),
                                    (short)operator, op1.getLeft(), op2.getLeft() ).analyze( context );
                            Expr a1 = cmp.getLeft().createReference();
                            Expr a2 = cmp.getRight().createReference();
                            result= new ExprIf( getErrorOffset(), cmp, a1, a2 ).analyze( context );
                            aggregated = true;
                            finished = true;
                        }
                        break;
                    case 42 :
                        // padding domain: it may depend on the length given as a constant
                        {    
                            // A missing second argument defaults to 10 and a missing third to 0.
                            // The size comes from a constant second argument only when a third was
                            // written as a constant; otherwise it falls back to the first
                            // argument's size.
                            if( op2 == null )
                                op2= createSLongOptionalArg( context, this, op1, 10 );
                            short char_length= 0;
                            if( op3 == null )
                                op3= createSLongOptionalArg( context, this, op2, 0 );
                            else if( op3.getLeft() instanceof ExprConstant )
                                char_length= setDomainSizeWhenConstant( op2 );
                            if( char_length == 0 ) // use operand size when integer size is unavailable
                                char_length= op1.getDomain().getSize();
                        
                            domain= JrDomain.makeDomain( 9, char_length );
                        
                            verifyEndOfArgs( context, op3, this ); // too many arguments supplied
                            arg_count = 3;
                        }
                        break;
                    case 43 :
                        // A missing third argument defaults to 65535.
                        if( op3 == null )
                            op3= createSLongOptionalArg( context, this, op2, 65535 ); 
                        verifyEndOfArgs( context, op3, this ); // too many arguments supplied
                        break;
                    case 44 :
                        domain = JrDomain.makeDomain( SqlSemantics.getPrototypeDomainResult( prototype_idx ), 16 );
                        break;
                    case 45 :
                        domain = JrDomain.makeDomain( SqlSemantics.getPrototypeDomainResult( prototype_idx ), 36 );
                        break;
                    default :
                        // end of the action sequence
                        finished = true;
                        break;
                }

                // Keep running actions until one ends the sequence.
                if( !finished )
                    continue;

                // When another expression replaced the call it is returned as is; otherwise this
                // node gets its domain and its function node here.
                if( !aggregated )
                {    
                    setDomain( domain );
                    // DISTINCT calls get execution number -2, others 69.
                    setExecutionNumber( _operator == 27 ? -2 : 69 );
                    if( actionCode == 127 )
                    {    
                        // DISTINCT on a function that is not an aggregate raises -156.
                        if( _operator == 27 )
                            throwException( -156 );
                        
                        // The name node is replaced by an ExprFunc holding the argument count and
                        // the prototype's execution code; evaluate switches on that code.
                        setLeft( new ExprFunc( arg_count, SqlSemantics.getPrototypeExecCode( prototype_idx ), 
                            _lhs.getErrorOffset()  ));       
                    }
                    else // set aggregation
                    {
                        // get the origin for the function
                        DfoSubQuery origin_query = context.getCurrentSubQuery();
                        // For an aggregate, column references inside the first argument decide
                        // which subquery owns it; origin_query ends as the subquery of the last
                        // reference found.
                        if( op1 != null )
                        {
                            int local = 0, outer = 0;
                            ExprIterBottomUp iter = new ExprIterBottomUp( op1.getLeft() );
                            for( Expr n; null != (n = iter.next() ); )
                            {    
                                if( n instanceof ExprColumnRef )
                                {
                                    ++local;
                                    origin_query = Dfo.getSubQueryForDfo(
                                          ((ExprColumnRef)n).getSource() );
                                    if( origin_query != context.getCurrentSubQuery() )
                                        ++outer;
                                }
                            }
                            // A single reference from an outer query keeps that query only if it
                            // is an aggregate subquery, else the current one; more than one outer
                            // reference raises -861.
                            if( local == 1 && outer == 1 )
                            {
                                if( !origin_query.isAggregateSubquery() )
                                    origin_query = context.getCurrentSubQuery();
                            }
                            else if( outer > 1 )	    
                                JrException.throwException( -861, op1 );
                        }

                        // The owning subquery checks that the aggregate is allowed there and is
                        // marked as containing one.
                        origin_query.verifyAggregateFunctionAllowed( this );
                        origin_query.markContainingAggregate();

                        // The aggregate node also takes the aggregate type read from the action
                        // bytes and the owning subquery.
                        setLeft( new ExprFuncAgg( arg_count, SqlSemantics.getPrototypeExecCode( prototype_idx ), 
                                        _lhs.getErrorOffset(),  actionCode, origin_query ));
                    }

                    // Parameters still without a domain get one from the prototype: the lhs type
                    // for the first argument and the rhs type after it. String types get size 128,
                    // type 11 size 16, and type 3 the parameter's numeric domain.
                    short domain_lhs =  SqlSemantics.getPrototypeDomainLhs( prototype_idx );
                    short domain_rhs =  SqlSemantics.getPrototypeDomainRhs( prototype_idx );

                    for( ExprList arg = op1; arg != null; arg = arg.getRightList() ) 
                    {
                        Expr a = arg.getLeft();
                        if( a instanceof ExprInput && a.getDomain() == null )
                        {    
                            JrDomain d;
                            switch( domain_lhs )
                            {
                                case 3 :
                                    d=a.getNumericDomain( context );
                                    break;
                                case 9 :
                                    d = Factory.createDomain( 9, 128 );
                                    break;
                                case 11 :
                                    d = Factory.createDomain( 11, 16 );
                                    break;
                                default :
                                    d = JrDomain.makeDomain( domain_lhs);
                                    break;
                            }
                            
                            // deduce even the length
                            Expr r = ((ExprInput)a).deduceType( context, d );	
                            // The deduced expression replaces the parameter in the list, and its
                            // domain is copied to the list node.
                            arg.setLeft( r );
                            arg.setDomain( r.getDomain() );               
                        }
                        domain_lhs = domain_rhs; // the same for all except the first operand
                    }
                }
                return result;
            }
        } 
        return result;
    }

    @Override
    Expr cloneSelf(JrConnection cntxt) throws ULjException {
	// The function node and the argument list are cloned separately, then cloneAssign is applied
	// from this node to the copy.
	Expr  op1= _lhs.cloneSelf(cntxt);
        Expr  op2= cloneExpr( cntxt, _rhs );
	Expr expr= new ExprFunCall(_error_offset, _operator, op1, op2 );
	expr.cloneAssign( this );  
	return expr;
    }
    

    /*This method executes the various functions based on execution number*/
    @Override
    void evaluate( PrepStmtBase context ) throws ULjException
    { 
        // Runs after analyze, when the left side is an ExprFunc whose execution number is the
        // prototype's code; arguments are reached through the ExprList chain in val.
        ExprFunc func = (ExprFunc)_lhs;
        ExprList val = (ExprList)_rhs;
        
	// Starts as NULL. A case clears it only when it stores a result, and the end of the method
	// copies it to both the node and the value.
	boolean is_null= true;

        // _value is reused between calls, which is how the aggregate cases carry a running result
        // from one row to the next.
        JrValue value = _value;
        // For a DISTINCT aggregate a value already seen returns at once, leaving the running
        // result and its null state as they were.
        if( _operator == 27 && ((ExprFuncAgg)func).isRepeatedValue( val ) )
            return;
        switch( func.getExecutionNumber() )
        {
            // Absolute value: cases 0 to 3 read the argument as short, int, float or double, and
            // case 4 negates a duplicate of a negative numeric.
            case 0 : 
                if( !functionNullWithNullArgs() ){
                    value.set( (short) Math.abs( val.getValue().getInt() )) ;
                    is_null= false;
                }    
                break;
            case 1 :
                if( !functionNullWithNullArgs() ){
                    value.set( Math.abs( val.getValue().getInt() ) );
                    is_null= false;
                }    
                break;
            case 2 :  
                if( !functionNullWithNullArgs() ){
                    value.set( Math.abs( val.getValue().getFloat() ) );
                    is_null= false;
                }    
                break;
            case 3 :
                if( !functionNullWithNullArgs() ){
                    value.set( Math.abs( val.getValue().getDouble() ) );
                    is_null= false;
                }    
                break;      
            case 4 :
                if( !functionNullWithNullArgs() ){
                    if( val.getValue().getDouble() < 0.0 ){
                        NumericValue num = (NumericValue)val.getValue().duplicate();
                        num.negate();
                        value.set((DecimalNumber) num );
                    }else {
                        value.set( val.getValue() );
                    }
                    is_null= false;
                }    
                break;
                
            case 5 :
                // Codes 5, 8, 9, 10 and 82, and any code with no case, raise -134.
                JrException.throwException( -134, this );
                break;
                
            case 6 :
                // Only the selector must be non-NULL. It walks that many links along the list, so
                // 1 picks the first argument after the selector. Running off the end, or picking a
                // NULL, leaves the result NULL.
                if( !val.isNull() )
                {    
                    // the first argument selects the argument to use
                    int pos = val.getValue().getInt();
                    ExprList arg = val;
                    for( int i=0; i < pos; ++i ) {
                        arg = arg.getRightList();
                        if( arg == null )
                            break;
                    }
                    if( arg != null )
                    {   
                        is_null = arg.isNull();
                        if( !is_null )
                            value.set(arg.getValue());
                    }   
                }
                break;
            case 7 :
                if(!functionNullWithNullArgs()) 
                {
                    CharValue str_val= (CharValue)val.getValue();
                    int code = 0;
                    // An empty string gives code 0. The first character's code is stored only when
                    // below 256; otherwise the result stays NULL.
                    if( str_val.getSize() > 0 )
                        code = 0xffff & str_val.getData()[0];
                    if( code < 256 )
                    {
                        value.set( code );
                        is_null = false;
                    }
                }
                break;
            case 8 :
                JrException.throwException( -134, this );
                break;
            case 9 :
                JrException.throwException( -134, this );
                break;
            case 10 :
                JrException.throwException( -134, this );
                break;
            case 11 :
                // Running double sum. A NULL row leaves the total alone and reuses _is_null as the
                // null state; a non-NULL row clears the value's null flag before adding.
                if( val.isNull() ) {
                    is_null= _is_null;
                    break;
                }
                value.setNotNull();
                ((DoubleValue)value).add( val.getValue().getDoubleInternal() );
                is_null= false;
                break;
            case 12 :
                {
                    // The same accumulation for numeric sums, adding into the running value in
                    // place.
                    if( val.isNull() ) {
                        is_null= _is_null;
                        break;
                    }
                    value.setNotNull();
                    NumericValue sum = (NumericValue)value;
                    sum.add( sum, (NumericValue)val.getValue() );
                    is_null= false;
                    break;
                }
            case 13 : 
                if(!functionNullWithNullArgs())
                {    
                    JrDomain arg_domain = val.getDomain();
                    JrValue arg_val = val.getValue();
                    int size;
                    // Byte length: numeric values use their data length, type-9 strings their
                    // UTF-8 size, and other types getSize.
                    switch( arg_domain.getType() ){
                        case 3 :
                            size= ((NumericValue)arg_val).dataLength();
                            break;
                        case 9 :
                            size= ((CharValue)arg_val).getUTF8Size();
                            break;
                        default :
                            size= arg_val.getSize();
                            break;
                    }
                    value.set( size );
                    is_null = false;
                }
                break;
                
            case 14 : 
                if(!functionNullWithNullArgs())
                {    
                    // Byte substring with a 1-based start. For 5 bytes, start 2 and length 3 copy
                    // indexes 1 to 3. A negative length counts backward, so start 5, length -2
                    // becomes start 4, length 2. A negative start counts from the end, so -2 is
                    // index 3.
                    byte arg[] = val.getValue().getBytes();
                    ExprList t = val.getRightList();
                    int start = t.getValue().getIntInternal();
                    int len = t.getRightList().getValue().getInt();
                    if( 0 != len )
                    {   
                        if( 0 > len )
                        {
                            start += len + 1;
                            len = -len;
                        }
                        if( start > 0 )
                        {
                            start--; // index of a first byte of the result
                            if( start >= arg.length ) // out of range
                                len = 0;
                        } else if( start < 0 )
                        {
                            // A start still before the first byte shortens the length by the
                            // overshoot. The length is then clipped to the bytes remaining after
                            // start.
                            start += arg.length;
                            if( start < 0 )
                            {
                                len += start;
                                start = 0;
                                if( len < 0 )
                                    len = 0;
                            }
                        }
                        int remaining = arg.length - start;
                        if( len > remaining )
                            len = remaining;
                        if( len < 0 )
                            len = 0;
                    }
                    BinaryValue bin = (BinaryValue)value;
                    if( len > 0 )
                        System.arraycopy( arg, start, bin.getDataBytes(), 0, len );
                    bin.setDataLength( len );
                    is_null = false;
                }    
                break;
            case 15 : 
                if(!functionNullWithNullArgs())
                {    
                    value.set( Math.ceil( val.getValue().getDouble() ) );
                    is_null = false;
                }    
                break;
            case 16 :
                if(!functionNullWithNullArgs())
                {
                    // The integer is cast to char; codes up to 255 give a one-character string,
                    // and larger ones leave the result NULL.
                    char c = (char)val.getValue().getInt();
                    if( c >= 0 && c <= 255 )
                    {
                        value.set( String.valueOf(c) );
                        is_null = false;
                    }
                }   
                break;
            case 17 : 
                if(!functionNullWithNullArgs())
                {    
                    value.set( val.getValue().getSize() );
                    is_null = false;
                }    
                break;  
            case 18 : 
                if(!functionNullWithNullArgs())
                {    
                    value.set( val.getValue().getSize() );
                    is_null = false;
                }    
                break;
            case 19 : 
                if(!functionNullWithNullArgs())
                {    
                    // The CLOB length is read through a reader rather than from the value's size.
                    setClobResultLength( value, (ClobValue)val.getValue() );
                    is_null = false;
                }    
                break;
            case 20 : 
                if(!functionNullWithNullArgs())
                {    
                    value.set( val.getValue().getSize() );
                    is_null = false;
                }    
                break;
            case 21 : 
            {    
                if(!functionNullWithNullArgs())
                {    
                    String the_seq = val.getValue().getString(); // get the_seq as arg 1
                    String look_str = val.getRight().getValue().getString();// get look_str as arg 2
                    // Positions count from 1, so no match gives 0 and a match at the start gives
                    // 1.
                    int idx = the_seq.indexOf(look_str); // char index
                    value.set( idx + 1 );
                    is_null = false;
                }    
                break;
            }
            case 22 : 
                // The first non-NULL argument in order; if all are NULL the result stays NULL.
                for( ; val != null; val= (ExprList)val.getRight() ){
                    if( !val.getValue().isNull() ){
                        value.set( val.getValue() );
                        is_null= false;
                        break;
                    }
                }
                break;
            case 23 : 
            {    
                if(!functionNullWithNullArgs())
                {    
                    short arg_type = val.getDomain().getType();
                    // The second argument is the style code that analyze added or cast to type 2.
                    int style = val.getRightList().getValue().getIntInternal();
                    boolean done= false;
                    boolean from_temporal= true;
                    // A temporal result from a type-9 argument parses the string with the style's
                    // input format. A type-9 or temporal result from a temporal argument is
                    // formatted with the style's output format. Any other pair copies the value.
                    switch( getDomain().getType() ){
                        case 6 :
                        case 13 :
                        case 14 :
                            if( arg_type == 9 ){
                                // string -> datetime
                                TemporalValue datetime= (TemporalValue)value;
                                datetime.setInternal( val.getValue().getString(), datetime.getFormatString( style, true ) );
                                done= true;
                            }
                            break;
                        case 9 :
                            break;
                        default :
                            from_temporal= false;
                            break;
                    }
                    if( from_temporal && isTemporalDomain( arg_type ) ){
                        // datetime -> string
                        TemporalValue datetime= (TemporalValue)val.getValue();
                        value.setInternal( datetime.getStringInternal( datetime.getFormatString( style, false ) ) );
                        done= true;
                    }
                    if( !done )
                        value.set( val.getValue() );
                    is_null= false;
                }    
                break;
            }
            case 24 :
                if(!functionNullWithNullArgs())
                {    
                    value.set( Math.cos( val.getValue().getDouble() ) );
                    is_null = false;
                }    
                break;
            case 25 :
                if(!functionNullWithNullArgs())
                {    
                    // Cotangent, computed as 1 divided by the tangent.
                    value.set( 1.0/Math.tan( val.getValue().getDouble() )) ;
                    is_null = false;
                }    
                break;
            case 26 : 
                // count only non null arguments
                if( val == null || !val.isNull() ){
                    value.setNotNull();
                    value.setInternal( 1 + value.getIntInternal() );
                }    
                // A null list, as for a star call, counts every row; this case never leaves the
                // count NULL.
                is_null= false;
                break;
            case 27 :
                if(!functionNullWithNullArgs())
                {    
                    value.set( val.getValue() );
                    is_null = false;
                }    
                break;
            case 28 : 
            {    
                if(!functionNullWithNullArgs())
                {                 
                    // Arguments are the date-part code, the amount and the timestamp. Day and
                    // dayofyear add days, hours go through minutes, and seconds and milliseconds
                    // go through microseconds. A quarter adds three months per unit.
                    ExprList t = val.getRightList();
                    JrValue right_val = t.getValue();
                    int right1 = right_val.getIntInternal();

                    TimestampValue left_val = (TimestampValue)t.getRightList().getValue();
                    int d_type = val.getValue().getInt();
                            
                    switch( d_type ){
                        case DATE_PART_year :
                            addYears(right_val, left_val, value);
                            break;
                        case DATE_PART_month:
                            addMonths( right_val,left_val, value );
                            break;
                        case DATE_PART_day:
                        case DATE_PART_dayofyear:
                            left_val.addDays(right1,value);
                            break;
                        case DATE_PART_hour:
                            left_val.addMins(right1 * 60L, value);
                            break;
                        case DATE_PART_minute:
                            left_val.addMins(right1, value);           
                            break;
                        case DATE_PART_second:
                            left_val.addMicroSeconds(right1 * 1000000L, value );
                            break;
                        case DATE_PART_quarter :
                            addMonths( new Int32Value(right_val.getInt()*3), left_val, value );
                            break;
                        case DATE_PART_week:
                            left_val.addDays(right1 * 7L, value);            
                            break;
                        case DATE_PART_millisecond:
                            left_val.addMicroSeconds(right1 * 1000L, value );
                            break;
                    }
                    is_null = false;
                }    
                break;
            }
            case 29 : 
            {    
                if(!functionNullWithNullArgs())
                {                 
                    long datediff = 0;  
                    // Difference from the second argument to the third in the unit of the
                    // date-part code; quarters are whole months divided by 3, so 7 months gives 2.
                    JrValue right_val= val.getRight().getValue(); 

                    int d_type = val.getValue().getInt();   
                    switch( d_type ){
                        case DATE_PART_year :
                            datediff = subYears (right_val,((ExprList)val.getRight()).getRight().getValue() );
                            break;
                        case DATE_PART_month:
                            datediff = subMonths(right_val, ((ExprList)val.getRight()).getRight().getValue() );
                            break;
                        case DATE_PART_day :
                            datediff = subDate(DATE_SHIFT_day,  right_val, ((ExprList)val.getRight()).getRight().getValue());
                            break;
                        case DATE_PART_hour:
                            datediff = subDate(DATE_SHIFT_hour, right_val, ((ExprList)val.getRight()).getRight().getValue());
                            break;
                        case DATE_PART_minute:
                            datediff = subDate(DATE_SHIFT_minute, right_val, ((ExprList)val.getRight()).getRight().getValue());        
                            break;
                        case DATE_PART_second:
                            datediff = subDate(DATE_SHIFT_second, right_val, ((ExprList)val.getRight()).getRight().getValue()); 
                            break;
                        case DATE_PART_quarter :
                            datediff = subMonths(right_val, ((ExprList)val.getRight()).getRight().getValue() ) / 3;
                            break;
                        case DATE_PART_week :
                            datediff = subDate(DATE_SHIFT_week, right_val, ((ExprList)val.getRight()).getRight().getValue());
                            break;
                        case DATE_PART_dayofyear:
                            datediff = subDate(DATE_SHIFT_day, right_val, ((ExprList)val.getRight()).getRight().getValue());
                            break;
                        case DATE_PART_millisecond:
                            datediff = subDate(DATE_SHIFT_millisecond, right_val, ((ExprList)val.getRight()).getRight().getValue());
                            break;
                    }
                    value.set( datediff );
                    is_null = false;
                }    
                break;
            }
            case 30 : 
            {    
                if(!functionNullWithNullArgs())
                {
                    // The first argument is parsed as a timestamp, then written out with the
                    // second argument as its format string.
                    TemporalValue dt = (TemporalValue)Factory.createValue(JrDomain.domTimestamp, context.getConnection().getDatabase());
                    dt.set( val.getValue().getString() );
                    value.set( dt.getStringInternal( val.getRight().getValue().getString() ) );
                    is_null = false;
                }
                break;
            }
            case 31 : 
            {    
                if(!functionNullWithNullArgs())
                {                      
                    int date_part = datePart( val.getValue().getInt(), val.getRight().getValue() );
                    String res = String.valueOf(date_part);

                    // Month and weekday parts return names: month 3 gives the third month name and
                    // weekday 1 the first day name. Other parts return the number as text.
                    switch( val.getValue().getInt()  ){
                        case DATE_PART_month:
                            res= DateValue.getMonthNames()[ date_part - 1 ];
                            break;
                        case DATE_PART_weekday :
                        case DATE_PART_caldayofweek:
                            res= DateValue.getDayNames()[ date_part - 1 ];
                            break;
                    }
                    value.set( res );
                    is_null = false;
                }
                break;
            }
            case 32 :
                if(!functionNullWithNullArgs())
                {
                    value.set( datePart( val.getValue().getInt(), val.getRight().getValue() ) );
                    is_null = false;
                }
                break;
            case 33 : 
            {    
                if( !functionNullWithNullArgs() )
                {    
                    value.set( val.getValue().getString() );
                    is_null = false;
                }
                break;  
            }  
            case 34 : 
                if( !functionNullWithNullArgs() )
                {    
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(((TemporalValue)val.getValue()).getDateInternal());
                    value.set( cal.get(Calendar.DAY_OF_MONTH) );
                    is_null = false;
                }   
                break;
            case 35 : 
                if( !functionNullWithNullArgs() )
                {    
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(((TemporalValue)val.getValue()).getDateInternal());
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7, and the day names from 0.
                    value.set( DateValue.getDayNames()[cal.get(Calendar.DAY_OF_WEEK) - 1]);
                    is_null = false;
                }    
                break;                    
            case 36 : 
            {    
                if(!functionNullWithNullArgs())
                {                     
                    TemporalValue dV =(TemporalValue)val.getValue();
                    value.set( dV.getNumberOfDays() );
                    is_null = false;
                }    
                break;    
            }
            case 37 :
                if(!functionNullWithNullArgs())
                {
                    // Adds whole days to a date. The add and subtract pairs below do the same for
                    // hours, minutes, seconds and weeks, with subtraction giving the truncated
                    // difference.
                    value.set( addDate( DATE_SHIFT_day, val.getValue(), val.getRight().getValue() ) );
                    is_null = false;
                }
                break;
            case 38 :
                if(!functionNullWithNullArgs())
                {
                    value.set( subDate( DATE_SHIFT_day, val.getValue(), val.getRight().getValue() ) );
                    is_null = false;
                }
                break;
            case 40 :
                // radians to degrees
                if(!functionNullWithNullArgs())
                {
                    value.set( val.getValue().getDouble() * 180.0 / Math.PI );
                    is_null = false;
                }
                break;
            case 41 : 
            {    
                if(!functionNullWithNullArgs())
                {    
                    // Counts how many of the four packed soundex fields agree, from 0 to 4, using
                    // masks for bits 13 to 15, 10 to 12, 7 to 9 and 0 to 6.
                    String left = val.getValue().getString();
                    String right = val.getRight().getValue().getString();
                    short res1 = ULSoundex(left);
                    short res2 = ULSoundex(right); 
                    int count = 0;
                    if( (res1 & 0xE000) == (res2 & 0xE000) )
                        ++count;
                    if( (res1 & 0x1C00) == (res2 & 0x1C00) )
                        ++count;
                    if( (res1 & 0x0380) == (res2 & 0x0380) )
                        ++count;
                    if( (res1 & 0x007F) == (res2 & 0x007F) )
                        ++count;
                    value.set( count );
                    is_null = false;
                    
                }
                break;
            }
            case 42 : 
            {    
                if(!functionNullWithNullArgs())
                {    
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(((TemporalValue)val.getValue()).getDateInternal());
                    value.set( cal.get(Calendar.DAY_OF_WEEK) );
                    is_null = false;
                }    
                break;
            }
            case 44 :
            {    
                if(!functionNullWithNullArgs())
                {                     
                    String cmd = val.getValue().getString();
                    // The string argument is prepared as a statement on the same connection, and
                    // the result is its getPlan value.
                    value.set( context.getConnection().prepareStatement(cmd).getPlan() );
                    is_null = false;
                }
                break;            
            }    
            case 45 : 
                if(!functionNullWithNullArgs())
                {    
                    value.set( Math.floor( val.getValue().getDouble() ) );
                    is_null = false;
                }    
                break;            
            // Current timestamp; no arguments are read.
            case 46 : 
                ((TimestampValue)value).setCurrent();
                is_null= false;
                break;
            case 48 :
                if(!functionNullWithNullArgs())
                {    
                    String hexToInt = val.getValue().getString();
                    try 
                    {
                        // Parses base-16 text, so "1F" gives 31; any parse failure raises -735.
                        value.set(Integer.valueOf(hexToInt, 16).intValue());
                    } catch (Exception e) 
                    {
                        throwException(-735);
                    }
                    is_null = false;
                }
                break;
            case 49 : 
                if( !functionNullWithNullArgs() )
                {    
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(((TemporalValue)val.getValue()).getDateInternal());
                    value.set( cal.get(Calendar.HOUR_OF_DAY) );
                    is_null = false;
                }    
                break;
            case 50 : 
            {    
                if(!functionNullWithNullArgs())
                {                     
                    Date dt = ((TemporalValue)val.getValue()).getDateInternal();
                    // Whole hours of the adjusted millisecond time, truncated by division; the
                    // minute and second cases do the same with their units.
                    value.set( (dt.getTime() + GETDATE_ADJUST )/DATE_SHIFT_hour );
                    is_null = false;
                }    
                break;
            }           
            case 51 :
                if(!functionNullWithNullArgs())
                {
                    value.set( addDate( DATE_SHIFT_hour, val.getValue(), val.getRight().getValue() ) );
                    is_null = false;
                }
                break;
            case 52 :
                if(!functionNullWithNullArgs())
                {
                    value.set( subDate( DATE_SHIFT_hour, val.getValue(), val.getRight().getValue() ) );
                    is_null = false;
                }
                break;
            case 53 : 
            {
                ExprList op;
                // A NULL first argument selects the second argument, otherwise the third; the
                // result is NULL when the selected one is NULL.
                if( val.getValue().isNull() )
                    op = (ExprList)val.getRight();
                else 
                    op = (ExprList)((ExprList)val.getRight()).getRight();
                if( !op.isNull() ) {
                    value.set( op.getValue() );
                    is_null = false;
                }    
                break;
            } 
            case 54 : 
            {    
                if(!functionNullWithNullArgs())
                {                       
                    int start =val.getValue().getInt();
                    String leftField = val.getRight().getValue().getString();
                    String rightField = ((ExprList)val.getRight()).getRight().getValue().getString();
                    StringBuffer retStr = new StringBuffer();
                    // The split point is clamped to the range 0 to the string's length, so start 1
                    // with "abc" and "X" gives "aXbc" and start 9 appends at the end.
                    int right1 = start;
                    if( 0 > start )
                        right1= 0;
                    else if( right1 > leftField.length() )
                        right1= leftField.length();
            
                    retStr.append( leftField.substring( 0, right1 ) );
                    retStr.append( rightField );
                    retStr.append( leftField.substring( right1 ));

                    value.set( retStr.toString() );
            
                    is_null = false;
                
                }    
                break;
            }
            case 55 :
            {                
                if(!functionNullWithNullArgs())
                {
                    long dt = val.getValue().getLongInternal();
                    
                    int shift;
                    int length;
                    // Domain type 2 prints 8 hex digits for 32 bits, and other types 16 digits for
                    // 64 bits, most significant first; each step shifts 4 more bits down.
                    if( val.getDomain().getType() == 2 ){
                        shift= 32;
                        length= 8;
                    }else {
                        shift= 64;
                        length= 16;
                    }
                    CharValue value0 = (CharValue)_value;
                    value0.allocate( length );
                    char data[] = value0.getData();

                    int k = 0;
                    while( length > 0 ){
                        shift-= 4;
                        data[k++] = CharValue.hexDigit( (int)( dt >> shift ) );
                        --length;
                    }
                    is_null = false;
                }
                break;
            } 
            case 56 : 
                if( val.isNull() ) 
                    value.set(0);
                else 
                {    
                    TemporalValue dt= (TemporalValue)Factory.createValue(JrDomain.domTimestamp, context.getConnection().getDatabase());
                    // A NULL argument gives 0 rather than NULL; otherwise the result is 1 if the
                    // string parses as a timestamp and 0 if not.
                    value.set( dt.setTestInternal( val.getValue().getString() ) ? 1 : 0 );
                }
                is_null = false;
                break;
            case 57 : 
                if(!functionNullWithNullArgs())
                {    
                    value.set( val.getValue().getString().toLowerCase() );
                    is_null = false;
                }    
                break;
            case 58 : 
                if(!functionNullWithNullArgs())
                {    
                    String left0 = val.getValue().getString();
                    int length = left0.length();
                    int arg = val.getRight().getValue().getInt();
                    // The count is clamped to the range 0 to the string length, so taking 5 from
                    // "abc" gives "abc".
                    if( arg < 0 )
                        arg= 0;
                    else if( arg > length )
                        arg= length;
        
                    value.set( left0.substring( 0, arg ) );
                    is_null = false;
                }    
                break;
            case 59 : 
            {
                // aggregate concatenation with a separator
                if( val.isNull() ) {
                    is_null= _is_null;
                    break;
                }
                // A NULL value is skipped. The first non-NULL value starts the list, and each
                // later one is appended after the separator unless the separator is NULL.
                StringBuffer buf = new StringBuffer();
                String str = val.getValue().getString();
                if( value.isNull() )
                    value.setNotNull();
                else {
                    buf.append( value.getString() );
                    ExprList separator = val.getRightList();
                    if( !separator.isNull() )
                        buf.append( separator.getValue().getString() );
                }
                buf.append( str );
                value.set( buf.toString() );
                is_null= false;
                break;
            }
            case 60 : 
            {    
                if( !functionNullWithNullArgs() )
                {    
                    int pos = 1;
                    String leftOperand = val.getValue().getString(); 
                    // With start 3, "bc" in "abcabc" is searched from index 2 and found at 5. With
                    // start -1 the whole string is searched repeatedly from the front and the last
                    // match, 5, is kept.
                    if( leftOperand.length() != 0 )
                    {    
                        ExprList tmp = val.getRightList();
                        String rightOperand = tmp.getValue().getString(); 
                        int start = tmp.getRightList().getValue().getInt();
                        boolean first_only = true;
                        String buf;
                        if( start < 0 )
                        {
                            // negative start: search backward for the last occurrence
                            int end = leftOperand.length() + start + 1;
                            buf = end < 1 ? "" : leftOperand.substring(0, end);
                            start = 1;
                            first_only = false;
                        } else
                            buf = leftOperand;
                        int count = buf.length();
                        pos = 0;
                        do 
                        {
                            start = buf.indexOf( rightOperand, start - 1 ) + 1;
                            if( start == 0 )
                                break;
                            // The match position is 1-based, and the next search starts one past
                            // it.
                            pos = start++;
                        } while( !first_only && --count > 0 );
                    } 
                    value.set( pos );
                    is_null = false;
                }
                break;
            }
            case 63 :
            {    
                if(!functionNullWithNullArgs())
                {    
                    String arg = val.getValue().getString();
                    String trimmed = arg.trim();
                    StringBuffer buf = new StringBuffer();
                    buf.append( trimmed );
                    // Leading whitespace goes and the text after the trimmed part is put back, so
                    // "  ab  " gives "ab  "; an all-blank string gives an empty one.
                    if( trimmed.length() > 0 )
                        buf.append( arg.substring( arg.indexOf(trimmed) + trimmed.length() ) );
                    value.set( buf.toString() );
                    is_null = false;
                }    
                break;
            }
            case 64 : 
                if( value.isNull() ) { // init
                    value.set( val.getValue() );
                    is_null= val.isNull();
                } 
                else 
                {    
                    // A running value below the row's value is replaced, so the largest is kept;
                    // case 65 keeps the smallest the same way. A NULL first row leaves the value
                    // NULL, so the next row starts afresh.
                    if( value.compareValueInternal( val.getValue() ) < 0 )
                        value.set( val.getValue() );
                    is_null= false;
                }
                break;
            case 65 : 
                if( value.isNull()  ) { // init
                    value.set(val.getValue());
                    is_null= val.isNull();
                } else {
                    if( value.compareValueInternal( val.getValue() ) > 0 )
                        value.set(val.getValue());
                    is_null= false;
                }    
                break;            
            case 66 :
                if(!functionNullWithNullArgs())
                {    
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(((TemporalValue)val.getValue()).getDateInternal());
                    value.set( cal.get(Calendar.MINUTE) );
                    is_null = false;
                }    
                break;
            case 67 : 
                if(!functionNullWithNullArgs())
                {    
                    Date dt = ((TemporalValue)val.getValue()).getDateInternal();
                    value.set( (dt.getTime() + GETDATE_ADJUST )/DATE_SHIFT_minute );
                    is_null = false;
                }
                break;
            case 68 :
                if(!functionNullWithNullArgs())
                {
                    value.set( addDate( DATE_SHIFT_minute, val.getValue(), val.getRight().getValue() ) );
                    is_null = false;
                }
                break;
            case 69 :
                if(!functionNullWithNullArgs())
                {
                    value.set( subDate( DATE_SHIFT_minute, val.getValue(), val.getRight().getValue() ) );
                    is_null = false;
                }
                break;
            case 70 : 
            case 71 : 
                if(!functionNullWithNullArgs())
                {    
                    int dividend = val.getValue().getInt();
                    int divisor = val.getRight().getValue().getInt();
                    
                    // A zero divisor raises -628. Cases 70 and 71 share this integer remainder,
                    // which takes the dividend's sign, as Java's % does.
                    if( divisor == 0 ) {
                        divideByZero();
                        break;
                    }
                    value.set( dividend % divisor );
                    is_null = false;
                }
                break;
            case 72 : 
                if(!functionNullWithNullArgs())
                {    
                    NumericValue dividend = (NumericValue)val.getValue();
                    NumericValue divisor = (NumericValue)val.getRight().getValue();
                    // Numeric remainder, computed into the result value; a zero divisor raises
                    // -628.
                    if( divisor.isZero() ) {
                        divideByZero();
                        break;
                    }   
                    ((NumericValue)value).remainder( dividend, divisor );
                    is_null = false;
                }
                break;
            case 73 :
            {    
                if(!functionNullWithNullArgs())
                {    
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(((TemporalValue)val.getValue()).getDateInternal());
                    value.set( (cal.get(Calendar.MONTH)+1) );
                    is_null = false;
                }    
                break;
            }  
            case 74 : 
                if(!functionNullWithNullArgs())
                {    
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(((TemporalValue)val.getValue()).getDateInternal());
                    value.set( DateValue.getMonthNames()[ cal.get(Calendar.MONTH) ] );
                    is_null = false;
                }   
                break;
            case 75 : 
            {    
                if(!functionNullWithNullArgs())
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(((TemporalValue)val.getValue()).getDateInternal());                    
                    // Months counted as YEAR times 12 plus the zero-based MONTH minus 1, so March
                    // 2020 gives 24240 + 2 - 1 = 24241.
                    value.set( (cal.get(Calendar.YEAR)*12 + cal.get(Calendar.MONTH)-1) );
                    is_null = false;
                }    
                break;
            }            
            case 76 : 
            {    
                if(!functionNullWithNullArgs())
                {
                    // The second argument is the month count and the first the date, the reverse
                    // of the helper's order.
                    addMonths( val.getRight().getValue(), val.getValue(), value );
                    is_null = false;
                }                   
                break;
            }  
            case 77 :
            {    
                if(!functionNullWithNullArgs())
                {
                    value.set( subMonths( val.getValue(), val.getRight().getValue() ) );
                    is_null = false;
                }    
                break;
            }
            case 78 :
            {    
                // A fresh UUID on each evaluation; no arguments are read.
                UUIDValue guid= new UUIDValue();
                guid.generateNewUUID( null );
                value.set( guid );
                is_null = false;
                break;
            }
            case 79 :
            {
                JrValue vl1= val.getValue();
                JrValue vl2= val.getRight().getValue();
                // Returns the first argument when it isn't NULL and the second is NULL or compares
                // unequal; equal values or a NULL first argument give NULL.
                if( !vl1.isNull() ){    
                    if( vl2.isNull() ){
                        value.set( vl1 );
                        is_null= false;
                    } else {
                        if( vl1.compareValueInternal( vl2 ) != 0 ) {
                            value.set( vl1 );
                            is_null= false;
                        }
                    }    
                }
                break;
            }
            case 80 :
            {    
                JrValue op1= val.getValue();
                JrValue op2= val.getRightList().getValue();
                // The pattern search is done by Like.patIndex; a NULL on either side gives 0, not
                // NULL.
                if( !op1.isNull() && !op2.isNull() )
                    Like.patIndex( value, op1, op2 );
                else
                    value.set( 0 );
                is_null= false;
                break;
            }
            case 81 :
            {    
                value.set( Math.PI );
                is_null = false;
                break;
            }  
            case 82 :
                JrException.throwException( -134, this );
                break;  
            case 83 :
            {    
                if(!functionNullWithNullArgs())
                {    
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(((TemporalValue)val.getValue()).getDateInternal());
                    // Zero-based MONTH divided by 3, plus 1, so April (3) gives quarter 2.
                    value.set( cal.get(Calendar.MONTH)/3 + 1 );
                    is_null = false;
                }      
                break;
            }
            case 84 : 
            {    
                // degrees to radians
                if(!functionNullWithNullArgs())
                {    
                    value.set( val.getValue().getDouble() / 180.0 * Math.PI );
                    is_null = false;
                }    
                break;
            }
            case 85 :
            {    
                if(!functionNullWithNullArgs())
                {    
                    String left = val.getValue().getString(); // get left as arg 1
                    StringBuffer buf = new StringBuffer();
                    int count = val.getRight().getValue().getInt(); 
                    // A count of 0 or less gives an empty string.
                    while(count > 0)
                    {
                        buf.append(left);
                        --count;
                    }
                    value.set( buf.toString() );
                    is_null = false;
                }    
                break;
            }

            case 86 :
            
                if(!functionNullWithNullArgs())
                {    
                    CharValue arg= (CharValue)val.getValue();
                    ExprList args_pat= val.getRightList();
                    CharValue pattern= (CharValue)args_pat.getValue();
                    CharValue replace= (CharValue)args_pat.getRightList().getValue();
                    // The first pass sizes the result and the second writes into the value
                    // allocated to that size.
                    int cur_size= doReplace( null, arg, pattern, replace );
        
                    CharValue out= (CharValue)_value;
                    out.allocate( cur_size );
                    doReplace( out, arg, pattern, replace );
                    is_null = false;
                }
                break;
            case 87 :
                if(!functionNullWithNullArgs())
                {    
                    String right= val.getValue().getString();
                    int length = right.length();
                    int arg = val.getRight().getValue().getInt();
                    if( arg < 0 )
                        arg= 0;
                    else if( arg > length )
                        arg= length;
                    // Clamped as in the left-hand case but taken from the end, so 2 from "abcd"
                    // gives "cd".
                    value.set( right.substring( right.length() - arg ) );
                    is_null = false;
                }    
                break;
            case 88 :
            {    
                if(!functionNullWithNullArgs())
                {    
                    double value1= val.getValue().getDouble();  
                    int scale_val = val.getRight().getValue().getInt();
                    // Rounds half away from zero at scale_val decimals: 3.14159 with 2 becomes
                    // 314.159, then 314, then 3.14; with -1, 125 becomes 12.5, then 13, then 130.
                    double factor= 1;
                    int scale = scale_val >= 0 ? scale_val : -scale_val;
                    while( scale > 0 ){
                        factor*= 10;
                        --scale;
                    }
                    
                    if( scale_val >= 0 )
                        value1*= factor;
                    else
                        value1/= factor;
                    if( value1 >= 0 )
                        value1= Math.floor( value1 + 0.5 );
                    else
                        value1= Math.ceil( value1 - 0.5 );
                    if( scale_val >= 0 )
                        value1/= factor;
                    else
                        value1*= factor;
                    value.set( value1 );
                    is_null = false;
                }    
                break;
            }
            case 89 :
            {    
                if(!functionNullWithNullArgs())
                {
                    NumericValue value1= (NumericValue)val.getValue();  
                    int scale_val = val.getRight().getValue().getInt();
                    int left_scale = value.getDomain().getScale();
                    int size = value.getSize();
                    NumericValue res1 = (NumericValue)value1.duplicate();
                    
                    // Numeric rounding. A non-negative scale rounds only when it is below the
                    // result's scale. A negative scale divides by that power of 10, rounds to
                    // scale 0 and multiplies back, so 1234 at -2 becomes 12.34, then 12, then
                    // 1200.
                    if( scale_val >= 0 )
                    {
                        if(scale_val < left_scale ) // do not need to round in this case
                            res1.round( JrDomain.makeDomain( 3, size, scale_val ) );
                    } else if( -scale_val < size )
                    {
                        NumericValue tmp = new NumericValue( 127, 6 );
                        int factor = 1;
                        int digits = -scale_val;
                        for( int i = 0; i < digits; i++ )
                            factor *= 10;
                        tmp.set( factor );
                        res1.divide( value1, tmp );
                        res1.round( JrDomain.makeDomain( 3, size, 0 ) );
                        res1.multiply( (NumericValue)res1.duplicate(), tmp );
                    }
                    value.set( (DecimalNumber)res1 );
                    is_null = false;
                }
                break;
            }
            case 90 :
            {    
                if(!functionNullWithNullArgs())
                {    
                    String arg = val.getValue().getString();
                    String right = arg.trim();
                    StringBuffer buf = new StringBuffer();
                    // Keeps the text before the trimmed part and drops what follows it, removing
                    // trailing whitespace, so "  ab  " gives "  ab".
                    buf.append( arg.substring( 0, arg.indexOf(right) ) );
                    buf.append( right );
                    value.set( buf.toString() );
                    is_null = false;
                }    
                break;
            }
            case 91 : 
                if(!functionNullWithNullArgs())
                {    
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(((TemporalValue)val.getValue()).getDateInternal());
                    value.set( cal.get(Calendar.SECOND) );
                    is_null = false;
                }    
                break;
            case 92 : 
                if(!functionNullWithNullArgs())
                {                     
                    Date dt = ((TemporalValue)val.getValue()).getDateInternal();
                    value.set( (dt.getTime() + GETDATE_ADJUST )/DATE_SHIFT_second );
                    is_null= false;
                }    
                break;
            case 93 : 
                if(!functionNullWithNullArgs())
                {
                    value.set( addDate( DATE_SHIFT_second, val.getValue(), val.getRight().getValue() ) );
                    is_null= false;    
                }
                break;
            case 94 : 
                if(!functionNullWithNullArgs())
                {                     
                    value.set( subDate(DATE_SHIFT_second, val.getValue(), val.getRight().getValue() ) );
                    is_null= false;
                }    
                break;

            case 95 : 
                if(!functionNullWithNullArgs())
                {    
                    double value1= val.getValue().getDouble();  
                    // The sign as 1, -1 or 0; case 96 does the same for int arguments and case 97
                    // for numeric ones.
                    if( value1 > 0 ) 
                        value.set( 1 );
                    else if( value1 < 0 ) 
                        value.set( -1 );
                    else
                        value.set( 0 );
                    is_null = false;
                }    
                break;
            case 96 : 
                if(!functionNullWithNullArgs())
                {    
                    int value1= val.getValue().getInt();  
                    if( value1 > 0 ) 
                        value.set( 1 );
                    else if( value1 < 0 ) 
                        value.set( -1 );
                    else
                        value.set( 0 );
                    is_null = false;
                }    
                break;
            case 97 : 
                if(!functionNullWithNullArgs())
                {    
                    NumericValue value1 = (NumericValue)val.getValue();  
                    if( value1.isZero() )
                        value.set(0);
                    else if( value1.getSign() == 1 )
                        value.set(1);
                    else
                        value.set(-1);
                    is_null = false;
                }    
                break;
                
            case 98 :
            {    
                if(!functionNullWithNullArgs())
                {    
                    // Similarity of two lower-cased strings as a percentage. Two characters match
                    // when the next characters also agree, a string ends there, or gap_len is at
                    // its cap. Each match adds gap_len after raising it, capped at 4, so runs of
                    // matches score more, while unmatched steps lower gap_len.
                    String arg1= val.getValue().getString().toLowerCase();
                    String arg2= val.getRight().getValue().getString().toLowerCase();
        
                    int max_gap_size= 4;
                    int total_length= arg1.length() + arg2.length();
                    int position1= 0, position2=0;
                    int similarity = 0;
                    int gap_len = max_gap_size -1;
                    while( arg1.length()>position1 || arg2.length()>position1 ){
                        if( arg1.length() > position1 &&
                            arg2.length() > position2 &&
                            arg1.charAt(position1) == arg2.charAt(position2) &&
                            (gap_len == max_gap_size ||
                            arg1.length() == position1+1 ||
                            arg2.length() == position2+1 ||
                            arg1.charAt(position1+1) == arg2.charAt(position2+1) )
                        ){
                            // A matched whitespace character sets gap_len back to 3, so that match
                            // adds the full 4.
                            if( isSpace( arg1.charAt(position1) ) )
                                gap_len = max_gap_size -1;
                            // Both strings drop everything up to and including the match, and the
                            // search restarts at their fronts.
                            arg1 = arg1.substring( position1+1 );
                            arg2 = arg2.substring( position2+1 );
                            position2= 0;
                            position1= 0;
                            ++gap_len;
                            similarity += (gap_len >= max_gap_size ? max_gap_size : gap_len);
                        }else if( arg1.length() > position2 &&
                            arg2.length() > position1 &&
                            arg1.charAt(position2) == arg2.charAt(position1) &&
                            (gap_len == max_gap_size ||
                            arg1.length() == position2+1 ||
                            arg2.length() == position1+1 ||
                            arg1.charAt(position2+1) == arg2.charAt(position1+1) )
                        ){
                            // The same test with the two positions swapped, so a match can line up
                            // at different offsets in the two strings.
                            if( isSpace( arg1.charAt(position2) ) )
                                gap_len = max_gap_size -1;
                            arg1 = arg1.substring( position2+1 );
                            arg2 = arg2.substring( position1+1 );
                            position2= 0;
                            position1= 0;
                            ++gap_len;
                            similarity += (gap_len >= max_gap_size ? max_gap_size : gap_len);
                        }else {
                            // With no match, position1 moves on and position2 counts back from it
                            // to 0, trying each pairing; gap_len drops by one each time position1
                            // moves.
                            if( position2 == 0 ){
                                if( gap_len > 0 )
                                    --gap_len;
                                ++position1;
                                position2 = position1;
                            }else {
                                --position2;
                            }
                        }
                    }
                    similarity *= 2; // Convert to percent value 100 = 100%
                    similarity *= 100;
                    // Divides by the total length times 4, so "ab" against "ab" scores 8, and 8 *
                    // 200 / 16 gives 100.
                    similarity /= total_length * max_gap_size;
                    value.set((short)similarity);	 	    
                    is_null = false;
                }    
                break;
            }
            case 99 :
                if(!functionNullWithNullArgs())
                {    
                    value.set( Math.sin( val.getValue().getDouble() ) );
                    is_null = false;
                }    
                break;
            case 100 : 
                if(!functionNullWithNullArgs())
                {    
                    value.set( ULSoundex( val.getValue().getString() ) );
                    is_null = false;
                }    
                break;
            case 101 :
                if(!functionNullWithNullArgs())
                {    
                    // Clamped to the range 0 to the result domain's size, then filled with that
                    // many spaces.
                    int value1 = val._lhs.getValue().getInt();
                    if( value1 < 0 )
                        value1 = 0;
                    CharValue value2= (CharValue)getValue();
                    short size= value2.getDomain().getSize();
                    if( size < value1 )
                        value1= size;
                    value2.allocate( value1 );
                    char data[] = value2.getData();
                    while( value1 > 0 ){
                        --value1;
                        data[value1]= ' ';
                    }
                    is_null = false;
                }    
                break;
            case 102 :
                if(!functionNullWithNullArgs())
                {    
                    value.set( Math.sqrt( val.getValue().getDouble() ) );
                    is_null = false;
                }    
                break;
            case 103 :
            {
                // number to string with given length and decimals
                if(!functionNullWithNullArgs())
                {    
                    DoubleValue double_val = (DoubleValue)val.getValue();
                    ExprList tmp = val.getRightList();
                    // A length outside 1 to 128 leaves the result NULL. The length is then cut to
                    // the result size, and decimals to one less than the length.
                    int length = tmp.getValue().getIntInternal();	    
                    if( length > 0 && length <= 128 ){
                        int decimals = tmp.getRightList().getValue().getIntInternal(); 
                        StringBuffer buf = new StringBuffer();
                        // The Double.toString text is parsed into sign, integer digits, fraction
                        // and optional exponent, then laid out right-justified in length
                        // characters.
                        buf.append( double_val.getDoubleInternal() );
                        short res_size= _domain.getSize();
                        
                        if( length > res_size )
                            length= res_size;
                        if( decimals >= length )
                            decimals= length-1;
                        
                        final int buf_size= buf.length();
                        int pos= 0, start_pos= 0;
                        boolean negative= false;
                        
                        if( pos < buf_size && buf.charAt(pos) == '-' ){
                            negative= true;
                            start_pos= 1;
                            ++pos;
                        }
                        // match integer part
                        for( ; pos < buf_size; ++pos ){
                            char dig= buf.charAt(pos);
                            if( dig < '0' || dig > '9' )
                                break;
                        }
                        int int_part_len= pos - start_pos;
                        int frac_part_len= 0;
                        int frac_part_pos= pos;
                        // match fractional part
                        if( pos < buf_size && buf.charAt(pos) == '.' ){
                            frac_part_len++;
                            while( ++pos < buf_size ){
                                char dig= buf.charAt(pos);
                                if( dig < '0' || dig > '9' )
                                    break;
                            }
                            frac_part_len = pos - frac_part_pos -1;
                        } 
                        int exponent_pos= pos, exponent= 0;
                        // exponent
                        if( pos < buf_size && buf.charAt(pos) == 'E' ){
                            ++pos;
                            boolean exponent_negative= false;
                            if( pos < buf_size && buf.charAt(pos) == '-' ){
                                exponent_negative= true;
                                ++pos;
                            }
                            // Parse the exponent
                            for( ; pos < buf_size; ++pos ){
                                char dig= buf.charAt(pos);
                                if( dig < '0' || dig > '9' )
                                    break;
                                exponent= exponent*10 + (dig - '0');
                            }
                            if( exponent_negative )
                                exponent = -exponent;
                        }
                        boolean done= false;
                        // Only a fully parsed text is laid out; anything left unparsed gives
                        // asterisks.
                        if( pos >= buf_size ){
                            // An exponent moves the decimal point: the digits are written out
                            // as Double.toString writes those from 0.001 to 10^7, with at least
                            // one digit on either side of the point.
                            if( exponent != 0 ){
                                // For "1.5E-5" the exponent is cut off, the point removed to leave
                                // "15", five zeros inserted and the point put back, giving
                                // "0.000015"; "1.0E10" grows to "10000000000.0".
                                buf.setLength( exponent_pos );
                                buf.deleteCharAt( frac_part_pos );
                                for( int_part_len+= exponent; int_part_len < 1; ++int_part_len )
                                    buf.insert( start_pos, '0' );
                                while( buf.length() <= start_pos + int_part_len )
                                    buf.append( '0' );
                                frac_part_pos= start_pos + int_part_len;
                                buf.insert( frac_part_pos, '.' );
                                exponent_pos= buf.length();
                                exponent= 0;
                            }
                            // digits before the decimal point
                            int int_digits= int_part_len + exponent;
                            if( int_digits < 0 )
                                int_digits= 0;
                            // Room left for decimals after the integer digits, the sign and the
                            // point, limited by decimals; a negative decimals means use all of it.
                            int dec_part_len= length - 1 - (negative ? 1 : 0) - int_digits;
                            if( decimals < 0 )
                                decimals= dec_part_len;
                            if( dec_part_len > decimals )
                                dec_part_len= decimals;
                            else if( dec_part_len < 0 )
                                dec_part_len= 0;
                            // zeros right after the decimal point
                            int leading_zeros= -exponent - int_part_len;
                            if( leading_zeros < 0 )
                                leading_zeros= 0;
                            // position where the rounding occurs
                            int rounding_pos= start_pos + int_part_len + dec_part_len;
                            if( rounding_pos >= frac_part_pos )
                                rounding_pos++;
                            boolean round_up= false;
                            if( rounding_pos < exponent_pos && rounding_pos > start_pos ){
                                // A dropped digit of 5 or more adds one to the last kept digit,
                                // carrying left over the point. For "9.96" in length 4 with 1
                                // decimal the digits become "0.06" and the carry remains, adding
                                // one integer digit.
                                if( buf.charAt(rounding_pos) >= '5' ){
                                    round_up= true;
                                    while( round_up & rounding_pos > start_pos ){
                                        --rounding_pos;
                                        char temp= buf.charAt(rounding_pos);
                                        if( temp != '.' ){
                                            round_up= false;
                                            char digit= (char)(temp + 1);
                                            if( digit > '9' ){
                                                digit= '0';
                                                round_up= true;
                                            }
                                            buf.setCharAt( rounding_pos, digit );
                                        }
                                    }
                                }
                                // Did we get overflow?
                                if( round_up )
                                    int_digits++;
                            }
                            int int_len= int_digits + (negative ? 1 : 0);
                            // If the integer digits and sign don't fit in length, the asterisk
                            // fill below is used.
                            if( length >= int_len ){
                                int frac_len= length - int_len - 1;
                                if( frac_len > decimals )
                                    frac_len= decimals;
                                else if( frac_len < 0 )
                                    frac_len= 0;
                                boolean add_dot= frac_len > 0 && length > frac_len + int_len;
                                CharValue char_val= (CharValue)_value;
                                char_val.allocate( length );
                                char data[] = char_val.getData();
                                // Append the spaces
                                int spaces= length - int_len - frac_len - (add_dot ? 1 : 0);
                                int out_pos= spaces;
                                while( spaces > 0 ){
                                    --spaces;
                                    data[spaces]= ' '; 
                                }
                                // Append the negative sign
                                if( negative )
                                    data[out_pos++]= '-';
                                // up padding: the carried '1' is one of the int_digits, and the
                                // buffer holds the others
                                if( round_up && leading_zeros == 0 ){
                                    // In the "9.96" example this writes '1' before the copied "0",
                                    // then ".0", giving "10.0".
                                    data[out_pos++]= '1';
                                    int_digits--;
                                    round_up= false;
                                }
                                // The digits
                                buf.getChars( start_pos, start_pos + int_digits, data, out_pos );
                                out_pos+= int_digits;
                                int src_pos= start_pos + int_digits;
                                if( add_dot ){
                                    data[out_pos++]= '.';
                                    int frac_left= frac_len - leading_zeros;
                                    for( ; leading_zeros > 0; --leading_zeros )
                                        data[out_pos++]= '0';
                                    // A carry that reaches the leading zeros turns the last zero
                                    // written into '1'.
                                    if( round_up )
                                        data[out_pos-1]= '1';
                                    if( buf.charAt(src_pos) == '.' )
                                        src_pos++;
                                    // Fraction digits that the buffer doesn't have are padded with
                                    // zeros.
                                    int pad_zeros= frac_left - (exponent_pos - src_pos);
                                    if( pad_zeros < 0 )
                                        pad_zeros= 0;
                                    int frac_copy= frac_left - pad_zeros;
                                    buf.getChars( src_pos, src_pos + frac_copy, data, out_pos );
                                    out_pos+= frac_copy;
                                    for( ; pad_zeros > 0; --pad_zeros )
                                        data[out_pos++]= '0';
                                }
                                done= true;
                            }
                        }
                        if( !done ){
                            CharValue var_val= (CharValue)_value;
                            var_val.setSize( 0 );
                            // The whole result is filled with asterisks up to the result size.
                            var_val.append( '*', _domain.getSize() );
                        }
                        is_null = false;
                    } 
                }    
                break;
            }
            case 104 :     
            {
                StringBuffer buf = new StringBuffer();
                boolean all_null = true;
                // Concatenates the non-NULL arguments in order and skips NULLs; only when every
                // argument is NULL is the result NULL.
                for( ExprList arg= val; arg != null; arg= (ExprList)arg.getRight() ){
                    if( !arg.isNull() ){
                        all_null= false;
                        buf.append( arg.getValue().getString() );
                    }
                }
                if( all_null ) {
                    value.setNull();
                    break;
                }
                value.set( buf.toString() );
                is_null= false;
                break;
            }
            case 105 :
                if(!functionNullWithNullArgs())
                {
                    value.set( val.getValue() );
                    is_null = false;
                }
                break;
            case 106 :
                // The first three arguments must be non-NULL. With start from 1 to size + 1 and a
                // non-negative length, the result is the text before start, then the fourth
                // argument unless NULL, then the text after the deleted span: "abcdef", 2, 3, "XY"
                // gives "aXYef". Other values leave NULL.
                if( !val.isNull() )
                {    
                    ExprList e1 = val.getRightList();
                    if( !e1.isNull() ) {
                        ExprList e2 = e1.getRightList();
                        if( !e2.isNull() ) {
                            ExprList e3 = e2.getRightList();
                            CharValue str = (CharValue)val.getValue();
                            int size = str.getSize();
                            int start = e1.getValue().getInt();
                            int len1 = e2.getValue().getInt();
                            if( start >= 1 && len1 >= 0 && start <= size + 1 ) {
                                CharValue insert = (CharValue)e3.getValue();
                                CharValue out = (CharValue)value;
                                out.setSize( 0 );
                                out.append( str, 0, start - 1 );
                                if( !e3.isNull() )
                                    out.append( insert, 0, insert.getSize() );
                                int end = start - 1 + len1;
                                out.append( str, end, size - end );
                                is_null = false;
                            }
                        }
                    }
                }
                break;
            case 107 : 
                if(!functionNullWithNullArgs())
                {    
                    CharValue left = (CharValue)val.getValue();
                    int real_len = left.getSize();
                    ExprList tmp = val.getRightList();
                    int start = tmp.getValue().getInt();
                    int length = tmp.getRightList().getValue().getInt();
		    
                    // A negative length raises -158. A start at or below 1 shortens the length by
                    // the part before position 1, so start 0 with length 3 becomes start 1 with
                    // length 2.
                    if ( length < 0 )
                        JrException.throwException( -158, length );
                    if ( start <= 0 ) { // get real length
                        length += start-1;
                        if ( length < 0 )
                            length = 0;
                        
                        start = 1;
                    }
                    // Converted to a 0-based index, so "hello" from 2 for 3 reads indexes 1 to 3
                    // and gives "ell".
                    if ( start > 0 )
                        --start;

                    CharValue op1= (CharValue)value;
                    short res_size= op1.getDomain().getSize();
                    // The length is clipped to the result size and to the characters left after
                    // start; a start past the end gives an empty string.
                    if( res_size < length )
                        length= res_size;
                    
                    // get max real length allowed
                    int right_str_len = real_len - start;
                    if ( right_str_len <= 0 )
                        length = 0;
                    else if( length > right_str_len )
                        length = right_str_len;

                    op1.allocate( length );
                    char data[]= op1.getData();
                    char src[]= left.getData();
                    for( int pos= 0; pos < length; ++pos ){
                        data[pos]= src[start + pos];
                    }

                    is_null = false;
                }    
                break;
            case 108 : 
                if( val.isNull() ) {
                    is_null= _is_null;
                    break;
                }
                value.setNotNull();
                ((Int32Value)value).add( val.getValue().getIntInternal() );
                is_null= false;
                break;
            case 109 :
                if(!functionNullWithNullArgs())
                {    
                    value.set( Math.tan( val.getValue().getDouble() ) );
                    is_null = false;
                }   
                break;
            case 110 :
                // The current time as a java.util.Date; no arguments are read.
                value.set(new Date());
                is_null = false;
                break;
            case 111 :
                if(!functionNullWithNullArgs())
                {    
                    value.set( val.getValue().getString().trim() );
                    is_null = false;
                }    
                break;
            case 112 :
            {    
                if(!functionNullWithNullArgs())
                {    
                    double d = val.getValue().getDouble();
                    int i = val.getRight().getValue().getInt();
                    double d1 = 1;
                    // Truncates toward zero at i decimals by scaling, cutting and scaling back:
                    // 3.789 with 1 gives 37.89, then 37, then 3.7, and -3.789 gives -3.7.
                    int pow = i >= 0 ? i : -i;
                    while(pow > 0)
                    {
                        d1 *= 10;
                        --pow;
                    }
                    double d2 = i >= 0 ? d * d1 : d / d1;
                    double truncated;
                    if( d2 >= 0.0 )
                        truncated= Math.floor( d2 );
                    else
                        truncated= Math.ceil( d2 );
                    value.set( i >= 0 ? truncated / d1 : truncated * d1 );
                    
                    is_null = false;
                }
                break;
            }
            case 113 :
            {    
                if(!functionNullWithNullArgs())
                {    
                    NumericValue val1= (NumericValue)val.getValue();
                    int val2 = val.getRight().getValue().getInt();
                    int size= val1.getSize();
                    int left_scale= val1.getDomain().getScale();
                    NumericValue res= (NumericValue)val1.duplicate();
                    // Numeric truncation. A scale above the value's scale widens the size by the
                    // difference. A negative scale divides by that power of 10, truncates to scale
                    // 0 and multiplies back, so 1299 at -2 gives 1200.
                    if( val2 >= 0 ){
                        if( val2 > left_scale )
                            size+= val2 - left_scale;
                        res.truncate( JrDomain.makeDomain( 3, size, val2 ) );
                    }else {
                        NumericValue k = new NumericValue( 127, 6 );
                        int factor = 1;
                        int digits = -val2;
                        for( int i = 0; i < digits; i++ )
                            factor *= 10;
                        k.set( factor );
                        res.divide( val1, k );
                        res.truncate( JrDomain.makeDomain( 3, size, 0 ) );
                        res.multiply( (DecimalNumber)res.duplicate(), k );
                    }
                    value.set( (DecimalNumber)res );
                    is_null = false;
                }
                break;
            }
            case 114 :
                if(!functionNullWithNullArgs())
                {    
                    value.set( val.getValue().getString().toUpperCase() );
                    is_null = false;
                }    
                break;
            case 115 :
                if(!functionNullWithNullArgs())
                {
                    value.set( val.getValue() );
                    is_null = false;
                }
                break;
            case 116 :
                if(!functionNullWithNullArgs())
                {    
                    TemporalValue dV =(TemporalValue)val.getValue();
                    value.set( dV.getNumberOfWeeks() );
                    is_null = false;
                }
                break;
            case 117 :
                if(!functionNullWithNullArgs())
                {
                    value.set( addDate( DATE_SHIFT_week, val.getValue(), val.getRight().getValue() ) );
                    is_null = false;
                }
                break;
            case 118 :
            {    
                if(!functionNullWithNullArgs())
                {    
                    long val1 = subDate(DATE_SHIFT_week, val.getValue(), val.getRight().getValue() );
                    value.set( val1 );
                    is_null = false;
                }    
                break;
            }
            case 119 :
                if(!functionNullWithNullArgs())
                {    
                    Calendar c = Calendar.getInstance();
                    c.setTime(((TemporalValue)val.getValue()).getDateInternal());
                    int year = c.get( Calendar.YEAR );
                    value.set( year );
                    is_null = false;
                }    
                break;
            case 120 :
            {    
                if(!functionNullWithNullArgs())
                {   
                    // Arguments are the date, then the number of years, the reverse of the
                    // helper's order.
                    addYears( val.getRight().getValue(), val.getValue(), value );
                    is_null = false;
                }    
                break;
            } 

            case 121 :
            {    
                if(!functionNullWithNullArgs())
                {    
                    value.set( subYears( val.getValue(), val.getRight().getValue() ) );
                    is_null= false;
                }    
                break;
            }
            case 122 :
            {    
                if(!functionNullWithNullArgs())
                {                      
                    // Arguments are year, month and day; the month is given from 1 and passed to
                    // ymd zero-based.
                    int year= val.getValue().getInt();
                    ExprList list= val.getRightList();
                    int month= list.getValue().getInt();
                    int day= list.getRightList().getValue().getInt();
                    ((DateValue)value).ymd( year, month - 1, day );
                    is_null= false;
                }
                break;
            }
            default:
                JrException.throwException( -134, this );
                break;
        }
        // The null state is set both on the node and on the value.
        setNullIndicator( is_null );
        value.setNull( is_null );
    }
    
    @Override
    void generate( Preparer context ) throws ULjException {
 	// After the base code is generated, an aggregate call adds its value code, using the argument
 	// list's domain for DISTINCT and the call's own domain otherwise.
 	super.generate( context );
        if( _lhs instanceof ExprFuncAgg ){ // already analyzed function - add general code
            ((ExprFuncAgg)_lhs).generateValue( context , _operator == 27 ? _rhs.getDomain() : _domain );
        }
    }

}
