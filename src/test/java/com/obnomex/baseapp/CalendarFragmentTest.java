package com.obnomex.baseapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.obnomex.baseapp.podcast.model.player.media.BaseAppMediaBrowserService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The date choice opened while the kiosk's issues have not loaded (no server): the month can still be stepped. */
@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {

    @BeforeClass
    public static void noServer() {
        System.setProperty("app.baseUrl", "http://127.0.0.1:9");
    }

    @AfterClass
    public static void clear() {
        System.clearProperty("app.baseUrl");
    }

    @Test
    public void nextMonthBeforeTheIssuesLoadedShowsNoDays() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BaseAppMediaBrowserService.class));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CalendarFragment calendar = activity.getCalendarFragment();
        calendar.setDate(new Date());
        calendar.show(activity.getSupportFragmentManager(), "bigPopup");
        shadowOf(Looper.getMainLooper()).idle();

        calendar.nextMonthButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        for (TextView[] week : calendar.dayViews) {
            for (TextView day : week) {
                assertFalse(day.getText() + " has no issue", day.isEnabled());
            }
        }
    }
}
