/*
 * Carries the semantic value of one grammar symbol during parsing. The value is an object (an
 * expression, data-flow node, schema clause or a JrArray of list items), an integer, or a token
 * with its source offset and length plus a flag for applying NOT. Most assign methods replace the
 * object and reset the token position and flag, while the append methods add to the current array,
 * creating it on first use. The getters cast _object without checks, so a caller must ask for the
 * kind last stored or get a ClassCastException.
 */
package welredex.ultralitej.implementation;

final class ParseResult {
    private Object _object;
    private short _token;
    private int _integer;
    private short _token_offset;
    private short _token_length;
    private boolean _apply_not;

    /**
     * Starts a new one-element list and drops any earlier object; append extends it later.
     */
    void assign(IndexColumn index_column) {
        _object = new JrArray();
        ((JrArray) _object).append(index_column);
        _token_offset = 0;
        _token_length = 0;
        _apply_not = false;
    }

    void append(IndexColumn index_column) {
        if (_object == null)
            _object = new JrArray();
        ((JrArray) _object).append(index_column);
    }

    void assign(AlterPubClause alt_clause) {
        _object = alt_clause;
        _token_offset = 0;
        _token_length = 0;
        _apply_not = false;
    }

    void assign(AlterTableBase alter_table) {
        _object = alter_table;
        _token_offset = 0;
        _token_length = 0;
        _apply_not = false;
    }

    void assign(CreateElement create_element) {
        _object = new JrArray();
        ((JrArray) _object).append(create_element);
        _token_offset = 0;
        _token_length = 0;
        _apply_not = false;
    }

    /**
     * Unlike the other append methods, this one also resets the token position and the NOT flag.
     */
    void append(CreateElement create_element) {
        if (_object == null)
            _object = new JrArray();
        ((JrArray) _object).append(create_element);
        _token_offset = 0;
        _token_length = 0;
        _apply_not = false;
    }

    /**
     * Unlike the other list starters, this empties an existing array in place instead of replacing
     * it, so any other holder of that array sees it emptied too.
     */
    void assign(ColumnModifier column_modifier) {
        if (_object == null)
            _object = new JrArray();
        ((JrArray) _object).clear();
        ((JrArray) _object).append(column_modifier);
        _token_offset = 0;
        _token_length = 0;
        _apply_not = false;
    }

    void append(ColumnModifier column_modifier) {
        if (_object == null)
            _object = new JrArray();
        ((JrArray) _object).append(column_modifier);
    }

    void assign(Preparer prep_data) {
        _object = prep_data;
        _token_offset = 0;
        _token_length = 0;
        _apply_not = false;
    }

    void assign(Dfo reln) {
        _object = reln;
        _token_offset = 0;
        _token_length = 0;
        _apply_not = false;
    }

    void assign(JrDomain domain) {
        _object = domain;
        _token_offset = 0;
        _token_length = 0;
        _apply_not = false;
    }

    void assign(Expr expr) {
        _object = expr;
        _token_offset = 0;
        _token_length = 0;
        _apply_not = false;
    }

    /**
     * Leaves _object as it was, so isNull still reflects any earlier object.
     */
    void assign(int integer) {
        _integer = integer;
        _token_offset = 0;
        _token_length = 0;
        _apply_not = false;
    }

    void assign(Parser.UnionArray unions) {
        _object = unions;
        _token_offset = 0;
        _token_length = 0;
        _apply_not = false;
    }

    /**
     * Copies everything except _integer; the object itself is shared.
     */
    void assign(ParseResult lval) {
        _object = lval._object;
        _token = lval._token;
        _token_offset = lval._token_offset;
        _token_length = lval._token_length;
        _apply_not = lval._apply_not;
    }

    void assign(short tok, short offset, short length) {
        _token = tok;
        _token_offset = offset;
        _token_length = length;
        _object = null;
        _apply_not = false;
    }

    /**
     * Sets only the object; the token position and NOT flag keep their earlier values.
     */
    void assign(JrArray the_array) {
        _object = the_array;
    }

    /**
     * Adds just the first element of the_array; a null array only makes sure this list exists.
     */
    void assignColMod(JrArray the_array) {
        if (_object == null)
            _object = new JrArray();
        if (the_array != null)
            ((JrArray) _object).append(the_array.elementAt(0));
    }

    void assignOperator(short tok_type, short token_offset) {
        _token = tok_type;
        _token_offset = token_offset;
        _apply_not = false;
        _object = null;
        _token_length = 0;
    }

    void assignOperator(ParseResult lval) {
        assignOperator(lval.getToken(), lval.getTokenOffset());
    }

    void assignOperator(short tok_type, ParseResult lval) {
        assignOperator(tok_type, lval.getTokenOffset());
    }

    void assignOperatorApplyNot(short tok_type, short token_offset) {
        _token = tok_type;
        _token_offset = token_offset;
        _apply_not = true;
        _token_length = 0;
        _object = null;
    }

    /**
     * Reads the token from lval through getOperator, which returns the same field as getToken.
     */
    void assignOperatorApplyNot(ParseResult lval) {
        assignOperatorApplyNot(lval.getOperator(), lval.getTokenOffset());
    }

    void assignOperatorApplyNot(short tok_type, ParseResult lval) {
        assignOperatorApplyNot(tok_type, lval.getTokenOffset());
    }

    /**
     * _token and _integer keep their values.
     */
    void clear() {
        _object = null;
        _token_offset = 0;
        _token_length = 0;
        _apply_not = false;
    }

    AlterPubClause getAlterPubClause() {
        return (AlterPubClause) _object;
    }

    AlterTableBase getAlterTable() {
        return (AlterTableBase) _object;
    }

    JrArray getArray() {
        return (JrArray) _object;
    }

    Dfo getDfo() {
        return (Dfo) _object;
    }

    JrArray getIndexColumns() {
        return (JrArray) _object;
    }

    JrArray getCreateElements() {
        return (JrArray) _object;
    }

    JrArray getColumnModifiers() {
        return (JrArray) _object;
    }

    JrDomain getDomain() {
        return (JrDomain) _object;
    }

    Expr getExpr() {
        return (Expr) _object;
    }

    int getInteger() {
        return _integer;
    }

    short getOperator() {
        return _token;
    }

    boolean getOperatorApplyNot() {
        return _apply_not;
    }

    Preparer getPreparer() {
        return (Preparer) _object;
    }

    short getToken() {
        return _token;
    }

    short getTokenLength() {
        return _token_length;
    }

    short getTokenOffset() {
        return _token_offset;
    }

    Parser.UnionArray getUnionArray() {
        return (Parser.UnionArray) _object;
    }

    /**
     * A token assignment with nonzero length counts as a value even though it sets _object to
     * null.
     */
    boolean isNull() {
        return _object == null && _token_length == 0;
    }

    /**
     * The last array element must be a TableConstraint, since it is cast without a check.
     */
    void setConstraintName(String name) {
        TableConstraint constraint =
                (TableConstraint) ((JrArray) _object).elementAt(((JrArray) _object).count() - 1);

        constraint.setName(name);
    }
}
