package welredex.ultralitej;

/**
'Domain' is the basic object used for describing the domain of data
types available for the schema columns. Each value will be represented
with a certain domain identifying the type and size of that value
(ex. VARCHAR, INTEGER, SHORT)
 @see Connection#createDomain(int)
 @see Connection#createValue
 */
 public interface Domain
{
    /**
     * Type codes are not consecutive, since 7, 8, 15 to 18 and 25 to 28 are unused. Any new code
     * must stay below DOMAIN_MAX.
     */
    short SHORT = (short)1;
    short INTEGER = (short)2;
    short NUMERIC = (short)3;
    short REAL = (short)4;
    short DOUBLE = (short)5;
    short DATE = (short)6;
    short VARCHAR = (short)9;
    short LONGVARCHAR = (short)10;
    short BINARY = (short)11;
    short LONGBINARY = (short)12;
    short TIMESTAMP = (short)13;
    short TIME = (short)14;
    short TINY = (short)19;
    short BIG = (short)20;
    short UNSIGNED_INTEGER = (short)21;
    short UNSIGNED_SHORT = (short)22;
    short UNSIGNED_BIG = (short)23;
    short BIT = (short)24;
    short UUID = (short)29;
    /**
     * Sits one above the largest code, UUID (29), so it can serve as an upper bound on type codes.
     */
    short DOMAIN_MAX = (short)30;
    
    /** Returns the name of this domain as a string */
    String getName();
    
    /**
    Returns the size of this domain
    */
    short getSize();
    
    /** Returns the precision of this domain */
    int getPrecision();
    
    /** Returns the scale of this domain */
    int getScale();
    
    /** Returns the type of this domain */
    short getType();
}
