/*
 * Reads and writes bookmark state in the key-value store and file list behind CloudManager,
 * turning them into sorted CloudBookmark lists through the shared factory. Page bookmarks live
 * under "bmp_<issue>_<page>" and the last read page under "lrp_<issue>", both stored 1-based while
 * callers pass 0-based indices. Article bookmarks live under "av_<issue>_<page>_<article>", with
 * the page taken as given. Most methods first check CloudManager.isReady and otherwise do nothing
 * or return a neutral value. getInstance stays null until initialize runs; the local manager turns
 * cloud events into evBookmarksUpdated for listeners.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.util.Log;

import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.GlobalAppMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CloudBookmarkManager implements EventReceiver {


    private static CloudBookmarkFactory factory;
    /**
     * Set only by initialize. It is null before that or when cloud bookmarks are disabled.
     */
    private static CloudBookmarkManager instance;

    static {
        factory = new CloudBookmarkFactory();
    }

    protected CloudBookmarkManager() {

    }


    public static CloudBookmarkManager getInstance() {
        return instance;
    }


    public static CloudBookmarkFactory getFactory() {
        return factory;
    }


    /**
     * Releases any earlier manager before replacing it, so calling this again re-creates the
     * instance. When bookmarks are on but the cloud is off, it throws IllegalStateException after
     * the old manager has been released and before instance is replaced.
     */
    public static void initialize(Context context) {
        if (!AppConfig.cloudBookmarksEnabled) {
            return;
        }

        final CloudBookmarkManager mgr = instance;
        if (mgr != null) {
            mgr.release();
        }

        if (!AppConfig.cloudEnabled) {
            throw new IllegalStateException("Cloud bookmark require C.USES_CLOUD = true");
        }

        // The main process gets a local manager; other processes get a client bound to
        // CloudBookmarksService.
        instance = GlobalAppMonitor.isMainProcess(context)? factory.createLocal(context) : factory.createRemote(context);
    }


    /**
     * Hands the bookmark's cloud file and key-value entry to CloudManager in their current state
     * and returns true if either exists. It does not change their deleted flags.
     */
    public boolean deleteBookmark(CloudBookmark bmp) {
        if (!CloudManager.isReady()) {
            return false;
        }
        boolean deleted = false;
        if (bmp.getCloudFile() != null) {
            CloudManager.getInstance().putFile(bmp.getCloudFile());
            deleted = true;
        }
        
        if (bmp.getCloudKv() != null) {
            CloudManager.getInstance().putKeyValue(bmp.getCloudKv());
            deleted = true;
        }
        
        return deleted;
    }


    /**
     * Sets the page bookmark's "bmp_" key (through the service in the reader's process) and
     * returns whether it is set.
     */
    public boolean addBookmark(CloudBookmark bmp) {
        if (bmp == null) {
            return false;
        }
        // The index is passed as both page and module. setBookmark builds the key from module + 1,
        // so index 4 sets "bmp_<issue>_5", and hasBookmark adds the same one.
        setBookmark(bmp.getIssueId(), bmp.getPageIndex(), bmp.getReleaseDate(), bmp.getPageIndex());
        // Listeners are notified before the check, whether or not the key was written.
        notifyUpdated();
        return hasBookmark(bmp.getIssueId(), bmp.getPageIndex());
    }


    protected void notifyUpdated() {
        EventPoster.post("evBookmarksUpdated", this);
    }


    /**
     * Collects key-value bookmarks first and file clippings second, keeping only those whose issue
     * is known and is a PDF. With filterItemsWithoutPdf set, the issue must also be downloaded.
     * The result is newest first; an exception partway through returns what was gathered so far,
     * unsorted if it came before the sort.
     */
    public List<CloudBookmark> getBookmarks(boolean filterItemsWithoutPdf) {
        List<CloudBookmark> bookmarks = new ArrayList<CloudBookmark>();
        if (!CloudManager.isReady()) {
            return bookmarks;
        }
        
        try {
            for (KeyValueEntry kv : CloudManager.getInstance().getKeyValueList()) {
                CloudBookmark e = getFactory().fromCloudKv(kv);
                if (e != null) {
                    if (e.getIssue() != null && e.getIssue().isPdf()) {
                        if (!filterItemsWithoutPdf || e.isIssueReady()) {
                            bookmarks.add(e);
                        }
                    }
                }
            }
            
            for (CloudFile f : CloudManager.getInstance().getFileList()) {
                CloudBookmark e = getFactory().fromCloudFile(f);
                if (e != null) {
                    if (e.getIssue() != null && e.getIssue().isPdf()) {
                        if (!filterItemsWithoutPdf || e.isIssueReady()) {
                            bookmarks.add(e);
                        }
                    }
                }
            }

            if (bookmarks.size() > 1) {
                Collections.sort(bookmarks, CloudBookmark.newestFirst());
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        return bookmarks;
    }
    
    
    /**
     * Matches keys by text before parsing. An "av_" key qualifies if it contains "_<issue>_"
     * anywhere, and each parsed bookmark is then kept only if its issue is a known PDF. Clippings
     * match on their Issueid metadata string, and download state is not checked.
     */
    public List<CloudBookmark> getIssueBookmarks(int issueId) {
        List<CloudBookmark> bookmarks = new ArrayList<CloudBookmark>();
        if (!CloudManager.isReady()) {
            return bookmarks;
        }
        
        try {
            final String issueStr = Integer.toString(issueId);
            // The trailing underscore stops issue 1 from matching "bmp_12_3".
            final String prefixPdf = "bmp_" + issueStr + "_";

            for (KeyValueEntry kv : CloudManager.getInstance().getKeyValueList()) {
                if (kv.getKey().startsWith(prefixPdf)) {
                    CloudBookmark e = getFactory().fromCloudKv(kv);
                    if (e != null) {
                        if (e.getIssue() != null && e.getIssue().isPdf()) {
                            bookmarks.add(e);
                        }
                    }
                } else if (kv.getKey().startsWith("av_") &&
                        kv.getKey().contains("_" + issueStr + "_")) {
                    CloudBookmark e = getFactory().fromCloudKv(kv);
                    if (e != null) {
                        if (e.getIssue() != null && e.getIssue().isPdf()) {
                            bookmarks.add(e);
                        }
                    }
                }
            }

            for (CloudFile f : CloudManager.getInstance().getFileList()) {
                final String fileIssueId = f.getMetadataValue("Issueid", "-1");
                if (issueStr.equals(fileIssueId)) {

                    CloudBookmark e = getFactory().fromCloudFile(f);
                    if (e != null) {
                        if (e.getIssue() != null && e.getIssue().isPdf()) {
                            bookmarks.add(e);
                        }
                    }
                }
            }

            if (bookmarks.size() > 1) {
                Collections.sort(bookmarks, CloudBookmark.newestFirst());
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        return bookmarks;
    }


    /**
     * Returns the stored 1-based page minus one, so a stored "3" gives 2. It returns -1 when no
     * entry exists, and 0 when the store is not ready or the value fails to parse.
     */
    public int getLastReadPage(int iid) {
        if (!CloudManager.isReady()) {
            return 0;
        }
        
        try {
            final String key = String.format("lrp_%1$s", iid);
            final KeyValueEntry bmp = CloudManager.getInstance().getKeyValue(key);
            if (bmp == null) {
                return -1;
            } else {
                return Integer.parseInt(bmp.getValue()) - 1;
            }
        } catch (Throwable t) {
            Log.e("CBM", "getLastReadPage", t);
        }
        return 0;
    }


    /**
     * The page is used as given, without the +1 that hasBookmark adds, which matches
     * setAvBookmark.
     */
    public boolean hasAvBookmark(int issue, int page, String articleId) {
        if (!CloudManager.isReady()) {
            return false;
        }
        
        try {
            final String key = String.format("av_%1$s_%2$s_%3$s", issue, page, articleId);
            final KeyValueEntry old = CloudManager.getInstance().getKeyValue(key);
            // The unset methods only mark entries deleted, so getKeyValue can still return them;
            // such entries count as absent.
            if (old != null && !old.isDeleted()) {
                return true;
            } else {
                return false;
            }

        } catch (Throwable t) {
            Log.e("CBM", "hasAvBookmark", t);
        }
        
        return false;
    }


    /**
     * Takes a 0-based index, so index 4 checks "bmp_<issue>_5".
     */
    public boolean hasBookmark(int issue, int page) {
        if (!CloudManager.isReady()) {
            return false;
        }

        page = page + 1;

        try {
            final String key = String.format("bmp_%1$s_%2$s", issue, page);
            final KeyValueEntry old = CloudManager.getInstance().getKeyValue(key);
            if (old != null && !old.isDeleted()) {
                return true;
            } else {
                return false;
            }

        } catch (Throwable t) {
            Log.e("CBM", "hasBookmark", t);
        }

        return false;
    }


    /**
     * Works through getBookmarks(false), so only bookmarks on known PDF issues are removed.
     * Failures are ignored.
     */
    public void removeIssueBookmarks(int issueId) {
        if (!CloudManager.isReady()) {
            return;
        }
        try {
            for (CloudBookmark b : this.getBookmarks(false)) {
                if (b.getIssueId() == issueId) {
                    this.removeEntry(b);
                }
            }
        } catch (Throwable t) {

        }
    }


    /**
     * Marks the entry deleted and deletes the cloud file. Unlike deleteBookmark, it hands nothing
     * to CloudManager and posts no update.
     */
    public void removeEntry(CloudBookmark e) {
        if (!CloudManager.isReady()) {
            return;
        }
        
        if (e.cloudKv != null) {
            e.cloudKv.markDeleted();
        }
        if (e.cloudFile != null) {
            e.cloudFile.delete();
        }
    }


    /**
     * The value is the current app time, which parseAvBookmark later reads as the timestamp.
     */
    public void setAvBookmark(int issue, int page, String articleId) {
        if (!CloudManager.isReady()) {
            return;
        }
        
        try {
            final String key = String.format("av_%1$s_%2$s_%3$s", issue, page, articleId);
            CloudManager.getInstance().createKeyValue(key, Long.toString(getFactory().currentTimestampMillis()));
            
        } catch (Throwable t) {
            Log.e("CBM", "setAvBookmark", t);
        }
    }


    /**
     * The key is built from issue and module + 1, so module 0 gives "bmp_<issue>_1"; the value is
     * the creation time.
     */
    public void setBookmark(int issue, int page, Date date, int module) {
        if (!CloudManager.isReady()) {
            return;
        }

        module = module + 1;
        
        try {
            final String key = String.format("bmp_%1$s_%2$s", issue, module);
            CloudManager.getInstance().createKeyValue(key, Long.toString(getFactory().currentTimestampMillis()));
            
        } catch (Throwable t) {
            Log.e("CBM", "setBookmark", t);
        }
    }


    /**
     * Stores the 1-based page, so getLastReadPage's -1 gives back the same index.
     */
    public void setLastReadPage(int iid, int pageIndex) {
        if (!CloudManager.isReady()) {
            return;
        }

        pageIndex = pageIndex + 1;
        
        try {
            final String key = String.format("lrp_%1$s", iid);
            CloudManager.getInstance().createKeyValue(key, Integer.toString(pageIndex));
        } catch (Throwable t) {
            Log.e("CBM", "setLastReadPage", t);
        }
    }


    public void release() {
        //NOP
    }

    /**
     * Checks only that CloudManager exists, not that it is ready.
     */
    public void sync() {
        if (CloudManager.getInstance() != null) CloudManager.getInstance().syncNow();
    }


    public void unsetAvBookmark(int issue, int page, String articleId) {
        if (!CloudManager.isReady()) {
            return;
        }
        
        try {
            final String key = String.format("av_%1$s_%2$s_%3$s", issue, page, articleId);
            final KeyValueEntry old = CloudManager.getInstance().getKeyValue(key);
            if (old != null) {
                old.markDeleted();
            }
            
        } catch (Throwable t) {
            Log.e("CBM", "unsetAvBookmark", t);
        }
    }


    /**
     * Marks the entry deleted instead of removing it; hasBookmark and the parsers treat it as
     * absent.
     */
    public void unsetBookmark(int issue, int page) {
        if (!CloudManager.isReady()) {
            return;
        }

        page = page + 1;

        try {
            final String key = String.format("bmp_%1$s_%2$s", issue, page);
            final KeyValueEntry old = CloudManager.getInstance().getKeyValue(key);
            if (old != null) {
                old.markDeleted();
            }

        } catch (Throwable t) {
            Log.e("CBM", "unsetBookmark", t);
        }
    }

    /**
     * Posts evBookmarksUpdated after initialization, after a sync that loaded values or files, and
     * when a "cut_out" or "text_cut" file becomes ready. Other events are consumed without
     * notifying, and every branch returns true.
     */
    @Override
    public boolean uiEvent(String event, Object payload) {
        if (event.equals("evCloudManagerInitialized")) {

        } else if (event.equals("evCloudManagerSync")) {
            final CloudSyncTask sync = (CloudSyncTask) payload;
            if (!sync.isValuesLoaded() && !sync.isFilesLoaded()) {
                return true;
            }

        } else if (event.equals("evCloudManagerFileReady")) {
            final CloudFile f = (CloudFile) payload;
            final String type = f.getMetadataValue("Type", "bookmark");
            if (type.equals("cut_out") || type.equals("text_cut")) {

            } else {
                return true;
            }
        } else {
            return true;
        }
        this.notifyUpdated();
        return true;
    }

}
