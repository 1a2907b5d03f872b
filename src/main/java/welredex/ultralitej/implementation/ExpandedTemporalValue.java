package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

import java.util.Calendar;
import java.util.Date;

class ExpandedTemporalValue extends TemporalValue {
    static final byte[] numdays = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    char _year;
    byte _month;
    byte _day_of_week;
    char _day_of_year;
    byte _day;
    byte _hour;
    byte _minute;
    byte _second;
    int _microsecond;
    private static final int DATE_STRING_MAX = 15;

    ExpandedTemporalValue(DbPersistence persistence) throws ULjException {
        super(persistence, 0, 0);
    }

    @Override
    void copyToSelf(ExpandedTemporalValue value) {
        _mins = value._mins;
        _msecs = value._msecs;
        expand();
    }

    @Override
    void copyToSelf(TemporalValue value) {
        _mins = value._mins;
        _msecs = value._msecs;
        expand();
    }

    /**
     * Converts the expanded date fields back into jDate minutes and
     * microseconds.
     */
    private void compress() throws ULjException {
        _mins = getJDate();
        // Microseconds count from the start of the minute; for example 12 seconds and 500
        // microseconds give 12000500.
        _msecs = _second * 1000000 + _microsecond;
    }

    /**
     * Expands the jDate minutes and microseconds into the date fields
     * (year, month, day, hour, minute, second and microsecond).
     */
    private void expand() {
        short type = _domain.getType();
        expandJDate(_mins, type);
        // Type 6 is handled as date-only here, so seconds and microseconds keep the zero set by
        // expandJDate.
        if (type != 6) {
            long seconds = _msecs / 1000000;
            long microsecs = _msecs % 1000000;
            _second = (byte) seconds;
            _microsecond = (int) microsecs;
        }
    }

    /**
     * Expands the date and time components of jDate into the date fields.
     */
    void expandJDate(int jDate, int domain) {
        long jDay = DateValue.jDate_DateComponent(jDate);      // Date component of jDate
        long jTime = DateValue.jDate_TimeComponent(jDate);     // Time component of jDate

        long hours = jTime / 60;                                   // Extract hours
        long mins = jTime % 60;                                    // Extract minutes
        _microsecond = 0;
        _second = 0;
        if (domain == 6) {
            _hour = 0;
            _minute = 0;
        } else {
            _minute = (byte) mins;
            _hour = (byte) hours;
        }

        if (domain == 14) {
            _year = 0;
            _month = 0;
            _day_of_week = 0;
            _day_of_year = 0;
            _day = 1;
            // The last store wins, so the day is left 0 for time-only values.
            _day = 0;
        } else                                         // Must calculate Month & Day
        {
            // Day of week as 0 to 6; the offset of 2 lines the day count up with the order of the
            // day names used in getString.
            _day_of_week = (byte) ((jDay + 2) % 7);
            // The day count is turned into a year and day of year on a calendar that starts in
            // March, using 146097 days per 400 years and 1461 days per 4 years, so the leap day
            // falls at the end of each year.
            long M = ((4 * jDay - 1) % 146097);
            _year = (char) (100 * ((4 * jDay - 1) / 146097));
            long T = M | 3;
            long Y = (T / 1461);
            long D = T % 1461;
            _year += (char) Y;
            _day_of_year = (char) ((int) D / 4);
            // Maps a March-based day of year to month and day: 153 days cover five months, for
            // example day 0 gives month 0 (March) day 1 and day 31 gives month 1 (April) day 1.
            M = (5 * _day_of_year + 2) / 153;
            D = (5 * _day_of_year + 2) % 153;
            _month = (byte) M;
            _day = (byte) (D / 5 + 1);
            // set day of year
            if (_month < 10) {
                _month += 2;
                _day_of_year += 59;
                if (DateValue.isLeapYear(_year))
                    _day_of_year++;
            } else {
                // Months 10 and 11 are January and February of the next year; 306 days from March
                // to December are removed so the day of year starts at January.
                _year += 1;
                _month -= 10;
                _day_of_year -= 306;
            }
        }
    }

    int getJDate() {
        long year = 0x00000000FFFFFFFFL & _year;
        long hour = 0x00000000FFFFFFFFL & _hour;
        long min  = 0x00000000FFFFFFFFL & _minute;

        long temp = 0x00000000FFFFFFFFL & DateValue.jDay(_month + 1, _day, _year);

        // For years above 7910 only the day count fits in the int, so hours and minutes are
        // dropped.
        if (year > 7910)           // only the day part is kept for these years
            return (int) temp;
        else
            return (int) (temp + hour * 60 + min);
    }

    void setInternal(TemporalValue jTValue) throws ULjException {
        super.setInternal(jTValue);
        this._domain = jTValue._domain;

        expand();
    }

    Date getJavaDate() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Month is zero-based as Calendar expects; microseconds are cut to whole milliseconds, so
        // 1999 becomes 1.
        c.set(_year, _month, _day, _hour, _minute, _second);
        c.set(java.util.Calendar.MILLISECOND, _microsecond / 1000);
        return c.getTime();
    }

    void setCurrent(int domain) throws ULjException {
        setToCalendar(domain, java.util.Calendar.getInstance());
    }

    /**
     * Domain 14 leaves the date fields as they are and domain 6 leaves the time fields as they are
     * before both are packed again.
     */
    void setToCalendar(int domain, java.util.Calendar cal) throws ULjException {
        if (domain != 14) {
            _year = (char) (cal.get(java.util.Calendar.YEAR));
            _month = (byte) cal.get(java.util.Calendar.MONTH);
            _day = (byte) cal.get(java.util.Calendar.DATE);
        }
        if (domain != 6) {
            _hour = (byte) cal.get(java.util.Calendar.HOUR_OF_DAY);
            _minute = (byte) cal.get(java.util.Calendar.MINUTE);
            _second = (byte) cal.get(java.util.Calendar.SECOND);
            _microsecond = cal.get(java.util.Calendar.MILLISECOND) * 1000;
        }
        compress();
    }

    /* Validate the date order */

    private static int validateDateOrder(String dateFormat) throws ULjException {
        int order = -1;
        if (null == dateFormat)
            JrException.throwException(-201, "date_order");
        else if (0 == Utility.compareToIgnoreCase("YMD", dateFormat)) order = YMD;
        else if (0 == Utility.compareToIgnoreCase("MDY", dateFormat)) order = MDY;
        else if (0 == Utility.compareToIgnoreCase("DMY", dateFormat)) order = DMY;
        else
            JrException.throwException(-201, "date_order", dateFormat);
        return order;
    }

    /**
     * Copy the string using the case of the format string.
     * Characters above 127 are copied as is.
     */
    private static void fmtCpy(StringBuffer buffer, String format, String copy, int len) {
        // The format part must be at least len characters long, since each copied character takes
        // its case from the format character at the same place.
        for (int k = 0; len > 0; len--, k++) {
            char c = copy.charAt(k);
            if (c <= 127) {
                if (Character.isUpperCase(format.charAt(k)))
                    buffer.append(Character.toUpperCase(c));
                else
                    buffer.append(Character.toLowerCase(c));
            } else {
                buffer.append(c);
            }
        }
    }

    String getString(String dateFormat) throws ULjException {
        boolean secondsOutput = false;
        boolean hourOutput = false;

        StringBuffer buffer = new StringBuffer();

        int dfLen = dateFormat.length();
        // Determine whether the format contains 'a', 'A', 'p' or 'P' characters.
        for (int k = 0; k < dfLen; k++) {
            char frmtDigit = dateFormat.charAt(k);

            if (frmtDigit == 'A' || frmtDigit == 'a' || frmtDigit == 'P' || frmtDigit == 'p') {
                hourOutput = true;
                break;
            }
        }

        // This loop builds the output from the format sections.
        char prevSep = ' ';                 // Default value.
        for (int k = 0; k < dfLen; ) {
            char currFmt = dateFormat.charAt(k);
            currFmt = Character.toUpperCase(currFmt);    // The format might be matched by a case insensitive match.

            if (!isLetterOrDigit(currFmt)) {            // Output the separators
                prevSep = currFmt;
                buffer.append(currFmt);
                k++;
            } else if (currFmt == 'E') ++k;                // Must skip it.
            else if (currFmt == 'M' || currFmt == 'D' || currFmt == 'Y' ||      // Match digit or 'text'
                    currFmt == 'J' || currFmt == 'A' || currFmt == 'H' ||
                    currFmt == 'N' || currFmt == 'S' || (currFmt == 'P' && _hour >= 12)) {
                // Format sections:
                // YY / YYYY         year (2 or 4 digits)
                // M / MM            month number, MMM / MMMM month name (after ':' it is the minute)
                // D / DD            day of week number / day, DDD / DDDD day name
                // J                 day of year
                // H                 hour, N minute, S second, the second S section is the fraction
                // A                 AM or PM, P PM after noon

                int currFrmtCnt;                         // how many consecutive format characters.
                for (currFrmtCnt = 1; k + currFrmtCnt < dfLen; currFrmtCnt++)// count it.
                    if (Character.toUpperCase(dateFormat.charAt(k + currFrmtCnt)) != currFmt) break;

                int numOfChar = currFrmtCnt;              // Hold original number of characters.
                int num = 0;                             // value of this section
                char pad = 0;                            // usually, 0 pads do nothing, otherwise, padding value
                boolean calculated = true;                 // is it calculated, i.e. num set?
                int fraction = 0;                        // for fractional seconds

                // Zero padding is used unless the first two format characters differ in case.
                if (currFrmtCnt <= 1 || dateFormat.charAt(k) == dateFormat.charAt(k + 1)) pad = '0';
                String sec = null;           // A string from the date
                switch (currFmt) {
                    // Month Instructions
                    case 'M':
                        // After a ':' an M section prints the minute, so "HH:MM" works as a time.
                        if (prevSep == ':')
                            num = _minute;                               // entered example: DD/MM/YY HH:MM:yy
                        else if (currFrmtCnt <= 2) {
                            num = _month + 1;
                        } else {
                            // Names are indexed from 0, and months or weekdays out of range print
                            // "ERR" rather than throwing.
                            if (_month < 12) {// otherwise invalid month
                                sec = (currFrmtCnt <= 3 ? DateValue.getShortMonthNames() : DateValue.getMonthNames())[_month];
                            } else {
                                sec = "ERR";
                            }
                            calculated = false;
                            pad = 0;
                        }
                        break;

                    // Day Instructions
                    case 'D':
                        if (currFrmtCnt <= 1)
                            num = _day_of_week + 1;
                        else if (currFrmtCnt <= 2)
                            num = _day;
                        else    // n >= 3
                        {
                            if (_day_of_week < 7) {// otherwise invalid day
                                sec = (currFrmtCnt <= 3 ? DateValue.getShortDayNames() : DateValue.getDayNames())[_day_of_week];
                            } else {
                                sec = "ERR";
                            }
                            calculated = false;
                            pad = 0;
                        }
                        break;

                    // Year Instructions
                    case 'Y':
                        if (currFrmtCnt <= 2)
                            num = _year % 100;
                        else
                            num = _year;
                        break;

                    // Day of year Instruction
                    case 'J':
                        num = _day_of_year + 1;
                        break;

                    // Hour Instructions.
                    case 'H':
                        num = _hour;
                        if (hourOutput) {
                            if (num > 12) {
                                num -= 12;
                            } else if (num == 0) {
                                // On a 12-hour clock hour 0 prints as 12 and hours 13 to 23 print
                                // as 1 to 11.
                                num = 12;   // prints 12 at 12 a.m.
                            }
                        }
                        break;

                    case 'P':
                        sec = _hour >= 12 ? "PM" : null;
                        calculated = false;
                        pad = 0;
                        break;

                    case 'A':
                        sec = _hour < 12 ? "AM" : "PM";
                        calculated = false;
                        pad = 0;
                        break;

                    // Minute Instructions
                    case 'N':
                        num = _minute;                                    // entered example: DD/MM/YY HH:mm:ss
                        break;

                    // Second Instructions
                    case 'S':
                        // The first S section is whole seconds and any later S section is the
                        // fraction of a second.
                        if (!secondsOutput) {
                            secondsOutput = true;
                            num = _second;
                        } else {
                            fraction = _microsecond;
                            if (currFrmtCnt > 6) {// precision is limited to 6
                                currFrmtCnt = 6;
                            } else {
                                // Cuts microseconds to the asked precision; for example 123456
                                // with "SS" gives 12.
                                for (int j = currFrmtCnt; j < 6; j++) {
                                    fraction /= 10;
                                }
                            }
                            // With no padding trailing zeros are dropped, so 500000 with "SSS"
                            // prints as "5".
                            if ((pad == 0) && (fraction > 0)) {
                                while ((fraction % 10) == 0) {
                                    fraction /= 10;
                                    currFrmtCnt--;// back off precision for trailing zeroes
                                }
                                pad = '0';
                            }
                        }
                        break;
                    default:
                        break;
                }

                if (sec == null) {
                    if (fraction != 0) {
                        sec = String.valueOf(fraction); // Convert the value to a string.
                    } else {
                        sec = String.valueOf(num);      // Convert the value to a string.
                    }
                    calculated = true;
                }

                int secLen = sec.length();       // Length of the value read
                int outLen = currFrmtCnt;                   // Length of the output buffer section.

                // A number longer than its section is shown as a row of '*' the width of the
                // format, not cut off.
                if (secLen > numOfChar && calculated) {
                    // Is the value longer than the format?
                    outLen = numOfChar;
                    while (--outLen >= 0) buffer.append('*');       // fill output section with *
                } else {
                    // Pad the section if needed
                    if (secLen > outLen)
                        secLen = outLen;                 // Truncate since too long
                    else if (pad != 0) {                  // pad it to fill
                        outLen -= secLen;
                        while (--outLen >= 0)
                            buffer.append(pad);   // Fill with padding character.
                    }
                    fmtCpy(buffer, dateFormat.substring(k, k + numOfChar),
                            sec, secLen);
                }

                k += numOfChar;                         // Skip past consecutive characters
            } else if (currFmt == 'P') ++k;            // No PM marker before noon.
            else                                     // Output other characters as they are
            {
                prevSep = currFmt;
                buffer.append(dateFormat.charAt(k++));
            }
        }
        return buffer.toString();
    }

    void expandString(String dateString) throws ULjException {
        JrDatabase dbImpl = getPersistence().getDatabase();
        if (!expandString(dateString,
                validateDateOrder(dbImpl.getOption("date_order")),
                dbImpl.getOptionInt("nearest_century"))) {
            JrException.throwConvErrException(9, _domain.getType());
        }
    }

    void expandString(String dateString, String dateOrder) throws ULjException {
        JrDatabase dbImpl = getPersistence().getDatabase();
        if (!expandString(dateString,
                validateDateOrder(dateOrder), dbImpl.getOptionInt("nearest_century"))) {
            JrException.throwConvErrException(9, _domain.getType());
        }
    }

    boolean expandStringTest(String dateString) throws ULjException {
        JrDatabase dbImpl = getPersistence().getDatabase();
        return expandString(dateString,
                validateDateOrder(dbImpl.getOption("date_order")),
                dbImpl.getOptionInt("nearest_century"));
    }

    /**
     * Parses the string into the date fields; fmt is 1 (YMD), 2 (MDY) or 3 (DMY).
     */
    private boolean expandString(String source, int fmt, int nearestCentury) throws ULjException {
        boolean fHour = false;    // These are true when the value has already been assigned.
        boolean fDay = false;
        boolean fMonth = false;

        boolean convert = false;
        long theLen = 0L;
        String symbol = null;                  // A word, number or sections of the date - dynamically changing.
        String[] source2 = new String[1];   // Needs to return the string that was acted on.
        JrStack follow = new JrStack();

        // Starts from today's date with the time fields left unchanged; parsed parts then
        // overwrite only what the string gives.
        setCurrent(6); // Default to the current date

        for (source = source.trim();                                 // remove leading and trailing spaces
                source.length() > 0; source = symbol.trim()) {
            char firstChar = source.charAt(0);

            if (Character.isDigit(firstChar)) {
                // The stack holds 6 numbers, so a string with more number groups is rejected
                // before it can overflow.
                if (follow.stacked() >= follow.maxStack()) return false;  // full
                source2[0] = source;
                int ivalue = getNum(source2, follow);
                char sep = separator(source2);
                symbol = source2[0];
                long value = 0xFFFFFFFFL & ivalue;

                // A ':' after a number, or a '.' after the fourth number, starts a time of hours,
                // minutes, seconds and fraction.
                if ((sep == ':') || (sep == '.' && follow.stacked() == 4)) {
                    if (fHour) return false;
                    _hour = (byte) follow.unstack();
                    fHour = true;

                    if (Character.isDigit(symbol.charAt(0))) {
                        int imins = getNum(source2, follow);
                        sep = separator(source2);
                        symbol = source2[0];
                        long mins = 0xFFFFFFFFL & imins;

                        _minute = (byte) follow.unstack();
                        if (sep == ':' || sep == '.') {
                            int iseconds = getNum(source2, follow);
                            sep = separator(source2);
                            symbol = source2[0];
                            long seconds = 0xFFFFFFFFL & iseconds;

                            _second = (byte) follow.unstack();
                            if (sep == '.' || sep == ':') {
                                int imicros = getNum(source2, follow);
                                sep = separator(source2);
                                symbol = source2[0];
                                long micros = 0xFFFFFFFFL & imicros;

                                // Scales the fraction to 6 digits by its typed length: ".5"
                                // becomes 500000 and ".1234567" becomes 123456.
                                long topLength = follow.topLength();
                                while (topLength > 6) {
                                    micros /= 10;
                                    topLength--;
                                }
                                while (topLength < 6) {
                                    micros *= 10;
                                    topLength++;
                                }
                                _microsecond = (int) micros;
                                follow.pop();
                            }
                        }
                    }
                } else {
                    if (!fDay) _day = 1;
                    // A first lone number of 4 or more digits before any month name forces YMD
                    // order.
                    if (!fMonth && follow.stacked() == 1 && follow.topLength() >= 4) {
                        fmt = YMD;
                    } else if (fMonth && !fDay) {
                        _day = (byte) follow.unstack();
                        fDay = true;
                    }
                }
            } else if (isLetter(firstChar)) {
                source2[0] = source;
                String wrd = getStr(source2);
                symbol = source2[0];
                byte saveMonth = _month,
                        saveWkDy = _day_of_week;

                if (wrd.equals("pm") || wrd.equals("p")) {
                    if (!fHour) {
                        if (follow.empty()) return false; // p not ok
                        else {
                            _hour = (byte) follow.unstack();
                            fHour = true;
                        }
                    }
                    if (_hour < 12) _hour += 12;
                } else if (wrd.equals("a") || wrd.equals("am")) {
                    if (!fHour) {
                        if (follow.empty()) return false; // a not ok
                        else {
                            _hour = (byte) follow.unstack();
                            fHour = true;
                        }
                    }
                    if (_hour == 12) _hour = 0;
                    else if (_hour > 12) return false;
                } else {
                    int month = indexOf(DateValue.getMonthNames(), wrd);
                    if (month < 0) month = indexOf(DateValue.getShortMonthNames(), wrd);
                    if (month >= 0) {
                        _month = (byte) month;
                        if (fMonth) return false; // a second month is not ok
                        else {
                            fMonth = true;
                            _day = 1;
                            // In DMY order a number read before the month name is its day.
                            if (fmt == DMY) {
                                fDay = true;
                                if (!follow.empty())
                                    _day = (byte) follow.unstack();
                            }
                        }
                    } else {
                        int weekDay = indexOf(DateValue.getDayNames(), wrd);
                        if (weekDay < 0) weekDay = indexOf(DateValue.getShortDayNames(), wrd);
                        if (weekDay < 0) return false;
                        _day_of_week = (byte) weekDay;
                    }
                }
            } else return false; // strange character -not ok

            convert = true;
        }

        // Analyze the results.

        do {
            // The do-while(false) runs once, acting as a block that each check can leave with
            // return.
            if (follow.empty()) {
                if (!convert) return false;              // nothing was parsed
            } else if (follow.stacked() == 1) {         // Use the format to determine the date.
                if (fMonth) {
                    theLen = follow.topLength();
                    _year = (char) follow.unstack();
                    if (!fDay) _day = 1;
                } else {
                    long len = follow.topLength();
                    long juldate = follow.unstack();// Convert 6 digit date to the date.

                    // Put theYear into Century, year.
                    long quotient = unsignedDivide(juldate, 100);
                    long remainder = unsignedRemainder(juldate, 100, quotient);
                    juldate = quotient;

                    if (len == 6 || len == 8) {
                        _day = (byte) remainder;

                        // Put theMonth into month, year.
                        quotient = unsignedDivide(juldate, 100);
                        remainder = unsignedRemainder(juldate, 100, quotient);
                        _month = (byte) (remainder - 1);
                        _year = (char) quotient;
                    } else if (len == 4) {
                        _day = 1;

                        quotient = unsignedDivide(follow.value[0], 100);
                        remainder = unsignedRemainder(follow.value[0], 100, quotient);

                        // Four digits split into two pairs: YYMM in YMD order and MMYY otherwise,
                        // so 0324 in MDY order is March of year 24.
                        if (fmt == YMD) {
                            _month = (byte) (remainder - 1);
                            _year = (char) quotient;
                        } else    // either m/y or d/y
                        {
                            _month = (byte) (quotient - 1);
                            _year = (char) remainder;
                        }
                    } else return false;                  // other lengths are not accepted
                }
            } else {                                    // check stacked() == 3 (Y M D)
                // Three numbers are taken in the order of the date format; with two, the top one
                // is the month and a day name or month name fills the rest.
                if (follow.stacked() == 3) {
                    // y/m/d: the year is stacked first
                    // m/d/y and d/m/y: the year is stacked last
                    if (fmt != YMD) {
                        theLen = follow.topLength();
                        _year = (char) follow.unstack();
                    }
                    if (fmt != DMY)
                        _day = (byte) follow.unstack();
                }

                if (!fMonth) {
                    _month = (byte) follow.unstack();
                    _month--;
                }

                if (fmt == DMY && !fDay && follow.stacked() > 0)
                    _day = (byte) follow.unstack();

                if ((follow.stacked() > 0) && (fmt == YMD)) {
                    theLen = follow.topLength();
                    _year = (char) follow.unstack();
                }
            }

            // Verify legal range was used.

            if (!follow.empty()) return false;             // too many stacked

            // A year of at most two digits takes a century: below nearest_century it goes to
            // 2000s, otherwise to 1900s.
            if (_year < 100 && theLen <= 2) {
                if (_year < nearestCentury)
                    _year += (2000);
                else
                    _year += (1900);
            }
            if (_year < 1 || _year > 9999) return false;           // year cannot be parsed
            if (_month >= 12 || _month < 0) return false;          // month cannot be parsed
            // numdays gives February 29 days; the next check turns down February 29 outside leap
            // years.
            if (_day == 0 || _day > numdays[_month]) return false; // day cannot be parsed
            if (_month == 1 && _day == 29) {                         // february has 29 days in a leap-year
                if (!DateValue.isLeapYear(_year)) return false;
            }
            if (_hour >= 24) return false;   // hour cannot be parsed
            if (_minute >= 60) return false; // minutes cannot be parsed
            if (_second >= 60) return false; // seconds cannot be parsed

            setNotNull();
            compress();

            return true;
        }
        while (false);
    }

    /**
     * Reads leading digits, pushes the value with its digit count, and leaves the rest of the
     * string in source[0].
     */
    private static int getNum(String[] source, JrStack follow) {
        long value = 0;
        int len = source[0].length();

        int i = 0;
        for (; i < len; i++) {
            if (!Character.isDigit(source[0].charAt(i))) break;
            value = (value * 10) + Character.digit(source[0].charAt(i), 10); // value could overflow!
        }
        if (i < len)                              // Take off the front
            source[0] = source[0].substring(i);
        else
            source[0] = "";
        follow.stack((int) value, i);
        return (int) value;
    }

    /**
     * Get a word and move ahead i.e. parse off the word (include abbreviations)
     */
    private static String getStr(String[] source) {
        String input = source[0];
        StringBuffer buffer = new StringBuffer();
        int k = 0;
        // Words longer than DATE_STRING_MAX are read only up to that many letters; the rest stays
        // in the input.
        for (; k < input.length() && k < DATE_STRING_MAX; k++) {
            char ch = input.charAt(k);
            if (!isLetter(ch)) break;                 // Only need "word-like" token
            buffer.append(Character.toLowerCase(ch)); // build "lower case" string.
        }
        if (k < input.length())
            source[0] = input.substring(k);           // Remove string from input
        else
            source[0] = "";
        return buffer.toString();                   // return working token.
    }

    private static int indexOf(String[] array, String str) {
        // Stops at the first null entry; names are matched without regard to case.
        for (int i = 0; i < array.length && array[i] != null; i++)
            if (str.toLowerCase().equals(array[i].toLowerCase()))
                return i;
        return -1;
    }

    /*
     * Return the separator at the start of the remaining input.
     * Modifies the input string to remove the separator
     * and trim whitespace.
     */
    private static char separator(String[] source) {
        String input = source[0];
        if (input.length() == 0)
            return ' ';

        input = input.trim();
        char ch = input.charAt(0);

        // A separator is taken off and returned; letters and digits stay in the input and give '
        // '.
        if (ch != 0 && !isLetterOrDigit(ch)) {// Don't report any noise as being read.
            source[0] = input.substring(1).trim();  // Remove the separator and trim.
            return ch;
        } else {
            source[0] = input;
            return ' ';
        }
    }

    /** Return the quotient x/y, treating both values as unsigned 64 bit numbers.
     */
    private static final long unsignedDivide( final long x, final long y )
    {
        long quotient;

        if (y == 0L)
            quotient = 0L;
        else if (y > 0L) {
            if (x>=0L) {
                quotient = x/y;
            } else {                // logical shift right one bit
                // A negative x is 2^63 or more as unsigned, so it is halved first to divide
                // without sign trouble.
                long xh = x >>> 1;

                if (xh < y)
                    quotient = 1L;
                else {
                    xh = xh / y * 2L;
                    quotient = xh + ( (x-xh*y)/ y );
                }
            }
        } else {                    // divisor of 2^63 or more: quotient is 0 or 1
            if (x>=0L)
                quotient = 0L;
            else if (x>=y)
                quotient = 1L;
            else
                quotient = 0L;
        }
        return quotient;
    }

    /** Return the remainder x/y.  The quotient obtained
     *  in the unsignedDivide is used.
     */
    private static final long unsignedRemainder( final long x, final long y, final long quotient )
    {
        return x - quotient*y;
    }

    // ************************** Character support ******************************************
    private static boolean isLetter( char c )
    {
        return Character.isLetter( c );
    }

    private static boolean isLetterOrDigit( char c )
    {
        return Character.isLetterOrDigit( c );
    }

    /**
     * A fixed stack of up to 6 parsed numbers, each with its digit count; callers check the size
     * before pushing.
     */
    private static final class JrStack {
        private static final int MAX_STACK = 6;
        int pos = 0;
        int value[] = new int[ MAX_STACK ];
        int length[] = new int[ MAX_STACK ];                                        // digit counts of the values

        void stack(int v, int len) {
            value[pos] = v;
            length[pos] = len;
            pos++;
        }

        int unstack() {
            pos--;
            return value[pos];
        }

        void pop() {
            pos--;
        }

        int topLength() {
            return length[pos - 1];
        }

        boolean empty() {
            return pos <= 0;
        }

        int stacked() {
            return pos;
        }

        int maxStack() {
            return MAX_STACK;
        }
    }

}
