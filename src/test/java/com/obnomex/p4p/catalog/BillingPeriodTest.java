package com.obnomex.p4p.catalog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Restored subscriptions are licensed period by period; a 30-day product renews by calendar month. */
public class BillingPeriodTest {

    static Date day(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance(Locale.US);
        c.clear();
        c.set(year, month, dayOfMonth);
        return c.getTime();
    }

    @Test
    public void aMonthlySubscriptionIsSplitIntoCalendarMonthsUpToNow() {
        List<BillingPeriod> periods = BillingPeriod.generate(day(2019, Calendar.JANUARY, 31), day(2019, Calendar.APRIL, 15), 30);

        assertEquals(3, periods.size());
        assertEquals(day(2019, Calendar.FEBRUARY, 28), periods.get(0).end);
        assertEquals(28, periods.get(0).count);
        assertEquals(periods.get(0).end, periods.get(1).start);
        // the last period runs past now
        assertEquals(day(2019, Calendar.APRIL, 28), periods.get(2).end);
        assertEquals(31, periods.get(2).count);
    }

    @Test
    public void otherLengthsCountDays() {
        List<BillingPeriod> periods = BillingPeriod.generate(day(2019, Calendar.DECEMBER, 30), day(2019, Calendar.DECEMBER, 30), 7);
        assertEquals(1, periods.size());
        assertEquals(day(2020, Calendar.JANUARY, 6), periods.get(0).end);
        assertEquals(7, periods.get(0).count);
    }
}
