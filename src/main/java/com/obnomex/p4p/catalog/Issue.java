/*
 * Holds one catalog issue. fromJson fills it from a server JSON object and hands it to the
 * catalog. Two binary layouts persist it: write/readFields carries products and properties, while
 * writeFields/readFrom carries a smaller field set gated by version. URL and path helpers build
 * download, preview and cover addresses from AppConfig patterns, or from the company config for
 * akamai issues, and an optional static IssueStore can override the size and zip path they use.
 * Static comparators order issues, and findSinglePurchaseProduct picks the product to sell.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.util.TextUtil;
import com.obnomex.util.download.CacheEntry;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue implements AppDataCache.BinaryWritable {

    /**
     * Shared by every issue; while it is null, getSize and getZipPath fall back to pdfSize and
     * issueZip.
     */
    private static IssueStore store;

    /**
     * Parses the pdf_update, media_update and media_json_update strings in fromJson; a value that
     * fails to parse becomes the epoch.
     */
    private static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Parses release_date_full; SimpleDateFormat places its two-digit year within 80 years before
     * and 20 years after the moment this format was created.
     */
    protected static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yy");
    /**
     * One Calendar for all issues, used only to split releaseDateFull into year and month;
     * readFrom locks it while doing so.
     */
    private static Calendar calendar = Calendar.getInstance();

    public static final SimpleDateFormat DATE_PATTERN_FORMAT = new SimpleDateFormat(AppConfig.datePatternFilter);
    /**
     * Turns each y, M and d of the filter pattern into a digit class, so a pattern such as
     * yyyyMMdd gives eight [0-9] in a row and matches any product id shaped like a formatted date;
     * other pattern characters stay literal.
     */
    public static final String DATE_PATTERN_REGEX = AppConfig.datePatternFilter.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");


    public static Comparator<Issue> BY_DATE_DESC = new Comparator<Issue>() {
        @Override
        public int compare(Issue pdfDocument, Issue pdfDocument2) {
            // Newest release first; both issues need a non-null release date.
            return pdfDocument2.getReleaseDateFull().compareTo(pdfDocument.getReleaseDateFull());
        }
    };
    /**
     * Newest release date first, then by id, so the stored and the catalog copy of one issue end
     * up next to each other.
     */
    public static Comparator<Issue> COMPARATOR = new Comparator<Issue>() {
        @Override
        public int compare(Issue pdfDocument, Issue pdfDocument2) {
            int result = pdfDocument2.getReleaseDateFull().compareTo(pdfDocument.getReleaseDateFull());
            // Equal dates fall back to ascending id, so distinct ids never compare equal.
            if (result == 0) result = pdfDocument.id - pdfDocument2.id;
            return result;
        }
    };
    public static Comparator<Issue> BY_ID = new Comparator<Issue>() {
        @Override
        public int compare(Issue pdfDocument, Issue pdfDocument2) {
            return (pdfDocument.id - pdfDocument2.id);
        }
    };
    public static Comparator<Issue> BY_TITLE = new Comparator<Issue>() {
        // A Collator instead of String.compareTo, so titles sort by its locale rules rather than
        // by char codes.
        Collator collator = TextUtil.getCollator();

        @Override
        public int compare(Issue o1, Issue o2) {
            return collator.compare(o1.getTitle(), o2.getTitle());
        }
    };
    public static Comparator<Issue> BY_GROUP_NAME = new Comparator<Issue>() {
        Collator collator = TextUtil.getCollator();

        @Override
        public int compare(Issue pdfDocument, Issue pdfDocument2) {
            // Goes through getGroup, which may look the group up on first use.
            return collator.compare(pdfDocument.getGroup().getGroupName(), pdfDocument2.getGroup().getGroupName());
        }
    };

    protected int id;
    protected int groupId;
    protected int pdfSize;
    /**
     * -1 means no size is known: fromJson leaves it so when the key is missing, and readFrom does
     * the same below version 6.
     */
    protected int issueZipPhoneSize = -1;
    protected int issueZipTabletSize = -1;
    /**
     * -1 when the JSON has no parentId; getEffectiveParentId then uses the issue's own id.
     */
    protected int parentId;
    protected long mediaSize;
    /**
     * Products offered for this issue; fromJson and readFields fill it and pick singleProduct from
     * it.
     */
    protected List<Product2> products = new ArrayList<>(1);
    /**
     * String properties read by isFree, isBundle and isTeaser; fromJson also stores the categories
     * array here as JSON text.
     */
    protected HashMap<String, String> properties = new HashMap<>(1);
    protected ProductGroup group;
    /**
     * Preferred product, or null when no product in the list is available.
     */
    protected Product2 singleProduct = null;

    protected String fileType;
    protected String releaseDateFullStr;
    protected String compression;
    protected String issueZip;
    protected String issueZipPhone;
    protected String issueZipTablet;
    protected String name;
    /**
     * akamai, hidden and localIssue are flags where only 1 counts as true.
     */
    protected int akamai = 0;
    protected int hidden = 0;
    protected String cover = "";
    protected int localIssue = 0;

    protected String tags;
    protected String issue;
    protected JSONObject issueZips;


    /**
     * Missing update timestamps become the epoch, and getVersionKey sums all three.
     */
    protected Date pdfUpdate;
    protected Date mediaJsonUpdate;
    protected Date mediaUpdate;
    protected Date releaseDateFull;
    protected Date endDateFull;
    /**
     * year and month come from releaseDateFull through Calendar, so month runs from 0 for January
     * to 11.
     */
    protected int year;
    protected int month;
    protected int pages;
    protected int pageByPage;
    protected boolean hasMedia;

    public static boolean isOneFileZip(String z) {
        // True for a zip name ending in .1.zip, or with .1.zip followed by a query string, which
        // is the name getZipFor(1) builds.
        return z != null && (z.endsWith(".1.zip") || z.contains(".1.zip?"));
    }

    public int getPdfSize() {
        return pdfSize;
    }

    public int getIssueZipPhoneSize() {
        return issueZipPhoneSize;
    }
    public int getIssueZipTabletSize() {
        return issueZipTabletSize;
    }

    /**
     * Download titles are the URLs an entry was fetched from; preview packs end in ".preview.zip".
     */
    public static boolean isPreviewTitle(String title) {
        return title != null && title.contains(".preview.zip");
    }

    /**
     * State 3 of the download entry: the pack is fetched and unpacked.
     */
    public boolean isDownloaded() {
        return App.getInstance().getIssueDownloadTask(this).getState() == 3;
    }

    public static void setStore(IssueStore store) {
        Issue.store = store;
    }

    public Issue() {
    }

    Issue(ProductGroup group) {
        this.group = group;
    }

    /**
     * These keys must be present: id, groupId, filetype, media_size, compression, hasMedia and
     * pdf_size; a missing one throws JSONException. Dates, parent, page mode and end date fall
     * back to defaults instead.
     */
    public static Issue fromJson(JSONObject json, ProductGroup group, IssueCatalog cat) throws JSONException {
        Issue doc = new Issue();
        doc.group = group;

        doc.id = json.getInt("id");
        doc.groupId = json.getInt("groupId");
        doc.fileType = json.getString("filetype");
        doc.mediaSize = json.getInt("media_size");
        // Each timestamp is read as yyyy-MM-dd HH:mm:ss; a missing or malformed one becomes
        // Date(0).
        try {
            doc.pdfUpdate = DATE_TIME_FORMAT.parse(json.getString("pdf_update"));
        } catch (Exception e) {
            doc.pdfUpdate = new Date(0);
        }
        try {
            doc.mediaJsonUpdate = DATE_TIME_FORMAT.parse(json.getString("media_json_update"));
        } catch (Exception e) {
            doc.mediaJsonUpdate = new Date(0);
        }
        try {
            doc.parentId = json.getInt("parentId");
        } catch (Exception e) {
            doc.parentId = -1;
        }
        // Release date order: the issue's own release_date_full, else the parent issue found
        // through the group's parent, else the epoch together with its formatted string.
        try {
            doc.releaseDateFullStr = json.getString("release_date_full");
            doc.releaseDateFull = DATE_FORMAT.parse(doc.releaseDateFullStr);
        } catch (Exception e) {
            try {
                Issue parentDoc = group.getParent().getDocumentById(doc.getParentId());
                doc.releaseDateFullStr = parentDoc.getReleaseDateFullStr();
                doc.releaseDateFull = parentDoc.getReleaseDateFull();
            } catch (Exception ex) {
                doc.releaseDateFull = new Date(0);
                doc.releaseDateFullStr = DATE_FORMAT.format(doc.releaseDateFull);
            }
        }
        // Calendar.MONTH is zero-based, so a March release stores month 2.
        calendar.setTime(doc.releaseDateFull);
        doc.year = calendar.get(Calendar.YEAR);
        doc.month = calendar.get(Calendar.MONTH);
        doc.compression = json.getString("compression");
        doc.hasMedia = json.getBoolean("hasMedia");
        try {
            doc.mediaUpdate = DATE_TIME_FORMAT.parse(json.getString("media_update"));
        } catch (Exception e) {
            doc.mediaUpdate = new Date(0);
        }
        doc.pdfSize = json.getInt("pdf_size");
        // optString returns an empty string when issue_zip is missing, whereas the phone and
        // tablet names fall back to null.
        doc.issueZip = json.optString("issue_zip");
        doc.issueZipPhoneSize = json.optInt("issue_zip_phone_size", -1);
        doc.issueZipPhone = json.optString("issue_zip_phone", null);
        doc.issueZipTabletSize = json.optInt("issue_zip_tablet_size", -1);
        doc.issueZipTablet = json.optString("issue_zip_tablet", null);

        if (json.has("name"))
            doc.name = json.getString("name");
        // A missing or empty name is replaced by the group's name.
        if (doc.name == null || doc.name.length() == 0)
            doc.name = group.getGroupName();

        doc.pages = json.optInt("pages", 0);
        try {
            doc.pageByPage = json.getInt("pageByPage");
        } catch (Exception e) {
            doc.pageByPage = 0;
        }
        doc.akamai = json.optInt("akamai", 0);
        doc.hidden = json.optInt("hidden", 0);
        doc.cover = json.optString("cover", "");
        doc.localIssue = json.optInt("is_local_issue", 0);

        final JSONArray products = json.optJSONArray("products");
        if (products != null) {
            for (int i = 0; i < products.length(); i++) {
                Product2 prod = Product2.fromJson(products.getJSONObject(i), doc);
                doc.products.add(prod);
                // The first available product is taken, and any later available subscription
                // replaces it: with a single A and a subscription B, both available, the choice
                // ends as B whether the list is [A, B] or [B, A].
                if (doc.singleProduct == null && prod.isAvailable()) {
                    doc.singleProduct = prod;
                } else { //use subscription (if available) as default
                    if (prod.isSubscription() && prod.isAvailable())
                        doc.singleProduct = prod;
                }
            }
        }

        JSONObject propJson = json.optJSONObject("properties");
        if (propJson != null) {
            Iterator<String> it = propJson.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                // Every value is read with getString, so the map keeps only strings.
                doc.properties.put(key, propJson.getString(key));
            }
        }
        final JSONArray categories = json.optJSONArray("categories");
        if (categories != null)
            doc.properties.put("specProp_categories_jsonArray", categories.toString());
        // addIssue runs before endDateFull, tags, issue and issueZips are set, so it sees them
        // still unset.
        cat.addIssue(doc);
        try {
            // end_date_full_ts is in seconds, and times 1000 gives milliseconds: 1700 becomes
            // 1700000.
            doc.endDateFull = new Date(json.getLong("end_date_full_ts") * 1000);
        } catch (Exception e) {
            doc.endDateFull = new Date(0);
        }

        doc.tags = json.optString("tags");
        doc.issue = json.optString("issue");
        doc.issueZips = json.optJSONObject("issue_zips");
        return doc;
    }

    public String getPreviewZipName() {
        // The preview pack sits next to the issue zip and is named by appending .preview.zip to
        // issueZip.
        return String.format(AppConfig.instance.fileUrlPattern, groupId, id, issueZip + ".preview.zip");
    }

    public int getSize() {
        // An installed store decides the size; pdfSize is used only without one.
        if (store == null)
            return pdfSize;
        return store.sizeOf(this);
    }

    public Date getPdfUpdate() {
        return pdfUpdate;
    }

    public String getPublishedUrl() {
        // Null unless the issue is flagged akamai and a company config is loaded; otherwise the
        // published files path for this company, group and issue is appended to the akamai base
        // URL.
        if (!isAkamai()) return null;
        com.obnomex.p4p.catalog.AppConfig companyConfig = App.getInstance().getAppState().getData();
        if (companyConfig == null) return null;
        return companyConfig.getAkamaiUrl() + String.format("published/company/%d/pdfplace/%d/files/%d/%s", companyConfig.getCompanyId(), groupId, id, getZipPath());
    }

    public String getZipPath() {
        if (store == null)
            return issueZip;
        return store.zipPathOf(this);
    }

    public String getZipPattern() {
        String zip = getZipPath();
        // Drops the last four characters, expected to be .zip, and inserts a %s slot: abc.zip
        // becomes abc.%s.zip. String.format puts the zip in verbatim, so the slot survives for
        // getZipFor.
        zip = zip.substring(0, zip.length() - 4) + ".%s.zip";
        return String.format(AppConfig.instance.fileUrlPattern, groupId, id, zip);
    }

    public String getFilePath() {
        return String.format(AppConfig.instance.fileUrlPattern, groupId, id, getZipPath());
    }

    public String getZipFor(int page) {
        // Fills the page slot: with zip path abc.zip, page 3 gives a URL ending in abc.3.zip.
        return String.format(getZipPattern(), Integer.toString(page));
    }

    public String getCoverUrl(boolean largeThumb) {
        // An explicit cover URL wins; otherwise the large or small pattern is filled with groupId
        // and the id twice.
        if (cover != null && cover.length() > 0)
            return cover;
        if (largeThumb)
            return String.format(AppConfig.instance.baseUrl, groupId, id, id);
        else
            return String.format(AppConfig.instance.coverUrlPattern, groupId, id, id);
    }

    public String getPdfUpdateKey() {
        // Epoch milliseconds as text, or an empty key when there is no pdfUpdate.
        return (pdfUpdate != null ? Long.toString(pdfUpdate.getTime()) : "");
    }

    public String getIdString() {
        return Integer.toString(id);
    }

    public String getEventName() {
        return CacheEntry.eventName(getId());
    }

    public String getPreviewFileName() {
        return Integer.toString(id) + ".preview.zip";
    }

    public String getVersionKey() {
        // Sum of the three timestamps in milliseconds, so a change in one changes the key unless
        // another moves by the opposite amount; all three must be non-null.
        return Long.toString(pdfUpdate.getTime() + mediaJsonUpdate.getTime() + mediaUpdate.getTime());
    }

    public Date getReleaseDateFull() {
        return releaseDateFull;
    }

    public String getReleaseDateFullStr() {
        return releaseDateFullStr;
    }

    /**
     * Called when fromJson or readFields found no available product. It scans the group's
     * available single-purchase products: an id matching the formatted release date wins at once,
     * otherwise the first id that is not shaped like a date.
     */
    public Product2 findSinglePurchaseProduct() {

        if (singleProduct != null)
            return singleProduct;

        Product2 defaultProduct = null;
        final List<Product2> singlePurchases = group.getProducts();
        // The formatted date is used as a regular expression that must match the whole product id.
        String dateId = DATE_PATTERN_FORMAT.format(getReleaseDateFull());
        for (Product2 s : singlePurchases) {
            if (!s.isAvailable() || s.getType() != Product2.ProductType.SINGLE_PURCHASE) continue;
            if (s.getProductId().matches(dateId))
                return s;
            // An id shaped like a date but for another release never becomes the default; only an
            // id that is not shaped like a date can.
            if (defaultProduct == null && !s.getProductId().matches(DATE_PATTERN_REGEX))
                defaultProduct = s;
        }

        return defaultProduct;
    }

    public Product2 getSingleProduct() {
        return singleProduct;
    }

    /**
     * The server marks an issue that is read without a purchase with the property free = "1".
     */
    public boolean isFree() {
        return "1".equals(properties.get("free"));
    }

    /**
     * Every issue that is not free is sold to subscribers.
     */
    public boolean isSubscribed() {
        return !isFree();
    }

    /**
     * The server marks an issue sold together with the regional issues of its date with the
     * property bundle = "1".
     */
    public boolean isBundle() {
        return "1".equals(properties.get("bundle"));
    }

    /**
     * The server marks a teaser issue, shown with the folded cover, with the property teaser = "1".
     */
    public boolean isTeaser() {
        return "1".equals(properties.get("teaser"));
    }

    public boolean isHidden() {
        return hidden == 1;
    }

    public boolean isLocal() {
        return localIssue == 1;
    }

    public boolean isAkamai() {
        return akamai == 1;
    }

    public boolean isHtml() {
        // Exact, case-sensitive match on fileType.
        return fileType.equals("html");
    }

    public boolean isPdf() {
        return fileType.equals("pdf");
    }

    /**
     * Reads the layout of write field by field, so the two must change together; any version other
     * than 10 throws AppDataCache.oldVersionError and is not migrated.
     */
    public void readFields(DataInput i) throws Throwable {
        int state = i.readInt();
        if (state != 10) throw AppDataCache.oldVersionError;
        id = i.readInt();
        groupId = i.readInt();
        pdfSize = i.readInt();
        parentId = i.readInt();
        mediaSize = i.readLong();
        int prodSize = i.readInt();
        for (int prodI = 0; prodI < prodSize; ++prodI) {
            // Products are built with the current group, which is null when called through read;
            // only the first available product becomes singleProduct, without the subscription
            // preference of fromJson.
            Product2 sp = new Product2(group, this);
            sp.readFrom(i);
            products.add(sp);
            if (singleProduct == null && sp.isAvailable())
                singleProduct = sp;
        }
        fileType = i.readUTF();
        releaseDateFullStr = i.readUTF();
        // nUlL is the marker write uses for a null release date string.
        if (releaseDateFullStr.equals("nUlL")) releaseDateFullStr = null;
        compression = i.readUTF();
        issueZip = i.readUTF();
        name = i.readUTF();
        pdfUpdate = new Date(i.readLong());
        mediaJsonUpdate = new Date(i.readLong());
        mediaUpdate = new Date(i.readLong());
        releaseDateFull = new Date(i.readLong());
        year = i.readInt();
        month = i.readInt();
        pages = i.readInt();
        pageByPage = i.readInt();
        hasMedia = i.readBoolean();
        akamai = i.readInt();
        hidden = i.readInt();
        int propSize = i.readInt();
        for (int propI = 0; propI < propSize; ++propI) {
            properties.put(i.readUTF(), i.readUTF());
        }

        cover = i.readUTF();
        endDateFull = new Date(i.readLong());
        issueZipPhone = i.readUTF();
        // write stores null strings as empty, so empty ones turn back into null here; issueZip is
        // the exception and stays empty.
        if (issueZipPhone.equals("")) issueZipPhone = null;
        issueZipPhoneSize = i.readInt();
        issueZipTablet = i.readUTF();
        if (issueZipTablet.equals("")) issueZipTablet = null;
        issueZipTabletSize = i.readInt();
        localIssue = i.readInt();
        tags = i.readUTF();
        if (tags.equals("")) tags = null;
        issue = i.readUTF();
        if (issue.equals("")) issue = null;
        // Unparsable JSON text leaves issueZips null instead of failing the whole read.
        String zips = i.readUTF();
        if (zips != null && !zips.equals(""))
            try {
                issueZips = new JSONObject(zips);
            } catch (Throwable t) {
                issueZips = null;
            }
        else
            issueZips = null;
    }

    /**
     * Reads one issue in the layout of write; the group is looked up later by getGroup.
     */
    public static Issue read(DataInput in) throws Throwable {
        Issue doc = new Issue();
        doc.readFields(in);
        return doc;
    }

    /**
     * Reads the shorter layout of writeFields. products, properties, pages, pageByPage, akamai and
     * releaseDateFullStr are not in it, so they keep their defaults: empty collections, 0 and
     * null.
     */
    public static Issue readFrom(DataInput i) throws IOException {
        Issue doc = new Issue();
        // format version; fields added in later versions are read only when present
        int state = i.readInt();
        doc.id = i.readInt();
        doc.groupId = i.readInt();
        doc.parentId = i.readInt();
        doc.pdfSize = i.readInt();
        doc.releaseDateFull = new Date(i.readLong());
        doc.pdfUpdate = new Date(i.readLong());
        // Locked because the Calendar is static and shared by all issues.
        synchronized (calendar) {
            calendar.setTime(doc.releaseDateFull);
            doc.year = calendar.get(Calendar.YEAR);
            doc.month = calendar.get(Calendar.MONTH);
        }
        doc.mediaSize = i.readLong();
        doc.fileType = i.readUTF();
        doc.compression = i.readUTF();
        doc.issueZip = i.readUTF();
        doc.mediaJsonUpdate = new Date(i.readLong());
        doc.mediaUpdate = new Date(i.readLong());
        doc.hasMedia = i.readBoolean();
        doc.name = i.readUTF();
        // Each later version appends fields. A version-5 record, for example, yields hidden, cover
        // and the end date, while the phone and tablet zips become null with size -1 and the later
        // fields keep their defaults.
        if (state >= 3)
            doc.hidden = i.readInt();
        if (state >= 4)
            doc.cover = i.readUTF();
        if (state >= 5)
            doc.endDateFull = new Date(i.readLong());
        else doc.endDateFull = new Date(0);
        if (state >= 6) {
            doc.issueZipPhone = i.readUTF();
            if (doc.issueZipPhone.equals("")) doc.issueZipPhone = null;
            doc.issueZipPhoneSize = i.readInt();
            doc.issueZipTablet = i.readUTF();
            if (doc.issueZipTablet.equals("")) doc.issueZipTablet = null;
            doc.issueZipTabletSize = i.readInt();
        } else {
            doc.issueZipPhone = null;
            doc.issueZipPhoneSize = -1;
            doc.issueZipTablet = null;
            doc.issueZipTabletSize = -1;
        }
        if (state >= 7)
            doc.localIssue = i.readInt();
        if (state >= 8) {
            doc.tags = i.readUTF();
            if (doc.tags.equals("")) doc.tags = null;
        }
        if (state >= 9) {
            doc.issue = i.readUTF();
            if (doc.issue.equals("")) doc.issue = null;
        }
        if (state >= 10) {
            final String zips = i.readUTF();
            if (zips != null && !zips.equals(""))
                try {
                    doc.issueZips = new JSONObject(zips);
                } catch (Throwable t) {
                    doc.issueZips = null;
                }
            else
                doc.issueZips = null;
        }

        return doc;
    }

    public int getPages() {
        return pages;
    }

    public String getTitle() {
        return name;
    }

    public boolean isHasMedia() {
        return hasMedia;
    }

    public boolean isPageByPage() {
        return pageByPage == 1;
    }

    public int getParentId() {
        return parentId;
    }

    public int getEffectiveParentId() {
        // Issues without a parent (parentId below 0, which fromJson sets to -1) count as their own
        // parent.
        return parentId < 0 ? id : parentId;
    }

    public ProductGroup getGroup() {
        if (group == null)
            group = App.getInstance().getAppState().getPrefs().findIssueById(groupId);
        return group;
    }


    public int getGroupId() {
        return groupId;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        // Live builds fall back to the default Object text.
        if (AppConfig.isLive)
            return super.toString();
        return "PdfDocument [mId=" + id + ", mGroupId=" + groupId
                + ", mPdfSize=" + pdfSize + ", mParentId=" + parentId
                + ", mMediaSize=" + mediaSize + ", mGroup=" + group
                + ", mSinglePurchaseProductsPerDoc=" + products + ", mProps="
                + properties + ", mFiletype=" + fileType
                + ", mReleaseDateFullStr=" + releaseDateFullStr
                + ", mCompression=" + compression + ", mIssueZip=" + issueZip
                + ", mName=" + name + ", mPdfUpdate=" + pdfUpdate
                + ", mMediaJsonUpdate=" + mediaJsonUpdate + ", mMediaUpdate="
                + mediaUpdate + ", mReleaseDateFull=" + releaseDateFull
                + ", mYear=" + year + ", mMonth=" + month + ", mHasMedia="
                + hasMedia + "]";
    }

    public String getIssueZip() {
        return issueZip;
    }

    public String getIssueZipPhone() {
        return issueZipPhone;
    }
    public String getIssueZipTablet() {
        return issueZipTablet;
    }
    public JSONObject getIssueZips() {
        return issueZips;
    }

    public String getZipUrl() {
        // Like getPublishedUrl but with the page slot of getZipPattern; it is also null when the
        // company config has no akamai URL.
        if (!isAkamai()) return null;
        final com.obnomex.p4p.catalog.AppConfig companyConfig = App.getInstance().getAppState().getData();
        if (companyConfig == null) return null;
        String zip = getZipPath();
        zip = zip.substring(0, zip.length() - 4) + ".%s.zip";
        final String akamaiUrl = companyConfig.getAkamaiUrl();
        if (akamaiUrl == null) return null;
        return akamaiUrl + String.format("published/company/%d/pdfplace/%d/files/%d/%s", companyConfig.getCompanyId(), groupId, id, zip);
    }
    public String getZipUrlFor(int page) {
        String url = getZipUrl();
        if (url == null) return null;
        // Fills the page slot, giving null whenever getZipUrl does.
        return String.format(url, Integer.toString(page));
    }

    public String getPreviewZipUrl() {
        String url = getPublishedUrl();
        if (url == null) return null;
        // Null in the same cases as getPublishedUrl.
        return url + ".preview.zip";
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(10);
        out.writeInt(id);
        out.writeInt(groupId);
        out.writeInt(pdfSize);
        out.writeInt(parentId);
        out.writeLong(mediaSize);
        int cnt = products.size();
        out.writeInt(cnt);
        for (int i = 0; i < cnt; ++i) {
            products.get(i).write(out);
        }

        out.writeUTF(fileType);
        out.writeUTF(releaseDateFullStr != null ? releaseDateFullStr : "nUlL");
        out.writeUTF(compression);
        out.writeUTF(issueZip != null ? issueZip : "");
        out.writeUTF(name);
        out.writeLong(pdfUpdate.getTime());
        out.writeLong(mediaJsonUpdate.getTime());
        out.writeLong(mediaUpdate.getTime());
        out.writeLong(releaseDateFull.getTime());
        out.writeInt(year);
        out.writeInt(month);
        out.writeInt(pages);
        out.writeInt(pageByPage);
        out.writeBoolean(hasMedia);

        out.writeInt(akamai);
        out.writeInt(hidden);
        out.writeInt(properties.size());

        // HashMap order varies, but each value is written right after its key, so readFields
        // rebuilds the same map.
        for (Map.Entry<String, String> e : properties.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue());
        }

        out.writeUTF(cover);
        out.writeLong(endDateFull.getTime());
        out.writeUTF(issueZipPhone != null ? issueZipPhone : "");
        out.writeInt(issueZipPhoneSize);
        out.writeUTF(issueZipTablet != null ? issueZipTablet : "");
        out.writeInt(issueZipTabletSize);
        out.writeInt(localIssue);
        out.writeUTF(tags != null ? tags : "");
        out.writeUTF(issue != null ? issue : "");
        out.writeUTF(issueZips != null ? issueZips.toString() : "");
    }

    /**
     * Layout read back by readFrom, also marked version 10, in a different field order than write
     * and without products, properties, pages, pageByPage, akamai or the release date string.
     */
    public void writeFields(DataOutput out) throws IOException {
        out.writeInt(10);
        out.writeInt(id);
        out.writeInt(groupId);
        out.writeInt(parentId);
        out.writeInt(pdfSize);
        out.writeLong(releaseDateFull.getTime());
        out.writeLong(pdfUpdate.getTime());
        out.writeLong(mediaSize);
        out.writeUTF(fileType);
        out.writeUTF(compression);
        out.writeUTF(issueZip != null ? issueZip : "");
        out.writeLong(mediaJsonUpdate.getTime());
        out.writeLong(mediaUpdate.getTime());
        out.writeBoolean(hasMedia);
        out.writeUTF(name);
        out.writeInt(hidden);
        out.writeUTF(cover);
        out.writeLong(endDateFull.getTime());
        out.writeUTF(issueZipPhone != null ? issueZipPhone : "");
        out.writeInt(issueZipPhoneSize);
        out.writeUTF(issueZipTablet != null ? issueZipTablet : "");
        out.writeInt(issueZipTabletSize);
        out.writeInt(localIssue);
        out.writeUTF(tags != null ? tags : "");
        out.writeUTF(issue != null ? issue : "");
        out.writeUTF(issueZips != null ? issueZips.toString() : "");
    }

    /**
     * Copies every field. products and properties get new containers holding the same elements,
     * while the Date objects, the group, singleProduct and issueZips stay shared with d.
     */
    protected void copyFrom(Issue d) {
        id = d.id;
        groupId = d.groupId;
        mediaSize = d.mediaSize;
        pdfSize = d.pdfSize;
        issueZipPhoneSize = d.issueZipPhoneSize;
        issueZipTabletSize = d.issueZipTabletSize;
        parentId = d.parentId;
        group = d.group;
        fileType = d.fileType;
        releaseDateFullStr = d.releaseDateFullStr;
        compression = d.compression;
        issueZip = d.issueZip;
        issueZipPhone = d.issueZipPhone;
        issueZipTablet = d.issueZipTablet;
        pdfUpdate = d.pdfUpdate;
        mediaJsonUpdate = d.mediaJsonUpdate;
        mediaUpdate = d.mediaUpdate;
        releaseDateFull = d.releaseDateFull;
        year = d.year;
        month = d.month;
        hasMedia = d.hasMedia;
        name = d.name;
        pageByPage = d.pageByPage;
        pages = d.pages;
        singleProduct = d.singleProduct;
        products = new ArrayList<>(d.products);
        properties = new HashMap<>(d.properties);
        akamai = d.akamai;
        cover = d.cover;
        endDateFull = d.endDateFull;
        hidden = d.hidden;
        localIssue = d.localIssue;
        tags = d.tags;
        issue = d.issue;
        issueZips = d.issueZips;
    }

    /**
     * Installed through setStore to supply the size and zip path of every issue in place of
     * pdfSize and issueZip.
     */
    public interface IssueStore {
        public int sizeOf(Issue d);
        public String zipPathOf(Issue d);
    }
}
