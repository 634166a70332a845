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

import de.rponline.smartphone.R;
import stubs.server.DemoServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The kiosk's date choice: a day of the month grid that has an issue puts that issue on the kiosk. */
@RunWith(RobolectricTestRunner.class)
public class CalendarDateChoiceTest {

    private static DemoServer server;

    // the Application reads the base URL when Robolectric creates it, before @Before
    @BeforeClass
    public static void startServer() throws Exception {
        server = DemoServer.start(0);
        System.setProperty("app.baseUrl", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("app.baseUrl");
        server.stop();
    }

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
        assertTrue("kiosk shows the newest issue: " + date.getText(), date.getText().toString().contains("15.05.2024"));

        date.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the demo catalog's city edition has an issue on 13 May 2024 (stubs/server/data/catalog.json)
        TextView day13 = null;
        for (TextView[] week : activity.getCalendarFragment().dayViews) {
            for (TextView day : week) {
                if (day.getText().toString().equals("13")) day13 = day;
            }
        }
        assertNotNull("13 May in the grid", day13);
        assertTrue("13 May has an issue", day13.isEnabled());
        day13.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        date = activity.findViewById(R.id.homeSelectDateBtn);
        assertTrue("kiosk follows the picked day: " + date.getText(), date.getText().toString().contains("13.05.2024"));
    }
}
