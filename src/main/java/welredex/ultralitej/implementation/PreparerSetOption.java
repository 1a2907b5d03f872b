/*
 * Wraps the option and value parse results in a statement; no semantic check, optimization or
 * generation is overridden.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class PreparerSetOption
    extends Preparer
{
    PreparerSetOption(JrConnection conn, Lexer lexer, ParseResult p_option,
        ParseResult p_value)
        throws ULjException
    {
        super(new PrepStmtSetOption(conn, lexer, p_option, p_value));
    }
}
