package com.obnomex.p4p.tmgs;

import java.util.Date;

/**
 * Access to the manager and to the filter that the open filter popup was started with (set by
 * FilterView), from which the popups take their first checked options.
 */
public class TMGSHelper {
    private static TMGSHelper instance;
    private static TMGSFilter currentFilter;

    public static synchronized TMGSHelper getInstance() {
        if (instance == null) {
            instance = new TMGSHelper();
        }
        return instance;
    }

    public TMGSManager getManager() {
        return TMGSManager.getInstance();
    }

    static synchronized void setCurrentFilter(TMGSFilter filter) {
        currentFilter = filter;
    }

    private static synchronized TMGSFilter current() {
        if (currentFilter == null) {
            currentFilter = TMGSManager.defaultFilter();
        }
        return currentFilter;
    }

    public static TMGSFilter.IssueAvailability getFilterMode() {
        return current().getAvailability();
    }

    public static TMGSFilter.IssueFormat getFilterType() {
        return current().getFormat();
    }

    public static Date getFromDate() {
        return current().getFromDate();
    }

    public static Date getToDate() {
        return current().getToDate();
    }

    public static boolean isDateRangeSelected() {
        return current().isDateRangeSelected();
    }
}
