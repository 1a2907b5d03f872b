/*
 * Declares an empty package-private class with no members.
 */
package welredex.ultralitej.implementation;

class DateValue$1
{
	
}
