/*
 * Holds the app-wide configuration in one place. Static fields carry the stage, feature switches,
 * timeouts and shared date formats that other code reads directly. An instance built from
 * constructor arguments carries server URLs, key seeds and timeouts, and its methods derive
 * version, user-agent and screen strings from Build, the resources and the App singleton. The URL
 * patterns stay null until setCompanyId fills them from rootUrl and the company id. The
 * encryptWith* methods pass one of three key seeds, together with the data, through xorMix to
 * produce 16 bytes.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obnomex.p4p.catalog.Product2;

import java.text.SimpleDateFormat;

import pay.lib.PayLib;
import billing.google.GoogleBillingPayLib;
import pay.res.BuildConfig;
import pay.res.ServerEnvironment;

public class AppConfig {

    public enum ServerStage {STA, PRE_PROD, PROD, LIVE}
    /**
     * Both values are final and are fixed when the class loads, so isLive is true only when the
     * environment reports the LIVE stage.
     */
    public static final ServerStage stage = ServerEnvironment.environment;
    public static final boolean isLive = (stage == ServerStage.LIVE);

    public static int retryCount = 10;
    public static boolean loggingEnabled = false;

    public static boolean featureAlpha = false;
    public static boolean featureBeta = false;
    public static boolean featureGamma = false;
    public static boolean featureDelta = false;
    public static boolean featureEpsilon = false;
    public static boolean featureZeta = false;
    public static boolean featureEta = false;
    public static boolean featureTheta = false;
    public static boolean featureIota = false;
    public static boolean featureKappa = false;
    public static boolean featureLambda = false;

    public static Product2.Labels subscriptionLabels = null;

    // Features of the server config that the state load fetches and keeps
    public static boolean categoriesEnabled = true;
    public static boolean pdfCategoriesEnabled = true;
    public static boolean countryPdfCategoriesEnabled = false;
    public static boolean avCategoriesEnabled = false;
    public static boolean advertisementsEnabled = true;
    public static boolean productsEnabled = true;

    // Purchases, cloud, reader and app features
    public static boolean allowUnmatchedPurchases = false;
    public static boolean crossGroupPurchases = false;
    public static boolean cloudEnabled = false;
    public static boolean cloudBookmarksEnabled = false;
    public static boolean cloudLastPageEnabled = false;
    public static boolean localLastPageEnabled = true;
    public static boolean lastReadPageEnabled = true;
    public static boolean ppdEnabled = true;
    public static boolean ppdServiceEnabled = true;
    public static boolean specialLayoutEnabled = false;
    public static boolean bookmarksEnabled = false;
    public static boolean searchEnabled = false;
    public static boolean notificationsEnabled = false;
    public static boolean onlineModuleEnabled = true;
    public static boolean origamiCodeEnabled = false;
    public static boolean origamiAutoZoomEnabled = false;
    public static boolean freemiumFeatureInCatalogEnabled = false;
    public static boolean debug = false;

    // Milliseconds the loading screen waits before it offers the init timeout dialog
    public static long errorDialogDelay = 20 * 1000;

    // Layout container ids for the hello and in-app message fragments; 0 shows them as dialogs
    public static int helloContainerId = 0;
    public static int inappContainerId = 0;

    /**
     * Текущая конфигурация
     */
    public static AppConfig instance = null;

    /**
     * 60 * 1000 = 60000 ms.
     */
    public static int companyTimeoutMs = 60 * 1000; //60s

    /**
     * Ключ для сохранения SharedPreferences
     */
    public static String defaultPrefsName = "defaultAppPreferences";

    final public static SimpleDateFormat dateFormatDashed = new SimpleDateFormat("dd-MM-yyyy");
    final public static SimpleDateFormat dateFormatDotted = new SimpleDateFormat("dd.MM.yyyy");
    // ISO формат даты yyyy-MM-dd
    final public static SimpleDateFormat dateFormatIso = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * A regex: the leading and trailing .* let any text containing the literal yyyy_MM_dd match,
     * such as "issue_yyyy_MM_dd.pdf".
     */
    public static String datePatternFilter = ".*yyyy_MM_dd.*";
    public static int minVersion = 1;

    // Stage-dependant APP settings
    public static int defaultStage = BuildConfig.DEFAULT_STAGE;
    /**
     * Copied once during static initialisation, so a later change to defaultStage is not reflected
     * here.
     */
    public static int initialStage = defaultStage;

    public static int baseOffset = 0;
    public static int extraOffset = 0;

    public static boolean amazonFlag = false;

    /**
     * Both conditions must hold: the flag alone, or a GoogleBillingPayLib instance alone, gives
     * false.
     */
    public static boolean isAmazonBuild() {
        return (amazonFlag && PayLib.getInstance() instanceof GoogleBillingPayLib);
    }

    /**
     * Each encryptWith* method pairs a different key seed with the data and returns a new 16-byte
     * array; the same seed and data always give the same bytes.
     */
    public byte[] encryptWithAmKey(String data) {
        return xorMix(amApiKey, data, 16);
    }

    public byte[] encryptWithArchiveKey(String data) {
        return xorMix(archiveApiKey, data, 16);
    }

    public byte[] encryptWithCacheKey(String data) {
        return xorMix(cacheApiKey, data, 16);
    }

    /**
     * Both strings are turned into bytes with the platform default charset. A null key or data
     * string throws on getBytes. An empty data string throws on the first step, because idx starts
     * at -1 and slot 5 reads d[idx]. An empty key string also throws on the first step, because it
     * reads k[0].
     */
    private static byte[] xorMix(String _k, String _d, int size) {
        byte[] k = _k.getBytes();
        byte[] d = _d.getBytes();

        int dlen = d.length;
        int klen = k.length;

        // For size 16 this gives 80 steps, so each of the 16 result slots is touched exactly 5
        // times.
        int xc = 5 * size;
        // The key cursor starts at klen % 7; a 10-byte key, for example, starts at k[3].
        int ik = klen % 7;

        int idx = dlen - 1;
        // For size 16 the first slot written is 16 / 3 = 5.
        int ir = size / 3;

        byte[] result = new byte[size];

        while (xc-- > 0) {
            // The operation depends on the slot index, not on the step. Because ir wraps at 16, a
            // slot always gets the same kind of mix: slots 0, 3, …, 15 take key XOR, slots 1, 4,
            // …, 13 take data XOR, and slots 2, 5, …, 14 take key minus data.
            switch (ir % 3) {
                case 0:
                    result[ir] ^= k[ik];
                    break;
                case 1:
                    result[ir] ^= d[idx];
                    break;
                case 2:
                    // The difference is computed as an int and then narrowed back to a byte, so
                    // sums past 127 or below -128 wrap around.
                    result[ir] += k[ik] - d[idx];
                    break;
            }

            // data index moves down
            idx--;
            // Data bytes are read from last to first, wrapping to the end, while key bytes and
            // result slots advance forward.
            if (idx < 0)     idx = dlen - 1;

            // key index moves up
            ik++;
            if (ik >= klen)    ik = 0;

            // result index moves up
            ir++;
            if (ir >= size)    ir = 0;
        }

        return result;
    }

    //------------------------------------------------------
    /**
     * Базовая Ссылка для генерации URL
     */
    public String baseUrl;

    // User and password of the digest-authenticated requests
    public String baseUrlX = "";
    public String baseUrlY = "";

    // Timeouts of the pack downloads in milliseconds
    public int connectTimeout = 30 * 1000;
    public int readTimeout = 60 * 1000;

    public boolean isNewsstand = false;
    /** Set by the PDF demo app for its test setup. */
    public boolean test;

    public String analyticsId = null;
    //-----------------------------------------------------
    public String coverUrlPattern;
    public String thumbUrlPattern;
    public String fileUrlPattern;

    private String overrideUserAgent = null;
    private String overrideAgent = null;
    private boolean overrideFlag = false;
    public final String appVersionName;
    public final String appName;
    public final String defaultAgent;
    public final long timeoutMs;
    //----------------------------------------
    /**
     * Идентификатор компании
     */
    public int companyId;
    public final String couponPrefix;
    public String appKey;

    // Key seeds used by the encryptWith* methods
    public final String cacheApiKey;
    public final String amApiKey;
    public final String archiveApiKey;

    public final String mainBaseUrl;
    public final String altBaseUrl;

    public final String rootUrl;

    // URL of the companies JSON
    public final String companiesUrl;

    public final String restoredAboPrefix;

    public final String serviceUrl;
    public final String secondaryUrl;

    public final SimpleDateFormat timestampFormat;
    public final long dayMillis;
    public final long weekMillis;
    public boolean extendedMode = false;

    public String extraInfo = "";

    private byte[] primaryKeyBytes = null;
    private byte[] secondaryKeyBytes = null;
    private byte[] tertiaryKeyBytes = null;
    // Cached user agent string
    private String cachedUdid = null;
    private String cachedDeviceId = null;

    /**
     * Several values are derived here rather than copied. The restored-subscription prefix falls
     * back to "Restored-Abo-" on null. A null companiesUrl becomes "/pdf/companies_v2.json", and
     * the result is joined onto rootUrl. Null service URLs become empty strings.
     */
    public AppConfig(
            String defaultAgent,
            String appVersionName,
            String name,
            String cacheApiKey,
            String mainBaseUrl,
            String altBaseUrl,
            String url,
            String rootUrl,
            int timeoutSec,
            String serviceUrl,
            String secondaryUrl,
            String amApiKey,
            String archiveApiKey,
            String couponPrefix,
            String appKey,
            String extraConfig,
            String restoredAboPrefix,
            String companiesUrl
    ) {
        this.appVersionName = appVersionName;
        this.appName = name;

        this.cacheApiKey = cacheApiKey;
        this.amApiKey = amApiKey;
        this.archiveApiKey = archiveApiKey;
        this.mainBaseUrl = mainBaseUrl;
        this.altBaseUrl = altBaseUrl;

        this.defaultAgent = defaultAgent;
        // The multiplication happens in int before widening to long, so timeoutSec above 2147483
        // wraps; for example, 30 gives 30000.
        this.timeoutMs = timeoutSec * 1000;
        this.couponPrefix = "COUPON-";
        this.appKey = AppConstants.Endpoints.appKey;
        this.restoredAboPrefix = restoredAboPrefix != null ? restoredAboPrefix : "Restored-Abo-";

        this.rootUrl = rootUrl;

        if (companiesUrl == null) {
            companiesUrl = "/pdf/companies_v2.json";
        }
        // This is plain concatenation: a rootUrl that ends in "/" yields a double slash before
        // "pdf".
        this.companiesUrl = rootUrl + companiesUrl;

        // Both service URLs are used as configured
        this.serviceUrl = (serviceUrl != null ? serviceUrl : "");
        this.secondaryUrl = (secondaryUrl != null ? secondaryUrl : "");

        this.timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.dayMillis = 60 * 12 * 60 * 1000;       // 12 Hours
        this.weekMillis = 60 * 60 * 24 * 7 * 1000;  // 1 Week
    }

    public void resetUdidCache() {
        cachedUdid = null;
    }

    public String deviceDescription() {
        // Manufacturer / model
        return Build.MANUFACTURER + " / " + Build.MODEL + " ( " + screenBucket() + " )";
    }

    public String deviceModel() {
        // Manufacturer / model
        return Build.MANUFACTURER + " / " + Build.MODEL;
    }

    public String osVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the version name passed to the constructor, not the installed package's; "0.0.0" is
     * the fallback value.
     */
    public String appVersion(Context ctx) {
        String retval;
        try {
            retval = appVersionName;
        } catch (Throwable t) {
            Log.e("getAppVersion", "Error", t);
            retval = "0.0.0";
        }
        return retval;
    }

    public String packageVersionName(Context ctx) {
        String retval;
        try {
            // Queries the PackageManager for this app's own package. Any Throwable, such as a
            // missing package, is logged and "0.0.0" is returned instead.
            retval = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            Log.e("getAppVersion", "Error", t);
            retval = "0.0.0";
        }
        return retval;
    }

    /** The version this build's config was made for; startup requires the installed one to match. */
    public String getRequiredVersion(Context ctx) {
        return appVersionName;
    }

    /**
     * This can differ from getRequiredVersion, which returns the constructor value rather than the
     * installed package version.
     */
    public String getInstalledVersion(Context ctx) {
        return packageVersionName(ctx);
    }

    public String getVersionName() {
        // Relies on the App singleton as the Context, so it needs App to be initialised first.
        return packageVersionName(App.getInstance());
    }

    public int getVersionCode() {
        return App.getInstance().getStorage().getVersionCode();
    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    public String getDefaultAnalyticsId() {
        return appKey;
    }

    /**
     * The precedence runs as follows: a non-empty overrideAgent wins, then a non-empty
     * overrideUserAgent, then the constructor's defaultAgent. An empty string counts as unset.
     */
    public String getOverrideAgent() {
        if (overrideAgent != null && overrideAgent.length() != 0)
            return overrideAgent;

        return getDefaultAgent();
    }

    public String getDefaultAgent() {
        if (overrideUserAgent != null && overrideUserAgent.length() != 0)
            return overrideUserAgent;

        return defaultAgent;
    }

    public String buildUserAgent() {
        try {
            // Each call first overwrites the cache with the stored agent. A stored value is
            // returned as is, a null from storage forces a rebuild, and only an exception keeps
            // the previous cached string.
            cachedUdid = App.getInstance().getStorage().getUserAgent();
        } catch (Throwable t) {
            ;
        }
        if (cachedUdid != null) {
            return cachedUdid;
        }

        // Now add device type and version information
        StringBuilder builder = new StringBuilder(appName);
        builder.append(' ');
        builder.append(appVersionName);
        builder.append(' ');
        // Demo mode changes the platform label inside the parentheses.
        builder.append(App.getInstance().isDemoMode() ? "(Amazon/Android " : "(Android ");
        // Рабочая ОС
        builder.append(osVersion());

        // "; " + layout-flag + "-" + ldpi/mdpi/hdpi
        builder.append(';');
        // Masking keeps only the size bits of screenLayout. An undefined size matches no case, so
        // nothing is appended and the text reads ";-mdpi" or similar.
        int scrLayoutSize = App.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        DisplayMetrics metrics = App.getInstance().getResources().getDisplayMetrics();
        //-------------------------------------------------------
        switch (scrLayoutSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                builder.append("small");
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                builder.append("normal");
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                builder.append("large");
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                builder.append("xlarge");
                break;
        }
        //----------------------------------
		builder.append('-').append(metrics.densityDpi <= 120 ? "ldpi" : (metrics.densityDpi <= 160 ? "mdpi" : (metrics.densityDpi <= 240 ? "hdpi" : "xhdpi")));
        // ";" + locale
        builder.append(';').append(App.getInstance().getResources().getConfiguration().locale.toString()).append(';')
                .append(deviceModel())
                .append(") - ");

        String hash = null;
        if(ClientSettings.getInstance() != null) {
            hash = ClientSettings.getInstance().getDeviceHash();
        }
        // A missing ClientSettings, or a null or empty hash, ends the agent with "unknown udid";
        // the full string is cached in either case.
        cachedUdid = builder.append((hash != null && hash.length() > 0) ? hash : "unknown udid").toString();

        return cachedUdid;
    }

    public String storeName() {
        // Demo mode is checked first, so it wins when the app is both in demo mode and offline;
        // "android" is returned only when neither holds.
        if (App.getInstance().isDemoMode())
            return "KindleAndroid";
        else if (App.getInstance().isOffline())
            return "BlackberryAndroid";

        return "android";
    }

    /**
     * The thresholds differ from buildUserAgent's: up to 140 is ldpi, 180 mdpi, 260 hdpi, 340
     * xhdpi, and above that xxhdpi. For example, a normal screen at 320 dpi gives "normal-xhdpi",
     * and at 480 gives "normal-xxhdpi". A size outside the four known classes returns "unknown
     * screen".
     */
    public String screenBucket() {
        int scrLayoutSize = App.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int densityDpi = App.getInstance().getResources().getDisplayMetrics().densityDpi;

        switch (scrLayoutSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                if (densityDpi <= 140)
                    return "small-ldpi";
                else if (densityDpi <= 180)
                    return "small-mdpi";
                else if (densityDpi <= 260)
                    return "small-hdpi";
                else if (densityDpi <= 340)
                    return "small-xhdpi";
                else return "small-xxhdpi";

            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                if (densityDpi <= 140)
                    return "normal-ldpi";
                else if (densityDpi <= 180)
                    return "normal-mdpi";
                else if (densityDpi <= 260)
                    return "normal-hdpi";
                else if (densityDpi <= 340)
                    return "normal-xhdpi";
                else return "normal-xxhdpi";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                if (densityDpi <= 140)
                    return "large-ldpi";
                else if (densityDpi <= 180)
                    return "large-mdpi";
                else if (densityDpi <= 260)
                    return "large-hdpi";
                else if (densityDpi <= 340)
                    return "large-xhdpi";
                else return "large-xxhdpi";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                if (densityDpi <= 140)
                    return "xlarge-ldpi";
                else if (densityDpi <= 180)
                    return "xlarge-mdpi";
                else if (densityDpi <= 260)
                    return "xlarge-hdpi";
                else if (densityDpi <= 340)
                    return "xlarge-xhdpi";
                else return "xlarge-xxhdpi";

            default:
                return "unknown screen";
        }
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setOverrideAgent(String overrideAgent) {
        this.overrideAgent = overrideAgent;
    }

    public void setOverrideUserAgent(String agent) {
        overrideUserAgent = agent;
    }

    /**
     * Sets the company id and rebuilds all four URL patterns from rootUrl, so the patterns are
     * null before the first call. The %d and %s placeholders are left for String.format by the
     * caller. For company 7 the cover pattern becomes rootUrl +
     * "/pdf/published/company/7/pdfplace/%d/pages/%d/pdf-%d-page-0-cover.jpg". baseUrl differs
     * from it only by the "-big" suffix. The thumbnail path has no "published" segment and takes
     * the page as %s.
     */
    public void setCompanyId(int companyId) {
        this.companyId = companyId;

        // URL patterns for the given company
        baseUrl = rootUrl + "/pdf/published/company/" + this.companyId + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover-big.jpg";
        coverUrlPattern = rootUrl + "/pdf/published/company/" + this.companyId + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover.jpg";
        thumbUrlPattern = rootUrl + "/pdf/company/" + this.companyId + "/pdfplace/%d/pages/%d/pdf-%d-page-%s-thumb-gs.jpg";
        fileUrlPattern = rootUrl + "/pdf/published/company/" + this.companyId + "/pdfplace/%d/files/%d/%s";
    }

    public void setOverrideFlag(boolean overrideFlag) {
        this.overrideFlag = overrideFlag;
    }

}
