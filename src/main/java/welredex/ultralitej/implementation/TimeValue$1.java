/*
 * Declares an empty package-private class with no fields or methods.
 */
package welredex.ultralitej.implementation;

class TimeValue$1
{
}
