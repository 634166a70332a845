/*
 * Keeps the list of monitored themes, stores it in a binary .themes file under a base directory,
 * and refreshes it from a remote monitor service whose URL comes from the app's loaded parameters.
 * init must run before getInstance returns anything, and construction reloads the stored themes
 * together with their cached articles. A refresh fetches the theme list in the background. Back on
 * the main thread it then starts a download task for themes that are pending or have no articles,
 * and a prune task for themes that report being updated; downloading can chain into pruning as
 * well. Every step reports per-theme loading and loaded states through notifyThemeUpdated to the
 * listeners in the weak map. Activating the monitor is tracked in shared preferences, where a
 * pending flag suppresses repeated identical requests.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.PrintAboApi;
import com.obnomex.p4p.catalog.PurchaseStore;
import com.obnomex.util.HttpClient;
import com.obnomex.util.gui.LoadingIndicator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeMonitor {

    /**
     * Set only by init, so getInstance returns null until init has run.
     */
    private static ThemeMonitor instance;

    /**
     * When true, a downloaded theme keeps at most 500 articles.
     */
    private static boolean limitArticles = true;

    public static ThemeMonitor getInstance() {
        return instance;
    }

    /**
     * Walks app, app state and data before reading the TopicMonitor parameter, and returns null
     * when any of them is not yet available.
     */
    private static String getMonitorUrl() {
        if (App.getInstance() != null && App.getInstance().getAppState() != null && App.getInstance().getAppState().getData() != null) {
            return App.getInstance().getAppState().getData().getParameters().get("TopicMonitor");
        }

        return null;
    }

    /**
     * Each call builds a new monitor, so the themes are read from disk again.
     */
    public static void init(String baseDir) {
        instance = new ThemeMonitor(baseDir);
    }

    /**
     * Directory that holds the .themes file; the constructor creates it if it is absent.
     */
    private File dir;
    /**
     * Shared theme list. fetchThemes replaces it wholesale, and loadThemes, saveThemes and the
     * replacement in fetchThemes all hold this monitor's lock.
     */
    private List<Bookmark> themes;
    /**
     * Weak keys let listeners be collected without explicit removal; the map also serves as the
     * lock for notifications.
     */
    private WeakHashMap<ThemeListener, Void> listeners = new WeakHashMap<>();

    private ThemeMonitor(String baseDir) {
        dir = new File(baseDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        themes = new ArrayList<>();
        loadThemes();

        // Clears a pending activation flag left over from an earlier run, because
        // ActivateMonitorTask returns early whenever the stored pending value equals the requested
        // state.
        SharedPreferences prefs = BaseApp.getInstance().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("themenMonitorActivePending");
        editor.commit();
    }

    /**
     * Rebuilds the list from .themes, which holds an int count followed by that many serialized
     * Bookmark records, and merges each theme with its articles from ArticleCache. A missing file
     * leaves the list empty, and a read error stops the loop, keeping the themes read so far.
     */
    private synchronized void loadThemes() {
        themes.clear();
        FileInputStream fis = null;
        DataInputStream dis = null;
        try { // read themes file
            File f = new File(dir, ".themes");
            if (!f.exists()) return;

            fis = new FileInputStream(f);
            dis = new DataInputStream(fis);

            int size = dis.readInt();
            for (int i = 0; i < size; i++) {
                Bookmark theme = new Bookmark(dis);
                List<Article> articles = ArticleCache.getInstance().readThemeArticles(theme);
                theme.mergeArticles(articles);
                themes.add(theme);
            }

        } catch (Throwable t) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable t) {
                }
            }

            if (dis != null) {
                try {
                    dis.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Overwrites .themes in the format loadThemes reads: the theme count, then each theme's write
     * output in list order. Write errors are swallowed.
     */
    private synchronized void saveThemes() {
        FileOutputStream fos = null;
        DataOutputStream dos = null;
        try { // write themes file
            File f = new File(dir, ".themes");

            fos = new FileOutputStream(f, false);
            dos = new DataOutputStream(fos);

            dos.writeInt(themes.size());
            for (int i = 0; i < themes.size(); i++) {
                Bookmark theme = themes.get(i);
                theme.write(dos);
            }

        } catch (Throwable t) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable t) {
                }
            }

            if (dos != null) {
                try {
                    dos.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Copies the weak map's keys into a list before calling out, so the callbacks iterate a
     * snapshot; they still run while the map lock is held.
     */
    private void notifyRefreshStarted() {
        synchronized (listeners) {
            List<ThemeListener> listeners = new ArrayList<>();
            for (ThemeListener listener : this.listeners.keySet()) {
                listeners.add(listener);
            }

            for (ThemeListener listener : listeners) {
                listener.onRefreshStarted();
            }
        }
    }

    /**
     * The flag selects the state. false reports loading and marks the theme highlighted; true
     * reports loaded, clears the highlight and also posts evThemeUpdated. For example,
     * notifyThemeUpdated(t, false) calls setHighlighted(true) and then onThemeLoading(t) on each
     * listener.
     */
    private void notifyThemeUpdated(Bookmark theme, boolean b) {
        theme.setHighlighted(!b);
        synchronized (listeners) {
            List<ThemeListener> listeners = new ArrayList<>();
            for (ThemeListener listener : this.listeners.keySet()) {
                listeners.add(listener);
            }

            for (ThemeListener listener : listeners) {
                if (b) {
                    listener.onThemeLoaded(theme);
                } else {
                    listener.onThemeLoading(theme);
                }
            }

            if (b)
                EventPoster.post("evThemeUpdated", theme);
        }
    }

    /**
     * Be careful, this is a long running synchronous operation
     */
    private PrintAboApi.ApiResult<List<Bookmark>> fetchThemes() {
        // Returns null when no user id is set or the URL could not be built. Otherwise it returns
        // an ApiResult whose success is set false on a non-OK response or on any exception.
        String monitorURL = getMonitorUrl();

        PrintAboApi.ApiResult<List<Bookmark>> ret = null;

        String userId = ClientSettings.getInstance().getUserId();
        if (userId != null && userId.length() != 0) {
            String targetUrl = null;
            try {
                String email = ClientSettings.getInstance().getEmail();
                if (email != null && !email.isEmpty()) {
                    // When an email is set it is sent as ssoid; otherwise only the app id goes
                    // with the list action.
                    targetUrl = String.format("%s?action=list&appid=%s&ssoid=%s", monitorURL, userId, email);
                } else {
                    targetUrl = String.format("%s?action=list&appid=%s", monitorURL, userId);
                }
            } catch (Throwable t) {
            }

            if (targetUrl != null) {
                ret = new PrintAboApi.ApiResult<>();
                try {
                    HttpClient.HttpResponse<String> response = HttpClient.getText(targetUrl);
                    if (!response.isOk()) {
                        ret.success = false;
                        return ret;
                    }

                    String data = response.getBody();
                    // A body whose first non-space character is [ is parsed as the theme list, and
                    // any other body clears the stored themes. An empty body throws here and ends
                    // in the failure branch.
                    if (data.trim().charAt(0) == '[') {
                        ret.value = new ArrayList<>();
                        JSONArray array = new JSONArray(data);

                        // Parsing and replacement hold the same lock as loadThemes and saveThemes,
                        // so the list and the file change together.
                        synchronized (this) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);

                                Bookmark theme = new Bookmark(obj);
                                ret.value.add(theme);

                                // Each new Bookmark is updated against the old list, which stays
                                // in place until the assignment below.
                                theme.update(this.themes);
                            }

                            // The result's list itself becomes the shared list, so ret.value and
                            // themes are the same object.
                            this.themes = ret.value;
                            saveThemes();
                        }
                    } else {
                        // clear themes
                        synchronized (this) {
                            this.themes.clear();
                            saveThemes();
                        }

                        ret.value = null;
                    }
                } catch (Throwable t) {
                    // A failure before the replacement leaves the previous list and file
                    // unchanged.
                    ret.success = false;
                    ret.value = null;
                }
            }
        }

        return ret;
    }

    /**
     * Does nothing unless app state, its prefs and the purchase store are all present. Otherwise
     * each loaded theme refreshes its cached articles and is reported as loaded, and an activation
     * request is sent unless prefs already record the monitor as active.
     */
    public void onLogin(AppState appState, PurchaseStore purchaseStore) {
        if (appState == null || purchaseStore == null || appState.getPrefs() == null)
            return;

        for (Bookmark theme : themes) {
            theme.updateCachedArticles();
            notifyThemeUpdated(theme, true);
        }

        SharedPreferences prefs = BaseApp.getInstance().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        boolean active = prefs.getBoolean("themenMonitorActive", false);
        if (!active) {
            ActivateMonitorTask task = new ActivateMonitorTask(true, null);
            task.execute();
        }
    }

    /**
     * Returns the live list, which a later fetch may swap for a new object.
     */
    public List<Bookmark> getThemes() {
        return themes;
    }

    /**
     * Starts RefreshTask. AsyncTask requires execute to be called on the main thread, and the
     * indicator may be null.
     */
    public void refresh(LoadingIndicator loading) {
        RefreshTask task = new RefreshTask(loading);
        task.execute();
    }

    /**
     * Sends an activate or deactivate request. active true activates; active false needs a date,
     * and without one no URL is built and the task yields null.
     */
    private class ActivateMonitorTask extends AsyncTask<Void, Void, PrintAboApi.ApiResult<Boolean>> {
        private boolean active;
        /**
         * Deactivation cutoff, sent as yyyy-MM-dd HH:mm:ss; it is ignored when activating.
         */
        private Date date;

        public ActivateMonitorTask(boolean active, Date date) {
            this.active = active;
            this.date = date;
        }

        @Override
        protected void onPostExecute(PrintAboApi.ApiResult<Boolean> result) {
            super.onPostExecute(result);

            // A null result means the request was skipped or no URL was built, and then prefs are
            // left untouched.
            if (result != null) {
                SharedPreferences prefs = BaseApp.getInstance().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // Only a successful reply with status OK stores the requested state. The pending
                // flag is cleared for any non-null result, so a later call can try again.
                if (result.success && result.value != null && result.value) {
                    editor.putBoolean("themenMonitorActive", active);
                }

                editor.remove("themenMonitorActivePending");
                editor.commit();
            }
        }

        @Override
        protected PrintAboApi.ApiResult<Boolean> doInBackground(Void... params) {
            String monitorURL = getMonitorUrl();

            PrintAboApi.ApiResult<Boolean> ret = null;

            String userId = ClientSettings.getInstance().getUserId();
            if (userId != null && userId.length() != 0) {
                SharedPreferences prefs = BaseApp.getInstance().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                // Skips the request when the same state is already pending. For example, with
                // active true, a stored pending true returns null while a stored pending false
                // goes ahead; the default !active never matches.
                if (prefs.contains("themenMonitorActivePending")) {
                    if (prefs.getBoolean("themenMonitorActivePending", !active) == active) {
                        return null;
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                // Marks the request pending before the network call; onPostExecute removes the
                // mark once a result comes back.
                editor.putBoolean("themenMonitorActivePending", active);
                editor.commit();

                String targetUrl = null;
                try {
                    if (active) {
                        targetUrl = String.format(Locale.GERMAN, "%s?action=activate&appid=%s", monitorURL, userId);
                    } else if (date != null) {
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
                        // The formatted date is URL-encoded because it contains a space and
                        // colons.
                        targetUrl = String.format(Locale.GERMAN, "%s?action=deactivate&appid=%s&date=%s", monitorURL, userId, URLEncoder.encode(fmt.format(date), "UTF-8"));
                    }
                } catch (Throwable t) {
                }

                if (targetUrl != null) {
                    ret = new PrintAboApi.ApiResult<>();
                    try {
                        HttpClient.HttpResponse<String> response = HttpClient.getText(targetUrl);
                        if (!response.isOk()) {
                            ret.success = false;
                            return ret;
                        }

                        String data = response.getBody();
                        JSONObject obj = new JSONObject(data);
                        // A missing status or any status other than OK (compared ignoring case)
                        // yields value false; success is not touched in that case.
                        String status = obj.optString("status", null);
                        if (status != null && status.equalsIgnoreCase("OK")) {
                            ret.value = true;
                        } else {
                            ret.value = false;
                        }
                    } catch (Exception ex) {
                        ret.success = false;
                        ret.value = null;
                    }
                }
            }

            return ret;
        }
    }

    /**
     * Fetches the theme list off the main thread, then decides on the main thread which themes
     * need their articles downloaded or pruned.
     */
    private class RefreshTask extends AsyncTask<Void, Void, PrintAboApi.ApiResult<List<Bookmark>>> {

        private LoadingIndicator progressView;

        public RefreshTask(LoadingIndicator progressView) {
            this.progressView = progressView;
        }

        @Override
        protected void onPostExecute(PrintAboApi.ApiResult<List<Bookmark>> result) {
            super.onPostExecute(result);

            if (progressView != null) {
                progressView.dismissProgress();
            }

            // Runs even when the fetch failed or returned null, so listeners hear of the refresh
            // and the current list is scanned either way.
            notifyRefreshStarted();

            // we need also to download all articles
            List<Bookmark> themesForDownload = new ArrayList<>();
            List<Bookmark> themesForCleaning = new ArrayList<>();
            // Reads the field themes, which a successful fetch has just replaced; each scheduled
            // theme is reported as loading before its task starts.
            for (Bookmark theme : themes) {
                // schedule article download if theme is pending or article does not exist
                if (theme.isPending() || theme.getArticles().size() == 0) {
                    themesForDownload.add(theme);
                    notifyThemeUpdated(theme, false);
                } else if (theme.isUpdated()) { // otherwise only prune articles
                    themesForCleaning.add(theme);
                    notifyThemeUpdated(theme, false);
                }
            }

            if (themesForDownload.size() > 0) {
                // The two tasks are queued separately, and each works on its own copy of the theme
                // list.
                DownloadArticlesTask task = new DownloadArticlesTask(themesForDownload);
                task.execute();
            }

            if (themesForCleaning.size() > 0) {
                PruneArticlesTask task = new PruneArticlesTask(themesForCleaning);
                task.execute();
            }
        }

        @Override
        protected PrintAboApi.ApiResult<List<Bookmark>> doInBackground(Void... params) {
            return fetchThemes();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressView != null) {
                progressView.showProgress();
            }
        }
    }

    /**
     * Downloads article lists theme by theme in the given order, merges them with the cached
     * articles, and writes the result back to the theme and the cache.
     */
    private class DownloadArticlesTask extends AsyncTask<Void, Bookmark, PrintAboApi.ApiResult<Boolean>> {

        private List<Bookmark> themes;

        public DownloadArticlesTask(List<Bookmark> themes) {
            // Copying means a later replacement of the monitor's list does not change what this
            // task walks or indexes.
            this.themes = new ArrayList<>(themes);
        }

        @Override
        protected void onPostExecute(PrintAboApi.ApiResult<Boolean> result) {
            super.onPostExecute(result);

            // After all downloads, themes that still report being updated are reported as loading
            // again and handed to pruning; all others are reported as loaded.
            List<Bookmark> themesToPrune = new ArrayList<>();
            for (int i = 0; i < themes.size(); i++) {
                Bookmark theme = themes.get(i);
                if (theme.isUpdated()) {
                    themesToPrune.add(theme);
                    notifyThemeUpdated(theme, false);
                } else {
                    notifyThemeUpdated(theme, true);
                }
            }

            if (themesToPrune.size() > 0) {
                PruneArticlesTask pruneTask = new PruneArticlesTask(themesToPrune);
                pruneTask.execute();
            }
        }

        /**
         * Runs on the main thread for each publishProgress call. It reports the finished theme as
         * loaded and the next one in the list as loading. For themes [a, b, c], progress for a
         * marks a loaded and b loading, while progress for c has no successor to mark.
         */
        @Override
        protected void onProgressUpdate(Bookmark... values) {
            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                    notifyThemeUpdated(values[i], true);
                }

                // notify next theme
                if (values.length > 0) {
                    Bookmark last = values[values.length - 1];
                    int idx = themes.indexOf(last);
                    if (idx != -1 && (idx + 1) < themes.size()) {
                        Bookmark theme = themes.get(idx + 1);
                        notifyThemeUpdated(theme, false);
                    }
                }
            }
        }

        @Override
        protected PrintAboApi.ApiResult<Boolean> doInBackground(Void... params) {
            String monitorURL = getMonitorUrl();

            PrintAboApi.ApiResult<Boolean> ret = null;
            if (params != null) {
                ret = new PrintAboApi.ApiResult<>();
                ret.value = true;

                for (int i = 0; i < themes.size(); i++) {
                    Bookmark theme = themes.get(i);

                    // folderId carries the theme id. When the theme has a formatted last-modified
                    // value, it is appended URL-encoded as timestamp.
                    String targetUrl = String.format(Locale.GERMAN, "%s?action=get&folderId=%d", monitorURL, theme.getId());
                    try {
                        String ts = theme.getFormattedLastModified();
                        if (ts != null && ts.length() > 0) {
                            targetUrl += "&timestamp=" + URLEncoder.encode(ts, "UTF-8");
                        }
                    } catch (Throwable t) {
                    }

                    if (targetUrl != null) {
                        try {
                            HttpClient.HttpResponse<String> response = HttpClient.getText(targetUrl);
                            // A failed response marks the whole result unsuccessful but moves on
                            // to the next theme, and no progress is published for this one.
                            if (!response.isOk()) {
                                ret.success = false;
                                continue;
                            }

                            String data = response.getBody();
                            JSONArray array = new JSONArray(data);

                            List<Article> filteredArticles = new ArrayList<>();
                            // Cached articles come first and duplicates are dropped by equals;
                            // filterArticles then sorts the list newest first, so the cap below
                            // keeps the newest entries.
                            List<Article> existingArticles = ArticleCache.getInstance().readThemeArticles(theme);
                            if (existingArticles != null && existingArticles.size() > 0) {
                                for (Article a : existingArticles) {
                                    if (!filteredArticles.contains(a)) {
                                        filteredArticles.add(a);
                                    }
                                }
                            }

                            for (int j = 0; j < array.length(); j++) {
                                JSONObject obj = array.getJSONObject(j);

                                Article a = new Article(obj, theme);
                                // Server entries without an issue are dropped, as are entries
                                // equal to one already in the list.
                                if (a.getIssue() != null && !filteredArticles.contains(a)) {
                                    filteredArticles.add(a);
                                }
                            }

                            filteredArticles = BaseApp.getInstance().filterArticles(filteredArticles);

                            // For example, 620 sorted articles are cut to the first 500, while 500
                            // or fewer are kept whole.
                            if (limitArticles) {
                                if (filteredArticles.size() > 500) {
                                    filteredArticles = filteredArticles.subList(0, Math.min(filteredArticles.size(), 500));
                                }
                            }
                            theme.mergeArticles(filteredArticles);
                            // The theme and the cache receive the same list; this cache write
                            // passes true, whereas the pruning write passes false.
                            ArticleCache.getInstance().writeThemeArticles(theme, filteredArticles, true);

                            // Hands the theme to onProgressUpdate on the main thread.
                            publishProgress(theme);
                        } catch (JSONException ex) {
                            // A JSON error sets value false and leaves success alone; any other
                            // error clears value and marks failure. Either way the loop goes on to
                            // the next theme.
                            ret.value = false;
                        } catch (Throwable t) {
                            ret.success = false;
                            ret.value = null;
                        }
                    }
                }
            }


            return ret;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // set first pending
            if (themes.size() > 0) {
                // Marks the first theme as loading; onProgressUpdate marks each later one in turn.
                notifyThemeUpdated(themes.get(0), false);
            }
        }
    }

    /**
     * Asks the service for only the article ids of each theme and drops cached articles whose id
     * is no longer listed.
     */
    private class PruneArticlesTask extends AsyncTask<Void, Bookmark, PrintAboApi.ApiResult<Boolean>> {

        private List<Bookmark> themes;

        public PruneArticlesTask(List<Bookmark> themes) {
            this.themes = new ArrayList<>(themes);
        }

        @Override
        protected void onPostExecute(PrintAboApi.ApiResult<Boolean> result) {
            super.onPostExecute(result);

            // Reports every theme in the copy as loaded, including themes skipped after an early
            // return.
            for (int i = 0; i < themes.size(); i++) {
                Bookmark theme = themes.get(i);
                notifyThemeUpdated(theme, true);
            }
        }

        /**
         * Same reporting as in DownloadArticlesTask: the finished theme is marked loaded and its
         * successor in the copy is marked loading.
         */
        @Override
        protected void onProgressUpdate(Bookmark... values) {
            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                    notifyThemeUpdated(values[i], true);
                }

                // notify next theme
                if (values.length > 0) {
                    Bookmark last = values[values.length - 1];
                    int idx = themes.indexOf(last);
                    if (idx != -1 && (idx + 1) < themes.size()) {
                        Bookmark theme = themes.get(idx + 1);
                        notifyThemeUpdated(theme, false);
                    }
                }
            }
        }

        @Override
        protected PrintAboApi.ApiResult<Boolean> doInBackground(Void... params) {
            String monitorURL = getMonitorUrl();

            PrintAboApi.ApiResult<Boolean> ret = null;
            if (params != null) {
                ret = new PrintAboApi.ApiResult<>();
                ret.value = true;

                for (int i = 0; i < themes.size(); i++) {
                    Bookmark theme = themes.get(i);

                    // onlyid=true requests just the id list that decides which cached articles
                    // stay.
                    String targetUrl = String.format(Locale.GERMAN, "%s?action=get&folderId=%d&onlyid=true", monitorURL, theme.getId());

                    if (targetUrl != null) {
                        try {
                            HttpClient.HttpResponse<String> response = HttpClient.getText(targetUrl);
                            if (!response.isOk()) {
                                ret.success = false;
                                // Unlike downloading, a failed response ends the whole task,
                                // leaving later themes unpruned.
                                return ret;
                            }

                            String data = response.getBody();
                            JSONArray array = new JSONArray(data);

                            List<String> articles = new ArrayList<>();
                            for (int j = 0; j < array.length(); j++) {
                                // The -1 fallback stands for entries that cannot be read and is
                                // filtered out, so an id that really is -1 is dropped too.
                                String str = array.optString(j, "-1");
                                if (!str.equals("-1")) {
                                    articles.add(str);
                                }
                            }

                            List<Article> existingArticles = ArticleCache.getInstance().readThemeArticles(theme);
                            if (existingArticles != null && existingArticles.size() > 0) {
                                List<Article> toRemove = new ArrayList<>();
                                for (Article a : existingArticles) {
                                    // Ids are compared as strings, so an article is kept only if
                                    // its article id equals one of the listed strings.
                                    if (!articles.contains(a.getArticleId())) {
                                        toRemove.add(a);
                                    }
                                }

                                // The theme, the local list and the cache change only when
                                // something was removed. For example, cached ids [1, 2, 3] against
                                // a server list [1, 3] remove article 2 from all three.
                                if (toRemove.size() > 0) {
                                    theme.removeArticles(toRemove);
                                    existingArticles.removeAll(toRemove);
                                    ArticleCache.getInstance().writeThemeArticles(theme, existingArticles, false);
                                }
                            }

                            publishProgress(theme);
                        } catch (JSONException ex) {
                            // A JSON error sets value false and continues with the next theme; any
                            // other error ends the task at once.
                            ret.value = false;
                        } catch (Throwable t) {
                            ret.success = false;
                            ret.value = null;
                            return ret;
                        }
                    }
                }
            }


            return ret;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Marks the first theme as loading; onProgressUpdate moves the mark forward as each
            // theme finishes.
            if (themes.size() > 0) {
                Bookmark theme = themes.get(0);
                notifyThemeUpdated(theme, false);
            }
        }
    }
}
