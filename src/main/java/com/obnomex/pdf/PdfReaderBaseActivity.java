/*
 * Base activity for the PDF reader screens, carrying one set of reader settings from screen to
 * screen. onCreate calls readIntentExtras, which copies the launch intent's extras into fields;
 * unset extras keep the declared defaults, and getters expose the fields. startActivity and
 * startActivityForResult write the same keys back through writeIntentExtras, so any screen
 * launched from here receives the current settings. The class also owns one reusable progress
 * dialog, a lazily built confirm dialog and keyboard helpers. It forwards lifecycle and permission
 * callbacks to ActivityLifecycleHook, GlobalAppMonitor and PermissionManager.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;
import com.obnomex.uilib.ActivityLifecycleHook;

import app.permissions.PermissionManager;
import pay.res.AnalyticsEvents;
import pay.res.TitleMessageIds;

import java.io.File;
import java.util.Date;

public class PdfReaderBaseActivity extends P4PPdfReaderBaseActivityBase
{
    public static final String TAG = PdfReaderBaseActivity.class.getSimpleName();

    /**
     * pdfFile is built from the PDF_FILE_PATH extra. pdfDirectory is that same file when it is a
     * directory, otherwise its parent.
     */
    private String pdfFilePath;
    private File pdfFile, pdfDirectory;
    private String pdfTitle;

    private String customTemplatePath;
    private File customTemplateFile;

    private String bookmarksPrefix;
    private String urlTemplate = null;
    private String akamaiUrlTemplate = null;
    private boolean secureDownload = false;

    /**
     * Visible page arrays passed straight through between screens. Each is null when its extra was
     * absent, since getIntArrayExtra returns null for a missing key.
     */
    protected int[] visibleLogicalPageIndices,
                    visiblePhysicalPageIndices,
                    visibleLogicalPageNumbers;

    /**
     * A previewMaxPages below zero means no preview limit, as hasPreviewMaxPages reads it; 0
     * counts as a limit.
     */
    private int startPageIndex = 0;
    private int previewMaxPages = -1;

    /**
     * These declared values are the defaults, because readIntentExtras passes each field's current
     * value as the fallback for its extra.
     */
    private boolean landscape50Zoom = false;
    private boolean portrait50Zoom = true;

    private boolean hasMedia = false;
    private boolean sendPageByEmail = true;

    private boolean serverTextSearchEnabled = true;
    private boolean localTextSearchEnabled = true;

    private boolean portraitFitWidthOnly = false;

    /**
     * -1 is the value kept when the launch intent has no id extra.
     */
    private int groupId = -1, issueId = -1, companyId = -1;
    /**
     * Stays null unless PDF_RELEASE_DATE was supplied; writeIntentExtras then omits the key.
     */
    private Date releaseDate = null;

    /**
     * Tracks whether the activity sits between onResume and onPause. isResumed2 exposes this flag
     * instead of the platform's own state.
     */
    private boolean resumed = false;

    private InputMethodManager inputMethodManager;
    private ProgressDialog progressDialog;

    protected AlertDialog alertDialog = null;

    //--------------------------------------------------------------------------
    public int[] getVisibleLogicalPageIndices() {
        return visibleLogicalPageIndices;
    }

    //--------------------------------------------------------------------------
    public int[] getVisibleLogicalPageNumbers() {
        return visibleLogicalPageNumbers;
    }

    //--------------------------------------------------------------------------
    public int[] getVisiblePhysicalPageIndices() {
        return visiblePhysicalPageIndices;
    }

    //--------------------------------------------------------------------------
    public String getAkamaiUrlTemplate()
    {
        return akamaiUrlTemplate;
    }

    //--------------------------------------------------------------------------
    public String getUrlTemplate()
    {
        return urlTemplate;
    }

    //--------------------------------------------------------------------------
    public String getBookmarksPrefix()
    {
        return bookmarksPrefix;
    }

    //--------------------------------------------------------------------------
    public File getPdfDirectory()
    {
        return pdfDirectory;
    }

    //--------------------------------------------------------------------------
    public File getPdfFile()
    {
        return pdfFile;
    }

    //--------------------------------------------------------------------------
    public String getPdfFilePath()
    {
        return pdfFilePath;
    }

    //--------------------------------------------------------------------------
    public int getGroupId() {
        return groupId;
    }

    //--------------------------------------------------------------------------
    public boolean getHasMedia()
    {
        return hasMedia;
    }

    //--------------------------------------------------------------------------
    public int getIssueId() {
        return issueId;
    }

    //--------------------------------------------------------------------------
    public boolean getLandscape50Zoom()
    {
        return landscape50Zoom;
    }

    //--------------------------------------------------------------------------
    public boolean getPortrait50Zoom()
    {
        return portrait50Zoom;
    }

    //--------------------------------------------------------------------------
    public boolean getPortraitFitWidthOnly()
    {
        return portraitFitWidthOnly;
    }

    //--------------------------------------------------------------------------
    public Date getReleaseDate()
    {
        return releaseDate;
    }

    //--------------------------------------------------------------------------
    public boolean getSendPageByEmail()
    {
        return sendPageByEmail;
    }

    //--------------------------------------------------------------------------
    public String getPdfTitle() {
        return pdfTitle;
    }

    //--------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Settings are read right after the superclass setup, so during super.onCreate the fields
        // still hold their declared defaults.
        readIntentExtras();

        // One progress dialog is reused by showProgress, showProgressCancelable and
        // dismissProgress. It spins without a percentage and ignores touches outside it.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCanceledOnTouchOutside(false);

        // Cached for showKeyboard and hideKeyboard, so those helpers depend on onCreate having
        // run.
        this.inputMethodManager = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
    }

    //--------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Dialogs still on screen are dismissed on destroy. Only the dialog stored in alertDialog
        // and the progress dialog are checked here.
        if ( this.alertDialog != null )
        {
            if ( this.alertDialog.isShowing() )
            {
                this.alertDialog.dismiss();
            }
        }

        if ( this.progressDialog != null )
        {
            if ( this.progressDialog.isShowing() )
            {
                this.progressDialog.dismiss();
            }
        }
    }

    //--------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        super.onPause();

        // The flag is cleared after the platform's onPause, and the lifecycle hook is notified
        // only when one has been installed.
        this.resumed = false;

        if ( ActivityLifecycleHook.getInstance() != null )
        {
            ActivityLifecycleHook.getInstance().onActivityPaused(this);
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // PermissionManager gets the first chance at the result; the platform handler runs only
        // when it reports the request as not handled.
        boolean result = PermissionManager.getInstance().onPermissionResult(
                requestCode, permissions, grantResults);

        if ( !result )
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //--------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();

        this.resumed = true;

        if ( ActivityLifecycleHook.getInstance() != null )
        {
            ActivityLifecycleHook.getInstance().onActivityResumed(this);
        }
    }

    //--------------------------------------------------------------------------
    @Override
    protected void onStart()
    {
        super.onStart();

        GlobalAppMonitor.notifyComponentStart(this);
    }

    //--------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
        super.onStop();

        GlobalAppMonitor.notifyComponentStop(this);
    }

    //--------------------------------------------------------------------------
    @Override
    public void startActivity(Intent intent)
    {
        // Every intent started from this activity gets the reader extras. putExtra replaces
        // same-named extras the caller had already set.
        writeIntentExtras(intent);

        super.startActivity(intent);
    }

    //--------------------------------------------------------------------------
    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        writeIntentExtras(intent);

        super.startActivityForResult(intent, requestCode);
    }

    //--------------------------------------------------------------------------
    public boolean hasUrlTemplate()
    {
        // True when either URL template was supplied in the launch intent.
        return (this.urlTemplate != null || this.akamaiUrlTemplate != null);
    }

    //--------------------------------------------------------------------------
    public boolean hasPreviewMaxPages()
    {
        return previewMaxPages >= 0;
    }

    //--------------------------------------------------------------------------
    public AlertDialog showAlertDialog(final int title, final int msg, final int button, final DialogInterface.OnClickListener listener)
    {
        // A 0 title or message leaves that part out, and a 0 button falls back to the platform's
        // OK label. The returned dialog is already showing; to have onDestroy dismiss it, a caller
        // must store it in alertDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if ( title != 0 )
        {
            builder.setTitle(title);
        }

        if ( msg != 0 )
        {
            builder.setMessage(msg);
        }

        if ( button == 0 )
        {
            builder.setPositiveButton(android.R.string.ok, listener);
        }
        else
        {
            builder.setPositiveButton(button, listener);
        }

        AlertDialog alertDialog = builder.create();

        alertDialog.show();

        return alertDialog;
    }

    //--------------------------------------------------------------------------
    public boolean isResumed2()
    {
        // Reads the resumed flag kept by onResume and onPause.
        return resumed;
    }

    //--------------------------------------------------------------------------
    protected void closeReader()
    {
        // Subclasses can override this to change what the confirm dialog's positive button does;
        // by default the activity finishes.
        finish();
    }

    //--------------------------------------------------------------------------
    protected void onConfirmPositive()
    {
        closeReader();
    }

    //--------------------------------------------------------------------------
    protected void onConfirmNegative()
    {
    }

    //--------------------------------------------------------------------------
    public AlertDialog getConfirmDialog()
    {
        // The dialog is built on first call and the same instance is returned afterwards. Its
        // texts come from the AnalyticsEvents resource ids, and it cannot be dismissed by touching
        // outside.
        if ( this.confirmDialog == null )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder (this);

            builder.setTitle(AnalyticsEvents.confirmTitle);
            builder.setMessage(AnalyticsEvents.confirmMessage);

            builder.setNegativeButton(AnalyticsEvents.confirmNegativeButton, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    onConfirmNegative();
                }
            });

            builder.setPositiveButton(AnalyticsEvents.confirmPositiveButton, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    onConfirmPositive();
                }
            });

            this.confirmDialog = builder.create();
            this.confirmDialog.setCanceledOnTouchOutside(false);
        }

        return this.confirmDialog;
    }

    //--------------------------------------------------------------------------
    private AlertDialog confirmDialog = null;

    //--------------------------------------------------------------------------
    public void showProgress(int msgResid)
    {
        // A call while the dialog is already showing changes nothing, so the first message stays.
        // A 0 resource id gives no message, and the cancel listener from an earlier cancelable
        // call is cleared.
        if ( this.progressDialog != null && !this.progressDialog.isShowing() )
        {
            this.progressDialog.setMessage(msgResid == 0 ? null : getText(msgResid));
            this.progressDialog.setOnCancelListener(null);
            this.progressDialog.show();
        }
    }

    //--------------------------------------------------------------------------
    public void showProgressCancelable(int msgResid, DialogInterface.OnCancelListener cancelListener)
    {
        // Same as showProgress but with the given cancel listener, which stays set until
        // showProgress clears it.
        if ( this.progressDialog != null && !this.progressDialog.isShowing() )
        {
            this.progressDialog.setOnCancelListener(cancelListener);
            this.progressDialog.setMessage(msgResid == 0 ? null : getText(msgResid));
            this.progressDialog.show();
        }
    }

    //--------------------------------------------------------------------------
    public void dismissProgress()
    {
        if ( this.progressDialog != null && this.progressDialog.isShowing() )
        {
            this.progressDialog.dismiss();
        }
    }

    //------------------------------------------------------------------------------
    protected void writeIntentExtras(Intent intent)
    {
        // Uses the same keys readIntentExtras reads, so the next screen rebuilds the same state.
        // The second URL template and the release date are written only when set, and the release
        // date is sent as epoch milliseconds.
        intent.putExtra("PDF_FILE_PATH", pdfFilePath);

        intent.putExtra("PDF_TITLE", pdfTitle);

        intent.putExtra("ppdUrlTemplate", urlTemplate);
        intent.putExtra("ppdSecureDownload", secureDownload);

        if ( akamaiUrlTemplate != null )
        {
            intent.putExtra("ppdAkamaiUrlTemplate", akamaiUrlTemplate);
        }

        intent.putExtra("PDF_BOOKMARKS_PREFFIX", bookmarksPrefix);
        intent.putExtra("PDF_START_RAW_PAGE_IDX", startPageIndex);
        intent.putExtra("PDF_PREVIEW_MAX_PAGES", previewMaxPages);

        intent.putExtra("pdfLandscape50zoom", landscape50Zoom);
        intent.putExtra("pdfPortrait50zoom", portrait50Zoom);

        intent.putExtra("PDF_HAS_MEDIA", hasMedia);
        intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", sendPageByEmail);

        intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", serverTextSearchEnabled);
        intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", localTextSearchEnabled);

        intent.putExtra("PORTRAIT_FIT_WIDTH_ONLY", portraitFitWidthOnly);

        intent.putExtra("PDF_GROUP_ID", groupId);
        intent.putExtra("PDF_ISSUE_ID", issueId);

        intent.putExtra("COMPANY_ID", companyId);

        if ( releaseDate != null )
        {
            intent.putExtra("PDF_RELEASE_DATE", releaseDate.getTime());
        }

        intent.putExtra("pdfAVCustomTemplatePath", customTemplatePath);

        intent.putExtra("PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX", visiblePhysicalPageIndices);
        intent.putExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX", visibleLogicalPageIndices);
        intent.putExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_NO", visibleLogicalPageNumbers);
    }

    //--------------------------------------------------------------------------
    protected void readIntentExtras()
    {
        Intent intent = this.getIntent();

        // PDF_FILE_PATH must be present, because the File constructor throws NullPointerException
        // on a null path.
        this.pdfFilePath = intent.getStringExtra("PDF_FILE_PATH");
        this.pdfFile = new File(pdfFilePath);

        if ( this.pdfFile.isDirectory() )
        {
            this.pdfDirectory = pdfFile;
        }
        else
        {
            this.pdfDirectory = pdfFile.getParentFile();
        }

        this.urlTemplate = intent.getStringExtra("ppdUrlTemplate");
        this.akamaiUrlTemplate = intent.getStringExtra("ppdAkamaiUrlTemplate");
        this.secureDownload = intent.getBooleanExtra("ppdSecureDownload", false);

        this.pdfTitle = intent.getStringExtra("PDF_TITLE");

        // A missing title becomes an empty string, so getPdfTitle never returns null after
        // onCreate.
        if ( this.pdfTitle == null )
        {
            this.pdfTitle = "";
        }

        this.bookmarksPrefix = intent.getStringExtra("PDF_BOOKMARKS_PREFFIX");
        // Each fallback is the field's current value, so an absent extra keeps the declared
        // default. For example, no PDF_PREVIEW_MAX_PAGES leaves previewMaxPages at -1.
        this.startPageIndex = intent.getIntExtra("PDF_START_RAW_PAGE_IDX", this.startPageIndex);
        this.previewMaxPages = intent.getIntExtra("PDF_PREVIEW_MAX_PAGES", this.previewMaxPages);

        this.landscape50Zoom = intent.getBooleanExtra("pdfLandscape50zoom", this.landscape50Zoom);
        this.portrait50Zoom = intent.getBooleanExtra("pdfPortrait50zoom", this.portrait50Zoom);

        this.hasMedia = intent.getBooleanExtra("PDF_HAS_MEDIA", this.hasMedia);
        this.sendPageByEmail = intent.getBooleanExtra("PDF_SEND_PAGE_BY_EMAIL", this.sendPageByEmail);

        this.serverTextSearchEnabled = intent.getBooleanExtra("SERVER_TEXT_SEARCH_ENABLED", this.serverTextSearchEnabled);
        this.localTextSearchEnabled = intent.getBooleanExtra("LOCAL_TEXT_SEARCH_ENABLED", this.localTextSearchEnabled);

        // An explicit extra wins, even when false. Without one, the boolean resource
        // TitleMessageIds.messageResId supplies the value.
        if ( intent.hasExtra("PORTRAIT_FIT_WIDTH_ONLY") )
        {
            this.portraitFitWidthOnly = intent.getBooleanExtra("PORTRAIT_FIT_WIDTH_ONLY", false);
        }
        else
        {
            this.portraitFitWidthOnly = this.getResources().getBoolean(
                    TitleMessageIds.messageResId);
        }

        this.groupId = intent.getIntExtra("PDF_GROUP_ID", this.groupId);
        this.issueId = intent.getIntExtra("PDF_ISSUE_ID", this.issueId);

        this.companyId = intent.getIntExtra("COMPANY_ID", this.companyId);

        // Long.MIN_VALUE marks an absent extra; any other value is turned back into the Date that
        // writeIntentExtras sent via getTime.
        long releaseDt = intent.getLongExtra("PDF_RELEASE_DATE", Long.MIN_VALUE);

        if ( releaseDt != Long.MIN_VALUE )
        {
            this.releaseDate = new Date(releaseDt);
        }

        this.customTemplatePath = intent.getStringExtra("pdfAVCustomTemplatePath");

        this.visiblePhysicalPageIndices = intent.getIntArrayExtra("PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX");
        this.visibleLogicalPageIndices = intent.getIntArrayExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX");
        this.visibleLogicalPageNumbers = intent.getIntArrayExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_NO");
    }

    //--------------------------------------------------------------------------
    public boolean getLocalTextSearchEnabled()
    {
        return localTextSearchEnabled;
    }

    //--------------------------------------------------------------------------
    public boolean isSecureDownload()
    {
        return secureDownload;
    }

    //--------------------------------------------------------------------------
    public boolean getServerTextSearchEnabled()
    {
        return serverTextSearchEnabled;
    }

    //--------------------------------------------------------------------------
    protected boolean shouldInitialize()
    {
        // Always true here; subclasses may override it.
        return true;
    }

    //--------------------------------------------------------------------------
    public File getCustomTemplateFile()
    {
        // Resolved once and cached. An existing file at customTemplatePath is used, otherwise
        // PdfReader.getTemplateDir(). A template file created after the first call is not picked
        // up, because the cached fallback stays.
        if (this.customTemplateFile == null)
        {
            this.customTemplateFile = null;

            if (this.customTemplatePath != null)
            {
                this.customTemplateFile = new File(this.customTemplatePath);

                if (!this.customTemplateFile.exists() )
                {
                    this.customTemplateFile = null;
                }
            }

            if ( this.customTemplateFile == null )
            {
                this.customTemplateFile = PdfReader.getTemplateDir();
            }
        }

        return this.customTemplateFile;
    }

    //--------------------------------------------------------------------------
    public int getCompanyId() {
        return companyId;
    }

    //--------------------------------------------------------------------------
    public void showKeyboard(View view)
    {
        // Flags 0 ask for the keyboard with no extra show options.
        this.inputMethodManager.showSoftInput(view, 0);
    }

    //--------------------------------------------------------------------------
    public void hideKeyboard(View view)
    {
        // Uses the view's application window token, so the view must be attached to a window.
        this.inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }
}
