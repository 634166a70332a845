package com.obnomex.p4p;

import android.os.Looper;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.BookmarkSyncManager;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.IssueCatalog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news app's stores load after its state; loading them starts the auto-delete of old issues, which runs only while the setting is on. */
@RunWith(RobolectricTestRunner.class)
public class OldIssueAutoDeleteTest {

    private void loadStores(BaseApp app) throws Exception {
        app.initUserStores("user-1");
        App.getPrimaryExecutor().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oldIssuesAreDeletedWhenTheStoresLoad() throws Exception {
        BaseApp app = BaseApp.getInstance();
        app.initializeServices(null);
        ClientSettings.switchAccount(app, "account-1");
        AppConfig.instance.setCompanyId(7);
        JSONObject issue = new JSONObject().put("id", 501).put("groupId", 50).put("filetype", "pdf").put("media_size", 0)
                .put("compression", "zip").put("hasMedia", false).put("pdf_size", 1000)
                .put("release_date_full", "15/01/24").put("name", "Old issue").put("issue_zip", "501.zip");
        JSONObject group = new JSONObject().put("groupName", "Daily").put("groupId", 50)
                .put("groupProperties", new JSONObject()).put("products", new JSONArray())
                .put("documents", new JSONArray().put(issue));
        AppState state = new AppState(1);
        state.setPrefs(IssueCatalog.parse(new JSONArray().put(group).toString(), "de"));
        ((App) app).setAppState(state);
        loadStores(app);
        Issue old = state.getPrefs().findIssue(501);
        app.getFileStore().addIssue(old, true);
        app.getFileStore().save();

        loadStores(app);
        assertTrue("kept while auto-delete is off", app.getFileStore().containsIssue(old));

        // an article bookmark of the issue, kept by the app's bookmark store under the issue's id
        File bookmark = BookmarkSyncManager.getInstance().addArticle(new Article("a1", old.getId(), 1), old.getGroupId(),
                old.getReleaseDateFull()).getFile();

        app.setAutoDeleteOldIssuesEnabled(true);
        loadStores(app);
        assertFalse(app.getFileStore().containsIssue(old));
        assertFalse("bookmark deleted", bookmark.exists());
    }
}
