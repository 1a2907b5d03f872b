package welredex.ml.uljprotocol;

public class Debug {
    /**
     * Utility to provide pretty-printing for the debug output in the library.
     */
    public final static class PrettyPrinter {

        private final static int DEFAULT_INCREMENT = 2;

        /**
         * This is a shared 32-space pool, and recalc reuses it for any indent up to its length.
         */
        private final static char[] SPACES = new char[32];

        static {
            // Filled once at class load and only read afterwards, so every printer can share it.
            for (int i = 0; i < SPACES.length; i++) SPACES[i] = ' ';
        }

        private final StringBuffer _buffer = new StringBuffer();
        private int _indent;
        /**
         * The increment can be any int, including zero or negative, and the guards in increment
         * and decrement only check the sign of the current indent.
         */
        private int _increment;
        private boolean _needsIndenting;
        /**
         * Null means no indentation at all; indent() then appends nothing.
         */
        private char[] _spaces = SPACES;

        /**
         * Constructor
         */
        public PrettyPrinter() {
            this(0, DEFAULT_INCREMENT);
        }

        /**
         * Constructor with initial indent.
         *
         * @param indent Initial indentation.
         */
        public PrettyPrinter(final int indent) {
            this(indent, DEFAULT_INCREMENT);
        }

        /**
         * Constructor with initial indent and increment.
         *
         * @param indent    Initial indentation.
         * @param increment Increment.
         */
        public PrettyPrinter(final int indent, final int increment) {
            _indent = indent;
            _increment = increment;
            recalc();
        }

        /**
         * Decrement the current indent level (if its currently 0 or less,
         * do nothing).
         *
         * @return This pretty printer.
         */
        public final PrettyPrinter decrement() {
            // If the increment is larger than the indent, the indent can drop below zero;
            // increment() then refuses to grow it again.
            if (_indent > 0) {
                _indent -= _increment;
                recalc();
            }
            return this;
        }

        /**
         * Increment the current indent level (if its currently less than 0,
         * do nothing).
         *
         * @return This pretty printer.
         */
        public final PrettyPrinter increment() {
            if (_indent >= 0) {
                _indent += _increment;
                recalc();
            }
            return this;
        }

        /**
         * Indent the current line to the current indent level.
         */
        private void indent() {
            // This copies _indent characters from _spaces, so _spaces must always hold at least
            // that many; recalc is what keeps that true.
            if (_spaces != null) _buffer.append(_spaces, 0, _indent);
            _needsIndenting = false;
        }

        /**
         * Append a newline.
         */
        public void newline() {
            _buffer.append('\n');
            _needsIndenting = true;
        }

        /**
         * Append the specified boolean to the pretty printer without
         * a newline.
         * @param b Boolean.
         * @return This pretty printer.
         */
        public final PrettyPrinter print(final boolean b) {
            // Delegates to print(Object), so the true/false text is indented like any other
            // string.
            return print(b ? "true" : "false");
        }

        /**
         * Append the specified character to the pretty printer without
         * a newline.
         * @param x Character.
         * @return This pretty printer.
         */
        public final PrettyPrinter print(final char x) {
            // A newline character only marks the next line for indenting; the spaces are added
            // lazily when the next character arrives.
            if (x == '\n') newline();
            else {
                if (_needsIndenting) indent();
                _buffer.append(x);
            }
            return this;
        }

        /**
         * Append the specified integer to the pretty printer without
         * a newline.
         *
         * @param x Integer.
         * @return This pretty printer.
         */
        public final PrettyPrinter print(final int x) {
            return print(Integer.toString(x));
        }

        /**
         * Append the specified long to the pretty printer without
         * a newline.
         *
         * @param x Long.
         * @return This pretty printer.
         */
        public final PrettyPrinter print(final long x) {
            return print(Long.toString(x));
        }

        /**
         * Append the specified object to the pretty printer. The
         * <code>toString()</code> method of the object is used to
         * get the string to append.
         *
         * @param o Object.
         * @return This pretty printer.
         */
        public final PrettyPrinter print(final Object o) {
            if (_needsIndenting) indent();
            // A null argument throws NullPointerException here, and a string with embedded
            // newlines is not re-indented.
            _buffer.append(o.toString());
            return this;
        }

        /**
         * Append the specified boolean and a newline.
         *
         * @param b Boolean.
         * @return This pretty printer.
         */
        public final PrettyPrinter println(final boolean b) {
            return println(b ? "true" : "false");
        }

        /**
         * Append the specified integer and a newline.
         *
         * @param x Integer.
         * @return This pretty printer.
         */
        public final PrettyPrinter println(final int x) {
            return println(Integer.toString(x));
        }

        /**
         * Append the specified long and a newline.
         *
         * @param x Long.
         * @return This pretty printer.
         */
        public final PrettyPrinter println(final long x) {
            return println(Long.toString(x));
        }

        /**
         * Append the specified object followed by a newline. The
         * <code>toString()</code> method of the object is used
         * to get the string to append.
         *
         * @param o Object.
         * @return This pretty printer.
         */
        public final PrettyPrinter println(final Object o) {
            print(o.toString());
            newline();
            return this;
        }

        /**
         * Recalculate and set the indentation spaces.
         */
        private final void recalc() {
            // This rebuilds only when the current array is too short or absent, or the indent is
            // zero or negative, so a larger custom array stays in use after a positive indent shrinks.
            if ((_spaces == null) || (_indent >= _spaces.length) || (_indent <= 0)) {
                // The boundary value uses the shared array, since the strict > leaves an indent of
                // exactly 32 with the 32-space SPACES.
                if (_indent > SPACES.length) {
                    // The array gets 16 spare characters so that small further increases do not
                    // force another allocation.
                    _spaces = new char[_indent + 16];
                    for (int i = 0; i < _indent; i++) _spaces[i] = ' ';
                } else if (_indent > 0) {
                    _spaces = SPACES;
                } else {
                    // Zero or negative indents need no spaces, and this also stops append from
                    // being called with a negative length.
                    _spaces = null;
                }
            }
        }

        /**
         * Return the pretty-printed string.
         *
         * @return String.
         */
        public final String toString() {
            return _buffer.toString();
        }

        /**
         * Return the string buffer containing the pretty-printed output.
         *
         * @return String buffer.
         */
        public final StringBuffer toStringBuffer() {
            // The live buffer is returned, so the caller's changes show up in later output.
            return _buffer;
        }
    }

    private Debug() {
    }

    /**
     * A compile-time constant, so code that tests it can be left out of the build when it is
     * false.
     */
    public static final boolean on = true;
}
