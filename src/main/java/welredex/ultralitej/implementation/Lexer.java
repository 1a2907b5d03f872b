package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class Lexer
    {
    Lexer( String str )             // CONSTRUCTOR
        {
        _orig_str = str;
        } // of constructor


    // Create a host variable and enter it in the list of host variables.


	// called internally; never called by the customer
    final /*package*/ HostVariable createHostVariable( short offset, String name )
        {
        // The newest host variable goes to the head of the list, so the list is in reverse order
        // of creation.
        _host_vars = new HostVariable( _host_vars, name, offset );
        _host_var_count++;
        return _host_vars;
        } // of createHostVariable


	// called internally; never called by the customer
    final /*package*/ Expr createHostVariableExpr( short offset )
        {
        HostVariable var;
        // An offset that has not been seen yet gets a new unnamed host variable. Repeated lookups
        // at the same offset share one variable.
        var = HostVariable.findHostVariable( _host_vars, offset );
        if( var == null )
            var = createHostVariable( offset, null );
        return var.getTargetExpression();
        } // of createHostVariableExpr


	// convert a single hex digit to its corresponding integer value
    private static int hexDigit( char c )
        {
        int base;                       // the char code of the first hex. digit
        if( c >= '0' && c <= '9' )
            base = '0';
        else if( c >= 'a' && c <= 'f')
            base = 'a' - 10;
        else if( c >= 'A' && c <= 'F')
            base = 'A' - 10;
        else
            base = 0;
        return ( c - base );
        } // of hexDigit

    private static boolean isHex( char c )
        {
        return( (c >= '0' && c <= '9')
                || (c >= 'a' && c <= 'f')
                || (c >= 'A' && c <= 'F') );
        } // of isHex


	// called internally; never called by the customer
    final /*package*/ short getLiteralLength()
        {
        return (short)_literal_length;
        } // of getLiteralLength


    // Return the next token from _orig_str and advance past it.  Afterwards
    // _offset and _length describe the token that was found.


	// called internally; never called by the customer
    private short getNextToken() throws ULjException
        {
        short ret_val = TK_UNKNOWN;   // The token type being returned.
        int   i, j;
        boolean is_number = false;    // A numeric literal that may have an exponent.

        int length = _orig_str.length();

        // Skip any leading white space and comments.

        while (true)
            {
            // End of input marks the first full pass as done. getToken relies on this flag so that
            // host variables are not created again when the statement is lexed a second time.
            if( _pos >= length )
                {
                ret_val = TK_EOS;
                _completed_first_lexing = true;
                _length = _pos - _offset;
                return ret_val;
                }
            char c = _orig_str.charAt( _pos );
            boolean is_comment;
            if( isSpace( c ) )
                {
                _pos++;
                continue;
                }
            else if( (c == '-' || c == '/') && (_pos < length-1)
                        && (c == _orig_str.charAt( _pos+1 )) )
                {
                is_comment = true;
                _pos += 2;
                }
            else
                break;

            while( is_comment )
                {
                if( _pos >= length )
                    {
                    ret_val = TK_EOS;
                    _completed_first_lexing = true;
                    _length = _pos - _offset;
                    return ret_val;
                    }
                if( _orig_str.charAt( _pos++ ) == '\n' )
                    is_comment = false;
                } // of while -- scanning a comment
            }  // of while skipping white space

        // If the first character of a token is a letter (upper or lower
        // case), parse to find either an identifier or one of the keywords.

        _offset = _pos;
        char first_char = _orig_str.charAt( _pos );
        if( (first_char >= 'A' && first_char <= 'Z')
                || (first_char >= 'a' && first_char <= 'z') )
            {
            boolean may_be_keyword = true;  // Assume that there's a keyword.
            char    chr;                    // Next character in the input.
            String  word;                   // A word which might be a keyword.

            while( ++_pos < length )
                {
                chr = _orig_str.charAt( _pos );
                if( (chr >= 'a' && chr <= 'z')
                        || (chr >= 'A' && chr <= 'Z') )
                    {
                    }
                else if( (chr >= '0' && chr <= '9')
                            || chr == '_')
                    {
                    // A word holding a digit or underscore is never looked up in the keyword
                    // table.
                    may_be_keyword = false; // The token cannot be a keyword.
                    }
                else
                    {
                    break;
                    }
                }

            i = 0;
            ret_val = TK_IDENTIFIER;

            if( may_be_keyword )
                {
    			// The keyword table must stay sorted in the order compareNames uses, or this
    			// search misses entries. Each step adds a roughly halved stride while the entry at
    			// i plus the stride is not above the word, so i ends at the last entry not greater
    			// than the word. With 150 keywords the strides are 75, 37, 19, 9, 5, 2, 1, 1,
    			// which add up to 149, the last index.
    			word = _orig_str.substring( _offset, _pos );
                // binary search of the sorted keyword table
          		if( JrDatabase.compareNames( word, Parser.keyword[i+KEY_IDX_0] ) >= 0 ) i += KEY_IDX_0;
          		if( JrDatabase.compareNames( word, Parser.keyword[i+KEY_IDX_1] ) >= 0 ) i += KEY_IDX_1;
          		if( JrDatabase.compareNames( word, Parser.keyword[i+KEY_IDX_2] ) >= 0 ) i += KEY_IDX_2;
          		if( JrDatabase.compareNames( word, Parser.keyword[i+KEY_IDX_3] ) >= 0 ) i += KEY_IDX_3;
          		if( JrDatabase.compareNames( word, Parser.keyword[i+KEY_IDX_4] ) >= 0 ) i += KEY_IDX_4;
          		if( JrDatabase.compareNames( word, Parser.keyword[i+KEY_IDX_5] ) >= 0 ) i += KEY_IDX_5;
          		if( JrDatabase.compareNames( word, Parser.keyword[i+KEY_IDX_6] ) >= 0 ) i += KEY_IDX_6;
          		if( JrDatabase.compareNames( word, Parser.keyword[i+KEY_IDX_7] ) >= 0 ) i += KEY_IDX_7;

    			// Only an exact match is a keyword. Otherwise the word stays TK_IDENTIFIER.
    			if( JrDatabase.compareNames( word, Parser.keyword[i] ) == 0 )
    				{
					// Keyword i of Parser.keyword maps to token TK_KEY_0 + i, so inserting a
					// keyword renumbers every keyword token after it, including the codes composed
					// in getToken.
					ret_val = (short)(TK_KEY_0 + i);
    				}
				} // if -- only letters
            } // if( first_char in ["a-zA-Z] )

        // If the first character is a single quote, get a string
        // literal (a character constant).

        else if( first_char == '\'' )
            {
            // num_qts counts the characters of the token that are not in the value. That is both
            // delimiters, one for each doubled quote, and three for each \xHH escape, since four
            // characters become one. For 'it''s' the token is 7 characters and num_qts is 3, so
            // the literal length is 4 ("it's").
            int num_qts = 2;        // Characters not in the value, starting with both delimiters.

            make_string:
            while( length > ++_pos )
                {
                char next_chr = _orig_str.charAt( _pos );
                if( _pos > length )
                    next_chr = ' ';
                if( next_chr == '\'' )
                    {
                    // A doubled quote stands for one quote inside the literal and does not end it.
                    if( _pos != length-1 && _orig_str.charAt( _pos+1 ) == '\'' )
                        {
                        num_qts++;
                        _pos++;     // There are two single quotes in a row.
                        }
                    else
                        {
                        _pos++;
                        ret_val = TK_CHAR_CONST;
                        break make_string;
                        }
                    }
                else if ( next_chr == '\\')
                    {
                    // Only a backslash followed by x or X and two hex digits counts as an escape.
                    // Any other backslash is kept as an ordinary character.
                    if ( (_pos + 3 < length)
                         && ((_orig_str.charAt( _pos + 1 ) == 'x') || (_orig_str.charAt( _pos + 1 ) == 'X'))
                         && isHex( _orig_str.charAt( _pos + 2)) && isHex( _orig_str.charAt( _pos + 3)) )
                        {
                        _pos += 3;
                        num_qts += 3;
                        }
                    }
                } // of while -- scanning a character constant

            // This is the number of characters the value will hold after doubled quotes and
            // escapes collapse. getString and setCharValue use it as their count.
            _literal_length = _pos - _offset - num_qts;
            // After this, _offset points at the first character of the value, and _length still
            // includes the closing quote.
            _offset++;      // Skip the single quote at the beginning.
            }

        // Get a double-quoted identifier.

        else if( first_char == '"' )
            {
            // The quotes are excluded from the identifier. _length below covers only the text
            // between them.
            _offset++;      // Skip the opening double quote.
            make_string:
            while( length > ++_pos )
                {
                char next_chr = _orig_str.charAt( _pos );
                if( next_chr == '"' )
                    {
                    ret_val = TK_IDENTIFIER;
                    break make_string;
                    }
                } // of while -- scanning a quoted identifier

            // _pos moves past the closing quote. For an unterminated identifier it is clamped back
            // to the end of the string.
            _length = _pos++ - _offset;
            if( _pos > length )
                _pos = length;

            return TK_IDENTIFIER;
            } // of if -- scanning a quoted identifier

        // Check for a numeric literal (integer, real, or hexadecimal).
        else if( isDigit( first_char ) )
            {
            //  Check for a hexadecimal
            if( _pos + 1 < length && _orig_str.charAt( _pos ) == '0'
                    && (_orig_str.charAt( _pos + 1 ) == 'x' || _orig_str.charAt( _pos + 1 ) == 'X') )
                {
                // A 0x prefix with no hex digits after it is a syntax error. Up to 8 digits (32
                // bits) is an int constant, and more is a long hex constant.
                _pos++;    // skip the '0'
                char next_chr = _orig_str.charAt( _pos++ );    // skip the 'x' or the 'X'
                int start = _pos;
                int num = 0;
                while( length > _pos )
                    {
                    int digit;
                    next_chr = _orig_str.charAt( _pos );
                    if( next_chr >= '0' && next_chr <= '9' ) digit = '0';
                    else if( next_chr >= 'a' && next_chr <= 'f') digit = 'a' - 10;
                    else if( next_chr >= 'A' && next_chr <= 'F') digit = 'A' - 10;
                    else break;
                    num = (num << 4) | (next_chr - digit);
                    next_chr = _orig_str.charAt( _pos++ );
                    }
                // start equals _pos only when no hex digit followed the prefix.
                if(start == _pos)
                    syntaxError();
                else if( _pos - start <= 8 )
                    ret_val = TK_INTEGER_CONST;
                else
                    ret_val = TK_LONG_HEX_CONST;

                } // of if -- first char begins a hexadecimal literal
            else
                {
                boolean found_decimal_point = false;
                ret_val = TK_INTEGER_CONST;
                char next_chr;

                while( length > _pos )
                    {
                    next_chr = _orig_str.charAt( _pos );
                    if( isDigit( next_chr ) )
                        _pos++;
                  	else if( next_chr == '.' && !found_decimal_point )
                        {
                        ret_val = TK_DECIMAL_CONST;
                        found_decimal_point = true;
                        _pos++;
                        }
                  	else
                        break;
                	} // of while looking for '[0-9]*\.[0-9]*'

                //  Check to see if the value fits in a long.
                if( ret_val == TK_INTEGER_CONST )
                    {
                    long lng_val = 0;
                    // shrt_val holds the value above the low 56 bits. A long can hold at most 127
                    // there (2^63 - 1 >> 56), so a larger value sends the literal to
                    // TK_DECIMAL_CONST.
                    short shrt_val = 0;     // the digits above the low 56 bits
                    int  len = _pos - _offset;

                    j = _offset;
                    while( len != 0 )
                        {
                        lng_val = (lng_val * 10L) + _orig_str.charAt( j++ )  - '0';
                        shrt_val = (short)((shrt_val * 10) + (int)(lng_val >>> 56));
                        // The masked low 56 bits keep lng_val small enough that multiplying by 10
                        // cannot overflow.
                        lng_val &= 0x00FFFFFFFFFFFFFFL;
                        len--;
                        if( shrt_val > 127 )
                            {
                            ret_val = TK_DECIMAL_CONST;
                            break;
                            }
                        } // of while( len != 0)
                    } // of if-integer
                // Only numbers built from leading digits, or starting with a period, may take an
                // exponent suffix below.
                is_number = true;
                }
            }
        else if( (_pos + 1 < length)
        		    && (((first_char == '-') && (_orig_str.charAt( _pos + 1 ) == '-'))
                        || ((first_char == '/') && (_orig_str.charAt( _pos + 1 ) == '/'))))
            {
            // get to the end of the line or to the end of the string
            _pos += 2;
            while( _orig_str.charAt( _pos ) != '\n' && length > _pos)
                {
                _pos++;
                }
            }

        // A numeric literal starting with a period
        else if( (_pos + 1 < length) && (first_char == '.') && isDigit( _orig_str.charAt( _pos + 1 )))
            {
            _pos++;
            while( _pos < length && isDigit( _orig_str.charAt( _pos ) ) )
                {
                _pos++;
                }
            ret_val = TK_DECIMAL_CONST;
            is_number = true;
            }
        // Find the token type for all remaining tokens.
        else
            {
            char second_char;

            // At the last character, second_char is 0 so that no two-character operator matches
            // past the end.
            if( _pos >= length-1 )
                second_char = 0;
            else
                second_char = _orig_str.charAt( _pos+1 );

            int adv = 1;          // Number of characters used by this token
            // An unrecognised character becomes TK_UNKNOWN and consumes one character. It is left
            // to the parser to reject.
            ret_val = TK_UNKNOWN;        // Until determined otherwise

            switch( first_char )
                {
                case '%':     ret_val = TK_MOD;             break;
                case '&':     ret_val = TK_AND;             break;
                case '(':     ret_val = TK_LPAR;            break;
                case ')':     ret_val = TK_RPAR;            break;
                case '*':     ret_val = TK_MUL;             break;
                case '+':     ret_val = TK_PLUS;            break;
                case ',':     ret_val = TK_COMMA;           break;
                case '-':     ret_val = TK_MINUS;           break;
                case '.':     ret_val = TK_DOT;             break;
                case '/':     ret_val = TK_DIV;             break;
                case ':':     ret_val = TK_COLON;           break;
                case '=':     ret_val = TK_EQ;              break;
                case '?':     ret_val = TK_QUESTION;        break;
                case '^':     ret_val = TK_CONCAT;          break;
                case '~':     ret_val = TK_NOT;             break;

                case '!':
                    switch (second_char) {
                    case '=':
                        ret_val = TK_NE2;  adv = 2;
                        break;
                    case '<':
                        ret_val = TK_NLT;  adv = 2;
                        break;
                    case '>':
                        ret_val = TK_NGT;  adv = 2;
                        break;
                    }
                    break;
                case '<':
                    ret_val = TK_LT;
                    switch (second_char) {
                    case '=':
                        ret_val = TK_LE;  adv = 2;
                        break;
                    case '>':
                        ret_val = TK_NE;  adv = 2;
                        break;
                    }
                    break;

                case '>':
                    ret_val = TK_GT;
                    switch (second_char) {
                    case '=':
                        ret_val = TK_GE;  adv = 2;
                        break;
                    default:
                        adv = 1;
                    }
                    break;

                case '|':
                    ret_val = TK_OR;
                    switch (second_char) {
                    case '|':
                        ret_val = TK_STRCAT;  adv = 2;
                        break;
                    default:
                      adv = 1;
                    }
                    break;
                }
            _pos += adv;

            } // of if( isLetter ) else if( isDigit ) else

        // An exponent turns any numeric literal into a double constant. An e or E must be followed
        // by at least one digit, after an optional sign, or a syntax error is raised.
        if( is_number
                && (_pos < length)
                && ((_orig_str.charAt(_pos) == 'e')
                    || (_orig_str.charAt(_pos) == 'E')))
            {
            _pos++; // consume the 'e' or 'E'
            // consume the + or -
            if( (_pos < length)
                    && ((_orig_str.charAt(_pos) == '-')
                    || (_orig_str.charAt(_pos) == '+')))
                _pos++;
            if( (_pos >= length) || !isDigit( _orig_str.charAt( _pos) ) )
                syntaxError();
            while( length > _pos && isDigit( _orig_str.charAt( _pos )) )
                _pos++;
            ret_val = TK_DOUBLE_CONST;
            }

        _length = _pos - _offset;
        return ret_val;
        } // of getNextToken


	// called internally; never called by the customer
    final /*package*/ short getToken() throws ULjException
        {
        short ret_val;
        int  temp,temp2;
        int old_offset;
        int old_pos;

        // The position after the first token is saved. If the following words do not form a
        // composed keyword, the lookahead is undone by restoring it.
        ret_val = getNextToken();
        old_pos = _pos;
        old_offset = _offset;

        // Compose two or three word keywords.  A composed keyword stays
        // positioned after its last word; otherwise the position is restored.

        switch( ret_val )
            {
            // The numeric cases are keyword token codes, following the TK_KEY_0 + index rule. A
            // multi-word keyword returns its composed code and leaves the position after its last
            // word.
            case 22:
                if( getNextToken() == 99 && getNextToken() == 25 )
                    return 23;
                break;


            case 32:
                temp = getNextToken();
                if( temp == 37 )
                    return 33;
                else if( temp == 128 )
                    return 34;
                else if( temp == 129 )
                    return 35;
                break;


            case 60:
                if( getNextToken() == 85 )
                    return 61;
                break;


            case 75:
                temp = getNextToken();
                if( temp == 55 )
                    return 80;
                else if( temp == 91 )
                    {
                    temp2 = getNextToken();
                    if( temp2 == 55 )
                        return 76;
                    else if( temp2 == 96 )
                        return 77;
                    else if( temp2 == 133 )
                        return 78;
                    else if( temp2 == 138 )
                        return 79;
                    }
                else if( temp == 96 )
                    return 81;
                else if( temp == 133 )
                    return 82;
                else if( temp == 138 )
                    return 83;
                break;


            case 91:
                temp = getNextToken();
                if( temp == 12 )
                    return 92;
                else if( temp == 68 )
                    return 93;
                else if( temp == 87 )
                    return 94;
                else if( temp == 96 )
                    return 95;
                break;


            case 106:
                if( getNextToken() == 85 )
                    return 107;
                break;


            // A colon followed by an identifier is a named host variable. It is returned as
            // TK_QUESTION, like a positional "?", and the position stays after the name.
            case TK_COLON:  // Check for a named host variable ":name".

                if (isHostVariable(getNextToken())) {
                    old_pos = _pos;
                    old_offset = _offset;
                    ret_val = TK_QUESTION;
                    // A host variable is recorded only during the first pass. It is keyed by the
                    // offset of its name, so that createHostVariableExpr can find it again by that
                    // offset.
                    if (_completed_first_lexing == false) {
                        createHostVariable((short)old_offset, _orig_str.substring( _offset, _pos ));
                    }

                    temp = getNextToken();

                    // A directly following ":name" is consumed as well.
                    if ((temp == TK_COLON) && isHostVariable(getNextToken())) {
                        old_pos = _pos;
                    }
                }
            	break;

            // Tokens that never start a composed keyword return without touching the position.
            default:
                return ret_val;
            }

        _offset = old_offset;
        _pos = old_pos;

        return ret_val;
        } // of getToken


  private static boolean isHostVariable( short token_type ) {
    return (token_type == TK_IDENTIFIER);
  }

    // Return TRUE iff c is a white space character.  A white space character
    // is a blank (space), linefeed, tab, carriage return, or form feed.


    final /*package*/ static boolean isSpace( char c )
        {
        return( (c == ' ' )
                    || (c == '\n')
                        || (c == '\t')
                            || (c == '\r')
                                || (c == '\f') );
        } // of isSpace


	// called internally; never called by the customer
    private static boolean isLetter( char c )
        {
        return( (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z') );
        } // of isLetter


	// called internally; never called by the customer
    private static boolean isDigit( char c )
        {
        return( (c >= '0' && c <= '9') );
        } // of isDigit


	// get the integer value of an INTEGER Expression (so far only a LITERAL)
    final /*package*/ int collectInt( ParseResult integerLiteral ) throws ULjException
        {
        long lng = collectLong( integerLiteral );
        // Values outside the int range raise an overflow exception instead of being truncated by
        // the cast.
        if( (lng < Integer.MIN_VALUE) || (lng > Integer.MAX_VALUE) )
            JrException.throwOverflowException( Long.toString(lng) );
        return( (int) lng );
        } // of collectInt


	// get the long value of an INTEGER Expression (so far only a LITERAL)
    final /*package*/ long collectLong( ParseResult integerLiteral )
        {
        long value = 0;

        int start_pos = integerLiteral.getTokenOffset();
        int end_pos = start_pos + integerLiteral.getTokenLength();

        // The token is read again from the SQL text. A 0x or 0X prefix means hex, and anything
        // else is taken as decimal digits.
        if( ((_orig_str.charAt( start_pos ) == '0') && (start_pos + 1 < end_pos))
                && (_orig_str.charAt( start_pos + 1 ) == 'x' || _orig_str.charAt( start_pos + 1 ) == 'X') )
            {
            start_pos += 2; //skip the 0x or the 0X
            while( start_pos < end_pos )
                {
                value = (value << 4) + hexDigit(_orig_str.charAt( start_pos ));
                start_pos++;
                }
            }
        else
            {
            while( start_pos < end_pos )
                {
		        value = value * 10 + (_orig_str.charAt( start_pos ) - '0');
		        start_pos++;
                } // of while -- constructing the value in base 10
            }
        return value;
        } // of collectLong


    final /*package*/ short getLength()
        {
        return (short)_length;
        } // of getLength


    final /*package*/ short getOffset()
        {
        return (short)_offset;
        } // of getOffset


    final /*package*/ String getSql()
        {
        return _orig_str;
        } // of getSql


    /**
     * length is the count of value characters, not of source characters. A doubled quote yields
     * one quote, and \xHH yields the character with that code. For example, \x41 yields 'A'.
     */
    final /*package*/ String getString( short from, short length )
            // copy the singly-quoted character string at _from_ length _length_
            // from the SQL into a String
        {
        int len = _orig_str.length();
        char chr;

        StringBuffer storage = new StringBuffer( length );
        int start_pos = from;
        for( int i = 0; i < length; i++ )
            {
            chr = _orig_str.charAt( start_pos );
            if ((chr == '\'') && (start_pos + 1 < len))
                {
                start_pos++;
                if( _orig_str.charAt( start_pos ) == '\'' )
                    {
                    start_pos++;
                    }
                }
            else if ((chr == '\\') && (start_pos + 3 < len))
                {
                start_pos++;
                if (((_orig_str.charAt( start_pos ) == 'x') || (_orig_str.charAt( start_pos ) == 'X'))
                        && isHex(_orig_str.charAt( start_pos + 1 )) && isHex(_orig_str.charAt( start_pos + 2)) )
                    {
                    chr = (char) ((hexDigit(_orig_str.charAt( start_pos + 1 )) << 4) 
                                      + hexDigit(_orig_str.charAt( start_pos + 2 )));
                    start_pos += 3;
                    }
                }
            else
                {
                start_pos++;
                }
            storage.append( chr );
            }

        return storage.toString();
        } // of getString


	// called internally; never called by the customer
    final /*package*/ String getString( ParseResult literal )
        {
        return getString( literal.getTokenOffset(), literal.getTokenLength() );
        } // of getString


	// called internally; never called by the customer
    final /*package*/ void setCharValue( CharValue value, short from, short length ) throws ULjException
        {
        // The value is sized to the literal length and filled with the same decoding rules as
        // getString.
        value.allocate( length );
        char[] data = value.getData();

        char chr;

        int len = _orig_str.length();

        StringBuffer storage = new StringBuffer( length );
        int start_pos = from;
        for( int i = 0; i < length; i++ )
            {
            chr = _orig_str.charAt( start_pos );
            if ((chr == '\'') && (start_pos + 1 < len))
                {
                start_pos++;
                if( _orig_str.charAt( start_pos ) == '\'' )
                    {
                    start_pos++;
                    }
                }
            else if ((chr == '\\') && (start_pos + 3 < len))
                {
                start_pos++;
                if (((_orig_str.charAt( start_pos ) == 'x') || (_orig_str.charAt( start_pos ) == 'X'))
                        && isHex(_orig_str.charAt( start_pos + 1 )) && isHex(_orig_str.charAt( start_pos + 2)) )
                    {
                    chr = (char) ((hexDigit(_orig_str.charAt( start_pos + 1 )) << 4) 
                                      + hexDigit(_orig_str.charAt( start_pos + 2 )));
                    start_pos += 3;
                    }
                }
            else
                {
                start_pos++;
                }
            data[i] = chr;
            }
        } // of setCharValue


	// called internally; never called by the customer
    void setHostVarInfo( PrepStmtBase ps )
        {
        // The host variable list is handed to the statement and then reset, so that the next
        // statement starts with an empty list and a count of zero.
        ps.setHostVarInfo( _host_vars, _host_var_count );
        _host_vars = null;
        _host_var_count = 0;
        } // of setHostVarInfo


	// called internally; never called by the customer
    final /*package*/ void syntaxError() throws ULjException
        {
        // The message shows the text from the token start up to the current position.
        JrException.throwException( -131, _orig_str.substring( _offset, _pos ), _offset );
        } // of syntaxError


    final /*package*/ void sqlError( int code, int start_pos ) throws ULjException
        {
        // The lexer is moved back to start_pos and one token is read again, so that the error
        // message quotes the offending token's text.
        _pos = start_pos;
        getToken();
        sqlError( code, _orig_str.substring( _offset, _pos ) );
        } // of sqlError


    final /*package*/ void sqlError( int code, String msg ) throws ULjException
        {
        JrException.throwException( code, msg );
        } // of sqlError


    private static final int NUM_KEYWORDS = (Parser.keyword.length );
    /**
     * KEY_IDX_k is the keyword count divided by 2^(k+1), rounded up. The eight strides cover
     * tables of up to 256 keywords.
     */
    private static final int KEY_IDX_0 = (((NUM_KEYWORDS + 0) / 2));
    private static final int KEY_IDX_1 = (((NUM_KEYWORDS + 1) / 4));
    private static final int KEY_IDX_2 = (((NUM_KEYWORDS + 3) / 8));
    private static final int KEY_IDX_3 = (((NUM_KEYWORDS + 7) / 16));
    private static final int KEY_IDX_4 = (((NUM_KEYWORDS + 15) / 32));
    private static final int KEY_IDX_5 = (((NUM_KEYWORDS + 31) / 64));
    private static final int KEY_IDX_6 = (((NUM_KEYWORDS + 63) / 128));
    private static final int KEY_IDX_7 = (((NUM_KEYWORDS + 127) / 256));

    private static final short TK_EOS                         =   0;
    private static final short TK_UNKNOWN                     = 180;
    private static final short TK_IDENTIFIER                  = 175;

    // keyword i of Parser.keyword is token TK_KEY_0 + i
    private static final short TK_KEY_0                       =   3;

    private static final short TK_CHAR_CONST                  = 176;
    private static final short TK_INTEGER_CONST               = 174;
    private static final short TK_LONG_HEX_CONST              = 177;
    private static final short TK_DOUBLE_CONST                = 178;
    private static final short TK_DECIMAL_CONST               = 179;

    private static final short TK_LPAR                        = 154;
    private static final short TK_RPAR                        = 155;
    private static final short TK_MUL                         = 156;
    private static final short TK_PLUS                        = 157;
    private static final short TK_COMMA                       = 158;
    private static final short TK_MINUS                       = 159;
    private static final short TK_DOT                         = 160;
    private static final short TK_DIV                         = 161;
    private static final short TK_COLON                       = 162;
    private static final short TK_LT                          = 163;
    private static final short TK_LE                          = 164;
    private static final short TK_NE                          = 165;
    private static final short TK_EQ                          = 166;
    private static final short TK_GT                          = 167;
    private static final short TK_GE                          = 168;
    private static final short TK_QUESTION                    = 169;
    private static final short TK_CONCAT                      = 170;
    private static final short TK_OR                          = 171;
    private static final short TK_STRCAT                      = 172;  // "||"
    private static final short TK_NOT                         = 173;

    private static final short TK_NLT                         = 149;
    private static final short TK_NE2                         = 150; // !=
    private static final short TK_NGT                         = 151;
    private static final short TK_MOD                         = 152;
    private static final short TK_AND                         = 153;


    private String _orig_str;

    private int _pos,                       // Start position in _orig_str for
                                            // the next token to return.
                _offset,                    // The starting location of
                                            // the last token in _orig_str.
                _length,                    // The length of the last token
                _literal_length;

    /**
     * This is set once end of input has been reached. After that, ":name" no longer creates host
     * variables.
     */
    private boolean _completed_first_lexing;

    private HostVariable _host_vars;

    private short _host_var_count;


    } // class Lexer
