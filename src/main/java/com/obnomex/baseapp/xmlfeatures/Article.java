/*
 * One article of an issue, identified by article id, issue id and page number. Its content, extras
 * and category are loaded lazily from the issue's media manifest when a getter finds them null.
 * Instances are built from a Parcel, a versioned binary stream, a JSON string, bare ids, or a
 * bookmark's JSON element. writeToParcel and writeTo produce exactly the field order that the
 * Parcel and stream constructors read back. Sorting puts later issue release dates first, then
 * higher issue ids, then article ids in descending string order.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.media.MediaManifest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Article implements Comparable<Article>, Parcelable {

    private String articleId;
    /**
     * The page is 1-based, with -1 meaning unknown; findEntry reads manifest index page - 1, or
     * scans every page when the page is -1.
     */
    private int page;

    /**
     * -1 means no issue, and getIssue then never attempts a lookup.
     */
    private int issueId;
    /**
     * Held weakly, so the Issue can be collected and getIssue returns null; a null field means no
     * lookup has run yet.
     */
    private WeakReference<Issue> issue;
    private  String category;
    /**
     * Null means not yet loaded, and the title, subtitle and body getters try the manifest each
     * time they find it null.
     */
    private JSONObject content;
    private JSONObject extras;

    private WeakReference<Bookmark> owner = null;

    /**
     * Reads fields in exactly the order writeToParcel writes them. The issue is resolved here
     * through prefs only, without the file-store fallback used by getIssue.
     */
    public Article(Parcel in) throws JSONException {
        this.articleId = in.readString();
        this.page = in.readInt();
 
        this.issueId = in.readInt();
        if (App.getInstance().getAppState() != null && App.getInstance().getAppState().getPrefs() != null) {
            Issue issue = App.getInstance().getAppState().getPrefs().findIssue(issueId);
            this.issue = new WeakReference<>(issue);
        } else {
            this.issue = null;
        }

        this.category = (String) in.readValue(null);
        // writeToParcel writes "" for missing content, which is read back as null so the content
        // can still be fetched lazily.
        String tmpContent = (String) in.readValue(null);
        this.content = tmpContent.isEmpty() ? null : new JSONObject(tmpContent);
        String tmpExtras = (String) in.readValue(null);
        this.extras = tmpExtras.isEmpty() ? null : new JSONObject(tmpExtras);
        // Long.MIN_VALUE is the sentinel for no date, leaving date null.
        long tmpDate = in.readLong();
        if (tmpDate != Long.MIN_VALUE)
            date = new Date(tmpDate);
        cachedIssueId = in.readInt();
    }

    /**
     * Binary form with a leading version number. Version 1 stored the article id as an int, so 42
     * becomes "42". Version 2 stores a UTF string. Version 3 appends the date and cachedIssueId.
     * Content is always parsed, and writeTo stores "{}" for missing content, so an article read
     * here has non-null content and never fetches from the manifest.
     */
    public Article(DataInputStream is) throws IOException, JSONException
    {
        this.owner = null;
        this.issue = null;

        int version = is.readInt();

        this.articleId = version > 1 ? is.readUTF() : Integer.toString(is.readInt());
        this.page = is.readInt();
 
        this.issueId = is.readInt();
        this.category = is.readUTF();
        this.content = new JSONObject(is.readUTF());
        if (version > 2) {
            long tmpDate = is.readLong();
            if (tmpDate != Long.MIN_VALUE)
                date = new Date(tmpDate);
            cachedIssueId = is.readInt();
        }
    }

    /**
     * Takes the id from "articleId", falling back to "article_id", and uses "-1" if neither key
     * exists. A missing "content" object throws JSONException, and a missing page becomes 0.
     */
    public Article(String content, int issueId) throws JSONException
    {
        this.owner = null;
        this.issue = null;

        JSONObject json = new JSONObject(content);
        this.articleId = json.optString("articleId", "-1");
        if (this.articleId.equals("-1"))
            this.articleId = json.optString("article_id", "-1");
        this.page = json.optInt("page");


        this.issueId = issueId;
        this.content = json.getJSONObject("content");
        this.category = json.optString("category");
    }

    /**
     * Cached release date; getDate and both write methods fill it from the issue.
     */
    private Date date = null;
    /**
     * -1 until a write method stores the issue's group id here; resolveMeta prefers it when set.
     */
    private int cachedIssueId = -1;

    Calendar calendar = null;

    /**
     * Content and category start null, so the first getter call looks the article up in the
     * issue's manifest.
     */
    public Article(String articleId, int issueId, int page)
    {
        this.owner = null;
        this.issue = null;

        this.issueId = issueId;
        this.articleId = articleId;
        this.page = page;
        this.category = null;
        this.content = null;
    }

    /**
     * Starts from -1 defaults. applyJson then sets content and category, and replaces the page
     * with the content's own "page" value whenever content is present.
     */
    public Article(JSONObject elem, Bookmark owner)
    {
        this.owner = new WeakReference<>(owner);
        this.issue = null;

        articleId = elem.optString("articleId", "-1");
        issueId = elem.optInt("issueId", -1);
        page = elem.optInt("page", -1);
        category = null;
        content = null;


        applyJson(elem);
    }

    /**
     * Resolves the issue, asks the article cache for its manifest, and returns true only when a
     * matching entry was copied into this article.
     */
    private boolean fetchIssue()
    {
        Issue issue = getIssue();
        MediaManifest document = ArticleCache.getInstance().getDocument(issue);
        if (document != null)
            return findEntry(document);
        return false;
    }

    /**
     * Copies content, the raw entry JSON as extras, and the category from one manifest entry; a
     * null entry changes nothing.
     */
    private boolean applyEntry(MediaManifest.ArticleJsonMedia media){
        if (media != null) {
            content = media.getContent();

            extras = media.getRawJson();
            category = media.getJson().optString("category");

            return true;
        }
        return false;
    }

    /**
     * May trigger a manifest fetch. optString yields "" for absent keys, so loaded content without
     * a title or body counts as no text.
     */
    public boolean hasText() {

        if (getTitle() != null && getTitle().length() > 0)
            return true;

        return getBody() != null && getBody().length() > 0;
    }

    /**
     * Example: if this article's issue was released later than the other's,
     * theirDate.compareTo(myDate) is negative and this one sorts first. If either release date is
     * unavailable, the order falls back to issue id and then article id, both descending.
     */
    public int compareTo(Article article) {

        Date myDate = null;
        Date theirDate = null;

        if (getIssue() != null)
             myDate = getIssue().getReleaseDateFull();

        if (article.getIssue() != null)
            theirDate = article.getIssue().getReleaseDateFull();


         if (myDate != null && theirDate != null) {
             int diff = theirDate.compareTo(myDate);
             if (diff == 0) {
                 int issueDiff = article.issueId - this.issueId;
                 if (issueDiff == 0) {
                     int cmp = article.articleId.compareTo(this.articleId);
                     if (cmp < 0)
                         return -1;
                     else if (cmp > 0)
                         return 1;
                     else
                         return 0;
                 }
                 return issueDiff;
             }
             return diff;
         } else {
             int issueDiff = article.issueId - this.issueId;
             if (issueDiff == 0) {
                 int cmp = article.articleId.compareTo(this.articleId);
                 if (cmp < 0)
                     return -1;
                 else if (cmp > 0)
                     return 1;
                 else
                     return 0;
             }
             return issueDiff;
         }
    }

    public String  getArticleId() { return articleId; }

    public int describeContents() {
        return 0;
    }

    /**
     * Categories coming from JSON or the stream are "" rather than null, so only bare-id and
     * Parcel instances can trigger a fetch here.
     */
    public String getCategory() {
        if (category == null)
            fetchIssue();
        return category;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares article ids only; issue and page are ignored.
        return obj != null && obj instanceof Article && ((Article) obj).getArticleId().equals(getArticleId());
    }

    public JSONObject getContent() {
        return content;
    }

    public int getCachedIssueId() {
        return cachedIssueId;
    }

    /**
     * A missing issue or date lookup failure is swallowed and returns null, and date stays null so
     * the next call retries.
     */
    public Date getDate() {
        if (date == null) {
            try {
                date = getIssue().getReleaseDateFull();
            } catch (Exception ex) {

            }
        }
        return date;
    }

    public JSONObject getExtras() {
        if (extras == null)
            fetchIssue();
        return extras;
    }

    /**
     * Builds a manifest-style article_json element with zero size and position. org.json drops a
     * key whose value is null, so a null category or content is omitted. Put errors are ignored,
     * leaving a partial object.
     */
    public JSONObject toJson() {
        JSONObject elem = new JSONObject();
        try {
            elem.put("media_type", "article_json");
            elem.put("width", 0);
            elem.put("height", 0);
            elem.put("x", 0);
            elem.put("y", 0);
            elem.put("article_id", articleId);
            elem.put("document_id", issueId);
            elem.put("page", page);
            elem.put("category", category);
            elem.put("content", content);
        }  catch (Throwable t) {
        }
        return elem;
    }

    public int getPage() {
        return page;
    }

    /**
     * Looks the issue up in prefs first and then in the file store. If app state or prefs are
     * unavailable, the field stays null and the next call tries again.
     */
    public Issue getIssue() {

        if((this.issue == null) && (this.issueId != -1)) {
            if (App.getInstance() != null && App.getInstance().getAppState() != null && App.getInstance().getAppState().getPrefs() != null) {
                Issue found = App.getInstance().getAppState().getPrefs().findIssue(issueId);
                if(found == null && App.getInstance().getFileStore() !=null) {
                    found = App.getInstance().getFileStore().findById(issueId);
                }
                this.issue = new WeakReference<>(found);
            } else {
                this.issue = null;
            }
        }

        if (this.issue == null || this.issue.get() == null)
            return null;

        return this.issue.get();
    }

    public int getIssueId() { return issueId; }

    /**
     * Uses the cached group id when present, otherwise the issue's group. Any failure, including
     * an issue that cannot be found, yields null.
     */
    public ProductGroup resolveMeta()
    {
        try {
            if (cachedIssueId != -1)
                return App.getInstance().getAppState().getPrefs().findIssueById(getCachedIssueId());
            return App.getInstance().getAppState().getPrefs().findIssue(issueId).getGroup();
        } catch (Throwable th) {
            return null;
        }

    }

    public String getSubtitle()
    {
        if (content == null)
            fetchIssue();
        // Null only when content could not be loaded; an absent key gives "".
        return content == null ? null : content.optString("subtitle");
    }

    public String getBody()
    {
        if (content == null)
            fetchIssue();
        return content == null ? null : content.optString("body");
    }

    public String getTitle()
    {
        if (content == null)
            fetchIssue();
        return content == null ? null : content.optString("title");
    }

    public boolean hasContent()
    {
        return !isContentMissing();
    }

    /**
     * Checks the field as it stands and never triggers a fetch.
     */
    public boolean isContentMissing()
    {
        return content == null;
    }

    /**
     * With a known page, only that page is searched; for example, page 3 reads manifest index 2,
     * and an entry on another page is not found. With page -1, every page is scanned and the first
     * article_json entry whose id string matches wins.
     */
    public boolean findEntry(MediaManifest mm)
    {
        if (mm == null)
            return false;

        if (getPage() != -1) {
            List<MediaManifest.Media> list = mm.getMedia(getPage() - 1);
            if (list != null) {
                for (MediaManifest.Media entry : list) {
                    if (entry instanceof MediaManifest.ArticleJsonMedia) {
                        MediaManifest.ArticleJsonMedia aEntry = (MediaManifest.ArticleJsonMedia) entry;

                        if (aEntry.getArticleIdString().equals(getArticleId()))
                            return applyEntry(aEntry);
                    }
                }
            }
        } else {
            for (int i=0;i<mm.getPageCount();i++) {
                List<MediaManifest.Media> list = mm.getMedia(i);
                if (list == null)
                    continue;
                for (MediaManifest.Media entry : list) {
                    if (entry instanceof MediaManifest.ArticleJsonMedia) {
                        MediaManifest.ArticleJsonMedia aEntry = (MediaManifest.ArticleJsonMedia) entry;

                        if (aEntry.getArticleIdString().equals(getArticleId()))
                            return applyEntry(aEntry);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Leaves all fields untouched for null input. A missing category becomes "". The page is reset
     * from the content's "page", or -1 when that key is absent, and kept only when there is no
     * content object.
     */
    public boolean applyJson(JSONObject obj)
    {
        if (obj == null)
            return false;
        content = obj.optJSONObject("content");

        category = obj.optString("category");
        if (content != null)
            page = content.optInt("page", -1);
        return true;
    }

    /**
     * Writes version 3 in the layout the stream constructor reads. The issue id written is that of
     * the resolved issue, so an issue that cannot be resolved is stored as -1. writeUTF rejects
     * strings longer than 65535 encoded bytes, so very large content fails with an IOException.
     */
    public void writeTo(DataOutputStream os) throws IOException
    {
        int version = 3;
        os.writeInt(version);
        os.writeUTF(articleId);
        os.writeInt(page);

        if (getIssue() != null)
            os.writeInt(getIssue().getId());
        else
            os.writeInt(-1);

        os.writeUTF(category == null ? "" : category);
        os.writeUTF(content == null ? "{}" : content.toString());
        // As a side effect, fills date and cachedIssueId from the issue so later reads and writes
        // reuse them.
        long dbg = Long.MIN_VALUE;
        if (date == null) {
            Issue issue = getIssue();
            if (issue != null) {
                date = issue.getReleaseDateFull();
                if (date != null)
                    dbg = date.getTime();
            }
        } else {
            dbg =  date.getTime();
        }
        os.writeLong(dbg);

        if (cachedIssueId==-1) {
            Issue issue = getIssue();
            if (issue != null)
                cachedIssueId = issue.getGroupId();
        }
        os.writeInt(cachedIssueId);
    }

    /**
     * Writes in the order the Parcel constructor reads. Missing category, content and extras
     * become "", which that constructor reads back as null. getExtras may load the manifest entry
     * before extras are written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.articleId);
        dest.writeInt(this.page);
 
        if (getIssue() != null)
            dest.writeInt(getIssue().getId());
        else
            dest.writeInt(-1);

        dest.writeValue(category == null ? "" : category);
        dest.writeValue(content == null ? "" : content.toString());
        dest.writeValue(getExtras() == null ? "" : extras.toString());
        long dbg = Long.MIN_VALUE;
        if (date == null) {
            Issue issue = getIssue();
            if (issue != null) {
                date = issue.getReleaseDateFull();
                if (date != null)
                    dbg = date.getTime();
            }
        } else {
            dbg = date.getTime();
        }
        dest.writeLong(dbg);

        if (cachedIssueId==-1) {
            Issue issue = getIssue();
            if (issue != null)
                cachedIssueId = issue.getGroupId();
        }
        dest.writeInt(cachedIssueId);
    }

    /**
     * Any failure while reading yields a null element instead of an exception.
     */
    public static final Parcelable.Creator<Article> CREATOR =
            new Parcelable.Creator<Article>() {
                public Article createFromParcel(Parcel in) {
                    try {
                        return new Article(in);
                    } catch (Throwable th) {
                        return null;
                    }
                }

                public Article[] newArray(int size) {
                    return new Article[size];
                }
            };

}
