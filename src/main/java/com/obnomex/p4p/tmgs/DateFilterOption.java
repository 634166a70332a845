package com.obnomex.p4p.tmgs;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.resources.R;

/**
 * A predefined date range of the date filter popup. The options come as text separated by ';':
 * "all" for the whole searchable range, or a span ("7d", "1m", "1y", see DateRangeLimit) that ends
 * at the latest searchable date.
 */
public class DateFilterOption {

    public enum DateOptionType {
        ALL_VALID_DATES, LAST_PERIOD
    }

    public final DateOptionType optionType;
    protected final DateRangeLimit period;
    protected final Date fromDate;
    protected final Date toDate;

    protected DateFilterOption(DateOptionType optionType, DateRangeLimit period, Date fromDate, Date toDate) {
        this.optionType = optionType;
        this.period = period;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    /** Unknown entries are skipped; without any text the list holds only the whole range. */
    public static List<DateFilterOption> parse(String options, Date minDate, Date maxDate) {
        List<DateFilterOption> list = new ArrayList<>();
        for (String entry : (options == null ? "all" : options).split(";")) {
            if (entry.trim().equalsIgnoreCase("all")) {
                list.add(new DateFilterOption(DateOptionType.ALL_VALID_DATES, null, minDate, maxDate));
                continue;
            }
            DateRangeLimit period = DateRangeLimit.parse(entry);
            if (period != null) {
                Date from = period.subtractFrom(maxDate);
                list.add(new DateFilterOption(DateOptionType.LAST_PERIOD, period, from.before(minDate) ? minDate : from, maxDate));
            }
        }
        return list;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public String getLabel(Context context) {
        if (optionType == DateOptionType.ALL_VALID_DATES) {
            return context.getString(R.string.tmgs_date_option_all);
        }
        int res;
        switch (period.getField()) {
            case Calendar.DAY_OF_MONTH:
                res = R.string.tmgs_date_option_days;
                break;
            case Calendar.WEEK_OF_YEAR:
                res = R.string.tmgs_date_option_weeks;
                break;
            case Calendar.MONTH:
                res = R.string.tmgs_date_option_months;
                break;
            default:
                res = R.string.tmgs_date_option_years;
        }
        return context.getString(res, period.getAmount());
    }
}
