/*
 * Declares an empty package-private class with no members at all.
 */
package welredex.ultralitej.implementation;

class BlobValue$1 {
}
