package welredex.ultralitej.support;

/**
 * UtCommaListParser - a simple class that parses a comma separated list of
 * values.
 *
 */
public class UtCommaListParser extends UtParser
{
    /**
     * Constructs a UtCommaListParser to parse the provided line
     *
     * @param line the line to be parsed.
     */
    public UtCommaListParser( String line )
    {
        // Whitespace is skipped, commas are the separator, and single or double quotes delimit
        // quoted values.
        super( line, " \n\r\t", " \n\r\t", ",", "\"'", "\"'" );
    }

    /**
     * Gets the next token from the comma-separated list. Empty words
     * (result code 0) are skipped. When a comma (result code 2) is found
     * and the token is not empty, the result is reported as a word (0).
     *
     * @return the result code of the underlying parser, adjusted as
     * described above.
     */
    @Override
    public int parseNextToken()
    {
        // Result code 0 is a word and 2 is a comma, as this class interprets them.
        int parseValue = super.parseNextToken();
        // Empty words are skipped so stray whitespace between commas does not produce extra
        // tokens.
        while( parseValue == 0 && getToken().length() == 0 )
        {
            parseValue = super.parseNextToken();
        }
        if( parseValue == 2 )
        {
            // A comma carrying a non-empty token is reported as a word so "a,b" yields "a" then
            // "b"; an empty or null token keeps code 2 to mark a blank entry, as in "a,,b".
            String token = getToken();
            //null token indicates we have a blank value.  Such as: a,,b,c
            //This will need to be flaged and passed back so that the
            // parser can create a table column containing a null value.
            if( token != null && token.length() > 0 )
            {
                return 0;
            }
            else
            {
                return 2;
            }
        }
        return parseValue;
    }

    /**
     * Gets the next token from the comma-separated list. If there are
     * two adjacent commas, the second is returned as a separate token.
     *
     * Unlike parseNextToken(), this does not skip empty words, and when a
     * comma (result code 2) is found with any non-null token, even an empty
     * one, the result is reported as a word (0). This can be used where
     * empty strings are allowed.
     *
     * @return the result code of the underlying parser, adjusted as
     * described above.
     */
    public int parseNextBlankToken()
    {
        // Nothing is skipped here, so empty words come back as results.
        int parseValue = super.parseNextToken();

        if( parseValue == 2 )
        {
            String token = getToken();
            //null token indicates we have a blank value.  Such as: a,,b,c
            //This will need to be flaged and passed back so that the
            // parser can create a table column containing a null value.
            if( token != null )
            {
                // Any non-null token, even empty, counts as a word, so an empty string between
                // commas becomes a value.
                return 0;
            }
            else
            {
                return 2;
            }
        }
        return parseValue;
    }
}
