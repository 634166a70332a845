package com.obnomex.html;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.uilib.ActivityLifecycleHook;

import reader.app.res.Layouts;
import pay.res.ViewIds;

import java.io.File;
import java.util.Date;
import java.util.Stack;

public abstract class HtmlReaderActivity extends P4PPdfReaderBaseActivityBase implements ViewPager.OnPageChangeListener, PdfPPDService.PageListener {
    private InputMethodManager inputMethodManager;

    protected String title;
    protected int groupId;
    protected long releaseDateMillis;
    protected Date releaseDate;
    protected int issueId;
    protected String indexFilePath;
    protected File indexFile;

    protected ProductGroup group;
    protected HtmlReaderController controller;

    protected String ppdUrlTemplate = null;
    protected String ppdAkamaiUrlTemplate = null;
    protected boolean ppdSecureDownload = false;
    public boolean hasPpdTemplate(){
        return ppdUrlTemplate != null || ppdAkamaiUrlTemplate != null;
    }
    protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;
    protected CloudBookmark cloudBookmark;


    private int previewMaxPages = -1;

    protected Issue issue;
    protected ViewPager pager;

    public int getIssueId() {
        return issueId;
    }

    private AlertDialog dialog = null;

    protected Stack<HistoryEntry> history = new Stack<>();

    protected boolean analyticsSent = false;

    public Date getReleaseDate() {
        return releaseDate;
    }

    public boolean consumeBack() {
        return false;
    }

    public boolean goBack(){
        return popHistory(-1);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    public boolean popHistory(int page){
        if(history != null && !history.isEmpty()){
            HtmlPageAdapter old = null;
            if(pager.getAdapter() instanceof HtmlPageAdapter)
                old = (HtmlPageAdapter)pager.getAdapter();
            old.detachPager(pager);
            HistoryEntry e = history.pop();
            e.page.showPageIn(pager, (page < 0 || page >= e.page.getPageCount()) ? e.pageIndex : page);
            old.release();
            return true;
        }
        return false;
    }
    public void pushPage(HtmlPageAdapter page, int pageIndex){
        HistoryEntry e = new HistoryEntry(pager);
        if(pager != null && pager.getAdapter() != null) {
            if(pager.getAdapter() instanceof HtmlPageAdapter)
                ((HtmlPageAdapter)pager.getAdapter()).detachPager(pager);
            history.push(e);
        }
        page.showPageIn(pager, pageIndex);
    }

    @Override
    public void onPageScrollStateChanged(int scrollState) {
        HtmlPageAdapter pageAdapter = getCurrentPage();
        if (pageAdapter != null) {
            int page = pageAdapter.getCurrentPage();

            PdfPPDService.requestPages(this, indexFile, ppdAkamaiUrlTemplate, ppdUrlTemplate, ppdSecureDownload, new int[]{page, page+1});
        }
    }

    public void showPage(HtmlPageAdapter page, int pageIndex){
        if(pager.getAdapter() != null && pager.getAdapter() instanceof HtmlPageAdapter)
            ((HtmlPageAdapter)pager.getAdapter()).detachPager(pager);

        page.showPageIn(pager, pageIndex);
    }

    public HtmlPageAdapter getCurrentPage() {
        return (HtmlPageAdapter)pager.getAdapter();
    }

    protected ViewPager createPager(){
        setContentView(Layouts.htmlReader);
        return (ViewPager)findViewById(ViewIds.htmlPager);
    }

    protected abstract HtmlReaderController createController(ProductGroup group, Issue issue, String issueFolder);

    protected void onContentReady(boolean complete){

    }

    @Override
    public void onBackPressed() {
        if (!consumeBack() && !goBack()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        title = getIntent().getStringExtra("HTML_TITLE");
        if (title == null) {
            title = "";
        }

        groupId = getIntent().getIntExtra("HTML_GROUP_ID", -1);
        releaseDateMillis = getIntent().getLongExtra("HTML_RELEASE_DATE", -1);
        issueId = getIntent().getIntExtra("HTML_ISSUE_ID", -1);
        indexFilePath = getIntent().getStringExtra("HTML_INDEX_FILE_PATH");
        indexFile = new File(indexFilePath);
        ppdUrlTemplate = getIntent().getStringExtra("ppdUrlTemplate");
        ppdAkamaiUrlTemplate = getIntent().getStringExtra("ppdAkamaiUrlTemplate");
        ppdSecureDownload = getIntent().getBooleanExtra("ppdSecureDownload", false);
        releaseDate = new Date(releaseDateMillis);

        previewMaxPages = getIntent().getIntExtra("HTML_PREVIEW_MAX_PAGES", previewMaxPages);
        if (AppConfig.cloudBookmarksEnabled) {
            final String cloudBookMarkJson = getIntent().getStringExtra("HTML_CLOUD_BOOKMARK_JSON");
            cloudBookmark = CloudBookmarkManager.getFactory().fromJsonString(cloudBookMarkJson);
        }

        // initialize publication
        if (App.getInstance() != null && App.getInstance().getAppState() != null && App.getInstance().getAppState().getPrefs() != null) {
            group = App.getInstance().getAppState().getPrefs().findIssueById(groupId);
            if (group != null) {
                issue = group.getDocumentById(issueId);
                if (issue == null)
                    issue = group.documentOn(releaseDate);
            }
            if (issue == null && App.getInstance().getFileStore() != null) {
                issue = App.getInstance().getFileStore().findById(issueId);
            }
        }
        if (issue == null) {
            finish();
            return;
        }

        pager = createPager();
        if(pager == null) {
            finish();
            return;
        }
        pager.setSaveEnabled(false);
        pager.addOnPageChangeListener(this);

        if (controller == null) {
            controller = createController(group, issue, indexFilePath);
            new ContentLoader().execute((Void)null);
        }
    }

    public void hideKeyboard(View view) {
        inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    public void showKeyboard(View view) {
        inputMethodManager.showSoftInput(view, 0);

    }

    class ContentLoader extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return controller.load();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLoadFinished(result);
        }
    }

    protected void onLoadFinished(boolean success) {
        if(success) {
            try{
                showPage(controller.createPage(), 0);
                onPageScrollStateChanged(0);
            }catch(Throwable ex){

            }
        }
        try {
            onContentReady(success);
            sendOpenAnalytics();
        } catch(Throwable ex){

        }
    }

    public AlertDialog showDialog(int title, int message, int positiveButton, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if(title != 0) {
            builder.setTitle(title);
        }
        if(message != 0) {
            builder.setMessage(message);
        }

        if(positiveButton == 0) {
            builder.setPositiveButton(android.R.string.ok, onClickListener);
        } else {
            builder.setPositiveButton(positiveButton, onClickListener);
        }

        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    protected void sendOpenAnalytics() {
        if(analyticsSent)
            return;
        try {
            App.getInstance().getStatisticsManager().trackOpenIssue(getIssueId(), getGroupId(), 0, "html");
            analyticsSent = true;
        }
        catch(Throwable t) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(history != null) {
            for(int i=0; i < history.size(); i++) {
                try { history.get(i).page.release(); }
                catch(Throwable t) { }
            }
        }
    }

    public void layoutCloseReader(View sender) {
        this.finish();
    }

    public void layoutOverlayBack(View sender) {
        onBackPressed();
    }

    @Override
    public void finish() {
        if (controller != null) {
            controller.release();
            controller = null;
        }

        super.finish();
    }

    public int getGroupId() {
        return groupId;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(ActivityLifecycleHook.getInstance() != null)
            ActivityLifecycleHook.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(ActivityLifecycleHook.getInstance() != null)
            ActivityLifecycleHook.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlobalAppMonitor.notifyComponentStart(this);
        if (hasPpdTemplate()) {
            ppdReceiver = PdfPPDService.registerPageListener(this, indexFile, this);
            PdfPPDService.openDocument(this, indexFile, ppdAkamaiUrlTemplate, ppdUrlTemplate, ppdSecureDownload, true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.notifyComponentStop(this);
        if (ppdReceiver != null) {
            unregisterReceiver(ppdReceiver);
            ppdReceiver = null;
        }
    }

    @Override
    public void onPageAvailable(int start, int last, boolean[] available) {
        try {
            PdfPPDService.PageListener page = getCurrentPage();
            if(page != null)
                page.onPageAvailable(start, last, available);
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
    }
    protected class HistoryEntry {
        HtmlPageAdapter page;
        int pageIndex;
        public HistoryEntry(ViewPager pager) {
            page = (HtmlPageAdapter)pager.getAdapter();
            pageIndex = pager.getCurrentItem();
        }
    }
}
