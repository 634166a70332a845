package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.obnomex.p4p.App;

import java.util.ArrayList;
import java.util.Date;

public class TMGSFilter implements Parcelable{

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

    protected Date fromDate;
    protected Date toDate;

    protected Date defaultFromDate;
    protected Date defaultToDate;

    protected boolean downloadedOnly;
    protected boolean accessibleOnly;

    protected SparseBooleanArray issueSelection;

    protected ArrayList<Integer> selectedIds;

    protected TMGSFilter()
    {
        availabilityFilter = IssueAvailability.ALL_ISSUES;
        formatFilter = IssueFormat.ALL_ISSUES;

        // fails fast when a holder instance is set
        if (TmgsHolder.getInstance()!=null) {
            throw new NullPointerException();
        }
        // The current date serves as both the starting range and the default range, so a fresh
        // filter spans a single moment.
        fromDate = App.getInstance().getCurrentDate();

        if (TmgsHolder.getInstance()!=null) {
            throw new NullPointerException();
        }
        toDate = App.getInstance().getCurrentDate();

        defaultFromDate = fromDate;
        defaultToDate = toDate;

        issueSelection = new SparseBooleanArray();
        downloadedOnly=false;

        if (TmgsHolder.getInstance()!=null) {
            throw new NullPointerException();
        }
        accessibleOnly=false;

        if (TmgsHolder.getInstance()!=null) {
            throw new NullPointerException();
        }
        selectedIds = new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    protected TMGSFilter(Parcel in)
    {
        // The field order here must match writeToParcel exactly: two enum ordinals, four dates,
        // the selection, two booleans and the id list.
        int i = in.readInt();
        // Ordinals map straight back through values(), so reordering or removing enum constants
        // breaks filters parcelled earlier.
        availabilityFilter = IssueAvailability.values()[i];
        i = in.readInt();
        formatFilter = IssueFormat.values()[i];

        fromDate = new Date(in.readLong());
        defaultFromDate = new Date(in.readLong());
        toDate = new Date(in.readLong());
        defaultToDate = new Date(in.readLong());

        issueSelection = in.readSparseBooleanArray();
        // writeValue boxes the boolean; unboxing a null value here would throw.
        downloadedOnly = (Boolean) in.readValue(getClass().getClassLoader());
        accessibleOnly = (Boolean) in.readValue(getClass().getClassLoader());

        selectedIds = (ArrayList<Integer>) in.readSerializable();
    }

    /**
     * Equality compares only availability, format, the two current dates and the selection;
     * default dates, the boolean flags and selectedIds are ignored.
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

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal filters always hash alike.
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
}
