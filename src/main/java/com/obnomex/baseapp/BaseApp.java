/*
 * Application object that configures the reader's services at startup and sorts the catalog's
 * product groups into two lists, groups whose latest issue is not a bundle and groups whose latest
 * issue is a bundle, which back the PDF and the HTML app mode. resetAppState fills those lists and
 * the Post, Post-H and SONN fields, and most lookups (selected region, counterpart groups,
 * same-date issues) read them afterwards. onStoreLoaded opens the encrypted caches for restored
 * history and document bundles, which prepareAppState and openIssue then use. Opening an issue
 * records a pending document, and onStateChanged opens it once its download or bundle finishes.
 * The class also acts as the IssueFilter registered with the purchase database.
 */
package com.obnomex.baseapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;
import com.obnomex.baseapp.news.PublisherSubscriptionCheck;
import com.obnomex.baseapp.news.ContentLoader;
import com.obnomex.baseapp.news.IssueListLoader;
import com.obnomex.baseapp.news.SsoErrorDialog;
import com.obnomex.baseapp.bundle.DocumentBundle;
import com.obnomex.baseapp.bundle.DocumentBundleStore;
import com.obnomex.baseapp.podcast.model.player.media.AudioPlayer;
import com.obnomex.baseapp.util.DialogFactory;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.ArticleCache;
import com.obnomex.baseapp.xmlfeatures.ArticleSearch;
import com.obnomex.baseapp.xmlfeatures.DocumentListCache;
import com.obnomex.baseapp.xmlfeatures.ThemeMonitor;
import com.obnomex.baseapp.xmlfeatures.BookmarkSyncManager;
import com.obnomex.events.EventPoster;
import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.StorageManager;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.ValidationTask;
import com.obnomex.p4p.PageLoadTask;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.catalog.Product2;
import com.obnomex.p4p.catalog.PurchaseStore;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.IssueFilter;
import com.obnomex.p4p.catalog.IssueStore;
import com.obnomex.p4p.catalog.PackageResolver;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.catalog.SubscriptionCheck;
import com.obnomex.p4p.catalog.Supplement;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudManagerFactory;
import com.obnomex.p4p.media.MediaStore;
import com.obnomex.p4p.PrintAboApi.ProductSubscription;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pushlib.GcmPushManager;
import com.obnomex.util.DateUtils;
import com.obnomex.util.download.Download;
import com.obnomex.util.thumbs.ThumbsManager;
import com.obnomex.util.speech.TtsSpeaker;

import de.rponline.smartphone.R;
import pay.lib.PayLib;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BaseApp extends App implements IssueFilter {

	public static final String CLASS_NAME = BaseApp.class.getSimpleName();

	// ===========================================================
	// Fields
	// ===========================================================

	private static BaseApp instance = null;
	/**
	 * Set by resetAppState from the short names "Post", "Post-H" and "SONN"; each stays null when
	 * the catalog has no such group.
	 */
	protected ProductGroup postGroup, postHGroup, sonnGroup;
	protected boolean modeFlag = false;

	/**
	 * Groups whose latest issue is not a bundle, filled by resetAppState and sorted by group name;
	 * findPdfIssue and findCounterpartGroup search it.
	 */
	protected List<ProductGroup> regularGroups = new ArrayList<ProductGroup>();
	/**
	 * Groups whose latest issue is a bundle, filled by resetAppState; getSubscribedGroups returns
	 * this list and the HTML-side lookups search it.
	 */
	protected List<ProductGroup> freeGroups = new ArrayList<ProductGroup>();
	/**
	 * Restored archive documents per group; null until onStoreLoaded runs in historical mode, and
	 * attachHistoryDocs does nothing while it is null.
	 */
	private DocumentListCache historicalRestore;
	/**
	 * Created and loaded in onStoreLoaded; openIssue and onStateChanged look up a bundle issue's
	 * DocumentBundle here.
	 */
	private DocumentBundleStore documentBundles;
	private DialogFactory cacheStore;
	private AudioPlayer audioPlayer;
	/**
	 * Text lists keyed by issue id, read by getPlaces.
	 */
	private SparseArray<String[]> documentTexts = new SparseArray<>();

	// ===========================================================
	// Getters & Setters
	// ===========================================================
	public static BaseApp getInstance() {
		// Returns the object stored by onCreate.
		return instance;
	}

	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

	}

	public boolean isDocumentSharingEnabled() {
		return true;
	}

	public boolean isPostDoc(Issue doc) {
		// True for issues of either the PDF ("Post") or the HTML ("Post-H") main group; the match
		// is exact and case-sensitive.
		return isPostGroup(doc.getGroup()) || isPostHGroup(doc.getGroup());
	}

	public boolean isPostGroup(ProductGroup grp) {
		// A null short name is compared as the empty string, so it never matches and cannot throw.
		return (grp.getShortName() != null ? grp.getShortName() : "").equals("Post");
	}

	public boolean isPostHGroup(ProductGroup grp) {
		return (grp.getShortName() != null ? grp.getShortName() : "").equals("Post-H");
	}

	public boolean isAutoRegion() {
		return false;
	}

	public boolean isRecentRegionChange() {
		return DateUtils.isSameDayOfDates(getLastRegionChangeDate(), new Date());
	}

	public boolean isMagazine(ProductGroup grp) {
		// The product type is compared case-insensitively, so "magazine" and "MAGAZINE" both
		// count.
		String typ = grp.getProduct().getType();
		if (typ.equalsIgnoreCase("MAGAZINE"))
			return true;

		return false;
	}

	public boolean isMagazine() {
		// Uses the region resolved by getSelectedGroup, not the current edition.
		return isMagazine(getSelectedGroup());
	}

	public boolean isMagazineDoc(Issue doc) {
		return isMagazine(doc.getGroup());
	}

	public boolean isPrismaGroup(ProductGroup grp) {
		// Null-safe and case-insensitive, unlike isSonnGroup.
		return grp != null && grp.getShortName() != null && grp.getShortName().equalsIgnoreCase("Prisma");
	}

	public boolean isPrismaDoc(Issue doc) {
		return isPrismaGroup(doc.getGroup());
	}

	public ProductGroup findPrismaGroup(Issue doc) {
		// Searches the full catalog list rather than the sorted region lists, because
		// resetAppState leaves Prisma groups out of them; the doc argument is not used.
		List<ProductGroup> lst = getAppState().getPrefs().getIssueList();
		if (lst != null && lst.size() > 0) {
			for (ProductGroup grp : lst) {
				if (isPrismaGroup(grp)) {
					return grp;
				}
			}
		}
		return null;
	}

	public boolean isPrpGroup(ProductGroup grp) {
		return grp != null && grp.getShortName() != null && grp.getShortName().equalsIgnoreCase("PRP");
	}

	public boolean isPrpDoc(Issue doc) {
		return isPrpGroup(doc.getGroup());
	}

	public ProductGroup findPrpGroup(Issue doc) {
		// For bundle issues the PRP sub group is looked up on the counterpart group, e.g. an issue
		// of "Düs-H" searches the sub groups of "Düs".
		boolean bundle = doc.isBundle();
		ProductGroup grp = doc.getGroup();
		if (bundle) {
			grp = findCounterpartGroup(grp);
		}
		if (grp != null && grp.getSubGroups() != null) {
			for (ProductGroup subGrp : grp.getSubGroups()) {
				// Exact, case-sensitive match on "PRP", while isPrpGroup ignores case.
				if (subGrp.getShortName().equals("PRP")) {
					return subGrp;
				}
			}
		}
		return null;
	}

	public boolean isSonnGroup(ProductGroup grp) {
		if (grp == null)
			return false;
		// Exact, case-sensitive match on the SONN code.
		return grp.getShortName().equals("SONN");
	}

	public boolean isSingleRegion() {
		return false;
	}

	public ProductGroup getSonnGroup() {
		return sonnGroup;
	}

	public boolean isAdsEnabled() {
		return true;
	}

	/**
	 * True when the actual width resource reaches the tablet threshold resource.
	 */
	public boolean isTablet() {
		int minwidth = getResources().getInteger(R.integer.min_tablet_swdp);
		int actwidth = getResources().getInteger(R.integer.swdp);
		return actwidth >= minwidth;

	}

	public boolean isPhone() {
		return !isTablet();
	}

	public boolean isSubscribedGroup(ProductGroup grp) {
		// A group counts as subscribed when its latest issue is a bundle; with no latest issue it
		// counts as free.
		if (grp != null) {
			if (grp.getLatestDocument() != null) {
				return grp.getLatestDocument().isBundle();
			}
		}
		return false;

	}

	public boolean isFreeGroup(ProductGroup grp) {
		return !isSubscribedGroup(grp);
	}

	public boolean isHistoricalMode() {
		return true;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@Override
	protected AppConfig createConfig() {
		AppSettings.load();
		// AppSettings.load runs first so that every AppSettings.current field read here is
		// populated; the same server URL fills three endpoint slots.
		AppConfig res = new AppConfig(getAppKey(), AppSettings.current.appVersion, getAppTitle(),
				AppSettings.current.cacheKey, AppSettings.current.serverUrl, AppSettings.current.serverUrl,
				AppSettings.current.serverUrl,
				AppSettings.current.rootUrl,
				AppSettings.current.timeout,
				"", "",
				AppSettings.current.amKey, AppSettings.current.archiveKey, AppSettings.current.couponPrefix,
				getAppKey(), "", AppSettings.current.restoredAboPrefix,
				AppSettings.current.companiesUrl);

		res.setAppKey(getAppKey());
		// Demo mode leaves the analytics id null so no live key is set.
		res.analyticsId = isDemoMode() ? null : AppSettings.current.liveKey;
		AppConfig.loggingEnabled = true;

		AppConfig.defaultStage = R.layout.hello_message_dialog_fullscreen;
		AppConfig.initialStage = R.layout.in_app_message_dialog_fullscreen;
		AppConfig.minVersion = 10;

		AppConfig.searchEnabled = true;

		AppConfig.notificationsEnabled = isNotificationsEnabled();
		setActivityClass(MainActivity.class);

		// Thumbnail memory limits in KB: 2 * 1024 = 2048 for the trim step and 2 * 16384 = 32768
		// for the RAM limit.
		ThumbsManager.trimPercentKb = 2 * 1024;
		ThumbsManager.ramLimitKb = 2 * 16384;

		// Install the issue store and reader builders before the first issue is opened, since
		// these configure global reader behaviour.
		Issue.setStore(new PackageResolver());
		PdfReader.Builder pdfReaderBuilder = new PdfReader.Builder(this, PdfActivity.class);
		pdfReaderBuilder.setArticleViewActivityClass(PdfArticleActivity.class);
		pdfReaderBuilder.build();

		AppConfig.bookmarksEnabled = AppConfig.cloudBookmarksEnabled = true;
		AppConfig.cloudEnabled = true;
		CloudManager.setFactory(new CloudManagerFactory());
		// The flag was set true just above, so cloud bookmarks are always initialized here.
		if (AppConfig.cloudEnabled) {
			CloudBookmarkManager.initialize(getApplicationContext());
		}
		// Media archives go into a ".zips" folder inside the app's external files directory.
		MediaStore.init(new File(getExternalFilesDir(null), ".zips"));

		new HtmlReader.Config(this, HtmlActivity.class).apply();

		TtsSpeaker.mode = 2;
		return res;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// enable multidex support
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Remote WebView debugging is turned on only when the build is not live.
		WebView.setWebContentsDebuggingEnabled(AppConfig.isLive == false);
		FirebaseApp.initializeApp(getApplicationContext());
		// getInstance returns null until onCreate has run.
		instance = this;
		// Registers the provider used by the auto-download service for this app.
		AutoDownloadService.setProvider(new AutoDownloadProvider());
	}

	@Override
	protected void initPayLib() {

		// App.initializeServices sets PayLib up; the player and dialog factory are created only
		// once.
		if (isDemoMode()) {
			// Demo mode initializes the payment library without a key.
			PayLib.initNull(getApplicationContext());
		} else {
			PayLib.initWithKey(getApplicationContext(), AppSettings.current.payKey, false);
		}

		if (cacheStore == null) {
			cacheStore = new DialogFactory();
		}
		if (audioPlayer == null) {
			audioPlayer = new AudioPlayer(this);
		}

	}

	@Override
	public void onNetworkStateChanged(boolean connected) {
		// Refreshes the UI on every connectivity change, connected or not.
		getActivity().updateUi();
		// When the state status is 3 it is set back to 1 before a sync is requested.
		if (getAppState().getStatus() == 3) {
			getAppState().setStatus(1);
			onSyncRequested();
		}
	}

	@Override
	protected String getMainProcessName() {
		return "de.rponline.smartphone";
	}

	public void setBoardingDone(boolean val) {
		App.getAppPreferencesEditor().putBoolean("boardingDone", val).commit();
	}

	public boolean isBoardingDone() {
		return App.getAppPreferences().getBoolean("boardingDone", false);
	}

	public boolean isBoardingSupported() {

		return true;
	}

	public String getSupportUrl() {
		return AppSettings.current.ssoPassword;
	}

	public String getContactUrl() {
		return AppSettings.current.ssoUser;
	}

	public String getAboUrl(boolean ignoreExternal) {
		// A non-empty server parameter "externalAboUrl" overrides the configured subscription URL
		// unless ignoreExternal is true; null or empty falls back to AppSettings.
		String url = App.getInstance().getAppState().getData().getParameter("externalAboUrl");
		if (!ignoreExternal && url != null && !url.isEmpty()) {
			return url;
		}
		return AppSettings.current.aboUrl;
	}

	public DialogFactory getCacheStore() {
		return cacheStore;
	}

	private String getAvShareUrlFormat() {
		// Empty when saveShareUrlFormat has never stored a server format; formatShareUrl then uses
		// the built-in format.
		return App.getAppPreferences().getString("avShareUrlFormat", "");
	}

	public boolean isLegacyMode() {
		return false;
	}

	public ProductGroup getCurrentGroup() {
		// In HTML mode the current group is the "Post-H" group, otherwise "Post"; either may be
		// null if the catalog lacks it.
		return isHtmlMode() ? postHGroup : postGroup;
	}

	public List<ProductGroup> getRegularGroups() {
		return regularGroups;
	}

	public List<ProductGroup> getSubscribedGroups() {
		return freeGroups;
	}

	public List<ProductGroup> getAllGroups() {
		// Returns a new list, regular groups first, then the bundle groups; getSelectedGroup
		// relies on this order for its fallback.
		List<ProductGroup> res = new ArrayList<ProductGroup>();
		res.addAll(regularGroups);
		res.addAll(freeGroups);
		return res;

	}

	@Override
	public synchronized boolean applyServerEntitlements(final List<ProductSubscription> entList, final AppState state,
	    final PurchaseStore cache, final IssueStore fileStore,
	    final boolean remove_missing_magazines, final boolean dropAllIfShopError) {
		// The superclass applies the entitlements first; afterwards this object is registered
		// again as a source on the purchase database.
		boolean res = super.applyServerEntitlements(entList, state, cache, fileStore,
				remove_missing_magazines, dropAllIfShopError);

		getDatabase().addSource(this);

		// Theme tracking is told about the login only when entitlements were applied and
		// ThemeMonitor has been initialized.
		if (res) {
			if (this.isHistoricalMode()) {
				if (ThemeMonitor.getInstance() != null) {
					ThemeMonitor.getInstance().onLogin(state, cache);
				}
			}
		}

		return res;
	}

	@Override
	public AppState prepareAppState(AppState state) {
		if (this.isHistoricalMode()) {
			// Restored archive issues are merged into the groups before the state is used.
			attachHistoryDocs(state);
		}

		if (!state.isReady() && getActivity() != null) {
			// The state check task is started on the UI thread and only when an activity exists;
			// without one nothing is started.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					new StateCheckTask().start(
							new Void[]{null});
				}
			});
		}

		return state;
	}

	public String getGroupTitle(ProductGroup grp) {
		// Falls back to the group name when the full name is null or empty.
		if (grp.getFullName() != null && !grp.getFullName().isEmpty()) {
			return grp.getFullName();
		} else {
			return grp.getGroupName();
		}
	}

	public synchronized List<ProductGroup> getAdditionalPdfGroups() {
		List<ProductGroup> res = new ArrayList<>();
		// Stored as comma-separated group ids, e.g. "12,34" yields the groups with ids 12 and 34
		// if the catalog has them.
		String groupStr = App.getAppPreferences().getString("selectedAdditionalPdfGroupsId", "");
		String[] groupArr = groupStr.split(",");
		for (String group : groupArr) {
			try {
				// Non-numeric pieces, including the single empty piece from an empty preference,
				// throw here and are skipped, so an empty setting yields an empty list.
				int grpId = Integer.valueOf(group);
				ProductGroup grp = App.getInstance().getAppState().getPrefs().findIssueById(grpId);
				if (grp != null) {
					res.add(grp);
				}
			} catch (Throwable ignore) {

			}
		}
		return res;

	}

	public void saveAdditionalPdfGroups(List<ProductGroup> groups) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < groups.size(); i++) {
			b.append(groups.get(i).getGroupId());
			if (i < groups.size()) {
				b.append(",");
			}
		}
		// Saving the selection also stamps today as the region change date, which
		// isRecentRegionChange checks.
		App.getAppPreferencesEditor().putString("selectedAdditionalPdfGroupsId", b.toString()).commit();
		updateRegionChangeDate();
	}

	public boolean isAdditionalPdfEnabled() {
		return false;
	}

	@Override
	public String[] getPlaces(Issue doc) {
		// An issue without an entry gets an empty array, never null.
		String[] res = this.documentTexts.get(doc.getId());
		return res == null ? new String[0] : res;
	}

	public List<Supplement> getSameDateItems(Issue doc) {
		Date date = new Date(Long.MAX_VALUE);
		List<Supplement> res = new ArrayList<Supplement>();

		// Only the PRP sub group of the issue's group (or of its counterpart for bundles) is
		// searched; with none, the result is empty.
		ProductGroup grp = findPrpGroup(doc);
		if (grp == null)
			return res;

		IssueStore fs = App.getInstance().getFileStore();

		for (Issue e : grp.getDocuments()) {
			// Date.equals compares to the millisecond, so only issues with the identical full
			// release timestamp are included.
			if (doc.getReleaseDateFull().equals(e.getReleaseDateFull())) {
				res.add(fs.buildEntry(e));

			}
		}

		return res;
	}

	public List<Supplement> getPreviewItems(Issue doc) {

		List<Supplement> items = new ArrayList<Supplement>();

		ProductGroup grp = findPrismaGroup(doc);
		if (grp == null)
			return items;

		IssueStore fs = App.getInstance().getFileStore();

		// At most one entry: the latest Prisma issue, if there is one.
		if (grp.getLatestDocument() != null) {
			items.add(fs.buildEntry(grp.getLatestDocument()));

		}

		return items;
	}

	// merges the archived issues into the catalog groups and their sub groups
	private void attachHistoryDocs(AppState state) {
		if (this.historicalRestore != null) {
			IssueStore fs = getFileStore();

			for (ProductGroup grp : state.getPrefs().getIssueList()) {

				// Each restored issue is added to the catalog preferences on every pass, but to a
				// group's document list and the file store only when the list does not already
				// contain it.
				List<Issue> histDocs = this.historicalRestore.getDocuments(grp);
				if (histDocs != null) {
					for (Issue i : histDocs) {
						state.getPrefs().addIssue(i);
						if (!grp.getDocuments().contains(i)) {
							grp.getDocuments().add(i);
							if (fs != null) {
								fs.addIssue(i, false);
							}

						}

					}
				}

				// now add sub groups docs as well
				if (grp.getSubGroups() != null && grp.getSubGroups().size() > 0) {
					// Sub groups are merged the same way, because lookups like findPrpGroup read
					// sub group documents directly.
					for (ProductGroup subGrp : grp.getSubGroups()) {
						histDocs = this.historicalRestore.getDocuments(subGrp);
						if (histDocs != null) {
							for (Issue i : histDocs) {
								state.getPrefs().addIssue(i);
								if (!subGrp.getDocuments().contains(i)) {
									Log.d("HistRest", "add doc " + i.getId() + " for subgroup "
											+ subGrp.getGroupId());
									subGrp.getDocuments().add(i);

									if (fs != null) {
										fs.addIssue(i, false);
									}

								}
							}

						}
					}
				}

			}
			if (fs != null) {
				// One save after all groups instead of one per added issue.
				fs.save();
			}

		}

	}

	@Override
	protected void onStoreLoaded(IssueStore fs) {
		super.onStoreLoaded(fs);

		if (this.isHistoricalMode()) {
			// Bookmark cache must exist before the history and article caches that follow are
			// used.
			BookmarkSyncManager.initBookmarkCache(getApplicationContext());

			// Cache files are named by the MD5 of a fixed label and encrypted with a key built
			// from the label plus the device id, so each cache is tied to this device.
			String fileName = ClientSettings.md5(".historicalRestore");
			File file = new File(getStorageDir(), fileName);
			this.historicalRestore = new DocumentListCache(file.getAbsolutePath(),
					AppConfig.instance.encryptWithCacheKey("historicalRestore" + ClientSettings.getDeviceId()));
			this.historicalRestore.load();

			fileName = ClientSettings.md5(".articles");
			ArticleCache.initialize(new File(getStorageDir(), fileName).getAbsolutePath());
			// Page cache is reloaded after the article cache is pointed at its file.
			PageCache.getInstance().reload();

			fileName = ClientSettings.md5(".themen");
			ThemeMonitor.init(new File(getStorageDir(), fileName).getAbsolutePath());
			ArticleSearch.init();

		}

		// The bundle store is opened in every mode, not only historical mode, since bundle issues
		// are opened through it.
		String fileName = ClientSettings.md5(".documentBundlesManager");
		File file = new File(getStorageDir(), fileName);
		this.documentBundles = new DocumentBundleStore(file.getAbsolutePath(),
				AppConfig.instance.encryptWithCacheKey("documentBundlesManager" + ClientSettings.getDeviceId()));
		this.documentBundles.load();
		// With the stores loaded, old issues are deleted if auto-delete is on (the task checks).
		new ArticleListLoader().executeCompat();
	}

	public DocumentListCache getHistoricalRestore() {
		return this.historicalRestore;
	}

	public boolean isPdfModeFromReader() {
		SharedPreferences shp = App.getAppPreferences();
		return shp.getBoolean("change_mode_to_pdf_from_reader_key", false);
	}

	public boolean isHtmlModeFromReader() {
		SharedPreferences shp = App.getAppPreferences();
		return shp.getBoolean("change_mode_to_html_from_reader_key", false);
	}

	public void setPdfModeFromReader(boolean b) {
		App.getAppPreferencesEditor().putBoolean("change_mode_to_pdf_from_reader_key", b).commit();
	}

	public void setHtmlModeFromReader(boolean b) {
		App.getAppPreferencesEditor().putBoolean("change_mode_to_html_from_reader_key", b).commit();
	}

	public Issue findSameDateDocument(Issue doc) {

		ProductGroup grp = null;
		// Sunday bundle issues are paired with the SONN group; all others, or a Sunday with no
		// SONN group, use the counterpart group.
		if (isSunday(doc) && doc.isBundle()) {
			grp = getSonnGroup();
		}

		if (grp == null) {
			grp = findCounterpartGroup(doc.getGroup());
		}
		if (grp == null)
			return null;

		// Returns the first issue of that group on the same release date, or null when there is
		// none.
		List<Issue> lst = grp.documentsOn(doc.getReleaseDateFull());

		if (lst != null && lst.size() > 0) {
			return lst.get(0);
		} else {
			return null;
		}
	}

	public Issue findHtmlIssue(Issue doc) {
		// Defaults to the first bundle group, so an empty list throws; if no group is named
		// "<code>-H" the default group is used.
		ProductGroup grp = freeGroups.get(0);
		String code = doc.getGroup().getShortName() + "-H";
		for (ProductGroup grpX : freeGroups) {
			if (grpX.getShortName().equals(code)) {
				grp = grpX;
				break;
			}
		}
		// Falls back to the group's latest issue when it has nothing on that date.
		List<Issue> lst = grp.documentsOn(doc.getReleaseDateFull());
		if (lst != null && lst.size() > 0) {
			return lst.get(0);
		}
		return grp.getLatestDocument();
	}

	public Issue findPdfIssue(Issue doc) {
		ProductGroup grp = regularGroups.get(0);
		// Drops the last two characters of the short name, e.g. "Düs-H" becomes "Düs"; names
		// shorter than two characters make substring throw.
		String code = doc.getGroup().getShortName().substring(0, doc.getGroup().getShortName().length() - 2);
		for (ProductGroup grpX : regularGroups) {
			if (grpX.getShortName().equals(code)) {
				grp = grpX;
				break;
			}
		}
		List<Issue> lst = grp.documentsOn(doc.getReleaseDateFull());
		if (lst != null && lst.size() > 0) {
			return lst.get(0);
		}
		return grp.getLatestDocument();
	}

	@Override
	public Date clampToExpiry(Issue doc, Date date) {
		// Sunday issues keep the given date instead of the superclass's expiry clamp.
		if (isSunday(doc)) {
			return date;
		}
		return super.clampToExpiry(doc, date);
	}

	public boolean isSunday(Issue iss) {
		Date date = iss.getReleaseDateFull();

		// Uses the device's default time zone and locale to decide the weekday.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;

	}

	// maps a group to its "-H" counterpart and back
	public ProductGroup findCounterpartGroup(ProductGroup grp) {
		ProductGroup res = null;
		String id = grp.getShortName();
		// A group whose latest issue is not a bundle maps to "<name>-H" among the bundle groups,
		// e.g. "Düs" to "Düs-H"; otherwise the last two characters are removed and the regular
		// groups are searched, e.g. "Düs-H" to "Düs". Returns null when no group matches.
		if (this.isFreeGroup(grp)) {
			String freeId = id + "-H";
			for (ProductGroup grpX : freeGroups) {
				if (grpX.getShortName().equals(freeId)) {
					res = grpX;
					break;
				}
			}

		} else {
			String regId = id.substring(0, id.length() - 2);
			for (ProductGroup grpX : regularGroups) {
				if (grpX.getShortName().equals(regId)) {
					res = grpX;
					break;
				}
			}

		}

		return res;
	}

	public String getAppKey() {
		return AppSettings.current.appKey;
	}

	public String getAppTitle() {
		return AppSettings.current.appTitle;
	}

	public boolean isWidgetEnabled() {
		return true;
	}

	public boolean isSearchEnabled() {
		return true;
	}

	public boolean isArticleModeEnabled() {
		return true;
	}

	public boolean isNewsEnabled() {
		return true;
	}

	public boolean isNotificationsEnabled() {
		return true;
	}

	public boolean isTtsEnabled() {
		return false;
	}

	public boolean isDarkModeEnabled() {
		return false;
	}

	@Override
	public boolean openIssue(Issue doc) {
		// Bundle issues are blocked with a dialog when storage is low; a failing space check is
		// ignored and the open continues.
		if (doc.isBundle()) {
			try {
				if (StorageManager.getInstance().isLowOnSpace(doc)) {
					getActivity().buildAndShowDialog(null,
							getString(R.string.lowMemoryWarning),
							getString(R.string.ok), null);
					return false;
				}
			} catch (Throwable ignore) {

			}
			final DocumentBundle docBund = getInstance().getDocumentBundles().findBundle(doc);

			// The pending document is recorded before the download starts so onStateChanged can
			// open it when the download reports progress.
			setPendingDocument(doc);

			// The bundle is looked up and downloaded through the bundle store; the result of
			// download is returned to the caller.
			return getInstance().getDocumentBundles().download(docBund);

		} else {
			setPendingDocument(doc);
			return super.openIssue(doc);

		}

	}

	private ProductGroup resolveGroup(ProductGroup current, boolean preferFree) {
		// Example: current "Düs" (not a bundle) has counterpart "Düs-H". With preferFree true,
		// "Düs-H" is not free, so it is returned; with preferFree false it is subscribed, so
		// resolveGroupOrDefault maps it back to "Düs". Without a counterpart, the first group of
		// the current group's own list kind is used.
		ProductGroup grp = findCounterpartGroup(current);
		if (grp == null) {
			return (isFreeGroup(current) ? freeGroups : regularGroups).get(0);

		} else {
			boolean okGrp = preferFree ? isFreeGroup(grp) : isSubscribedGroup(grp);
			return (okGrp ? resolveGroupOrDefault(grp) : grp);
		}

	}

	public ProductGroup resolveGroupOrDefault(ProductGroup current) {
		ProductGroup grp = findCounterpartGroup(current);
		if (grp == null) {
			// With no counterpart, the first group of the list that matches the current group's
			// kind is returned; an empty list throws.
			return (isFreeGroup(current) ? freeGroups : regularGroups).get(0);

		} else {
			return grp;
		}

	}

	public void applyRegionSelection(boolean preferFree) {
		ProductGroup grp1 = getSelectedGroup();

		// The group is resolved before the mode flag changes, because resolution depends only on
		// the group, while the region code default depends on the mode.
		grp1 = resolveGroup(grp1, preferFree);

		setAppModeHtml(preferFree);

		saveSelectedRegion(grp1);
		// Listeners receive the newly selected group after it is stored.
		EventPoster.post("ev_region_selected", grp1);
	}

	public synchronized int getFontLevel() {
		return fontPreferences().getInt("selectedFontLevel", 0);
	}

	public void setFontLevel(final int newLevel) {
		fontPreferences().edit().putInt("selectedFontLevel", newLevel).commit();
	}

	private SharedPreferences fontPreferences() {
		// Font settings live in their own preferences file, separate from the app preferences.
		return App.getInstance().getSharedPreferences("fontPreferences",
				Context.MODE_MULTI_PROCESS);
	}

	/** Whether the app asks for a login before it shows content (this build: CloneApp). */
	public boolean isLoginRequired() {
		return false;
	}

	/** Whether HTML issues may stand in where no PDF issue is there (this build: CloneApp). */
	public boolean allowsHtmlFallback() {
		return false;
	}

	public boolean hasVideoGallery() {
		return true;
	}

	/** In HTML mode the covers shown are those of the HTML issues. */
	public boolean hasHtmlCovers() {
		return isHtmlMode();
	}

	/** The edition of the current mode: the PDF or the HTML main group. */
	public ProductGroup getCurrentEdition() {
		return getCurrentGroup();
	}

	public boolean isEditionIssue(Issue issue) {
		// Compared by identity with the stored main groups, so a null group field never matches a
		// real issue's group.
		return issue.getGroup() == postGroup || issue.getGroup() == postHGroup;
	}

	public boolean isRegionalIssue(Issue issue) {
		return regularGroups.contains(issue.getGroup());
	}

	/** The default app mode is the PDF mode. */
	public boolean isDefaultAppMode() {
		return !isHtmlMode();
	}

	public void setDefaultAppMode(boolean pdf) {
		setAppModeHtml(!pdf);
	}

	public boolean isAppModeSwitchEnabled() {
		// The mode switch is offered only when the catalog contained a "Post-H" group at the last
		// resetAppState.
		return postHGroup != null;
	}

	public boolean isEveningPushEnabled() {
		return isNotificationsEnabled();
	}

	public boolean isHtmlMode() {
		return App.getAppPreferences().getBoolean("appModeHtml", false);
	}

	private void setAppModeHtml(boolean html) {
		App.getAppPreferencesEditor().putBoolean("appModeHtml", html).commit();
	}

	public synchronized Date getLastRegionChangeDate() {
		// The default is negative milliseconds, a date before the epoch, so a region that was
		// never changed never counts as changed today.
		return new Date(App.getAppPreferences().getLong("lastChangedLocalRegionDate",
				Integer.MIN_VALUE));
	}

	public synchronized ProductGroup getSelectedGroup() {
		String groupCode = getSelectedRegionCode();
		ProductGroup selectedGrp = null;
		List<ProductGroup> grps = getAllGroups();

		// Falls back to the first group (regular groups first) and throws if there are no groups
		// at all.
		selectedGrp = grps.get(0);
		for (int i = 0; i < grps.size(); i++) {
			ProductGroup grpX = grps.get(i);
			// A case-insensitive match on the saved region code wins immediately; until then the
			// most recent "Düs" group seen becomes the fallback.
			if (grpX.getShortName() != null && grpX.getShortName().equalsIgnoreCase(groupCode)) {// the region the user selected
				selectedGrp = grpX;
				break;
			} else if ("D\u00fcs".equalsIgnoreCase(grpX.getShortName())) {
				selectedGrp = grpX;
			}
		}

		return selectedGrp;
	}

	public synchronized String getSelectedRegionCode() {
		// The default region depends on the mode: "Düs-H" in HTML mode, "Düs" otherwise.
		String defRegion = isHtmlMode() ? "D\u00fcs-H" : "D\u00fcs";
		return App.getAppPreferences().getString("selectedRegionCode", defRegion);
	}

	public void saveSelectedRegion(ProductGroup selectedGroup) {

		App.getAppPreferencesEditor().putString("selectedRegionCode", selectedGroup.getShortName()).commit();

	}

	public void setSendingAppIdEnabled(boolean val) {
		App.getAppPreferencesEditor().putBoolean("prefSendingAppIdEnabled",
				val).commit();
		// Changing the setting starts a validation with the SSO subscription check found by
		// findContentManager, which may be null.
		ValidationTask task = new ValidationTask(findContentManager(), null);
		task.execute(new Void[0]);

	}

	public boolean isSendingAppIdEnabled() {
		return App.getAppPreferences().getBoolean("prefSendingAppIdEnabled",
				true);
	}

	public void updateRegionChangeDate() {
		App.getAppPreferencesEditor().putLong("lastChangedLocalRegionDate", System.currentTimeMillis()).commit();

	}

	@SuppressLint("ApplySharedPref")
	public void requestNotificationPermission(Activity a) {
		SharedPreferences shp = App.getAppPreferences();

		boolean shown = shp.getBoolean("prefNotificationPermissionShown", false);
		if (shown) {
			return;
		}
		// The flag is committed before asking, so the request is made at most once even if it
		// throws.
		shp.edit().putBoolean("prefNotificationPermissionShown", true).commit();
		try {
			GcmPushManager.getInstance().requestNotificationPermission(a);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<Issue> getRelatedDocuments(Issue doc) {
		List<Issue> result = new ArrayList<>();
		BaseApp app = BaseApp.getInstance();
		// Only additional PDF groups other than the issue's own group are checked, and only free
		// issues on the same release date are collected.
		for (ProductGroup grp : app.getAdditionalPdfGroups()) {
			if (doc.getGroupId() == grp.getGroupId()) {
				continue;
			}
			// A group with no list for that date ends the scan at once; later groups are not
			// checked.
			if (grp.documentsOn(doc.getReleaseDateFull()) != null) {
				for (Issue issue : grp.documentsOn(doc.getReleaseDateFull())) {
					if (issue.isFree()) {
						result.add(issue);
					}
				}

			} else {
				break;
			}
		}
		return result;

	}

	public SsoErrorDialog findContentManager() {
		try {
			// Returns the first registered subscription check that is an SsoErrorDialog; any error
			// while iterating yields null.
			for (SubscriptionCheck i : SubscriptionCheck.getAll()) {
				if (i instanceof SsoErrorDialog) {
					return (SsoErrorDialog) i;
				}
			}
		} catch (Throwable ignore) {

		}
		return null;
	}

	public AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}

	private Issue pendingDocument = null;
	private String pendingDocKey = null;

	public void setPendingDocument(Issue issue) {
		// Only one pending document is kept; a second open before the first completes does not
		// replace it.
		if (pendingDocument != null) {
			return;
		}
		this.pendingDocument = issue;
		// The download task's event name identifies which download completion belongs to the
		// pending issue.
		this.pendingDocKey = getIssueDownloadTask(issue).getEventName();

	}

	@Override
	public void onStateChanged(Download d) {
		// A loaded issue list is reloaded on every download state change.
		if (ContentLoader.getLoaded(IssueListLoader.class) != null) {
			new IssueListLoader().load();
		}

		if (this.pendingDocument == null || this.pendingDocKey == null) {
			return;
		}
		try {

			if (this.pendingDocument.isBundle()) {
				DocumentBundle docBundle = BaseApp.getInstance().getDocumentBundles().findBundle(this.pendingDocument);
				if (docBundle == null)
					return;
				// A bundle is opened only once it is fully downloaded; until then the pending
				// document is kept.
				if (docBundle.isDownloaded() == false) {
					return;
				}
				getActivity().openIssueByType(this.pendingDocument, -1, false);
			} else {

				// Non-bundle issues open only when the change comes from their own download; PDFs
				// use the PDF reader, others open by type.
				if (d.getEntry().getEventName().equals(this.pendingDocKey)) {
					if (pendingDocument.isPdf()) {
						getActivity().openPdfIssue(this.pendingDocument, -1, false);
					} else {
						getActivity().openIssueByType(this.pendingDocument, -1, false);
					}
				} else {
					return;
				}
			}
			// Clearing here allows setPendingDocument to accept the next issue.
			this.pendingDocument = null;
			this.pendingDocKey = null;
		} catch (Throwable e) {
			// On failure the pending state is dropped only if this change belonged to the pending
			// download, so unrelated downloads cannot discard it.
			if (d.getEntry().getEventName().equals(this.pendingDocKey)) {
				this.pendingDocument = null;
				this.pendingDocKey = null;
			}
		}

	}

	public boolean isSortingEnabled() {// group sorting ABC
		return true;
	}

	// keeps one accessible article per key, preferring the one of the selected group
	public List<Article> filterArticles(List<Article> list) {
		List<Article> res = new ArrayList<>();
		if (list == null)
			return res;

		// Articles are grouped by article id; articles with no issue are left out.
		Map<String, List<Article>> map = new HashMap<>(200);

		for (int i = 0; i < list.size(); i++) {
			Article a = list.get(i);
			if (a.getIssue() == null)
				continue;
			final String n = a.getArticleId();
			List<Article> lst = map.get(n);
			if (lst == null) {
				lst = new ArrayList<>();
				map.put(n, lst);
			}

			lst.add(a);

		}

		ProductGroup grp = getSelectedGroup();

		// Without a selected group every input article is returned unfiltered.
		if (grp == null) {

			res.addAll(list);
			return res;

		}

		for (Map.Entry<String, List<Article>> e : map.entrySet()) {
			final String key = e.getKey();
			Article found = null;
			final List<Article> lst = e.getValue();

			for (Article val : lst) {

				// First pass considers only articles whose issue the user can access: the first
				// accessible one is kept, but an accessible one from the selected group replaces
				// it and ends the search.
				if (!App.getInstance().getDatabase().hasAccess(val.getIssue())) {
					continue;

				}
				if (found == null) {
					if (val.getIssue().getGroupId() == grp.getGroupId()) {
						found = val;
						break;
					} else {
						found = val;
						continue;
					}
				}

				if (val.getIssue().getGroupId() == grp.getGroupId()) {// current selected group hit
					found = val;
					break;
				}

			}

			// When none is accessible, the same choice is made over all articles of that id, so
			// every id still contributes exactly one article.
			if (found == null) {
				for (Article val : lst) {
					if (found == null) {
						if (val.getIssue().getGroupId() == grp.getGroupId()) {
							found = val;
							break;
						} else {
							found = val;
							continue;
						}
					}

					if (val.getIssue().getGroupId() == grp.getGroupId()) {// current selected group hit
						found = val;
						break;
					}

				}
			}

			res.add(found);
		}

		// Articles are sorted by their natural ordering.
		Collections.sort(res);
		return res;
	}

	@Override
	public Locale getLocale() {
		return Locale.GERMAN;
	}

	@Override
	public boolean accepts(Issue doc) {
		// PRP, Prisma and free issues are always accepted, as is every issue on API level 22 or
		// lower.
		if (isPrpDoc(doc))
			return true;

		if (isPrismaDoc(doc))
			return true;
		if (doc.isFree())
			return true;

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
			return true;

		// Post issues are accepted only if a purchase record on their release date belongs to a
		// group that has an issue that day: a bundle issue needs a bundle there, a non-bundle
		// issue needs a PDF there.
		if (isPostDoc(doc)) {
			final PurchaseStore database = this.getDatabase();
			final List<PurchaseStore.Record> records = database.getRecords(doc.getReleaseDateFull());
			for (PurchaseStore.Record rec : records) {

				ProductGroup grp = App.getInstance().getAppState().getPrefs().findIssueById(rec.getAccountId());
				if (grp == null)
					continue;
				Issue grpDoc = grp.documentOn(doc.getReleaseDateFull());
				if (grpDoc == null)
					continue;

				if (doc.isBundle()) {
					if (grpDoc.isBundle()) {
						return true;
					}
				} else {
					if (!doc.isBundle()) {
						if (grpDoc.isPdf()) {
							return true;
						}
					}
				}

			}
		}

		return false;
	}

	@Override
	public boolean syncFromServer(AppState state, PurchaseStore cache, IssueStore fileStore,
	    boolean remove_missing_magazines, boolean dropAllIfShopError) {
		boolean restart = super.syncFromServer(state, cache, fileStore, remove_missing_magazines, dropAllIfShopError);

		// This object is registered again as a purchase database source after every sync.
		getDatabase().addSource(this);

		return restart;

	}

	@Override
	public AppState resetAppState(final AppState state) {
		// All derived fields are cleared first so groups that vanished from the catalog do not
		// linger.
		regularGroups.clear();
		freeGroups.clear();
		postGroup = null;
		postHGroup = null;
		sonnGroup = null;

		int len = state.getPrefs().getIssueList().size();
		List<ProductGroup> lst = state.getPrefs().getIssueList();

		for (int i = 0; i < len; i++) {
			String code = lst.get(i).getShortName();
			if (code == null) {
				code = "";
			}

			ProductGroup grp = lst.get(i);

			if (code.equals("Post")) {
				postGroup = grp;
			} else if (code.equals("Post-H")) {
				postHGroup = grp;
			} else if (code.equals("Prisma")) {
				// Prisma groups are never put in the region lists.
				continue;
			} else if (code.equals("SONN")) {

				sonnGroup = grp;
				// SONN is kept in its own field and joins a region list only in single-region
				// mode; isSingleRegion returns false here.
				if (isSingleRegion() == true) {
					List<ProductGroup> targetList = null;
					if (grp.getLatestDocument().isBundle() == false) {
						targetList = this.regularGroups;
					} else {
						targetList = this.freeGroups;
					}

					targetList.add(grp);
				}

				continue;
			} else if (grp.getLatestDocument() == null) {
				continue;
			} else if (grp.getProduct().getType().equalsIgnoreCase("MAGAZINE")) {
				continue;
			} else {
				List<ProductGroup> targetList = null;
				if (grp.getLatestDocument().isBundle() == false) {
					targetList = this.regularGroups;
				} else {
					targetList = this.freeGroups;
				}

				targetList.add(grp);

			}
		}

		if (isSortingEnabled()) {
			try {
				// Sorting errors are swallowed and leave the lists in catalog order.
				Collections.sort(regularGroups, ProductGroup.BY_GROUP_NAME);
				Collections.sort(freeGroups, ProductGroup.BY_GROUP_NAME);
			} catch (Throwable e) {
			}
		}

		String code = getSelectedRegionCode();
		// When the region is the default "Düs" (stored or not), the resolved group's short name is
		// written to preferences so the choice persists.
		if (code.equalsIgnoreCase("D\u00fcs")) {// store the default region in prefs
			ProductGroup grp = getSelectedGroup();
			if (grp != null) {
				saveSelectedRegion(grp);
			}
		}

		return state;

	}

	@Override
	protected void onAppIdChanged(final String aKey, final String aId) {
		super.onAppIdChanged(aKey, aId);
		if (this.isHistoricalMode()) {
			// In historical mode the theme monitor and the bookmark sync cache are reset for the
			// new app id.
			ThemeMonitor.getInstance().refresh(null);
			BookmarkSyncManager.getInstance().clear();
			BookmarkSyncManager.getInstance().reload();
		}
	}

	@Override
	protected void onStoreAttached(PurchaseStore cache) {
		super.onStoreAttached(cache);
		// Registers this object as a filter source on the purchase store as soon as it is
		// attached.
		cache.addSource(this);

		// The default subscription check is created here; the returned object is not kept.
		createDefaultManager();

	}

	public SubscriptionCheck createDefaultManager() {
		return new PublisherSubscriptionCheck();
	}

	public SubscriptionCheck createManager(String baseUrl, String tenant) {
		return new PublisherSubscriptionCheck(baseUrl, tenant);

	}

	public DocumentBundleStore getDocumentBundles() {
		return documentBundles;
	}

	public String getUrlForPage(int docId, String pageSpot, boolean sameDate) {

		if (sameDate) {
			// For bundle issues with sameDate set, the URL uses the counterpart issue of the same
			// release date when one exists.
			Issue currDoc = App.getInstance().getAppState().getPrefs().findIssue(docId);
			if (currDoc.isBundle()) {
				Issue sameDateDoc = findSameDateDocument(currDoc);
				if (sameDateDoc != null) {
					docId = sameDateDoc.getId();
				}
			}
		}

		return formatDocumentUrl(docId, pageSpot);
	}

	public String formatShareUrl(int doc_id, int page) {
		String avShareUrlFormat = getAvShareUrlFormat();
		// The server-provided format saved by saveShareUrlFormat takes precedence; the format
		// receives the document id, then the page.
		String shareUrl = (avShareUrlFormat == null || avShareUrlFormat.isEmpty()) ? AppSettings.current.shareUrlFormat
				: avShareUrlFormat;
		return String.format(shareUrl, doc_id, page);
	}

	public String formatDocumentUrl(int docId, String pageSpot) {
		// The page spot must be an integer string; anything else throws NumberFormatException.
		return formatShareUrl(docId, Integer.valueOf(pageSpot));
	}

	@Override
	public void onPushMessage(String url) {
		try {
			// Each push starts a page load for the current state; errors when starting it are
			// swallowed.
			PageLoadTask task = new PageLoadTask(getAppState());
			task.execute(new Void[]{null});

		} catch (Exception e) {
		}
	}

	public void saveShareUrlFormat() {
		String url = BaseApp.getInstance().getAppState().getData().getParameter("shareUrl");
		// Stores the server "shareUrl" parameter only when present and non-empty, so an earlier
		// stored format is kept otherwise.
		if (url == null || url.isEmpty()) {
			return;
		}
		App.getAppPreferencesEditor().putString("avShareUrlFormat", url).commit();
	}

	public String getGroupName(int groupId) {
		return getGroupTitle(getAppState().getPrefs().findIssueById(groupId));
	}

	public Set<String> createSet() {
		return new HashSet<String>();
	}

	@Override
	public Product2 getProductById(String guid) {
		List<Product2> result = new ArrayList<>();
		List<ProductGroup> all = getAppState().getPrefs().getIssueList();
		// The first non-SONN group holding the product wins; if only SONN or no group has it, the
		// superclass lookup is used.
		for (ProductGroup grp : all) {
			Product2 img = grp.getProduct(guid);
			if (img != null) {
				if (!isSonnGroup(grp)) {
					result.add(img);
				}
			}
		}
		if (!result.isEmpty()) {
			return result.get(0);
		} else {

			return super.getProductById(guid);
		}

	}

}
