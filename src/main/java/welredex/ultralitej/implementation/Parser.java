/*
 * Parses one SQL statement by recursive descent over the Lexer's tokens, holding a single token of
 * lookahead in the _tok/_off/_len/_lit_len fields that next() refreshes. parseSQL primes that
 * lookahead, and statement() dispatches on the first keyword to a method per statement kind that
 * builds the matching Preparer. Queries descend through queryExpression, querySpecification and
 * the FROM-list methods into DfoSubQuery and join trees. Expressions descend a precedence ladder
 * from condition (OR) down to primary, building Expr nodes left-associatively and recording each
 * operator's source offset for error reporting. All methods share one Lexer, which supplies token
 * text and numbers and reports every syntax error.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * Parses one SQL statement from the Lexer's tokens and builds the Preparer that prepares it.
 * Recursive descent with one token of lookahead; it builds the Expr/Dfo/Preparer objects only.
 */
final class Parser {
    /**
     * Keyword i is token 3 + i (Lexer.TK_KEY_0). Sorted by compareNames; the entries with a space
     * are the composed keywords Lexer.getToken returns. Entries holding a digit are never matched
     * (the Lexer looks up only words of letters); they keep the fixed token numbers in place.
     */
    static final String[] keyword = {
        "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "AT", "AUTOINCREMENT",   // 0-8
        "BETWEEN",                                                                  // 9
        "BIGINT", "BINARY", "BIT", "BY", "C1", "CASE", "CAST", "CHAR", "CHARACTER", // 10-18
        "CHECK", "CHECK ON COMMIT", "CHECKPOINT", "COMMIT",                         // 19-22
        "CONSTRAINT", "CONVERT", "CREATE", "CROSS", "CU1", "CU2",                   // 23-28
        "CURRENT", "CURRENT DATE", "CURRENT TIME", "CURRENT TIMESTAMP", "D1",       // 29-33
        "DATE", "DATETIME", "DECIMAL", "DEFAULT", "DELETE", "DESC", "DISTINCT",     // 34-40
        "DOUBLE", "DROP", "ELSE", "END", "ENDIF", "ESCAPE", "EXCEPT", "EXISTS",     // 41-48
        "EZ1", "EZ2", "EZ3",                                                        // 49-51
        "FALSE", "FLOAT", "FO1", "FO2", "FO3", "FOREIGN", "FOREIGN KEY",            // 52-58
        "FROM", "FULL", "GLOBAL", "GROUP", "HAVING", "IF",                          // 59-64
        "IN", "INDEX", "INNER", "INSERT", "INT", "INTEGER", "INTO",                 // 65-71
        "IS", "IS NOT FALSE", "IS NOT NULL", "IS NOT TRUE", "IS NOT UNKNOWN",       // 72-76
        "IS FALSE", "IS NULL", "IS TRUE", "IS UNKNOWN", "JOIN", "KEY", "LEFT",      // 77-83
        "LIKE", "LONG", "M1", "M2",                                                 // 84-87
        "NOT", "NOT BETWEEN", "NOT IN", "NOT LIKE", "NOT NULL", "NULL",             // 88-93
        "NUMERIC", "O1", "ON", "OPTION", "OR", "ORDER", "OUTER", "P1", "PRECISION", // 94-102
        "PRIMARY", "PRIMARY KEY", "PUBLICATION", "R1", "REAL", "REFERENCES",        // 103-108
        "RENAME", "RIGHT", "ROLLBACK", "S1", "S2", "SELECT", "SET", "SMALLINT",     // 109-116
        "SOME", "START", "STOP", "SYNCHRONIZATION", "T1", "T2", "TABLE", "THEN",    // 117-124
        "TIME", "TIMESTAMP", "TINYINT", "TO", "TOP", "TRUE", "TRUNCATE",            // 125-131
        "UNION", "UNIQUE", "UNIQUEIDENTIFIER", "UNKNOWN", "UNSIGNED", "UPDATE",     // 132-137
        "VALUES", "VARBINARY", "VARCHAR", "WHEN", "WHERE",                          // 138-142
    };

    // keyword tokens (3 + index)
    private static final short K_ADD = 3, K_ALL = 4, K_ALTER = 5, K_AND = 6, K_ANY = 7, K_AS = 8,
        K_ASC = 9, K_AT = 10, K_AUTOINCREMENT = 11, K_BETWEEN = 12, K_BIGINT = 13, K_BINARY = 14,
        K_BIT = 15, K_BY = 16, K_CASE = 18, K_CAST = 19, K_CHAR = 20, K_CHARACTER = 21,
        K_CHECK = 22, K_CHECKPOINT = 24, K_COMMIT = 25, K_CONSTRAINT = 26, K_CONVERT = 27,
        K_CREATE = 28, K_CROSS = 29, K_CURRENT_DATE = 33, K_CURRENT_TIME = 34,
        K_CURRENT_TIMESTAMP = 35, K_DATE = 37, K_DATETIME = 38, K_DECIMAL = 39, K_DEFAULT = 40,
        K_DELETE = 41, K_DESC = 42, K_DISTINCT = 43, K_DOUBLE = 44, K_DROP = 45, K_ELSE = 46,
        K_END = 47, K_ENDIF = 48, K_ESCAPE = 49, K_EXISTS = 51, K_FALSE = 55, K_FLOAT = 56,
        K_FOREIGN_KEY = 61, K_FROM = 62, K_FULL = 63, K_GLOBAL = 64, K_GROUP = 65,
        K_HAVING = 66, K_IF = 67, K_IN = 68, K_INDEX = 69, K_INNER = 70, K_INSERT = 71,
        K_INT = 72, K_INTEGER = 73, K_INTO = 74, K_IS_NOT_FALSE = 76, K_IS_NOT_NULL = 77,
        K_IS_NOT_TRUE = 78, K_IS_NOT_UNKNOWN = 79, K_IS_FALSE = 80, K_IS_NULL = 81,
        K_IS_TRUE = 82, K_IS_UNKNOWN = 83, K_JOIN = 84, K_KEY = 85, K_LEFT = 86, K_LIKE = 87,
        K_LONG = 88, K_NOT = 91, K_NOT_BETWEEN = 92, K_NOT_IN = 93, K_NOT_LIKE = 94,
        K_NOT_NULL = 95, K_NULL = 96, K_NUMERIC = 97, K_ON = 99, K_OPTION = 100, K_OR = 101,
        K_ORDER = 102, K_OUTER = 103, K_PRECISION = 105, K_PRIMARY_KEY = 107,
        K_PUBLICATION = 108, K_REAL = 110, K_REFERENCES = 111, K_RENAME = 112, K_RIGHT = 113,
        K_ROLLBACK = 114, K_SELECT = 117, K_SET = 118, K_SMALLINT = 119, K_SOME = 120,
        K_START = 121, K_STOP = 122, K_SYNCHRONIZATION = 123, K_TABLE = 126, K_THEN = 127,
        K_TIME = 128, K_TIMESTAMP = 129, K_TINYINT = 130, K_TO = 131, K_TOP = 132, K_TRUE = 133,
        K_TRUNCATE = 134, K_UNION = 135, K_UNIQUE = 136, K_UNIQUEIDENTIFIER = 137,
        K_UNKNOWN = 138, K_UNSIGNED = 139, K_UPDATE = 140, K_VALUES = 141, K_VARBINARY = 142,
        K_VARCHAR = 143, K_WHEN = 144, K_WHERE = 145;

    // other tokens (Lexer's numbering)
    private static final short T_EOS = 0, T_NLT = 149, T_NE2 = 150, T_NGT = 151, T_MOD = 152,
        T_AND = 153, T_LPAR = 154, T_RPAR = 155, T_MUL = 156, T_PLUS = 157, T_COMMA = 158,
        T_MINUS = 159, T_DOT = 160, T_DIV = 161, T_LT = 163, T_LE = 164, T_NE = 165, T_EQ = 166,
        T_GT = 167, T_GE = 168, T_QUESTION = 169, T_CONCAT = 170, T_OR = 171, T_STRCAT = 172,
        T_NOT = 173, T_INTEGER = 174, T_IDENTIFIER = 175, T_CHAR = 176, T_LONG_HEX = 177,
        T_DOUBLE = 178, T_DECIMAL = 179;

    /**
     * The operands of a UNION before the DfoUnionAll is made, and whether it is DISTINCT.
     */
    static final class UnionArray {
        /**
         * The operands in source order, the first one included; each entry is a DfoSubQuery built
         * by querySpecification or queryTermInParens.
         */
        final JrArray _queries = new JrArray();
        /**
         * Set as soon as any UNION in the chain is plain or DISTINCT, so one non-ALL union makes
         * the whole chain distinct.
         */
        boolean _distinct;
    }

    /**
     * Passed through to every Preparer and to the constant factories; dataType also reads the
     * database's default precision and scale through it when it is not null.
     */
    private final JrConnection _conn;
    private final Lexer _lexer;
    /**
     * The lookahead token's code; both keyword codes (3 + index in keyword) and Lexer token codes
     * share this one number space.
     */
    private short _tok;
    /**
     * Source offset of the lookahead token. Every next() overwrites it, so callers copy it into a
     * local before consuming a token whose position they still need.
     */
    private short _off;
    private short _len;
    /**
     * Literal length, used in place of _len only when a T_CHAR string literal is taken.
     */
    private short _lit_len;

    /**
     * Private because parseSQL is the only entry point and it must prime the lookahead before any
     * parse method runs.
     */
    private Parser(JrConnection conn, Lexer lexer) {
        _conn = conn;
        _lexer = lexer;
    }

    static Preparer parseSQL(JrConnection conn, Lexer lexer) throws ULjException {
        Parser parser = new Parser(conn, lexer);
        // Loads the first token; every parse method decides by inspecting _tok, so without this
        // the statement would be read from an empty lookahead.
        parser.next();
        Preparer prep = parser.statement();
        // Anything left over means the statement grammar ended early; for example "COMMIT WORK"
        // returns after COMMIT with WORK still the lookahead, which is not T_EOS.
        if (parser._tok != T_EOS)
            lexer.syntaxError();
        // Runs only after the whole statement has been parsed, so every "?" that primary turned
        // into a host variable expression is already known to the Lexer.
        lexer.setHostVarInfo(prep.getPreparedStatement());
        return prep;
    }

    //==========================================================================
    // tokens

    private void next() throws ULjException {
        // getToken advances the Lexer; the offset and lengths read after it describe that same new
        // token, so the four fields always stay in step.
        _tok = _lexer.getToken();
        _off = _lexer.getOffset();
        _len = _lexer.getLength();
        _lit_len = _lexer.getLiteralLength();
    }

    /**
     * Optional token: consumes it and returns true only on a match, otherwise leaves the lookahead
     * unchanged.
     */
    private boolean accept(short tok) throws ULjException {
        if (_tok != tok)
            return false;
        next();
        return true;
    }

    /**
     * Required token: a mismatch goes to the Lexer's syntax error report; a match is consumed.
     */
    private void expect(short tok) throws ULjException {
        if (_tok != tok)
            _lexer.syntaxError();
        next();
    }

    /** The current token as a parse value, then advance. */
    private ParseResult take() throws ULjException {
        ParseResult pr = new ParseResult();
        // String literals record the Lexer's literal length and every other token its plain
        // length, so the ParseResult covers the right span for later getString calls.
        pr.assign(_tok, _off, _tok == T_CHAR ? _lit_len : _len);
        next();
        return pr;
    }

    /**
     * Consumes the lookahead as a name; keywords have their own codes and are never accepted here.
     */
    private ParseResult identifier() throws ULjException {
        if (_tok != T_IDENTIFIER)
            _lexer.syntaxError();
        return take();
    }

    /** A non-reserved word, such as COLUMN, read as an identifier. */
    private boolean isWord(String word) {
        // Compares the SQL text case-insensitively at the token's offset and then demands equal
        // length, so "columns" does not match "column": the first six characters agree, but a
        // length of 7 differs from 6.
        return _tok == T_IDENTIFIER
            && _lexer.getSql().regionMatches(true, _off, word, 0, word.length())
            && _len == word.length();
    }

    private boolean acceptWord(String word) throws ULjException {
        if (!isWord(word))
            return false;
        next();
        return true;
    }

    private String name(ParseResult pr) {
        return _lexer.getString(pr);
    }

    /**
     * collectInt turns the taken token's text into its integer value.
     */
    private int integer() throws ULjException {
        if (_tok != T_INTEGER)
            _lexer.syntaxError();
        return _lexer.collectInt(take());
    }

    /**
     * The Expr and Dfo factories take ParseResult arguments, so finished nodes are boxed with
     * these helpers before being passed on.
     */
    private static ParseResult wrap(Expr expr) {
        ParseResult pr = new ParseResult();
        pr.assign(expr);
        return pr;
    }

    private static ParseResult wrap(Dfo dfo) {
        ParseResult pr = new ParseResult();
        pr.assign(dfo);
        return pr;
    }

    //==========================================================================
    // statements

    private Preparer statement() throws ULjException {
        // Each branch consumes its leading keyword, either here or as the first step of the method
        // it calls; SELECT or "(" begins a query expression.
        switch (_tok) {
            case K_SELECT:
            case T_LPAR: {
                DfoSubQuery query = queryExpression();
                return new PreparerQuery(new PrepStmtQuery(_conn, _lexer, query));
            }
            case K_INSERT:
                return insert();
            case K_UPDATE:
                return update();
            case K_DELETE:
                return delete();
            case K_TRUNCATE:
                next();
                expect(K_TABLE);
                return new PreparerTruncate(_conn, _lexer, identifier());
            case K_CREATE:
                return create();
            case K_ALTER:
                return alter();
            case K_DROP:
                return drop();
            case K_SET:
                return setOption();
            case K_COMMIT:
                next();
                return new Preparer.PreparerSimple(_conn, _lexer, PrepStmtBase.STMT_COMMIT);
            case K_ROLLBACK:
                next();
                return new Preparer.PreparerSimple(_conn, _lexer, PrepStmtBase.STMT_ROLLBACK);
            case K_CHECKPOINT:
                next();
                return new Preparer.PreparerSimple(_conn, _lexer, PrepStmtBase.STMT_CHECKPOINT);
            case K_START:
            case K_STOP: {
                // The statement type is picked before next(), because next() overwrites _tok and
                // the choice between START and STOP would be lost.
                byte type = _tok == K_START ? PrepStmtBase.STMT_START_SYNC_DELETE
                                            : PrepStmtBase.STMT_STOP_SYNC_DELETE;
                next();
                expect(K_SYNCHRONIZATION);
                expect(K_DELETE);
                return new Preparer.PreparerSimple(_conn, _lexer, type);
            }
            // SYNCHRONIZE is not in the keyword table, so it arrives as an identifier and is
            // checked by word; every other unknown start is a syntax error, and the null return
            // only satisfies the compiler.
            default:
                if (isWord("synchronize"))
                    notSupported("SYNCHRONIZE");
                _lexer.syntaxError();
                return null;
        }
    }

    /** Statements the engine has no preparer for, such as synchronization profiles. */
    private void notSupported(String statement) throws ULjException {
        // Reports error -134 with the statement's name as text.
        _lexer.sqlError(-134, statement);
    }

    /**
     * Accepts INSERT INTO t [(columns)] VALUES (...), INSERT INTO t [(columns)] query, and INSERT
     * INTO t (query).
     */
    private Preparer insert() throws ULjException {
        next();
        expect(K_INTO);
        DfoTableScan scan = new DfoTableScan(_lexer, identifier());
        ExprList columns = null;
        if (_tok == T_LPAR) {
            // A parenthesis is a column list unless a query follows it.
            next();
            // After the "(" a SELECT or a further "(" can only open a query, so the parenthesis
            // belongs to it; queryTermInParens consumes through the matching ")" and
            // queryExpressionRest then allows a UNION or ORDER BY to follow.
            if (_tok == K_SELECT || _tok == T_LPAR) {
                DfoSubQuery query = queryExpressionRest(queryTermInParens());
                return new PreparerInsert(_conn, _lexer, scan, null, query);
            }
            columns = nameList();
            expect(T_RPAR);
        }
        if (accept(K_VALUES)) {
            expect(T_LPAR);
            ExprList values = expressionList();
            expect(T_RPAR);
            return new PreparerInsert(_conn, _lexer, scan, columns, values);
        }
        // Without VALUES the rest must be a query; queryExpression reports a syntax error unless
        // SELECT or "(" comes next.
        return new PreparerInsert(_conn, _lexer, scan, columns, queryExpression());
    }

    /** Names separated by commas, as an ExprList in source order. */
    private ExprList nameList() throws ULjException {
        // Builds a singly linked list with a head pointer and a tail pointer so that each append
        // is constant time and the source order is kept.
        ExprList head = null, tail = null;
        do {
            // The element's offset is captured before columnName consumes the tokens, so errors
            // point at the start of the name.
            ExprList el = new ExprList(_off, columnName());
            if (head == null) head = el; else tail.setRight(el);
            tail = el;
        } while (accept(T_COMMA));
        return head;
    }

    /** name or qualifier.name */
    private Expr columnName() throws ULjException {
        // A qualified name becomes an ExprBinaryOperator with operator 34 at the dot's offset,
        // holding the qualifier on the left and the name on the right.
        Expr expr = new ExprName(_lexer, identifier());
        if (_tok == T_DOT) {
            short dot = _off;
            next();
            expr = new ExprBinaryOperator(dot, (short) 34, expr, new ExprName(_lexer, identifier()));
        }
        return expr;
    }

    /**
     * UPDATE table [[AS] alias] SET col = expr, ... [WHERE condition].
     */
    private Preparer update() throws ULjException {
        next();
        ParseResult table = identifier();
        // SET is a keyword rather than an identifier, so it ends the optional alias instead of
        // being taken as one.
        ParseResult corr = correlationName();
        expect(K_SET);
        // The assignments form one chain alternating column and value: "SET a = 1, b = 2" links a,
        // 1, b, 2, since each new column hangs off the previous value, which is the tail.
        ExprList head = null, tail = null;
        do {
            ExprList col = new ExprList(_off, columnName());
            expect(T_EQ);
            ExprList val = new ExprList(_off, expression());
            col.setRight(val);
            if (head == null) head = col; else tail.setRight(col);
            tail = val;
        } while (accept(T_COMMA));
        // Java evaluates arguments left to right and where() is the last one, so the WHERE clause
        // is read after the SET list.
        return new PreparerUpdate(_conn, _lexer, table, corr, head, where());
    }

    private Preparer delete() throws ULjException {
        next();
        // FROM is optional, so both "DELETE FROM t" and "DELETE t" are accepted.
        accept(K_FROM);
        ParseResult table = identifier();
        ParseResult corr = correlationName();
        return new PreparerDelete(_conn, _lexer, where(), table, corr);
    }

    /** [AS] name, or a cleared ParseResult (offset 0) when absent. */
    private ParseResult correlationName() throws ULjException {
        // An alias follows when AS is present or the next token is a plain name; keywords such as
        // SET, WHERE, JOIN or ON are not identifiers, so they end the table reference.
        if (accept(K_AS) || _tok == T_IDENTIFIER)
            return identifier();
        // The empty result has token offset 0, which tableReference tests to tell that no alias
        // was given.
        return new ParseResult();
    }

    /**
     * Returns null when there is no WHERE clause, and the preparers receive that null as it is.
     */
    private DfoFilter where() throws ULjException {
        if (!accept(K_WHERE))
            return null;
        return new DfoFilter(condition());
    }

    /**
     * SET OPTION [qualifier.]name = value.
     */
    private Preparer setOption() throws ULjException {
        next();
        expect(K_OPTION);
        // [PUBLIC.]name
        ParseResult option = identifier();
        // Only the name after the dot is kept; the qualifier read first is replaced.
        if (accept(T_DOT))
            option = identifier();
        expect(T_EQ);
        Expr value;
        // A bare word, or the keyword ON, is stored as a CharValue constant holding its source
        // text, so SET OPTION x = ON gives the string ON.
        if (_tok == T_IDENTIFIER || _tok == K_ON) {
            // an unquoted value such as ON is taken as its text
            ParseResult word = take();
            value = new ExprConstant(word.getTokenOffset(), new CharValue(name(word)));
        }
        else {
            // A leading minus goes through unary, which wraps the value in a negation operator, so
            // the constant check applies only to unsigned values.
            boolean negative = _tok == T_MINUS;
            value = negative ? unary() : primary();
            if (!(value instanceof ExprConstant) && !negative)
                _lexer.syntaxError();
        }
        return new PreparerSetOption(_conn, _lexer, wrap(new ExprName(_lexer, option)), wrap(value));
    }

    //==========================================================================
    // queries

    /** query_term { UNION [ALL|DISTINCT] query_term } [ORDER BY ...] */
    private DfoSubQuery queryExpression() throws ULjException {
        // A leading "(" opens a parenthesized query expression, which may itself hold a UNION or
        // an ORDER BY; otherwise the first operand is a plain SELECT.
        DfoSubQuery first;
        if (accept(T_LPAR))
            first = queryTermInParens();
        else
            first = querySpecification();
        return queryExpressionRest(first);
    }

    /** After "(": a query expression and its ")". */
    private DfoSubQuery queryTermInParens() throws ULjException {
        // Called after the "(" has been consumed; recursion through queryExpression permits any
        // depth of nesting.
        DfoSubQuery query = queryExpression();
        expect(T_RPAR);
        return query;
    }

    private DfoSubQuery queryExpressionRest(DfoSubQuery first) throws ULjException {
        DfoSubQuery result = first;
        // Without UNION the first query is returned as it is, taking an ORDER BY if one follows;
        // querySpecification never reads ORDER BY itself.
        if (_tok == K_UNION) {
            UnionArray unions = new UnionArray();
            unions._queries.append(first);
            // The offset of the first UNION is recorded and used for every error about the
            // combined query.
            short offset = _off;
            while (accept(K_UNION)) {
                // Only UNION ALL leaves _distinct false; plain UNION and UNION DISTINCT both set
                // it, so "A UNION ALL B UNION C" is distinct as a whole.
                if (accept(K_DISTINCT))
                    unions._distinct = true;
                else if (!accept(K_ALL))
                    unions._distinct = true;
                // Later operands are a SELECT or a parenthesized query, so an ORDER BY after the
                // last operand is left for orderBy here and sorts the whole union.
                if (accept(T_LPAR))
                    unions._queries.append(queryTermInParens());
                else
                    unions._queries.append(querySpecification());
            }
            DfoUnionAll union = new DfoUnionAll(unions._queries.count(), unions._distinct);
            union.setErrorOffset(offset);
            for (int i = 0; i < unions._queries.count(); i++)
                union.append((Dfo) unions._queries.elementAt(i));
            // The union is wrapped in a DfoSubQuery with no WHERE and a select-star marker at the
            // UNION offset, and it is given the first operand through setUnionFirst.
            result = new DfoSubQuery(union, null);
            result.setErrorOffset(offset);
            result.setSelectStar(offset);
            result.setUnionFirst(first);
            orderBy(result);
        }
        else if (_tok == K_ORDER) {
            orderBy(result);
        }
        return result;
    }

    private DfoSubQuery querySpecification() throws ULjException {
        // The SELECT keyword's offset becomes the error offset of the query and, when FROM is
        // absent, of its dummy scan.
        short offset = _off;
        expect(K_SELECT);
        boolean distinct = false;
        if (accept(K_DISTINCT))
            distinct = true;
        else
            accept(K_ALL);
        // -1 means no TOP and 1 is the default starting row; setRowLimit runs only when one of
        // them changes, so "TOP 10 START AT 5" calls setRowLimit(5, 10).
        int top = -1, start_at = 1;
        if (accept(K_TOP)) {
            top = integer();
            // START AT is read only after TOP n.
            if (accept(K_START)) {
                expect(K_AT);
                start_at = integer();
            }
        }
        // select list
        short star = 0;
        ExprList select = null, tail = null;
        JrArray aliases = null;
        // A "*" alone is the whole select list; star keeps its offset, and 0 means no star.
        if (_tok == T_MUL) {
            star = _off;
            next();
        }
        else {
            do {
                short el_off = _off;
                ExprList el = new ExprList(el_off, expression());
                el.setSelect();
                // An alias may follow AS or come directly as a name or a string literal; after AS
                // one of those two is required.
                if (accept(K_AS) || _tok == T_IDENTIFIER || _tok == T_CHAR) {
                    if (_tok != T_IDENTIFIER && _tok != T_CHAR)
                        _lexer.syntaxError();
                    ParseResult alias = take();
                    if (aliases == null)
                        aliases = new JrArray();
                    // Aliases are kept in their own array, each ExprAlias tied to the select-list
                    // element it names.
                    aliases.append(new ExprAlias(alias.getTokenOffset(), name(alias), el));
                }
                if (select == null) select = el; else tail.setRight(el);
                tail = el;
            } while (accept(T_COMMA));
        }
        Dfo from;
        if (accept(K_FROM))
            from = fromList();
        else {
            // Without FROM the query reads the table named DUMMY.
            from = new DfoTableScan("DUMMY");
            from.setErrorOffset(offset);
        }
        // The clause order is fixed: FROM, WHERE, then GROUP BY and HAVING; ORDER BY is left to
        // the caller.
        DfoSubQuery query = new DfoSubQuery(from, where());
        query.setErrorOffset(offset);
        query.setSelectList(select);
        query.setSelectStar(star);
        query.setAliases(aliases);
        if (distinct)
            query.setDistinct();
        if (top >= 0 || start_at != 1)
            query.setRowLimit(start_at, top);
        if (accept(K_GROUP)) {
            expect(K_BY);
            query.setGroupBy(expressionList());
        }
        if (accept(K_HAVING))
            query.setHaving(condition());
        return query;
    }

    private void orderBy(DfoSubQuery query) throws ULjException {
        if (!accept(K_ORDER))
            return;
        expect(K_BY);
        ExprList head = null, tail = null;
        do {
            ExprList el = new ExprList(_off, expression());
            el.setOrderBy();
            // Every item is ascending unless DESC follows; an explicit ASC and no direction at all
            // both reach setAscending.
            if (!accept(K_DESC)) {
                accept(K_ASC);
                el.setAscending();
            }
            if (head == null) head = el; else tail.setRight(el);
            tail = el;
        } while (accept(T_COMMA));
        query.setOrderBy(head);
    }

    /**
     * Commas become inner joins with no condition, nested to the left: "a, b, c" yields
     * Inner(Inner(a, b), c), each at its comma's offset.
     */
    private Dfo fromList() throws ULjException {
        Dfo from = joinedTable();
        while (_tok == T_COMMA) {
            short offset = _off;
            next();
            from = new DfoInnerJoin(from, joinedTable(), null, offset);
        }
        return from;
    }

    /**
     * Joins are folded left-deep until the lookahead is not LEFT, CROSS, INNER or JOIN.
     */
    private Dfo joinedTable() throws ULjException {
        Dfo left = tableReference();
        for (;;) {
            short offset = _off;
            boolean outer = false;
            boolean cross = false;
            if (accept(K_LEFT)) {
                outer = true;
                accept(K_OUTER);
            }
            else if (accept(K_CROSS)) {
                cross = true;
            }
            else if (!accept(K_INNER) && _tok != K_JOIN) {
                return left;
            }
            expect(K_JOIN);
            Dfo right = tableReference();
            Expr on = null;
            // CROSS JOIN takes no ON clause and builds its inner join with a null condition; every
            // other join requires ON.
            if (!cross) {
                expect(K_ON);
                on = condition();
            }
            if (outer)
                left = new DfoLeftOuterJoin(left, right, on, offset);
            else
                left = new DfoInnerJoin(left, right, on, offset);
        }
    }

    private Dfo tableReference() throws ULjException {
        if (accept(T_LPAR)) {
            Dfo result;
            // After "(", a SELECT or a second "(" is read as a derived table, which must have an
            // alias; an offset of 0 means none was given and is a syntax error.
            if (_tok == K_SELECT || _tok == T_LPAR) {
                // derived table: ( query ) [AS] name
                DfoSubQuery query = queryTermInParens();
                ParseResult corr = correlationName();
                if (corr.getTokenOffset() == 0)
                    _lexer.syntaxError();
                query.setCorrelationName(name(corr));
                return query;
            }
            // Otherwise the parentheses group a joined table, and its closing ")" is required.
            result = joinedTable();
            expect(T_RPAR);
            return result;
        }
        ParseResult table = identifier();
        // A base table, with its optional alias.
        return new DfoTableScan(_lexer, table, correlationName());
    }

    //==========================================================================
    // expressions

    private ExprList expressionList() throws ULjException {
        // Comma-separated expressions as a linked ExprList in source order, each element at its
        // own starting offset.
        ExprList head = null, tail = null;
        do {
            ExprList el = new ExprList(_off, expression());
            if (head == null) head = el; else tail.setRight(el);
            tail = el;
        } while (accept(T_COMMA));
        return head;
    }

    /** search condition: OR of AND of [NOT] predicate */
    private Expr condition() throws ULjException {
        // OR binds loosest and AND tighter, so "a OR b AND c" gives OR(a, AND(b, c)), with
        // operator 3 for OR and 2 for AND.
        Expr left = conjunction();
        while (_tok == K_OR) {
            short offset = _off;
            next();
            left = new ExprBinaryOperator(offset, (short) 3, left, conjunction());
        }
        return left;
    }

    private Expr conjunction() throws ULjException {
        Expr left = negation();
        while (_tok == K_AND) {
            short offset = _off;
            next();
            left = new ExprBinaryOperator(offset, (short) 2, left, negation());
        }
        return left;
    }

    /**
     * NOT recurses, so "NOT NOT x" nests two operator-4 nodes.
     */
    private Expr negation() throws ULjException {
        if (_tok == K_NOT) {
            short offset = _off;
            next();
            return new ExprUnaryOperator(offset, (short) 4, negation());
        }
        return predicate();
    }

    private Expr predicate() throws ULjException {
        short offset = _off;
        // EXISTS must be followed by a parenthesized query and builds an operator-23 subquery
        // test.
        if (accept(K_EXISTS)) {
            expect(T_LPAR);
            DfoSubQuery query = queryTermInParens();
            return new ExprSubQueryExists(offset, (short) 23, null, query);
        }
        // A parenthesis may open a nested condition or an expression (see primary).
        Expr left = expression();
        ParseResult lpr = wrap(left);
        // The offset moves to the operator token so that comparison errors point at the operator
        // and not at the left operand.
        offset = _off;
        short op = comparisonOperator();
        if (op != 0) {
            next();
            short quantity = 0;
            // ANY or SOME gives quantifier 22 and ALL gives 36; either one requires a
            // parenthesized query on the right.
            if (_tok == K_ANY || _tok == K_SOME)
                quantity = 22;
            else if (_tok == K_ALL)
                quantity = 36;
            if (quantity != 0) {
                next();
                expect(T_LPAR);
                DfoSubQuery query = queryTermInParens();
                return Expr.createCompWithSubQ(lpr, op, quantity, wrap(query), false);
            }
            // Only one comparison is read, and its right side is a full expression.
            return new ExprBinaryOperator(offset, op, left, expression());
        }
        ParseResult not = new ParseResult();
        switch (_tok) {
            case K_BETWEEN:
            case K_NOT_BETWEEN: {
                if (_tok == K_NOT_BETWEEN)
                    not.assignOperatorApplyNot(_tok, offset);
                else
                    not.assignOperator(_tok, offset);
                next();
                // The bounds are parsed with expression(), which stops at the keyword AND, so that
                // AND separates low from high and is never read as a logical AND.
                ParseResult low = wrap(expression());
                expect(K_AND);
                ParseResult high = wrap(expression());
                return Expr.createBetween(_conn, lpr, not, low, high);
            }
            case K_LIKE:
            case K_NOT_LIKE: {
                // LIKE and NOT LIKE both use operator 16; the NOT form is carried in the same
                // ParseResult through assignOperatorApplyNot.
                if (_tok == K_NOT_LIKE)
                    not.assignOperatorApplyNot((short) 16, offset);
                else
                    not.assignOperator((short) 16, offset);
                next();
                ParseResult pattern = wrap(expression());
                return Expr.createBinaryOperationWithNot(lpr, not, pattern);
            }
            case K_IN:
            case K_NOT_IN: {
                boolean is_not = _tok == K_NOT_IN;
                next();
                expect(T_LPAR);
                // A SELECT directly after "(" makes the IN a comparison with operator 32 (the code
                // for "=") and quantifier 22 (the code for ANY), so "x IN (SELECT ...)" is built
                // as "x = ANY (SELECT ...)", and NOT IN passes is_not.
                if (_tok == K_SELECT) {
                    DfoSubQuery query = queryTermInParens();
                    return Expr.createCompWithSubQ(lpr, (short) 32, (short) 22, wrap(query), is_not);
                }
                // A value list is boxed as one ExprList under operator 21.
                ExprList list = expressionList();
                expect(T_RPAR);
                if (is_not)
                    not.assignOperatorApplyNot((short) 21, offset);
                else
                    not.assignOperator((short) 21, offset);
                return Expr.createBinaryOperationWithNot(lpr, not, wrap(list));
            }
            // The IS forms arrive from the Lexer as single composed keyword tokens such as "IS NOT
            // NULL", so each needs only the one next() below.
            case K_IS_NULL: not.assignOperator((short) 18, offset); break;
            case K_IS_NOT_NULL: not.assignOperatorApplyNot((short) 18, offset); break;
            case K_IS_FALSE: not.assignOperator((short) 17, offset); break;
            case K_IS_NOT_FALSE: not.assignOperatorApplyNot((short) 17, offset); break;
            case K_IS_TRUE: not.assignOperator((short) 19, offset); break;
            case K_IS_NOT_TRUE: not.assignOperatorApplyNot((short) 19, offset); break;
            case K_IS_UNKNOWN: not.assignOperator((short) 20, offset); break;
            case K_IS_NOT_UNKNOWN: not.assignOperatorApplyNot((short) 20, offset); break;
            // Anything else leaves the bare expression as the predicate, such as a parenthesized
            // condition returned by primary.
            default:
                return left;
        }
        next();
        return Expr.createUnaryOperationWithNot(lpr, not);
    }

    /**
     * Maps the lookahead to a comparison operator code, with 0 for none, and never consumes it;
     * T_NE2, T_NLT and T_NGT share codes with T_NE, T_GE and T_LE.
     */
    private short comparisonOperator() {
        switch (_tok) {
            case T_EQ: return 32;
            case T_NE: case T_NE2: return 33;
            case T_GT: return 28;
            case T_LT: return 29;
            case T_GE: case T_NLT: return 30;
            case T_LE: case T_NGT: return 31;
            default: return 0;
        }
    }

    /** bitwise & | ^ over concatenation */
    private Expr expression() throws ULjException {
        // T_AND, T_OR and T_CONCAT (operators 9, 10 and 11) are the loosest expression operators
        // and are left-associative.
        Expr left = concatenation();
        for (;;) {
            short op;
            switch (_tok) {
                case T_AND: op = 9; break;
                case T_OR: op = 10; break;
                case T_CONCAT: op = 11; break;
                default: return left;
            }
            short offset = _off;
            next();
            left = new ExprBinaryOperator(offset, op, left, concatenation());
        }
    }

    /**
     * T_STRCAT (operator 13) binds tighter than the operators above it and looser than + and -.
     */
    private Expr concatenation() throws ULjException {
        Expr left = additive();
        while (_tok == T_STRCAT) {
            short offset = _off;
            next();
            left = new ExprBinaryOperator(offset, (short) 13, left, additive());
        }
        return left;
    }

    private Expr additive() throws ULjException {
        Expr left = multiplicative();
        // Left-associative, so "a - b - c" gives (a - b) - c, with operator 5 for + and 6 for -.
        while (_tok == T_PLUS || _tok == T_MINUS) {
            short op = _tok == T_PLUS ? (short) 5 : (short) 6;
            short offset = _off;
            next();
            left = new ExprBinaryOperator(offset, op, left, multiplicative());
        }
        return left;
    }

    private Expr multiplicative() throws ULjException {
        Expr left = unary();
        for (;;) {
            short op;
            switch (_tok) {
                case T_MUL: op = 7; break;
                case T_DIV: op = 8; break;
                // T_MOD shares this level with * and /, as operator 14.
                case T_MOD: op = 14; break;
                default: return left;
            }
            short offset = _off;
            next();
            left = new ExprBinaryOperator(offset, op, left, unary());
        }
    }

    private Expr unary() throws ULjException {
        short offset = _off;
        // Unary operators recurse and sit below multiplicative, so "-a * b" gives (-a) * b, and a
        // unary + leaves no node.
        if (accept(T_MINUS))
            return new ExprUnaryOperator(offset, (short) 0, unary());
        if (accept(T_PLUS))
            return unary();
        if (accept(T_NOT))
            return new ExprUnaryOperator(offset, (short) 12, unary());
        return primary();
    }

    private Expr primary() throws ULjException {
        short offset = _off;
        switch (_tok) {
            // Literals go to ExprConstant factories chosen by token type, each taking the current
            // token.
            case T_INTEGER:
                return ExprConstant.createConstantInt(_conn, _lexer, take());
            case T_DECIMAL:
                return ExprConstant.createConstantNumeric(_conn, _lexer, take());
            case T_DOUBLE:
                return ExprConstant.createConstantDouble(_conn, _lexer, take());
            case T_LONG_HEX:
                return ExprConstant.createHexString(_conn, _lexer, take());
            case T_CHAR:
                return ExprConstant.createConstantString(_conn, _lexer, take());
            case K_NULL:
                // NULL becomes an ExprConstant built from its offset alone.
                next();
                return new ExprConstant(offset);
            case T_QUESTION:
                next();
                // Each "?" becomes a host variable through the Lexer, which collects the
                // information parseSQL passes on at the end.
                return _lexer.createHostVariableExpr(offset);
            case T_LPAR: {
                next();
                Expr expr;
                // "(" SELECT becomes a scalar subquery; queryTermInParens consumes the ")" itself.
                if (_tok == K_SELECT) {
                    expr = new ExprAtomicSelect(queryTermInParens());
                    return expr;
                }
                // Any other parenthesis holds a full condition, which is how "(a > 1) OR b" and a
                // comparison used as an operand both parse.
                expr = condition();
                expect(T_RPAR);
                return expr;
            }
            case K_CASE:
                return caseExpression();
            case K_IF: {
                next();
                Expr cond = condition();
                expect(K_THEN);
                Expr then_part = expression();
                Expr else_part = null;
                if (accept(K_ELSE))
                    else_part = expression();
                // The IF expression may close with ENDIF or with END.
                if (!accept(K_ENDIF))
                    expect(K_END);
                return new ExprIf(offset, cond, then_part, else_part);
            }
            case K_CAST: {
                next();
                expect(T_LPAR);
                Expr arg = expression();
                expect(K_AS);
                JrDomain domain = dataType();
                expect(T_RPAR);
                // CAST(expr AS type) becomes a conversion to the parsed domain.
                return Preparer.createConversion(domain, arg);
            }
            case K_CONVERT: {
                next();
                expect(T_LPAR);
                JrDomain domain = dataType();
                expect(T_COMMA);
                // CONVERT(type, expr [, style]) passes one or two arguments, and style is true
                // only when the third argument is present.
                ExprList args = new ExprList(_off, expression());
                boolean style = false;
                if (accept(T_COMMA)) {
                    args.setRight(new ExprList(_off, expression()));
                    style = true;
                }
                expect(T_RPAR);
                return ExprFunCall.createConvert(offset, domain, args, style);
            }
            case K_CURRENT_DATE:
                next();
                return new ExprFunCall(offset, new ExprName(offset, "today"), null);
            case K_CURRENT_TIMESTAMP:
                next();
                return new ExprFunCall(offset, new ExprName(offset, "now"), null);
            case K_CURRENT_TIME:
                next();
                // CURRENT TIME is now() converted to domain type 14, the same code dataType gives
                // TIME.
                return ExprFunCall.createConvert(offset, JrDomain.makeDomain(14),
                    new ExprList(new ExprFunCall(offset, new ExprName(offset, "now"), null)), false);
            case K_CHAR:
            case K_DATE:
            case K_DATETIME:
            case K_LEFT:
            case K_RIGHT:
            // These keywords also name functions, so they are accepted only with "(" next and are
            // then parsed like any function call.
            case K_TRUNCATE: {
                // keywords that also name functions
                ParseResult fname = take();
                if (_tok != T_LPAR)
                    _lexer.syntaxError();
                return functionCall(fname);
            }
            case T_IDENTIFIER: {
                ParseResult id = take();
                // A name followed by "(" is a call; otherwise it is a column name, optionally
                // qualified as in columnName.
                if (_tok == T_LPAR)
                    return functionCall(id);
                Expr expr = new ExprName(_lexer, id);
                if (_tok == T_DOT) {
                    short dot = _off;
                    next();
                    expr = new ExprBinaryOperator(dot, (short) 34, expr,
                        new ExprName(_lexer, identifier()));
                }
                return expr;
            }
            default:
                _lexer.syntaxError();
                return null;
        }
    }

    /** name ( [DISTINCT] args ) or name ( * ); the current token is "(". */
    private Expr functionCall(ParseResult fname) throws ULjException {
        expect(T_LPAR);
        // name(*) has its own factory; name() passes an empty ParseResult as its arguments.
        if (_tok == T_MUL) {
            next();
            expect(T_RPAR);
            return ExprFunCall.createFunctionCallStarArg(_lexer, fname);
        }
        ParseResult args = new ParseResult();
        if (_tok != T_RPAR) {
            // DISTINCT marks the argument list; ALL is accepted and leaves no trace.
            boolean distinct = accept(K_DISTINCT);
            if (!distinct)
                accept(K_ALL);
            ExprList list = expressionList();
            if (distinct)
                list.setDistinct();
            args.assign(list);
        }
        expect(T_RPAR);
        return ExprFunCall.createFunctionCall(_lexer, fname, args);
    }

    /** CASE [expr] WHEN ... THEN ... [ELSE ...] END */
    private Expr caseExpression() throws ULjException {
        short offset = _off;
        next();
        Expr case_expr = null;
        // An operand before the first WHEN makes a simple CASE whose WHEN values are expressions;
        // without one each WHEN holds a condition.
        if (_tok != K_WHEN)
            case_expr = expression();
        ExprIf top = null, last = null;
        while (_tok == K_WHEN) {
            short when_off = _off;
            next();
            ParseResult when = wrap(case_expr == null ? condition() : expression());
            expect(K_THEN);
            ParseResult result = wrap(expression());
            ExprIf when_expr;
            // The first WHEN of a simple CASE is built with the CASE operand, and each later one
            // receives the first node, top.
            if (case_expr == null)
                when_expr = ExprIf.createWhenNoExpr(when_off, when, result);
            else if (top == null)
                when_expr = ExprIf.createCase(when_off, wrap(case_expr), when, result);
            else
                when_expr = ExprIf.createWhen(when_off, top, when, result);
            // Each WHEN becomes the false branch of the one before, and ELSE the false branch of
            // the last: CASE x WHEN 1 THEN 'a' WHEN 2 THEN 'b' ELSE 'c' END chains 1 to 2 to 'c'.
            if (top == null)
                top = when_expr;
            else
                last.setFalseExpr(when_expr);
            last = when_expr;
        }
        // A CASE with no WHEN is a syntax error.
        if (top == null)
            _lexer.syntaxError();
        if (accept(K_ELSE))
            last.setFalseExpr(expression());
        expect(K_END);
        return top;
    }

    //==========================================================================
    // data types

    private JrDomain dataType() throws ULjException {
        // Maps type keywords to domain type codes; most branches leave the final keyword for the
        // shared next() after the switch.
        int type;
        int size = 0, scale = 0;
        boolean sized = false;
        switch (_tok) {
            case K_TINYINT: type = 19; break;
            case K_SMALLINT: type = 1; break;
            case K_INT: case K_INTEGER: type = 2; break;
            case K_BIGINT: type = 20; break;
            // UNSIGNED changes the code for SMALLINT, INT and BIGINT, while UNSIGNED TINYINT keeps
            // 19, the same as TINYINT.
            case K_UNSIGNED:
                next();
                switch (_tok) {
                    case K_TINYINT: type = 19; break;
                    case K_SMALLINT: type = 22; break;
                    case K_INT: case K_INTEGER: type = 21; break;
                    case K_BIGINT: type = 23; break;
                    default: _lexer.syntaxError(); return null;
                }
                break;
            case K_BIT: type = 24; break;
            case K_REAL: type = 4; break;
            case K_FLOAT: type = 5; break;
            // DOUBLE [PRECISION] consumes its own tokens and returns at once, skipping the shared
            // next().
            case K_DOUBLE:
                next();
                accept(K_PRECISION);
                return JrDomain.makeDomain(5);
            case K_DECIMAL: case K_NUMERIC: {
                next();
                // Without a connection the defaults are precision 30 and scale 6; with one they
                // come from the database options. DECIMAL(10) gives (10, 0), since a precision
                // list resets the scale to 0, and DECIMAL(10, 2) gives (10, 2).
                int precision = 30;
                int sc = 6;
                if (_conn != null) {
                    precision = _conn.getDatabase().getOptionInt("precision");
                    sc = _conn.getDatabase().getOptionInt("scale");
                }
                if (accept(T_LPAR)) {
                    precision = integer();
                    sc = 0;
                    if (accept(T_COMMA))
                        sc = integer();
                    expect(T_RPAR);
                }
                return JrDomain.makeDomain(3, precision, sc);
            }
            case K_DATE: type = 6; break;
            case K_TIME: type = 14; break;
            case K_TIMESTAMP: case K_DATETIME: type = 13; break;
            case K_CHAR: case K_CHARACTER: case K_VARCHAR: type = 9; sized = true; break;
            case K_BINARY: case K_VARBINARY: type = 11; sized = true; break;
            // LONG is consumed here, and the VARCHAR or BINARY after it by the shared next(),
            // giving code 10 or 12.
            case K_LONG:
                next();
                if (_tok == K_VARCHAR)
                    type = 10;
                else if (_tok == K_BINARY)
                    type = 12;
                else {
                    _lexer.syntaxError();
                    return null;
                }
                break;
            case K_UNIQUEIDENTIFIER: type = 29; break;
            default:
                _lexer.syntaxError();
                return null;
        }
        // Consumes the type's last keyword for every branch that reached the break.
        next();
        if (sized) {
            // Sized types default to size 1, so CHAR is CHAR(1), while VARCHAR(20) takes 20.
            size = 1;
            if (accept(T_LPAR)) {
                size = integer();
                expect(T_RPAR);
            }
            return JrDomain.makeDomain(type, size);
        }
        return JrDomain.makeDomain(type);
    }

    //==========================================================================
    // DDL

    private Preparer create() throws ULjException {
        next();
        // Synchronization profiles are reported as unsupported and never parsed.
        if (_tok == K_SYNCHRONIZATION)
            notSupported("CREATE SYNCHRONIZATION PROFILE");
        if (accept(K_TABLE)) {
            ParseResult table = identifier();
            expect(T_LPAR);
            // The elements are consumed last to first, so the array is built in reverse.
            JrArray elements = new JrArray();
            // For example "(a INT, b INT, PRIMARY KEY (a))" leaves the array as the primary key,
            // then b, then a.
            do {
                elements.insert(0, createElement());
            } while (accept(T_COMMA));
            expect(T_RPAR);
            return new PreparerCreateTable(_conn, _lexer, new ExprName(_lexer, table), elements);
        }
        if (accept(K_PUBLICATION)) {
            ParseResult pub = identifier();
            expect(T_LPAR);
            JrArray articles = new JrArray();
            ParseResult end;
            // Articles are also inserted at the front. take() reads the separator after each
            // article: a ")" ends the list and is handed to the preparer, while a comma becomes
            // the end of that article's predicate.
            for (;;) {
                Article article = article();
                articles.insert(0, article);
                end = take();
                if (end.getToken() == T_RPAR)
                    break;
                if (end.getToken() != T_COMMA)
                    _lexer.syntaxError();
                article.setEndOfPredicate(end);
            }
            ParseResult list = new ParseResult();
            list.assign(articles);
            return new PreparerCreatePublication(_conn, _lexer, pub, list, end);
        }
        // The remaining form is CREATE [UNIQUE] INDEX name ON table (columns).
        boolean unique = accept(K_UNIQUE);
        expect(K_INDEX);
        ParseResult index = identifier();
        expect(K_ON);
        ParseResult table = identifier();
        return new PreparerCreateIndex(_conn, _lexer, index, name(table), indexColumns(), unique);
    }

    /** TABLE name [WHERE condition]; the end of the predicate is set by the caller. */
    private Article article() throws ULjException {
        expect(K_TABLE);
        ParseResult table = identifier();
        ParseResult where = null, pred = null;
        // The WHERE token is taken rather than skipped, so its ParseResult, with its offset,
        // reaches createArticle along with the condition.
        if (_tok == K_WHERE) {
            where = take();
            pred = wrap(condition());
        }
        return (Article) Preparer.createArticle(_lexer, table, where, pred).first();
    }

    /** ( name [ASC|DESC], ... ) as IndexColumns in reverse source order. */
    private JrArray indexColumns() throws ULjException {
        // Direction 0 is ascending and 1 is descending; inserting at the front reverses the order,
        // so "(a, b DESC)" gives b with 1, then a with 0.
        expect(T_LPAR);
        JrArray cols = new JrArray();
        do {
            ExprName col = new ExprName(_lexer, identifier());
            byte dir = 0;
            if (accept(K_DESC))
                dir = 1;
            else
                accept(K_ASC);
            cols.insert(0, new IndexColumn(col, dir));
        } while (accept(T_COMMA));
        expect(T_RPAR);
        return cols;
    }

    /** ( name, ... ) as IndexColumns in source order, for foreign keys. */
    private JrArray columnList() throws ULjException {
        // Foreign-key column lists keep source order and always use direction 0.
        expect(T_LPAR);
        JrArray cols = new JrArray();
        do {
            cols.append(new IndexColumn(new ExprName(_lexer, identifier()), (byte) 0));
        } while (accept(T_COMMA));
        expect(T_RPAR);
        return cols;
    }

    /** A column definition or a table constraint. */
    private CreateElement createElement() throws ULjException {
        // A column definition starts with a name; table constraints start with keywords such as
        // CONSTRAINT, PRIMARY KEY, UNIQUE, NOT NULL or FOREIGN KEY, which are never identifiers.
        if (_tok == T_IDENTIFIER) {
            short offset = _off;
            ParseResult column = take();
            JrDomain domain = dataType();
            return new ColumnDefinition(name(column), domain, columnModifiers(), offset);
        }
        return tableConstraint();
    }

    private TableConstraint tableConstraint() throws ULjException {
        String cname = null;
        if (accept(K_CONSTRAINT))
            cname = name(identifier());
        TableConstraint constraint;
        // PRIMARY KEY and FOREIGN KEY are composed keyword tokens, so one accept consumes both
        // words.
        if (accept(K_PRIMARY_KEY)) {
            constraint = new ConstraintIndex(indexColumns(), ConstraintIndex.PRIMARY);
        }
        else if (accept(K_UNIQUE)) {
            constraint = new ConstraintIndex(indexColumns(), ConstraintIndex.UNIQUE);
        }
        else {
            // The foreign-key form is [NOT NULL] FOREIGN KEY [name] (columns) REFERENCES table
            // (columns); NOT NULL makes nullable false.
            boolean nullable = true;
            if (accept(K_NOT_NULL))
                nullable = false;
            expect(K_FOREIGN_KEY);
            ParseResult fk_name = new ParseResult();
            if (_tok == T_IDENTIFIER)
                fk_name = take();
            JrArray host = columnList();
            expect(K_REFERENCES);
            ExprName table = new ExprName(_lexer, identifier());
            constraint = new ConstraintForeignKey(_lexer, fk_name, table, host, columnList(),
                nullable);
        }
        // The name read after CONSTRAINT applies to whichever constraint was built.
        if (cname != null)
            constraint.setName(cname);
        return constraint;
    }

    /** Column modifiers in source order, or null. */
    private JrArray columnModifiers() throws ULjException {
        JrArray mods = null;
        // Reads modifiers until the lookahead is none of NULL, NOT NULL, PRIMARY KEY, UNIQUE or
        // DEFAULT, and returns null when there was none at all.
        for (;;) {
            short offset = _off;
            ColumnModifier mod;
            if (accept(K_NULL))
                mod = new ColumnModifierSimple(ColumnModifier.NULLABLE, offset);
            else if (accept(K_NOT_NULL))
                mod = new ColumnModifierSimple(ColumnModifier.NOT_NULLABLE, offset);
            else if (accept(K_PRIMARY_KEY))
                mod = new ColumnModifierSimple(ColumnModifier.PRIMARY_KEY, offset);
            else if (accept(K_UNIQUE))
                mod = new ColumnModifierSimple(ColumnModifier.UNIQUE, offset);
            else if (accept(K_DEFAULT))
                mod = defaultValue(offset);
            else
                return mods;
            if (mods == null)
                mods = new JrArray();
            mods.append(mod);
            // Code 2 is the one defaultValue builds for GLOBAL AUTOINCREMENT; a "(" after it adds
            // a partition-size modifier at the same offset.
            if (mod.getModifier() == 2 && _tok == T_LPAR) {
                // GLOBAL AUTOINCREMENT ( partition size )
                next();
                mods.append(new ColumnModifierSetPartition(integer(), offset));
                expect(T_RPAR);
            }
        }
    }

    private ColumnModifier defaultValue(short offset) throws ULjException {
        // The special defaults produce codes 1 to 5, and DEFAULT NULL produces NOTHING.
        switch (_tok) {
            case K_AUTOINCREMENT:
                next();
                return new ColumnModifierSimple((byte) 1, offset);
            case K_GLOBAL:
                next();
                expect(K_AUTOINCREMENT);
                return new ColumnModifierSimple((byte) 2, offset);
            case K_CURRENT_DATE:
                next();
                return new ColumnModifierSimple((byte) 3, offset);
            case K_CURRENT_TIME:
                next();
                return new ColumnModifierSimple((byte) 4, offset);
            case K_CURRENT_TIMESTAMP:
                next();
                return new ColumnModifierSimple((byte) 5, offset);
            case K_NULL:
                next();
                return new ColumnModifierSimple(ColumnModifier.NOTHING, offset);
            default:
                break;
        }
        // newid is not a keyword, so it is matched as a word and must be followed by an empty
        // "()".
        if (isWord("newid")) {
            next();
            expect(T_LPAR);
            expect(T_RPAR);
            return new ColumnModifierSimple((byte) 6, offset);
        }
        // A minus is consumed here and primary then reads the literal, so the sign is applied to
        // the stored value and no negation node is built; only constants are allowed.
        boolean negative = accept(T_MINUS);
        Expr value = primary();
        if (!(value instanceof ExprConstant) || value.getDomain() == JrDomain.NULL)
            _lexer.syntaxError();
        // The value is negated in place by its type: type 5 as a double, types 2 and 20 as a long
        // (DEFAULT -7 of type 2 stores -7), and every other type by prefixing "-" to its string
        // form.
        if (negative) {
            JrValue v = value.getValue();
            if (v.getType() == 5)
                v.set(-v.getDouble());
            else if (v.getType() == 2 || v.getType() == 20)
                v.set(-v.getLong());
            else
                v.set("-" + v.getString());
        }
        return new ColumnModifierDefaultConstant((ExprConstant) value, offset);
    }

    private Preparer alter() throws ULjException {
        next();
        if (_tok == K_SYNCHRONIZATION)
            notSupported("ALTER SYNCHRONIZATION PROFILE");
        if (accept(K_PUBLICATION)) {
            ParseResult pub = identifier();
            AlterPubClause clause;
            // ADD is consumed by accept while ALTER is not, so after ADD the lookahead is TABLE
            // and add is true; for ALTER, add is false and next() consumes it before the article.
            if (accept(K_ADD) || _tok == K_ALTER) {
                boolean add = _tok != K_ALTER;
                if (!add)
                    next();
                Article article = article();
                // A single article has no separating token after it, so its predicate end is taken
                // from the Lexer itself.
                article.setEndOfPredicate(_lexer);
                ParseResult art = new ParseResult();
                JrArray arts = new JrArray();
                arts.append(article);
                art.assign(arts);
                clause = add ? (AlterPubClause) new AlterPubAddTable(art)
                             : new AlterPubAlterTable(art);
            }
            else if (accept(K_DELETE) || accept(K_DROP)) {
                expect(K_TABLE);
                clause = new AlterPubDeleteTable(_lexer, identifier());
            }
            else {
                expect(K_RENAME);
                clause = new AlterPubRename(_lexer, identifier());
            }
            ParseResult cl = new ParseResult();
            cl.assign(clause);
            return new PreparerAlterPublication(_conn, _lexer, pub, cl);
        }
        expect(K_TABLE);
        ParseResult table = identifier();
        AlterTableBase alter;
        if (accept(K_ADD)) {
            ParseResult element = new ParseResult();
            CreateElement ce = createElement();
            element.assign(ce);
            // The element's type decides the change: type 0 becomes an added column, and any other
            // type an added constraint.
            if (ce.getType() == 0)
                alter = new AlterTableAddColumn(_conn, _lexer, element);
            else
                alter = new AlterTableAddConstraint(_conn, _lexer, element);
        }
        else if (accept(K_ALTER)) {
            // COLUMN is a non-reserved word and is optional.
            acceptWord("column");
            ParseResult column = identifier();
            ParseResult domain = new ParseResult();
            // A data type is parsed only when the next token is not a modifier keyword, so "ALTER
            // c NOT NULL" leaves the domain empty and changes only the modifiers.
            if (_tok != K_NULL && _tok != K_NOT_NULL && _tok != K_DEFAULT
                && _tok != K_PRIMARY_KEY && _tok != K_UNIQUE)
                domain.assign(dataType());
            ParseResult mods = new ParseResult();
            mods.assign(columnModifiers());
            alter = new AlterTableAlterColumn(_conn, _lexer, column, domain, mods);
        }
        else if (accept(K_DROP)) {
            // DROP CONSTRAINT name and DROP FOREIGN KEY name both drop a constraint; anything else
            // drops a column, with COLUMN optional.
            if (accept(K_CONSTRAINT) || accept(K_FOREIGN_KEY))
                alter = new AlterTableDropConstraint(_conn, _lexer, identifier());
            else {
                acceptWord("column");
                alter = new AlterTableDropColumn(_conn, _lexer, identifier());
            }
        }
        else {
            expect(K_RENAME);
            // The rename kind defaults to column, so "RENAME COLUMN a" and "RENAME a" both build
            // the one-name form when TO does not follow.
            byte type = AlterTableRename.TYPE_RENAME_COLUMN;
            if (accept(K_CONSTRAINT))
                type = AlterTableRename.TYPE_RENAME_CONSTRAINT;
            else if (accept(K_FOREIGN_KEY))
                type = AlterTableRename.TYPE_RENAME_FOREIGN_KEY;
            else if (acceptWord("column"))
                type = AlterTableRename.TYPE_RENAME_COLUMN;
            ParseResult from = identifier();
            if (type == AlterTableRename.TYPE_RENAME_COLUMN && _tok != K_TO)
                alter = new AlterTableRename(_conn, _lexer, from);
            else {
                // Every other rename requires "TO newname" and passes along its kind.
                expect(K_TO);
                alter = new AlterTableRename(_conn, _lexer, from, identifier(), type);
            }
        }
        // The table name read earlier is attached once the change object exists, whatever its
        // kind.
        alter.setTableName(table);
        return new PreparerAlterTable(_conn, _lexer, alter);
    }

    private Preparer drop() throws ULjException {
        next();
        if (_tok == K_SYNCHRONIZATION)
            notSupported("DROP SYNCHRONIZATION PROFILE");
        if (accept(K_TABLE))
            return new PreparerDropTable(_conn, _lexer, identifier());
        if (accept(K_INDEX)) {
            // [table.]index
            JrArray names = new JrArray();
            // For "DROP INDEX t.i" the array becomes [i, t], and for "DROP INDEX i" it becomes [i,
            // null], so the index name always comes first.
            String first = name(identifier());
            if (accept(T_DOT)) {
                names.append(name(identifier()));
                names.append(first);
            }
            else {
                names.append(first);
                names.append(null);
            }
            return new PreparerDropIndex(_conn, _lexer, names);
        }
        expect(K_PUBLICATION);
        // DROP PUBLICATION takes a comma-separated list of names linked in source order.
        ExprList head = null, tail = null;
        do {
            ExprList el = new ExprList(_off, new ExprName(_lexer, identifier()));
            if (head == null) head = el; else tail.setRight(el);
            tail = el;
        } while (accept(T_COMMA));
        return new PreparerDropPublication(_conn, _lexer, wrap(head));
    }
}
