/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package welredex.ultralitej.implementation;

class ExpandedTemporalValue$1 {
}
