package com.obnomex.p4p.tmgs;

import java.util.Calendar;
import java.util.Date;

/**
 * A span of days, weeks, months or years written as a number and a unit letter ("14d", "2w",
 * "6m", "1y"): the longest date range a filter may cover, or the length of a predefined range.
 */
public class DateRangeLimit {
    protected final int field;
    protected final int amount;

    protected DateRangeLimit(int field, int amount) {
        this.field = field;
        this.amount = amount;
    }

    /** Null for null or text that is no such span. */
    public static DateRangeLimit parse(String text) {
        if (text == null || !text.trim().matches("\\d+[dwmyDWMY]")) {
            return null;
        }
        String s = text.trim();
        int amount = Integer.parseInt(s.substring(0, s.length() - 1));
        switch (Character.toLowerCase(s.charAt(s.length() - 1))) {
            case 'd':
                return new DateRangeLimit(Calendar.DAY_OF_MONTH, amount);
            case 'w':
                return new DateRangeLimit(Calendar.WEEK_OF_YEAR, amount);
            case 'm':
                return new DateRangeLimit(Calendar.MONTH, amount);
            default:
                return new DateRangeLimit(Calendar.YEAR, amount);
        }
    }

    public int getField() {
        return field;
    }

    public int getAmount() {
        return amount;
    }

    public Date addTo(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    public Date subtractFrom(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, -amount);
        return cal.getTime();
    }

    public boolean exceeds(Date from, Date to) {
        return to.after(addTo(from));
    }
}
