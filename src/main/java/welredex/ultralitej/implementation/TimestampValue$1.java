/*
 * Declares an empty package-private class with no fields or methods.
 */
package welredex.ultralitej.implementation;

class TimestampValue$1
{
}
