package com.obnomex.baseapp.xmlfeatures;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Article bookmarks are kept in files whose names carry issue, page and the encoded article id. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BookmarkSyncManager openBookmarks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BookmarkSyncManager.initBookmarkCache(context);
        ArticleCache.initialize(tmp.newFolder("articles").getAbsolutePath());
        BookmarkSyncManager bookmarks = BookmarkSyncManager.getInstance();
        bookmarks.reload();
        return bookmarks;
    }

    @Test
    public void articleBookmarkSurvivesReloadOfTheCache() throws Exception {
        BookmarkSyncManager bookmarks = openBookmarks();

        // The slash in the id must not split the file name into more than five fields.
        bookmarks.addArticle(new Article("sport/4711", 1234, 3), 56, new Date());
        assertTrue(bookmarks.containsArticle(1234, 3, "sport/4711"));

        bookmarks.reload();
        assertTrue(bookmarks.containsArticle(1234, 3, "sport/4711"));
        assertFalse(bookmarks.containsArticle(1234, 4, "sport/4711"));
    }

    @Test
    public void clearForgetsTheBookmarksOfThePreviousAppId() throws Exception {
        BookmarkSyncManager bookmarks = openBookmarks();
        bookmarks.addArticle(new Article("sport/4711", 1234, 3), 56, new Date());

        bookmarks.clear();
        bookmarks.reload();
        assertFalse(bookmarks.containsArticle(1234, 3, "sport/4711"));
    }
}
