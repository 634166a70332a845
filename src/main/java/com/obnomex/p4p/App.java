/*
 * Holds the process-wide application state: the login state loaded from the server, the encrypted
 * per-user purchase and archive stores, the SSO session and the analytics tracker. Purchases
 * reported by the billing library come in through onPurchased and onSubscribed and are written to
 * PurchaseStore by processPurchase, restoreSingleProduct or renewSubscription. flushPendingSaves
 * then hands unconfirmed records to submitPendingRecords, which reports each one to the server
 * through submitPurchaseRecord. In the other direction, syncFromServer fetches the server's
 * payment list and applyServerEntitlements rebuilds the local store from it. checkLoginState
 * starts a StateLoadTask, and refreshState reacts to the loaded status with dialogs and listener
 * callbacks. initUserStores must run before anything that uses getDatabase or getFileStore.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.PrintAboApi.ApiResult;
import com.obnomex.p4p.PrintAboApi.PdfOrder;
import com.obnomex.p4p.PrintAboApi.OrderStatus;
import com.obnomex.p4p.PrintAboApi.PdfPlaceInfo;
import com.obnomex.p4p.PrintAboApi.ProductSubscription;
import com.obnomex.p4p.PrintAboApi.SessionInfo;
import com.obnomex.p4p.catalog.BillingPeriod;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.IssueCatalog;
import com.obnomex.p4p.catalog.IssueFilter;
import com.obnomex.p4p.catalog.IssueStore;
import com.obnomex.p4p.catalog.Product2;
import com.obnomex.p4p.catalog.Product3;
import com.obnomex.p4p.catalog.Product4;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.catalog.PurchaseRecord;
import com.obnomex.p4p.catalog.PurchaseStore;
import com.obnomex.p4p.catalog.SubscriptionCheck;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.inappmsg.CouponHtmlTask;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.sso.SsoManager;
import com.obnomex.p4p.tracking.AnalyticsTracker;
import com.obnomex.p4p.tracking.AnalyticsTracker.PurchaseEvent;
import com.obnomex.p4p.tracking.AnalyticsTracker.ProductType;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.GcmPushManager;
import com.obnomex.util.DateUtils;
import com.obnomex.util.DebugLog;
import com.obnomex.util.DeviceId;
import com.obnomex.util.FileCache;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.AppStoreUtils;
import com.obnomex.util.download.CacheEntry;
import com.obnomex.util.download.DlManager;
import com.obnomex.util.download.Download;
import com.obnomex.util.download.DownloadObserver;
import com.obnomex.util.gui.UiTask;
import com.obnomex.util.cache.ImageCacheManager;
import com.obnomex.util.thumbs.ThumbsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import app.analytics.EventTracker;
import lib.common.Bootstrap;
import lib.common.CoreServices;
import lib.common.analytics.AnalyticsConfig;
import lib.common.analytics.AnalyticsManager;
import lib.common.analytics.AnalyticsParamProvider;
import pay.lib.PayLib;
import billing.google.GoogleBillingPayLib;
import lib.common.res.R;

import org.json.JSONArray;

/**
 * The billing library, the download manager, analytics and the event bus all call back into this
 * one instance through the interfaces it implements. Subclasses must supply getMainProcessName and
 * createConfig, and can override the empty hooks.
 */
public abstract class App extends Application implements UnregisterTask.DoneListener,
		DownloadObserver, PayLib.PurchaseListener, AnalyticsParamProvider, EventReceiver {
	/**
	 * Both executors are shared by the whole app and each has a single thread, so tasks posted to
	 * the same executor run one after another in order and never overlap.
	 */
	private static ScheduledExecutorService primaryExecutor = Executors.newSingleThreadScheduledExecutor();
	private static ScheduledExecutorService secondaryExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Assigned in onCreate. Until then the static helpers such as getAppPreferences and
	 * getSubscriptions have no instance to work with.
	 */
	private static App instance = null;
	/**
	 * These are the fallbacks that getAutoDeleteOldIssuesDays and isAutoDeleteEnabled return when
	 * the user has never stored a preference.
	 */
	protected static int defaultAutoDeleteDays = 7;
	public static int defaultRetryCount = 3;
	public static int defaultExpiryDays = 90;
	protected static boolean autoDeleteOldIssuesDefault = false;

	private P4PActivity activity;
	private FileCache fileCache;
	private SsoManager ssoSession;
	private InitListener initListener;
	/**
	 * The current login and configuration state. setAppState replaces it. checkLoginState drops it
	 * when the language no longer matches. Almost every purchase and sync method reads its catalog
	 * through getPrefs.
	 */
	private AppState appState;
	/**
	 * Created together with fileStore in initUserStores for the current user. Both stay null until
	 * that call.
	 */
	private PurchaseStore database;
	private IssueStore fileStore;
	/**
	 * checkLoginState starts a new StateLoadTask only while this is null. refreshState clears it
	 * unless the loaded state is a restored one.
	 */
	private CompatAsyncTask<Boolean, Void, AppState> loginTask = null;
	private boolean initialized = false;
	/**
	 * Non-null while a background submission is running. flushPendingSaves refuses to start a
	 * second one, and submitPendingRecords resets the field to null when it finishes.
	 */
	private Thread saveThread = null;
	private CompatAsyncTask<Void, Void, Boolean> restoreTask = null;
	private Class<?> activityClass = null;
	private ErrorDialogTask dialogTask = null;
	/**
	 * Lazily parsed cache of the ignored-products list used by isAppIdPurchased. refreshState
	 * resets it so that the next check reads the newly loaded configuration.
	 */
	private HashSet<String> appIdSet = null;
	private AnalyticsTracker statisticsManager = null;
	private AppInfo storage = null;
	private P4PHttp settings = null;
	protected boolean firstStartOnDevice = false;

	public static App getInstance() {
		return instance;
	}

	/**
	 * Returns a new Vector copied from the price info's products. It is empty when there is no
	 * price info, and null when any step throws, for example when there is no instance or no state
	 * yet. isSubscribed treats null as "no subscriptions".
	 */
	public static Vector<Product3> getSubscriptions() {
		Vector<Product3> subs = new Vector<Product3>();
		try {
			if (getInstance().getAppState().getPriceInfo() != null) {
				subs.addAll(getInstance().getAppState().getPriceInfo().getProducts());
			}
			return subs;
		} catch (Throwable t) {
			return null;
		}
	}

	public static ScheduledExecutorService getSecondaryExecutor() {
		return secondaryExecutor;
	}

	public static ScheduledExecutorService getPrimaryExecutor() {
		return primaryExecutor;
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
	 */
	public static SharedPreferences getAppPreferences() {
		return getInstance().getSharedPreferences("appPreferences", 0);
	}

	public static SharedPreferences.Editor getAppPreferencesEditor() {
		return getAppPreferences().edit();
	}

	/**
	 * This base version always throws. The NoSuchMethodException cause marks it as the version
	 * that has not been overridden; a subclass that uses app ids must override it.
	 */
	@Override
	public void onDone(boolean success) {
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet",
				new NoSuchMethodException());
	}

	protected void onAppResumedHook() {
	}

	/**
	 * Sends the completed purchase to the server and, on success, stores what the server granted.
	 * A payment whose period is not 1 becomes a licence in every group that sells its product. A
	 * period of 1 becomes a purchase of one issue. Returns true only when a catalog exists and
	 * both the request and the server's answer succeed with a payments list. A transport failure
	 * stores the request locally instead; a server rejection stores nothing.
	 */
	public boolean processPurchaseResponse(Product4 relProd, String key, String tokenStr, String orderId, double price,
			String currency) {
		ApiResult<OrderStatus> response = PrintAboApi.orderProduct(relProd, key, appState.getData().getPaymentsBuyV2(), tokenStr,
				orderId, Double.toString(price), currency);
		// The catalog is null when no state has been loaded, and in that case no payment is
		// applied even if the server accepted the order.
		IssueCatalog catalog = getAppState() == null ? null : getAppState().getPrefs();
		PurchaseStore store = getDatabase();

		if (catalog != null && response.success && response.value.success && response.value.payments != null) {
			for (int j = 0; j < response.value.payments.size(); j++) {
				ProductSubscription subscription = response.value.payments.get(j);
				ProductGroup group = catalog.findIssueById(subscription.groupId);
				// One Calendar is reused for every purchase record. setTime resets it each time,
				// so the added days never pile up across records.
				Calendar end = Calendar.getInstance();

				for (PrintAboApi.PurchaseRecord pur : subscription.purchases) {
					end.setTime(pur.parsedDate);
					// The end is the purchase date plus its days. For example, a purchase on day
					// 10 of the year with days 30 ends on day 40.
					end.add(Calendar.DAY_OF_YEAR, pur.days);

					PurchaseEvent event = new PurchaseEvent(key).withAmount(Double.toString(price)).withCurrency(currency)
							.withOriginalProduct(orderId).withGpToken(tokenStr);

					getStatisticsManager().trackPurchase(subscription.productId, ProductType.BUNDLE,
							subscription.issueId, subscription.groupId, pur.parsedDate, end.getTime(), event);
					// A subscriptionPeriod of exactly 1 takes the single-issue branch; every other
					// value is treated as a licence period.
					if (subscription.subscriptionPeriod != 1) {
						for (ProductGroup g : catalog.getIssueList()) {
							if (g.hasProduct(subscription.productId)) {
								store.addLicenceForProductId(g, subscription.productId, subscription.subscriptionPeriod,
										pur.parsedDate, end.getTime(), key, tokenStr, orderId);
							}
						}
					} else {
						// The issue is looked up in three steps: first the group's catalog, then
						// the local archive, then the issue released on the purchase date, which
						// is used only if its single product id matches case-insensitively.
						Issue issue = group.getDocumentById(subscription.issueId);
						if (issue == null) {
							issue = fileStore.findById(subscription.issueId);
						}
						// fall back to the issue released on the purchase date if it belongs to the same product
						if (issue == null) {
							Issue nearest = group.documentOn(pur.parsedDate);
							if (nearest != null) {
								Product2 nearestProduct = nearest.getSingleProduct();
								if (nearestProduct != null && nearestProduct.getProductId().equalsIgnoreCase(subscription.productId)) {
									issue = nearest;
								}
							}
						}

						if (issue != null) {
							getDatabase().addPurchase(issue, subscription.productId, key, tokenStr, orderId);
						} else if (AppConfig.allowUnmatchedPurchases) {
							store.putPurchase(group, subscription.issueId, pur.parsedDate, subscription.productId, key,
									tokenStr, orderId);
						}
					}
				}
			}
			return true;
		}
		// Only a failed request, where success is false, is recorded locally for a later retry. A
		// request that reached the server but was rejected returns false with nothing stored.
		if (!response.success) {
			getDatabase().recordPurchaseFromRequest(relProd, key, tokenStr, orderId, Double.toString(price), currency);
		}
		return false;
	}

	protected void onStateInvalidatedHook() {
	}

	/**
	 * Grants a local trial licence for the product named by place.productId in the root group,
	 * over the period that buildPeriod derives from place.date. The key is built from the root id
	 * and the ISO release date, as in android.probeAbo.<rootId>.<isoDate>, so repeated calls for
	 * the same issue use the same key.
	 */
	public void startProbeAbo(Issue first, PdfPlaceInfo place, boolean open) {
		Product2 innerProd = first.getGroup().getRoot().getProduct(place.productId);
		String key = "android.probeAbo." + first.getGroup().getRootId() + "." + AppConfig.dateFormatIso.format(first.getReleaseDateFull());
		PurchaseStore.PeriodData permitted = PurchaseStore.buildPeriod(innerProd, place.date, first);
		getInstance().getDatabase().addLicenceWithReceipt(first.getGroup().getRoot(), innerProd, permitted.start,
				permitted.end, key, null, null, null, null);
		// Starts a background submission of unconfirmed records, but only if some exist and no
		// submission is already running.
		getInstance().flushPendingSaves(true);
		if (open) {
			openIssue(first);
		}
	}

	protected void onAppIdChanged(String newId, String oldId) {
	}

	public boolean handlePurchase(PurchaseRecord info, String key, boolean open) {
		return processPurchase(info, key, open, false);
	}

	protected void onStoreLoaded(IssueStore fileStore) {
	}

	/**
	 * Stores a billing purchase according to the product type and returns whether it counts as
	 * done. With restored true, the record is written under the order number, or restoredAboPrefix
	 * plus key, and is never sent to the server here. When done, the issue is opened if open is
	 * set, the record is handed back to PayLib.restorePurchases, and its reminder is removed.
	 */
	public boolean processPurchase(PurchaseRecord info, String key, boolean open, boolean restored) {
		if (info == null) {
			return false;
		}
		// The done flag starts true on every build except the one selected by the build-type check
		// in AppConfig. On that build it becomes true only when the record was already synced or
		// the server accepts it.
		boolean toasted = !AppConfig.isAmazonBuild();

		switch (info.getProduct().getType()) {
			case SINGLE_PURCHASE: {
				PurchaseStore store = getDatabase();
				Issue account = info.getAccount();
				Product2 prod = info.getProduct();
				if (restored) {
					// Restored records use the store's order number as their id when one exists,
					// and otherwise restoredAboPrefix joined with key.
					String id = info.getOrderNumber() != null ? info.getOrderNumber() : AppConfig.instance.restoredAboPrefix + key;
					store.addPurchaseForProduct(account, prod, id, info.getPurchaseToken(), info.getReceiptId());
				} else {
					PurchaseStore.Record result = store.recordPurchase(account, prod, key, info.getPurchaseToken(),
							info.getReceiptId(), info.getPriceText(), info.getReceiptId());
					if (AppConfig.isAmazonBuild()) {
						if (result.isSynced()) {
							toasted = true;
						} else {
							toasted = submitPurchaseRecord(result);
							if (toasted) {
								getDatabase().removeReminder(info);
								getDatabase().save();
							}
						}
					}
				}

				// the same issue may also be sold in other groups sharing this product
				if (AppConfig.crossGroupPurchases && isSubscribed(info.getProduct()) && info.getAccount() != null) {
					// Copies the purchase into every other group that sells the same product,
					// using that group's issue released on the same day. Groups without an issue
					// on that date are skipped.
					AppState state = this.appState;
					if (state != null && state.getPrefs() != null) {
						for (ProductGroup group : this.appState.getPrefs().getIssueList()) {
							if (group.hasProduct(info.getProduct().getProductId())
									&& info.getAccount().getGroupId() != group.getGroupId()) {
								Issue issue = group.documentOn(info.getAccount().getReleaseDateFull());
								if (issue != null) {
									if (restored) {
										String id = info.getOrderNumber() != null ? info.getOrderNumber()
												: AppConfig.instance.restoredAboPrefix + key;
										getDatabase().addPurchaseForProduct(issue, info.getProduct(), id,
												info.getPurchaseToken(), info.getReceiptId());
										// A restored copy is written without submission, and
										// continue moves on to the next group.
										continue;
									}
									PurchaseStore.Record result = getDatabase().recordPurchase(issue, info.getProduct(), key,
											info.getPurchaseToken(), info.getReceiptId(), info.getPriceText(),
											info.getReceiptId());
									if (AppConfig.isAmazonBuild()) {
										if (result.isSynced()) {
											toasted = true;
											// A copy that is already synced counts as done and is
											// not submitted again.
											continue;
										}
										toasted = submitPurchaseRecord(result);
										if (toasted) {
											getDatabase().removeReminder(info);
											getDatabase().save();
										}
									}
								}
							}
						}
					}
				}
				break;
			}
			case ABO_180:
			case ABO_30:
			case ABO_365:
			case ABO_60:
			case ABO_90:
			case ABO_XDAYS: {
				// The licence period starts from the server date held in ClientSettings, not from
				// the device clock.
				PurchaseStore.PeriodData permitted = PurchaseStore.buildPeriod(info.getProduct(),
						ClientSettings.getInstance().getServerDate(), info.getAccount());
				PurchaseStore store = getDatabase();
				ProductGroup group = info.findAccount();
				Product2 prod = info.getProduct();
				if (restored) {
					String id = info.getOrderNumber() != null ? info.getOrderNumber() : AppConfig.instance.restoredAboPrefix + key;
					store.addLicenceForProduct(group, prod, permitted.start, permitted.end, id, info.getPurchaseToken(),
							info.getReceiptId());
					break;
				}
				// On the build type flagged in AppConfig, the new licence is submitted straight
				// away. On every other build it waits for flushPendingSaves.
				PurchaseStore.Licence result = store.addLicenceWithReceipt(group, prod, permitted.start, permitted.end,
						key, info.getPurchaseToken(), info.getReceiptId(), info.getPriceText(), info.getReceiptId());
				if (AppConfig.isAmazonBuild()) {
					toasted = submitPurchaseRecord(result);
					if (toasted) {
						getDatabase().removeReminder(info);
						getDatabase().save();
					}
				}
				break;
			}
			default:
				break;
		}

		// Runs for every product type, including those that fell through to default, so any
		// unconfirmed records are queued in the background.
		getInstance().flushPendingSaves(true);
		if (open && toasted) {
			openIssue(info.getAccount());
		}

		if (toasted) {
			List<PurchaseRecord> purchaseRecords = new ArrayList<PurchaseRecord>();
			purchaseRecords.add(info);
			// The restore call receives a list that holds only this purchase.
			PayLib.getInstance().restorePurchases(purchaseRecords);
			getDatabase().removeReminder(info);
		}
		return toasted;
	}

	protected void onPurchaseResult(ApiResult<OrderStatus> result) {
	}

	/**
	 * Looks the id up in the current catalog. Both the state and its prefs must already be loaded.
	 */
	public Product2 getProductById(String id) {
		return getAppState().getPrefs().findPublisher(id);
	}

	public void onPushMessage(String message) {
	}

	public void onNetworkStateChanged(boolean connected) {
	}

	/** NetworkMonitor's status updates reach onNetworkStateChanged while a screen shows a state. */
	@Override
	public boolean uiEvent(String evtName, Object data) {
		if (getActivity() != null && getAppState() != null) {
			// Any network type other than NONE counts as connected. The event is always reported
			// as handled.
			onNetworkStateChanged(data != NetworkMonitor.NetworkType.NONE);
		}
		return true;
	}

	/**
	 * The app comes back to the foreground after it was idle.
	 */
	protected void onResume() {
		onAppResumed();
	}

	protected void onAppResumed() {
		// The cloud is resumed only when it is enabled in AppConfig and CloudManager reports that
		// it is ready.
		if (AppConfig.cloudEnabled && CloudManager.isReady()) {
			CloudManager.getInstance().resume();
		}
		onAppResumedHook();
	}

	protected void onSsoIdChanged(String newSsoId) {
	}

	protected void invalidateState() {
		getInstance().getAppState().invalidate();
		Log.i("AppLifeCycle", "state invalidated");
		onStateInvalidatedHook();
	}

	/**
	 * Created on first use through the overridable createSettings.
	 */
	public P4PHttp getSettings() {
		if (settings == null) {
			settings = createSettings();
		}
		return settings;
	}

	/**
	 * Called after a state load to act on its numeric status. It first closes the timeout dialog,
	 * drops the cached app ids and applies the server's product mapping. Status 3, 100, -1, -1000
	 * and -1001 each end in their own action and return early. Other statuses, including 1 and 2,
	 * go on to post evAppInitDone, notify a single listener and show pending messages. Example: a
	 * status of 100 with an activity shows the update text with a store link and then returns.
	 */
	public synchronized void refreshState() {
		stopDialog();
		appIdSet = null;
		registerPushToken(this.appState);
		// Clearing loginTask lets the next checkLoginState start a new load. A restored state
		// keeps its task.
		if (this.appState != null && !this.appState.isRestored()) {
			loginTask = null;
		}

		if (this.appState == null) {
			// With no state yet, a placeholder with status -1000 is created. It bypasses the
			// dialog checks, which apply only to an existing state, and goes straight to notifying
			// listeners.
			this.appState = new AppState(-1000);
		} else {
			if (this.appState.getStatus() == 3) {
				try {
					// A NoSuchMethodException cause comes from the base setAppId, so it is
					// rethrown to make a missing override fail. Any other failure is ignored. In
					// every case the method returns without notifying listeners.
					setAppId(this.appState.loginResult.appId);
				} catch (IllegalStateException e) {
					if (e.getCause() instanceof NoSuchMethodException) {
						throw e;
					}
				} catch (Throwable ignored) {
				}
				return;
			}
			if (this.appState.getStatus() == 100 && getActivity() != null) {
				com.obnomex.p4p.catalog.AppConfig config = this.appState.getData();
				String storeLink = config.getAndroidStoreLink();
				// The other store links are chosen only through isDemoMode or isOffline. Both
				// return false in this base class, so the Android link is used unless a subclass
				// overrides them.
				if (isDemoMode()) {
					storeLink = config.getKindleStoreLink();
				} else if (isOffline()) {
					storeLink = config.getBlackberryStoreLink();
				}
				getActivity().showMessageDialog(null, config.getUpdateText(), storeLink);
				return;
			}
			if (this.appState.getStatus() == -1 && getActivity() != null) {
				getActivity().showOkDialogAndExit();
				return;
			}
			if (this.appState.getStatus() == -1000 && getActivity() != null) {
				getActivity().showExitConfirmDialog();
				return;
			}
			if (this.appState.getStatus() == -1001 && getActivity() != null) {
				getActivity().showFinishDialog();
				return;
			}
			if (this.appState.getStatus() == 2 && getActivity() != null) {
				getActivity().showStartupMessage();
				// A cloud manager that is enabled but not ready is reset, so that it starts again
				// with the new state.
				if (AppConfig.cloudEnabled && !CloudManager.isReady()) {
					CloudManager.reset();
				}
			} else if (this.appState.getStatus() == 1) {
				P4PActivity.startupMessageShown = true;
				if (AppConfig.cloudEnabled && !CloudManager.isReady()) {
					CloudManager.reset();
				}
			}
		}

		// The event is always posted. Only one of the two callbacks runs: the registered listener
		// if there is one, otherwise the activity.
		EventPoster.post("evAppInitDone", this.appState);
		InitListener listener = initListener;
		if (listener == null) {
			if (getActivity() != null) {
				getActivity().onInitDone(this.appState);
			}
		} else {
			listener.onInitDone(this.appState);
		}

		// Only messages of type COUPON are shown, and only for a fresh state while the activity
		// can show messages. The layout refresh runs later on the UI thread and checks the
		// activity again, because it may have gone by then.
		if (AppConfig.defaultStage != 0 && getActivity() != null && getActivity().canShowMessages()) {
			AppState state = this.appState;
			if (state != null && state.isFresh()) {
				List<InappMessage> msgs = InappMessageManager.getInstance().getPendingMessages();
				for (int i = 0; i < msgs.size(); i++) {
					InappMessage im = msgs.get(i);
					if (im.getType().equals("COUPON")) {
						showInappMessage(im);
					}
				}

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (App.this.getActivity() != null) {
							App.this.getActivity().layoutShowNewInappMessages(null);
						}
					}
				});
			}
		}
		// Hello messages are shown on the same terms, gated by AppConfig.initialStage rather than
		// defaultStage.
		if (AppConfig.initialStage != 0 && getActivity() != null && getActivity().canShowMessages()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (App.this.getActivity() != null) {
						App.this.getActivity().layoutShowNewHelloMessages(null);
					}
				}
			});
		}
	}

	public AppInfo getStorage() {
		if (storage == null) {
			storage = createStorage();
		}
		return storage;
	}

	public void notifyDocAccessUpdated() {
		EventPoster.post("evDocAccessUpdated", null);
	}

	public AnalyticsTracker getStatisticsManager() {
		return statisticsManager;
	}

	/**
	 * The subclass hook runs first, then the cloud is reset, then listeners are told about the new
	 * id and about changed document access.
	 */
	protected void changeAppId(String newId, String oldId) {
		onAppIdChanged(newId, oldId);
		if (AppConfig.cloudEnabled) {
			CloudManager.reset();
		}
		EventPoster.post("evAppIdChanged", newId);
		notifyDocAccessUpdated();
	}

	/**
	 * Creates a new main-looper Handler for each call. The runnable always runs later, even when
	 * the caller is already on the main thread.
	 */
	public void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	protected void changeSsoId(String newId) {
		onSsoIdChanged(newId);
		if (AppConfig.cloudEnabled) {
			CloudManager.reset();
		}
		EventPoster.post("evSsoIdChanged", newId);
	}

	/**
	 * Runs a full server sync first, clearing pending issues and subscriptions, and then tracks
	 * the coupon redemption in analytics. Only stored records whose key equals couponPrefix plus
	 * the first coupon's product id in upper case are tracked, and the key comparison ignores
	 * case. Nothing is tracked when the sync did not save or the list is empty. Any exception ends
	 * the tracking silently.
	 */
	public synchronized void applyCoupons(Vector<PdfOrder> coupons) {
		boolean synced = syncFromServer(getAppState(), getDatabase(), getFileStore(), true, true);
		if (coupons != null) {
			try {
				if (coupons.size() > 0 && synced) {
					IssueCatalog catalog = getAppState().getPrefs();
					String conKey = AppConfig.instance.couponPrefix + coupons.get(0).productId.toUpperCase();
					Calendar calendar = Calendar.getInstance();

					for (PurchaseStore.Record rec : getDatabase().getAllRecords()) {
						if (!rec.getKey().equalsIgnoreCase(conKey)) {
							continue;
						}
						PurchaseEvent event = new PurchaseEvent(rec.getTransactionId());
						if (rec instanceof PurchaseStore.Purchase2) {
							PurchaseStore.Purchase2 purchase = (PurchaseStore.Purchase2) rec;
							calendar.setTime(purchase.getDate());
							// A single-issue coupon purchase is tracked as lasting one day from
							// its own date.
							calendar.add(Calendar.DAY_OF_YEAR, 1);
							getStatisticsManager().trackPurchase(conKey, ProductType.COUPON, purchase.getOrderId(),
									purchase.getAccountId(), purchase.getDate(), calendar.getTime(), event);
							continue;
						}
						if (rec instanceof PurchaseStore.Licence) {
							PurchaseStore.Licence licence = (PurchaseStore.Licence) rec;
							// A licence is tracked against the issue nearest its start date in its
							// group.
							Issue issue = catalog.findIssueById(licence.getAccountId()).nearestDocument(licence.getDate());
							getStatisticsManager().trackPurchase(conKey, ProductType.COUPON, issue.getId(),
									licence.getAccountId(), licence.getDate(), licence.getEndDate(), event);
						}
					}
				}
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Needs an activity; the coupon page is built by CouponHtmlTask on the UI thread.
	 */
	protected void showInappMessage(final InappMessage im) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new CouponHtmlTask().executeCompat(new InappMessage[]{im});
			}
		});
	}

	/**
	 * The labels are in a fixed order: single issue, 30, 60, 90, 180, 365 and x days.
	 * onConfigurationChanged reloads them so they follow the current locale.
	 */
	public Product2.Labels getSubscriptionTexts() {
		return new Product2.Labels(getText(R.string.label_single_issue), getText(R.string.label_abo_30),
				getText(R.string.label_abo_60), getText(R.string.label_abo_90),
				getText(R.string.label_abo_180), getText(R.string.label_abo_365),
				getText(R.string.label_abo_xdays));
	}

	/**
	 * An identity hook in this base class, like prepareAppState, for subclasses that adjust a
	 * loaded state.
	 */
	public AppState applyAppStateOverrides(AppState state) {
		return state;
	}

	/**
	 * Starts the purchase only when the request's SKU matches the product id, ignoring case;
	 * otherwise it returns null. The request is marked consumable when the product is available.
	 * Its own payload is cleared, and the payload goes to PayLib as a separate argument.
	 */
	public String startPurchase(Activity activity, PayLib.PurchaseCallback callback, Product2 product,
			pay.lib.Product2 request, Object payload) {
		if (request.getSku().equalsIgnoreCase(product.getProductId())) {
			request.toggleConsumable(product.isAvailable());
			request.setPayload(null);
			return PayLib.getInstance().startPurchase(activity, callback, request, payload);
		}
		return null;
	}

	protected abstract String getMainProcessName();

	/**
	 * Download entries are named by numeric issue id, as getIssueDownloadTask names them. The id
	 * is looked up first in the catalog and then in the archive. An entry for an unknown id is
	 * deleted. An issue that the filter rejects is removed from the archive, from the download
	 * cache and from the page cache. A name that is not a number throws; the exception is caught
	 * and the entry is kept.
	 */
	public synchronized void cleanupDownloads(IssueFilter filter) {
		for (CacheEntry entry : DlManager.getInstance().readAllEntries()) {
			try {
				int id = Integer.parseInt(entry.getName());
				Issue found = getAppState().getPrefs().findIssue(id);
				if (found == null) {
					found = getFileStore().findById(id);
				}
				if (found == null) {
					entry.delete();
					continue;
				}
				if (!filter.accepts(found)) {
					getInstance().getFileStore().removeIssue(found);
					entry.delete();
					if (PageCache.getInstance() != null) {
						PageCache.getInstance().removeGroup(found.getId());
					}
				}
			} catch (Throwable ignored) {
			}
		}
	}

	public String getSupportMailText() {
		String appName = getString(R.string.app_name);
		String footer = getString(R.string.support_mail_footer);
		// The format string receives the configured app name, the resource app name and the
		// footer, in that order.
		return getString(R.string.support_mail_format, AppConfig.instance.appName, appName, footer);
	}

	/**
	 * When the payments fetch fails, returns false and leaves the stores untouched. Otherwise it
	 * returns applyServerEntitlements' result, which is whether the store saved.
	 */
	public boolean syncFromServer(AppState s, PurchaseStore purchases, IssueStore store, boolean clearNew, boolean retry) {
		ApiResult<Vector<ProductSubscription>> payments = PrintAboApi.getPayments(s.getData().getPaymentsList());
		if (payments.success) {
			return applyServerEntitlements(payments.value, s, purchases, store, clearNew, retry);
		}
		return false;
	}

	public File getFilesDirectory() {
		// The platform returns null here when shared storage is unavailable, and every store path
		// is built on this directory.
		return getApplicationContext().getExternalFilesDir(null);
	}

	/**
	 * The encrypted user stores and cache files lie beside each other in the files directory.
	 */
	public File getCacheFileDir() {
		return getFilesDirectory();
	}

	public File getStorageDir() {
		return getFilesDirectory();
	}

	/**
	 * Internal storage, for state that must not be visible to other apps.
	 */
	public File getDataDirectory() {
		return getFilesDir();
	}

	public String getAppName() {
		return getString(R.string.app_name);
	}

	public String getDefaultSupportEmail() {
		return getString(R.string.default_support_email);
	}

	public boolean isTabletDevice() {
		return isTablet();
	}

	/**
	 * The ids known for the logged-in user. Name and address are not stored by the app, so they
	 * stay null.
	 */
	public UserProfile getUserProfile() {
		// The user id fills both of the first two constructor arguments, and the email fills the
		// third.
		ClientSettings cs = ClientSettings.getInstance();
		return new UserProfile(cs.getUserId(), cs.getUserId(), cs.getEmail());
	}

	/**
	 * Resumes the downloads of archived issues that were left unfinished, once the entitlements
	 * are refreshed. Issues no longer granted are skipped.
	 */
	public void processPendingDownloads() {
		for (Issue issue : getFileStore().getIssues()) {
			CacheEntry entry = getIssueDownloadTask(issue);
			// Only entries in state 0 whose issue the purchase store still accepts are resumed.
			if (entry != null && entry.getState() == 0 && getDatabase().accepts(issue)) {
				entry.openHandle(true).isFinished();
			}
		}
	}

	/**
	 * Rebuilds the local entitlements from the server's list. Rentals, used dates, expired records
	 * and sources are cleared first. Subscriptions are cleared when retry is set, and the
	 * archive's pending issues when clearNew is set. Entries for unknown groups are skipped. An
	 * unknown product is treated either as a coupon or, when retry is set, as a PrintAbo
	 * subscription. A known product becomes either single-issue purchases or licences in each
	 * group that sells it. Returns the save result.
	 */
	public synchronized boolean applyServerEntitlements(List<ProductSubscription> all, AppState s,
			PurchaseStore database2, IssueStore store, boolean clearNew, boolean retry) {
		database2.clearRentals();
		database2.clearUsedDates();
		database2.removeExpiredLicences();
		database2.removeExpiredPurchases();
		database2.clearSources();

		// The snapshot is taken before clearSubscriptions, so that subscription records that
		// already existed can be reused below instead of being rebuilt.
		ArrayList oldSubs = new ArrayList<>(database2.getSubscriptions());
		if (retry) {
			database2.clearSubscriptions();
		}
		if (clearNew) {
			store.clearPending(true);
		}

		for (ProductSubscription sub : all) {
			ProductGroup group = s.getPrefs().findIssueById(sub.groupId);
			if (group == null) {
				continue;
			}
			Product2 prod = group.getProduct(sub.productId);
			if (prod == null) {
				// a coupon: the product only exists in the bundle
				if (sub.purchases != null && !sub.purchases.isEmpty() && Product2.isValidCode(sub.productId)) {
					// The coupon period comes from its first purchase only. For example, a start
					// on day 20 with days 7 runs to day 27.
					PrintAboApi.PurchaseRecord sourcePurchase = sub.purchases.firstElement();
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(sourcePurchase.parsedDate);
					calendar.add(Calendar.DAY_OF_YEAR, sourcePurchase.days);
					Product2 coupon = new Product2(group, sub.productId, sub.subscriptionPeriod);

					// An issueId of zero or more attaches the coupon to that single issue, found
					// in the catalog or else the archive. If the issue is in neither, nothing is
					// stored. A negative id makes it a licence over the group.
					if (sub.issueId >= 0) {
						Issue issuePur = group.getDocumentById(sub.issueId);
						if (issuePur == null) {
							issuePur = fileStore.findById(sub.issueId);
						}
						if (issuePur != null) {
							String id = sourcePurchase.gpToken;
							if (id == null) {
								id = AppConfig.instance.restoredAboPrefix + coupon.getProductId();
							}
							database2.addPurchaseForProduct(issuePur, coupon, id, sourcePurchase.transactionId,
									sourcePurchase.originalStoreProductId);
						}
						continue;
					}
					String id = sourcePurchase.gpToken;
					if (id == null) {
						id = AppConfig.instance.restoredAboPrefix + coupon.getProductId();
					}
					database2.addLicenceForProduct(group, coupon, sourcePurchase.parsedDate, calendar.getTime(), id,
							sourcePurchase.transactionId, sourcePurchase.originalStoreProductId);
					continue;
				}
				// The key is split by parsePrintAboKey, and an entry is skipped if the key cannot
				// be parsed. Because the list was cleared above, findSubscription only sees
				// entries added earlier in this loop, so a duplicate is skipped. A prior record
				// for the same group is put back as it was; otherwise a new subscription starts on
				// the first purchase date.
				if (sub.productId.startsWith("PrintAbo.") && retry && retry) {
					String[] pair = PrintAboApi.parsePrintAboKey(sub.productId);
					if (pair == null || database2.findSubscription(sub.productId) != null) {
						continue;
					}
					PurchaseStore.Record oldSub = database2.findSubscriptionIn(sub.productId, oldSubs);
					if (oldSub != null && oldSub.getAccountId() == sub.groupId) {
						((List) database2.getSubscriptions()).add((Object) oldSub);
						continue;
					}
					database2.addSubscription(group, pair[0], pair[1], sub.purchases.firstElement().parsedDate);
				}
				continue;
			}

			// One Calendar per subscription; each purchase resets it with setTime before its days
			// are added.
			Calendar calendar = Calendar.getInstance();
			for (PrintAboApi.PurchaseRecord pur : sub.purchases) {
				calendar.setTime(pur.parsedDate);
				calendar.add(Calendar.DAY_OF_YEAR, pur.days);
				switch (prod.getType()) {
					case SINGLE_PURCHASE: {
						Issue issuePur = group.getDocumentById(sub.issueId);
						if (issuePur == null) {
							issuePur = fileStore.findById(sub.issueId);
						}
						if (issuePur == null) {
							Issue nearest = group.documentOn(pur.parsedDate);
							if (nearest != null) {
								Product2 nearestProduct = nearest.getSingleProduct();
								if (nearestProduct != null && nearestProduct.getProductId().equalsIgnoreCase(sub.productId)) {
									issuePur = nearest;
								}
							}
						}

						if (issuePur != null) {
							String id = pur.gpToken;
							if (id == null) {
								// Single purchases without a token fall back to restoredAboPrefix
								// plus the issue id; licences below fall back to restoredAboPrefix
								// plus the product id.
								id = AppConfig.instance.restoredAboPrefix + sub.issueId;
							}
							database2.addPurchaseForProduct(issuePur, prod, id, pur.transactionId, pur.originalStoreProductId);
						} else if (AppConfig.allowUnmatchedPurchases) {
							String id = pur.gpToken;
							if (id == null) {
								id = AppConfig.instance.restoredAboPrefix + sub.issueId;
							}
							database2.putPurchase(group, sub.issueId, pur.parsedDate, prod.getProductId(), id,
									pur.transactionId, pur.originalStoreProductId);
						}

						// As in processPurchase, a matched issue is also copied to other groups
						// that sell the product and have an issue released on the same day.
						if (AppConfig.crossGroupPurchases && isSubscribed(prod) && issuePur != null && s.getPrefs() != null) {
							for (ProductGroup g : s.getPrefs().getIssueList()) {
								if (g.hasProduct(prod.getProductId()) && issuePur.getGroupId() != g.getGroupId()) {
									Issue issue2 = g.documentOn(issuePur.getReleaseDateFull());
									if (issue2 != null) {
										String id = pur.gpToken;
										if (id == null) {
											id = AppConfig.instance.restoredAboPrefix + sub.issueId;
										}
										database2.addPurchaseForProduct(issue2, prod, id, pur.transactionId,
												pur.originalStoreProductId);
									}
								}
							}
						}
						break;
					}
					default:
						// A licence is added to every group that sells the product, not only to
						// the group the server named.
						for (ProductGroup g : s.getPrefs().getIssueList()) {
							if (g.hasProduct(prod.getProductId())) {
								String id = pur.gpToken;
								if (id == null) {
									id = AppConfig.instance.restoredAboPrefix + prod.getProductId();
								}
								database2.addLicenceForProduct(g, prod, pur.parsedDate, calendar.getTime(), id,
										pur.transactionId, pur.originalStoreProductId);
							}
						}
						break;
				}
			}
		}

		// Runs once, after every server entry has been applied.
		SubscriptionCheck.addValidTo(database2);
		if (retry) {
			database2.refreshSubscriptions(appState);
		}
		return database2.save();
	}

	public P4PActivity getActivity() {
		return activity;
	}

	/**
	 * When sync is not allowed, it only prunes downloads that the purchase store no longer
	 * accepts. Otherwise it starts the billing login with this App as the listener. onSetupResult
	 * then performs the same pruning when setup completes.
	 */
	public void onSyncRequested() {
		if (!isSyncAllowed()) {
			getInstance().cleanupDownloads(getDatabase());
		} else {
			PayLib.getInstance().startLogin(this, null);
		}
	}

	public String getExtraParams() {
		return "";
	}

	/**
	 * Restores one single-issue purchase from a billing record. Returns true at once if the store
	 * already has a record for the id. Returns false for an unknown product, a non-single product,
	 * a product that is still available, or any exception. Otherwise the product's issue is
	 * tracked as a restored purchase from its release date to one day later and stored through
	 * handlePurchase without opening it; true is returned whatever handlePurchase reports.
	 */
	public synchronized boolean restoreSingleProduct(String id, String transactionId, String gpToken,
			String originalProductId) {
		try {
			if (database.hasProductRecord(id)) {
				return true;
			}
			Product2 prod = getAppState().getPrefs().findPublisher(id);
			if (prod == null) {
				return false;
			}
			if (prod.getType() != Product2.ProductType.SINGLE_PURCHASE) {
				return false;
			}
			if (prod.isAvailable()) {
				return false;
			}
			Issue issue = prod.getStore().documentForProduct(prod);
			if (issue != null) {
				PurchaseEvent event = new PurchaseEvent(transactionId).withRestored(true).withOriginalProduct(originalProductId)
						.withGpToken(gpToken);
				getStatisticsManager().trackPurchase(prod.getProductId(), null, issue.getId(), issue.getGroupId(),
						issue.getReleaseDateFull(), DateUtils.addDays(issue.getReleaseDateFull(), 1), event);
				handlePurchase(new PurchaseRecord(prod, issue, gpToken, originalProductId), transactionId, false);
				return true;
			}
			return false;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Returns the earlier of start and the issue's release date. For example, with a release on
	 * day 5 and a start on day 8, the result is day 5. A null issue returns start unchanged.
	 */
	public Date clampToExpiry(Issue issue, Date start) {
		if (issue != null && start.after(issue.getReleaseDateFull())) {
			return issue.getReleaseDateFull();
		}
		return start;
	}

	/**
	 * Stores renewals of a period product as licences, each marked unsynced. Returns false for a
	 * null start, an unknown product, a single, coupon, trial or invalid product, or any
	 * exception. The first licence starts at limitDate, which is the start clamped to the latest
	 * issue. With an end date, one licence covers limitDate to endDate and is skipped if endDate
	 * is earlier. Without one, each BillingPeriod from start to now gets a licence unless a
	 * matching one exists.
	 */
	public synchronized boolean renewSubscription(String productId, String transactionId, Date startDate, Date endDate,
			String gpToken, String originalProductId) {
		if (startDate == null) {
			return false;
		}
		try {
			Product2 prod = getProductById(productId);
			if (prod == null) {
				return false;
			}

			switch (prod.getType()) {
				case COUPON_PURCHASE:
				case INVALID:
				case PROBE_ABO:
				case SINGLE_PURCHASE:
					return false;
				default:
					break;
			}

			Date limitDate = clampToExpiry(prod.getStore().getLatestDocument(), startDate);

			if (endDate != null) {
				// An end that comes before the clamped start would give an empty or backwards
				// licence, so the renewal is rejected.
				if (endDate.before(limitDate)) {
					return false;
				}
				try {
					PurchaseEvent event = new PurchaseEvent(transactionId).withRestored(true).withOriginalProduct(originalProductId)
							.withGpToken(gpToken);
					Issue currentDocument = prod.getStore().nearestDocument(startDate);
					getStatisticsManager().trackPurchase(prod.getProductId(), null, currentDocument.getId(),
							prod.getStore().getGroupId(), startDate, endDate, event);
				} catch (Throwable ignored) {
				}
				getDatabase().addLicenceForProduct(prod.getStore(), prod, limitDate, endDate, transactionId, gpToken,
						originalProductId).markUnsynced();
				return getDatabase().save();
			}

			List<BillingPeriod> periods = BillingPeriod.generate(startDate, getCurrentDate(), prod.getPeriod());

			// An empty period list makes get(0) throw; the outer catch turns that into false.
			if (!getDatabase().hasLicenceFor(prod.getStore(), prod, limitDate, periods.get(0).end)) {
				try {
					PurchaseEvent event = new PurchaseEvent(transactionId).withRestored(true).withOriginalProduct(originalProductId)
							.withGpToken(gpToken);
					Issue currentDocument = prod.getStore().nearestDocument(limitDate);
					getStatisticsManager().trackPurchase(prod.getProductId(), null, currentDocument.getId(),
							prod.getStore().getGroupId(), limitDate, periods.get(0).end, event);
				} catch (Throwable ignored) {
				}
				getDatabase().addLicenceForProduct(prod.getStore(), prod, limitDate, periods.get(0).end, transactionId,
						gpToken, originalProductId).markUnsynced();
			}

			// Periods after the first keep their own start, and their analytics events carry both
			// the restored and the renewal flags.
			for (int i = 1; i < periods.size(); i++) {
				BillingPeriod period = periods.get(i);
				if (!getDatabase().hasLicenceFor(prod.getStore(), prod, period.start, period.end)) {
					try {
						PurchaseEvent event = new PurchaseEvent(transactionId).withRestored(true).withRenewal(true)
								.withOriginalProduct(originalProductId).withGpToken(gpToken);
						Issue currentDocument = prod.getStore().nearestDocument(period.start);
						getStatisticsManager().trackPurchase(prod.getProductId(), ProductType.AUTORENEWAL,
								currentDocument.getId(), prod.getStore().getGroupId(), period.start, period.end, event);
					} catch (Throwable ignored) {
					}
					getDatabase().addLicenceForProduct(prod.getStore(), prod, period.start, period.end, transactionId,
							gpToken, originalProductId).markUnsynced();
				}
			}
			return getDatabase().save();
		} catch (Throwable t) {
			return false;
		}
	}

	public int getAutoDeleteOldIssuesDays() {
		return getAppPreferences().getInt("autoDeleteOldIssuesDays", defaultAutoDeleteDays);
	}

	/**
	 * Submits each record in turn. allSubmitted stays true only if the list is non-empty and every
	 * submission succeeds. Only then are stored reminders that have a non-empty token and are
	 * restorable handed to the billing library once each; if none qualifies, all reminders are
	 * cleared. The store is always saved and saveThread reset, even after an exception, so the
	 * next flush can start.
	 */
	public synchronized void submitPendingRecords(Vector<PurchaseStore.Record> records) {
		try {
			boolean allSubmitted = records.size() > 0;
			for (int i = 0; i < records.size(); i++) {
				if (!submitPurchaseRecord(records.get(i))) {
					allSubmitted = false;
				}
			}
			if (allSubmitted && getDatabase().getReminders() != null && getDatabase().getReminders().size() > 0) {
				List<PurchaseRecord> purchaseRecords = new ArrayList<PurchaseRecord>();
				for (PurchaseRecord reminder : getDatabase().getReminders()) {
					String token = reminder.getPurchaseToken();
					if (token != null && token.length() > 0 && reminder.isRestorable() && !purchaseRecords.contains(reminder)) {
						purchaseRecords.add(reminder);
					}
				}
				if (purchaseRecords.size() > 0) {
					PayLib.getInstance().restorePurchases(purchaseRecords);
				} else {
					getDatabase().clearReminders();
				}
			}
		} catch (Throwable ignored) {
		}
		database.save();
		saveThread = null;
	}

	/**
	 * Reports one stored record to the server and returns whether it may be treated as confirmed.
	 * A licence is sent with its length in days and the issue nearest its start; its result is
	 * true only when the request and the answer both succeed and the server reports it active. A
	 * single purchase is sent with 1 day and its order id. A subscription is sent with 0 days and
	 * always returns true. Any other type returns false.
	 */
	public synchronized boolean submitPurchaseRecord(PurchaseStore.Record info) {
		boolean ok = false;
		if (info instanceof PurchaseStore.Licence) {
			PurchaseStore.Licence l = (PurchaseStore.Licence) info;
			int days = PurchaseStore.daysBetween(l.getDate(), l.getEndDate());
			ProductGroup group = appState.getPrefs().findIssueById(l.getAccountId());
			if (group == null) {
				// A licence whose group is no longer in the catalog is reported as done without a
				// request.
				return true;
			}
			Issue issue = group.nearestDocument(l.getDate());
			// Issue number 0 is sent when the group has no issue near the licence start.
			int issueNo = issue != null ? issue.getId() : 0;
			ApiResult<OrderStatus> res = PrintAboApi.orderProductWithParams(l.getKey(), days, l.getAccountId(), issueNo,
					l.getDate(), l.getTransactionId(), appState.getData().getPaymentsBuyV2(), l.getGpToken(),
					l.getOriginalProductId(), l.getPriceAmount(), l.getPriceCurrency());

			boolean tracked;
			if (res.success && res.value.success) {
				PurchaseEvent event = new PurchaseEvent(info.getTransactionId()).withAmount(info.getPriceAmount())
						.withCurrency(info.getPriceCurrency()).withOriginalProduct(info.getOriginalProductId())
						.withGpToken(info.getGpToken());
				// When the server grants 0 days for a licence longer than one day, the event is
				// tracked as a renewal over the local dates. For example, a 30-day licence
				// answered with days 0 is a renewal; otherwise the server's own start and end
				// dates are tracked.
				if (res.value.days == 0 && days > 1) {
					PurchaseEvent renewal = event.withRenewal(true);
					getStatisticsManager().trackPurchase(l.getKey(), null, res.value.pdfDocument, res.value.pdfPlace,
							l.getDate(), l.getEndDate(), renewal);
				} else {
					getStatisticsManager().trackPurchase(l.getKey(), null, res.value.pdfDocument, res.value.pdfPlace,
							res.value.startDate, res.value.endDate, event);
				}
				l.applyUpdate(res.value);
				tracked = res.value.isActive();
			} else {
				tracked = false;
			}

			if (res.success) {
				if (res.value.success) {
					l.applyUpdate(res.value);
					ok = res.value.isActive();
				} else if (!res.value.isActive()) {
					// When the server rejects a record and does not ask for another attempt, its
					// answer is still applied to the record, so that later runs see the server's
					// verdict.
					if (!res.value.tryAgain) {
						l.applyUpdate(res.value);
					}
				} else {
					ok = tracked;
				}
			} else {
				ok = tracked;
			}
			onPurchaseResult(res);
			return ok;
		}
		if (info instanceof PurchaseStore.Purchase2) {
			PurchaseStore.Purchase2 p = (PurchaseStore.Purchase2) info;
			ApiResult<OrderStatus> res = PrintAboApi.orderProductWithParams(p.getKey(), 1, p.getAccountId(),
					p.getOrderId(), p.getDate(), p.getTransactionId(), appState.getData().getPaymentsBuyV2(), p.getGpToken(),
					p.getOriginalProductId(), p.getPriceAmount(), p.getPriceCurrency());
			if (res.success) {
				if (res.value.success) {
					PurchaseEvent event = new PurchaseEvent(info.getTransactionId()).withAmount(info.getPriceAmount())
							.withCurrency(info.getPriceCurrency()).withOriginalProduct(info.getOriginalProductId())
							.withGpToken(info.getGpToken());
					getStatisticsManager().trackPurchase(p.getKey(), null, res.value.pdfDocument, res.value.pdfPlace,
							res.value.startDate, res.value.endDate, event);
					p.applyUpdate(res.value);
					ok = res.value.isActive();
				} else if (!res.value.isActive()) {
					if (!res.value.tryAgain) {
						p.applyUpdate(res.value);
					}
				}
			}
			onPurchaseResult(res);
			return ok;
		}
		if (info instanceof PurchaseStore.Subscription) {
			PurchaseStore.Subscription sub = (PurchaseStore.Subscription) info;
			ApiResult<OrderStatus> res = PrintAboApi.orderProductWithParams(sub.getKey(), 0, sub.getAccountId(),
					sub.getCycleDays(), sub.getDate(), sub.getTransactionId(), appState.getData().getPaymentsBuyV2(), null, null,
					null, null);
			if (res.success && res.value.success) {
				PurchaseEvent event = new PurchaseEvent(info.getTransactionId());
				getStatisticsManager().trackPurchase(sub.getKey(), ProductType.PRINTABO, res.value.pdfDocument,
						res.value.pdfPlace, res.value.startDate, res.value.endDate, event);
				// A subscription is marked synced only after full success, although the method
				// returns true either way.
				sub.markSynced();
			}
			onPurchaseResult(res);
			return true;
		}
		return false;
	}

	/**
	 * Package-private; the activity registers itself here, and refreshState and the dialogs reach
	 * it through getActivity.
	 */
	void setActivity(P4PActivity activty) {
		this.activity = activty;
	}

	public void setAutoDeleteOldIssuesEnabled(boolean on) {
		// commit writes the preference synchronously before returning.
		getAppPreferencesEditor().putBoolean("autoDeleteOldIssuesEnabled", on).commit();
	}

	public SharedPreferences getBackupPreferences() {
		return getSharedPreferences("backup_appPreferences", 0);
	}

	public void setActivityClass(Class<?> c) {
		this.activityClass = c;
	}

	@Override
	public String getUserKey() {
		// The device hash serves as the analytics user key. It throws until ClientSettings exists.
		if (ClientSettings.getInstance() == null) {
			throw new IllegalStateException();
		}
		return ClientSettings.getInstance().getDeviceHash();
	}

	/**
	 * Opens the cache entry for an issue's preview zip with size 0. When a URL exists it is listed
	 * first and the zip name second; otherwise only the zip name is used.
	 */
	public CacheEntry createDownloadTask(Issue prod) {
		String primary = prod.getPreviewZipUrl();
		DlManager manager = DlManager.getInstance();
		String baseName = prod.getPreviewFileName();
		if (primary == null) {
			return manager.openEntry(baseName, prod.getPreviewZipName(), prod.getVersionKey(), 0L);
		}
		return manager.openEntryWithNames(baseName, new String[]{primary, prod.getPreviewZipName()}, prod.getVersionKey(), 0L);
	}

	/**
	 * Also rebuilds the SSO session from the new state, keeping the old one when they compare
	 * equal.
	 */
	synchronized void setAppState(AppState s) {
		this.appState = s;
		createSsoSession(s);
	}

	@Override
	public void fillAnalyticsParams(Map<String, Object> params) {
		if (ClientSettings.getInstance() == null) {
			throw new IllegalStateException();
		}
		String appIdS = ClientSettings.getInstance().getUserId();
		if (appIdS == null) {
			throw new IllegalStateException();
		}
		if (GcmPushManager.getInstance() == null) {
			throw new IllegalStateException();
		}
		String ssoIdS = ClientSettings.getInstance().getEmail();
		String push = GcmPushManager.getInstance().isPushEnabledAfterRefresh() ? "1" : "0";
		String appBuild = Integer.toString(0);
		String anonymous = !getStatisticsManager().isAnonymized() ? "0" : "1";
		params.put("app_type", "p4p");
		params.put("app_build_type", appBuild);
		params.put("push_enabled", push);
		params.put("app_id", appIdS);
		params.put("sso_id", ssoIdS);
		params.put("anonymous", anonymous);
	}

	public String[] getIssueFilePaths(Issue issue) {
		return getInstance().getDatabase().getPlaces(issue);
	}

	protected void startErrorDialog() {
		// Only one timeout dialog is scheduled at a time. It appears after
		// AppConfig.errorDialogDelay milliseconds unless stopDialog dismisses it first.
		if (dialogTask == null && getActivity() != null) {
			dialogTask = new ErrorDialogTask();
			getActivity().postDelayedOnUi(dialogTask, (int) AppConfig.errorDialogDelay);
		}
	}

	@Override
	public void onSetupResult(boolean complete, int flags) {
		// Prunes downloads that the purchase store no longer accepts, but only after a completed
		// setup.
		if (complete) {
			cleanupDownloads(getDatabase());
		}
	}

	public Class<?> getActivityClass() {
		return activityClass;
	}

	protected abstract AppConfig createConfig();

	@Override
	public void onStateChanged(Download download) {
	}

	/**
	 * A new push token, already handed to the push manager for registration, is told to the
	 * app's listeners.
	 */
	public void onStateChanged(String pushToken) {
		EventPoster.post("evPushTokenChanged", pushToken);
	}

	public AppState getAppState() {
		return appState;
	}

	/**
	 * Applies the server's product mapping to the billing library. This happens only for status 1
	 * or 2 and only when the library is the Google Billing one; any exception leaves the mapping
	 * unchanged.
	 */
	protected void registerPushToken(AppState state) {
		try {
			if (state != null && PayLib.getInstance() != null) {
				if (state.getStatus() != 1 && state.getStatus() != 2) {
					return;
				}
				String skuMap = state.getData().getGpProductMapping();
				if (skuMap != null && PayLib.getInstance() instanceof GoogleBillingPayLib) {
					PayLib.setSkuMapping(skuMap);
				}
			}
		} catch (Throwable ignored) {
		}
	}

	public FileCache getFileCache() {
		return fileCache;
	}

	public AppState prepareAppState(AppState state) {
		return state;
	}

	@Override
	public void onPurchased(String productId, String transactionId, Object payLoad, String jsonOrig, String signature,
			String orderID) {
		AppState state = getAppState();
		if (state == null) {
			return;
		}
		PurchaseRecord restored = PurchaseRecord.tryParse(jsonOrig, signature, orderID, transactionId);
		if (restored != null) {
			if (restored.getType() == PurchaseRecord.TYPE_COUPON) {
				if (getDatabase().findRecordByKey(jsonOrig) != null) {
					return;
				}
				Product4 relProd = state.getExtra().getProduct(restored.getAccountId());
				if (relProd != null) {
					purchaseFromInfo(relProd, restored);
				}
				return;
			}
			if (restored.getAccount() != null) {
				PurchaseStore.Record rec = getDatabase().findRecordByKey(jsonOrig);
				if (rec == null) {
					// If no record matches the key, a stored record for the same product and
					// purchase date counts as the same purchase.
					rec = getDatabase().findRecord(productId, restored.getPurchaseDate());
				}
				if (rec == null) {
					handlePurchase(restored, jsonOrig, false);
					return;
				}
				if (!rec.isSynced()) {
					submitPurchaseRecord(rec);
				}
				return;
			}
			if (state.getPrefs().findPublisher(productId) == null) {
				return;
			}
		}
		restoreSingleProduct(productId, jsonOrig, signature, orderID);
	}

	public String getRestoreText() {
		return getString(R.string.restore_text);
	}

	public AppState resetAppState(AppState state) {
		// the selected issue belongs to the old catalog; the config data just loaded stays
		state.setItem(null);
		return state;
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}

	public SsoManager getSsoSession() {
		return ssoSession;
	}

	@Override
	public void onCancelled() {
	}

	public Date getCurrentDate() {
		return new Date();
	}

	public boolean hasSsoSession() {
		return ssoSession != null;
	}

	@Override
	public void onSubscribed(String productId, String transactionId, Object payload, String jsonOrig, Date dateStart,
			Date dateEnd, String signature, String orderID) {
		renewSubscription(productId, jsonOrig, dateStart, dateEnd, signature, orderID);
	}

	public long getCurrentMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Keeps the existing session when the newly built manager equals it. A construction failure
	 * clears the session and returns false.
	 */
	public boolean createSsoSession(AppState s) {
		try {
			SsoManager newSession;
			if (ssoSession == null) {
				newSession = new SsoManager(s);
			} else {
				newSession = new SsoManager(s);
				if (newSession.equals(ssoSession)) {
					return true;
				}
			}
			ssoSession = newSession;
			return true;
		} catch (Throwable thr) {
			ssoSession = null;
			return false;
		}
	}

	public boolean isDemoMode() {
		return false;
	}

	public long getCurrentUnixTime() {
		return System.currentTimeMillis() / 1000L;
	}

	public void logoutSso() {
		// Does nothing without a session.
		if (!hasSsoSession()) {
			return;
		}
		getSsoSession().refreshSsoState();
	}

	/**
	 * Below API 9 it is never a tablet. From API 9 to 12 the screen size class must be large or
	 * bigger. From API 13 the smallest width must be at least 530 dp, or unset, which reads 0.
	 * Example: a 600 dp device is a tablet; a 360 dp device is not.
	 */
	public boolean isTablet() {
		int sdk = Build.VERSION.SDK_INT;
		if (sdk < 9) {
			return false;
		}
		if (sdk < 13) {
			return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
					>= Configuration.SCREENLAYOUT_SIZE_LARGE;
		}
		int smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
		return smallestScreenWidthDp == 0 || smallestScreenWidthDp >= 530;
	}

	/**
	 * Uses the zip of page 1 only when the issue is page-by-page, its group enables page-by-page
	 * download and AppConfig.specialLayoutEnabled is set. Otherwise it uses the whole file with
	 * its known size. The entry is named by the issue id string, which cleanupDownloads parses
	 * back as a number. Secure downloads lock the entry.
	 */
	public CacheEntry getIssueDownloadTask(Issue prod) {
		boolean secure = isSecureDownload();
		CacheEntry result;

		if (prod.isPageByPage() && prod.getGroup().getProperties().isPageByPageDownload() && AppConfig.specialLayoutEnabled) {
			String primary = prod.getZipUrlFor(1);
			if (primary != null) {
				result = DlManager.getInstance().openEntryWithNames(prod.getIdString(),
						new String[]{primary, prod.getZipFor(1)}, prod.getVersionKey(), 0L);
			} else {
				result = DlManager.getInstance().openEntry(prod.getIdString(), prod.getZipFor(1), prod.getVersionKey(), 0L);
			}
		} else {
			String primary = prod.getPublishedUrl();
			DlManager manager = DlManager.getInstance();
			String baseName = prod.getIdString();
			if (primary == null) {
				result = manager.openEntry(baseName, prod.getFilePath(), prod.getVersionKey(), prod.getSize());
			} else {
				result = manager.openEntryWithNames(baseName, new String[]{primary, prod.getFilePath()},
						prod.getVersionKey(), prod.getSize());
			}
		}

		if (result != null && secure) {
			result.setLocked(secure);
		}
		return result;
	}

	/**
	 * Returns false when nothing is unconfirmed or a submission is already running. The async path
	 * runs on a new thread, which waits on this monitor until the call returns. The sync path runs
	 * inline. The list is read once, so records added later wait for the next call.
	 */
	public synchronized boolean flushPendingSaves(boolean async) {
		final Vector<PurchaseStore.Record> pending = database.getUnconfirmed();
		if (pending.size() == 0 || saveThread != null) {
			return false;
		}
		if (async) {
			saveThread = new Thread() {
				@Override
				public void run() {
					App.this.submitPendingRecords(pending);
				}
			};
			saveThread.start();
		} else {
			submitPendingRecords(pending);
		}
		return true;
	}

	public boolean isOffline() {
		return false;
	}

	/**
	 * The JSON list of ids is parsed once and cached until refreshState clears it. When the
	 * configuration has no list, the empty cache stays set and every later call returns false
	 * without reading the configuration again.
	 */
	public boolean isAppIdPurchased(String id) {
		try {
			if (appIdSet == null) {
				appIdSet = new HashSet<>();
				String ignored = getAppState().getData().getGpIgnoredProds();
				if (ignored == null) {
					return false;
				}
				JSONArray arr = new JSONArray(ignored);
				for (int i = 0; i < arr.length(); i++) {
					appIdSet.add(arr.getString(i));
				}
			}
			return appIdSet.contains(id);
		} catch (Throwable ex) {
			return false;
		}
	}

	protected boolean onWebUrlLoad(WebView webView, String url) {
		return false;
	}

	public boolean isSyncAllowed() {
		return true;
	}

	/**
	 * Starts or reuses a state load for the billing account. A state whose country code differs
	 * from the current language is discarded first. Without a load task, it returns false when
	 * there is no billing library. It starts an anonymous load when there is no account, or a
	 * fresh load after an account switch. Otherwise it refreshes a logged-in state unless forced
	 * and reloads a missing, invalid or forced state. The logged-in statuses are 1, 2 and 3.
	 */
	public synchronized boolean checkLoginState(boolean force) {
		initListener = null;
		if (this.appState != null && !ClientSettings.getInstance().getLanguage2().equals(this.appState.getCountryCode())) {
			this.appState = null;
		}

		AppState state = this.appState;
		boolean isLoggedIn = state != null
				&& (state.getStatus() == 1 || this.appState.getStatus() == 2 || this.appState.getStatus() == 3);

		if (loginTask == null) {
			if (PayLib.getInstance() == null) {
				return false;
			}
			String validSub = PayLib.getInstance().getAccountUid();
			if (validSub == null) {
				loginTask = new StateLoadTask(null, false);
				loginTask.executeCompat(new Boolean[]{null});
				return true;
			}

			// After an account switch the old state is invalidated and onInitComplete runs before
			// the new load starts with TRUE.
			if (ClientSettings.switchAccount(getApplicationContext(), validSub)) {
				AppState current = this.appState;
				if (current != null) {
					current.invalidate();
				}
				onInitComplete();
				loginTask = new StateLoadTask(validSub, false);
				loginTask.executeCompat(new Boolean[]{Boolean.TRUE});
				return true;
			}

			if (isLoggedIn && !force) {
				refreshState();
			}

			AppState current = this.appState;
			if (current == null || !current.isValid() || force) {
				loginTask = new StateLoadTask(validSub, isLoggedIn);
				loginTask.executeCompat(new Boolean[]{Boolean.FALSE});
			}
			return !isLoggedIn;
		}

		// While a load task exists, a logged-in, unforced call only refreshes and returns false;
		// every other call returns true.
		if (isLoggedIn && !force) {
			refreshState();
			return false;
		}
		return true;
	}

	protected boolean onWebUrlOverride(WebView webView, String url) {
		return false;
	}

	public PurchaseStore getDatabase() {
		return this.database;
	}

	protected AppInfo createStorage() {
		return new AppInfo();
	}

	protected void initPayLib() {
		PayLib.init(this, true);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		try {
			if (getAppState() != null && !configuration.locale.toString().equals(getAppState().getLocale())) {
				getAppState().invalidate();
			}
			AppConfig.subscriptionLabels = getSubscriptionTexts();
		} catch (Throwable ignored) {
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Bootstrap.init(this);
		ActivityManager.RunningAppProcessInfo info = AppStoreUtils.getCurrentProcessInfo(getApplicationContext());
		Log.e("AppLifeCycle", "App.onCreate: " + info.processName);
		boolean isMainProcess = info.processName.equals(getMainProcessName());
		// every process other than the main one needs its own WebView data directory
		if (Build.VERSION.SDK_INT >= 28 && !isMainProcess) {
			String mainProcess = getMainProcessName();
			String suffix;
			// The suffix is the part after the main process name. For example, main com.example
			// and process com.example:sync give the suffix :sync. An unrelated name is used whole.
			if (info.processName.startsWith(mainProcess)) {
				suffix = info.processName.substring(mainProcess.length());
			} else {
				suffix = info.processName;
			}
			Log.i("AppLifeCycle", "WebView.setDataDirectorySuffix(" + suffix + ")");
			WebView.setDataDirectorySuffix(suffix);
		}
		if (CoreServices.instance == null) {
			CoreServices.create();
		}
		System.currentTimeMillis();
		instance = this;
		NetworkMonitor.init(this);
		EventPoster.register("evNetworkMonitorStatusUpdate", this);
		AppConfig.instance = createConfig();
		AppConfig.subscriptionLabels = getSubscriptionTexts();
		DebugLog.setEnabled(false);
		String requiredVersion = AppConfig.instance.getRequiredVersion(this);
		String installedVersion = AppConfig.instance.getInstalledVersion(this);
		// The installed version must be a prefix of the required one. Installed 3.2 passes for
		// required 3.2.1; installed 3.3 makes startup throw.
		if (!requiredVersion.startsWith(installedVersion)) {
			throw new IllegalArgumentException("app version IS: " + installedVersion + " SHOULD BE: " + requiredVersion);
		}
		InappBrowserActivity.checkDeclared(this);
		ViewTarget.setTagId(R.id.glide_tag);
		AnalyticsConfig.init(this);
		AnalyticsManager.Builder builder = AnalyticsManager.builder(this, this, true)
				.setTrackingId(AppConfig.instance.getAnalyticsId() == null ? AppConfig.instance.getDefaultAnalyticsId()
						: AppConfig.instance.getAnalyticsId())
				.setEnabled(!AppConfig.debug);
		// Checks against the package name rather than getMainProcessName.
		if (!getPackageName().equals(info.processName)) {
			Log.e(AnalyticsManager.TAG, "setNotInMainProcess(), now is: " + info.processName);
			builder.setNotInMainProcess();
		}
		builder.start();
		// Usage tracking (switched off through TrackingManager) sends from the main process, with
		// the device hash as udid and the app's common parameters.
		EventTracker.Builder tracking = EventTracker.createConfig(this, new EventTracker.Options() {
			@Override
			public String getUdid() {
				return getUserKey();
			}

			@Override
			public void putParams(Map<String, Object> params) {
				fillAnalyticsParams(params);
			}
		}, AppConfig.isLive);
		// Tracking starts only in the main process; other processes build the configuration
		// without starting it.
		if (isMainProcess) {
			tracking.setAppId(AppConfig.instance.getOverrideAgent()).start();
		}
		statisticsManager = createStatisticsManager();
	}

	protected P4PHttp createSettings() {
		return new P4PHttp();
	}

	protected void onInitComplete() {
	}

	protected AnalyticsTracker createStatisticsManager() {
		return new AnalyticsTracker(this, false);
	}

	/**
	 * Asks the server about this device's app id and returns the answer, or null when the request
	 * fails or is not ok. On reset or on a new id the user id is stored, the SSO id updated and a
	 * full sync run. A reset also sends the reset flag; a new id also runs the first-start check.
	 * Otherwise an answer that needs a reset returns before any sync, and any other answer syncs
	 * with the known id.
	 */
	public SessionInfo handleServerStatus(boolean clearNew) {
		ApiResult<SessionInfo> status = PrintAboApi.fetchAppInfo(getAppState().getData().getAppIdUrl(),
				ClientSettings.getInstance().getDeviceHash());
		if (status.success && status.value.isOk) {
			if (status.value.isReset) {
				ClientSettings.getInstance().setUserId(status.value.appId);
				if (hasSsoSession()) {
					getSsoSession().updateSsoId(status.value.p4pSsoId, false);
				}
				syncFromServer(appState, database, fileStore, clearNew, true);
				PrintAboApi.fetchDeviceStatus(getAppState().getData().getSetResetFlagUrl(), status.value.appId,
						ClientSettings.getInstance().getDeviceHash());
				getInstance().onSyncRequested();
			} else if (status.value.isNew) {
				ClientSettings.getInstance().setUserId(status.value.appId);
				if (hasSsoSession()) {
					getSsoSession().updateSsoId(status.value.p4pSsoId, false);
				}
				syncFromServer(appState, database, fileStore, clearNew, true);
				getInstance().onSyncRequested();
				handleFirstStart();
			} else {
				if (status.value.needsReset) {
					return status.value;
				}
				if (hasSsoSession()) {
					getSsoSession().updateSsoId(status.value.p4pSsoId, false);
				}
				syncFromServer(appState, database, fileStore, clearNew, true);
				getInstance().onSyncRequested();
			}
			return status.value;
		}
		return null;
	}

	public boolean isFirstStart() {
		return firstStartOnDevice;
	}

	public void setAppId(String id) {
		// This base version always throws, and refreshState rethrows exactly this
		// NoSuchMethodException cause, so subclasses that use app ids must override it.
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet",
				new NoSuchMethodException());
	}

	public boolean isSubscribed(Product2 product) {
		// The comparison is exact and case-sensitive against the price info's products; a null
		// list means false.
		Vector<Product3> subs = getSubscriptions();
		if (subs != null) {
			for (Product3 sub : subs) {
				if (sub.getProductId().equals(product.getProductId())) {
					return true;
				}
			}
		}
		return false;
	}

	public synchronized IssueStore getFileStore() {
		return fileStore;
	}

	public boolean isSecureDownload() {
		AppState state = getAppState();
		// Only the exact value "1" enables secure downloads; a missing state, missing data or any
		// other value disables them.
		return state != null && state.getData() != null && state.getData().getParameter("secureDownload") != null
				&& state.getData().getParameter("secureDownload").equals("1");
	}

	protected void stopDialog() {
		// With no task, the call throws on null and is ignored; the field is cleared either way.
		try {
			dialogTask.dismiss();
		} catch (Throwable ignored) {
		}
		dialogTask = null;
	}

	public Date getServerTime() {
		// -1 is the default returned when no server time was ever stored, and it maps to null.
		if (getServerTimeMillis() == -1L) {
			return null;
		}
		return new Date(getServerTimeMillis());
	}

	public void cancelSubscriptionChecks() {
		// Only checks that report they are running are cancelled.
		for (SubscriptionCheck check : SubscriptionCheck.getAll()) {
			if (check.isRunning()) {
				check.cancel();
			}
		}
	}

	public long getServerTimeMillis() {
		return getAppPreferences().getLong("currServerTime", -1L);
	}

	/**
	 * Keeps a set of device ids in the backup preferences to detect the first run on a device. The
	 * set is copied because the platform forbids changing the instance getStringSet returns. A
	 * match through sameDevice ends the check. Otherwise the id is stored, the backup manager is
	 * told the data changed, the flag is set and evAppFirstStartOnThisDevice is posted.
	 */
	protected void handleFirstStart() {
		SharedPreferences pref = getBackupPreferences();
		Set<String> set = new HashSet<String>(pref.getStringSet("prefAppRunnedOnDevicesSet", new HashSet<String>()));
		DeviceId deviceId = new DeviceId(this);
		for (String id : set) {
			if (DeviceId.sameDevice(id, deviceId.getDeviceId())) {
				return;
			}
		}
		set.add(deviceId.getDeviceId());
		pref.edit().putStringSet("prefAppRunnedOnDevicesSet", set).commit();
		BackupManager.dataChanged(getPackageName());
		firstStartOnDevice = true;
		EventPoster.post("evAppFirstStartOnThisDevice", null);
	}

	/**
	 * Opens the stores for one user. Each file name is hashed from the user id with its own
	 * suffix, am, arch or push, and each key is derived from the user id joined with the device
	 * id. The purchase store is loaded and onStoreAttached runs before the archive is opened;
	 * onStoreLoaded runs last, once the push manager is set up.
	 */
	public synchronized void initUserStores(String userId) {
		String deviceId = ClientSettings.getDeviceId();
		String fileIn = ClientSettings.hashedFileName(userId, "am");
		String fileArch = ClientSettings.hashedFileName(userId, "arch");
		File storeIn = new File(getFilesDirectory(), fileIn);
		File archiveIn = new File(getFilesDirectory(), fileArch);
		database = new PurchaseStore(storeIn.getAbsolutePath(), AppConfig.instance.encryptWithAmKey(userId + deviceId));
		database.ensureLoaded();
		onStoreAttached(database);
		fileStore = new IssueStore(archiveIn.getAbsolutePath(), AppConfig.instance.encryptWithArchiveKey(userId + deviceId));
		fileStore.ensureLoaded();
		String pushFile = ClientSettings.hashedFileName(userId, "push");
		GcmPushManager.init(new File(getFilesDirectory(), pushFile).getAbsolutePath(),
				AppConfig.instance.encryptWithArchiveKey(userId + deviceId));
		onStoreLoaded(fileStore);
	}

	/**
	 * Opens an issue for reading and starts its download. Low storage shows a dialog and returns
	 * false; errors from that check are ignored. The issue is added to the archive and saved
	 * before access is checked. It is marked consumed when it is granted or when a group
	 * subscription covers the server date. Returns true only when the entry is not in state 3 and
	 * download.isFinished reports true, which also marks the issue pending in analytics.
	 */
	public boolean openIssue(Issue prod) {
		try {
			if (StorageManager.getInstance().isLowOnSpace(prod)) {
				getActivity().showPositiveDialog(null, getString(R.string.low_storage_title),
						getString(R.string.low_storage_message), null);
				return false;
			}
		} catch (Throwable ignored) {
		}
		IssueStore store = getInstance().getFileStore();
		CacheEntry entry = getIssueDownloadTask(prod);
		Download download = entry.openHandle(true);
		download.addObserver(this);
		store.addIssue(prod, true);
		store.save();

		if (getDatabase().isGranted(prod)
				|| getDatabase().hasSubscription(prod.getGroup(), ClientSettings.getInstance().getServerDate())) {
			getDatabase().markConsumed(prod);
		}

		if (entry.getState() != 3) {
			if (Issue.isOneFileZip(entry.getVariant())) {
				// One-file zips get an extra listener that prepares the PDF once the download
				// completes.
				download.addObserver(new PdfPPDService.PpdDownloadListener(entry.getDirectory(), prod.getZipPattern(),
						prod.getZipUrl(), isSecureDownload(), false));
			}
			if (download.isFinished()) {
				getStatisticsManager().markPending(prod.getId(), !GlobalAppMonitor.isActive(),
						getInstance().getCurrentUnixTime());
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs once. initialized is set only after every step succeeds, so a failure leaves it false
	 * and a later call starts again from the beginning. caller is not used.
	 */
	public void initializeServices(P4PActivity caller) {
		try {
			if (initialized) {
				return;
			}
			GlobalAppMonitor.init(this);
			StorageManager.StorageVolume primVol = StorageManager.getInstance().getPrimaryVolume(true);
			System.currentTimeMillis();
			ThumbsManager.init(getApplicationContext(), getExternalCacheDir());
			ImageCacheManager.init(getApplicationContext(), getExternalCacheDir());
			System.currentTimeMillis();
			DlManager.initWithPrimaryStorage(getApplicationContext(), primVol);
			System.currentTimeMillis();
			fileCache = new FileCache(getApplicationContext());
			System.currentTimeMillis();
			initPayLib();
			initialized = true;
		} catch (Throwable ignored) {
		}
	}

	public boolean isAutoDeleteEnabled() {
		return getAppPreferences().getBoolean("autoDeleteOldIssuesEnabled", autoDeleteOldIssuesDefault);
	}

	public boolean purchaseFromInfo(Product4 relProd, PurchaseRecord info) {
		// Maps the billing record's order number, token, receipt id and price onto the server
		// order arguments.
		return processPurchaseResponse(relProd, info.getOrderNumber(), info.getPurchaseToken(), info.getReceiptId(),
				info.getPrice(), info.getReceiptId());
	}

	protected void onStoreAttached(PurchaseStore database) {
	}

	/**
	 * A timeout dialog run on the UI thread. The first run shows it unless it was dismissed.
	 * "Wait" posts the same task again after the delay; "Quit" ends the process only when a login
	 * task exists. A run after dismiss cancels the dialog, and an error is ignored when the dialog
	 * was never shown.
	 */
	class ErrorDialogTask extends UiTask {
		AlertDialog dialog;
		boolean dismissed = false;

		@Override
		protected void runTask() {
			try {
				if (!dismissed) {
					AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
					builder.setMessage(R.string.init_timeout_message);
					builder.setPositiveButton(R.string.init_timeout_wait, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							try {
								App.this.getActivity().postDelayedOnUi(App.this.dialogTask, (int) AppConfig.errorDialogDelay);
							} catch (Throwable ignored) {
							}
						}
					});
					builder.setNegativeButton(R.string.init_timeout_quit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							try {
								CompatAsyncTask task = App.this.loginTask;
								if (task != null) {
									synchronized (task) {
										System.exit(0);
									}
								}
							} catch (Throwable ignored) {
							}
						}
					});
					dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(true);
					dialog.show();
					return;
				}
			} catch (Throwable ignored) {
				return;
			}
			try {
				dialog.cancel();
				dialog = null;
			} catch (Throwable ignored) {
			}
		}

		/**
		 * Marks the task as dismissed and cancels the dialog on the UI thread.
		 */
		public void dismiss() {
			dismissed = true;
			// dismissed is set before the post, so the UI run takes the cancel branch instead of
			// showing the dialog.
			hostActivity.runOnUiThread(this);
		}
	}

	/**
	 * refreshState calls this instead of the activity's onInitDone when one is set;
	 * checkLoginState clears it.
	 */
	public interface InitListener {
		void onInitDone(AppState state);
	}
}
