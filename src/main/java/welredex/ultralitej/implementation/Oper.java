/*
 * Numeric codes for expression operators, with helpers for the comparison group. The six
 * comparison codes run consecutively from COMP_GT at 28 to COMP_NE at 33, which lets isComparison
 * test one range instead of each code.
 */
package welredex.ultralitej.implementation;

class Oper {
	static final short MULTIPLY = 7;
	static final short DIVIDE = 8;
	static final short PLUS = 5;
	static final short CONCAT = 13;
	static final short MINUS = 6;
	static final short NEGATE = 0;
	static final short MODULUS = 14;
	static final short BIT_NOT = 12;
	static final short BIT_AND = 9;
	static final short BIT_OR = 10;
	static final short BIT_XOR = 11;
	static final short LOG_NOT = 4;
	static final short LOG_AND = 2;
	static final short LOG_OR = 3;
	static final short LIKE = 16;
	static final short IS_NULL = 18;
	static final short IS_FALSE = 17;
	static final short IS_TRUE = 19;
	static final short IS_UNKNOWN = 20;
	static final short IN = 21;
	static final short EXISTS = 23;
	static final short ANY = 22;
	static final short NO_OP = 24;
	static final short CONVERT = 15;
	static final short FUN_CALL = 25;
	/**
	 * The cast to short gives -1.
	 */
	static final short INVALID = (short) 0xffff;
	static final short LIST = 26;
	static final short FUN_CALL_DISTINCT = 27;
	static final short COMP_GT = 28;
	static final short COMP_LT = 29;
	static final short COMP_GE = 30;
	static final short COMP_LE = 31;
	static final short COMP_EQ = 32;
	static final short COMP_NE = 33;
	static final short DOT = 34;
	static final short IF = 35;
	static final short ALL = 36;
	static final short BETWEEN = 37;
	static final short NONE = 38;	
	
	static final short EXEC_func_call_distinct = -2;
	
	/**
	 * Returns the comparison that holds exactly when op does not: GT pairs with LE and LT with GE,
	 * so NOT (a > b) becomes a <= b; codes outside the six comparisons come back unchanged.
	 */
	static short negateComparison(short op) {
		switch (op) {
			case Oper.COMP_GT:
				op = Oper.COMP_LE;
				break;
			case Oper.COMP_LE:
				op = Oper.COMP_GT;
				break;
			case Oper.COMP_LT:
				op = Oper.COMP_GE;
				break;
			case Oper.COMP_GE:
				op = Oper.COMP_LT;
				break;
			case Oper.COMP_EQ:
				op = Oper.COMP_NE;
				break;
			case Oper.COMP_NE:
				op = Oper.COMP_EQ;
				break;
		}
		return op;
	}


	static boolean isComparison(short op) {
		// Relies on COMP_GT through COMP_NE being contiguous; any code given a value inside 28..33
		// would count as a comparison.
		return op >= Oper.COMP_GT  &&  op <= Oper.COMP_NE;
	}

}
