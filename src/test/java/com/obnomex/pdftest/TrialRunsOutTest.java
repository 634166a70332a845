package com.obnomex.pdftest;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.obnomex.baseapp.DemoServerCase;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.ProductGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trial the demo app starts at its first sync (a group with a "probeAbo." product and probe
 * days) covers the group's issues until its last day and none after: the server's day moves on
 * while the app is away, and the app reloads its state when it comes back. A download of an issue
 * released after the trial is refused by the server (the demo config asks for secure downloads).
 */
@RunWith(PdfDemoRunner.class)
public class TrialRunsOutTest extends DemoServerCase {

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    static Issue newestPost() {
        AppState state = App.getInstance().getAppState();
        if (state == null || !state.isReady()) {
            return null;
        }
        for (ProductGroup g : state.getPrefs().getIssueList()) {
            if ("Post".equals(g.getShortName())) {
                return g.getLatestDocument();
            }
        }
        return null;
    }

    /** Leaves the app, moves the server's day on and comes back once the app has let its state go. */
    static Issue comeBackDaysLater(ActivityController<PdfTestMainActivity> main, int days) throws Exception {
        Issue before = newestPost();
        main.pause().stop();
        server.advanceDays(days);
        waitFor(() -> !App.getInstance().getAppState().isValid());
        main.restart().resume();
        waitFor(() -> newestPost() != null && newestPost().getReleaseDateFull().after(before.getReleaseDateFull()));
        return newestPost();
    }

    @Test
    public void trialCoversIssuesUntilItsEnd() throws Exception {
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setAccessWifiStatePermission(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<PdfTestMainActivity> main = Robolectric.buildActivity(PdfTestMainActivity.class).setup();

        waitFor(() -> newestPost() != null && App.getInstance().getDatabase() != null && App.getInstance().getDatabase().isGranted(newestPost()));

        assertTrue("day 13 of 14", App.getInstance().getDatabase().isGranted(comeBackDaysLater(main, 13)));
        Issue after = comeBackDaysLater(main, 2);
        assertFalse("after the trial", App.getInstance().getDatabase().isGranted(after));

        AtomicBoolean refused = new AtomicBoolean();
        EventPoster.register("evZipDirDlError", (name, data) -> {
            refused.set(true);
            return true;
        });
        App.getInstance().openIssue(after);
        waitFor(refused::get);
        assertFalse("not downloaded", App.getInstance().getIssueDownloadTask(after).getState() == 3);
    }
}
