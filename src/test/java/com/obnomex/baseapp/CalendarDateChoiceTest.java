package com.obnomex.baseapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.obnomex.baseapp.podcast.model.player.media.BaseAppMediaBrowserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import de.rponline.smartphone.R;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The kiosk's date choice: a day of the month grid that has an issue puts that issue on the kiosk. */
@RunWith(RobolectricTestRunner.class)
public class CalendarDateChoiceTest extends DemoServerCase {

    @Test
    public void pickedDayShowsItsIssue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BaseAppMediaBrowserService.class));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView date = null;
        for (int i = 0; i < 300 && (date == null || date.getText().length() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            date = activity.findViewById(R.id.homeSelectDateBtn);
            Thread.sleep(100);
        }
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        Date newest = BaseApp.getInstance().getSelectedGroup().getLatestDocument().getReleaseDateFull();
        assertTrue("kiosk shows the newest issue: " + date.getText(), date.getText().toString().contains(format.format(newest)));

        // the demo catalog's city edition also has an issue the day before (stubs/server/data/catalog.json)
        Calendar picked = Calendar.getInstance();
        picked.setTime(newest);
        int month = picked.get(Calendar.MONTH);
        picked.add(Calendar.DAY_OF_MONTH, -1);
        date.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (picked.get(Calendar.MONTH) != month) {
            activity.findViewById(R.id.calendarPrevMonthBtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        String dayText = String.valueOf(picked.get(Calendar.DAY_OF_MONTH));
        TextView day = null;
        for (TextView[] week : activity.getCalendarFragment().dayViews) {
            for (TextView d : week) {
                if (d.getText().toString().equals(dayText) && d.isEnabled()) day = d;
            }
        }
        assertNotNull(dayText + " has an issue in the grid", day);
        day.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        date = activity.findViewById(R.id.homeSelectDateBtn);
        String expected = format.format(picked.getTime());
        assertTrue("kiosk follows the picked day " + expected + ": " + date.getText(), date.getText().toString().contains(expected));
    }
}
