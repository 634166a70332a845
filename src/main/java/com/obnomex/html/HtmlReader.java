package com.obnomex.html;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.Issue;

import java.io.File;

public class HtmlReader {
    protected static HtmlReader instance;
    public static HtmlReader getInstance() {
        return instance;
    }

    public static HtmlReader.Launcher newLauncher(Context ctx, File indexFile) {
        if(instance == null)
            throw new IllegalStateException("HtmlReader not initialized!");

        return new HtmlReader.Launcher(instance, ctx, indexFile);
    }

    protected Class<? extends HtmlReaderActivity> activityClass;
    protected Class<?> helperClass;

    public int getLastReadPage(int issueId, int defPage) {
        SharedPreferences prefs = App.getInstance().getSharedPreferences("htmlReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("" + issueId, defPage);
    }

    public static class Config {
        protected Context context;
        protected String packageName;

        protected Class<? extends HtmlReaderActivity> activityClass = null;
        protected Class<?> helperClass = null;

        public Config(Context ctx, Class<? extends HtmlReaderActivity> activityClass) {
            context = ctx.getApplicationContext();

            if(activityClass == null) {
                throw new IllegalArgumentException("NULL HtmlReaderActivity");
            }

            packageName = context.getPackageName();
            this.activityClass = activityClass;
        }

        public void apply() {
            instance = new HtmlReader();
            instance.activityClass = activityClass;
            instance.helperClass = helperClass;
        }
    }

    public static class Launcher {
        Intent intent;
        Context context;
        Issue issue;

        protected Launcher(HtmlReader reader, Context context, File indexFile) {
            this.context = context;
            intent = new Intent(context, reader.activityClass);
            intent.putExtra("HTML_INDEX_FILE_PATH", indexFile.getAbsolutePath());
        }

        public Intent getIntent() {
            return intent;
        }

        public boolean start() {
            try {
                context.startActivity(intent);

                return true;
            }
            catch (Throwable t) {
                return false;
            }
        }

        public Launcher setBookmarksPrefix(final String prefix) {
            if (prefix == null) {
                intent.removeExtra("HTML_BOOKMARKS_PREFFIX");
            }
            intent.putExtra("HTML_BOOKMARKS_PREFFIX", prefix);
            return this;
        }

        public Launcher disablePreview() {
            intent.putExtra("HTML_PREVIEW_MAX_PAGES", 0);
            return this;
        }

        public Launcher setPreviewMaxPages(int maxPages) {
            intent.putExtra("HTML_PREVIEW_MAX_PAGES", maxPages);
            return this;
        }

        public Launcher setStartPage(int pageIdx){
            intent.putExtra("HTML_START_PAGE_IDX", pageIdx);
            return this;
        }

        public Launcher setIssue(Issue issue) {
            this.issue = issue;
            return this;
        }
    }
}
