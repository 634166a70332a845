package com.obnomex.baseapp.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Misc date utils.
 */
public class DateUtils {

    /**
     * Format date with default locale.
     *
     * @param pattern SimpleDateFormat pattern
     * @param date    Date to format
     */
    public static String formatDate(String pattern, Date date) {
        // A new formatter on every call, since SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Compare if date is within 1 day.
     */
    public static boolean isWithinOneDay(Date date) {
        // The absolute difference, so dates up to a day in the future also count.
        long diff = Math.abs(new Date().getTime() - date.getTime());
        // 24 * 60 * 60 * 1000 = 86400000 ms. A difference of exactly one day still returns true.
        return diff <= 86400000;
    }

}
