/*
 * Lets the user pick a from/to date range in two ways: by tapping one of the predefined options
 * built from the arguments, or by editing each end in a picker created lazily inside its own
 * container. On API 21 and later the pickers are DatePickers that report to onDateChanged; on
 * older versions they are CalendarViews that report to onSelectedDayChange. Every edit writes into
 * the shared filterState, keeps from no later than to, applies the optional range limit to the
 * other end, refreshes both labels and re-checks whichever predefined option matches the new
 * range. Choosing a predefined option writes both dates and dismisses the dialog.
 */
package com.obnomex.p4p.tmgs;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.obnomex.uilib.OptionGroup;
import com.obnomex.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.resources.R;

public class TMGSFilterDatesFragment extends TMGSBaseFilterFragment
        implements View.OnClickListener,
        CalendarView.OnDateChangeListener, OptionGroup.OnOptionCheckedListener, DatePicker.OnDateChangedListener {

    protected View fromButton;
    protected View toButton;
    protected CalendarView fromCalendarView;
    protected CalendarView toCalendarView;
    protected DatePicker fromDatePicker;
    protected DatePicker toDatePicker;
    protected ViewGroup fromContainer;
    protected ViewGroup toContainer;
    protected TextView fromText;
    protected TextView toText;
    protected ViewGroup optionsContainer;

    /**
     * Holds one entry per option button, in the same order, so an OptionGroup index is used
     * directly as an index into this list.
     */
    protected List<DateFilterOption> predefinedOptions;

    /**
     * These are the bounds of the whole searchable range. A stored range equal to them counts as
     * all dates in findSelectedOptionIndex.
     */
    protected Date minDate;
    protected Date maxDate;

    protected OptionGroup optionsList;

    protected SimpleDateFormat dateFormat;
    /**
     * This is checked for null before each use. When it is null, changing one end never adjusts
     * the other end, except to keep the two in order.
     */
    protected DateRangeLimit rangeLimit;

    public TMGSFilterDatesFragment() {
    }

    /**
     * The pattern's literal asterisks mark the bold part. "**" must be replaced before "*",
     * otherwise each closing pair would become two opening tags. For example, "*d. MMMM**" renders
     * as "<b>d. MMMM</b>", so only the day and month appear bold.
     */
    private void setDateText(TextView text, Date date){
        String dateString = dateFormat.format(date);
        dateString = dateString.replace("**", "</b>");
        dateString = dateString.replace("*", "<b>");
        Spanned span = Html.fromHtml(dateString);
        text.setText(span, TextView.BufferType.SPANNABLE);
    }

    protected void bindCalendar(CalendarView calendar, TextView text, Date selectedDate, Date minDate, Date maxDate){
        if(calendar != null){
            // Weeks start on Monday; the value is only written when it differs.
            if(calendar.getFirstDayOfWeek() != Calendar.MONDAY){
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
            }
            // The bounds are widened to whole days, so the first and last day of the range stay
            // selectable even when minDate or maxDate carry a time of day.
            calendar.setMinDate(DateUtil.startOfDay(minDate).getTime());
            calendar.setMaxDate(DateUtil.endOfDay(maxDate).getTime());
            calendar.setDate(selectedDate.getTime());
        }
        if(text != null){
            setDateText(text, selectedDate);
        }
    }

    protected void bindDatePicker(DatePicker datePicker, TextView text, Date selectedDate, Date minDate, Date maxDate) {
        if(datePicker != null){
            Calendar cal = Calendar.getInstance();
            // The picker is moved to the selected day first and is then bounded by whole-day
            // limits.
            cal.setTime(DateUtil.startOfDay(selectedDate));
            datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            datePicker.setMinDate(DateUtil.startOfDay(minDate).getTime());
            datePicker.setMaxDate(DateUtil.endOfDay(maxDate).getTime());
        }
        if(text != null){
            setDateText(text, selectedDate);
        }
    }

    @Override
    public boolean onOptionChecked(OptionGroup list, int checkedIndex, int checkedState) {
        // A negative index means no option is checked; it is ignored, and the dialog is not
        // dismissed.
        if(checkedIndex < 0){
            return true;
        }
        // Both pickers are collapsed because a predefined option replaces any manual edit.
        this.toContainer.setVisibility(View.GONE);
        this.fromContainer.setVisibility(View.GONE);

        DateFilterOption option = this.predefinedOptions.get(checkedIndex);
        Date from = option.getFromDate();
        Date to = option.getToDate();
        setDateText(this.fromText, from);
        setDateText(this.toText, to);
        // Only the widget pair that onClick creates for this API level is updated; the other pair
        // is never created and stays null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(this.fromDatePicker != null){
                Calendar cal = Calendar.getInstance();
                cal.setTime(from);
                this.fromDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }
            if(this.toDatePicker != null){
                Calendar cal = Calendar.getInstance();
                cal.setTime(to);
                this.toDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }
        }
        else{
            if (this.fromCalendarView != null) {
                this.fromCalendarView.setDate(from.getTime());
            }

            if (this.toCalendarView != null) {
                this.toCalendarView.setDate(to.getTime());
            }
        }
        // The dates are committed to filterState after the widgets have been moved, and the dialog
        // closes right after.
        this.filterState.setFromDate(from);
        this.filterState.setToDate(to);

        this.dismiss();
        return true;
    }

    /**
     * Returns the index of the option to show as checked, or -1 when none fits. When the stored
     * range differs from minDate..maxDate and preferRangeOptions is true, only an option whose
     * from and to equal the stored dates to the millisecond matches. Otherwise the first
     * ALL_VALID_DATES option is taken. For example, a stored range equal to minDate..maxDate
     * always selects the all-dates option, even with preferRangeOptions true.
     */
    protected int findSelectedOptionIndex(boolean preferRangeOptions){
        int selected = -1;
        Date from = this.filterState.getFromDate();
        Date to = this.filterState.getToDate();
        boolean isPreferRageOptions = !from.equals(this.minDate) || !to.equals(this.maxDate) ? preferRangeOptions : false;
        if(isPreferRageOptions){
            for(int i = 0; i < this.predefinedOptions.size(); ++i) {
                DateFilterOption option = (DateFilterOption)this.predefinedOptions.get(i);
                if(option.getFromDate().equals(from) && option.getToDate().equals(to)) {
                    selected = i;
                    break;
                }
            }
        }
        else {
            for(int i = 0; i < this.predefinedOptions.size(); ++i) {
                DateFilterOption option = (DateFilterOption)this.predefinedOptions.get(i);
                if(option.optionType == DateFilterOption.DateOptionType.ALL_VALID_DATES){
                    selected = i;
                    break;
                }
            }
        }
        return selected;
    }

    public void onClick(View v) {
        if(v == this.fromButton){
            // Tapping a button toggles its own container. Opening one closes the other, so at most
            // one picker is visible.
            if(this.fromContainer.getVisibility() == View.VISIBLE) {
                this.fromContainer.setVisibility(View.GONE);
            }
            else{
                this.fromContainer.setVisibility(View.VISIBLE);
                this.toContainer.setVisibility(View.GONE);
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The picker is created only on the first open, started at the start of the stored
                // from-day and added into the container. Later taps reuse it.
                if(this.fromDatePicker == null){
                    this.fromDatePicker = new DatePicker(this.getContext(), null, R.style.p4p_tmgs_date_picker_style, R.style.p4p_tmgs_date_picker_style);
                    this.fromDatePicker.setCalendarViewShown(false);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(DateUtil.startOfDay(this.filterState.getFromDate()));
                    this.fromDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
                    this.fromContainer.addView(this.fromDatePicker);
                }
                // The picker is rebound on every tap, including a closing one, which resets the
                // picker, its label and its bounds from filterState.
                this.bindDatePicker(this.fromDatePicker, this.fromText, this.filterState.getFromDate(), this.minDate, this.maxDate);
            }
            else {
                if(this.fromCalendarView == null){
                    this.fromCalendarView = new CalendarView(this.getContext());
                    this.fromCalendarView.setOnDateChangeListener(this);
                    this.fromContainer.addView(this.fromCalendarView);
                }
                this.bindCalendar(this.fromCalendarView, this.fromText, this.filterState.getFromDate(), this.minDate, this.maxDate);
            }
        }
        else if(v == this.toButton){
            if(this.toContainer.getVisibility() == View.VISIBLE) {
                this.toContainer.setVisibility(View.GONE);
            }
            else{
                this.toContainer.setVisibility(View.VISIBLE);
                this.fromContainer.setVisibility(View.GONE);
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Creation follows the same lazy pattern as the from side. bindDatePicker just
                // below then moves the picker to the stored to-date.
                if(this.toDatePicker == null){
                    this.toDatePicker = new DatePicker(this.getContext(), null, R.style.p4p_tmgs_date_picker_style, R.style.p4p_tmgs_date_picker_style);
                    this.toDatePicker.setCalendarViewShown(false);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(DateUtil.startOfDay(this.filterState.getFromDate()));
                    this.toDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
                    this.toContainer.addView(this.toDatePicker);
                }
                this.bindDatePicker(this.toDatePicker, this.toText, this.filterState.getToDate(), this.minDate, this.maxDate);
            }
            else {
                if(this.toCalendarView == null){
                    this.toCalendarView = new CalendarView(this.getContext());
                    this.toCalendarView.setOnDateChangeListener(this);
                    this.toContainer.addView(this.toCalendarView);
                }
                this.bindCalendar(this.toCalendarView, this.toText, this.filterState.getToDate(), this.minDate, this.maxDate);

            }
        }
        else{
            // Any other view returns here, so the option check below stays untouched.
            return;
        }
        // Opening or closing either date picker unchecks all predefined options, because a manual
        // edit may no longer match any of them.
        this.optionsList.setChecked(-1, false);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The asterisks pass through SimpleDateFormat as literal text for setDateText to turn into
        // bold tags. Day and month names follow the default locale.
        this.dateFormat = new SimpleDateFormat("EEEE, *d. MMMM** yyyy", Locale.getDefault());
        // Both bounds arrive as epoch milliseconds; a missing key yields 0.
        this.minDate = new Date(this.getArguments().getLong("MIN_SEARCH_DATE_LONG"));
        this.maxDate = new Date(this.getArguments().getLong("MAX_SEARCH_DATE_LONG"));
        // The options are built against the bounds, so the bounds must be read first.
        this.predefinedOptions = DateFilterOption.parse(this.getArguments().getString("PREDEF_OPTIONS_STR"), minDate, maxDate);
        this.rangeLimit = DateRangeLimit.parse(this.getArguments().getString("SELECTED_DATES_RANGE_LIMIT"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.p4p_tmgs_filter_dates_popup, container, false);
        this.fromButton = view.findViewById(R.id.tmgs_zeitraum_date_from_btn);
        (this.fromButton).setOnClickListener(this);
        this.toButton = view.findViewById(R.id.tmgs_zeitraum_date_to_btn);
        (this.toButton).setOnClickListener(this);

        this.fromText = view.findViewById(R.id.tmgs_zeitraum_date_from_text);
        this.toText = view.findViewById(R.id.tmgs_zeitraum_date_to_text);

        this.fromContainer = view.findViewById(R.id.tmgs_zeitraum_calendar_from_container);
        this.toContainer = view.findViewById(R.id.tmgs_zeitraum_calendar_to_container);

        this.optionsContainer = view.findViewById(R.id.tmgs_zeitraum_opts_container);
        // The container is cleared first so that recreating the view does not append a second set
        // of buttons.
        this.optionsContainer.removeAllViews();
        View[] views = new View[this.predefinedOptions.size()];
        View button;
        // Button i is labelled from option i, which keeps view positions and list positions
        // aligned for onOptionChecked.
        for(int i = 0; i < this.predefinedOptions.size(); ++i) {
            button = inflater.inflate(R.layout.p4p_tmgs_option_btn, this.optionsContainer, false);
            views[i] = button;
            this.optionsContainer.addView(button);
            ((TextView)button).setText((this.predefinedOptions.get(i)).getLabel(this.getContext()));
        }

        // Whether a range option or the all-dates option starts checked depends on
        // TMGSHelper.isDateRangeSelected.
        int initalOption = findSelectedOptionIndex(TMGSHelper.isDateRangeSelected());
        this.optionsList = new OptionGroup(initalOption, views);
        this.optionsList.setListener(this);
        return view;
    }

    /**
     * Handles an edit in either DatePicker. The changed end is stored first. If the ends are still
     * in order, the range limit (when present) adjusts the other end; otherwise the other end is
     * set equal to the changed one. For example, moving from past the current to-date makes to
     * equal from.
     */
    @Override public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
        Calendar cal;
        if(datePicker == this.fromDatePicker){
            this.filterState.setFromDate(year, month, day);
            Date date = this.filterState.getFromDate();
            // A from-date equal to the to-date counts as in order.
            if(!date.after(this.filterState.getToDate())){
                if(this.rangeLimit != null){
                    this.filterState.adjustToDate(this.rangeLimit);
                    if(this.toDatePicker != null){
                        cal = Calendar.getInstance();
                        cal.setTime(this.filterState.getToDate());
                        // The to picker is moved only when its day differs. updateDate on a
                        // changed day fires onDateChanged again, this time through the to branch.
                        if(this.toDatePicker.getYear() != cal.get(Calendar.YEAR) ||
                                this.toDatePicker.getMonth() != cal.get(Calendar.MONTH) ||
                                this.toDatePicker.getDayOfMonth() != cal.get(Calendar.DAY_OF_MONTH)){
                            this.toDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                        }
                    }
                }
            }
            else{
                this.filterState.setToDate(date);
                if(this.toDatePicker != null){
                    cal = Calendar.getInstance();
                    cal.setTime(date);
                    if(this.toDatePicker.getYear() != cal.get(Calendar.YEAR) ||
                            this.toDatePicker.getMonth() != cal.get(Calendar.MONTH) ||
                            this.toDatePicker.getDayOfMonth() != cal.get(Calendar.DAY_OF_MONTH)){
                        this.toDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    }
                }
            }
        }
        else if(datePicker == this.toDatePicker){
            this.filterState.setToDate(year, month, day);
            Date date = this.filterState.getToDate();
            if(!date.before(this.filterState.getFromDate())){
                // As in the from-branch, the range limit is applied even before the "from" picker
                // exists; the picker is only updated once it does.
                if(this.rangeLimit != null){
                    this.filterState.adjustFromDate(this.rangeLimit);
                    cal = Calendar.getInstance();
                    cal.setTime(this.filterState.getFromDate());
                    if(this.fromDatePicker != null && (this.fromDatePicker.getYear() != cal.get(Calendar.YEAR) ||
                            this.fromDatePicker.getMonth() != cal.get(Calendar.MONTH) ||
                            this.fromDatePicker.getDayOfMonth() != cal.get(Calendar.DAY_OF_MONTH))){
                        this.fromDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    }
                }
            }
            else{
                this.filterState.setFromDate(date);
                if(this.fromDatePicker != null){
                    cal = Calendar.getInstance();
                    cal.setTime(date);
                    if(this.fromDatePicker.getYear() != cal.get(Calendar.YEAR) ||
                            this.fromDatePicker.getMonth() != cal.get(Calendar.MONTH) ||
                            this.fromDatePicker.getDayOfMonth() != cal.get(Calendar.DAY_OF_MONTH)){
                        this.fromDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    }
                }
            }
        }
        // After either branch, both labels and the checked option are refreshed. The check is -1
        // when no option matches the new range exactly.
        this.setDateText(this.fromText, this.filterState.getFromDate());
        this.setDateText(this.toText, this.filterState.getToDate());
        int selected = this.findSelectedOptionIndex(true);
        this.optionsList.setChecked(selected, false);
    }

    @Override public void onResume() {
        super.onResume();
        // Any pickers that already exist are rebound from TMGSHelper's dates. On the first resume
        // they are still null, so only the labels are written.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.bindDatePicker(this.fromDatePicker, this.fromText, TMGSHelper.getFromDate(), this.minDate, this.maxDate);
            this.bindDatePicker(this.toDatePicker, this.toText, TMGSHelper.getToDate(), this.minDate, this.maxDate);
        }
        else {
            this.bindCalendar(this.fromCalendarView, this.fromText, TMGSHelper.getFromDate(), this.minDate, this.maxDate);
            this.bindCalendar(this.toCalendarView, this.toText, TMGSHelper.getToDate(), this.minDate, this.maxDate);
        }
    }

    /**
     * CalendarView counterpart of onDateChanged, used below API 21, with the same ordering and
     * range-limit rules. Afterwards the matching button is clicked programmatically. Because its
     * container is open, onClick closes the container, rebinds the calendar and unchecks the
     * options; the last lines of this method then set the check again.
     */
    @Override public void onSelectedDayChange(CalendarView view, int year, int month, int day) {
        if(view == this.fromCalendarView){
            this.filterState.setFromDate(year, month, day);
            Date date = this.filterState.getFromDate();
            if(date.after(this.filterState.getToDate())){
                this.filterState.setToDate(date);
                view.setDate(date.getTime());
            }
            else{
                if(this.rangeLimit != null){
                    this.filterState.adjustToDate(this.rangeLimit);
                    if(this.toCalendarView != null){
                        this.toCalendarView.setDate(this.filterState.getToDate().getTime());
                    }
                }
            }
            this.fromButton.performClick();
        }
        else if(view == this.toCalendarView){
            this.filterState.setToDate(year, month, day);
            Date date = this.filterState.getToDate();
            if(date.before(this.filterState.getFromDate())){
                this.filterState.setFromDate(date);
                view.setDate(date.getTime());
            }
            else{
                if(this.rangeLimit != null){
                    this.filterState.adjustFromDate(this.rangeLimit);
                    if(this.fromCalendarView != null){
                        this.fromCalendarView.setDate(this.filterState.getFromDate().getTime());
                    }
                }
            }
            this.toButton.performClick();
        }
        this.setDateText(this.fromText, this.filterState.getFromDate());
        this.setDateText(this.toText, this.filterState.getToDate());
        int selected = this.findSelectedOptionIndex(true);
        this.optionsList.setChecked(selected, false);
    }

}
