/*
 * A base activity for the app's screens. It tracks which instance is in front, shows the app's
 * alert, wait, progress and message dialogs, and prepares and launches HTML and PDF readers for
 * issues. The static activityStack is pushed in onResume and popped in onStop or onDestroy, and
 * each change passes the new top, or null, to App.getInstance().setActivity. Opening an issue goes
 * from openIssueByType or openCloudItem to prepareHtmlIssue or preparePdfIssueFull, which build a
 * launcher from the issue's cache entry and fill its intent with extras before start() is called.
 * Issue updates pass through showIssueUpdatePopup, which stores pendingIssue, pendingExtra and
 * pendingPopupAction for the options dialog built in onCreate. Hello and in-app messages are
 * gathered from TutorialManager and InappMessageManager and handed to an InappMessageDialog
 * through a Bundle.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.catalog.PurchaseStore;
import com.obnomex.p4p.catalog.Supplement;
import com.obnomex.p4p.catalog.TutorialManager;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.compat.P4PActivityBase;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.messaging.InAppMessageManager;
import com.obnomex.pdf.PdfReader;
import com.obnomex.uilib.ActivityLifecycleHook;
import com.obnomex.uilib.InappMessageDialog;
import com.obnomex.util.download.CacheEntry;
import com.obnomex.util.gui.LoadingIndicator;
import com.obnomex.util.gui.UiTask;
import pay.lib.PayLib;
import app.analytics.EventTracker;
import app.permissions.PermissionManager;
import pay.res.AnalyticsEvents;
import pay.res.BuildConfig;
import pay.res.ColorIds;
import lib.core.res.OptionLabels;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Implements App.InitListener through onInitDone, which is empty here. It implements
 * LoadingIndicator through showProgress and dismissProgress, which do nothing until onCreate has
 * built progressDialog.
 */
public class P4PActivity extends P4PActivityBase implements App.InitListener, LoadingIndicator {

    public static final String TAG = P4PActivity.class.getSimpleName();

    /**
     * Static, so every instance of this class and its subclasses in the process shares it.
     * onResume moves an instance to the top, onStop pops it only while it is on top, and onDestroy
     * removes it from any position. Only lifecycle callbacks touch it, and they run on the main
     * thread.
     */
    private final static Stack<P4PActivity> activityStack = new Stack<P4PActivity>();

    /**
     * Set by showIssueUpdatePopup just before the options dialog is shown, and read by that
     * dialog's click handler when the user picks an item.
     */
    private Issue pendingIssue;

    /**
     * Passed through unchanged to the update and open calls made from the options dialog.
     */
    private Object pendingExtra;

    /**
     * When non-null, the options dialog sends the user's choice to this fragment instead of to
     * applyIssueUpdate or openIssueUpdate on this activity. It is cleared after either choice is
     * handled, but after option 0 only when the network was available.
     */
    private P4PFragment pendingPopupAction;

    /**
     * Starts true and is set to false by showStartupMessage after its dialog is shown. Because the
     * field is static, the startup message appears at most once per process, across all
     * activities.
     */
    protected static boolean startupMessageShown = true;

    /**
     * Created in onCreate by StorageManager.createListener, started in onStart and stopped in
     * onStop.
     */
    protected StorageManager.StorageEventListener lifecycleTracker;

    private InputMethodManager inputMethodManager;

    private boolean resumed = false;

    /**
     * Holds the dialog from the most recent showWaitDialog call. The auto-dismiss callback sets it
     * back to null, and onDestroy dismisses it if it is still showing.
     */
    protected AlertDialog waitDialog = null;

    /**
     * Set only when layoutShowNewInappMessages shows its dialog with show() rather than inside a
     * container. The next call to that method dismisses it first if it is still added.
     */
    protected InappMessageDialog inappFragment = null;

    /**
     * True when AppConfig.defaultStage equals BuildConfig.inappFullScreenLayout. The in-app
     * message methods then add shouldDialogBeFullScreen to the dialog arguments.
     */
    private boolean isInappFullScreen() {
        if (AppConfig.defaultStage == BuildConfig.inappFullScreenLayout) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans the cache entry's files for one named PagesMap.json and returns false when none
     * matches, including when the entry is empty. preparePdfIssueFull uses the result to decide
     * whether the reader opens on the whole directory.
     */
    private boolean hasPagesMap(CacheEntry entry) {
        File[] files = entry.listEntries();

        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().equals("PagesMap.json")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Factory used by all four layoutShow methods. The stage argument is not used here. Because
     * the method is protected, a subclass may override it to return a different dialog for each
     * stage.
     */
    protected InappMessageDialog createMessageDialog(int stage) {
        InappMessageDialog db = new InappMessageDialog();
        return db;
    }

    /**
     * Built once in onCreate as an indeterminate dialog that a touch outside does not close.
     * showProgress and dismissProgress return at once while it is still null.
     */
    private ProgressDialog progressDialog;

    /**
     * Runs onInitDone on the UI thread through the decor view's queue. A null state is checked
     * inside the task rather than before posting, so a task is posted either way and a null state
     * simply skips the callback.
     */
    final void postCallback(final AppState state) {

        postOnDecorView(new UiTask() {
            @Override
            protected void runTask() {
                if (state != null) {
                    onInitDone(state);
                }
            }
        });

    }

    /**
     * Empty here. A subclass override receives, on the UI thread, each non-null state passed to
     * postCallback.
     */
    @Override
    public void onInitDone(AppState state) {
    }

    /** Shows the current state again, e.g. after the network state changed. */
    public void updateUi() {
        // Reads the state at call time. If getAppState returns null, the posted task skips
        // onInitDone.
        postCallback(App.getInstance().getAppState());
    }

    /**
     * Returns true when the TutorialManager holds a normal or update message. Failing both, it
     * returns true when the manager holds an eol message and at least one licence or subscription
     * record has a product id that findPublisher resolves. Any exception while reading the records
     * is swallowed and counts as no match.
     */
    public boolean hasHelloMessages() {
        boolean res = false;
        boolean hasEolMessage = false;

        // getData() is used without a null check, so this expects the app state and its data to be
        // loaded already.
        TutorialManager manager = App.getInstance().getAppState().getData().getHelloMessages();
        if (manager != null) {
            if (manager.getNormalMessage() != null || manager.getUpdateMessage() != null) {
                res = true;
            } else {

                if (manager.getEolMessage() != null) {
                    try {
                        List<PurchaseStore.Record> records = App.getInstance().getDatabase()
                                .getAllRecords();
                        for (PurchaseStore.Record rr : records) {
                            // Only licence and subscription records count; other record types are
                            // skipped. The loop does not stop at the first match, so every record
                            // is checked.
                            if (!(rr instanceof PurchaseStore.Licence) && !(rr instanceof PurchaseStore.Subscription)) {
                                continue;
                            }
                            if (App.getInstance().getAppState().getPrefs().findPublisher(rr.getProductId()) != null) {
                                hasEolMessage = true;
                            }
                        }
                    } catch (Throwable th) {
                        // ignore
                    }
                }

                if (hasEolMessage) {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Returns false until InappMessageManager is initialized, so an early call does not reach the
     * manager. After that, it returns true when getAllMessages holds at least one message.
     */
    public boolean hasInappMessages() {
        boolean res = false;

        if (InappMessageManager.isInitialized()) {
            List<InappMessage> messages = InappMessageManager.getInstance().getAllMessages();
            if (messages.size() > 0) {
                res = true;
            }
        }
        return res;
    }

    /**
     * Sets the flag that makes onDestroy call System.exit(0), so the whole process ends once this
     * activity is destroyed, not just the activity.
     */
    public void finishAndExit() {
        exitAppOnDestroy = true;
        finish();
    }

    /**
     * Pressing the single button or cancelling the dialog both lead to finishAndExit. Any failure
     * while building or showing the dialog is swallowed.
     */
    protected void showExitConfirmDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(AnalyticsEvents.exitAppMessage);
            builder.setNegativeButton(AnalyticsEvents.closeButton, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    finishAndExit();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finishAndExit();
                }
            });
            builder.create().show();
        } catch (Throwable th) {
        }
    }

    /**
     * Works like showExitConfirmDialog, except that it only finishes this activity and leaves
     * exitAppOnDestroy unchanged.
     */
    protected void showFinishDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(AnalyticsEvents.closeScreenMessage);
            builder.setNegativeButton(AnalyticsEvents.closeButton, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            builder.create().show();
        } catch (Throwable th) {
        }
    }

    /**
     * Shows the appExitNotice text with an Ok button. Pressing it or cancelling both call
     * finishAndExit.
     */
    protected void showOkDialogAndExit() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getText(AnalyticsEvents.appExitNotice).toString());
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    finishAndExit();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finishAndExit();
                }
            });
            builder.create().show();
        } catch (Throwable th) {
        }
    }

    /**
     * showResDialog with a zero title shows no title, and a null action just closes the dialog on
     * click. The flag is cleared only after showResDialog returns, so if showing throws, a later
     * call tries again.
     */
    protected void showStartupMessage() {
        try {
            if (startupMessageShown) {
                showResDialog(0, AnalyticsEvents.startupMessage, AnalyticsEvents.startupButton, null);
                startupMessageShown = false;
            }
        } catch (Throwable th) {
        }
    }

    /**
     * True when AppConfig.initialStage equals BuildConfig.helloFullScreenLayout. Both hello
     * methods then add shouldDialogBeFullScreen to the dialog arguments.
     */
    protected boolean isHelloFullScreen() {
        if (AppConfig.initialStage == BuildConfig.helloFullScreenLayout) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean canShowMessages() {
        return resumed;
    }

    /**
     * Created once in onCreate and reused. showIssueUpdatePopup shows it only when it exists and
     * is not already showing.
     */
    private AlertDialog optionsDialog;

    /**
     * Item 0 applies the update when the network is available; without network it shows a toast
     * and leaves pendingPopupAction set. Item 1 opens the issue as it is. Each item goes to
     * pendingPopupAction when that is set, and otherwise to this activity's methods. Any other
     * index does nothing.
     */
    protected AlertDialog createOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(OptionLabels.issueUpdateOptions, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (!ClientSettings.isNetworkAvailable()) {
                            Toast.makeText(getBaseContext(), AnalyticsEvents.updateUnavailableMessage, Toast.LENGTH_LONG).show();
                        } else {
                            if (pendingPopupAction == null) {
                                applyIssueUpdate(pendingIssue, pendingExtra);
                            } else {
                                pendingPopupAction.applyUpdate(pendingIssue, pendingExtra);
                            }
                            pendingPopupAction = null;
                        }
                        break;
                    case 1:
                        if (pendingPopupAction == null) {
                            openIssueUpdate(pendingIssue, pendingExtra);
                        } else {
                            pendingPopupAction.notifySuccess(pendingIssue, pendingExtra);
                        }
                        pendingPopupAction = null;
                        break;
                }
            }
        });
        builder.setTitle(AnalyticsEvents.issueUpdateTitle);
        return builder.create();
    }

    @Override
    public void dismissProgress() {
        // Returns quietly before onCreate has built the dialog, and dismisses the dialog only when
        // it is showing.
        if (progressDialog == null) {
            return;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Opens at page 0 without preview; extra is not used here. The boolean result of the open call
     * is discarded.
     */
    protected void openIssueUpdate(Issue issue, Object extra) {
        if (issue.isPdf()) {
            openPdfIssue(issue, 0, false);
        } else {
            openHtmlIssue(issue, 0, false);
        }
    }

    protected void applyIssueUpdate(Issue issue, Object extra) {
        try {

            // The order matters. The issue leaves the saved archive before the cache is cleared, and
            // the new download starts only after the old files and page group are gone. Failures
            // are only logged.
            App.getInstance().getFileStore().removeIssue(issue);
            App.getInstance().getFileStore().save();
            App.getInstance().getIssueDownloadTask(issue).delete();
            if (PageCache.getInstance() != null) {
                PageCache.getInstance().removeGroup(issue.getId());
            }
            App.getInstance().openIssue(issue);
            // For a Supplement the recorded changes are cleared after the reopen. If any earlier
            // step throws, the catch skips this line, so the changes stay.
            if (issue instanceof Supplement) {
                ((Supplement) issue).clearChanges();
            }

        } catch (Throwable ie) {

            Log.e(P4PActivity.class.getSimpleName(), "Error in default onIssueUpdatePopupOptUpdate", ie);
        }

    }

    /**
     * Returns true only when the options dialog was shown; every other path returns false. Without
     * network it opens the local copy. With network and a download task in state 3 it asks the
     * user. In any other state it resets the issue and downloads it again without asking.
     */
    protected boolean showIssueUpdatePopup(P4PFragment reference, Issue issue, Object extra) {

        // Stored before any branch, so it stays set even when no dialog is shown. The next dialog
        // choice then uses whatever value the last call left here.
        pendingPopupAction = reference;

        try {
            if (!ClientSettings.isNetworkAvailable()) {

                openIssueUpdate(issue, extra);
                return false;

            } else {
                // Only a task in state 3 leads to the options dialog.
                if (App.getInstance().getIssueDownloadTask(issue).getState() == 3) {

                    // If the dialog is missing or already showing, nothing happens and the method
                    // falls through to return false.
                    if (optionsDialog != null && !optionsDialog.isShowing()) {
                        // Stored just before show, so the click handler reads this call's issue
                        // and extra.
                        pendingExtra = extra;
                        pendingIssue = issue;
                        optionsDialog.show();
                        return true;
                    }

                } else {

                    // The same reset sequence as applyIssueUpdate: take the issue out of the saved
                    // archive, wipe the cache entry (which stops a running download) and its page
                    // cache group, then download again.
                    App.getInstance().getFileStore().removeIssue(issue);
                    App.getInstance().getFileStore().save();
                    App.getInstance().getIssueDownloadTask(issue).delete();
                    if (PageCache.getInstance() != null) {
                        PageCache.getInstance().removeGroup(issue.getId());
                    }
                    App.getInstance().openIssue(issue);
                }
            }
        } catch (Throwable ie) {

            Log.e(P4PActivity.class.getSimpleName(), "Error in default showIssueUpdatePopup", ie);
        }

        return false;
    }

    /**
     * Builds a mailto SENDTO intent and returns whether an app accepted it. Returns false when
     * there is no app state, and true without sending anything when the state's data is not loaded
     * yet.
     */
    protected boolean sendSupportEmail(int labelId, int subjectId, int textId) {

        String email = null;

        if (App.getInstance().getAppState() == null) {
            return false;
        }
        com.obnomex.p4p.catalog.AppConfig cf = App.getInstance().getAppState().getData();
        if (cf == null) {
            return true; //Not yet initialized
        }
        // The address is looked up by the getLanguage2 key, then by
        // ClientSettings.DEFAULT_LANGUAGE, then taken from App's default. An empty entry from
        // either lookup also falls to App's default. Example: with no entry for the current
        // language, the default-language entry is used.
        email = (String) cf.getFeedbackEmails().get(ClientSettings.getInstance().getLanguage2());

        if (email == null) {
            email = (String) cf.getFeedbackEmails().get(ClientSettings.DEFAULT_LANGUAGE);
        }

        if (email == null || email.length() == 0) {
            email = App.getInstance().getDefaultSupportEmail();
        }

        StringBuilder message = new StringBuilder();
        // With a zero textId the body stays empty. Otherwise the text resource is a format string
        // filled with six arguments in this order: app name, version name, version code, device
        // id, the labelId string and the version line. The version line is empty unless logging is
        // enabled.
        if (textId != 0) {

            String ver = "";

            String did = ClientSettings.getInstance().getDeviceId();
            if (AppConfig.loggingEnabled) {
                ver = getString(AnalyticsEvents.versionInfoFormat, ClientSettings.getAppVersion(this));
            }
            message.append(String.format(getResources().getText(textId).toString(), App.getInstance().getAppName(), AppConfig.instance.getVersionName(), AppConfig.instance.getVersionCode(), did, getString(labelId), ver));
        }
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps. The recipient
        // goes in EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        if (subjectId != 0) {
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(subjectId));
        }
        intent.putExtra(Intent.EXTRA_TEXT, message.toString());

        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ann) {
            return false;
        }
    }
    /**
     * Shows a dialog that cannot be cancelled. Its OK button opens url in a new task when url is
     * non-empty, then finishes the activity. exitAppOnDestroy is set right away, before the user
     * answers and even if showing failed, so destroying this activity for any reason ends the
     * process.
     */
    protected void showMessageDialog(String title, String body, final String url) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (title!=null){
                builder.setTitle(title);
            }
            builder.setMessage(body);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (url != null && url.length() > 0) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                    // finish runs after the URL has been handed off. With exitAppOnDestroy already
                    // set, this then ends the process.
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        } catch (Throwable th) {
        }
        exitAppOnDestroy = true;
    }
    /**
     * There is no null check on the launcher because prepareHtmlIssue returns null only in preview
     * mode, and preview is false here. The bookmark travels as JSON in an intent extra.
     */
    public boolean openCloudHtml(CloudBookmark bookmark) {
        HtmlReader.Launcher lc = prepareHtmlIssue(bookmark.getIssue(), bookmark.getPageIndex(), false);
        lc.getIntent().putExtra("HTML_CLOUD_BOOKMARK_JSON", bookmark.toJson().toString());
        return lc.start();
    }

    public boolean openHtmlIssue(Issue issue, int page, boolean preview) {
        HtmlReader.Launcher lc = prepareHtmlIssue(issue, page, preview);
        if (lc == null) {
            return false;
        }
        return lc.start();
    }

    /**
     * Passes useRawPage as true, so the bookmark's page index is applied as a raw page rather than
     * a logical one.
     */
    public boolean openCloudPdf(CloudBookmark bookmark) {
        PdfReader.IntentBuilder builder = preparePdfIssueFull(bookmark.getIssue(), bookmark.getPageIndex(), true, false);
        if (builder == null) {
            return false;
        }
        return builder.start();
    }

    public boolean openPdfIssue(Issue issue, int page, boolean preview) {
        PdfReader.IntentBuilder builder = preparePdfIssue(issue, page, preview);
        if (builder == null) {
            return false;
        }
        return builder.start();
    }

    /**
     * Dispatches on the bookmark's issue type. A missing issue, or one that is neither PDF nor
     * HTML, gives false.
     */
    public boolean openCloudItem(CloudBookmark bookmark) {
        Issue issue = bookmark.getIssue();
        if (issue == null) {
            return false;
        }

        if (issue.isPdf()) {
            return openCloudPdf(bookmark);
        } else if (issue.isHtml()) {
            return openCloudHtml(bookmark);
        } else {
            return false;
        }

    }

    /**
     * A startPage of -1 asks the prepare methods for the last read page. Other negative values set
     * no start page.
     */
    public boolean openIssueByType(Issue issue, int startPage, boolean preview) {
        if (issue == null) {
            return false;
        }
        if (issue.isPdf()) {
            return openPdfIssue(issue, startPage, preview);
        } else if (issue.isHtml()) {
            return openHtmlIssue(issue, startPage, preview);
        } else {
            return false;
        }
    }

    /**
     * Reports a flow finished in a web page (the purchase and redeem links) to the usage tracking.
     * Tracking failures are ignored.
     */
    public void onWebUrlLoad(int labelResId, int categoryResId, int value, Object extra) {
        // extra is sent as its toString, or as an empty string when it is null. The category
        // string comes before the label string in the tracker call, although label comes first in
        // this method's parameters.
        try {
            EventTracker.getInstance().trackEvent(getString(categoryResId), getString(labelResId), value,
                    extra != null ? extra.toString() : "");
        } catch (Throwable t) {
        }
    }

    /**
     * Unlike showMessageDialog, this sets no NEW_TASK flag and has no catch, so
     * ActivityNotFoundException reaches the caller when no app can view the URL.
     */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Set by finishAndExit and showMessageDialog and never cleared here. Once it is true,
     * onDestroy ends the process with System.exit(0).
     */
    private boolean exitAppOnDestroy = false;

    /**
     * Attaches the task to this activity, then queues it on the decor view so it runs on the UI
     * thread. postInvalidate only requests a redraw.
     */
    public void postOnDecorView(UiTask r) {
        r.attach(this);
        getWindow().getDecorView().post(r);
        getWindow().getDecorView().postInvalidate();
    }

    /**
     * Returns null only for a preview of a group with zero preview pages. A preview gets a fresh
     * task from createDownloadTask, while a full read uses the issue's stored download task. The
     * reader is pointed at that entry's directory.
     */
    public HtmlReader.Launcher prepareHtmlIssue(final Issue issue, int startPage, boolean preview) {

        ProductGroup pg = issue.getGroup();

        if (preview && pg.getProperties().getPagesReview() == 0) {
            return null;
        }

        App application = App.getInstance();

        CacheEntry ce = preview ? application.createDownloadTask(issue) : application.getIssueDownloadTask(issue);

        HtmlReader.Launcher lc = HtmlReader.newLauncher(this, ce.getDirectory());

        lc.setIssue(issue);

        lc.setBookmarksPrefix(PageCache.buildPrefix(issue.getGroupId(), issue.getId(), issue.getReleaseDateFull().getTime()));

        // -1 means resume. The local last page is set first, and the cloud page, when enabled and
        // found, then overrides it. Example: local 5 and cloud 8 gives a start page of 8; local 5
        // and cloud -1 gives 5.
        if (startPage == -1) {
            if (AppConfig.localLastPageEnabled) {
                int res = HtmlReader.getInstance().getLastReadPage(issue.getId(), 0);
                if (res >= 0) {

                    lc.setStartPage(res);
                }
            }
            if (AppConfig.cloudLastPageEnabled) {
                int res = CloudBookmarkManager.getInstance().getLastReadPage(issue.getId());
                if (res >= 0) {

                    lc.setStartPage(res);
                }
            }
        } else if (startPage >= 0) {
            lc.setStartPage(startPage);
        }

        // In preview, pmm cannot be zero here because zero returned null above. A positive value
        // caps the pages, and a negative one disables preview.
        if (preview) {
            int pmm = pg.getProperties().getPagesReview();
            if (pmm > 0) {
                lc.setPreviewMaxPages(pmm);
            } else {
                lc.disablePreview();
            }

        }

        // These extras identify the issue to the reader. The release date is sent as the
        // millisecond value from getTime().
        lc.getIntent().putExtra("HTML_GROUP_ID", issue.getGroupId());
        lc.getIntent().putExtra("HTML_RELEASE_DATE", issue.getReleaseDateFull().getTime());
        lc.getIntent().putExtra("HTML_ISSUE_ID", issue.getId());

        boolean secureDownload = App.getInstance().isSecureDownload();

        // Page-by-page extras are added only outside preview, and only when the issue, its group
        // and AppConfig.ppdEnabled all allow it. The Akamai template is added only for Akamai
        // issues.
        if (!preview && issue.isPageByPage() && issue.getGroup().getProperties().isPageByPageDownload() && AppConfig.ppdEnabled) {
            lc.getIntent().putExtra("ppdUrlTemplate", issue.getZipPattern());
            if (issue.isAkamai()) {
                lc.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getZipUrl());
            }
            lc.getIntent().putExtra("ppdSecureDownload", secureDownload);
        }

        return lc;
    }

    /**
     * Treats startPage as a logical page.
     */
    public PdfReader.IntentBuilder preparePdfIssue(Issue issue, int startPage, boolean preview) {
        return preparePdfIssueFull(issue, startPage, false, preview);
    }

    /**
     * Returns null for a preview of a group with zero preview pages, or when no matching file is
     * found in the cache entry. When every page-by-page condition holds and PagesMap.json is
     * present, the reader opens on the directory. Otherwise the entries are scanned, and the first
     * match, either the issue's own .pdf or PagesMap.json, decides.
     */
    public PdfReader.IntentBuilder preparePdfIssueFull(Issue issue, int startPage, boolean useRawPage, boolean preview) {
        PdfReader.IntentBuilder res = null;
        ProductGroup pg = issue.getGroup();

        // Started on every call, before the preview check, so it runs even when null is returned.
        new AvHtmlTemplateUpdater(pg.getRoot()).start();

        if (preview && pg.getProperties().getPagesReview() == 0) {
            return null;
        }

        App application = App.getInstance();

        // Same choice as in prepareHtmlIssue: a fresh task for a preview, and the stored task
        // otherwise.
        CacheEntry ce = preview ? application.createDownloadTask(issue) : application.getIssueDownloadTask(issue);

        boolean secureDownload = App.getInstance().isSecureDownload();

        // The secure download flag is only passed along with a page map download, not with a plain pdf file
        if (preview || !issue.isPageByPage() || !issue.getGroup().getProperties().isPageByPageDownload() || !AppConfig.ppdEnabled ||
                !hasPagesMap(ce)) {
            // Fallback path, reached for previews, for issues or settings without page-by-page,
            // and when PagesMap.json is missing.
            File[] files = ce.listEntries();

            // Example: issue id 42 looks for 42.pdf. If PagesMap.json is listed before it, the
            // directory builder is used, because the loop stops at the first of the two names.
            String pdfFileName = Integer.toString(issue.getId()) + ".pdf";

            for (int i = 0; i < files.length; i++) {

                if (files[i].getName().equals(pdfFileName)) {
                    res = PdfReader.createBuilder(this, files[i]);
                    break;
                } else if (files[i].getName().equals("PagesMap.json")) {
                    res = PdfReader.createBuilder(this, ce.getDirectory());
                    res.getIntent().putExtra("ppdUrlTemplate", issue.getZipPattern());
                    if (issue.isAkamai()) {
                        res.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getZipUrl());
                    }
                    res.getIntent().putExtra("ppdSecureDownload", secureDownload);
                    break;
                }
            }
        } else {
            res = PdfReader.createBuilder(this, ce.getDirectory());
            res.getIntent().putExtra("ppdUrlTemplate", issue.getZipPattern());
            if (issue.isAkamai()) {
                res.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getZipUrl());
            }
            res.getIntent().putExtra("ppdSecureDownload", secureDownload);
        }

        // Null here means neither name was found among the entries.
        if (res == null) {
            return null;
        }

        res.setListener(issue);

        res.setPortrait50Zoom(issue.getGroup().getProperties().isPdfPortrait50zoom());
        res.setLandscape50Zoom(issue.getGroup().getProperties().isPdfLandscape50zoom());

        res.setHasMedia(issue.isHasMedia());

        res.setSendPageByEmail(issue.getGroup().getProperties().isSendPageViaEmail());

        res.setBookmarksPrefix(PageCache.buildPrefix(issue.getGroupId(), issue.getId(), issue.getReleaseDateFull().getTime()));

        // The local value is set as a logical page and the cloud value as a raw page, matching the
        // raw index used by openCloudPdf. Example: local 3 and cloud 10 set both start values.
        if (startPage == -1) {
            if (AppConfig.localLastPageEnabled) {
                int r = PdfReader.getInstance().getLastReadPage(issue.getId(), 0);

                if (r >= 0) {
                    res.setStartLogicalPage(r);
                }
            }
            if (AppConfig.cloudLastPageEnabled) {
                int r = CloudBookmarkManager.getInstance().getLastReadPage(issue.getId());

                if (r >= 0) {
                    res.setStartRawPage(r);
                }
            }
        } else if (startPage >= 0) {

            // In this class, only openCloudPdf passes useRawPage as true.
            if (!useRawPage) {
                res.setStartLogicalPage(startPage);
            } else {
                res.setStartRawPage(startPage);
            }
        }

        if (preview) {
            int pmm = pg.getProperties().getPagesReview();

            if (pmm > 0) {
                res.setPreviewMaxPages(pmm);
            } else {
                res.disablePreview();
            }
        }

        // The title is the group name and the release date formatted with
        // AppConfig.dateFormatDotted, joined by a space.
        res.setTitle(pg.getGroupName() + " " + AppConfig.dateFormatDotted.format(issue.getReleaseDateFull()));

        res.getIntent().putExtra("PDF_GROUP_ID", issue.getGroupId());
        res.getIntent().putExtra("PDF_RELEASE_DATE", issue.getReleaseDateFull().getTime());
        res.getIntent().putExtra("PDF_ISSUE_ID", issue.getId());
        // The custom template path is added only when the group has a template zip URL. It points
        // to the indexed template directory of the group's root.
        if (pg.getAvTemplateZipUrl() != null) {

            res.getIntent().putExtra("pdfAVCustomTemplatePath",
                    PdfReader.getIndexedTemplateDir(pg.getRootId()).getAbsolutePath());
        }

        return res;
    }

    /**
     * Sleeps delay milliseconds on a new thread, then runs the task on the UI thread. If the sleep
     * is interrupted the task is dropped, because runOnUiThread sits inside the same try. Each
     * call starts its own thread.
     */
    public void postDelayedOnUi(final UiTask runner, final int delay) {

        runner.attach(this);

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    Thread.sleep(delay);
                    runOnUiThread(runner);
                } catch (Throwable th) {
                }
            }
        }).start();
    }

    public void setHelloViewVisibility(View v, int id, int v2) {
        applyHelloVisibility(v, new int[]{id}, v2);
    }

    /**
     * inputMethodManager is set in onCreate, so this must not be called before that.
     */
    public void hideKeyboard(View v) {
        inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    }

    /**
     * Makes each view visible when hello messages exist, and otherwise sets it to v2. With v null
     * the ids are looked up in the activity, otherwise under v; ids that are not found are
     * skipped. hasHelloMessages runs once, before the loop.
     */
    public void applyHelloVisibility(View v, int[] id, int v2) {
        boolean hasMsg = hasHelloMessages();
        for (int i = 0; i < id.length; i++) {
            View vv;
            if (v == null) {
                vv = findViewById(id[i]);
            } else {
                vv = v.findViewById(id[i]);
            }
            if (vv != null) {
                if (hasMsg) {
                    vv.setVisibility(View.VISIBLE);
                } else {
                    vv.setVisibility(v2);
                }
            }
        }
    }

    public void setInappViewVisibility(View v, int id, int v2) {
        applyInappVisibility(v, new int[]{id}, v2);
    }

    /**
     * Follows the same rules as applyHelloVisibility, but the check is hasInappMessages.
     */
    public void applyInappVisibility(View v, int[] id, int v2) {
        boolean hasMsg = hasInappMessages();
        for (int i = 0; i < id.length; i++) {
            View vv;
            if (v == null) {
                vv = findViewById(id[i]);
            } else {
                vv = v.findViewById(id[i]);
            }
            if (vv != null) {
                if (hasMsg) {
                    vv.setVisibility(View.VISIBLE);
                } else {
                    vv.setVisibility(v2);
                }
            }
        }
    }

    public AlertDialog showPositiveDialog(String title, String body, String labelPositive,
                                          DialogInterface.OnClickListener positiveAction) {
        return buildAndShowDialog(title, body, labelPositive, positiveAction);
    }

    /**
     * Shows every hello text the manager still holds, marking normal and update as dismissed while
     * reading them, even when they are null. The eol message is kept, and then dismissed, only
     * when a licence or subscription record resolves to a publisher. Does nothing when
     * initialStage is 0, the state is not ready, or the manager is missing.
     */
    public void layoutShowAllHelloMessages(View v) {
        String helloMessageString = null;
        String updateMessageString = null;
        String eolMessageString = null;

        if (AppConfig.initialStage == 0) return;
        AppState as = App.getInstance().getAppState();
        if (as == null || !as.isReady()) { return; }
        TutorialManager manager = App.getInstance().getAppState().getData().getHelloMessages();
        if (manager == null) { return; }

        helloMessageString = manager.getNormalMessage();
        manager.dismissNormal();

        updateMessageString = manager.getUpdateMessage();
        manager.dismissUpdate();

        eolMessageString = manager.getEolMessage();

        if (eolMessageString != null) {
            boolean hasEolMessage = false;
            try {
                List<PurchaseStore.Record> records =
                        App.getInstance().getDatabase().
                                getAllRecords();
                for (PurchaseStore.Record rr : records) {
                    if (!(rr instanceof PurchaseStore.Licence) && !(rr instanceof PurchaseStore.Subscription)) {
                        continue;
                    }
                    if (App.getInstance().getAppState().getPrefs().findPublisher(rr.getProductId()) != null) {
                        hasEolMessage = true;
                    }
                }
            } catch (Throwable th) {
            }
            if (!hasEolMessage) {
                eolMessageString = null;
            } else {
                manager.dismissEol();
            }
        }

        // Nothing is shown when all three texts are null, although normal and update were already
        // dismissed above.
        if (updateMessageString == null && helloMessageString == null && eolMessageString == null) {
            return;
       }

        InappMessageDialog frag = createMessageDialog(AppConfig.initialStage);

        Bundle args = new Bundle();
        args.putInt("dialogLayoutResId", AppConfig.initialStage);
        args.putString("updateMessageString", updateMessageString);
        args.putString("helloMessageString", helloMessageString);
        args.putString("eolMessageString", eolMessageString);

        if (isHelloFullScreen())
            args.putBoolean("shouldDialogBeFullScreen", true);

        frag.setArguments(args);

        frag.setStyle(DialogFragment.STYLE_NO_FRAME, ColorIds.colorResId);

        // With a container id the dialog is embedded using replace, which removes whatever the
        // container held. Otherwise it is shown as a floating dialog with an empty tag.
        if (AppConfig.helloContainerId != 0) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(AppConfig.helloContainerId, frag);
            ft.commit();
        } else {
            frag.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Shows all messages from the manager, coupons included, unlike layoutShowNewInappMessages.
     * The list is cast to ArrayList for the bundle, so getAllMessages must return one.
     */
    public void layoutShowAllInappMessages(View v) {
        if (AppConfig.defaultStage == 0)
            return;

        AppState as = App.getInstance().getAppState();
        if (as == null || !as.isReady()) { return; }

        List<InappMessage> messages = InappMessageManager.getInstance().getAllMessages();
        if (messages == null || messages.size() <= 0) {
            return;
        }
        InappMessageDialog frag = createMessageDialog(AppConfig.defaultStage);

        Bundle args = new Bundle();
        args.putInt("dialogLayoutResId", AppConfig.defaultStage);
        args.putParcelableArrayList("pendingMessages", (ArrayList<InappMessage>) messages);
        if (isInappFullScreen()) {
            args.putBoolean("shouldDialogBeFullScreen", true);
        }

        frag.setArguments(args);

        frag.setStyle(DialogFragment.STYLE_NO_FRAME, ColorIds.colorResId);

        // add places the new fragment on top of any fragments already in the container, unlike the
        // replace in layoutShowNewInappMessages.
        if (AppConfig.inappContainerId != 0) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(AppConfig.inappContainerId, frag);
            ft.commit();
        } else {
            frag.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Shows only messages the manager still marks as visible. On the first start, a first-start
     * message takes the place of the normal one and also dismisses the normal slot. Eol and update
     * follow their own visibility flags, and each shown message is dismissed, so a later call
     * skips it.
     */
    public void layoutShowNewHelloMessages(View v) {

        String helloMessageString = null;
        String updateMessageString = null;
        String eolMessageString = null;

        if (AppConfig.initialStage == 0) return;
        AppState as = App.getInstance().getAppState();
        if (as == null || !as.isReady()) { return; }
        TutorialManager manager = as.getData().getHelloMessages();
        if (manager == null) { return; }

        // Example: on a first start with both a first-start and a normal message, only the
        // first-start text is shown.
        if (manager.getFirstStartMessage() != null && App.getInstance().isFirstStart()) {

            helloMessageString = manager.getFirstStartMessage();
            manager.dismissNormal();

        } else if (manager.isNormalVisible()) {

            helloMessageString = manager.getNormalMessage();
            manager.dismissNormal();
        }

        if (manager.isEolVisible()) {
            eolMessageString = manager.getEolMessage();
            if (eolMessageString != null) {
                boolean hasEolMessage = false;

                try {
                    List<PurchaseStore.Record> records =
                            App.getInstance().getDatabase().
                                    getAllRecords();
                    for (PurchaseStore.Record rr : records) {
                        if (!(rr instanceof PurchaseStore.Licence) && !(rr instanceof PurchaseStore.Subscription)) {
                            continue;
                        }
                        if (App.getInstance().getAppState().getPrefs().findPublisher(rr.getProductId()) != null) {
                            hasEolMessage = true;
                        }
                    }
                } catch (Throwable th) {
                }

                if (!hasEolMessage) {
                    eolMessageString = null;
                } else {
                    manager.dismissEol();
                }
            }
        }

        if (manager.isUpdateVisible()) {
            updateMessageString = manager.getUpdateMessage();
            manager.dismissUpdate();
        }

        if (updateMessageString == null && helloMessageString == null && eolMessageString == null) {
            return;
        }

        InappMessageDialog frag = createMessageDialog(AppConfig.initialStage);

        Bundle args = new Bundle();
        args.putInt("dialogLayoutResId", AppConfig.initialStage);
        args.putString("updateMessageString", updateMessageString);
        args.putString("helloMessageString", helloMessageString);
        args.putString("eolMessageString", eolMessageString);

        if (isHelloFullScreen())
            args.putBoolean("shouldDialogBeFullScreen", true);

        frag.setArguments(args);

        frag.setStyle(DialogFragment.STYLE_NO_FRAME, ColorIds.colorResId);

        // This method uses add, while layoutShowAllHelloMessages uses replace.
        if (AppConfig.helloContainerId != 0) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(AppConfig.helloContainerId, frag);
            ft.commit();
        } else
            frag.show(getSupportFragmentManager(), "");
    }

    /**
     * Dismisses any dialog from an earlier call that is still added, then shows pending messages
     * without coupons. The dismissal happens before the stage-ready check, so the old dialog goes
     * away even when nothing new is shown.
     */
    public void layoutShowNewInappMessages(View v) {

        if (AppConfig.defaultStage == 0)
            return;

        if (inappFragment != null && inappFragment.isAdded()) {
            inappFragment.dismiss();
            inappFragment = null;
        }

        AppState as = App.getInstance().getAppState();
        if (as == null || !as.isReady()) { return; }

        InappMessageManager m = InappMessageManager.getInstance();
        List<InappMessage> messages = m.getPendingMessages();
        // Coupon messages are not shown in this dialog
        Iterator<InappMessage> iter = messages.iterator();
        while (iter.hasNext()) {
            InappMessage msg = iter.next();
            if (msg.getType().equals("COUPON")) {
                iter.remove();
            }
        }

        // Only non-coupon messages count. Example: a list holding one coupon and one other message
        // shows the other message alone; a list of only coupons shows nothing.
        if (messages.size() > 0) {
            InappMessageDialog frag = createMessageDialog(AppConfig.defaultStage);

            Bundle args = new Bundle();
            args.putInt("dialogLayoutResId", AppConfig.defaultStage);

            args.putParcelableArrayList("pendingMessages", (ArrayList<InappMessage>) messages);
            if (isInappFullScreen()) {
                args.putBoolean("shouldDialogBeFullScreen", true);
            }

            frag.setArguments(args);

            frag.setStyle(DialogFragment.STYLE_NO_FRAME, ColorIds.colorResId);

            // Only the show() path records the dialog in inappFragment. A dialog in a container is
            // replaced by the next call's transaction instead.
            if (AppConfig.inappContainerId != 0) {

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(AppConfig.inappContainerId, frag);
                ft.commit();
            } else {
                frag.show(getSupportFragmentManager(), "");
                inappFragment = frag;
            }
        }
    }

    /**
     * A zero resource id means no title, no message, or the system OK label on the button. A null
     * action still closes the dialog on click. The dialog is shown at once and returned so the
     * caller can dismiss it.
     */
    public AlertDialog showResDialog(int titleResId, int messageResId, int buttonResId,
                                     DialogInterface.OnClickListener action) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        if (messageResId != 0) {
            builder.setMessage(messageResId);
        }
        if (buttonResId == 0) {
            builder.setPositiveButton(android.R.string.ok, action);
        } else {
            builder.setPositiveButton(buttonResId, action);
        }

        AlertDialog dlg = builder.create();

        dlg.show();

        return dlg;
    }

    /**
     * Same as showResDialog, but takes strings, and null plays the part that 0 plays there.
     */
    public AlertDialog buildAndShowDialog(String title, String message, String buttonText,
                                          DialogInterface.OnClickListener action) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (buttonText == null) {
            builder.setPositiveButton(android.R.string.ok, action);
        } else {
            builder.setPositiveButton(buttonText, action);
        }

        AlertDialog dlg = builder.create();

        dlg.show();

        return dlg;
    }


    @Override
    public void showProgress() {
        if (progressDialog == null) {
            return;
        }

        progressDialog.setMessage(getText(AnalyticsEvents.progressMessage));
        progressDialog.show();
    }

    /**
     * Builds a dialog with no buttons that closes itself delayMillis after it appears; the timer
     * starts on show, not on creation. Each call overwrites waitDialog, so onDestroy only knows
     * about the newest dialog.
     */
    public AlertDialog showWaitDialog(int titleResId, int messageResId, final int delayMillis) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        if (messageResId != 0) {
            builder.setMessage(messageResId);
        }

        waitDialog = builder.create();
        waitDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(final DialogInterface dialog) {
                // Dismiss the dialog automatically after the given delay
                new Thread() {
                    public void run() {
                        try {
                            // An interrupted sleep is ignored, so the dialog is then dismissed
                            // early.
                            Thread.sleep(delayMillis);
                        } catch (Throwable th) {
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // This runs on the UI thread and clears the field so onDestroy
                                // skips it. It always dismisses the dialog created in this call,
                                // and clears the field only if no other call has replaced it.
                                dialog.dismiss();
                                if (waitDialog == dialog) {
                                    waitDialog = null;
                                }
                            }
                        });
                    }
                }.start();
            }
        });

        waitDialog.show();

        return waitDialog;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PayLib sees the result first. If it returns true, the result counts as consumed and the
        // base class is skipped.
        if ((PayLib.getInstance().onActivityResult(requestCode, resultCode, data))) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up what the helpers rely on: the keyboard manager for hideKeyboard, the options
        // dialog for showIssueUpdatePopup, the progress dialog for showProgress, and the storage
        // listener used in onStart and onStop. The launching intent goes to InAppMessageManager
        // last.
        super.onCreate(savedInstanceState);

        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        optionsDialog = createOptionsDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getText(AnalyticsEvents.progressMessage));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);

        lifecycleTracker = StorageManager.createListener(this);

        InAppMessageManager.getInstance().handleIntent(this, getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // remove returns true only when this instance was still in the stack. This covers the case
        // where onStop could not pop it because another activity was on top. App is updated only
        // in that case.
        if (activityStack.remove(this)) {
            App.getInstance().setActivity(activityStack.isEmpty() ? null : activityStack.peek());
        }
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }

        // Reached only after the stack and dialog cleanup above, so System.exit ends the process
        // last.
        if (exitAppOnDestroy) {
            System.exit(0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to an existing instance goes to the same handler as the launching
        // intent in onCreate.
        InAppMessageManager.getInstance().handleIntent(this, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // resumed tracks the time between onResume and onPause. canShowMessages() reports it.
        resumed = false;
        if (ActivityLifecycleHook.getInstance()!=null){

            ActivityLifecycleHook.getInstance().onActivityPaused(this);
        }
    }
    @Override
    public void onRequestPermissionsResult(int rc, String permissions[], int[] grantResults) {

        // PermissionManager sees the result first, and super runs only when it returns false.
        if (!PermissionManager.getInstance().onPermissionResult(rc, permissions, grantResults)) {
            super.onRequestPermissionsResult(rc, permissions, grantResults);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // This pushes on every resume, after removing any earlier entry for this activity. The
        // matching pop in onStop only happens while this activity is still on top, so the stack
        // follows the order in which activities were last brought forward.
        activityStack.remove(this);
        activityStack.push(this);
        // App always points at the activity that resumed most recently.
        App.getInstance().setActivity(this);
        if (ActivityLifecycleHook.getInstance()!=null){

            ActivityLifecycleHook.getInstance().onActivityResumed(this);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returns false, so no search UI is started for this activity or its subclasses.
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        GlobalAppMonitor.notifyComponentStart(this);

        // lifecycleTracker is created in onCreate, which runs before onStart.
        lifecycleTracker.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        GlobalAppMonitor.notifyComponentStop(this);
        // Pops only when this instance is on top. Otherwise it stays until onDestroy removes it or
        // a later onResume moves it up. App is then pointed at the new top, or at null when the
        // stack is empty.
        if (activityStack.size() > 0) {
            if (activityStack.peek() == this) {
                activityStack.pop();
                App.getInstance().setActivity(activityStack.isEmpty() ? null : activityStack.peek());
            }
        }
        lifecycleTracker.stop();
    }

}
