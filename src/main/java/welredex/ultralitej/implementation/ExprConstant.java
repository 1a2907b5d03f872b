package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * A literal or host-variable value in an expression tree. Its value is fixed when it is built, so
 * evaluate has nothing to do.
 */
final class ExprConstant extends Expr {

  /**
   * This is the value for this constant.
   */
  private JrValue _value;
  /**
   * Set for a count(*) result and for a constant that is a reference to a host
   * variable; such constants are referenced through an ExprTempRef instead of
   * being cloned.
   */
  private boolean _cannot_clone;

  ExprConstant(final short error_offset, final JrValue value) {
    super(error_offset);

    setDomain((JrDomain) value.getDomain());
    _value = value;
    // The null flag is taken from the value only here, because evaluate never updates it.
    _is_null = value.isNull();
  }

  /**
   * Create a new typeless null expression.
   * 
   * @param error_offset sql string offset to be used in error messages.
   */
  ExprConstant(final short error_offset) {
    super(error_offset);

    // A typeless NULL has no value until generate or setNullConstantDomain gives it one.
    setDomain(JrDomain.NULL);
    _is_null = true;
  }

  /**
   * Return a duplicate expression.
   */
  @Override
  Expr cloneSelf(final JrConnection connection) throws ULjException {
    Expr clone_expr;

    // Flagged constants are shared through an ExprTempRef, so every reference sees the same value
    // object.
    if (_cannot_clone) {
      clone_expr = new ExprTempRef(this);
    } else {
      // Only a typeless NULL has no value. The clone copies the domain so that any type already
      // settled is kept.
      if (_value == null) {
        clone_expr = new ExprConstant(_error_offset);
        clone_expr._domain = _domain;
      } else {
        // The value is duplicated so that the clone and this constant never share one value
        // object.
        JrValue value = (JrValue) _value.duplicate();
        clone_expr = new ExprConstant((short) 0, value);
        clone_expr.cloneAssign(this);
      }
    }
    return clone_expr;
  }

  /**
   * Create a new ExprConstant which represents an integer value with the token
   * currently being scanned.
   */
  static final ExprConstant createConstantInt(final JrConnection connection, final Lexer lexer,
      final ParseResult tok) throws ULjException {
    long value = lexer.collectLong(tok);
    JrDomain domain;
    // Literals inside the int range get domain 2, and wider ones, such as 3000000000, get domain
    // 20.
    if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
      domain = Factory.createDomain(20);
    } else {
      domain = Factory.createDomain(2);
    }

    JrValue new_value = Factory.createValue(domain, connection.getDatabase());
    new_value.set(value);

    return (new ExprConstant(tok.getTokenOffset(), new_value));
  }

  /**
   * Create a new ExprConstant which represents a double value with the token
   * currently being scanned.
   */
  static final ExprConstant createConstantDouble(final JrConnection connection, final Lexer lexer,
      final ParseResult tok) throws ULjException {
    final short offset = tok.getTokenOffset();
    final short length = tok.getTokenLength();
    DoubleValue new_value = (DoubleValue) Factory.createValue(
        Factory.createDomain(5), connection.getDatabase());
    new_value.set(Double.valueOf(lexer.getString(offset, length)).doubleValue());
    return (new ExprConstant(tok.getTokenOffset(), new_value));
  }

  /**
   * Scan a constant numeric and store its value in an ExprConstant.
   */
  static final ExprConstant createConstantNumeric(final JrConnection connection,
      final Lexer lexer, final ParseResult tok) throws ULjException {
    final short offset = tok.getTokenOffset();
    final short length = tok.getTokenLength();
    // Determine precision and scale from the string value.
    short precision = length;
    short scale = 0;

    // This is the whole SQL text, so characters are indexed from the token offset.
    String tok_val = lexer.getSql();

    // Scans backwards from the token's last character.
    for (int i = length; ; --i) {
      // Reaching the start means every character was counted as scale, so scale is reset.
      if (i == 0) {
        // No decimal point: the value has no scale.
        scale = 0;
        break;
      }
      if (tok_val.charAt(offset + i - 1) == '.') {
        --precision;
        break;
      }
      ++scale;
    }
    JrDomain domain = Factory.createDomain(3, precision, scale);
    NumericValue new_value = (NumericValue) Factory.createValue(domain, connection.getDatabase());
    new_value.set(tok_val.substring(offset, offset + length));

    return (new ExprConstant(tok.getTokenOffset(), new_value));
  }

  /**
   * Create a new ExprConstant which represents a string value with the token
   * currently being scanned.
   */
  static final ExprConstant createConstantString(final JrConnection connection, final Lexer lexer,
      final ParseResult pr) throws ULjException {
    final short offset = pr.getTokenOffset();
    final short length = pr.getTokenLength();
    // The character domain is sized to the token length.
    JrDomain domain = JrDomain.makeDomain(9, length);
    CharValue new_value = (CharValue) Factory.createValue(domain, connection.getDatabase());
    lexer.setCharValue(new_value, offset, length);
    return (new ExprConstant(offset, new_value));
  }

  /**
   * Generate a binary value (e.g. X'1234')
   */
  static final ExprConstant createHexString(final JrConnection connection, final Lexer lexer,
      final ParseResult pr) throws ULjException {
    final short offset = pr.getTokenOffset();
    final short length = pr.getTokenLength();

    final short end = (short) (offset + length);
    short blob_length = (short) (length - 2); // Remove leading characters
    blob_length = (short) ((blob_length + 1) / 2); //Two hex digits == one byte.

    JrDomain domain = Factory.createDomain(11, blob_length);
    BinaryValue new_value = (BinaryValue) Factory.createValue(domain, connection.getDatabase());
    short hex_digit_cnt;
    short current = (short) (offset + 2); // Skip the leading characters.
    String sql = lexer.getSql();
    // After the two leading characters are dropped, 5 remaining characters give (5+1)/2 = 3 bytes.
    byte[] buffer = new byte[blob_length];
    for (hex_digit_cnt = 0; hex_digit_cnt < blob_length; ++hex_digit_cnt) {

      // The first digit of each pair goes in the high four bits, so "A7" gives 0xA7.
      final byte val = getHexDigit(sql.charAt(current++));
      buffer[hex_digit_cnt] = (byte) (val << 4);

      // An odd number of digits leaves the low half of the last byte empty.
      if (current < end) {
        buffer[hex_digit_cnt] |= getHexDigit(sql.charAt(current++));
      }
    }

    new_value.set(buffer);

    return (new ExprConstant(offset, new_value));
  }

  /**
   * Use the same expression again and again for efficiency.
   */
  @Override
  Expr createReference() throws ULjException {
    // Flagged constants must stay shared. All others get an independent copy, and cloneSelf does
    // not use the connection.
    if (_cannot_clone) {
      return new ExprTempRef(this);
    }
    return cloneSelf(null);
  }

  final Expr analyze(final Preparer preparer) throws ULjException {
    return this;
  }

  /**
   * The value is fixed at construction, so there is nothing to compute per row.
   */
  @Override
  void evaluate(PrepStmtBase statement) {
  }

  /**
   * Return the value of a character as a hex digit.
   * 
   * @param c ascii character to convert.
   *          precondition:
   *          ('0'..'9') or ('a'..'f') or ('A'..'F')
   * @return the character's value as a hex digit
   */
  static byte getHexDigit(final char c) {

    // Subtracting the offset gives the digit value: '7' - 0x30 = 7, 'b' - 0x57 = 11, 'B' - 0x37 =
    // 11. Any other character takes the upper-case offset, so the precondition must hold.
    int others = 0x37;
    if (c >= '0' && c <= '9') {

      others = 0x30;
    } else if (c >= 'a' && c <= 'f') {

      others = 0x57;
    }
    return (byte) (c - others);
  }

  /**
   * Generate the actual value for the expression.
   */
  final void generate(final Preparer preparer) throws ULjException {
    // Only a typeless NULL reaches here without a value, and one still untyped gets domain 19
    // first. A NULL already typed by setNullConstantDomain has a value and is left alone.
    if (_value == null) {
      if (_domain == JrDomain.NULL) {
        _domain = JrDomain.makeDomain(19);
      }
      _value = generateValue();
    }
  }

  final JrValue getValue() {
    return _value;
  }

  final JrValue getValue(final PrepStmtBase statement) {
    return _value;
  }

  /**
   * A flag that a constant cannot be de-referenced. Certain aggregates can be
   * cloned so that they point to different DfoSubQueries.
   */
  final void markAsCountStarResult() {
    // The flag makes cloneSelf and createReference share this constant through an ExprTempRef
    // instead of copying it.
    _cannot_clone = true;
  }

  /**
   * A flag is used to ensure that the host variable is not de-referenced. This
   * does mean that an extra expression object is allocated wherever a host
   * variable is referenced.
   */
  final void markAsHostVariable() {
    _cannot_clone = true;
  }

  boolean matches(final Expr expr) {
    Expr right = expr.matchable();
    // Constants match only with the identical domain object and an equal value; a NULL, which has
    // no value, matches only another NULL.
    return (right instanceof ExprConstant && _domain == right._domain
        && (_value == null || ((ExprConstant) right)._value == null
            ? _value == ((ExprConstant) right)._value
            : _value.compareValueSameType(((ExprConstant) right)._value) == 0));
  }

  /**
   * This completes the type determination for NULL at the root of an
   * expression. Since NULL can take any type it cannot get its type while the
   * expression tree is being analyzed. At this point in the semantic analysis
   * phase its type can be finalized.
   * 
   * @param domain typeless NULL as root of the expression is changed to this type.
   */
  final void setNullConstantDomain(Preparer preparer, final JrDomain domain)
      throws ULjException {
    // Only a NULL that is still typeless is changed. It gets a value of the new domain, set to
    // null.
    if (_domain == JrDomain.NULL) {
      _domain = domain;
      _value = Factory.createValue(_domain, preparer.getDatabase());
      _value.setNull();
    }
  }
}
