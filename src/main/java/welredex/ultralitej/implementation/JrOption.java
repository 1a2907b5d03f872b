/*
 * Holds one named setting whose value can be replaced through set, while its name stays fixed
 * after construction.
 */
package welredex.ultralitej.implementation;

class JrOption {
    private String _name;
    private String _value;

    JrOption( final String name, final String value ) {
        _name = name;
        _value = value;
    }

    String getName() {
        return _name;
    }

    String getValue() {
        return _value;
    }

    void set( final String value ) {
        _value = value;
    }

}
