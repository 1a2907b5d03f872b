package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * Parses one SQL statement from the Lexer's tokens and builds the Preparer that prepares it.
 */
final class Parser {
    static final String[] keyword = {
    };

    static final class UnionArray {
    }

    static Preparer parseSQL(JrConnection conn, Lexer lexer) throws ULjException {
        throw new RuntimeException("not written yet");
    }
}
