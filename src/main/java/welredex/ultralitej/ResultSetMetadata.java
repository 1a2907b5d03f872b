package welredex.ultralitej;

/** 
The <B>ResultSetMetadata</B> interface contains information about the
columns in a <B>ResultSet</B> object.
@see ResultSet
*/

public interface ResultSetMetadata
{
    /** Returns the number of columns in this ResultSet */
    int getColumnCount() throws ULjException;
}
