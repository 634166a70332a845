/*
 * Keeps the app's catalog objects in an in-memory SparseArray keyed by small int constants and
 * persists them through the CacheFile base class, whose string and binary slots use the same keys.
 * Each getter returns the in-memory object if present; otherwise it rebuilds the object from the
 * stored JSON string or binary stream and caches it. On any failure the getter drops the stored
 * entry and, for several keys, resets a paired date. Setters only touch memory, and save() writes
 * every cached object back as a JSON string or as serialized bytes before calling the base save.
 * load() fills the base storage and then reparses seven dates, each defaulting to the epoch, while
 * initialize(), getInstance() and switchTo() manage one shared instance.
 */
package com.obnomex.p4p.catalog;

import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.CacheFiles;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.util.CacheFile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * data cache class for all application data
 */
public class AppDataCache extends CacheFile {
    /**
     * Null until initialize() runs, so getInstance() returns null before that; switchTo() may
     * replace it.
     */
    private static AppDataCache instance = null;
    /**
     * Thrown by binary readers such as CategoryList.read when the stored format version does not
     * match; the getters catch it like any other Throwable and discard the stored entry.
     */
    public final static Throwable oldVersionError = new IllegalArgumentException("cached data in older version");

    /**
     * Implemented by every object held in the cache map; save() calls write() only for those not
     * handled as JSON strings, while reading back is done by each type's own read method.
     */
    public interface BinaryWritable {
        public void write(DataOutput dos) throws IOException;
    }

    public final static String TAG = AppDataCache.class.getSimpleName();
    /**
     * The base-class name argument is ClientSettings.md5 of appName + "." + appUrl, so each
     * app/URL pair gets its own cache; appName, appUrl and defaultData are kept so switchTo() can
     * build a replacement for another URL.
     */
    protected AppDataCache(String appName, String appUrl, byte[] defaultData) {
        super(App.getInstance().getApplicationContext(), ClientSettings.md5(appName+"."+appUrl), defaultData);
        this.appName = appName;
        this.defaultData = defaultData;
        this.appUrl = appUrl;
    }

    public static AppDataCache getInstance() {
        return instance;
    }


    /**
     * Must run before getInstance() is used; calling it again discards the previous instance and
     * anything unsaved in its memory map.
     */
    public static void initialize(String appName, String appUrl, byte[] defaultData) {
        instance = new AppDataCache(appName, appUrl, defaultData);
    }
    /**
     * call when initialization took place
     * or a new configuration has been loaded
     * @param config
     */
    public void setConfiguration(AdSlotList config){
        // Only replaces the in-memory object; nothing reaches storage until save() writes its JSON
        // under DATA_SERVER, and the other setters below work the same way for their keys.
        this.cache.put(DATA_SERVER, config);
    }

    /**
     * call when initialization took place
     * or a new configuration has been loaded
     * @param library
     */
    public void setLibrary(IssueCatalog library){
        cache.put(EDITION_LIST,library);
    }

    public void setCategories(CategoryList categories) {
        cache.put(CATEGORIES, categories);
    }

    public void setBookmarks(StringList bookmarks) {
        cache.put(BOOKMARKS, bookmarks);
    }

    public void setArchive(ProductCatalog archive) {
        cache.put(ARCHIVE, archive);
    }

    public void setSettings(PurchaseList settings) {
        cache.put(SETTINGS, settings);
    }

    public void setLayout(AppConfig layout) {
        // An invalid layout is ignored, so the previously cached or stored layout stays in effect.
        if (layout.isValid()) {
            cache.put(LAYOUT, layout);
        }
    }

    public void setProductList(ProductList productList) {
        cache.put(PRODUCT_LIST, productList);
    }

    public void setModifiedDate(String date) {
        // Every date setter follows this pattern: text in the "yyyy-MM-dd HH:mm:ss" pattern is
        // parsed and stored under its key, while null or unparseable text (for example a value
        // without the time part) throws, leaving the field at the epoch Date(0) and removing the
        // stored string.
        try {
            this.modifiedDate = dateFormat.parse(date);
            this.setString(MODIFIED_DATE,date);
        } catch (Exception e) {
            // not available
            this.modifiedDate = new Date(0);
            unsetString(MODIFIED_DATE);
        }
    }

    public void setReleaseDate(String date) {
        try {
            this.releaseDate = dateFormat.parse(date);
            this.setString(RELEASE_DATE,date);
        } catch (Exception e) {
            // not available
            this.releaseDate = new Date(0);
            unsetString(RELEASE_DATE);
        }
    }

    public void setExpiryDate(String date) {
        try {
            this.expiryDate = dateFormat.parse(date);
            this.setString(EXPIRY_DATE,date);
        } catch (Exception e) {
            // not available
            this.expiryDate = new Date(0);
            unsetString(EXPIRY_DATE);
        }
    }

    public void setCoverDate(String date) {
        try {
            this.coverDate = dateFormat.parse(date);
            this.setString(COVER_DATE,date);
        } catch (Exception e) {
            // not available
            this.coverDate = new Date(0);
            unsetString(COVER_DATE);
        }
    }

    public void setLastUpdate(String date) {
        try {
            this.lastUpdate = dateFormat.parse(date);
            this.setString(LAST_UPDATE,date);
        } catch (Exception e) {
            // not available
            this.lastUpdate = new Date(0);
            unsetString(LAST_UPDATE);
        }
    }

    public void setProductDate(String date) {
        try {
            this.productDate = dateFormat.parse(date);
            this.setString(PRODUCT_DATE,date);
        } catch (Exception e) {
            // not available
            this.productDate = new Date(0);
            unsetString(PRODUCT_DATE);
        }
    }

    public void setInfoDate(String date) {
        try {
            this.infoDate = dateFormat.parse(date);
            this.setString(INFO_DATE,date);
        } catch (Exception e) {
            // not available
            this.infoDate = new Date(0);
            unsetString(INFO_DATE);
        }
    }

    public Date getModifiedDate() {
        return this.modifiedDate;
    }
    /**
     * tries to extract an ad configuration object from
     * the persistent cache
     * @return configuration object if available
     */
    public AdSlotList getConfiguration() {
        // An in-memory hit returns at once; only a miss parses the stored JSON string.
        AdSlotList cached = (AdSlotList) this.cache.get(DATA_SERVER);
        if(cached != null) {
            return cached;
        }
        System.currentTimeMillis();
        try {
            String json = this.getString(DATA_SERVER);
            if(json == null) return null;
            AdSlotList config = AdSlotList.fromJson(json);
            // The parsed object is cached so the next save() writes its JSON back, and later calls
            // return the cached object.
            if(config != null) cache.put(DATA_SERVER,config);
            return config;
        } catch (Throwable e) {
            // A stored string that fails to parse is removed, so later calls return null instead
            // of failing again; no date is reset for this key.
            this.unsetString(DATA_SERVER);
            return null;
        }
    }

    @Override
    public void clear() {
        // Emptying the memory map first means a later save() cannot write the old objects back.
        cache.clear();

        // All dates are reset here so the cleared data counts as never fetched.
        setReleaseDate(null);
        setLastUpdate(null);
        setInfoDate(null);
        setCoverDate(null);
        setProductDate(null);
        setModifiedDate(null);
        setExpiryDate(null);

        super.clear();
    }

    public StringList getBookmarks() {
        StringList bookmarks = (StringList) this.cache.get(BOOKMARKS);
        if (bookmarks != null) {
            return bookmarks;
        }
        System.currentTimeMillis();
        try {
            // A null stream means nothing is stored under this key, so null is returned and
            // nothing is cached.
            DataInputStream dis = this.getBinAsStream(BOOKMARKS);
            if (dis != null) {
                bookmarks = new StringList();
                bookmarks.readFrom(dis);
                this.cache.put(BOOKMARKS, bookmarks);
            }
            return bookmarks;
        } catch (Throwable e) {
            // Each binary getter pairs its key with one date it resets on failure: BOOKMARKS with
            // the release date, SETTINGS with the cover date, CATEGORIES with the product date and
            // EDITION_LIST with the info date; PRODUCT_LIST pairs with the last-update date.
            this.unsetBin(BOOKMARKS);
            // reset the matching date
            setReleaseDate(null);
            return null;
        }
    }

    public Date getReleaseDate() {
        return this.releaseDate;
    }

    /**
     * Unlike the other getters, this one never returns the cached object first: each call reparses
     * the stored JSON against the given IssueCatalog and replaces the cached entry with the
     * result.
     */
    public ProductCatalog getArchive(IssueCatalog archive) {
        System.currentTimeMillis();
        try {
            String json = this.getString(ARCHIVE);
            if(json == null) return null;
            ProductCatalog pa = ProductCatalog.parse(json,archive);
            if(pa != null) cache.put(ARCHIVE,pa);
            return pa;
        } catch (Throwable e) {
            this.unsetString(ARCHIVE);
            return null;
        }
    }

    public Date getExpiryDate() {
        return this.expiryDate;
    }

    public ProductList getProductList() {
        ProductList cached = (ProductList) this.cache.get(PRODUCT_LIST);
        if(cached != null) {
            return cached;
        }
        System.currentTimeMillis();
        try {
            String json = this.getString(PRODUCT_LIST);
            if(json == null) return null;
            // ProductList.fromJson returns null instead of throwing on bad JSON, so that case
            // returns null without removing the stored string or resetting the date; only a
            // Throwable thrown here reaches the catch.
            ProductList pl = ProductList.fromJson(json);
            if(pl != null) cache.put(PRODUCT_LIST,pl);
            return pl;
        } catch (Throwable e) {
            this.unsetString(PRODUCT_LIST);
            // reset the matching date
            this.setLastUpdate(null);
            return null;
        }
    }

    public PurchaseList getSettings() {
        PurchaseList ph = (PurchaseList) this.cache.get(SETTINGS);
        if(ph != null) {
            return ph;
        }
        System.currentTimeMillis();
        try {
            DataInputStream dis = this.getBinAsStream(SETTINGS);
            if(dis != null) {
                ph = new PurchaseList();
                ph.readFrom(dis);
                this.cache.put(SETTINGS,ph);
            }
            return ph;
        } catch (Throwable e) {
            this.unsetBin(SETTINGS);
            // reset the matching date
            setCoverDate(null);
            return null;
        }
    }

    public Date getCoverDate() {
        return this.coverDate;
    }

    /**
     * Like the configuration and product list getters, this one returns the cached object first
     * and parses stored JSON only on a miss.
     */
    public AppConfig getLayout() {
        AppConfig layout = (AppConfig) this.cache.get(LAYOUT);
        if(layout != null) {
            return layout;
        }
        System.currentTimeMillis();
        try {
            String json = this.getString(LAYOUT);
            if(json == null) return null;
            AppConfig parsed = AppConfig.fromJson(json);
            if(parsed != null) cache.put(LAYOUT,parsed);

            return parsed;
        } catch (Throwable e) {
            this.unsetString(LAYOUT);
            return null;
        }
    }

    public Date getLastUpdate() {
        return this.lastUpdate;
    }

    public CategoryList getCategories() {
        CategoryList cats = (CategoryList) this.cache.get(CATEGORIES);
        if(cats != null) {
            return cats;
        }
        System.currentTimeMillis();
        try {
            DataInputStream dis = this.getBinAsStream(CATEGORIES);
            if(dis != null) {
                cats = new CategoryList();
                // CategoryList.read throws oldVersionError unless the first int is 1; the catch
                // below then drops the blob and resets the product date.
                cats.read(dis);
                this.cache.put(CATEGORIES,cats);
            }
            return cats;
        } catch (Throwable e) {
            this.unsetBin(CATEGORIES);
            setProductDate(null);
            return null;
        }
    }

    public Date getProductDate() {
        return this.productDate;
    }

    public IssueCatalog getLibrary() {
        IssueCatalog library = (IssueCatalog) this.cache.get(EDITION_LIST);
        if(library != null) {
            return library;
        }
        System.currentTimeMillis();
        try {
            DataInputStream dis = this.getBinAsStream(EDITION_LIST);
            if(dis != null) {
                library = new IssueCatalog();
                library.readFrom(dis);
                this.cache.put(EDITION_LIST,library);
            }
            return library;
        } catch (Throwable e) {
            this.unsetBin(EDITION_LIST);
            // reset the matching date
            setInfoDate(null);
            return null;
        }
    }

    public Date getInfoDate() {
        return this.infoDate;
    }

    @Override
    public synchronized boolean load() {
        System.currentTimeMillis();
        // The base load runs first; if it fails, the page-cache file for appUrl is tried, and
        // result reflects that second attempt.
        boolean result = super.load();
        if(!result) {
            // fall back to the page cache location
            result = loadFrom(CacheFiles.getInstance().getPageCache(appUrl));
        }

        // reload dates from loaded cache
        try {
            // Dates are reread from the loaded strings rather than kept from before, so they match
            // the data just loaded; any Throwable, including one from a missing string, gives the
            // epoch.
            infoDate = dateFormat.parse(this.getString(INFO_DATE));
        } catch (Throwable e) {
            // not available
            infoDate = new Date(0);
        }
        try {
            coverDate = dateFormat.parse(this.getString(COVER_DATE));
        } catch (Throwable e) {
            // not available
            coverDate = new Date(0);
        }
        try {
            productDate = dateFormat.parse(this.getString(PRODUCT_DATE));
        } catch (Throwable e) {
            // not available
            productDate = new Date(0);
        }
        try {
            releaseDate = dateFormat.parse(this.getString(RELEASE_DATE));
        } catch (Throwable e) {
            // not available
            releaseDate = new Date(0);
        }
        try {
            modifiedDate = dateFormat.parse(this.getString(MODIFIED_DATE));
        } catch (Throwable e) {
            // not available
            modifiedDate = new Date(0);
        }
        try {
            expiryDate = dateFormat.parse(this.getString(EXPIRY_DATE));
        } catch (Throwable e) {
            // not available
            expiryDate = new Date(0);
        }
        try {
            lastUpdate = dateFormat.parse(this.getString(LAST_UPDATE));
        } catch (Throwable e) {
            // not available
            lastUpdate = new Date(0);
        }

        // Set even when both loads failed, so switchTo() reports true for the current URL once
        // load() has run at all.
        this.loaded = true;
        return result;
    }

    // really write things here
    @Override
    public synchronized boolean save() {
        try {
            System.currentTimeMillis();
            BinaryWritable bw;
            for (int i = 0; i < cache.size(); i++) {
                bw = cache.valueAt(i);
                // direct json strings
                if (bw instanceof AdSlotList) {
                    setString(DATA_SERVER, ((AdSlotList) bw).getJson());
                } else if (bw instanceof ProductCatalog) {
                    setString(ARCHIVE, ((ProductCatalog) bw).getJson());
                } else if (bw instanceof AppConfig) {
                    setString(LAYOUT, ((AppConfig) bw).getConfigJson());
                } else if (bw instanceof ProductList) {
                    setString(PRODUCT_LIST, ((ProductList) bw).getJson());
                } else {
                    // All other types are serialized with their own write() into a byte array and
                    // stored under the key they had in memory, e.g. a CategoryList under
                    // CATEGORIES (12).
                    int key = cache.keyAt(i);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    bw.write(dos);
                    this.setBin(key, bos.toByteArray());
                }
            }
            // Reached only if every entry was handed over; any Throwable before it returns false
            // without calling the base save.
            return super.save();
        } catch (Throwable e) {
            // OOM or IO error
            return false;
        }
    }

    public boolean switchTo(String newName) {
        // A different non-null URL replaces the shared instance with a fresh one that has not
        // loaded yet, hence false; this object is left as it was. The same URL or null returns
        // whether load() has already run on this instance.
        if(newName != null && !newName.equals(appUrl)) {
            // use the alternative cache file
            instance = new AppDataCache(appName, newName, defaultData);
            return false;
        } else {
            // cache file is already in use
            return this.loaded;
        }
    }


    /**
     * These ints index both the memory map and the base-class string and binary slots, so each
     * must be unique across all constants, data and date keys alike; changing a value stops
     * entries stored under the old value from being found.
     */
    private final static int DATA_SERVER = 3;
    private final static int LAYOUT = 14;
    private final static int CATEGORIES = 12;

    private final static int ARCHIVE = 5;
    private final static int PRODUCT_LIST = 15;

    /**
     * Holds at most one object per key; setters overwrite entries and getters fill them lazily.
     */
    private SparseArray<BinaryWritable> cache = new SparseArray<BinaryWritable>();
    private String appName, appUrl;
    private byte[] defaultData;
    private boolean loaded = false;

    /**
     * Shared by the date setters and load(); stored date strings are expected in this same
     * pattern.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final static int EDITION_LIST = 2;
    private final static int SETTINGS = 4;
    private final static int BOOKMARKS = 10;
    private final static int INFO_DATE = 6;
    private final static int PRODUCT_DATE = 13;

    private final static int MODIFIED_DATE = 7;
    private final static int RELEASE_DATE = 11;
    private final static int EXPIRY_DATE = 9;
    private final static int COVER_DATE = 8;

    private final static int LAST_UPDATE = 16;

    /**
     * Null until load() or the matching setter runs; after that each holds the epoch Date(0) when
     * its string is absent or unparseable.
     */
    private Date expiryDate, releaseDate, modifiedDate, infoDate, coverDate, productDate, lastUpdate;

}
