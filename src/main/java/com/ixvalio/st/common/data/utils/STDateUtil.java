package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.structures.AbsoluteDate;
import com.ixvalio.messages.structures.Maturity;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date helpers on message structures.
 */
public final class STDateUtil {

	private STDateUtil() {
	}

	/**
	 * Returns the date itself when it has a value; otherwise a new date whose value is now (UTC)
	 * moved by the maturity's days, months, years and milliseconds.
	 */
	public static AbsoluteDate makeAbsoluteIfRelative(AbsoluteDate date) {
		// A null date, or one that already has a value, is returned as it is, not copied.
		if (date == null || date.getValue() != null) {
			return date;
		}
		Maturity maturity = date.getMaturity();
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		if (maturity != null) {
			// Days are added before months, and the order changes the result. From Jan 30, +1 day
			// then +1 month gives Feb 28 (non-leap year). The reverse order gives Mar 1.
			cal.add(Calendar.DAY_OF_YEAR, maturity.getAdjustmentDays());
			cal.add(Calendar.MONTH, maturity.getAdjustmentMonths());
			cal.add(Calendar.YEAR, maturity.getAdjustmentYears());
			cal.add(Calendar.MILLISECOND, maturity.getAdjustmentMilliSeconds());
		}
		// With no maturity the value is the current UTC instant.
		return STMessageFactory.newAbsoluteDate(DateField.createDateField(cal.getTimeInMillis()), maturity);
	}
}
