/*
 * Parses the server's app configuration JSON into an AppConfig that holds endpoint URLs, catalog
 * JSON names, update timestamps, store links, parameters and per-country place data. fromJson
 * takes a single object, and fromJsonForApp picks one entry out of an array; both hand the object
 * to fromJsonObject, which fills the fields in one pass. That pass also pushes the company id and
 * a downloads-report flag into the global com.obnomex.p4p.AppConfig instance. Timestamps use the
 * pattern yyyy-MM-dd HH:mm:ss and fall back to the epoch when they are missing or malformed.
 * Platform-dependent values such as feedback emails, the template zip URL and settings are chosen
 * from the App mode flags at parse time.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.p4p.App;

import java.io.DataOutput;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig implements AppDataCache.BinaryWritable {

	/**
	 * Per-country set of catalog resource names, filled only by fromJsonObject from the arrays
	 * under countryPdfPlaceJSON.
	 */
	public class CountryPlaces {
		private String pubPdfPlacesJson;
		private String advertisementsJson;
		private String categoriesJson;
		private String pdfCategoriesJson;
		private String avCategoriesJson;
		private String pubPdfPlacesZip;

		public String getAdvertisementsJson() {
			return advertisementsJson;
		}

		public String getAvCategoriesJson() {
			return avCategoriesJson;
		}

		public String getCategoriesJson() {
			return categoriesJson;
		}

		public String getPdfCategoriesJson() {
			return pdfCategoriesJson;
		}

		public String getPubPdfPlacesZip() {
			return pubPdfPlacesZip;
		}
	}

	/**
	 * One entry of the filesHTML object: the map key becomes name, and modified is parsed with the
	 * enclosing config's dateFormat. It must therefore be created through an AppConfig instance
	 * (appConfig.new HtmlFile), and a malformed modified value throws ParseException out of the
	 * constructor.
	 */
	public class HtmlFile {
		public final String name;
		public final String url;
		public final Date modified;

		public HtmlFile(String name, JSONObject jso) throws ParseException {
			this.name = name;
			url = jso.optString("url", null);
			String sModified = jso.optString("modified", null);
			modified = AppConfig.this.dateFormat.parse(sModified);
		}
	}

	/**
	 * Parses a single JSON object; the raw input string is kept as configJson and is what toString
	 * returns.
	 */
	public static AppConfig fromJson(String json) throws JSONException {
		return fromJsonObject(new JSONObject(json), json);
	}

	/**
	 * Scans an array of per-app configs and parses the first object whose appId equals the given
	 * id. Entries without appId are skipped, and null is returned when nothing matches or the
	 * array is empty.
	 */
	public static AppConfig fromJsonForApp(String json, String appId) throws JSONException {
		JSONArray jsa = new JSONArray(json);
		for (int ii = 0; ii < jsa.length(); ii++) {
			JSONObject jso = jsa.getJSONObject(ii);
			if (jso.has("appId") && jso.getString("appId").equals(appId)) {
				// The stored configJson is the re-serialized matching object, not the whole array
				// text.
				return fromJsonObject(jso, jso.toString());
			}
		}
		return null;
	}

	/**
	 * Keys read with getString, getInt or getJSONObject are required and throw JSONException when
	 * absent, which aborts the whole parse; opt* keys fall back to empty strings, null or the
	 * given defaults. The global config is updated (company id, downloads flag) before later
	 * required keys are read, so a parse that throws can still have changed it.
	 */
	private static AppConfig fromJsonObject(JSONObject jso, String json) throws JSONException {

		// Local formatter for every *Update timestamp below; HtmlFile instead uses the instance's
		// own dateFormat, which has the same pattern.
		SimpleDateFormat sdf =	new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		AppConfig appConfig = new AppConfig();

		appConfig.configJson = json;
		appConfig.countryPlaces = new HashMap<String, CountryPlaces>();

		appConfig.advertisementsJson = jso.getString("advertisementsJSON");

		appConfig.advertisementsJsonUpdate = jso.getString("advertisementsJSONUpdate");
		// Any parse failure leaves the date at the epoch (0 ms), so it sorts before any real
		// timestamp, while the raw string is kept unchanged for its getter.
		try {
			appConfig.advertisementsUpdateDate = sdf.parse(appConfig.advertisementsJsonUpdate);
		} catch (Throwable t) {
			appConfig.advertisementsUpdateDate = new Date(0);
		}
		appConfig.appId = jso.getString("appId");

		appConfig.categoriesJson = jso.optString("categoriesJSON");

		appConfig.categoriesJsonUpdate = jso.optString("categoriesJSONUpdate");
		// optString yields an empty string for a missing key, which fails to parse and so also
		// ends at the epoch.
		try {
			appConfig.categoriesUpdateDate = sdf.parse(appConfig.categoriesJsonUpdate);
		} catch (Throwable t) {
			appConfig.categoriesUpdateDate = new Date(0);
		}

		appConfig.pdfCategoriesJson = jso.getString("pdfCategoriesJSON");
		appConfig.pdfCategoriesJsonUpdate = jso.getString("pdfCategoriesJSONUpdate");
		try {
			appConfig.pdfCategoriesUpdateDate = sdf.parse(appConfig.pdfCategoriesJsonUpdate);
		} catch (Throwable t) {
			appConfig.pdfCategoriesUpdateDate = new Date(0);
		}

		appConfig.avCategoriesJsonUpdate = jso.optString("avCategoriesJSONUpdate");
		try {
			appConfig.avCategoriesUpdateDate = sdf.parse(appConfig.avCategoriesJsonUpdate);
		} catch (Throwable t) {
			appConfig.avCategoriesUpdateDate = new Date(0);
		}

		appConfig.companyId = jso.getInt("companyId");
		// The company id reaches the global singleton as soon as it is read, before the rest of
		// the object is validated.
		com.obnomex.p4p.AppConfig.instance.setCompanyId(appConfig.companyId);

		appConfig.companyName = jso.getString("companyName");
		appConfig.couponCheck = jso.getString("couponCheck");
		appConfig.crashreportUrl = jso.getString("crashreportURL");
		appConfig.appIdUrl = jso.getString("getAppIdUrl");
		appConfig.minVersion = jso.getString("minVersion");
		appConfig.paymentsBuyV2 = jso.getString("paymentsBuyV2");
		appConfig.paymentsList = jso.getString("paymentsList");
		appConfig.paymentsProbeAbo = jso.getString("paymentsProbeAbo");

		appConfig.pdfPlacesJsonUpdate = jso.getString("pdfPlacesJSONUpdate");
		try {
			appConfig.pdfPlacesUpdateDate = sdf.parse(appConfig.pdfPlacesJsonUpdate);
		} catch (Throwable t) {
			appConfig.pdfPlacesUpdateDate = new Date(0);
		}

		appConfig.productsJson = jso.getString("productsJSON");

		appConfig.productsJsonUpdate = jso.getString("productsJSONUpdate");
		try {
			appConfig.productsUpdateDate = sdf.parse(appConfig.productsJsonUpdate);
		} catch (Throwable t) {
			appConfig.productsUpdateDate = new Date(0);
		}

		appConfig.pubPdfPlacesJson = jso.getString("pubPdfPlacesJSON");
		appConfig.pubPdfPlacesJsonZip = jso.getString("pubPdfPlacesJSONZIP");

		// Bundles are optional: a missing URL or modified value gives empty strings and an epoch
		// update date.
		appConfig.bundlesJsonUrl = jso.optString("bundlesJSONUrl");

		appConfig.bundlesJsonModified = jso.optString("bundlesJSONModified");
		try {
			appConfig.bundlesUpdateDate = sdf.parse(appConfig.bundlesJsonModified);
		} catch (Throwable t) {
			appConfig.bundlesUpdateDate = new Date(0);
		}

		appConfig.pushServerUrl = jso.getString("pushServerUrl");
		appConfig.ratePopup = jso.optBoolean("ratePopup", false);
		appConfig.registerDeviceUrl = jso.getString("registerDeviceUrl");
		appConfig.renderTimeout = jso.getInt("renderTimeout");
		appConfig.topTitleLimit = jso.getInt("topTitleLimit");
		appConfig.unregisterDeviceUrl = jso.getString("unregisterDeviceUrl");
		appConfig.updateText = jso.getString("updateText");

		// has plus getString keeps these null when absent, unlike optString, which would give an
		// empty string.
		appConfig.impressumUrl = jso.has("impressumUrl") ? jso.getString("impressumUrl") : null;
		appConfig.impressumModified = jso.has("impressumModified") ? jso.getString("impressumModified") : null;
		appConfig.privacyUrl = jso.has("privacyUrl") ? jso.getString("privacyUrl") : null;
		appConfig.privacyModified = jso.has("privacyModified") ? jso.getString("privacyModified") : null;

		// optJSONObject returns null when filesHTML is absent; the resulting exception from
		// keys(), and any HtmlFile ParseException, are caught below. htmlFiles then keeps the
		// entries added before the failure, and it is an empty list when the key is missing.
		appConfig.filesHtml = jso.optJSONObject("filesHTML");
		try {
			appConfig.htmlFiles = new ArrayList<HtmlFile>();
			for (Iterator<String> ii = appConfig.filesHtml.keys(); ii.hasNext();) {
				String key = ii.next();
				HtmlFile htmlFile = appConfig.new HtmlFile(key, appConfig.filesHtml.getJSONObject(key));
				appConfig.htmlFiles.add(htmlFile);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		appConfig.setResetFlagUrl = jso.getString("setResetFlagUrl");
		appConfig.resetAppIdUrl = jso.getString("resetAppIdUrl");
		appConfig.jtsvAboServerUrl = jso.has("jtsvAboServerUrl") ? jso.getString("jtsvAboServerUrl") :  null;
		appConfig.inAppMsg = jso.optBoolean("inAppMsg", false);

		appConfig.p4plifeApiUrl = jso.optString("p4plifeApiUrl", null);

		// The parameters map is always created, so getParameter returns null rather than throwing
		// for an unknown name or when the config has no parameters object.
		appConfig.parameters = new HashMap<String, String>();
		if (jso.has("parameters")) {
			JSONObject jso2 = jso.getJSONObject("parameters");
			for (Iterator<String> ii = jso2.keys(); ii.hasNext();) {
				String key = ii.next();
				String val = jso2.getString(key);
				appConfig.parameters.put(key, val);
			}
		}

		// A missing or blank minimum version falls back to the running app's own version, read
		// through the global config's appVersion with the application context; each of the three
		// platform values is handled the same way.
		appConfig.minAndroidAppVersion = jso.optString("minAndroidAppVersion", null);
		if (appConfig.minAndroidAppVersion == null || appConfig.minAndroidAppVersion.length() <= 0) {
			appConfig.minAndroidAppVersion = com.obnomex.p4p.AppConfig.instance.appVersion(App.getInstance().getApplicationContext());
		}
		appConfig.minKindleAppVersion = jso.optString("minKindleAppVersion", null);
		if (appConfig.minKindleAppVersion == null || appConfig.minKindleAppVersion.length() <= 0) {
			appConfig.minKindleAppVersion = com.obnomex.p4p.AppConfig.instance.appVersion(App.getInstance().getApplicationContext());
		}
		appConfig.minBlackberryAppVersion = jso.optString("minBlackberryAppVersion", null);
		if (appConfig.minBlackberryAppVersion == null || appConfig.minBlackberryAppVersion.length() <= 0) {
			appConfig.minBlackberryAppVersion = com.obnomex.p4p.AppConfig.instance.appVersion(App.getInstance().getApplicationContext());
		}

		// optString gives an empty string when settings is absent; PlatformSettings.parse cannot
		// parse that and returns null, so getSettingsObject may be null.
		appConfig.settingsJson = jso.optString("settings");
		appConfig.settings = PlatformSettings.parse(appConfig.settingsJson);

		// Store links default to empty strings, never null.
		appConfig.appStoreLink = jso.optString("appStoreLink", "");
		appConfig.androidStoreLink = jso.optString("androidStoreLink", "");
		appConfig.kindleStoreLink = jso.optString("kindleStoreLink", "");
		appConfig.blackberryStoreLink = jso.optString("blackberryStoreLink", "");

		// Defaults to the epoch-start timestamp written in the same pattern as the other dates.
		appConfig.androidPricesCsvModified = jso.has("androidPricesCsvModified") ? jso.getString("androidPricesCsvModified")
				: "1970-01-01 00:00:00";
		appConfig.androidPricesCsvUrl = jso.has("androidPricesCsvUrl") ? jso.getString("androidPricesCsvUrl") : null;

		appConfig.externalAbo = jso.optString("externalAbo", null);
		appConfig.downloadsReportUrl = jso.optString("downloadsReportUrl", null);
		// The downloads flag in the app config is turned on only for a non-empty report URL.
		com.obnomex.p4p.AppConfig.instance.setOverrideFlag(appConfig.downloadsReportUrl != null && appConfig.downloadsReportUrl.length() > 0);

		// messageActive is numeric, and any value above zero enables the messages: 1 gives true,
		// while 0 or a missing key gives false.
		boolean messageActive = jso.optInt("messageActive", 0) > 0;
		appConfig.helloMessages = TutorialManager.create(jso.optJSONObject("helloMessages"), messageActive);

		// Required key, holding one array of objects per country key. A fresh CountryPlaces is
		// created per country but shared across that array, so with several objects the last one's
		// values win; an empty array adds nothing for that country.
		JSONObject countryPdfPlaceJSON = jso.getJSONObject("countryPdfPlaceJSON");
		for (Iterator<String> ii = countryPdfPlaceJSON.keys(); ii.hasNext();) {
			CountryPlaces cp = appConfig.new CountryPlaces();
			String country = ii.next();
			JSONArray jsa2 = countryPdfPlaceJSON.getJSONArray(country);
			for (int jj = 0; jj < jsa2.length(); jj++) {
				JSONObject jso2 = jsa2.getJSONObject(jj);
				cp.pubPdfPlacesZip = jso2.getString("pubPdfPlacesJSONZIP");
				cp.advertisementsJson = jso2.getString("advertisementsJSON");
				cp.pubPdfPlacesJson = jso2.getString("pubPdfPlacesJSON");
				cp.categoriesJson = jso2.getString("categoriesJSON");
				cp.pdfCategoriesJson = jso2.getString("pdfCategoriesJSON");
				cp.avCategoriesJson = jso2.optString("avCategoriesJSON");
				appConfig.countryPlaces.put(country, cp);
			}
		}

		// Demo mode takes priority over offline mode when choosing the platform key; otherwise the
		// Android key is used.
		String feedbackEmailKey = "feedbackEmailAndroid";
		if (App.getInstance().isDemoMode()) {
			feedbackEmailKey = "feedbackEmailKindle";
		} else if (App.getInstance().isOffline()) {
			feedbackEmailKey = "feedbackEmailBlackberry";
		}

		// fall back to the generic key when no platform specific one is present
		JSONObject feedbackEmailJSO = null;
		if (!jso.has(feedbackEmailKey)) {
			feedbackEmailKey = "feedbackEmail";
			if (jso.has(feedbackEmailKey)) {
				feedbackEmailJSO = jso.getJSONObject(feedbackEmailKey);
			}
		} else {
			feedbackEmailJSO = jso.getJSONObject(feedbackEmailKey);
		}

		appConfig.feedbackEmails = new HashMap<String, String>();
		for (Iterator<String> ii = feedbackEmailJSO.keys(); ii.hasNext();) {
			String key = ii.next();
			String val = feedbackEmailJSO.getString(key);
			appConfig.feedbackEmails.put(key, val);
		}

		// Both rich-media values are read as a pair: if either key is missing, both are reset to
		// null, so callers see both or neither.
		try {
			appConfig.richmediaIconsZipModified = jso.getString("richmediaIconsZipModified");
			appConfig.richmediaIconsZipUrl = jso.getString("richmediaIconsZipUrl");
		} catch (Throwable t) {
			appConfig.richmediaIconsZipModified = null;
			appConfig.richmediaIconsZipUrl = null;
		}

		appConfig.avTemplateZipModified = jso.optString("avTemplateZipModified", null);

		try {
			// When the modified value is null or malformed, parse throws and the millis stay 0.
			appConfig.avTemplateZipModifiedMillis = sdf.parse(appConfig.avTemplateZipModified).getTime();
		} catch (Throwable t) {
			appConfig.avTemplateZipModifiedMillis = 0;
		}

		// The Android key is tried first and is replaced by the demo-mode key only when that mode
		// is on and the key exists; the generic key is used when the URL is still null. Example:
		// demo mode with only the generic key present gives null from the Android lookup, the demo
		// lookup defaults to that null, and the generic value is used.
		appConfig.avTemplateZipUrl = jso.optString("avTemplateZipAndroidUrl", null);
		if(App.getInstance().isDemoMode()) {
			appConfig.avTemplateZipUrl = jso.optString("avTemplateZipKindleUrl", appConfig.avTemplateZipUrl);
		}
		if(appConfig.avTemplateZipUrl == null) {
			appConfig.avTemplateZipUrl = jso.optString("avTemplateZipUrl", null);
		}

		appConfig.akamaiUrl = jso.optString("akamaiUrl");

		// Only the exact string "1" enables this; "true", "0" or a missing key all give false.
		appConfig.probeAboOncePerApp = jso.optString("probeAboOncePerApp", "0").equals("1");

		appConfig.openIssueCollectorUrl = jso.optString("openIssueCollectorUrl", null);

		return appConfig;
	}

	private Date advertisementsUpdateDate;
	private String advertisementsJsonUpdate;
	private String advertisementsJson;
	private Date categoriesUpdateDate;
	private String categoriesJsonUpdate;
	private String categoriesJson;
	private int companyId;
	private String companyName;
	private String couponCheck;
	private String crashreportUrl;
	private String paymentsList;
	private Date pdfCategoriesUpdateDate;
	private String pdfCategoriesJsonUpdate;
	private String pdfCategoriesJson;
	private String paymentsBuyV2;
	private String paymentsProbeAbo;
	private Date avCategoriesUpdateDate;
	private String avCategoriesJsonUpdate;
	private Date pdfPlacesUpdateDate;
	private String pdfPlacesJsonUpdate;
	private Date productsUpdateDate;
	private String productsJsonUpdate;
	private Date bundlesUpdateDate;
	private String bundlesJsonModified;
	private String bundlesJsonUrl;
	private String productsJson;
	private String updateText;
	private String pushServerUrl;
	private String registerDeviceUrl;
	private String unregisterDeviceUrl;
	private int renderTimeout;
	private int topTitleLimit;
	private String pubPdfPlacesJson;
	private String pubPdfPlacesJsonZip;
	private String appIdUrl;
	private boolean ratePopup;
	private String minVersion;
	private String impressumUrl;
	private String impressumModified;
	private String privacyUrl;
	private String privacyModified;
	private JSONObject filesHtml;
	private String setResetFlagUrl;
	private String resetAppIdUrl;
	private String jtsvAboServerUrl;
	private HashMap<String, String> parameters = null;
	private String externalAbo = null;
	private boolean probeAboOncePerApp = false;
	private String downloadsReportUrl = null;
	private String appStoreLink;
	private String androidStoreLink;
	private String kindleStoreLink;
	private String blackberryStoreLink;
	private String androidPricesCsvModified;
	private String androidPricesCsvUrl;
	private HashMap<String, CountryPlaces> countryPlaces;

	private HashMap<String, String> feedbackEmails;
	private String richmediaIconsZipUrl;
	private String richmediaIconsZipModified;
	private String avTemplateZipModified;
	private long avTemplateZipModifiedMillis = 0;

	private String p4plifeApiUrl;
	private String akamaiUrl;
	private String openIssueCollectorUrl;

	public HashMap<String, String> getFeedbackEmails() {
		return feedbackEmails;
	}

	private String minAndroidAppVersion;
	private String minKindleAppVersion;
	private String minBlackberryAppVersion;
	private String appId;

	private List<HtmlFile> htmlFiles;

	/**
	 * Read only by HtmlFile; there is one formatter per config instance.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public List<HtmlFile> getHtmlFiles() {
		return htmlFiles;
	}

	public String getAppIdUrl() {
		return appIdUrl;
	}

	/**
	 * These three lookups go through the parameters map and return null when the named parameter
	 * is absent.
	 */
	public String getGpIgnoredProds() {
		return parameters.get("gpIgnoredProds");
	}

	public String getGpProductMapping() {
		return parameters.get("gpProductMapping");
	}

	public String getGoogleSubsConfig() {
		return parameters.get("googleSubsConfig");
	}

	private TutorialManager helloMessages;

	public TutorialManager getHelloMessages() {
		return helloMessages;
	}

	public String getImpressumUrl() {
		return impressumUrl;
	}

	public String getImpressumModified() {
		return impressumModified;
	}

	private boolean inAppMsg;

	public boolean isInAppMsg() {
		return inAppMsg;
	}

	public String getKindleStoreLink() {
		return kindleStoreLink;
	}

	public String getMinAndroidAppVersion() {
		return minAndroidAppVersion;
	}

	public String getMinBlackberryAppVersion() {
		return minBlackberryAppVersion;
	}

	public String getMinKindleAppVersion() {
		return minKindleAppVersion;
	}

	public String getP4plifeApiUrl() {
		return p4plifeApiUrl;
	}

	public String getParameter(String parameterName) {
		return parameters.get(parameterName);
	}

	/** Base URL of the messaging server (in-app messages, push confirmations, channels). */
	public String getMessagingUrl() {
		return getParameter("messagingUrl");
	}

	public HashMap<String, String> getParameters() {
		return parameters;
	}

	public String getExternalAbo() {
		return externalAbo;
	}

	public String getPaymentsBuyV2() {
		return paymentsBuyV2;
	}

	public String getPaymentsList() {
		return paymentsList;
	}

	public String getPaymentsProbeAbo() {
		return paymentsProbeAbo;
	}

	public String getPdfCategoriesJson() {
		return pdfCategoriesJson;
	}

	public String getPdfCategoriesJsonUpdate() {
		return pdfCategoriesJsonUpdate;
	}

	public Date getPdfCategoriesUpdateDate() {
		return pdfCategoriesUpdateDate;
	}

	public String getPdfPlacesJsonUpdate() {
		return pdfPlacesJsonUpdate;
	}

	public Date getPdfPlacesUpdateDate() {
		return pdfPlacesUpdateDate;
	}

	public String getProductsJson() {
		return productsJson;
	}

	public String getProductsJsonUpdate() {
		return productsJsonUpdate;
	}

	public Date getProductsUpdateDate() {
		return productsUpdateDate;
	}

	public boolean isValid() {
		return true;
	}

	public String getPushServerUrl() {
		return pushServerUrl;
	}

	public String getAdvertisementsJsonUpdate() {
		return advertisementsJsonUpdate;
	}

	public String getRegisterDeviceUrl() {
		return registerDeviceUrl;
	}

	public Date getAdvertisementsUpdateDate() {
		return advertisementsUpdateDate;
	}

	public String getResetAppIdUrl() {
		return resetAppIdUrl;
	}

	public String getAkamaiUrl() { return this.akamaiUrl; }

	public String getRichmediaIconsZipModified() {
		return richmediaIconsZipModified;
	}

	public String getAndroidStoreLink() {
		return androidStoreLink;
	}

	public String getRichmediaIconsZipUrl() {
		return richmediaIconsZipUrl;
	}

	public String getAppId() {
		return appId;
	}

	public String getSetResetFlagUrl() {
		return setResetFlagUrl;
	}

	private PlatformSettings settings;

	public PlatformSettings getSettingsObject() {
		return settings;
	}
	private String configJson;

	public String getConfigJson() {
		return configJson;
	}

	private String settingsJson;

	public String getSettingsJson() {
		return settingsJson;
	}

	public String getUnregisterDeviceUrl() {
		return unregisterDeviceUrl;
	}

	public String getAvCategoriesJsonUpdate() {
		return avCategoriesJsonUpdate;
	}

	public String getUpdateText() {
		return updateText;
	}

	public Date getAvCategoriesUpdateDate() {
		return avCategoriesUpdateDate;
	}

	public long getAvTemplateZipModifiedMillis() {
		return avTemplateZipModifiedMillis;
	}

	private String avTemplateZipUrl;

	public String getAvTemplateZipUrl() {
		return avTemplateZipUrl;
	}

	public String getBlackberryStoreLink() {
		return blackberryStoreLink;
	}

	private Date dataDate;

	public void setDataDate(Date dataDate) {
		this.dataDate = dataDate;
	}

	public String getBundlesJsonModified() {
		return bundlesJsonModified;
	}

	public Date getBundlesUpdateDate() {
		return bundlesUpdateDate;
	}

	public String getBundlesJsonUrl() {
		return bundlesJsonUrl;
	}

	public String getCategoriesJsonUpdate() {
		return categoriesJsonUpdate;
	}

	public Date getCategoriesUpdateDate() {
		return categoriesUpdateDate;
	}

	public int getCompanyId() {
		return companyId;
	}

	/**
	 * Returns null for a country key that had no entries under countryPdfPlaceJSON.
	 */
	public CountryPlaces getCountryPlaces(String key) {
		return countryPlaces.get(key);
	}

	/**
	 * The external subscription check URL ("jtsvAboServerUrl"); null when the config has none.
	 */
	public String getAboCheckUrl() {
		return jtsvAboServerUrl;
	}

	public String getCouponCheck() {
		return couponCheck;
	}

	public String getPrivacyModified() {
		return privacyModified;
	}

	public String getPrivacyUrl() {
		return privacyUrl;
	}

	@Override
	public void write(DataOutput arg0) {
		// nothing is written
	}

	/**
	 * Returns the JSON text the config was parsed from, or "noData" when none was stored.
	 */
	@Override
	public String toString() {
		if (this.configJson != null)
			return this.configJson;
		return "noData";
	}

}
