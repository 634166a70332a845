package com.obnomex.baseapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.ProductGroup;

import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push with a download action, taken by the news app's push service while auto-download is switched on, fetches the newest issue of the named group. */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadTest extends DemoServerCase {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
        // as on a device, the app's storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static boolean push(String acction) {
        Bundle bundle = new Bundle();
        bundle.putString("message", "Eine neue Ausgabe ist da.");
        if (acction != null) {
            bundle.putString("acction", acction);
        }
        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
        return service.isAutoDownloadMessage(new RemoteMessage(bundle).getData());
    }

    /** Runs a download push through the service and returns the text of its last notification once the action ends. */
    String runDownloadPush(String group) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        assertTrue(push("{\"download\":\"" + group + "\"}"));
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AutoDownloadService.class, started).create().startCommand(0, 1);
        String text = "";
        for (int i = 0; i < 600 && (text.isEmpty() || text.startsWith("Downloading")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return text;
    }

    static int downloadState(Issue issue) {
        // 3: downloaded
        return App.getInstance().getIssueDownloadTask(issue).getState();
    }

    /** The download state once the issue's task ends: "ready" is told as the last bytes are unpacked, a moment before. */
    static int awaitDownloaded(Issue issue) throws InterruptedException {
        for (int i = 0; i < 100 && downloadState(issue) != 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return downloadState(issue);
    }

    @Test
    public void downloadPushFetchesTheNewestIssueThatMayBeRead() throws Exception {
        // switched off: the download push is consumed, nothing starts
        assertTrue(push("{\"download\":\"Magazin\"}"));
        assertNull(shadowOf(app).getNextStartedService());
        App.getAppPreferencesEditor().putBoolean("prefAutoDownloadEnabled", true)
                .putBoolean("prefAutoDownloadAllowMobileNetwork", true).commit();
        // a push without a download action is left to the notification
        assertFalse(push("{\"deeplink\":\"https://example.org\"}"));
        assertNull(shadowOf(app).getNextStartedService());

        // no group named: the selected region, whose newest issue is paid, is not fetched unpaid
        String text = runDownloadPush("");
        assertTrue(text, text.contains("Stadt-Ausgabe") && text.contains("could not be downloaded"));
        assertFalse(downloadState(BaseApp.getInstance().getSelectedGroup().getLatestDocument()) == 3);

        // the free magazine is
        text = runDownloadPush("Magazin");
        assertTrue(text, text.contains("Wochenend-Magazin") && text.contains("ready"));
        for (ProductGroup grp : App.getInstance().getAppState().getPrefs().getIssueList()) {
            if (grp.getShortName().equals("Magazin")) {
                assertEquals(3, awaitDownloaded(grp.getLatestDocument()));
            }
        }
    }
}
