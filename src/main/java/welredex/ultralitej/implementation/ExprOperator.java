/*
 * Abstract base for operator nodes in an expression tree: it holds the operator code, an execution
 * number and the result value that generate creates and set updates. Static helpers pick the
 * domain two operands are compared in, by climbing a type hierarchy held in the getSuperType and
 * maxSuperType tables, and size string and binary domains derived from other types. Operator
 * prototypes are packed ints whose fields are read through SqlSemantics; lookupImplementation
 * picks a prototype for the operand domains, and initializeImplementation sends its init code to
 * one of the init_ hooks, which are empty here and overridden by subclasses.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

abstract class ExprOperator extends Expr {

    /**
     * Operator code set by the constructor or setOperator and grouped by getOperatorGroup.
     */
    protected short _operator;
    protected short _execution_no;

    /**
     * Result value created by generate, returned by getValue and overwritten in place by set.
     */
    protected JrValue _value;

    ExprOperator(final short pos, short operator) {
        super(pos);
        _operator = operator;
    }

    /**
     * The source's value goes through duplicate() instead of sharing the reference; when the
     * source has no value, this node's _value is left as it was.
     */
    void cloneAssign(Expr from)
    throws
        ULjException
    {
        super.cloneAssign(from);
        ExprOperator qoper = (ExprOperator) from;
        _execution_no = qoper._execution_no;
        if (qoper._value != null)
            _value = (JrValue) qoper._value.duplicate();
    }

    // Returns a decimal domain wide enough for the integer digits
    // and the scale of both operand domains.
    protected static final JrDomain combineNumericDomains(JrDomain dom1,
                                                          JrDomain dom2)
    throws
        ULjException
    {
        int prec1 = dom1.getPrecision();
        int scale1 = dom1.getScale();
        int prec2 = dom2.getPrecision();
        int scale2 = dom2.getScale();

        // Example: precision 10 scale 2 (8 integer digits) with precision 6 scale 4 (2 integer
        // digits) gives scale 4 and 8 integer digits, so the result is precision 12, scale 4; no
        // upper limit is applied here.
        int result_scale = (scale1 >= scale2) ? scale1 : scale2;

        int int_prec_1 = prec1 - scale1;
        int int_prec_2 = prec2 - scale2;

        int result_int_prec = (int_prec_1 >= int_prec_2) ? int_prec_1 : int_prec_2;

        return JrDomain.makeDomain(3,
            result_int_prec + result_scale, result_scale);
    }

    /**
     * Acts only when this node's domain has type 9 or 11 with size 0, taking the size from the
     * right operand's domain; any other domain is left alone.
     */
    final void createDefaultStringDomain(Preparer prep, Expr rhs)
    throws
        ULjException
    {
        if (_domain.getType() == 9 && _domain.getSize() == 0) {
            // An ExprInput right operand cannot supply a size, so -157 is raised instead.
            if (rhs instanceof ExprInput)
                throwException(-157);
            else _domain = Factory.createDomain(9, getStringDomainSize(rhs._domain, prep));
        } else if (_domain.getType() == 11 && _domain.getSize() == 0) {
            if (rhs instanceof ExprInput)
                throwException(-157);
            else _domain = Factory.createDomain(11, getBinaryDomainSize(rhs._domain, prep));
        }
    }

    /**
     * The arguments are passed swapped: this is true when type2 is a supertype of type1 as
     * JrDomain defines it.
     */
    protected static final boolean domainIsSubType(int type1, int type2)
    {
        return JrDomain.domainIsSuperType(type2, type1);
    }

    void generate(final Preparer prep)
    throws
        ULjException
    {
        // Conditional nodes get no value object; the other nodes get one once the domain is
        // settled.
        if (!isConditional()) {
            switch (_domain.getType()) {
              case 14:
              case 6:
              case 13:
              case 12:
              case 10:
                _value = generateValue(prep);
                break;
              default:
                // A NULL domain is replaced with type 19 before the value is built, so the value
                // always has a concrete domain.
                if (_domain == JrDomain.NULL)
                    _domain = JrDomain.makeDomain(19);
                _value = generateValue();
            }
        }
    }

    protected final JrDomain getCompareDomain(Preparer prep,
                                              JrDomain dom1,
                                              JrDomain dom2)
    throws
        ULjException
    {
        int type1 = dom1.getType();
        short type2 = dom2.getType();
        JrDomain result;

        // An operand of type 0 gives way to the other operand's domain, unchanged.
        if (type1 == 0)
            result = dom2;
        else if (type2 == 0)
            result = dom1;
        else {
            int type;
            // Equal types win first; type 14 wins only when it is on the left side, because type2
            // is not tested against 14 here.
            if (type1 == type2)
                type = type1;
            else if (type1 == 14)
                type = 14;
            else if (matchesSubDomains(
                        type1,
                        type2,
                        19,
                        1
                     ))
                type = 1;
            else if (matchesSubDomains(type1,
                                       type2,
                                       22,
                                       2
                     ))
                type = 2;
            else if (matchesSubDomains(
                        type1,
                        type2,
                        21,
                        20
                     ))
                type = 20;
            else {
                // Both tops equal: take type2 if type1 is already below it; otherwise climb the
                // getSuperType chain from type1, for example 1 then 2 then 20 then 3, and stop at
                // the first type that type2 sits under.
                int max_super_type1 = maxSuperType(type1);
                int max_super_type2 = maxSuperType(type2);
                if (max_super_type1 == max_super_type2) {
                    if (domainIsSubType(type1, type2))
                        type = type2;
                    else {
                        int super_type1 = type1;
                        while (!domainIsSubType(type2, super_type1))
                            super_type1 = getSuperType(super_type1);
                        type = super_type1;
                    }
                } else if (max_super_type1 == 13 || max_super_type2 == 13)
                    type = 13;
                else if (max_super_type1 == 29
                      || max_super_type2 == 29)
                    type = 29;
                else if (max_super_type1 == 10
                      && max_super_type2 == 12)
                    if (domainIsSubType(max_super_type1, 9)
                            && type2 == 11)
                        type = 11;
                    else
                        type = 12;
                else if (max_super_type2 == 10
                      && max_super_type1 == 12)
                    if (domainIsSubType(max_super_type2, 9)
                            && type1 == 11)
                        type = 11;
                    else
                        type = 12;
                else if (matchesDomains(
                            max_super_type1,
                            max_super_type2,
                            3,
                            5
                         ))
                    type = 5;
                else
                    type = 3;
            }

            // An operand already of the chosen type supplies its domain, keeping its size or
            // precision; only otherwise is a new domain made.
            if (type1 == type)
                result = dom1;
            else if (type2 == type)
                result = dom2;
            else if (type == 9) {
                // Example: string sizes 10 and 25 give a type 9 domain of size 25.
                int size1 = getStringDomainSize(dom1, prep);
                int size2 = getStringDomainSize(dom2, prep);
                if (size2 > size1) size1 = size2;
                result = JrDomain.makeDomain(9, size1);
            } else if (type == 3) {
                JrDomain dom1_f = getNumericDomain(prep, dom1);
                JrDomain dom2_f = getNumericDomain(prep, dom2);

                dom1_f = combineNumericDomains(dom1_f, dom2_f);
                result = dom1_f;
            } else if (type == 11) {
                result = JrDomain.makeDomain(11, 1);
            } else result = JrDomain.makeDomain(type);
        }
        return result;
    }

    short getOperator() { return _operator; }

    int getOperatorGroup(int op_code)
    {
        // Codes 28 to 33 collapse to 1, so 30 gives 1 while 5 gives 5; the fall-through into
        // default only breaks.
        switch (op_code) {
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                op_code = 1;
            default: break;
        }
        return op_code;
    }

    protected static int getBinaryDomainSize(JrDomain dom, Preparer prep)
    throws
        ULjException
    {
        short type = dom.getType();
        int result;

        // Fixed byte sizes for each type: 1 for 11, 19 and 24, 2 for 1 and 22, 4 for 2 and 21, and
        // 8 for 20 and 23.
        switch (type) {
            case 11:
            case 19:
            case 24:
                result = 1;
                break;
            case 1:
            case 22:
                result = 2;
                break;
            case 2:
            case 21:
                result = 4;
                break;
            case 20:
            case 23:
                result = 8;
                break;
            default:
                // Other types raise a conversion error toward type 11; the result = 0 after the
                // call only gives the variable a definite value for the compiler.
                JrException.throwConvErrException(
                    type,
                    11
                );
                result = 0;
                break;
        }
        return result;
    }

    private static int getOptionStringSize(String opt_name, Preparer prep)
    throws
        ULjException
    {
        // The size is the length of the option's current text, so it follows the database's
        // configured format.
        return prep.getDbOption(opt_name).length();
    }

    protected static int getStringDomainSize(JrDomain dom, Preparer prep)
    throws
        ULjException
    {
        int result;
        int type = dom.getType();
        // Example: a type 3 domain of precision 10 gives 12 characters; types 13 and 14 add 5 to
        // their format length, type 0 gives 1, and types 10 and 12 use Short.MAX_VALUE.
        switch (type) {
            case 0:
                result = 1;
                break;
            case 3:
                result = dom.getPrecision() + 2;
                break;
            case 6:
                result = getOptionStringSize("date_format", prep);
                break;
            case 13:
                result = getOptionStringSize("timestamp_format", prep);
                result += 5;
                break;
            case 14:
                result = getOptionStringSize("time_format", prep);
                result += 5;
                break;
            case 10:
            case 12:
                result = Short.MAX_VALUE;
                break;
            default:
                result = dom.CharCount();
        }
        return result;
    }

    // Returns the type one level "up" from the given type.
    protected static int getSuperType(int type)
    {
        int result;
        // The chains end at types that map to themselves: 24, 19, 22, 21, 23 lead to 3; 1, 2, 20
        // lead to 3; 4 leads to 5; 6 and 14 lead to 13; unlisted types return unchanged.
        switch (type) {

          case 1:
            result = 2;
            break;

          case 2:
            result = 20;
            break;

          case 3:
            result = 3;
            break;

          case 4:
            result = 5;
            break;

          case 5:
            result = 5;
            break;

          case 6:
            result = 13;
            break;

          case 9:
            result = 9;
            break;

          case 10:
            result = 10;
            break;

          case 11:
            result = 11;
            break;

          case 12:
            result = 12;
            break;

          case 13:
            result = 13;
            break;

          case 14:
            result = 13;
            break;

          case 19:
            result = 22;
            break;

          case 20:
            result = 3;
            break;

          case 21:
            result = 23;
            break;

          case 22:
            result = 21;
            break;

          case 23:
            result = 3;
            break;

          case 24:
            result = 19;
            break;

          case 29:
            result = 29;
            break;

          default:
            result = type;

        }
        return result;
    }

    JrValue getValue()
    throws
        ULjException
    {
        return _value;
    }

    void setOperator(short oper_type) { _operator = oper_type; }

    /**
     * Writes into the value object made by generate, so generate must already have run; the null
     * flag follows the incoming value.
     */
    void set(JrValue value)
    throws
        ULjException
    {
        _value.setInternal(value);
        _is_null = value.isNull();
    }

    void initializeImplementation(Preparer prep, int prototype)
    throws
        ULjException
    {
        // Codes 6 and 9 raise conversion errors toward 3 (from 14 and 13 respectively); codes not
        // listed, such as 3 or 11, do nothing.
        int init_code = extractInitCode(prototype);
        switch (init_code) {
            case 0:
                init_dop_scalar(prep, prototype);
                break;
            case 1:
                init_unminus_numeric(prep, prototype);
                break;
            case 2:
                init_comparison(prep);
                break;
            case 4:
                init_logical();
                break;
            case 5:
                init_swap_args(prep, prototype);
                break;
            case 6:
                JrException.throwConvErrException(
                    14,
                    3
                );
                break;
            case 7:
                init_arg_to_num(prep, prototype);
                break;
            case 8:
                init_arg_to_num_swap(prep, prototype);
                break;
            case 9:
                JrException.throwConvErrException(
                    13,
                    3
                );
                break;
            case 10:
                init_args_to_bigint(prep);
                break;
            case 12:
                init_arg2_to_double(prep);
                break;
            case 13:
                init_arg1_to_double(prep);
                break;
            case 14:
                init_addsub(prep);
                break;
            case 15:
                init_mul(prep);
                break;
            case 16:
                init_dop_divide(prep, prototype);
                break;
            case 17:
                init_div(prep);
                break;
            case 18:
                init_concat(prep);
                break;
            case 19:
                init_remnum(prep, prototype);
                break;
            case 20:
                init_cast(prep);
                break;
            case 21:
                init_like(prep);
                break;
            case 22:
                init_is_expr();
                break;
            case 23:
                init_is_null();
                break;
            case 24:
                init_in(prep);
                break;
        }
    }

    void init_cast(Preparer prep)
    throws
        ULjException
    {
    }

    void init_comparison(Preparer prep)
    throws
        ULjException
    {
    }

    void init_dop_scalar(Preparer prep, int prototype)
    throws
        ULjException
    {
    }

    void init_dop_divide(Preparer prep, int prototype)
    throws
        ULjException
    {
    }

    void init_logical()
    throws
        ULjException
    {
    }

    void init_swap_args(Preparer prep, int prototype)
    throws
        ULjException
    {
    }

    void init_arg_to_num(Preparer prep, int prototype)
    throws
        ULjException
    {
    }

    void init_arg_to_num_swap(Preparer prep, int prototype)
    throws
        ULjException
    {
    }

    void init_arg1_to_double(Preparer prep)
    throws
        ULjException
    {
    }

    void init_arg2_to_double(Preparer prep)
    throws
        ULjException
    {
    }

    void init_args_to_bigint(Preparer prep)
    throws
        ULjException
    {
    }

    void init_addsub(Preparer prep)
    throws
        ULjException
    {
    }

    void init_div(Preparer prep)
    throws
        ULjException
    {
    }

    void init_mul(Preparer prep)
    throws
        ULjException
    {
    }

    void init_is_expr()
    throws
        ULjException
    {
    }

    void init_in(Preparer prep)
    throws
        ULjException
    {
    }

    void init_is_null()
    throws
        ULjException
    {
    }

    void init_concat(Preparer prep)
    throws
        ULjException
    {
    }

    void init_like(Preparer prep)
    throws
        ULjException
    {
    }

    void init_remnum(Preparer prep, int prototype)
    throws
        ULjException
    {
    }

    void init_unminus_numeric(Preparer prep, int prototype)
    throws
        ULjException
    {
    }

    /**
     * Scans prototypes from begin up to end, reading at least one entry even when begin is not
     * below end, because of the do-while.
     */
    protected static final int lookupImplementation(
        int[] prototypes,
        short begin,
        short end,
        JrDomain dom)
    {
        int lookup_type = 0;
        int default_lookup_type = 0;
        int prototype;
        short prototype_domain;
        short domain_code = dom.getType();
        int i = begin;
        do {
            prototype = prototypes[i++];
            prototype_domain = extractLHSDomain(prototype);

            // Only entries whose prototype type is 2 count; the first whose left domain is a
            // supertype of dom's type is returned at once.
            if (SqlSemantics.getPrototypeType(prototype) == 2)
                if (JrDomain.domainIsSuperType(prototype_domain, domain_code))
                    return prototype;
                else {
                    // Otherwise the last entry narrower than dom is remembered, and the last
                    // type-2 entry serves as a default.
                    if (JrDomain.domainIsSuperType(domain_code, prototype_domain))
                        lookup_type = prototype;
                    default_lookup_type = prototype;
                }
        } while (i < end);

        // With no fit and no type-2 entry, the last prototype read is returned; a value of 0
        // counts as "none found".
        if (lookup_type != 0)
            return lookup_type;
        else if (default_lookup_type != 0)
            return default_lookup_type;
        return prototype;
    }

    /**
     * Here only entries whose type is not 2 count, and a null domain is treated as type code 0.
     */
    protected static final int lookupImplementation(
        int[] prototypes,
        short begin,
        short end,
        JrDomain dom1,
        JrDomain dom2)
    {
        int lookup_type_1 = 0;

        short domain_1_code = (dom1 == null) ? 0 : dom1.getType();

        short domain_2_code = (dom2 == null) ? 0 : dom2.getType();

        int prototype;
        do {
            prototype = prototypes[begin++];
            short prototype_domain_1 = extractLHSDomain(prototype);
            short prototype_domain_2 = extractRHSDomain(prototype);

            if (SqlSemantics.getPrototypeType(prototype) != 2) {
                boolean sub_domain_2 = JrDomain.domainIsSuperType(prototype_domain_2, domain_2_code);
                boolean sub_domain_1 = JrDomain.domainIsSuperType(prototype_domain_1, domain_1_code);

                // A prototype that covers both operand types is returned at once; otherwise the
                // last one related to each side in either direction is kept.
                if (sub_domain_2 && sub_domain_1)
                    return prototype;
                if (sub_domain_1 || JrDomain.domainIsSuperType(domain_1_code, prototype_domain_1))
                    if (sub_domain_2 || JrDomain.domainIsSuperType(domain_2_code, prototype_domain_2))
                        lookup_type_1 = prototype;
            }
        } while (begin < end);

        if (lookup_type_1 != 0)
            return lookup_type_1;

        // With no related entry, the last prototype read is returned.
        return prototype;
    }

    /**
     * Exact equality in either order, so (5, 3, 3, 5) and (3, 5, 3, 5) are both true.
     */
    protected static final boolean matchesDomains(int domain_1,
                                                  int domain_2,
                                                  int super_1,
                                                  int super_2)
    {
        return (
               ((domain_1 == super_1) && (domain_2 == super_2))
            || ((domain_2 == super_1) && (domain_1 == super_2))

        );
    }

    /**
     * Same pairing as matchesDomains, but each side only has to be a subtype of its partner.
     */
    protected static final boolean matchesSubDomains(int domain_1,
                                                     int domain_2,
                                                     int super_1,
                                                     int super_2)
    {
        return (domainIsSubType(domain_1, super_1) && domainIsSubType(domain_2, super_2))
                || (domainIsSubType(domain_2, super_1) && domainIsSubType(domain_1, super_2));
    }

    /**
     * Gives the end of the getSuperType chain in one step, for example 24 gives 3 just as 24, 19,
     * 22, 21, 23, 3 does; the two tables must stay in step, because getCompareDomain climbs one
     * and compares the ends from the other.
     */
    protected static final int maxSuperType(int type)
    {
        int result;
        switch (type) {
          case 1:
            result = 3;
            break;

          case 2:
            result = 3;
            break;

          case 3:
            result = 3;
            break;

          case 4:
            result = 5;
            break;

          case 5:
            result = 5;
            break;

          case 6:
            result = 13;
            break;

          case 9:
            result = 9;
            break;

          case 10:
            result = 10;
            break;

          case 11:
            result = 11;
            break;

          case 12:
            result = 12;
            break;

          case 13:
            result = 13;
            break;

          case 14:
            result = 13;
            break;

          case 19:
            result = 3;
            break;

          case 20:
            result = 3;
            break;

          case 21:
            result = 3;
            break;

          case 22:
            result = 3;
            break;

          case 23:
            result = 3;
            break;

          case 24:
            result = 3;
            break;

          case 29:
            result = 29;
            break;

          default:
            result = type;

        }
        return result;
    }

    Expr substituteGroupBy(ExprIter iter, ExprList list)
    throws
        ULjException
    {
        // Delegates to the three-argument form, passing this node as the expression to substitute.
        return substituteGroupBy(iter, list, this);
    }

    /**
     * These helpers unpack single fields of a packed prototype int through SqlSemantics.
     */
    protected static short extractFlags(int prototype)
    {
        return SqlSemantics.getPrototypeType(prototype);
    }

    protected static short extractLHSDomain(int prototype)
    {
        return SqlSemantics.getPrototypeDomainLhs(prototype);
    }

    protected static short extractRHSDomain(int prototype)
    {
        return SqlSemantics.getPrototypeDomainRhs(prototype);
    }

    protected static short extractResultDomain(int prototype)
    {
        return SqlSemantics.getPrototypeDomainResult(prototype);
    }

    protected static short extractInitCode(int prototype)
    {
        return SqlSemantics.getPrototypeInitCode(prototype);
    }

    protected static short extractExecCode(int prototype)
    {
        return SqlSemantics.getPrototypeExecCode(prototype);
    }

    protected void setExecutionNumber(int execution_number)
    {
        // The cast to short keeps only the low 16 bits, so numbers outside the short range wrap.
        _execution_no = (short) execution_number;
    }
}
