package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.Issue;

import java.util.Date;

import app.resources.R;

/**
 * The filter buttons of a result screen (dates, issue groups, options). Each opens its filter
 * popup on a copy of the current filter; a popup closed with a changed filter makes it the current
 * one and tells the listener.
 */
public class FilterView implements View.OnClickListener, EventReceiver {
    /** Predefined ranges of the date popup (see DateFilterOption). */
    static final String DATE_OPTIONS = "all;7d;1m;1y";
    private static int popupCount;

    public interface FilterViewListener {
        /** A new filter was chosen; by default it is applied. */
        default void onFilterChanged(TMGSFilter filter) {
            onFilterApplied(filter);
        }

        default void onFilterApplied(TMGSFilter filter) {
        }

        default void onSearchReset() {
        }

        default void hideSoftKeyboard() {
        }

        default Fragment getFragment() {
            return (Fragment) this;
        }

        default Fragment asFragment() {
            return getFragment();
        }
    }

    protected final ViewGroup root;
    protected final FilterViewListener listener;
    protected final String closeEvent;
    protected final View datesButton;
    protected final View groupsButton;
    protected final View optionsButton;
    protected TMGSFilter filter;
    protected ItemSourceBase itemSource = new ItemSource();

    public FilterView(ViewGroup root, FilterViewListener listener) {
        this.root = root;
        this.listener = listener;
        this.closeEvent = "EV_TMGS_FILTER_POPUP_CLOSED_" + (++popupCount);
        this.datesButton = root.findViewById(R.id.tmgsFilterBtnDates);
        this.groupsButton = root.findViewById(R.id.tmgsFilterBtnIssues);
        this.optionsButton = root.findViewById(R.id.tmgsFilterBtnOptions);
        for (View button : new View[]{datesButton, groupsButton, optionsButton}) {
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        EventPoster.register(closeEvent, this);
    }

    public void setItemSource(ItemSourceBase itemSource) {
        this.itemSource = itemSource;
    }

    public TMGSFilter getFilter() {
        return filter;
    }

    /** Shows the filter; with notify the listener gets it as a new filter. */
    public void setFilter(TMGSFilter filter, boolean notify) {
        this.filter = filter;
        if (filter != null) {
            TMGSHelper.setCurrentFilter(filter);
            if (datesButton != null) {
                datesButton.setActivated(filter.isDateRangeSelected());
            }
            if (optionsButton != null) {
                optionsButton.setActivated(filter.getAvailability() != TMGSFilter.IssueAvailability.ALL_ISSUES
                        || filter.getFormat() != TMGSFilter.IssueFormat.ALL_ISSUES);
            }
        }
        if (notify) {
            listener.onFilterChanged(filter);
        }
    }

    @Override
    public void onClick(View v) {
        listener.hideSoftKeyboard();
        if (filter == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putParcelable("FILTER_OBJ", filter);
        args.putString("FILTER_POPUP_CLOSE_EVENT", closeEvent);
        DialogFragment popup;
        if (v == datesButton) {
            Date max = App.getInstance().getCurrentDate();
            Date min = max;
            if (App.getInstance().getAppState() != null && App.getInstance().getAppState().getPrefs() != null) {
                for (Issue issue : App.getInstance().getAppState().getPrefs().getAllIssues()) {
                    Date date = issue.getReleaseDateFull();
                    if (date != null && date.before(min)) {
                        min = date;
                    }
                }
            }
            args.putLong("MIN_SEARCH_DATE_LONG", min.getTime());
            args.putLong("MAX_SEARCH_DATE_LONG", max.getTime());
            args.putString("PREDEF_OPTIONS_STR", DATE_OPTIONS);
            popup = new TMGSFilterDatesFragment();
        } else if (v == groupsButton) {
            args.putIntegerArrayList("PDF_GROUP_IDS_ARRAY_LIST", itemSource.getIds());
            popup = new TMGSFilterPdfGroupsFragment();
        } else if (v == optionsButton) {
            args.putBoolean("SHOW_MODE_ISSUES_OPTTION", true);
            popup = new TMGSFilterOptionsFragment();
        } else {
            return;
        }
        popup.setArguments(args);
        popup.show(listener.asFragment().getChildFragmentManager(), closeEvent);
    }

    /** A popup closed: a filter when it was changed, null otherwise. */
    @Override
    public boolean uiEvent(String eventName, Object data) {
        if (data instanceof TMGSFilter) {
            setFilter((TMGSFilter) data, true);
        }
        return true;
    }
}
