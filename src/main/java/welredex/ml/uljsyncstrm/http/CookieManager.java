/*
 * Accumulates cookies from Set-Cookie header values into one semicolon-separated string that can
 * be sent back as a Cookie header. addCookies splits its input at commas and semicolons outside
 * double quotes, keeps only the name=value part of each comma-separated entry, and replaces any
 * stored cookie that has the same name; toString and hasCookies expose the result.
 */
package welredex.ml.uljsyncstrm.http;

class CookieManager {

	/**
	 * Stored cookies as name=value pairs joined by ';' with no spaces added, e.g. "a=1;b=3".
	 */
	private StringBuffer _cookies = new StringBuffer();
	
	/**
	 * Example: stored "a=1;b=2" and input "b=3;Path=/,c=4" give cookie "b=3", which deletes ";b=2"
	 * and appends ";b=3"; the skip to the next comma drops "Path=/", so the result is
	 * "a=1;b=3;c=4".
	 */
	public void addCookies(String cookies) {
		int from = 0, to = 0, cookieEnd, pos;
		
		while (from < cookies.length()) {
			pos = from;
			to = posOfCommaOrSemiColon(cookies, pos, true, true);
			String cookie = cookies.substring(pos, to);
			// replace an existing cookie with the same name
			for (pos = 0; pos < _cookies.length(); ) {
				int start = pos;
				int cookiePos;
				// Names match only when both strings reach '=' at the same offset, so a stored
				// "ab=1" is not replaced by a new "a=2".
				for (cookiePos = 0; 
						pos < _cookies.length() && cookiePos < cookie.length() &&
						_cookies.charAt(pos) != '=' && cookie.charAt(cookiePos) != '=' && _cookies.charAt(pos) == cookie.charAt(cookiePos);
						pos++, cookiePos++) { } 
				cookieEnd = posOfCommaOrSemiColon(_cookies, pos, false, true);
				if (pos < _cookies.length() && cookiePos < cookie.length() &&
						_cookies.charAt(pos) == '=' && cookie.charAt(cookiePos) == '=') {
					// Removing the preceding ';' together with a middle or last cookie keeps the
					// separators single.
					if (start > 0 && _cookies.charAt(start-1) == ';') {
						start -= 1;
					}						
					_cookies.delete(start, cookieEnd);
					break;
				}
				pos = cookieEnd + 1;
			}
			if (_cookies.length() > 0 && _cookies.charAt(_cookies.length()-1) != ';') {
				_cookies.append(";");
			}
			_cookies.append(cookie);
			// Only a comma is searched for here, so attributes after ';' such as Path are skipped.
			from = posOfCommaOrSemiColon(cookies, to, true, false);
			from++;
		}
		return;
	}

	public String toString() {
		return _cookies.toString();
	}
	
	public boolean hasCookies() {
		return _cookies.length() > 0;
	}
	
	/**
	 * Quoted text, including backslash-escaped quotes, is stepped over so separators inside quotes
	 * do not split; the StringBuffer overload below does the same on the stored cookies.
	 */
	private int posOfCommaOrSemiColon(String cookies, int pos, boolean checkComma, boolean checkSemic) {
		while (pos < cookies.length() 
				&& !(checkSemic && cookies.charAt(pos) == ';')
				&& !(checkComma && cookies.charAt(pos) == ',')) {
			
			if (cookies.charAt(pos) == '"') {
				do {
					pos++;
				} while (pos < cookies.length() && !(cookies.charAt(pos) == '"' && cookies.charAt(pos-1) != '\\'));
			}
			if (pos < cookies.length()) {
				pos++;
			}
		}
		return pos;
	}
	private int posOfCommaOrSemiColon(StringBuffer cookies, int pos, boolean checkComma, boolean checkSemic) {
		while (pos < cookies.length() 
				&& !(checkSemic && cookies.charAt(pos) == ';')
				&& !(checkComma && cookies.charAt(pos) == ',')) {
			if (cookies.charAt(pos) == '"') {
				do {
					pos++;
				} while (pos < cookies.length() && !(cookies.charAt(pos) == '"' && cookies.charAt(pos-1) != '\\'));
			}
			if (pos < cookies.length()) {
				pos++;
			}
		}
		return pos;
	}	
}
