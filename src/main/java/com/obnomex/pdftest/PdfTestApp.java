/*
 * Application subclass for the PDF test app. It builds the AppConfig from AppDefaults, sets global
 * feature flags, and sets up the media store, bookmark cache and PDF reader module. As an
 * IssueFilter it accepts every issue and gives each one the same single place id. It adds itself
 * as a purchase source when a store is attached and again after server entitlements are applied.
 * When the server returns no subscriptions, it can start a trial for one group's latest document.
 * prepareAppState flattens all groups' documents, sorts them and makes the first one the current
 * item.
 */
package com.obnomex.pdftest;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.PageFetchTask;
import com.obnomex.p4p.PageLoadTask;
import com.obnomex.p4p.PrintAboApi.ApiResult;
import com.obnomex.p4p.PrintAboApi.PdfPlaceInfo;
import com.obnomex.p4p.PrintAboApi.ProductSubscription;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.IssueFilter;
import com.obnomex.p4p.catalog.IssueStore;
import com.obnomex.p4p.catalog.Product2;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.catalog.PurchaseStore;
import com.obnomex.p4p.media.MediaStore;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PdfTestApp extends App implements IssueFilter {

	private static final String demoAppIds[] = new String[]{"free-P4PDemoAndroid"};


	@Override
	protected String getMainProcessName(){
		return "com.obnomex.p4plib";
	}

	@Override
	protected AppConfig createConfig() {
		// load() has to run first, because every constructor argument below is read from
		// AppDefaults.current.
		AppDefaults.load();
		final AppConfig out = new AppConfig(AppDefaults.current.appId,
				AppDefaults.current.appVersion,
				AppDefaults.current.appName,
				AppDefaults.current.serverUrl,
				AppDefaults.current.catalogUrl,
				AppDefaults.current.contentUrl,
				AppDefaults.current.mediaUrl,
				AppDefaults.current.shopUrl,
				AppDefaults.current.accountUrl,
				AppDefaults.current.loginUrl,
				AppDefaults.current.registrationUrl,
				AppDefaults.current.helpUrl,
				AppDefaults.current.imprintUrl,
				AppDefaults.current.privacyUrl,
				AppDefaults.current.termsUrl,
				AppDefaults.current.supportEmail,
				AppDefaults.current.trackingId,
				null
		);

		out.setOverrideUserAgent(AppDefaults.current.userAgent);
		out.test = AppDefaults.current.test;
		out.debug = AppDefaults.current.debug;
		//
		// Optional global debug settings:
		//
		AppConfig.loggingEnabled = true;
		// These are static fields, so they apply process-wide and are set again on each
		// createConfig call.
		AppConfig.onlineModuleEnabled = false;
		AppConfig.origamiCodeEnabled = false;
		AppConfig.origamiAutoZoomEnabled = false;
		AppConfig.freemiumFeatureInCatalogEnabled = true;
		AppConfig.minVersion = 10;

		// Media store initialization
		MediaStore.init(new File(getExternalFilesDir(null), ".zips"));

		//cache init
		PageCache.initBookmarkCache(getApplicationContext());

		//pdf reading module init
		final PdfReader.Builder builder = new PdfReader.Builder(this, PdfReaderActivity.class);
		// All three activity classes are set before build() is called.
		builder.setIndexActivityClass(PdfIndexActivity.class);
		builder.setArticleViewActivityClass(PdfArticleViewActivity.class);
		builder.setHtml5ActivityClass(PdfHTML5Activity.class);
		builder.build();

		return out;
	}

	@Override
	public boolean accepts(Issue issue) {
		// Every issue passes. getPlaces returns the same shared array for every issue.
		return true;
	}

	@Override
	public String[] getPlaces(Issue issue) {
		return demoAppIds;
	}

	@Override
	public synchronized void setAppId(String appId) {
		// The appId argument is not used; this only starts a PageLoadTask on the current app
		// state. It is synchronized with applyServerEntitlements.
		new PageLoadTask(getAppState()).execute((Void)null);
	}

	@Override
	public synchronized boolean applyServerEntitlements(List<ProductSubscription> subscriptions,
														AppState state, PurchaseStore purchases,
														IssueStore issues,
														boolean allowValidation, boolean inUseCheck) {
		// The result from super is returned unchanged on both exit paths.
		final boolean out = super.applyServerEntitlements(subscriptions, state, purchases, issues,
				allowValidation, inUseCheck);
		// Only when no subscriptions came back. Groups are scanned in order, and the first group
		// with a latest document, a PROBE_ABO product and more than zero probe days triggers one
		// fetch by product id. The return right after it means at most one fetch happens.
		if (subscriptions.isEmpty()) {
			for (final ProductGroup group : getAppState().getPrefs().getIssueList()) {
				if (group.getLatestDocument() != null) {
					for (final Product2 product : group.getProducts()) {
						if (product.getType() == Product2.ProductType.PROBE_ABO
								&& group.getProperties().getProbeAboDays() > 0) {
							new PageFetchTask(group, null, new PageFetchTask.FetchCallback() {
								@Override
								public void onResult(ApiResult<PdfPlaceInfo> result) {
									// The latest document is read again when the callback fires,
									// not when the fetch starts.
									startProbeAbo(group.getLatestDocument(), result.value, false);
								}
							}).execute(product.getProductId());
                            // The source is added before this early return too, so both paths
                            // register it.
                            purchases.addSource(this);
							return out;
						}
					}
				}
			}
		}
        purchases.addSource(this);
		return out;
	}

	@Override
	protected void onStoreAttached(PurchaseStore database) {
		// Each state load makes a new store; the app filters its issues from the start, not only
		// from the first sync on.
		database.addSource(this);
	}

	@Override
	public Product2.Labels getSubscriptionTexts() {
		return new Product2.Labels(
				getText(R.string.subscription_main),
				getText(R.string.subscription_end),
				getText(R.string.subscription_next),
				getText(R.string.trial_time),
				getText(R.string.trial_end),
				getText(R.string.trial_end_soon),
				getText(R.string.trial_end_failed)
		);
	}

	@Override
	public void onDone(boolean success) {
		// Example: status 3 becomes 1 and the state is refreshed; any other status is left as it
		// is.
		getActivity().dismissProgress();
		if (getAppState().getStatus() == 3){
			getAppState().setStatus(1);
			refreshState();
		}
	}

	@Override
	public AppState prepareAppState(AppState data) {
		final Vector<Issue> items;
        // Example: groups holding [A, B] and [C] give items A, B, C in Issue.COMPARATOR order, and
        // the first becomes the item. If groups exist but none has documents, the item is set to
        // null. With no groups, the item is not touched.
        if (data.getPrefs().getIssueList().size() > 0) {
            items = new Vector<>();
            for (final ProductGroup group : data.getPrefs().getIssueList()) {
                items.addAll(group.getDocuments());
            }
            Collections.sort(items, Issue.COMPARATOR);
            data.setItem(items.size() > 0 ? items.get(0) : null);
        } else{
            items = new Vector<>();
        }
		data.setItems(items);
		// The page cache is reloaded only after the new items are stored.
		PageCache.getInstance().reload();
		return data;
	}
}
