/*
 * Holds one bookmark or clipping that comes from cloud storage, either a key-value entry or a
 * cloud file, along with the issue it points to. CloudBookmarkFactory fills the protected fields
 * directly; this class only reads them, except for content and payload. getContent returns text
 * cached behind a weak reference. When that reference is empty, it starts a background read of
 * getFile, returns null, and posts an event once the text arrives. writeContent saves the pending
 * payload to a path, and toJson writes the fields under the keys that the factory's fromJson reads
 * back.
 */
package com.obnomex.p4p.cloud;

import android.graphics.Bitmap;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.util.TextUtil;
import com.obnomex.util.cache.ImageCacheManager;
import com.obnomex.util.download.CacheEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class CloudBookmark {

    /**
     * Set by the factory to values such as "bookmark", "av_bookmark", "cut_out", "text_cut" or
     * "text_article"; getFile branches on it.
     */
    protected String type;
    protected String platform;
    /**
     * A 1-based page number, which getPageIndex turns back into an index. Article bookmarks carry
     * -1, and toJson writes the value unchanged as cbRawPageNo.
     */
    protected int pageNo;
    protected int groupId;
    protected int issueId;
    /**
     * The parsers fill year through dayOfMonth from releaseDate, or from the epoch when no release
     * date is known; fromJson leaves them at 0.
     */
    protected int year;
    protected int month;
    protected int dayOfWeek;
    protected int dayOfMonth;
    protected Date releaseDate;
    /**
     * The sort key used by newestFirst.
     */
    protected long timestamp;
    protected String articleId;
    protected CloudFile cloudFile;
    protected KeyValueEntry cloudKv;
    /**
     * Data waiting for writeContent. A Bitmap is saved as PNG and then dropped; anything else is
     * written as UTF-8 text and kept.
     */
    protected Object payload;
    protected boolean requireIssue;
    protected Issue issue;
    /**
     * The reference is weak so the loaded text can be reclaimed; getContent starts a new read when
     * that happens.
     */
    protected WeakReference<String> content;


    protected CloudBookmark() {

    }


    /**
     * Compares by the sign of the difference rather than casting it to int, so large gaps between
     * longs cannot flip the order. For example, compare(a with 200, b with 100) gives diff -100,
     * returns -1, and puts the newer a first.
     */
    public static Comparator<CloudBookmark> newestFirst() {
        return new Comparator<CloudBookmark>() {
            @Override
            public int compare(CloudBookmark cloudBookmark, CloudBookmark cloudBookmark1) {
                long diff = cloudBookmark1.timestamp - cloudBookmark.timestamp;
                if (diff > 0) {
                    return 1;
                } else if (diff < 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        };
    }


    /**
     * Reads the file on the image cache's callback executor, so the caller never waits on disk.
     * Failures are swallowed and leave content unchanged. A null read stores a reference to null
     * and posts no event, so the next getContent starts another read.
     */
    private void loadContent() {
        // The file is resolved on the calling thread, before the task runs.
        final File file = this.getFile();
        ImageCacheManager.getInstance().getCallbackExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String content = TextUtil.readString(file);
                    CloudBookmark.this.content = new WeakReference<String>(content);

                    if (content != null) {
                        EventPoster.post("cloudBookmarkContentUpdated", CloudBookmark.this);
                    }

                } catch (Throwable t) {

                }

            }
        });

    }


    public void delete() {
        CloudBookmarkManager.getInstance().removeEntry(this);
    }


    public String getArticleId() {
        return articleId;
    }


    public CloudFile getCloudFile() {
        return cloudFile;
    }


    public KeyValueEntry getCloudKv() {
        return cloudKv;
    }


    /**
     * Clippings resolve to their cloud file's local file. Page bookmarks resolve to
     * "<pageNo-1>.thumb" in the issue download's cache directory, so page 5 gives "4.thumb". Other
     * types, a missing issue or cloud file, and any exception, including a null type, all give
     * null.
     */
    public File getFile() {
        try {
            if (this.type.equals("cut_out") || this.type.equals("text_cut") || this.type.equals("text_article")) {
                if (this.cloudFile != null) {
                    return this.cloudFile.getFile();
                }
            } else if (this.type.equals("bookmark")) {
                if (this.issue == null) {
                    return null;
                }
                final CacheEntry dt = App.getInstance().getIssueDownloadTask(issue);
                final File fileName = new File(dt.getCacheDir(), Integer.toString(this.pageNo - 1) + ".thumb");
                return fileName;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }


    public Issue getIssue() {
        return issue;
    }


    public int getIssueId() {
        return issueId;
    }


    public int getGroupId() {
        return groupId;
    }


    public Date getReleaseDate() {
        return releaseDate;
    }


    /**
     * Converts to a 0-based index. Article bookmarks, whose pageNo is -1, give -2.
     */
    public int getPageIndex() {
        return pageNo - 1;
    }


    public int getPageNo() {
        return pageNo;
    }


    /**
     * Never blocks. It returns the cached text, or null while it starts a background load; a call
     * made after the cloudBookmarkContentUpdated event finds the text.
     */
    public String getContent() {
        // Read into a local because the loader thread replaces the field.
        final WeakReference<String> ref = this.content;
        if (ref == null || ref.get() == null) {
            loadContent();
            return null;
        } else {
            return ref.get();
        }
    }


    public long getTimestamp() {
        return timestamp;
    }


    public String getType() {
        return type;
    }


    /**
     * True only when the issue's download task reports state 3, and false when there is no issue.
     */
    public boolean isIssueReady() {
        if (this.issue == null) {
            return false;
        }
        final CacheEntry dt = App.getInstance().getIssueDownloadTask(issue);
        final boolean ready = (dt.getState() == 3);
        return ready;
    }


    /**
     * Returns false when there is no payload or when writing throws. A Bitmap is written as PNG,
     * where the quality argument has no effect, and is then released; other payloads stay set, so
     * a second call writes them again.
     */
    public boolean writeContent(String fileName) {
        if (this.payload == null) {
            return false;
        }

        FileOutputStream output = null;
        try {
            final File file = new File(fileName);
            output = new FileOutputStream(file);
            if (this.payload instanceof Bitmap) {
                final Bitmap bmp = (Bitmap) this.payload;
                bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
                // Dropping the bitmap lets it be collected once it is saved.
                this.payload = null;
            } else {
                final OutputStreamWriter w = new OutputStreamWriter(output, "utf-8");
                w.write(this.payload.toString());
                w.flush();
            }
            return true;
        } catch (Throwable t) {

            t.printStackTrace();
        } finally {
            try {
                output.close();
            } catch (Throwable t) {

            }
        }
        return false;
    }


    public void setPayload(Object payload) {
        this.payload = payload;
    }


    /**
     * On any JSON error this returns an empty object, which fromJson turns into null because
     * cbType is required.
     */
    public JSONObject toJson() {
        try {
            final JSONObject obj = new JSONObject();
            obj.put("cbType", this.type);
            obj.put("cbPdfId", this.issueId);
            obj.put("cbArticleId", this.articleId);
            obj.put("cbPdfGroupId", this.groupId);
            obj.put("cbRawPageNo", this.pageNo);
            obj.put("cbRequirePdf", this.requireIssue);
            obj.put("cbTimestamp", this.timestamp);
            // releaseDate is written only when it is set.
            if (this.releaseDate != null) {
                obj.put("cbReleaseDate", this.releaseDate.getTime());
            }
            obj.put("cbPlatform", this.platform);
            if (this.cloudKv != null) {
                obj.put("cbCloudKV", this.cloudKv.toJson());
            }
            if (this.cloudFile != null) {
                obj.put("cbCloudFile", this.cloudFile.toJson());
            }
            return obj;
        } catch (Throwable t) {
            t.printStackTrace();
            return new JSONObject();
        }
    }

}
