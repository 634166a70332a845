/*
 * Month-grid dialog for picking a day that has a published article group. onResume builds the
 * calendar from the date given to setDate, records that day as selected, and hands the loaded
 * KioskModel to setModel. setModel fills the grid once the model is loaded; otherwise the grid
 * waits for "evModelLoadingFinished". The month buttons shift the calendar and redraw it. Tapping
 * an enabled day dismisses the dialog and posts "eventCalendarDocSetSelected" with that day's
 * ArticleGroup.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.baseapp.news.ArticleGroup;
import com.obnomex.baseapp.news.ContentLoader;
import com.obnomex.baseapp.news.KioskModel;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.util.DateUtils;

import de.rponline.smartphone.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarFragment extends ResizableDialogFragment implements View.OnClickListener, EventReceiver {

	protected View prevMonthButton;
	protected View nextMonthButton;
	protected TextView monthButton;
	/**
	 * Set once in onResume from the given date and used to mark the activated cell on every
	 * redraw.
	 */
	protected int selectedDay,selectedMonth,selectedYear;

	protected ViewGroup[] rows;
	protected TextView[][] dayViews;
	protected Calendar calendar;
	protected DateFormat monthFormat;
	protected Locale locale;
	protected Date date;
	protected List<ArticleGroup> docs;
	protected KioskModel calendarModel;

	/**
	 * Day, month and year must all match. Calendar.MONTH is zero-based on both sides, so no
	 * adjustment is needed.
	 */
	protected boolean isSelectedDay(Calendar cal){
		return cal.get(Calendar.DAY_OF_MONTH) == selectedDay && cal.get(Calendar.MONTH) == selectedMonth && cal.get(Calendar.YEAR) == selectedYear;
	}

	/**
	 * Expects the row's first seven children to be TextViews in weekday order, and registers each
	 * as a click target.
	 */
	protected TextView[] findDayViews(ViewGroup view){
		TextView[] ret = new TextView[7];
		 for(int i=0;i< ret.length;i++){
			 ret[i] = (TextView)view.getChildAt(i);
			 ret[i].setOnClickListener(this);
		 }
		 return ret;
	}

	/**
	 * The tag is the ArticleGroup that bindDay stored for the tapped cell.
	 */
	protected void onDaySelected(View v){
		dismiss();
		EventPoster.post("eventCalendarDocSetSelected", v.getTag());
	}

	/**
	 * Cells outside the shown month are blanked, disabled and untagged. A day inside it is enabled
	 * only when an article group shares its release day, and the first such group becomes the
	 * cell's tag.
	 */
	protected void bindDay(TextView dv,int row,int col, Calendar day){

		if(day.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)){
			dv.setText(Integer.toString(day.get(Calendar.DAY_OF_MONTH)));
			dv.setActivated(isSelectedDay(day));
			boolean hasDoc = false;
			if (this.docs != null) {
				for (ArticleGroup doc : this.docs) {
					if (DateUtils.isSameDayAsCalendar(doc.getItem().getReleaseDateFull(), day)) {
						dv.setTag(doc);
						hasDoc = true;
						break;
					}
				}
			}
			dv.setEnabled(hasDoc);
		} else {
			dv.setText("");
			dv.setEnabled(false);
			dv.setActivated(false);
			dv.setTag(null);
		}
	}

	public void setDate(Date date){
		this.date = date;
	}

	/**
	 * The grid has 6 rows of 7 cells, so 42 consecutive days are drawn. Example: if the first of
	 * the month is a Wednesday, the loop steps back two days to the Monday, and the first two
	 * cells are blanked as belonging to the previous month.
	 */
	protected void updateGrid(Calendar date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date.getTime());
		this.monthButton.setText(monthFormat.format(cal.getTime()));
		// the grid starts on the Monday on or before the first of the month
		cal.set(Calendar.DAY_OF_MONTH,1);
		while(cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY){
			cal.add(Calendar.DAY_OF_YEAR,-1);
		}
		for(int row=0;row<dayViews.length;row++){
			TextView[] rowData = dayViews[row];
			for(int day=0;day<rowData.length;day++){
				bindDay(rowData[day],row,day,cal);
				cal.add(Calendar.DAY_OF_YEAR,1);
			}
		}
	}

	/**
	 * A null model is replaced by a new KioskModel that is loaded here. If the model is still not
	 * loaded, the grid is left as it is until the finished event arrives.
	 */
	public void setModel(KioskModel model){
		this.calendarModel = model;
		if(this.calendarModel == null){
			this.calendarModel = new KioskModel();
			this.calendarModel.load();
		}
		if(!calendarModel.isLoaded()){
			return;
		}
		this.docs = this.calendarModel.getArticleGroups();
		this.updateGrid(this.calendar);
	}

	@Override
	public void onClick(View v) {
		if(v == prevMonthButton){
			// Moving to day 1 first keeps the calendar on the first of the month it shows.
			this.calendar.set(Calendar.DAY_OF_MONTH,1);
			this.calendar.add(Calendar.MONTH,-1);
		} else if(v == nextMonthButton){
			this.calendar.set(Calendar.DAY_OF_MONTH,1);
			this.calendar.add(Calendar.MONTH,1);
		} else if(v == this.monthButton){
			return;
		} else {
			this.onDaySelected(v);
			return;
		}
		this.updateGrid(this.calendar);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Month names in the header are formatted in German.
		locale = Locale.GERMANY;
		monthFormat = new SimpleDateFormat("MMMM yyyy",locale);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = (View) inflater.inflate(R.layout.calendar_fragment,container, false);
		this.prevMonthButton = v.findViewById(R.id.calendarPrevMonthBtn);
		this.prevMonthButton.setOnClickListener(this);
		this.nextMonthButton = v.findViewById(R.id.calendarNextMonthBtn);
		this.nextMonthButton.setOnClickListener(this);
		this.monthButton = (TextView)v.findViewById(R.id.calendarMonthButton);
		this.monthButton.setOnClickListener(this);
		this.rows = new ViewGroup[6];
		this.dayViews = new TextView[6][];

		this.rows[0] = (ViewGroup)v.findViewById(R.id.calendarRow0);
		this.dayViews[0] = this.findDayViews(this.rows[0]);
		this.rows[1] = (ViewGroup)v.findViewById(R.id.calendarRow1);
		this.dayViews[1] = this.findDayViews(this.rows[1]);
		this.rows[2] = (ViewGroup)v.findViewById(R.id.calendarRow2);
		this.dayViews[2] = this.findDayViews(this.rows[2]);
		this.rows[3] = (ViewGroup)v.findViewById(R.id.calendarRow3);
		this.dayViews[3] = this.findDayViews(this.rows[3]);
		this.rows[4] = (ViewGroup)v.findViewById(R.id.calendarRow4);
		this.dayViews[4] = this.findDayViews(this.rows[4]);
		this.rows[5] = (ViewGroup)v.findViewById(R.id.calendarRow5);
		this.dayViews[5] = this.findDayViews(this.rows[5]);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		EventPoster.register("evModelLoadingStarted", this);
		EventPoster.register("evModelLoadingFinished", this);
		// Rebuilt on every resume from the field date, so setDate must be called before the dialog
		// is shown.
		this.calendar = Calendar.getInstance(locale);
		this.calendar.setTime(date);
		selectedDay = this.calendar.get(Calendar.DAY_OF_MONTH);
		selectedMonth = this.calendar.get(Calendar.MONTH);
		selectedYear = this.calendar.get(Calendar.YEAR);
		DateUtils.setNoon(this.calendar);
		KioskModel model = (KioskModel) ContentLoader.getLoaded(KioskModel.class);
		this.setModel(model);
	}


	@Override
	public boolean uiEvent(String name, Object data) {
		if(!this.isAdded()){
			return false;
		}
		// The loading-started event is received but causes no change.
		if(name.equals("evModelLoadingStarted") && (data instanceof KioskModel)){

		}else if(name.equals("evModelLoadingFinished") && (data instanceof KioskModel)){
			KioskModel model = (KioskModel)data;
			// A finished event for a model that is still unloaded is ignored.
			if(!model.isLoaded()){
				return true;
			}
			this.setModel(model);
		}
		return true;
	}
}
