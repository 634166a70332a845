/*
 * Turns push messages into download actions and runs them inside a foreground service until no
 * work is left. handlePush asks the static provider for an Action, and enqueueAction puts it in
 * the shared static queue and starts the service with RUN_INIT. onStartCommand takes a wake lock,
 * goes to the foreground and waits for a suitable network. It then registers for evAppInitDone and
 * calls checkLoginState, and the resulting AppState starts each queued action through tryRun and
 * an ActionRunner. Runners report per-document progress to updateProgress, which posts
 * notifications and removes finished actions. checkStopConditions stops the service once the
 * download manager is idle, the queue is empty and nothing is running.
 */
package com.obnomex.p4p.autodownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.DebugLog;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.CacheEntry;
import com.obnomex.util.download.DlManager;

import pay.res.AnalyticsEvents;
import pay.lib.PayLib;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements EventReceiver so that evAppInitDone and download events reach uiEvent; the boolean
 * each uiEvent returns is used throughout as whether to stay registered.
 */
public class AutoDownloadService extends Service implements EventReceiver {

    /**
     * Static, so it is shared by every service instance and by the static helpers. While it is
     * null, isEnabled and handlePush return false, so the notification builders that call it
     * directly are only reached after onStartCommand has checked isEnabled.
     */
    private static ActionProvider provider = null;

    /**
     * The app's provider turns pushes into download actions; auto-download works only once one is
     * set.
     */
    public static void setProvider(ActionProvider actionProvider) {
        provider = actionProvider;
    }
    /**
     * Static so that actions enqueued before the service exists survive until it starts. Every
     * access locks on the list itself, because enqueueAction and uiEvent can run on different
     * threads. An action leaves the queue only when tryRun accepts it.
     */
    protected static LinkedList<Action> actionQueue = new LinkedList<>();

    /**
     * Set true in onCreate and false in onDestroy or stopService. The service's uiEvent returns
     * false once it is false, and each runner ANDs it into its keepRegistered result.
     */
    protected boolean running;
    protected PowerManager.WakeLock wakeLock;
    /**
     * Synchronized because tryRun adds on the event thread while updateProgress removes from
     * runner and listener threads; checkStopConditions also locks it to read its size.
     */
    protected Set<Action> runningActions = Collections.synchronizedSet(new HashSet<>());
    protected int maxRunningActions = 10;
    /**
     * Created lazily and cached by getChannelId, on API 26 and later only.
     */
    protected NotificationChannel notificationChannel;

    /**
     * Handle of the repeating stop check, so cancelStopCheck can end it and scheduleStopCheck can
     * replace it.
     */
    ScheduledFuture<?> stopCheckFuture;

    /**
     * NONE never qualifies, and MOBILE qualifies only when the user allowed it; for example,
     * MOBILE with the preference off gives false.
     */
    private boolean hasProperNetwork() {
        NetworkMonitor.NetworkType networkType = NetworkMonitor.getInstance().getNetworkType();
        if (AutoDownloadService.isMobileNetworkAllowed()) {
            return networkType != NetworkMonitor.NetworkType.NONE;
        }
        return networkType != NetworkMonitor.NetworkType.NONE && networkType != NetworkMonitor.NetworkType.MOBILE;
    }

    public static void enqueueAction(Action action) {
        // The enqueue time is stored so that handlePush can treat plain message pushes arriving
        // within the next 8 hours as consumed. commit writes synchronously while the queue lock is
        // held.
        synchronized (actionQueue) {
            actionQueue.offer(action);
            App.getAppPreferencesEditor().putLong("prefAutoDownloadLastActionTsMillis", App.getInstance().getCurrentMillis()).commit();
        }

        Intent dlIntent = new Intent(App.getInstance(), AutoDownloadService.class);
        dlIntent.setAction("com.obnomex.p4p.AutoDownloadService.RUN_INIT");
        dlIntent.putExtra("com.obnomex.p4p.AutoDownloadService.ReqTimestamp", App.getInstance().getCurrentMillis());
        // On Android 8 and later a service started this way must call startForeground soon after.
        // onStartCommand does that with the starting notification. Each enqueue sends a new
        // RUN_INIT, so onStartCommand runs again for every action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            App.getInstance().startForegroundService(dlIntent);
        } else {
            App.getInstance().startService(dlIntent);
        }
    }

    //marks this action as dealt w/ if all docs are downloaded and returns true
    private boolean updateProgress(Action action, int[] progress) {
        DebugLog.logInfo("AutoDownloadService", "updateDownloadProgres: " + action.getName() + " " + Arrays.toString(progress));
        boolean done = true;
        int totalProgress = 0;
        int errors = 0;
        for (int i = 0; i < progress.length; i++) {
            if (progress[i] < 0) {
                // -1
                totalProgress += 1000;
                // just to keep total progress etc
                errors++;
            } else {
                totalProgress += progress[i];
            }
        }
        int totalMax = progress.length * 1000;

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The action leaves runningActions before checkStopConditions runs, so the check can see
        // zero running actions and stop. The completed notification receives true only when no
        // entry was negative.
        if (totalProgress == totalMax) {
            runningActions.remove(action);
            checkStopConditions();
            Notification notification = buildActionNotification(action, errors == 0);
            if (notification != null) {
                // The same ID as the foreground notification, so this notification replaces it
                // rather than stacking.
                manager.notify(PushService.notificationIdDefault, notification);
            }

        } else {
            Notification actionProgressNotification = buildActionProgressNotification(action, totalProgress, totalMax);
            if (actionProgressNotification != null) {
                manager.notify(PushService.notificationIdDefault, actionProgressNotification);
            }
            done = false;
        }
        return done;
    }

    /**
     * Clears the progress bar and makes the notification dismiss on tap. It returns null when the
     * action supplies no builder, and the caller then posts nothing.
     */
    protected Notification buildActionNotification(Action action, boolean hasSomeAccess) {
        NotificationCompat.Builder builder = action.buildCompletedNotification(hasSomeAccess);
        if (builder != null) {
            builder.setChannelId(getChannelId());
            builder.setProgress(0, 0, false);
            builder.setAutoCancel(true);
            return builder.build();
        }
        return null;
    }

    /**
     * Posted after the network wait gives up, once the foreground notification has been removed.
     */
    protected Notification buildNoNetworkNotification() {
        //Do move build to the Action!
        NotificationCompat.Builder builder = provider.buildNoNetworkNotification();
        if (builder != null) {
            builder.setChannelId(getChannelId());
            builder.setProgress(0, 0, false);
            return builder.build();
        }
        return null;
    }

    /**
     * Shows an indeterminate bar, so the 1000 maximum has no visible effect. When this returns
     * null, startForeground is not called.
     */
    protected Notification buildStartingNotification() {
        //Do move build to the Action!
        NotificationCompat.Builder builder = provider.buildStartingNotification();
        if (builder != null) {
            builder.setChannelId(getChannelId());
            builder.setProgress(1000, 0, true);
            return builder.build();
        }
        return null;
    }

    /**
     * The bar's maximum is 1000 per document. For example, two documents at 300 and 1000 show 1300
     * of 2000.
     */
    protected Notification buildActionProgressNotification(Action action, int totalProgress, int totalMax) {
        //Do move build to the Action!
        NotificationCompat.Builder actionProgressNotification = action.buildProgressNotification();
        if (actionProgressNotification != null) {
            actionProgressNotification.setChannelId(getChannelId());
            actionProgressNotification.setProgress(totalMax, totalProgress, false);
            return actionProgressNotification.build();
        }
        return null;
    }

    /**
     * On API 26 and later, the channel is built once per service instance and its ID is cached.
     * The importance comes from the provider when one is set, and otherwise is high. Android keeps
     * the importance of a channel that already exists, so a changed provider value only applies to
     * a newly created channel. Below API 26, a fixed channel ID string is returned.
     */
    public String getChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (notificationChannel != null) {
                return notificationChannel.getId();
            }

            CharSequence name = App.getInstance().getString(AnalyticsEvents.channelName);
            String description = App.getInstance().getString(AnalyticsEvents.channelDescription);

            int importance = NotificationManager.IMPORTANCE_HIGH;

            if (provider != null) {
                //if there is a provider -> request user-defined importance
                importance = provider.getChannelImportance();
            }

            notificationChannel = new NotificationChannel("auto_download_channel_01", name, importance);
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            return notificationChannel.getId();
        } else {
            return "miscellaneous";
        }
    }

    /**
     * Both conditions are needed, and the preference defaults to false, so auto-download is off
     * until the user enables it.
     */
    public static boolean isEnabled() {
        return provider != null && App.getAppPreferences().getBoolean("prefAutoDownloadEnabled", false);
    }

    /**
     * Defaults to false, so mobile data is used only after the user opts in.
     */
    public static boolean isMobileNetworkAllowed() {
        return App.getAppPreferences().getBoolean("prefAutoDownloadAllowMobileNetwork", false);
    }

    /**
     * Returns whether the push counts as consumed. An action is still created while the feature is
     * disabled, so that its consumed flag can be reported, but it is enqueued only when enabled.
     * Any exception returns false.
     */
    public static boolean handlePush(Map<String, String> data) {
        if (provider == null) {
            return false;
        }
        try {
            JSONObject action = PushService.parseAction(data);
            Action actionObj = provider.createAction(data, action);
            if (actionObj != null) {
                if (isEnabled()) {
                    //only if enabled!
                    DebugLog.logInfo("AutoDownloadService", "processPush OK, Action=" + actionObj.getName() + " push consumed=" + actionObj.isPushConsumed());
                    enqueueAction(actionObj);
                } else {
                    return actionObj.isPushConsumed();
                }
                return actionObj.isPushConsumed();
            } else {
                DebugLog.logInfo("AutoDownloadService", "processPush OK, NO Action");
                // Fallback for a push that has neither a provider action nor a parsed action but
                // does carry a message. For example, with the last enqueue at T, a message push at
                // T+2h returns true and one at T+9h returns false.
                if (action == null && data.containsKey("message")) {

                    long lastDl = App.getAppPreferences().getLong("prefAutoDownloadLastActionTsMillis", 0);
                    // 1000*60*60*8 is 28,800,000 ms, which is 8 hours and fits in an int.
                    if (App.getInstance().getCurrentMillis() - lastDl < 1000 * 60 * 60 * 8) {
                        return true; //assume it's consumed OK
                    }

                }
                return false;
            }
        } catch (Throwable e) {
            DebugLog.logInfoWithError("AutoDownloadService", "processPush EX", e);
            return false;
        }
    }

    /**
     * One queued unit of work. key and timestamp identify it, and the timestamp is compared with
     * the AppState's timestamp in tryRun, so the action runs only against a state at least as new
     * as itself. docs is filled by its runner.
     */
    public static abstract class Action {

        private ActionRunner runner;
        private long timestamp;
        protected Issue[] docs;
        private String key;
        private boolean consumed;

        /**
         * consumed is returned unchanged by isPushConsumed, and handlePush passes it back to the
         * push layer.
         */
        protected Action(String key, long timestamp, boolean consumed) {
            this.key = key;
            this.timestamp = timestamp;
            this.consumed = consumed;
        }

        public final boolean isPushConsumed() {
            return consumed;
        }

        public abstract NotificationCompat.Builder buildCompletedNotification(boolean hasSomeAccess);

        public abstract NotificationCompat.Builder buildProgressNotification();

        /**
         * Called from the runner's runTask. Returning null or an empty array completes the action
         * without any download.
         */
        public abstract Issue[] resolveDocs(AppState appState);

        /**
         * Hook run from the runner's onPreExecute, once an AppState is known; an exception here is
         * caught and logged there.
         */
        public void preRun(AppState appState) {

        }

        /**
         * Hook run from the runner's onPostExecute, whatever runTask returned; exceptions are
         * caught and logged there.
         */
        public void postRun(AppState appState) {

        }

        /**
         * Refuses to run against a restored AppState or one older than the action. In that case
         * the action stays queued for a later evAppInitDone. Otherwise it joins the service's running
         * set, starts a runner and reports true. It joins first, since the runner may finish and
         * leave the set before this returns.
         */
        public final boolean tryRun(AutoDownloadService service, AppState appState) {
            if (appState.isRestored() || appState.getTimestamp() < timestamp)
                return false;
            service.runningActions.add(this);
            runner = new ActionRunner(service, this, appState);
            runner.executeOnAppExecutor();
            return (runner != null) ? true : false;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || Action.class != obj.getClass()) {
                return false;
            }
            Action action = (Action) obj;
            return (timestamp == action.timestamp && key.equals(action.key));
        }

        @Override
        public int hashCode() {
            return ((int) (timestamp & 0xFFFFFFFF)) ^ key.hashCode();
        }

        /**
         * The logs use this name; the base version returns "Action" unless a subclass overrides
         * it.
         */
        public String getName() {
            return Action.class.getSimpleName();
        }



    }

    /**
     * Supplied by the app through setProvider. createAction returns null when a push holds nothing
     * to download, and getChannelImportance is read only when the notification channel is first
     * created.
     */
    public interface ActionProvider {

        Action createAction(Map<String, String> data, JSONObject action);

        NotificationCompat.Builder buildNoNetworkNotification();

        NotificationCompat.Builder buildStartingNotification();

        int getChannelImportance();
    }

    /**
     * Drives the downloads of one action. progress[i] holds doc i on the 0..1000 scale, with -1
     * meaning failed or no access. The runner is registered as a receiver for the download events.
     */
    public static class ActionRunner extends P4PAsyncTask implements EventReceiver {

        /**
         * The service whose updateProgress receives every progress change, and whose running flag
         * limits re-registration.
         */
        protected AutoDownloadService service;
        protected Action action;
        protected AppState appState;
        /**
         * Indexed like action.docs; an entry is non-null only for a page-by-page document, and
         * uiEvent uses that to choose how it scales progress.
         */
        protected CacheEntry[] zipDownloads;
        /**
         * Indexed like action.docs; an entry is set only where a page listener was attached.
         */
        protected DocPpdListener[] ppdListeners;
        /**
         * Allocated in runTask with one slot per document; it stays null when resolveDocs returns
         * null.
         */
        protected int[] progress;

        /**
         * appState can be null here; onPreExecute then falls back to the App's current state.
         */
        public ActionRunner(AutoDownloadService service, Action action, AppState appState) {
            this.action = action;
            this.service = service;
            this.appState = appState;
        }

        @Override
        protected final Boolean runTask() {
            try {

                action.docs = action.resolveDocs(appState);
                if (action.docs != null) {

                    zipDownloads = new CacheEntry[action.docs.length];
                    ppdListeners = new DocPpdListener[action.docs.length];
                    progress = new int[action.docs.length];
                    Arrays.fill(progress, 0);

                    for (int i = 0; i < action.docs.length; i++) {
                        Issue doc = action.docs[i];
                        if (App.getInstance().getDatabase().hasAccess(doc)) {
                            boolean hasAccess = App.getInstance().openIssue(doc);
                            if (hasAccess) {
                                App.getInstance().getStatisticsManager().markPending(doc.getId(), true, App.getInstance().getCurrentUnixTime());
                                // Registered for both page-by-page and regular documents, so a
                                // download error marks the document -1 in either case.
                                EventPoster.register("evZipDirDlError", this);
                                if (doc.isPageByPage()) {
                                    DebugLog.logInfo("AutoDownloadService", action.getName() + "Download PBP started for: " + doc.toString());
                                    zipDownloads[i] = App.getInstance().getIssueDownloadTask(doc);
                                    // DocPpdListener's constructor reads zipDownloads[i], so the
                                    // entry has to be assigned on the line above first.
                                    ppdListeners[i] = new DocPpdListener(service, i);
                                } else {
                                    DebugLog.logInfo("AutoDownloadService", action.getName() + "Download started for: " + doc.toString());
                                    // Regular documents receive their progress through their own
                                    // event name and evZipDirReady, and both are handled in
                                    // uiEvent.
                                    EventPoster.register(doc.getEventName(), this);
                                    EventPoster.register("evZipDirReady", this);
                                }
                            } else {
                                CacheEntry task = App.getInstance().getIssueDownloadTask(doc);
                                // This branch only proceeds when the task is in state 3; in any
                                // other state the download could not start, and the doc is marked
                                // -1 like one without access.
                                if (task.getState() == 3) {
                                    if (doc.isPageByPage()) {
                                        // Assigned before the listener is created, for the same
                                        // reason as in the branch above.
                                        zipDownloads[i] = task;
                                        //When we have localFilePath (just in case that it is right after a breaking Dl)
                                        //we register the PDFListener
                                        ppdListeners[i] = new DocPpdListener(service, i);
                                        App app = App.getInstance();
                                        boolean secured = app.isSecureDownload();
                                        PdfPPDService.openDocument(app, task.getDirectory(), doc.getZipUrl(), doc.getZipPattern(), secured, false);
                                        //As usual, the PDFListener takes care of reporting the progress!
                                    } else {
                                        progress[i] = 1000; //100% fetched, but not yet activated!
                                        service.updateProgress(action, progress);
                                    }
                                } else {
                                    DebugLog.logInfo("AutoDownloadService", action.getName() + "failed to download zip for " + doc.toString());
                                    // -1 still counts toward completion in updateProgress, so one
                                    // missing document does not hold up the action.
                                    progress[i] = -1;
                                    service.updateProgress(action, progress);
                                }
                            }
                            DebugLog.logInfo("AutoDownloadService", "Action.doInBackground -> downloadDoc( " + hasAccess + " ): " + doc.getTitle() + " " + doc.getReleaseDateFull());
                        } else {
                            DebugLog.logInfo("AutoDownloadService", "Action.doInBackground -> NO ACCESS: " + doc.getTitle() + " " + doc.getReleaseDateFull());
                            progress[i] = -1;
                            service.updateProgress(action, progress);
                        }
                    }
                }
                //no docs at all: report the (empty) progress so the action completes
                if (action.docs == null || action.docs.length == 0) {
                    // progress is null only when resolveDocs returned null. The empty array then
                    // makes updateProgress compare 0 with 0 and complete the action.
                    if (progress == null) {
                        progress = new int[0];
                    }
                    service.updateProgress(action, progress);
                }
                DebugLog.logInfo("AutoDownloadService", action.getName() + ".runAction(" + appState + ") OK");
                return true;
            } catch (Throwable e) {
                DebugLog.logInfoWithError("AutoDownloadService", action.getName() + ".runAction(" + appState + ") EX", e);
            }
            return false;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            try {
                action.postRun(appState);
                DebugLog.logInfo("AutoDownloadService", action.getName() + ".postRunAction(" + appState + ") OK");
            } catch (Throwable e) {
                DebugLog.logInfoWithError("AutoDownloadService", action.getName() + ".postRunAction(" + appState + ") EX", e);
            }
        }

        @Override
        protected final void onPreExecute() {
            try {
                if (appState == null) {
                    appState = App.getInstance().getAppState();
                }

                if (appState != null) {
                    action.preRun(appState);
                    DebugLog.logInfo("AutoDownloadService", action.getName() + ".preRunAction(" + appState + ") OK");
                } else {
                    throw new IllegalStateException("no AppState!");
                }

            } catch (Throwable e) {
                DebugLog.logInfoWithError("AutoDownloadService", action.getName() + ".preRunAction(" + appState + ") EX", e);
            }
        }

        @Override
        public boolean uiEvent(String event, Object data) {
            DebugLog.logInfo("AutoDownloadService", "ActionRunner.uiEvent( " + event + " )");
            boolean keepRegistered = false;
            if (event.equals("evZipDirReady")) {
                //Single, regular (not PDF) Download, just refresh progress (but ensure it's our doc)
                CacheEntry cacheEntry = (CacheEntry) data;
                for (int j = 0; j < action.docs.length; j++) {
                    if (action.docs[j].getEventName().equals(cacheEntry.getEventName())) {
                        int downloadProgress = cacheEntry.scaledProgress(1000);
                        progress[j] = cacheEntry.scaledProgress(1000); //needed for initial updateProgress
                        service.updateProgress(action, progress);
                        // Stays registered only while this document is below 1000, so a finished
                        // download stops further events for it.
                        keepRegistered = service.running && (downloadProgress < 1000);
                        DebugLog.logInfo("AutoDownloadService", "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);
                        return keepRegistered;
                    }
                }
                // The event belongs to some other download, so the runner stays registered as long
                // as the service runs.
                return service.running;
            } else if (event.equals("evZipDirDlError")) {
                //Error...
                CacheEntry cacheEntry = (CacheEntry) data;
                for (int j = 0; j < action.docs.length; j++) {
                    if (action.docs[j].getEventName().equals(cacheEntry.getEventName())) {
                        progress[j] = -1;
                        boolean allDone = service.updateProgress(action, progress);
                        // Once the whole action is done, the page listener of the failed document
                        // is unregistered explicitly, because no further page callback would
                        // remove it.
                        if (allDone && ppdListeners != null && ppdListeners[j] != null) {
                            //Unregister.
                            ppdListeners[j].dispose();
                        }
                        keepRegistered = service.running && !allDone;
                        DebugLog.logInfo("AutoDownloadService", "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);
                        return keepRegistered;
                    }
                }
                keepRegistered = service.running;
                DebugLog.logInfo("AutoDownloadService", "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);
                return keepRegistered;
            } else {
                //it's a ZIP download for PDF ENGINE...
                for (int i = 0; i < action.docs.length; i++) {
                    if (action.docs[i].getEventName().equals(event)) {
                        // A regular document with no page listener, so the download progress is
                        // its whole progress.
                        if (zipDownloads[i] == null) {
                            CacheEntry cacheEntry = (CacheEntry) data;
                            int downloadProgress = cacheEntry.scaledProgress(1000);
                            progress[i] = cacheEntry.scaledProgress(1000); //needed for initial updateProgress
                            service.updateProgress(action, progress);
                            keepRegistered = service.running && (downloadProgress < 1000);
                            DebugLog.logInfo("AutoDownloadService", "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);
                            return keepRegistered;
                        } else {
                            int maxGuesses = action.docs[i].getPages();
                            CacheEntry cacheEntry = (CacheEntry) data;
                            int downloadProgress = cacheEntry.scaledProgress(1000);
                            // A page-by-page document. The download share is divided by the page
                            // count, and the page listener later replaces it with real page
                            // progress; for example, with 40 pages a finished download shows
                            // 1000/40 = 25.
                            progress[i] = downloadProgress / maxGuesses;
                            service.updateProgress(action, progress);
                            keepRegistered = service.running && (downloadProgress < 1000);
                            DebugLog.logInfo("AutoDownloadService", "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);
                            return keepRegistered;
                        }
                    }
                }
            }
            DebugLog.logInfo("AutoDownloadService", "ActionRunner.uiEvent( " + event + " ) -> nothing matched, keepRegistered: " + keepRegistered);
            return keepRegistered;
        }

        /**
         * Watches the pages of one page-by-page document through a receiver registered on the
         * service context. It writes to the runner's progress slot at index and drops itself by
         * throwing.
         */
        class DocPpdListener implements PdfPPDService.PageListener {

            int index;
            PdfPPDService.PPDBroadcastReceiver receiver;
            /**
             * Counts reported pages that turned out to be unavailable; any nonzero count marks the
             * document failed once all pages are accounted for.
             */
            protected int doneCount = 0;

            DocPpdListener(Context context, int index) {
                this.index = index;
                receiver = PdfPPDService.registerPageListener(context, zipDownloads[index].getDirectory(), this);
            }

            /**
             * unregisterReceiver throws if the receiver is already gone, so the catch only logs
             * that case.
             */
            public void dispose() {
                try {
                    service.unregisterReceiver(receiver);
                } catch (Throwable e) {
                    DebugLog.logInfoWithError("AutoDownloadService", "ActionRunner.DocPPDListener( " + index + " ).dispose() EX", e);
                }
            }

            @Override
            public void onPageAvailable(int document, int page, boolean[] available) {
                boolean done = false;
                int currPageCount = 0;
                try {
                    if (page >= 0) {
                        if (!available[page]) {
                            doneCount++;
                        }
                    }
                    for (int i = 0; i < available.length; i++) {
                            if (available[i]) {
                                currPageCount++;
                            }
                    }
                    int downloadProgress = (currPageCount * 1000 / available.length); //scale to 1000, as ZIP!
                    progress[index] = downloadProgress; //needed for initial updateProgress
                } catch (Throwable e) {
                    //bail out.
                }
                // The document is done when every page is either available or counted as
                // unavailable, or when a callback with a negative page reports all pages
                // available. For example, 38 available plus 2 unavailable out of 40 finishes it
                // with -1.
                if (doneCount + currPageCount == available.length || (page < 0 && currPageCount == available.length)) {
                    done = true;
                    if (doneCount > 0) {
                        //reset...: we already registered a page that's not available -> cancel
                        progress[index] = -1;
                    }
                }
                // The listener drops out when the whole action completes, when this document
                // reaches 1000, or when it is done as failed.
                if (service.updateProgress(action, progress) || progress[index] == 1000 || done) {
                    //throwing makes the receiver drop this listener
                    throw new IllegalStateException("AutoDownloadService AutoDownload - Unregister DocPPDListener");
                }
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any onStartCommand, so that uiEvent and the runners see the service as live.
        running = true;
        DebugLog.logInfo("AutoDownloadService", "onCreate on " + AppConfig.instance.deviceModel());
    }

    @Override
    public void onDestroy() {
        // Clears running so that event callbacks return false, releases the wake lock and ends the
        // repeating stop check.
        super.onDestroy();
        running = false;
        releaseWakeLock();
        cancelStopCheck();
        DebugLog.logInfo("AutoDownloadService", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            if (isEnabled() && intent.getAction().equals("com.obnomex.p4p.AutoDownloadService.RUN_INIT")) {

                // Taken on every RUN_INIT; it is not reference counted, so the single release in
                // onDestroy frees it.
                requestWakeLock();

                int actionQueueSize;
                synchronized (actionQueue) {
                    actionQueueSize = actionQueue.size();
                }

                if (actionQueueSize == 0) {
                    //Nothing to do, as there is no action left! The request still came through
                    //startForegroundService, so the service goes to the foreground, then stops at
                    //once when idle, or else on a later stop check.
                    Notification notification = buildStartingNotification();
                    if (notification != null) {
                        startForeground(PushService.notificationIdDefault, notification);
                    }
                    // When the service cannot stop yet, for example because another download is
                    // still active, a repeating check stops it later.
                    if (!checkStopConditions()) {
                        scheduleStopCheck();
                    }
                    DebugLog.logInfo("AutoDownloadService", "onStartCommand(actionQueue.isEmpty): START_NOT_STICKY");
                    return START_NOT_STICKY;
                }
                // Services are initialized when PayLib has no instance yet. A failure is logged
                // and the start continues.
                if (PayLib.getInstance() == null) {
                    try {
                        App.getInstance().initializeServices(null);
                    } catch (Throwable e) {
                        DebugLog.logInfoWithError("AutoDownloadService", "onStartCommand: mainActivityOnCreate EX", e);
                    }
                }
                Notification notification = buildStartingNotification();
                if (notification != null) {
                    startForeground(PushService.notificationIdDefault, notification);
                }

                // The service registers for evAppInitDone. checkLoginState is
                // expected to re-post it with an AppState, which starts the queued actions.
                if (hasProperNetwork()) {
                    EventPoster.register("evAppInitDone", this);
                    App.getInstance().checkLoginState(true);
                    scheduleStopCheck();
                    DebugLog.logInfo("AutoDownloadService", "onStartCommand: hasProperNetwork and attempted to initApp");
                } else {
                    // The network wait runs on the primary executor so that onStartCommand returns
                    // at once; it polls once per second, up to 30 times.
                    App.getInstance().getPrimaryExecutor().execute(new Runnable() {
                        @Override
                        public void run() {

                            DebugLog.logInfo("AutoDownloadService", "onStartCommand -> Awaiting proper network...");

                            int maxRetry = 30; //30 Sekunden
                            while (!hasProperNetwork() && maxRetry > 0) {
                                maxRetry--;
                                try {
                                    Thread.sleep(1000 * 1);
                                } catch (Throwable e) {
                                    //Ignore
                                }
                            }
                            if (hasProperNetwork()) {
                                DebugLog.logInfo("AutoDownloadService", "onStartCommand -> proper network acquired: " + NetworkMonitor.typeName(NetworkMonitor.getInstance().getNetworkType()));
                                EventPoster.register("evAppInitDone", AutoDownloadService.this);
                                App.getInstance().checkLoginState(true);
                                scheduleStopCheck();
                            } else {
                                DebugLog.logInfo("AutoDownloadService", "onStartCommand -> No proper network: " + NetworkMonitor.typeName(NetworkMonitor.getInstance().getNetworkType()));
                                Handler handler = new Handler(Looper.getMainLooper());
                                // The foreground notification is removed first, so the no-network
                                // notification posted under the same ID stays visible after the
                                // service stops.
                                stopForeground(true);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Notification notification = buildNoNetworkNotification();
                                        if (notification != null) {
                                            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(PushService.notificationIdDefault, notification);
                                        }
                                        stopSelf();
                                    }
                                });
                            }
                        }
                    });
                }

                DebugLog.logInfo("AutoDownloadService", "onStartCommand( " + actionQueueSize + " actions in queue ): START_STICKY");
                // A sticky service may be restarted by the system with a null intent, and that
                // case falls to the null branch at the end.
                return START_STICKY;
            } else if (intent.getAction().equals("com.obnomex.p4p.AutoDownloadService.DISABLE")) {
                // Stops regardless of isEnabled. Queued actions stay in the static queue and run
                // on the next RUN_INIT.
                stopForeground(true);
                cancelStopCheck();
                stopSelf();
                DebugLog.logInfo("AutoDownloadService", "onStartCommand( ACTION_DISABLE ): START_NOT_STICKY");
                return START_NOT_STICKY;
            }
            DebugLog.logInfo("AutoDownloadService", "onStartCommand( enabled: " + isEnabled() + " Action: " + intent.getAction() + " ): START_NOT_STICKY");
            return START_NOT_STICKY;
        }
        DebugLog.logInfo("AutoDownloadService", "onStartCommand(null): START_NOT_STICKY");

        return START_NOT_STICKY;
    }

    /**
     * Synchronized on the service, so the repeating check, event callbacks and updateProgress do
     * not stop it twice at the same moment. It returns true when it stopped the service, and also
     * on any exception, so a caller in onStartCommand then schedules no check.
     */
    private synchronized boolean checkStopConditions() {
        try {
            int actionQueueSize;
            synchronized (actionQueue) {
                actionQueueSize = actionQueue.size();
            }
            int currRunning;
            synchronized (runningActions) {
                currRunning = runningActions.size();
            }
            boolean isIdle = DlManager.isIdle();
            // All three conditions are needed; for example, an idle download manager with an empty
            // queue but one running action keeps the service alive.
            if (isIdle && actionQueueSize == 0 && currRunning == 0) {

                DebugLog.logInfo("AutoDownloadService",
                        "runCheckForStopConditions -> ZipDlManager.isIdle() && mActionQueue.isEmpty() && mCurrRunningActions.isEmpty() -> stopSelf()");
                stopService();
                return true;

            } else {
                DebugLog.logInfo("AutoDownloadService", "runCheckForStopConditions"
                        + " -> ZipDlManager.isIdle(" + isIdle + ") && mActionQueue.isEmpty(" + actionQueueSize + ")"
                        + " && mCurrRunningActions.isEmpty(" + currRunning + ") == false, NOT STOPPING..");
            }
        } catch (Throwable e) {
            DebugLog.logInfoWithError("AutoDownloadService", "checkForStopOnEvent EX", e);
            return true;
        }
        return false;
    }

    private void stopService() {

        //Try to dispose Resources:
        running = false;
        stopForeground(true);
        stopSelf();
    }

    /**
     * The first check runs 30 s after network and app init, then every 30 s until canceled in
     * onDestroy or on DISABLE, or replaced by the check of a later start request.
     */
    private void scheduleStopCheck() {
        // Any earlier check is canceled first, so only one repeating check exists per service.
        cancelStopCheck();
        ScheduledExecutorService executor = App.getInstance().getPrimaryExecutor();
        stopCheckFuture = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkStopConditions();
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * The future is null before the first check is scheduled or if the network never came; the
     * catch covers that case.
     */
    private void cancelStopCheck() {
        try {
            stopCheckFuture.cancel(true);
        } catch (Throwable e) {
            //pass
        }
    }

    /**
     * Returns false once the service is no longer running. For evAppInitDone with an AppState, it
     * tries every queued action and removes those that started. It unregisters when the queue is
     * empty, and otherwise stays registered to retry on the next evAppInitDone. Download ready and
     * error events only trigger a stop check.
     */
    @Override
    public boolean uiEvent(String event, Object data) {

        if (!running) {
            return false;
        }

        DebugLog.logInfo("AutoDownloadService", "uiEvent( " + event + " )");

        if (event.equals("evAppInitDone") && data != null) {
            //We've to run: the Action's onPreExecute should be done on UI Thread, while onPostExecute also
            //runs on UI -> save it up for on EV_APP_INIT_DONE!

            AppState appState = (AppState) data;
            //the data must be here!
            synchronized (actionQueue) {
                Iterator<Action> iterator = actionQueue.iterator();
                while (iterator.hasNext()) {
                    Action action = iterator.next();
                    if (action.tryRun(this, appState)) {
                        iterator.remove();
                    }
                }
                if (actionQueue.isEmpty()) {
                    return false;
                }
            }

        } else if (event.equals("evZipDirReady") || event.equals("evZipDirDlError")) {
            //Run check...
            checkStopConditions();
        }
        return running;
    }

    /**
     * Creates a new non-reference-counted partial lock on each call. The 30-minute timeout
     * releases it even if onDestroy never runs, and a failure is only logged.
     */
    protected void requestWakeLock() {
        try {
            PowerManager pwrManager = ((PowerManager) getSystemService(POWER_SERVICE));
            wakeLock = pwrManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoDownloadService");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(30 * 60 * 1000L /*30 minutes*/);
            DebugLog.logInfo("AutoDownloadService", "requestWakeLock OK: " + wakeLock.isHeld());
        } catch (Throwable e) {
            DebugLog.logInfoWithError("AutoDownloadService", "requestWakeLock EX", e);
        }
    }

    /**
     * The catch also covers a null wakeLock, which happens when the service is destroyed without
     * ever handling RUN_INIT.
     */
    protected void releaseWakeLock() {
        try {
            wakeLock.release();
            DebugLog.logInfo("AutoDownloadService", "releaseWakeLock OK: " + !wakeLock.isHeld());
        } catch (Throwable e) {
            DebugLog.logInfoWithError("AutoDownloadService", "releaseWakeLock EX", e);
        }
    }


}
