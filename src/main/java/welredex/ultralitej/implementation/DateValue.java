/*
 * Holds a date as an unsigned minute count in _mins, cut back to midnight, except for years past
 * 7910, which are stored as a day number with the top five bits set. Every non-null value enters
 * through the private copyToSelf(int), which does that truncation and clears the null flag,
 * whether the source is another temporal value, the current time, a Calendar or a packed row.
 * Static helpers split and build these encoded values, and a converter registered at class load
 * turns a date into other value types.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

class DateValue extends TemporalValue {

	static String[] _short_day_names;
	static String[] _day_names;
	static String[] _short_month_names;
	static String[] _month_names;

	static String[] getDayNames() throws ULjException {
		// The loader runs only on first use; the field is then returned as it stands.
		if (_day_names == null) {
			JrMsgs.loadDayNames();
		}
		return _day_names;
	}

	static String[] getShortDayNames() throws ULjException {
		if (_short_day_names == null) {
			JrMsgs.loadShortDayNames();
		}
		return _short_day_names;
	}

	static String[] getMonthNames() throws ULjException {
		if (_month_names == null) {
			JrMsgs.loadMonthNames();
		}
		return _month_names;
	}

	static String[] getShortMonthNames() throws ULjException {
		if (_short_month_names == null) {
			JrMsgs.loadShortMonthNames();
		}
		return _short_month_names;
	}

	// Check whether a given year is a leap-year
	public static final boolean isLeapYear(int year) {

		// Masks to an unsigned value so a negative int is tested as a large positive year.
		// Example: 1900 divides by 100 but leaves 300 modulo 400, so it is not a leap year; 2000
		// leaves 0 and is one.
		long yr = 0xffffffffL & year;

		if (0 != yr % 4) {
			return false;
		}
		if (0 == yr % 100) {
			if (0 != yr % 400) {
				return false;
			}
		}
		return true;
	}

	DateValue(DbPersistence persistence) throws ULjException {
		super(persistence, JrDomain.makeDomain(6));
	}

	@Override
	protected String getTemporalFormatString(DbPersistence persistence)
			throws ULjException {
		return getTemporalFormatString(persistence, "date_format");
	}

	void copyToSelf(ExpandedTemporalValue source) {

		if (source.isNull()) {
			setNull(true);
		} else {
			copyToSelf(source._mins);
		}
	}

	void copyToSelf(TemporalValue source) {

		if (source.isNull()) {
			setNull(true);
		} else {
			copyToSelf(source._mins);
		}

	}

	// Private helper
	private void copyToSelf(int mins) {

		// Dates carry no sub-minute part, so the millisecond field is zeroed.
		_msecs = 0;
		// Values flagged in the high bits hold a day number and have no time part
		if ((mins & 0xf8000000) != 0xf8000000) {
			// Mask off the time part of the minute count
			long lDate = 0xffffffffL & mins;
			// Drops the minutes within the day; example: 3000 leaves 3000 % 1440 = 120, giving
			// 2880, the start of day 2.
			lDate = lDate - (lDate % 1440L);
			mins = (int) lDate;
		}
		_mins = mins;
		setNotNull();
	}

	public final Value duplicate() throws ULjException {
		DateValue v = new DateValue(_persistence);
		v.setNull(isNull());
		v.copyToSelf(this);
		return v;
	}

	int pack(byte[] buffer, int bufPos, int bufDataSize, int version)
			throws ULjException {
		return bufPos
				+ Utility.packRowpackedLong(buffer, bufPos,
						0xffffffffL & _mins, false);
	}

	int unpack(byte[] buffer, int bufPos, int bufDataSize, int version)
			throws ULjException {
		// getNextOffset is read after unpackRowpackedLong, so the two calls must stay in this
		// order to return the offset past this field.
		copyToSelf((int) Utility.unpackRowpackedLong(buffer, bufPos));
		return Utility.getNextOffset();
	}

	int unpack(InputStream istream, byte[] buffer, int bufPos, int bufDataSize)
			throws ULjException, IOException {
		copyToSelf((int) Utility.unpackRowpackedLong(istream));
		// Returns bufDataSize as given.
		return bufDataSize;
	}

	static int jDate_DateComponent(int jDate) {
		long aJDt = 0xffffffffL & jDate;

		// Values above 4160749567 have all five top bits set and hold a day number, returned with
		// the flag stripped; others are minute counts, so 3000 gives day 3000 / 1440 = 2.
		if (aJDt > 4160749567L)
			return (int) (aJDt & ~0xf8000000L);
		else
			return (int) (aJDt / 1440L);
	}

	static int jDate_TimeComponent(int jDate) {
		long aJDt = 0xffffffffL & jDate;

		// Flagged day numbers have no time part; otherwise 3000 gives 3000 % 1440 = 120 minutes.
		if (aJDt > 4160749567L)
			return 0;
		else
			return (int) (aJDt % 1440L);
	}

	// Return Julian date for a specified calendar date
	static int jDay(int month, int day, int year) {

		long lMonth = 0xffffffffL & month;
		long lDay = 0xffffffffL & day;
		long lYear = 0xffffffffL & year;
		long yr = lYear;
		long jd = 0L;

		// Year 0 leaves jd at 0.
		if (lYear != 0L) {
			// Shifts months so March is 0 and January and February become 10 and 11 of the
			// previous year; example: January 2000 becomes month 10 of 1999, so century is 19 and
			// yearInCentury 99.
			if (lMonth > 2)
				lMonth += -3;
			else {
				lMonth += 12 - 3;
				lYear -= +1;
			}

			long century = lYear / 100;
			long yearInCentury = lYear - 100 * century;

			jd = TemporalValue.dayNo(century, yearInCentury, lMonth, lDay);
			// Tests the caller's year as passed, before the January and February shift.
			if (yr > 7910) {
				// Too large for a minute count: store a flagged day number
				jd |= 0xf8000000L;
			} else {
				jd *= 1440L;
			}
		}
		// A flagged value exceeds the int range and comes out negative; the unsigned masks in the
		// readers undo this.
		return (int) jd;
	}

	static int jToday(DbPersistence persistence) throws ULjException {
		ExpandedTemporalValue today = Factory
				.createExpandedTemporalValue(persistence);
		today.setCurrent(6);

		return today.getJDate();
	}

	void set(int minutes, int day_minutes) throws ULjException {
		// Stores under the lock on the shared database list.
		synchronized (DbMgr._databases) {
			copyToSelf(minutes);
		}
	}

	public final synchronized void setCurrent() throws ULjException {
		ExpandedTemporalValue now = Factory
				.createExpandedTemporalValue(getPersistence());
		now.setCurrent(6);
		copyToSelf(now._mins);
	}

	void setInternal(Date valIn) throws ULjException {

		ExpandedTemporalValue exval = Factory
				.createExpandedTemporalValue(getPersistence());

		// Calendar.getInstance uses the default time zone and locale, so the stored day depends on
		// them.
		Calendar cal = Calendar.getInstance();
		cal.setTime(valIn);

		exval.setToCalendar(6, cal);

		// set up given time ..
		copyToSelf(exval._mins);
	}

	long getLongInternalSync() {
		return _mins;
	}

	void setInternalSync(long valIn) throws ULjException {
		// Rejects writes on a read-only value before storing; the long is cut to its low 32 bits.
		checkReadOnly();
		set((int) valIn, 0);
	}

	void ymd(int year, int month, int day) throws ULjException {
		Calendar now = Calendar.getInstance();

		now.set(Calendar.YEAR, year);
		// Calendar.MONTH counts from 0 and month is passed as given; the time-of-day fields keep
		// the current time until copyToSelf cuts them off.
		now.set(Calendar.MONTH, month);
		now.set(Calendar.DAY_OF_MONTH, day);

		ExpandedTemporalValue datep = Factory
				.createExpandedTemporalValue(getPersistence());
		datep.setToCalendar(6, now);

		copyToSelf(datep._mins);
	}

	/**
	 * Created at class load and placed in _table[5] by the static block below, so it is registered
	 * once DateValue is initialized.
	 */
	private static JrPrimitiveDateConverter _dateConverter = new JrPrimitiveDateConverter();

	private static class JrPrimitiveDateConverter extends JrPrimitiveConverter {
		public final void convertPrimitive(JrValue src_val, JrValue dest_val)
				throws ULjException {
			DateValue aDateValue = (DateValue) src_val;
			saveSrcValue(aDateValue);

			boolean isNullValue = aDateValue.isNull();

			// Type 6 is the code this class passes to makeDomain; a null source leaves the
			// destination's content alone and only the final setNull marks it null.
			switch (dest_val.getType()) {

			case 13:
			case 6:
				if (!isNullValue) {
					((TemporalValue) dest_val).copyToSelf(aDateValue);
				}

				break;

			case 2:
				if (!isNullValue) {
					dest_val.setInternal(aDateValue.convertDateToInteger());
				}
				break;

			case 9:
				if (!isNullValue) {
					String srcStr = src_val.getStringInternal();
					dest_val.setInternal(srcStr);
				}
				break;

			case 10:
				// Returns at once, so the setNull below is not applied for this destination type.
				JrValue.convertToLongVarcharInternal(src_val, dest_val);
				return;

			default:
				// Any other destination type is reported as a conversion error from type 6.
				JrException.throwConvErrException(6, dest_val.getType());
			}// end-switch(dest_val->getType())
			dest_val.setNull(isNullValue);

		}// end convertPrimitive
	}// end class JrPrimitiveDateConverter

	static {
		// Register the date converter in the primitive converter table
		_table[5] = _dateConverter;
	}

}// end class DateValue
