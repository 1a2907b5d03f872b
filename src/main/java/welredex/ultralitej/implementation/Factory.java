package welredex.ultralitej.implementation;

import welredex.ultralitej.DecimalNumber;
import welredex.ultralitej.ULjException;

/**
 * Supply convenient methods for creating objects.
 * This class makes it easier to call the right constructors and
 * maintain the right classes.
 */
class Factory {

    static DecimalNumber createDecimalNumber(
        final int precision,
        final int scale)
    throws ULjException
    {
        // Type 3 is the type that createValue maps to NumericValue, and the cast to DecimalNumber
        // depends on that mapping.
        JrDomain d = JrDomain.makeDomainCheck(3, precision, scale);
        return (DecimalNumber)createValue(d);
    }

    static JrDomain createDomain(final int type)
    throws ULjException
    {
        // Domains given without size or scale use 0 for both.
        return JrDomain.makeDomainCheck(type, 0, 0);
    }

    static JrDomain createDomain(final int type, final int size)
    throws ULjException
    {
        return JrDomain.makeDomainCheck(type, size, 0);
    }

    static JrDomain createDomain(
        final int type,
        final int size, final int scale)
    throws ULjException
    {
        return JrDomain.makeDomainCheck(type, size, scale);
    }



    static JrValue createKeyValue(
        final int baseType)
    throws ULjException
    {
        // No database is passed, so type 2 takes the database-free path that yields the Int32Value
        // this cast expects.
        Int32Value value = (Int32Value)Factory.createValue(JrDomain.makeDomain(2),
            null);
        value.set(baseType);
        return value;
    }

    /**
     * Returns a value of the given domain type.
     *
     * <p></p>This method should be used when the domain type may be a LONG type,
     * because those values are created by the persistence of the database.
     *
     * @param domain the domain type and size
     * @param db     the database, may be null
     */
    static JrValue createValue(
	final JrDomain domain,
        final JrDatabase db)
    throws ULjException
    {
	// p stays null when no database is given. The temporal types take p as it is, but types 12 and
	// 10 call methods on p and so need a non-null db.
	DbPersistence p = null;
        if (db != null) {
	    p = db.getPersistence();
        }

	JrValue v;
        switch (domain.getType()) {
        case 14: {
	    v = new TimeValue(p);
	    break;
        }
        case 6: {
	    v = new DateValue(p);
            break;
        }
        case 13: {
	    v = new TimestampValue(p);
            break;
        }
        case 12:
            v = p.createBlob();
            break;

        case 10:
	    v = p.createClob();
            break;

        // All other types go to the overload that needs no database.
        default:
            v = Factory.createValue(domain);
        }
        return v;
    }

    /**
     * Returns a value of the given domain type.
     *
     * @param domain the domain type and size
     * @return the requested object
     */
    static JrValue createValue(final JrDomain domain)
    throws ULjException
    {
	JrValue v;
        switch (domain.getType()) {
        case 2: {
	    v = new Int32Value();
            break;
        }
        case 20: {
	    v = new Int64Value();
            break;
        }
        case 21: {
	    v = new UnsignedInt32Value();
            break;
        }
        case 23: {
	    v = new UnsignedInt64Value();
            break;
        }
        case 1: {
	    v = new Int16Value();
            break;
        }
        case 22: {
	    v = new UnsignedInt16Value();
            break;
        }
        case 24: {
	    v = new BitValue();
            break;
        }
        case 19: {
	    v = new UnsignedInt8Value();
            break;
        }
        case 3: {
	    v = new NumericValue(domain);
            break;
        }
        case 4: {
	    v = new RealValue();
            break;
        }
        case 5: {
	    v = new DoubleValue();
            break;
        }
        case 9: {
	    v = new CharValue(domain.getSize());
            break;
        }
        case 11: {
	    v = new BinaryValue(domain);
            break;
        }
        case 29: {
	    v = new UUIDValue();
            break;
        }
        default:
	    // v is assigned here so that every path leaves it definitely assigned under Java's rules.
	    v = null;
            JrException.throwException(-300,
                "domain");
        }
        return v;
    }

    static JrConnection newConnection(final JrDatabase db)
    throws ULjException
    {
        return new JrConnection(db);
    }

    static ExpandedTemporalValue createExpandedTemporalValue(
        final DbPersistence stream) throws ULjException {
       return new ExpandedTemporalValue(stream);
    }

}
