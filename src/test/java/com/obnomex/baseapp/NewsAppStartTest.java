package com.obnomex.baseapp;

import android.os.Looper;
import android.widget.TextView;

import com.obnomex.p4p.catalog.Issue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Locale;

import de.rponline.smartphone.R;
import stubs.server.DemoServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news app starts from the manifest against the replacement server and shows the newest issue of the selected region. */
@RunWith(RobolectricTestRunner.class)
public class NewsAppStartTest {

    private DemoServer server;

    @Before
    public void startServer() throws Exception {
        server = DemoServer.start(0);
        System.setProperty("app.baseUrl", server.baseUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty("app.baseUrl");
        server.stop();
    }

    @Test
    public void kioskShowsNewestIssueOfSelectedRegion() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView date = null;
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            date = activity.findViewById(R.id.homeSelectDateBtn);
            if (date != null && date.getText().length() > 0) {
                break;
            }
            Thread.sleep(100);
        }
        assertNotNull("kiosk shown", date);
        Issue newest = BaseApp.getInstance2().getSelectedGroup().getLatestDocument();
        String expected = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(newest.getReleaseDateFull());
        assertTrue(date.getText() + " shows " + expected, date.getText().toString().contains(expected));
    }
}
