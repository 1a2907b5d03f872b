package welredex.ultralitej.support;

public class UtParser {
    private String _source;
    private int _len;
    private int _nextPos; // invariant: the next position to look for the next token.
    
    public static final int STRING_PARSE_SUCCESS = 0;
    public static final int STRING_PARSE_UNMATCHED_QUOTE = 1;
    public static final int STRING_PARSE_AT_EOS = 2;
    public static final int STRING_PARSE_NAME_ONLY = 3;

    // invariants in this state:
    // token contains the last token found
    // nextPos contains the position to start looking for the next token.

    private String _token;
     
    /**
     * True once the cursor reaches or passes the end; parseNextToken may leave _nextPos at _len +
     * 1 after a trailing terminator.
     */
    private boolean
    atEOS(){
	return _nextPos>=_len;
    }
    
    static private boolean
    isChar(int ch,String chars){
	return chars.indexOf(ch) != -1;
    }
    
    private static int
    findChar(int ch,String chars){
    	return chars.indexOf(ch);
    }
    
    private void
    skipToChar(int ch){
	while(!atEOS()&&_source.charAt(_nextPos)!=ch){
	    _nextPos++;
	}
    }
    private void
    skipChars(String chars){
	while(!atEOS()&&isChar(_source.charAt(_nextPos),chars)){
	    _nextPos++;
	}
    }
    
    private String skip_preceding;
    private String skip_following;
    private String terminators;
    private String open_quotes;
    /**
     * Opening quote i is closed only by close_quotes.charAt(i), so both strings must have the same
     * length.
     */
    private String close_quotes; // matched by position with open_quotes

    public
    UtParser(String source,
	  String skip_preceding,
	  String skip_following,
	  String terminators,
	  String open_quotes,
	  String close_quotes){
	_source = source;
	// A null source behaves as empty: _len is 0 and the first call returns STRING_PARSE_AT_EOS
	// with a null token.
	_len = _source!=null?_source.length():0;
	_nextPos = 0;
	this.skip_preceding = skip_preceding;
	this.skip_following = skip_following;
	this.terminators = terminators;
	this.open_quotes = open_quotes;
	this.close_quotes = close_quotes;
    }

    public String
    getToken() { return _token; }
    /**
    * get next token.
    * @return STRING_PARSE_SUCCESS, or STRING_PARSE_AT_EOS when the end of the source is reached.
    **/
    public int 
    parseNextToken() {
	boolean onlyMeansQuote = false;
	boolean gotToken = false;
	int quoting_character = 0;

	if(atEOS()){
	    // no tokens left.
	    if(_nextPos>0){
		// we have input and haven't checked for trailing seperators yet.
		if(_nextPos==_len &&			
			findChar(_source.charAt(_nextPos-1),terminators)>=0){
		    _token = "";
		    _nextPos++;
		    return STRING_PARSE_AT_EOS;
		}
	    }
	    _token = null;
	    return STRING_PARSE_AT_EOS;
	}

	// skip_preceding is applied before the quote test, so leading blanks before a quote are
	// dropped.
	skipChars(skip_preceding);
	int tokStartPos = _nextPos;

	if(atEOS()){
	    // the match symbol for the empty string is ""
	    _token = "";
	    return STRING_PARSE_AT_EOS;
	}	
	// Look for quotes
	int tokCharPos = findChar(_source.charAt(_nextPos),open_quotes);
	
	// A quoted token is taken only when a closing quote exists; an unmatched quote falls through
	// and the rest is scanned as an unquoted token.
	if(tokCharPos>=0){
	    // got a quoted string.
	    _nextPos++;
	    skipToChar(close_quotes.charAt(tokCharPos));
	    if(!atEOS()){
		tokStartPos++;
		// The token holds the text between the quotes, without them and without trimming.
		_token = _source.substring(tokStartPos,_nextPos);
		_nextPos++;
		skipChars(skip_following);
		if(atEOS()){
		    gotToken = true;
		}else if(findChar(_source.charAt(_nextPos),terminators)>=0){
		    gotToken = true;
		    _nextPos++;
		}else{		    
		    // not followed by a terminator: rescan as an unquoted token
		    --tokStartPos;
		    _nextPos = tokStartPos;
		}		
	    }
	}
	if(!gotToken){
	    int tokEndPos = -1;
	    for(;;){
	    	if(atEOS()){
	    	    // end of source
	    	    tokEndPos = _nextPos; // invariant
	    	    break;
	    	}else{
	    	    // check for token terminator
	    	    tokCharPos = findChar(_source.charAt(_nextPos),terminators);
	    	    if(tokCharPos>=0){ // used as a boolean here.
	    	    	tokEndPos = _nextPos;
	    	    	_nextPos++;
	    	    	break; // found token terminator
	    	    }
	    	}
    	    	_nextPos++;
	    }
	    // Trims trailing skip_following characters; if all are skipped tokEndPos ends at
	    // tokStartPos - 1 and the token is "".
	    while(--tokEndPos>=tokStartPos){
		if(!isChar(_source.charAt(tokEndPos),skip_following)){
	    	    break;
		}
	    }

	    _token = _source.substring(tokStartPos,tokEndPos+1);
	}
	// we got the token.
	// check if we're at the end, note that we might have a token and be at the end. (bad input?)
	if(atEOS()){
	    return STRING_PARSE_AT_EOS;
	}
	return STRING_PARSE_SUCCESS;
    }
}
