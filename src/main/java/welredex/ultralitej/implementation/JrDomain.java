/*
 * Defines the database column types ("domains"), each identified by a short type code, and tracks
 * for each its stored size, name, display width, sync-protocol type and which codes it widens to.
 * The static block fills three code-indexed tables: names, one mask bit per type, and the
 * supertype masks that domainIsSuperType tests. makeDomain and makeDomainCheck build or find
 * domains. Fixed-size types share one static instance each. VARCHAR, BINARY and NUMERIC instances
 * are cached in static lists keyed by size (and scale), so equal requests return the same object.
 * The nested subclasses override size, stored-size and sync-type behaviour per type.
 */
package welredex.ultralitej.implementation;

import welredex.ml.uljprotocol.SyncType;
import welredex.ultralitej.Domain;

public abstract class JrDomain implements Domain {

    /**
     * Upper bound shared by VARCHAR and BINARY lengths, and the size given to the shared BLOB and
     * CLOB domains; it is also the largest positive short, so the casts to short in the
     * constructor keep it intact.
     */
    static final int VARYING_MAX = 32767;

    /**
     * Type code 0: named "NULL" in dom_names and given an all-ones mask, so it matches every type
     * in domainIsSuperType.
     */
    static final short ANY                        = 0;
    /**
     * Type code held as a short; getType returns it and every switch in this class branches on it.
     */
    private short _domainType;
    // size in bytes of a fixed length, max bytes for a variable length

    protected short _domainSize;

    /**
     * These singletons must stay declared ahead of domDate, domTime and domTimestamp, whose
     * constructors call domInt32.getSize(); static fields initialise in textual order, so moving
     * domInt32 below them would leave it null during their construction.
     */
    protected static final DomainInteger32 domInt32 = new DomainInteger32();
    protected static final DomainInteger64 domInt64 = new DomainInteger64();
    protected static final DomainBit domBit = new DomainBit();
    protected static final DomainReal domReal = new DomainReal();
    protected static final DomainDouble domDouble = new DomainDouble();
    protected static final DomainBLOB domBLOB = new DomainBLOB(JrDomain.VARYING_MAX);
    protected static final DomainCLOB domCLOB = new DomainCLOB(JrDomain.VARYING_MAX);
    protected static final DomainDate domDate = new DomainDate();
    protected static final DomainShort domShort = new DomainShort();
    protected static final DomainTime domTime = new DomainTime();
    protected static final DomainTimestamp domTimestamp = new DomainTimestamp();

    protected static final DomainUnsignedInteger32 domUnsignedInt32 = new DomainUnsignedInteger32();
    protected static final DomainUnsignedInteger16 domUnsignedInt16 = new DomainUnsignedInteger16();
    protected static final DomainUnsignedInteger64 domUnsignedInt64 = new DomainUnsignedInteger64();
    protected static final DomainTiny domTiny = new DomainTiny();
    protected static final DomainUUID domUUID = new DomainUUID();


    //singleton domains
    private static JrArray _varchar_domains = new JrArray();
    /**
     * Together with _varchar_domains, these static lists cache every VARCHAR, BINARY and NUMERIC
     * domain created by makeDomain; entries are only appended, never removed, and are shared by
     * all callers.
     */
    private static JrArray _binary_domains = new JrArray();
    private static JrArray _numeric_domains = new JrArray();

    /**
     * Both of these have type code 0, but makeDomain(ANY) returns CONDITIONAL, and getName tells
     * it apart by identity, reporting "CONDITIONAL" rather than "NULL".
     */
    static final DomainConditional CONDITIONAL = new DomainConditional();
    static final DomainNull NULL = new DomainNull();

    /**
     * checkDomain enforces VARCHAR lengths in 1..32767 and BINARY lengths in 1..32767.
     */
    static final short VARCHAR_MIN                = 1;
    static final int VARCHAR_MAX = JrDomain.VARYING_MAX;
    static final short VARCHAR_DEFAULT            = 1;

    static final short BINARY_MAX                 = JrDomain.VARYING_MAX;
    static final short BINARY_MIN                 = 1;
    static final short BINARY_DEFAULT             = 1;

    static final short LONGBINARY_MIN             = 1;

    static final short LONGVARCHAR_MIN            = 1;

    /**
     * NUMERIC limits checked in checkDomain, which also requires precision >= scale, so a valid
     * scale never exceeds 127; the defaults give NUMERIC(30,6) from makeDomain(3).
     */
    static final short PRECISION_MIN              = 1;
    static final short PRECISION_MAX              = 127;
    static final short PRECISION_DEFAULT          = 30;
    static final short SCALE_MIN                  = 0;
    static final short SCALE_MAX                  = 255;
    static final short SCALE_DEFAULT              = 6;

    static final int UINT16_MAX = 65535;

    /**
     * Indexed by type code; codes with no entry stay null, so getName and getString return null
     * for them.
     */
    private static String[]	 dom_names = new String[31];

    /**
     * One distinct bit per type, so a set of types fits in one int and can be tested with a single
     * AND.
     */
    static final int
	    MASK_DOMAIN_ANY         = 0,
	    MASK_DOMAIN_SHORT       = 1,
	    MASK_DOMAIN_LONG        = 2,
	    MASK_DOMAIN_NUMERIC     = 4,
	    MASK_DOMAIN_REAL        = 8,
	    MASK_DOMAIN_DOUBLE      = 16,
	    MASK_DOMAIN_DATE        = 32,
	    MASK_DOMAIN_VARCHAR     = 64,
	    MASK_DOMAIN_LONGVARCHAR = 128,
	    MASK_DOMAIN_BINARY      = 256,
	    MASK_DOMAIN_LONGBINARY  = 512,
	    MASK_DOMAIN_TIMESTAMP   = 1024,
	    MASK_DOMAIN_TIME        = 2048,
	    MASK_DOMAIN_TINY        = 4096,
	    MASK_DOMAIN_BIG         = 8192,
	    MASK_DOMAIN_ULONG	    = 16384,
	    MASK_DOMAIN_USHORT	    = 32768,
	    MASK_DOMAIN_UBIG	    = 65536,
	    MASK_DOMAIN_UUID        = 131072,
        MASK_DOMAIN_BIT         = 262144;

    /**
     * Both tables are indexed by type code; entries not set in the static block stay 0, so those
     * codes never match in domainIsSuperType.
     */
    static int[] domain_masks = new int[32];
    static int[] domain_supertypes = new int[32];

    static {

	    // Type code to display name; getString, getName and the error messages from
	    // checkSizedDomain and checkDomain read this table.
	    dom_names[ 2  ] = "INTEGER";
	    dom_names[ 20 ] = "BIG";
        dom_names[ 24 ] = "BIT";
	    dom_names[ 3  ] = "NUMERIC";
	    dom_names[ 4  ] = "REAL";
	    dom_names[ 5  ] = "DOUBLE";
	    dom_names[ 9  ] = "VARCHAR";
	    dom_names[ 11 ] = "BINARY";
	    dom_names[ 12 ] = "LONGBINARY";
	    dom_names[ 10 ] = "LONGVARCHAR";
	    dom_names[ 6  ] = "DATE";
	    dom_names[ 1  ] = "SHORT";
	    dom_names[ 14 ] = "TIME";
	    dom_names[ 13 ] = "TIMESTAMP";
	    dom_names[ 21 ] = "UNSIGNED-INTEGER";
	    dom_names[ 22 ] = "UNSIGNED-SHORT";
	    dom_names[ 23 ] = "UNSIGNED-BIG";
	    dom_names[ 19 ] = "TINY";
            dom_names[ 29 ]= "UUID";
	    dom_names[ ANY ] = "NULL";

	    // ~0 sets every bit, so ANY as the major type matches any minor type whose supertype mask
	    // is non-zero.
	    domain_masks[ ANY ] = ~0;
	    domain_masks[ 1   ] = MASK_DOMAIN_SHORT;
	    domain_masks[ 2   ] = MASK_DOMAIN_LONG;
	    domain_masks[ 3   ] = MASK_DOMAIN_NUMERIC;
	    domain_masks[ 4   ] = MASK_DOMAIN_REAL;
	    domain_masks[ 5   ] = MASK_DOMAIN_DOUBLE;
	    domain_masks[ 6   ] = MASK_DOMAIN_DATE;
	    domain_masks[ 9   ] = MASK_DOMAIN_VARCHAR;
	    domain_masks[ 10  ] = MASK_DOMAIN_LONGVARCHAR;
	    domain_masks[ 11  ] = MASK_DOMAIN_BINARY;
	    domain_masks[ 12  ] = MASK_DOMAIN_LONGBINARY;
	    domain_masks[ 13  ] = MASK_DOMAIN_TIMESTAMP;
	    domain_masks[ 14  ] = MASK_DOMAIN_TIME;
	    domain_masks[ 19  ] = MASK_DOMAIN_TINY;
	    domain_masks[ 20  ] = MASK_DOMAIN_BIG;
	    domain_masks[ 21  ] = MASK_DOMAIN_ULONG;
	    domain_masks[ 22  ] = MASK_DOMAIN_USHORT;
	    domain_masks[ 23  ] = MASK_DOMAIN_UBIG;
	    domain_masks[ 29  ] = MASK_DOMAIN_UUID;
	    domain_masks[ 24  ] = MASK_DOMAIN_BIT;

	    // Roots of the widening chains: these types widen only to themselves, so their supertype
	    // mask is just their own bit.
	    domain_supertypes[ 5  ] = domain_masks[ 5 ];
	    domain_supertypes[ 3  ] = domain_masks[ 3 ];
	    domain_supertypes[ 13 ] = domain_masks[ 13 ];
	    domain_supertypes[ 12 ] = domain_masks[ 12 ];
	    domain_supertypes[ 10 ] = domain_masks[ 10 ];
	    domain_supertypes[ 29 ] = domain_masks[ 29 ];

	    // Each line ORs in the already-finished mask of the next wider type, so the order matters:
	    // BIT gets TINY, TINY gets SHORT, and so on, ending with BIT =
	    // BIT|TINY|SHORT|LONG|BIG|NUMERIC. Computing a narrower type before its wider one would
	    // lose the wider type's inherited bits.
	    domain_supertypes[ 4  ] = domain_masks[ 4 ] | domain_supertypes[ 5 ];
	    domain_supertypes[ 20 ] = domain_masks[ 20 ] | domain_supertypes[ 3 ];
	    domain_supertypes[ 23 ] = domain_masks[ 23 ] | domain_supertypes[ 3 ];
	    domain_supertypes[ 2  ] = domain_masks[ 2 ] | domain_supertypes[ 20 ];
	    domain_supertypes[ 21 ] = domain_masks[ 21 ] | domain_supertypes[ 23 ];
	    domain_supertypes[ 1  ] = domain_masks[ 1 ] | domain_supertypes[ 2 ];
	    domain_supertypes[ 22 ] = domain_masks[ 22 ] | domain_supertypes[ 21 ];
	    domain_supertypes[ 19 ] = domain_masks[ 19 ] | domain_supertypes[ 1 ];
	    domain_supertypes[ 24 ] = domain_masks[ 24 ] | domain_supertypes[ 19 ];

	    // TIME and DATE each widen to TIMESTAMP but not to each other.
	    domain_supertypes[ 14 ] = domain_masks[ 14 ] | domain_supertypes[ 13 ];
	    domain_supertypes[ 6  ] = domain_masks[ 6 ] | domain_supertypes[ 13 ];

	    // BINARY widens to LONGBINARY and VARCHAR to LONGVARCHAR; UUID has no wider type.
	    domain_supertypes[ 11 ] = domain_masks[ 11 ] | domain_supertypes[ 12 ];
	    domain_supertypes[ 9  ] = domain_masks[ 9 ] | domain_supertypes[ 10 ];

    }

    //------------------------------------------------------------------------
    // static boolean domainIsSuperType(int major, int minor)
    //------------------------------------------------------------------------
    // Takes two domain types and returns 'TRUE' if the second is the same as
    // or a descendent of the first.
    //------------------------------------------------------------------------

    static boolean domainIsSuperType( int major, int minor) {
	// Example: major 20 (BIG), minor 1 (SHORT): supertypes[1] holds SHORT|LONG|BIG|NUMERIC,
	// masks[20] is BIG, the AND is non-zero, so true. Swapping them gives masks[1] &
	// supertypes[20] = SHORT & (BIG|NUMERIC) = 0, so false. Codes outside 0..31 raise
	// ArrayIndexOutOfBoundsException.
	return (( domain_masks[ major ] & domain_supertypes[ minor ] ))!=0;
    }

    /**
     * Both values are narrowed to short; sizes above 32767 wrap when cast.
     */
    JrDomain( int type, int size ) {
        _domainType = (short)type;
        _domainSize = (short)size;
    }

    JrDomain( int type ) {
        this( type, 0 );
    }


    /**
     * Base display width of -1; each concrete subclass except DomainBinary, DomainCharacter and
     * the CLOB/BLOB types (which inherit DomainString's) supplies its own.
     */
    int CharCount() {
	return -1;
    }

    private static void checkSizedDomain(int type, int len, int min, int max)
	    throws JrException
    {
	// Example: VARCHAR with len 0 is below VARCHAR_MIN, so error -1275 is raised with the text
	// "VARCHAR(0)".
	if (len < min  ||  len > max)
	JrException.throwException(-1275, dom_names[type] +
		       '('+len+')');
    }

    private static boolean checkDomain(int type, int len, int scale)
	    throws JrException
    {
        // Fixed-size types need no length check; only VARCHAR and BINARY are range-checked here,
        // and any code not listed reports -1275 with "type=N".
        switch (type) {
	  case 1  :
	  case 2  :
	  case 3  :
	  case 4  :
	  case 5  :
	  case 6  :
	  case 10 :
	  case 12 :
	  case 13 :
	  case 14 :
	  case 20 :
	  case 21 :
	  case 22 :
	  case 23 :
	  case 19 :
	  case 24 :
	  case 29 : break;
	  case 9 :
	    checkSizedDomain( 9, len, VARCHAR_MIN, VARCHAR_MAX );
            break;
	  case 11 :
	    checkSizedDomain( 11, len, BINARY_MIN, BINARY_MAX );
            break;
          default             :
              JrException.throwException( -1275, "type="+type );
        }

        // NUMERIC is checked after the switch. Example: NUMERIC(10,12) fails because precision is
        // less than scale, giving "NUMERIC(10,12)"; NUMERIC(0,0) fails on PRECISION_MIN.
        if( type == 3 ) {
            if( !(len >= PRECISION_MIN && len <= PRECISION_MAX
                  &&   scale >= SCALE_MIN && scale <= SCALE_MAX
                  &&   len >= scale) )
                JrException.throwException( -1275, dom_names[3]
                                + '(' + len + ',' + scale + ')' );
        }

        return true;
    }

    //------------------------------------------------------------------------
    // static int decodeLength( int type, int encodedlen )
    //------------------------------------------------------------------------
    // Take a length code in an encoded Domain and return its length.
    //------------------------------------------------------------------------

    static int decodeLength( int type, int encodedlen ) {
        // A NUMERIC length code packs precision in the low byte and scale above it (see
        // DomainNumeric.getEncodedLength). Example: 1566 & 255 = 30. Other types return the code
        // unchanged.
        if (type == 3)
            encodedlen &= 255;
	return( encodedlen );
    }

    //------------------------------------------------------------------------
    // static int decodeScale( int type, int encodedlen )
    //------------------------------------------------------------------------
    // Take a length code in an encoded Domain and return its scale if it has
    // one.
    //------------------------------------------------------------------------

    static int decodeScale( int type, int encodedlen ) {
	int scale = 0;

	if( type == 3 ) {
	    // Example: 1566 >> 8 = 6, the scale of NUMERIC(30,6); non-NUMERIC types report scale 0.
	    scale = encodedlen >> 8;
        }

        return( scale );
    }

    //------------------------------------------------------------------------
    // String getString()
    //------------------------------------------------------------------------
    // Returns the name and size of the Domain
    //------------------------------------------------------------------------

    String getString() {
        // Produces e.g. "VARCHAR(20)", "BINARY(8)" or "NUMERIC(30,6)"; other types give the bare
        // name, and CONDITIONAL gives "NULL" because it has type 0.
        String str = dom_names[ _domainType ];

        switch( _domainType ) {

        case 9  :
        case 11 :
            str += "("+_domainSize+")";
            break;

        case 10 :
        case 12 :
        case 1  :
        case 2  :
        case 4  :
        case 5  :
        case 6  :
        case 13 :
        case 14 :

            break;

        case 3 :
        {
            // The cast holds because makeDomain builds every type-3 domain as a DomainNumeric.
            DomainNumeric dom = (DomainNumeric) this;

            str += "(" + dom.getPrecision() + ','+dom.getScale() + ')';
        }
        break;

        default             :

            break;
        }

        return( str );
    }


   //------------------------------------------------------------------------
   // static short getVarcharSize( int len )
   //------------------------------------------------------------------------
   // Limits a string length to the maximum varchar size.
   //------------------------------------------------------------------------

   static short getVarcharSize( int len )
   {
       // Clamps only from above: 40000 becomes 32767, while smaller values, including negatives,
       // pass through unchanged before the cast.
       if( len > VARCHAR_MAX )
           len = VARCHAR_MAX;
       return( (short) len );
   }

   //------------------------------------------------------------------------
   // bool isBLOB()
   //------------------------------------------------------------------------
   // Returns true if the Domain is a BLOB
   //------------------------------------------------------------------------

    boolean isBLOB()
    {
        return( false );
    }

    //------------------------------------------------------------------------
    // bool isBlobOrClob()
    //------------------------------------------------------------------------
    // Returns true if the Domain is a BLOB or CLOB
    //------------------------------------------------------------------------

    boolean isBlobOrClob()
    {
        return( false );
    }

    //------------------------------------------------------------------------
    // bool isCLOB()
    //------------------------------------------------------------------------
    // Returns true if the Domain is a CLOB
    //------------------------------------------------------------------------

    boolean isCLOB()
    {
        return( false );
    }

    //------------------------------------------------------------------------
    // bool isComparable()
    //------------------------------------------------------------------------
    // Returns true if the Domain can be compared (i.e., it is not a blob
    // or clob).
    //------------------------------------------------------------------------

    boolean isComparable() {
        return( true );
    }

    boolean isIdentical( JrDomain aDomain )
    {
    // Identity first: fixed-size types are shared singletons from makeDomain, so for them two
    // separate objects are never reported identical, because the fixed-type cases below leave
    // result false.
    boolean result = ( this == aDomain );

    if( !result )
    {
        // aDomain must not be null here, or getType throws NullPointerException.
        if( ((int) _domainType ) == aDomain.getType() )
        {
        switch( _domainType )
        {
          case 1  :
          case 2  :
          case 21 :
          case 4  :
          case 5  :
          case 6  :
          case 10 :
          case 12 :
          case 13 :
          case 14 :
          case 19 :
          case 20 :
          case 29 :
          case 0  :
          case 24 :
          break;

          case 11 :
          case 9  :
          {
          // Sized types compare only their length, so a cached VARCHAR(20) and a separately built
          // VARCHAR(20) count as identical.
          result = ( _domainSize == aDomain.getSize() );
          }
          break;

          case 3  :
          {
        // Both casts hold since matching type 3 means both were built as DomainNumeric; precision
        // and scale must both agree.
        DomainNumeric thisDomain = (DomainNumeric) this;
        DomainNumeric otherDomain = (DomainNumeric) aDomain;

        result = ( thisDomain.getPrecision() == otherDomain.getPrecision() &&
               thisDomain.getScale() == otherDomain.getScale() );
          }
          break;

          default              :
          break;
        }
        }
    }

    return( result );
    }

    boolean isIntegral() { return( false ); }

    boolean isVariableLength() { return( false ); }

    /**
     * Plain size for most types; DomainNumeric overrides this to pack its scale into the upper
     * bits.
     */
    int getEncodedLength() { return( _domainSize ); }

  /**
   * Base prefix of 0 bits; DomainShort, DomainInteger32 and DomainInteger64 return 1, and
   * DomainBit adds 1 to this base.
   */
  int getPrefixBitSize( )
    {
    return( 0 );
    }

//------------------------------------------------------------------------
    // getSize()
    //------------------------------------------------------------------------

    public short getSize()
    {
        return( _domainSize );
    }

    //------------------------------------------------------------------------
    // abstract int getMaxStoredSize()
    //------------------------------------------------------------------------

    abstract int getMaxStoredSize();

    //------------------------------------------------------------------------
    // static JrDomain makeDomainCheck( int type, int len, int scale )
    //------------------------------------------------------------------------
    // Checks parameters and constructs new JrDomains.
    //------------------------------------------------------------------------

    static JrDomain makeDomainCheck( int type, int len, int scale )
	throws JrException
    {
	// Validation runs first; makeDomain itself accepts any arguments, returning null for unknown
	// codes and caching whatever sizes it is given.
	checkDomain( type, len, scale );

	return( makeDomain( type, len, scale ) );
    }

    //------------------------------------------------------------------------
    // static JrDomain makeDomain( int type, int len, int scale )
    //------------------------------------------------------------------------
    // Constructs new JrDomains.
    //------------------------------------------------------------------------

    static JrDomain makeDomain( int type, int len, int scale )
    {
    // Fixed-size types return their shared singleton and ignore len and scale; this includes CLOB
    // and BLOB, whose size is always VARYING_MAX.
    JrDomain result = null;

        switch( type )
        {
          // ANY yields CONDITIONAL, not NULL; NULL is reached only through the field itself.
          case ANY:
            result = CONDITIONAL;
            break;
          case 1:
        result = domShort;
            break;

          case 2:
    result = domInt32;
            break;

          case 3:
      {
      // Scans the cache from the newest entry back: i starts at count, each pass reads element
      // --i, and the loop ends on a match of both precision and scale. If i reaches 0 with no
      // match, a new DomainNumeric is appended and returned, so later equal requests get this same
      // instance.
      int i = _numeric_domains.count();
      do
      {
        if( i == 0 )
        {
        result = new DomainNumeric( len, scale );

        _numeric_domains.append( result );
        break;
        }
        result = (JrDomain) _numeric_domains.elementAt( --i );
      } while( result.getSize() != len || result.getScale() != scale );
          }
              break;

          case 4:
            result = domReal;
            break;

          case 5:
            result = domDouble;
            break;

          case 6:
            result = domDate;
            break;

        case 24:
            result = domBit;
            break;

          case 9:
{
    // Same backwards search keyed on length. Example: cache holds VARCHAR(10) then VARCHAR(20);
    // asking for 10 reads index 1 (20, no match), then index 0 (10, match). Asking for 5 exhausts
    // the list and appends a new VARCHAR(5).
    int i = _varchar_domains.count();

    do
    {
        if( i == 0 )
        {
        result = new DomainCharacter( len );

        _varchar_domains.append( result );
        break;
        }
        result = (JrDomain) _varchar_domains.elementAt( --i );
    }
    while( result.getSize() != len );
}
            break;

          case 10:
            result = domCLOB;
            break;

        case 11:
    {
        // Same cache search as VARCHAR, using the separate binary list, so a BINARY and a VARCHAR
        // of the same length never share an instance.
        int i = _binary_domains.count();

        do
        {
        if( i == 0 )
        {
            result = new DomainBinary( len );

            _binary_domains.append( result );
            break;
        }
        result = (JrDomain) _binary_domains.elementAt( --i );
        }
        while( result.getSize() != len );
    }
            break;

          case 12:
        result = domBLOB;
            break;

          case 13:
        result = domTimestamp;
            break;

          case 14:
        result = domTime;
            break;
          case 19:
        result = domTiny;
            break;
          case 20:
        result = domInt64;
            break;
          case 21:
        result = domUnsignedInt32;
            break;
          case 22:
        result = domUnsignedInt16;
            break;
          case 23:
        result = domUnsignedInt64;
            break;
          case 29:
        result = domUUID;
            break;
        // Any unlisted code returns null; callers of the unchecked makeDomain must handle that.
        default:
            result = null;
        }

    return( result );
    }

    static JrDomain makeDomain( int type, int len )
    throws JrException
    {
    return( makeDomain( type, len, 0 ) );
    }

    static JrDomain makeDomain( int type )
    throws JrException
    {
    // Types without a default here are built with len 0 and scale 0.
    int len = 0;
    int scale = 0;

    switch( type )
    {
      // The length set here is not used for these two, since makeDomain returns the shared CLOB
      // and BLOB singletons regardless of len.
      case 10:
      case 12:
      len = VARYING_MAX;
      break;

      // Gives NUMERIC(30,6) from the defaults.
      case 3:
      len = PRECISION_DEFAULT;
      scale = SCALE_DEFAULT;
      break;
    }

    return( makeDomain( type, len, scale ) );

    }

    //------------------------------------------------------------------------
    // static String getName( int type )
    //------------------------------------------------------------------------
    // Returns the name of the Domain
    //------------------------------------------------------------------------

    static String getName( int type )
    {
        return( dom_names[ type ] );
    }

    //------------------------------------------------------------------------
    // static bool getDefaultDomainNullability()
    //------------------------------------------------------------------------
    // Returns the default (i.e., 'CREATE TABLE t( c INT );') nullability
    // for a domain.
    //------------------------------------------------------------------------

    static boolean getDefaultDomainNullability(int type) {
        // Only BIT gets false; every other code, including unknown ones, gets true.
        boolean notNull;

        switch (type) {
        case 24	:
            notNull = false;
            break;
        default:
            notNull = true;
        }

        return notNull;
    }

    //------------------------------------------------------------------------
    // static int getConstantDomainSize( int type )
    //------------------------------------------------------------------------
    // If a domain has a constant size (i.e., is not of the form domain(X) )
    // then this routine will return that size in bytes.
    //------------------------------------------------------------------------

    static int getConstantDomainSize( int type ) throws JrException {
        int result;

        // Byte sizes for types with no length parameter. LONGVARCHAR and LONGBINARY report 4 here,
        // unlike their domains' size of VARYING_MAX.
        switch( type ) {
        case 1  :
        case 22 :
            result = 2;
            break;
        case 19 :
        case 24 :
            result = 1;
            break;
        case 5  :
        case 13 :
        case 14 :
        case 20 :
        case 23 :
            result = 8;
            break;
        case 4  :
        case 2  :
        case 6  :
        case 10 :
        case 12 :
        case 21 :
            result = 4;
            break;
        case 29:
            result=16;
            break;
        default:
            // Every code reaching this branch makes checkDomain report -1275: VARCHAR and BINARY
            // fail the length minimum at 0, NUMERIC fails PRECISION_MIN, and ANY or unknown codes
            // hit checkDomain's default.
            checkDomain( type, 0, 0 );
            result = 0;
        }

        return( result );
    }

    //------------------------------------------------------------------------
    // public SyncType getSyncType()
    //------------------------------------------------------------------------

    public SyncType getSyncType() {
        // Base returns null; each concrete subclass supplies its own sync type.
        return( null );
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    // Inherited Global Functions
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    //------------------------------------------------------------------------
    // getPrecision()
    //------------------------------------------------------------------------

    public int getPrecision()
    {
        return( 0 );
    }

    //------------------------------------------------------------------------
    // getScale()
    //------------------------------------------------------------------------

    public int getScale()
    {
        return( 0 );
    }

    //------------------------------------------------------------------------
    // getType()
    //------------------------------------------------------------------------

    public short getType()
    {
        return( _domainType );
    }

    //------------------------------------------------------------------------
    // getName()
    //------------------------------------------------------------------------

    public String getName()
    {
    // CONDITIONAL and NULL share type 0, so identity is the only way to tell them apart.
    return( (this == CONDITIONAL) ? "CONDITIONAL" : getName( _domainType ) );
    }

  //------------------------------------------------------------------------
    // setSize( int size )
    //------------------------------------------------------------------------

    public void setSize( int size )
    {
        // Narrows to short, e.g. 70000 becomes 4464. Domains from makeDomain are shared, so a new
        // size is seen by every holder and changes which cached entry a size lookup matches.
        // DomainDouble and DomainReal ignore it, since their getSize returns a constant.
        _domainSize = (short)size;
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    // Domain Subclasses
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    private static class DomainUUID
	extends JrDomain
    {
	/**
	 * Fixed 16 stored bytes and a display width of 36 characters.
	 */
	public DomainUUID()
	{
	    super( 29, 16 );
	}

	public final int getMaxStoredSize()
	{
	    return( 16 );
	}

	public final int CharCount()
	{
	    return( 36 );
	}

	public final SyncType getSyncType() {
	    return( SyncType.UUID );
	}
    }

    /**
     * Inherits DomainTime's size of 8 and stored size of 10, changing only the type code and sync
     * type.
     */
    private static class DomainTimestamp
	extends JrDomain.DomainTime
    {

	public DomainTimestamp()
	{
	    // 2 * 4 = 8 bytes, the same size as TIME.
	    super( 13, 2 * domInt32.getSize() );
	}

	public final SyncType getSyncType() {
	    return( SyncType.TIMESTAMP );
	}
    }

//
//Domain: Time
//
//--------------------------------------------
    private static class DomainTime
	extends JrDomain
    {
	public DomainTime()
	{
	    // 2 * 4 = 8 bytes.
	    super( 14, 2 * domInt32.getSize() );
	}

	/**
	 * Lets DomainTimestamp reuse the TIME layout under its own type code.
	 */
	public DomainTime( int type, int size )
	{
	    super( type, size );
	}

	public SyncType getSyncType() {
	    return( SyncType.TIME );
	}

	/**
	 * Twice the 32-bit integer's stored size: 2 * ((4*8+6)/7) = 2 * 5 = 10.
	 */
	public final int getMaxStoredSize()
	{
	    return( 2 * domInt32.getMaxStoredSize() );
	}
    }


//
//Domain: Date
//
//--------------------------------------------

    private static class DomainDate
	extends JrDomain
    {
	public DomainDate()
	{
	    // Same size as a 32-bit integer: 4 bytes, with a stored size of 5 from domInt32.
	    super( 6, domInt32.getSize() );
	}

	public final SyncType getSyncType() {
	    return( SyncType.DATE );
	}

	public final int getMaxStoredSize()
	{
	    return( domInt32.getMaxStoredSize() );
	}
    }


    private static class DomainDouble
	extends JrDomain
    {
	public DomainDouble()
	{
	    super( 5, 8 );
	}

	/**
	 * Returns a constant, so setSize changes _domainSize but not what getSize or getMaxStoredSize
	 * report.
	 */
	public final short getSize()
	{
	    return( 8 );
	}

	public final SyncType getSyncType() {
	    return( SyncType.DOUBLE );
	}

	public final int getMaxStoredSize()
	{
	    return( this.getSize() );
	}

	public final int CharCount()
	{
	    return( 12 );
	}
    }


    /**
     * Same constant-size pattern as DomainDouble with 4 bytes; the display width is also 12.
     */
    private static class DomainReal
	extends JrDomain
    {
	public DomainReal()
	{
	    super( 4, 4 );
	}

	public final short getSize()
	{
	    return( 4 );
	}

	public final SyncType getSyncType() {
	    return( SyncType.REAL );
	}

	public final int getMaxStoredSize()
	{
	    return( this.getSize() );
	}

	public final int CharCount()
	{
	    return( 12 );
	}
    }

    private static class DomainCLOB
	extends JrDomain.DomainString
    {
	public DomainCLOB( int len )
	{
	    super( 10, len );
	}

	/**
	 * Overrides DomainString's size*3+1 rule, so a CLOB stores at most its size, 32767.
	 */
	public final int getMaxStoredSize()
	{
	    return( this.getSize() );
	}

	public final SyncType getSyncType() {
	    return( SyncType.LONGSTRING );
	}

	public final boolean isCLOB()
	{
	    return( true );
	}

	boolean isBlobOrClob()
	{
	    return( true );
	}

	/**
	 * Together with the two flags above, marks CLOB values as not comparable; isIdentical still
	 * matches two CLOBs only by identity.
	 */
	boolean isComparable()
	{
	    return( false );
	}
    }


    /**
     * Mirrors DomainCLOB: stored size equals its size, 32767, and BLOB values are not comparable.
     */
    private static class DomainBLOB
	extends JrDomain.DomainString
    {
	public DomainBLOB( int len )
	{
	    super( 12, len );
	}

	public final SyncType getSyncType() {
	    return( SyncType.LONGBINARY );
	}

	public final int getMaxStoredSize()
	{
	    return( this.getSize() );
	}

	public final boolean isBLOB()
	{
	    return( true );
	}

	boolean isBlobOrClob()
	{
	    return( true );
	}

	boolean isComparable()
	{
	    return( false );
	}
    }

//
//Domain: Character Strings (binary data)
//
//--------------------------------------------

    private static class DomainBinary
	extends JrDomain.DomainString
    {
	public DomainBinary( int len )
	{
	    super( 11, len );
	}

	public final SyncType getSyncType() {
	    return( SyncType.BINARY( _domainSize ) );
	}

	/**
	 * Binary data is stored at its declared length, overriding DomainString's size*3+1.
	 */
	public final int getMaxStoredSize()
	{
	    return( this.getSize() );
	}
    }

    private static class DomainCharacter
	extends JrDomain.DomainString
    {
	public DomainCharacter( int len )
	{
	    super( 9, len );
	}

	/**
	 * Keeps DomainString's stored size, e.g. VARCHAR(20) allows 20*3+1 = 61 bytes.
	 */
	public final SyncType getSyncType() {
	    return( SyncType.STRING( _domainSize ) );
	}
    }

//
//Domain: Character String base class
//
//--------------------------------------------

    private static class DomainString
	extends JrDomain
    {
	/**
	 * Base for VARCHAR, BINARY, CLOB and BLOB: all are variable length and report their size as
	 * the display width.
	 */
	public DomainString( int domain, int len )
	{
	    super( domain, len );
	}

	public int getMaxStoredSize()
	{
	    // Example: size 20 gives 61; subclasses other than DomainCharacter override this.
	    return( getSize() * 3 + 1 );
	}

	public final int CharCount()
	{
	    return( getSize() );
	}

	public final boolean isVariableLength()
	{
	    return( true );
	}
    }


//
//Domain: Numeric
//
//--------------------------------------------

    private static class DomainNumeric
	extends JrDomain
    {
	/**
	 * Scale for this precision/scale pair; precision lives in _domainSize.
	 */
	int _scale;

	public DomainNumeric( int prec, int scale )
	{
	    super( 3, prec );
	    _scale = scale;
	}

	int getEncodedLength() {
	    // Packs precision in the low byte and scale above it, e.g. NUMERIC(30,6) gives 30 + (6 <<
	    // 8) = 1566, which decodeLength and decodeScale split back into 30 and 6.
	    return( _domainSize + (_scale << 8) );
	}

	public final int getPrecision()
	{
	    return( this.getSize() );
	}

	public final int getScale()
	{
	    return( this._scale );
	}

	public final int getMaxStoredSize()
	{
	    // Example: NUMERIC(30,6) allows 39 stored bytes.
	    return( this.getSize() + 9 );
	}

	public final SyncType getSyncType() {
	    // Both values are cast to byte; through makeDomainCheck precision is at most 127 and scale
	    // at most precision, so both fit.
	    return( SyncType.NUMERIC( (byte) _domainSize, (byte) _scale ) );
	}

	public final int CharCount()
	{
	    // Room for the digits plus one, and one more when there is a scale: NUMERIC(30,6) gives
	    // 32, NUMERIC(5,0) gives 6.
	    int count = this.getSize() + 1;

	    if( this._scale > 0 )
		count++;

	    return( count );
	}

	public final boolean isVariableLength()
	{
	    return( true );
	}
    }


//
//Domain: Integer BIT is a 1 bit integer
//
//--------------------------------------------

    private static class DomainBit
	extends JrDomain.DomainInteger
    {
	public DomainBit()
	{
	    super( 24, 1 );
	}

	public final SyncType getSyncType() {
	    return( SyncType.BIT );
	}

      /**
       * DomainInteger does not override getPrefixBitSize, so super resolves to JrDomain's 0 and
       * this returns 1; stored size is (8+6)/7 = 2.
       */
      public final int getPrefixBitSize( )
	{
	    return( 1 + super.getPrefixBitSize() );
	}

	public final int CharCount()
	{
	    return( 1 );
	}
    }


    //
    //Domain: Signed Integer 64 bit
    //
    //--------------------------------------------

    private static class DomainInteger64
	extends JrDomain.DomainInteger
    {
	public DomainInteger64()
	{
	    super( 20, 8 );
	}

	/**
	 * Stored size (64+6)/7 = 10, display width 20.
	 */
	public final int getPrefixBitSize() {
	    return( 1 );
	}

	public final SyncType getSyncType() {
	    return( SyncType.LONG);
	}

	public final int CharCount()
	{
	    return( 20 );
	}
    }

    //
    //Domain: Signed TINY 8 bit
    //
    //--------------------------------------------

    private static class DomainTiny
	extends JrDomain.DomainInteger
    {
	/**
	 * No prefix override, so its prefix is 0; stored size (8+6)/7 = 2.
	 */
	public DomainTiny() {
	    super( 19, 1 );
	}

	public final SyncType getSyncType() {
	    return( SyncType.TINY );
	}


	public final int CharCount()
	{
	    return( 3 );
	}
    }

    //
    //Domain: Signed Integer 16 bit
    //
    //--------------------------------------------

    private static class DomainShort
	extends JrDomain.DomainInteger
    {
	public DomainShort()
	{
	    super( 1, 2 );
	}

	/**
	 * Stored size (16+6)/7 = 3.
	 */
	public final int getPrefixBitSize()
	{
	    return( 1 );
	}

	public final SyncType getSyncType() {
	    return( SyncType.SHORT );
	}

	public final int CharCount()
	{
	    return( 6 );
	}
    }

    //
    //Domain: Unsigned Integer 64 bit
    //
    //--------------------------------------------

    private static class DomainUnsignedInteger64
	extends JrDomain.DomainInteger
    {
	/**
	 * Unlike the signed 64-bit type, no prefix bit is returned; stored size is 10.
	 */
	public DomainUnsignedInteger64()
	{
	    super( 23, 8 );
	}

	public final SyncType getSyncType() {
	    return( SyncType.ULONG);
	}

	public final int CharCount()
	{
	    return( 20 );
	}
    }

    //
    //Domain: Unsigned Integer 16 bit
    //
    //--------------------------------------------

    private static class DomainUnsignedInteger16
	extends JrDomain.DomainInteger
    {
	/**
	 * Stored size (16+6)/7 = 3.
	 */
	public DomainUnsignedInteger16()
	{
	    super( 22, 2 );
	}

	public final SyncType getSyncType() {
	    return( SyncType.USHORT);
	}
	public final int CharCount()
	{
	    return( 10);
	}
    }

    //
    //Domain: Unsigned Integer 32 bit
    //
    //--------------------------------------------

    private static class DomainUnsignedInteger32
	extends JrDomain.DomainInteger
    {
	/**
	 * Stored size (32+6)/7 = 5, with no prefix bit.
	 */
	public DomainUnsignedInteger32()
	{
	    super( 21, 4 );
	}

	public final SyncType getSyncType() {
	    return( SyncType.UINT);
	}

	public final int CharCount()
	{
	    return( 10 );
	}
    }

    //
    //Domain: Signed Integer 32 bit
    //
    //--------------------------------------------

    private static class DomainInteger32
	extends JrDomain.DomainInteger
    {
	public DomainInteger32() {
	    super( 2, 4 );
	}

	/**
	 * Stored size (32+6)/7 = 5, which DomainDate and DomainTime also build on.
	 */
	public final  int getPrefixBitSize()
	{
	    return( 1 );
	}

	public final SyncType getSyncType() {
	    return( SyncType.INT);
	}

	public final int CharCount()
	{
	    return( 11 );
	}
    }

    //
    //Domain: Integer base class
    //
    //--------------------------------------------

    private static class DomainInteger
	extends JrDomain
    {
	public DomainInteger( int domain, int len )
	{
	    super( domain, len );
	}

	/**
	 * Size in bits divided by 7, rounded up: 1 byte gives 2, 2 give 3, 4 give 5, 8 give 10.
	 */
	public final int getMaxStoredSize() {
	    return( (this.getSize() * 8 + 6) / 7 );
	}

	/**
	 * Reports true for every integer subclass, including BIT and TINY.
	 */
	boolean isIntegral() { return( true ); }
    }

    /**
     * Type 0 with a size, stored size and display width of 1; shares its code and name with
     * CONDITIONAL.
     */
    private static class DomainNull
	extends JrDomain
    {
	public DomainNull()
	{
	    super( 0, 1 );
	}

	public final int getMaxStoredSize()
	{
	    return( 1 );
	}

	public final SyncType getSyncType() {
	    return( SyncType.INT);
	}

	public final int CharCount()
	{
	    return( 1 );
	}
    }

    /**
     * Returned by makeDomain(ANY); size, stored size and display width are all 0.
     */
    private static class DomainConditional
	extends JrDomain
    {
	DomainConditional()
	{
	    super( 0, 0 );
	}

	public final int getMaxStoredSize()
	{
	    return( 0 );
	}

	public final int CharCount()
	{
	    return( 0 );
	}

	public final SyncType getSyncType() {
	    return( SyncType.BIT);
	}
    }
}
