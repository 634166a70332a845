package com.obnomex.baseapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.podcast.model.player.media.BaseAppMediaBrowserService;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.cloud.CloudBookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.rponline.smartphone.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cloud page bookmarks sync both ways when the user leaves the app and comes back: the page
 * bookmark made in the reader reaches the server's key-value store, and a bookmark another device
 * of the same user stored there shows in the Bookmarks list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudBookmarkSyncTest extends DemoServerCase {

    @Test
    public void pageBookmarksSyncWhenTheAppComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BaseAppMediaBrowserService.class));
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        RecyclerView magazines = waitFor("magazine cover", () -> {
            RecyclerView grid = main.findViewById(R.id.magazinesGridLayout);
            return grid != null && grid.getChildCount() > 0 ? grid : null;
        });
        magazines.getChildAt(0).performClick();
        Intent readerIntent = waitFor("reader started", () -> started(main, PdfActivity.class));
        ActivityController<PdfActivity> readerController = Robolectric.buildActivity(PdfActivity.class, readerIntent).setup();
        PdfActivity reader = readerController.get();
        waitFor("first page", () -> reader.getSpreadAt(0) != null);
        int issueId = reader.getIssueId();

        // Select -> Bookmark on the first page
        reader.onOverlayRequested();
        idle(300);
        reader.findViewById(R.id.selectIconId).performClick();
        reader.findViewById(R.id.sendButtonId).performClick();
        idle(300);

        // leave the reader (back closes the overlay, then the reader), then the app; the host stops
        // the finished reader as Android does (destroying it would end the host: the reader ends
        // its own process)
        for (int i = 0; i < 3 && !reader.isFinishing(); i++) {
            reader.onBackPressed();
            idle(300);
        }
        readerController.pause().stop();
        mainController.pause().stop();

        // another device of the same user stores a bookmark of page 2
        String user = ClientSettings.getInstance().getUserId();
        kvstore(user, "[{\"bmp_" + issueId + "_2\":\"" + System.currentTimeMillis() / 1000 + "\"}]");

        // the monitor, idle for its 10 s, lets the app's state go
        waitFor("app idle", () -> !App.getInstance().getAppState().isValid());

        // back to the app
        mainController.start().resume();
        String own = "bmp_" + issueId + "_1";
        waitFor("page bookmark on the server", () -> kvstore(user, null).contains(own));
        main.showBookmarksFragment();
        BookmarksFragment bookmarks = waitFor("bookmarks list", () -> (BookmarksFragment)
                main.getSupportFragmentManager().findFragmentByTag(BookmarksFragment.class.getName()));
        waitFor("both page bookmarks listed", () -> pages(bookmarks).equals("0,1"));
    }

    /** The page indexes of the listed cloud bookmarks, ascending. */
    private static String pages(BookmarksFragment bookmarks) {
        StringBuilder s = new StringBuilder();
        List<Integer> p = new ArrayList<>();
        for (BookmarksFragment.BookmarkItem item : bookmarks.items) {
            CloudBookmark c = item.cloudItem;
            if (c != null) p.add(c.getPageIndex());
        }
        Collections.sort(p);
        for (Integer i : p) s.append(s.length() > 0 ? "," : "").append(i);
        return s.toString();
    }

    /** The user's key-value list on the server, after storing the data when given (as another device does). */
    private static String kvstore(String user, String data) throws Exception {
        return post("/cloud/service/kvstore", "appId=" + URLEncoder.encode(user, "UTF-8") + (data == null ? "" : "&data=" + URLEncoder.encode(data, "UTF-8")));
    }

    private static void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}

