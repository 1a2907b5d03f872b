package welredex.ultralitej;

/** 
A <B>ForeignKeySchema</B> links the data in two tables using user-defined columns.
@see Connection#createForeignKey(String, String, String)
 */
public interface ForeignKeySchema
{
    /**
    Defines the foreign key column by name providing a pairwise mapping between
    the columns in the foreign key and the referenced primary key.
    */
    ForeignKeySchema addColumnReference( String foreignColumnName, String primaryColumnName )
    throws ULjException;
}
