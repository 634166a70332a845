/*
 * Holds the criteria used to filter search hits over catalog issues: availability, format, a date
 * range measured against a default range, and a set of selected group ids. Filters are edited
 * through FilterState, which works on a private copy and hands out a further copy from build(), so
 * the state's setters do not reach a filter that has already been built. buildQuery passes a
 * single selected group to the search service, and accepts then checks each returned hit against
 * groups, format, availability and dates. Filters move between components as Parcelables, and the
 * parcel constructor reads fields in exactly the order writeToParcel writes them.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.model.BookmarkItem;
import com.obnomex.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class TMGSFilter implements Parcelable{

    /**
     * Android uses this to rebuild filters from a parcel through the parcel constructor.
     */
    public static final Creator<TMGSFilter> CREATOR=new Creator<TMGSFilter>()
    {
        @Override
        public TMGSFilter createFromParcel(Parcel source)
        {
            return new TMGSFilter(source);
        }

        @Override
        public TMGSFilter[] newArray(int size)
        {
            return new TMGSFilter[size];
        }
    };

    /**
     * Ordinals of both enums are what goes into parcels, so reordering the constants changes how
     * earlier parcels are read back.
     */
    public enum IssueAvailability
    {
        ALL_ISSUES, ACCESSIBLE_ISSUES, DOWNLOADED_ISSUES
    }

    public enum IssueFormat
    {
        ALL_ISSUES, PDF_ISSUES, HTML_ISSUES
    }

    protected IssueAvailability availabilityFilter;
    protected IssueFormat formatFilter;

    /**
     * The chosen range; accepts widens it to whole days through DateUtil before comparing release
     * dates.
     */
    protected Date fromDate;
    protected Date toDate;

    /**
     * The range the filter started with; while the current range equals it, isDateRangeSelected
     * reports no date filter.
     */
    protected Date defaultFromDate;
    protected Date defaultToDate;

    protected boolean downloadedOnly;
    protected boolean accessibleOnly;

    /**
     * Maps group id to true for selected groups only, because setGroupSelected deletes deselected
     * ids instead of storing false, so size() is the number of selected groups.
     */
    protected SparseBooleanArray issueSelection;

    protected ArrayList<Integer> selectedIds;

    /**
     * Both dates start at the app's current date, and the defaults refer to the same Date objects,
     * so a fresh filter has a range that isDateRangeSelected treats as not chosen.
     */
    protected TMGSFilter()
    {
        availabilityFilter = IssueAvailability.ALL_ISSUES;
        formatFilter = IssueFormat.ALL_ISSUES;

        fromDate = App.getInstance().getCurrentDate();

        toDate = App.getInstance().getCurrentDate();

        defaultFromDate = fromDate;
        defaultToDate = toDate;

        issueSelection = new SparseBooleanArray();
        downloadedOnly=false;

        accessibleOnly=false;

        selectedIds = new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    protected TMGSFilter(Parcel in)
    {
        // Read order must match writeToParcel: availability, format, from, default from, to,
        // default to, selection, the two booleans, then the id list.
        int i = in.readInt();
        availabilityFilter = IssueAvailability.values()[i];
        i = in.readInt();
        formatFilter = IssueFormat.values()[i];

        fromDate = new Date(in.readLong());
        defaultFromDate = new Date(in.readLong());
        toDate = new Date(in.readLong());
        defaultToDate = new Date(in.readLong());

        issueSelection = in.readSparseBooleanArray();
        downloadedOnly = (Boolean) in.readValue(getClass().getClassLoader());
        accessibleOnly = (Boolean) in.readValue(getClass().getClassLoader());

        // readSerializable returns Object, so this cast is unchecked, which is why the constructor
        // suppresses that warning.
        selectedIds = (ArrayList<Integer>) in.readSerializable();
    }

    /**
     * Compares availability, format, current dates and group selection only; default dates, the
     * two booleans and selectedIds are not part of equality, and FilterState.isChanged inherits
     * this.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }

        TMGSFilter tmgsFilter = (TMGSFilter) obj;

        if (availabilityFilter != tmgsFilter.availabilityFilter ||
            formatFilter != tmgsFilter.formatFilter ||
            !fromDate.equals(tmgsFilter.fromDate) ||
            !toDate.equals(tmgsFilter.toDate) ||
            !issueSelection.equals(tmgsFilter.issueSelection))
        {
            return false;
        }

        return true;
    }

    /**
     * XORs the same five fields that equals compares, so equal filters produce equal hashes.
     */
    @Override
    public int hashCode()
    {
        return (availabilityFilter.hashCode() ^ formatFilter.hashCode() ^
                fromDate.hashCode() ^ toDate.hashCode() ^
                issueSelection.hashCode());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The parcel constructor indexes values() with these ordinals.
        dest.writeInt(availabilityFilter.ordinal());
        dest.writeInt(formatFilter.ordinal());

        dest.writeLong(fromDate.getTime());
        dest.writeLong(defaultFromDate.getTime());
        dest.writeLong(toDate.getTime());
        dest.writeLong(defaultToDate.getTime());

        dest.writeSparseBooleanArray(issueSelection);
        dest.writeValue(downloadedOnly);
        dest.writeValue(accessibleOnly);
        dest.writeSerializable(selectedIds);
    }

    /**
     * The state remembers this filter as its original and edits a copy, so this filter is left
     * untouched.
     */
    public FilterState createState()
    {
        return new FilterState(this);
    }

    public IssueAvailability getAvailability()
    {
        return availabilityFilter;
    }

    public IssueFormat getFormat()
    {
        return formatFilter;
    }

    public Date getFromDate()
    {
        return fromDate;
    }

    public Date getToDate()
    {
        return toDate;
    }

    /** A range counts as chosen once it differs from the default range. */
    public boolean isDateRangeSelected()
    {
        // Example: with both defaults at today, moving fromDate a week back makes this true even
        // though toDate still equals its default.
        return !fromDate.equals(defaultFromDate) || !toDate.equals(defaultToDate);
    }

    /** No selected group means every group. */
    public boolean acceptsGroup(int groupId)
    {
        // get returns false for ids that are not in the array, so with groups 3 and 7 selected,
        // group 5 is rejected and group 7 passes.
        return issueSelection.size() == 0 || issueSelection.get(groupId);
    }

    /**
     * Form parameters of the search service: the phrase, the number of hits and, when exactly one
     * group is selected, that group as pdf_place_id. Dates, format, availability and several groups
     * are checked on the hits with accepts().
     */
    public HashMap<String, String> buildQuery(String phrase, int limit)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("phrase", phrase);
        params.put("limit", Integer.toString(limit));
        // The size check relies on deselection deleting keys; keyAt(0) is then the one selected
        // id. With zero or several groups, nothing is sent and accepts sorts the hits afterwards.
        if (issueSelection.size() == 1)
        {
            params.put("pdf_place_id", Integer.toString(issueSelection.keyAt(0)));
        }
        return params;
    }

    /** Whether a hit in the given group and issue (null when not in the catalog) passes the filter. */
    public boolean accepts(int groupId, Issue issue)
    {
        // The group check comes first, so a hit outside the selected groups is rejected even when
        // it has no catalog issue.
        if (!acceptsGroup(groupId))
        {
            return false;
        }
        // A hit with no catalog issue cannot be tested on format, availability or date, so it
        // passes only while none of these is restricted.
        if (issue == null)
        {
            return availabilityFilter == IssueAvailability.ALL_ISSUES && formatFilter == IssueFormat.ALL_ISSUES && !isDateRangeSelected();
        }
        if ((formatFilter == IssueFormat.PDF_ISSUES && !issue.isPdf()) || (formatFilter == IssueFormat.HTML_ISSUES && !issue.isHtml()))
        {
            return false;
        }
        // For ACCESSIBLE_ISSUES, free issues pass without the database lookup; other issues need
        // hasAccess to be true.
        if ((availabilityFilter == IssueAvailability.DOWNLOADED_ISSUES && !issue.isDownloaded())
                || (availabilityFilter == IssueAvailability.ACCESSIBLE_ISSUES && !issue.isFree() && !App.getInstance().getDatabase().hasAccess(issue)))
        {
            return false;
        }
        // An issue without a release date passes the date test; otherwise both ends are inclusive,
        // since only strictly earlier or strictly later dates fail.
        Date date = issue.getReleaseDateFull();
        return !isDateRangeSelected() || date == null
                || (!date.before(DateUtil.startOfDay(fromDate)) && !date.after(DateUtil.endOfDay(toDate)));
    }

    /**
     * The constructor still runs its own defaults, and every field is then overwritten. The
     * selection is cloned and the id list copied so edits to one filter do not reach the other,
     * while Date objects and enums are shared.
     */
    protected TMGSFilter copy()
    {
        TMGSFilter f = new TMGSFilter();
        f.availabilityFilter = availabilityFilter;
        f.formatFilter = formatFilter;
        f.fromDate = fromDate;
        f.toDate = toDate;
        f.defaultFromDate = defaultFromDate;
        f.defaultToDate = defaultToDate;
        f.issueSelection = issueSelection.clone();
        f.downloadedOnly = downloadedOnly;
        f.accessibleOnly = accessibleOnly;
        f.selectedIds = new ArrayList<>(selectedIds);
        return f;
    }

    /**
     * An editable copy of a filter, as the filter popups use it; isChanged tells whether it now
     * differs from the filter it was made from.
     */
    public static class FilterState
    {
        /**
         * Null when the state was made with the no-argument constructor, in which case isChanged
         * is always true.
         */
        protected final TMGSFilter original;
        protected final TMGSFilter filter;

        public FilterState()
        {
            original = null;
            filter = new TMGSFilter();
        }

        protected FilterState(TMGSFilter original)
        {
            this.original = original;
            filter = original.copy();
        }

        /**
         * Restores this filter's own default dates, which were copied from the original, rather
         * than reading the current date again.
         */
        public void setDefaults()
        {
            filter.availabilityFilter = IssueAvailability.ALL_ISSUES;
            filter.formatFilter = IssueFormat.ALL_ISSUES;
            filter.fromDate = filter.defaultFromDate;
            filter.toDate = filter.defaultToDate;
            filter.issueSelection.clear();
            filter.selectedIds.clear();
        }

        /**
         * Returns a copy, so later edits through this state do not alter the filter handed out.
         */
        public TMGSFilter build()
        {
            return filter.copy();
        }

        /**
         * The live working filter; changes made through it are seen by isChanged and carried into
         * build.
         */
        public TMGSFilter getFilter()
        {
            return filter;
        }

        public boolean isChanged()
        {
            // Because equals ignores selectedIds, clearing only that list is not reported as a
            // change.
            return original == null || !original.equals(filter);
        }

        public void setFilterMode(IssueAvailability mode)
        {
            filter.availabilityFilter = mode;
        }

        public void setFilterType(IssueFormat type)
        {
            filter.formatFilter = type;
        }

        public Date getFromDate()
        {
            return filter.fromDate;
        }

        public Date getToDate()
        {
            return filter.toDate;
        }

        public void setFromDate(Date date)
        {
            filter.fromDate = date;
        }

        public void setToDate(Date date)
        {
            filter.toDate = date;
        }

        /**
         * The month follows java.util.Calendar's zero-based numbering, so January is 0.
         */
        public void setFromDate(int year, int month, int day)
        {
            filter.fromDate = dayOf(year, month, day);
        }

        public void setToDate(int year, int month, int day)
        {
            filter.toDate = dayOf(year, month, day);
        }

        /** Pulls the to-date back so the range stays within the limit. */
        public void adjustToDate(DateRangeLimit limit)
        {
            if (limit.exceeds(filter.fromDate, filter.toDate))
            {
                filter.toDate = limit.addTo(filter.fromDate);
            }
        }

        /** Moves the from-date up so the range stays within the limit. */
        public void adjustFromDate(DateRangeLimit limit)
        {
            if (limit.exceeds(filter.fromDate, filter.toDate))
            {
                filter.fromDate = limit.subtractFrom(filter.toDate);
            }
        }

        public boolean isGroupSelected(BookmarkItem group)
        {
            return filter.issueSelection.get(group.getId());
        }

        public void setGroupSelected(BookmarkItem group, boolean selected)
        {
            if (selected)
            {
                filter.issueSelection.put(group.getId(), true);
            }
            else
            {
                // Deleting rather than storing false keeps size() equal to the number of selected
                // groups, which acceptsGroup and buildQuery rely on.
                filter.issueSelection.delete(group.getId());
            }
        }

        public void unselectAllGroups()
        {
            filter.issueSelection.clear();
        }

        /**
         * clear() zeroes every field before the date is set, so the result is midnight in the
         * default time zone rather than carrying the current time of day.
         */
        private static Date dayOf(int year, int month, int day)
        {
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(year, month, day);
            return cal.getTime();
        }
    }
}
