package com.obnomex.baseapp;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4p.catalog.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;

import de.rponline.smartphone.R;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news app starts from the manifest against the replacement server and shows the newest issue of the selected region. */
@RunWith(RobolectricTestRunner.class)
public class NewsAppStartTest extends DemoServerCase {

    @Test
    public void kioskShowsNewestIssueOfSelectedRegion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as on current devices, the app may not switch Wi-Fi on to read a MAC address
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
        MainActivity activity = NewsAppStart.startMainActivity();
        TextView date = null;
        ImageView cover = null;
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            date = activity.findViewById(R.id.homeSelectDateBtn);
            cover = activity.findViewById(R.id.mainDocCoverImg);
            if (date != null && date.getText().length() > 0 && cover.getDrawable() != null) {
                break;
            }
            Thread.sleep(100);
        }
        assertNotNull("kiosk shown", date);
        assertNotNull("cover loaded", cover.getDrawable());
        Issue newest = BaseApp.getInstance().getSelectedGroup().getLatestDocument();
        String expected = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(newest.getReleaseDateFull());
        assertTrue(date.getText() + " shows " + expected, date.getText().toString().contains(expected));
    }
}
