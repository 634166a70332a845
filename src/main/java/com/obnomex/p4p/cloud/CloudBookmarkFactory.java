/*
 * Builds CloudBookmark instances from key-value entries, cloud files and serialized JSON, and
 * creates new page bookmarks and clippings locally. Key-value entries are sent on by key prefix:
 * "bmp_" to parseBookmark, "av_" to parseAvBookmark, and anything else to the overridable
 * parseKvEntry. Cloud files are sent on by their Type metadata, with non-clipping types going to
 * parseFileEntry. The key-value and file parsers look the issue up in the preferences first and
 * the file store second, then take the release date from it, and for key-value entries the group
 * id too. The bookmark builders catch every error and return null, and the class also creates a
 * local manager or a service client.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.util.ParseUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class CloudBookmarkFactory {


    /**
     * Splits the key into at most four parts, so the article id may itself contain underscores:
     * "av_3_12_a_b" gives group 3, issue 12 and article "a_b". A key with fewer parts is marked
     * deleted so it is not parsed again, while non-numeric parts throw and return null without
     * marking.
     */
    public CloudBookmark parseAvBookmark(KeyValueEntry e) {
        try {

            if (e.isDeleted()) {
                return null;
            }
            if (!e.getKey().startsWith("av_")) {
                return null;
            }
            CloudBookmark bm = new CloudBookmark();
            bm.platform = "";
            bm.cloudKv = e;
            // The entry's value becomes the timestamp, with 0 passed as the fallback.
            bm.timestamp = e.getLongValue(0);

            String[] parts = e.getKey().split("_", 4);

            if (parts.length != 4) {
                e.markDeleted();
                return null;
            }

            // parts[1] is the group id and parts[2] the issue id, as the article view's
            // setAvBookmark(groupId, docId, artId) calls write them.
            int pdfGroupId = Integer.parseInt(parts[1]);
            int pdfId = Integer.parseInt(parts[2]);
            String articleId = parts[3];

            bm.groupId = pdfGroupId;
            bm.issueId = pdfId;
            bm.articleId = articleId;
            // Article bookmarks carry no page, and -1 stands for that.
            bm.pageNo = -1;
            bm.type = "av_bookmark";
            bm.requireIssue = true;


            // Preferences are searched first and the file store second. When the issue is found,
            // the group id from the key is replaced by the issue's own.
            Issue issue = App.getInstance().getAppState().getPrefs().findIssue(pdfId);
            if (issue == null) {
                issue = App.getInstance().getFileStore().findById(pdfId);
            }

            if (issue != null) {
                bm.issue = issue;
                bm.groupId = issue.getGroupId();
                bm.releaseDate = issue.getReleaseDateFull();
            }

            final Calendar cal = Calendar.getInstance();
            // Without a release date the calendar fields come from the epoch in the device time
            // zone, so a zone west of UTC yields year 1969 and month 11.
            cal.setTime(bm.releaseDate != null ? bm.releaseDate : new Date(0));

            bm.year = cal.get(Calendar.YEAR);
            bm.month = cal.get(Calendar.MONTH);
            bm.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            bm.dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

            return bm;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }


    /**
     * Files without Type metadata count as "bookmark", which is not a clipping type and so goes to
     * parseFileEntry. Clipping metadata is all strings, parsed with fallbacks: a missing Timestamp
     * gives 0, Issueid -1, Pageid 1, Groupid -1, Requireissue true, and Platform the label from
     * getPlatform.
     */
    public CloudBookmark fromCloudFile(CloudFile e) {
        try {
            if (e.wasDeleted()) {
                return null;
            }
            CloudBookmark bm = null;
            final String type = e.getMetadataValue("Type", "bookmark");

            if (type.equals("cut_out") || type.equals("text_cut") || type.equals("text_article")) {
                //Ausschnitt
                bm = new CloudBookmark();
                bm.type = type;
                bm.cloudFile = e;

                bm.timestamp = ParseUtils.parseLong(e.getMetadataValue("Timestamp", null), 0);
                bm.issueId = ParseUtils.parseInt(e.getMetadataValue("Issueid", null), -1);
                bm.articleId = e.getMetadataValue("Articleid", null);

                // Unlike the key-value parsers, this one never takes the group id from the issue;
                // it comes from metadata below.
                Issue issue = App.getInstance().getAppState().getPrefs().findIssue(bm.issueId);
                if (issue == null) {
                    issue = App.getInstance().getFileStore().findById(bm.issueId);
                }

                if (issue != null) {
                    bm.issue = issue;
                    bm.releaseDate = issue.getReleaseDateFull();
                }

                final Calendar cal = Calendar.getInstance();
                cal.setTime(bm.releaseDate != null ? bm.releaseDate : new Date(0));

                bm.year = cal.get(Calendar.YEAR);
                bm.month = cal.get(Calendar.MONTH);
                bm.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                bm.dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

                bm.pageNo = ParseUtils.parseInt(e.getMetadataValue("Pageid", null), 1);
                bm.groupId = ParseUtils.parseInt(e.getMetadataValue("Groupid", "-1"), -1);

                bm.requireIssue = ParseUtils.parseBoolean(e.getMetadataValue("Requireissue", "1"), true);

                bm.platform = e.getMetadataValue("Platform", this.getPlatform());
            } else {
                bm = this.parseFileEntry(e);
            }

            return bm;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }


    /**
     * Deleted entries are dropped here, before any parser sees them.
     */
    public CloudBookmark fromCloudKv(KeyValueEntry e) {
        try {
            if (e.isDeleted()) {
                return null;
            }
            CloudBookmark bm = null;
            if (e.getKey().startsWith("bmp_")) {
                //Standard Seitenmerkzeichen
                bm = this.parseBookmark(e);
            } else if (e.getKey().startsWith("av_")) {
                //Artikel Merkzeichen
                bm = this.parseAvBookmark(e);
            } else {
                bm = this.parseKvEntry(e);
            }
            return bm;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }


    /**
     * Builds a new clipping with a 1-based page, so pageIndex 0 gives Pageid "1", and a fresh
     * cloud file whose metadata repeats the fields as strings in the form fromCloudFile reads. The
     * metadata has no Requireissue, so fromCloudFile later reads it as true. The bitmap stays as
     * payload until writeContent saves it.
     */
    public CloudBookmark createCutOut(Bitmap bmp, int pdfId, int pdfGroupId, Date releaseDate, int pageIndex) {
        try {
            final CloudBookmark bm = new CloudBookmark();
            bm.type = "cut_out";
            bm.groupId = pdfGroupId;
            bm.issueId = pdfId;
            bm.releaseDate = releaseDate;
            bm.pageNo = pageIndex + 1;
            bm.platform = this.getPlatform();
            bm.timestamp = this.currentTimestampMillis();

            JSONObject metaData = new JSONObject();
            metaData.put("Type", bm.type);
            metaData.put("Groupid", Integer.toString(bm.groupId));
            metaData.put("Issueid", Integer.toString(bm.issueId));
            metaData.put("Pageid", Integer.toString(bm.pageNo));
            metaData.put("Platform", bm.platform);
            metaData.put("Timestamp", Long.toString(bm.timestamp));

            // currentTimestamp reads the system clock, while the metadata Timestamp comes from the
            // app clock through currentTimestampMillis, so the two values can differ.
            bm.cloudFile = new CloudFile(null, this.currentTimestamp(), new Date(), metaData, false);

            // The issue is looked up only in the preferences, and only when app state exists;
            // otherwise it stays null.
            if (App.getInstance().getAppState() != null) {
                bm.issue = App.getInstance().getAppState().getPrefs().findIssue(bm.issueId);
            }

            bm.setPayload(bmp);

            return bm;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }


    /**
     * A page bookmark of the "bmp_" kind, stored 1-based like its key; the bitmap rides along as
     * payload.
     */
    public CloudBookmark createBookmark(Bitmap bmp, int pdfId, int pdfGroupId, Date releaseDate, int pageIndex) {
        try {
            final CloudBookmark bm = new CloudBookmark();
            bm.type = "bookmark";
            bm.groupId = pdfGroupId;
            bm.issueId = pdfId;
            bm.releaseDate = releaseDate;
            bm.pageNo = pageIndex + 1;
            bm.requireIssue = true;
            bm.platform = this.getPlatform();
            bm.timestamp = this.currentTimestampMillis();

            if (App.getInstance().getAppState() != null) {
                bm.issue = App.getInstance().getAppState().getPrefs().findIssue(bm.issueId);
            }

            bm.setPayload(bmp);

            return bm;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }


    /**
     * Malformed JSON returns null, just as fromJson does for a missing required field.
     */
    public CloudBookmark fromJsonString(String bookmarkInfo) {
        try {
            return fromJson(new JSONObject(bookmarkInfo));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }


    /**
     * Reverses CloudBookmark.toJson. The calendar fields are not restored and stay 0, and the
     * issue is looked up only in the preferences.
     */
    public CloudBookmark fromJson(JSONObject obj) {
        try {
            final CloudBookmark bm = new CloudBookmark();
            // A missing required field throws and the method returns null. cbArticleId, cbReleaseDate,
            // cbCloudKV and cbCloudFile are optional.
            bm.type = obj.getString("cbType");
            bm.issueId = obj.getInt("cbPdfId");
            bm.articleId = obj.optString("cbArticleId", null);
            bm.groupId = obj.getInt("cbPdfGroupId");
            bm.pageNo = obj.getInt("cbRawPageNo");
            bm.requireIssue = obj.getBoolean("cbRequirePdf");
            bm.timestamp = obj.getLong("cbTimestamp");
            bm.releaseDate = obj.has("cbReleaseDate") ? new Date(obj.getLong("cbReleaseDate")) : null;
            bm.platform = obj.getString("cbPlatform");
            bm.cloudKv = KeyValueEntry.fromJson(obj.optJSONObject("cbCloudKV"));
            bm.cloudFile = CloudFile.fromJson(obj.optJSONObject("cbCloudFile"));

            if (App.getInstance().getAppState() != null) {
                bm.issue = App.getInstance().getAppState().getPrefs().findIssue(bm.issueId);
            }

            return bm;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }


    /**
     * The manager receives the three cloud-manager events that its uiEvent handles.
     */
    public CloudBookmarkManager createLocal(Context context) {
        final CloudBookmarkManager mgr = new CloudBookmarkManager();
        EventPoster.register("evCloudManagerInitialized", mgr);
        EventPoster.register("evCloudManagerSync", mgr);
        EventPoster.register("evCloudManagerFileReady", mgr);
        return mgr;
    }


    /**
     * Returns the client at once; the binding finishes later through the client's connection, and
     * BIND_AUTO_CREATE starts the service if it is not running. An exception while binding yields
     * null.
     */
    public CloudBookmarkManager createRemote(Context context) {
        try {
            CloudServiceClient mgr = new CloudServiceClient();
            context.bindService(new Intent(context, CloudBookmarksService.class), mgr.connection, Context.BIND_AUTO_CREATE);
            return mgr;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }


    /**
     * Expects exactly "bmp_<issue>_<page>" with a 1-based page, so "bmp_12_5" gives issue 12, page
     * 5 and index 4. Any other part count marks the entry deleted. When no issue matches, groupId
     * stays 0 and releaseDate null.
     */
    public CloudBookmark parseBookmark(KeyValueEntry e) {
        try {

            if (e.isDeleted()) {
                return null;
            }
            if (!e.getKey().startsWith("bmp_")) {
                return null;
            }
            CloudBookmark bm = new CloudBookmark();
            bm.platform = "";
            bm.cloudKv = e;
            bm.timestamp = e.getLongValue(0);

            String[] parts = e.getKey().split("_");

            if (parts.length != 3) {
                e.markDeleted();
                return null;
            }

            int issueId = Integer.parseInt(parts[1]);
            int page = Integer.parseInt(parts[2]);

            bm.issueId = issueId;
            bm.pageNo = page;
            bm.type = "bookmark";
            bm.requireIssue = true;


            Issue issue = App.getInstance().getAppState().getPrefs().findIssue(issueId);
            if (issue == null) {
                issue = App.getInstance().getFileStore().findById(issueId);
            }

            if (issue != null) {
                bm.issue = issue;
                bm.groupId = issue.getGroupId();
                bm.releaseDate = issue.getReleaseDateFull();
            }

            final Calendar cal = Calendar.getInstance();
            cal.setTime(bm.releaseDate != null ? bm.releaseDate : new Date(0));

            bm.year = cal.get(Calendar.YEAR);
            bm.month = cal.get(Calendar.MONTH);
            bm.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            bm.dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

            return bm;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }


    //Overwriteable
    public CloudBookmark parseFileEntry(CloudFile e) {
        // Returning null leaves the file out of every list the manager builds.
        return null;
    }


    //Overwriteable
    public CloudBookmark parseKvEntry(KeyValueEntry e) {
        // Returning null leaves the entry out of every list the manager builds.
        return null;
    }


    public String currentTimestamp() {
        return Long.toString(System.currentTimeMillis());
    }


    /**
     * Demo mode takes precedence over offline mode. The label is stored on new bookmarks and in
     * clipping metadata.
     */
    public String getPlatform() {
        if (App.getInstance().isDemoMode()) {
            return "Kindle";
        } else if (App.getInstance().isOffline()) {
            return "BB";
        }
        return "Android";
    }


    /**
     * Taken from the app's clock, and used for every bookmark timestamp the manager writes.
     */
    public long currentTimestampMillis() {
        return App.getInstance().getCurrentUnixTime();
    }

}
