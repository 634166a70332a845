package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * Returns a new Date object that is exactly 'days' days after the
     * day represented by the now parameter.
     */
    public static Date addDays(final Date now, final int days) {
        final Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTime();
    }

    /**
     * Returns the number of days between dateA and dateB, regardless of their order.
     */
    public static int daysBetween(Calendar dateA, Calendar dateB) {

        // Swapping puts the earlier date in dateA, so the result is never negative.
        if (dateA.after(dateB)) {
            Calendar t = dateA;

            dateA = dateB;
            dateB = t;
        }

        int yA = dateA.get(Calendar.YEAR);
        int yB = dateB.get(Calendar.YEAR);
        if (yA == yB) {
            return dateB.get(Calendar.DAY_OF_YEAR) - dateA.get(Calendar.DAY_OF_YEAR);
        }
        // Counts the days left in dateA's year, using that year's real length to allow for leap
        // years.
        int result = dateA.getActualMaximum(Calendar.DAY_OF_YEAR) - dateA.get(Calendar.DAY_OF_YEAR);
        // Example: Dec 30 2023 to Jan 2 2024 gives 365 - 364 + 2 = 3.
        result += dateB.get(Calendar.DAY_OF_YEAR);

        if (yA+1 == yB) {
            return result;
        }

        Calendar t = Calendar.getInstance();
        // Adds the full length of every year strictly between the two.
        for (int y = yA+1; y<yB; y++) {
            t.set(y, Calendar.JANUARY, 1);

            result += t.getActualMaximum(Calendar.DAY_OF_YEAR);
        }

        return result;
    }



    /**
     * Returns true if calendarA specifies the day indicated by calendarB.
     */
    public static boolean isSameDay(Calendar calendarA, Calendar calendarB) {
        // Compares calendar fields only, so two calendars in different time zones may differ for
        // the same instant.
        return calendarA.get(Calendar.DAY_OF_YEAR) == calendarB
                .get(Calendar.DAY_OF_YEAR)
                && calendarA.get(Calendar.YEAR) == calendarB.get(Calendar.YEAR);
    }

    /**
     * Returns true if date1 and calendar specify the same day.
     */
    public static boolean isSameDayAsCalendar(final Date date1,
                                              final Calendar calendar) {
        Calendar cA = Calendar.getInstance();
        cA.setTime(date1);
        return isSameDay(cA, calendar);
    }

    public static boolean isSameDayOfDates(final Date dateA,
                                           final Date dateB) {
        Calendar cA = Calendar.getInstance();
        cA.setTime(dateA);

        Calendar cB = Calendar.getInstance();
        cB.setTime(dateB);

        return isSameDay(cA, cB);
    }

    /**
     * Returns the calendar with the time set to noon.
     */
    public static Calendar setNoon(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
