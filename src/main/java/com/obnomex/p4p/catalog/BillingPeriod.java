/*
 * Splits a date range into consecutive billing periods of a given length. generate walks a
 * Calendar from the start date, using addPeriod to advance each step, and records each start, end
 * and day count. Lengths of 30, 60, 90, 180 and 365 days are treated as calendar months or a year
 * rather than fixed day counts. generate always sets flags to 0.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BillingPeriod {
	public final Date start;
	public final Date end;
	public final int count;
	public final int flags;

	protected BillingPeriod(Date start, Date end, int count, int flags) {
		this.start = start;
		this.end = end;
		this.count = count;
		this.flags = flags;
	}

	/**
	 * Uses calendar arithmetic for the known lengths, so Jan 31 plus 30 becomes Feb 28 or 29,
	 * because Calendar clamps to month end. Any other value adds that many days.
	 */
	private static void addPeriod(Calendar date, int numDays) {
		switch (numDays) {
		case 30:
			date.add(Calendar.MONTH, 1);
			break;
		case 60:
			date.add(Calendar.MONTH, 2);
			break;
		case 90:
			date.add(Calendar.MONTH, 3);
			break;
		case 180:
			date.add(Calendar.MONTH, 6);
			break;
		case 365:
			date.add(Calendar.YEAR, 1);
			break;
		default:
			date.add(Calendar.DAY_OF_YEAR, numDays);
		}
	}

	/**
	 * The loop runs while a period's start is on or before endDate, so the last period can run
	 * past endDate. For example, Jan 1 to Mar 1 with 30 gives Jan 1 to Feb 1, Feb 1 to Mar 1, and
	 * Mar 1 to Apr 1. A start after endDate gives an empty list.
	 */
	public static List<BillingPeriod> generate(Date startDate, Date endDate, int periodDays) {
		List<BillingPeriod> periods = new ArrayList<BillingPeriod>();
		Locale US = Locale.US;
		Calendar then = Calendar.getInstance(US);
		then.setTime(startDate);
		Calendar t2 = Calendar.getInstance(US);
		while (then.getTimeInMillis() <= endDate.getTime()) {
			t2.setTime(then.getTime());
			addPeriod(t2, periodDays);
			periods.add(new BillingPeriod(then.getTime(), t2.getTime(), DateUtils.daysBetween(then, t2), 0));
			// Each period starts exactly where the previous one ended, so there are no gaps.
			then.setTime(t2.getTime());
		}
		return periods;
	}
}
