/*
 * Lazy singleton that keeps the cached gallery feed current. refresh compares the stored modified
 * date with the server parameter and skips work when they match and the cached feed is complete.
 * Otherwise it resolves the feed URL from the server parameter or the saved preference and starts
 * a background task. The task registers the manager on the download, and onStateChanged posts a
 * reload event, saves the modified date and clears the task so another refresh can start.
 */
package com.obnomex.baseapp.gallery;

import android.content.Context;
import android.os.AsyncTask;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.App;
import com.obnomex.util.download.CacheEntry;
import com.obnomex.util.download.Download;
import com.obnomex.util.download.DownloadObserver;
import com.obnomex.util.download.DlManager;

public class GalleryManager implements DownloadObserver {

    public static final String TAG = "RP_" + GalleryManager.class.getSimpleName();
    String modifiedDate = "";
    String feedUrl;
    private GalleryLoadTask loadTask = null;
    private static GalleryManager instance;

    protected GalleryManager() {
    }

    /**
     * The first call also runs refresh.
     */
    public static GalleryManager getInstance() {
        if (instance == null) {
            instance = new GalleryManager();
            instance.refresh();
        }
        return instance;
    }

    /**
     * Uses the current feedUrl and modifiedDate, so its result depends on refresh having set them.
     */
    public CacheEntry getFeed() {
        return DlManager.getInstance().openEntry("galleries", feedUrl, modifiedDate, 0L);
    }

    public void refresh() {
        // Allows only one load at a time, since loadTask is cleared only in onStateChanged.
        if (loadTask != null) {
            return;
        }

        try {
            modifiedDate = App.getInstance().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("prefs_galleries_feed_modified_date", "");
            String newModifiedDate = App.getInstance().getAppState().getData().getParameter("galleryModified");
            // If the server parameter is null, equals is false and modifiedDate becomes null.
            if (modifiedDate.equals(newModifiedDate)) {
                CacheEntry galleryFeed = getFeed();
                // state 3: feed already fully downloaded
                if (galleryFeed.getState() == 3) {
                    return;
                }
            } else {
                modifiedDate = newModifiedDate;
            }
        } catch (Throwable t) {
        }

        try {
            String tmpFeedUrl = App.getInstance().getAppState().getData().getParameter("galleryUrl");
            if (tmpFeedUrl != null) {
                feedUrl = tmpFeedUrl;
                App.getInstance().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("prefs_galleries_feed_url", feedUrl).commit();
            } else {
                feedUrl = App.getInstance().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("prefs_galleries_feed_url", null);
                if (feedUrl == null) {
                    return;
                }
            }
        } catch (Throwable t) {
            feedUrl = App.getInstance().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("prefs_galleries_feed_url", null);
        }

        if (feedUrl != null) {
            loadTask = new GalleryLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onStateChanged(Download d) {
        EventPoster.post("ev_galleries_reloaded", Boolean.TRUE);
        App.getInstance().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("prefs_galleries_feed_modified_date", modifiedDate).commit();
        loadTask = null;
    }

    private class GalleryLoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... arg0) {
            CacheEntry galleryFeed = getFeed();
            // A complete entry is deleted so the new handle fetches the feed again.
            if (galleryFeed.getState() == 3) galleryFeed.delete();
            Download galleryDL = galleryFeed.openHandle(false);
            galleryDL.addObserver(GalleryManager.this);
            galleryDL.isFinished();
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }
}
