package com.obnomex.p4p;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.IssueCatalog;
import com.obnomex.p4p.catalog.Product2;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.catalog.PurchaseRecord;

import billing.google.GoogleBillingPayLib;
import pay.lib.PayLib;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A paid issue stays closed while the store stand-in has nothing bought; once the test has set the
 * purchase, buying it through the app opens that issue and no other.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AccessDecisionTest {

	static JSONObject issue(int id, String date) throws Exception {
		return new JSONObject().put("id", id).put("groupId", 10).put("filetype", "pdf").put("media_size", 0)
				.put("compression", "zip").put("hasMedia", false).put("pdf_size", 1000)
				.put("release_date_full", date).put("name", "Issue " + id).put("issue_zip", id + ".zip");
	}

	@Test
	public void paidIssueOpensOnlyAfterTheStoreSoldIt() throws Exception {
		App app = App.getInstance();
		PayLib.initWithKey(app, "public-key", false);
		ClientSettings.switchAccount(app, "account-1");
		app.initUserStores("user-1");
		JSONObject group = new JSONObject().put("groupName", "Daily").put("groupId", 10).put("groupProperties", new JSONObject())
				.put("products", new JSONArray().put(new JSONObject().put("productId", "single").put("available", 1)
						.put("subscriptionPeriod", 1)))
				.put("documents", new JSONArray().put(issue(101, "15/01/24")).put(issue(102, "16/01/24")));
		AppState state = new AppState(1);
		state.setPrefs(IssueCatalog.parse(new JSONArray().put(group).toString(), "de"));
		app.setAppState(state);
		ProductGroup daily = state.getPrefs().findIssueById(10);
		Issue paid = daily.getDocumentById(101);
		Product2 single = daily.getProduct("single");
		pay.lib.Product2 sku = new pay.lib.Product2("single", pay.lib.Product2.ProductType.ENTITLED, true);
		PayLib.PurchaseCallback buy = new PayLib.PurchaseCallback() {
			@Override
			public void onPurchaseResult(String s, pay.lib.Product2 product, boolean success, Object record) {
				if (success) {
					App.getInstance().handlePurchase((PurchaseRecord) record, "order-1", false);
				}
			}
		};

		app.startPurchase(null, buy, single, sku, new PurchaseRecord(single, paid, sku));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.getDatabase().hasAccess(paid));

		((GoogleBillingPayLib) PayLib.getInstance()).setPurchase("single");
		app.startPurchase(null, buy, single, sku, new PurchaseRecord(single, paid, sku));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.getDatabase().hasAccess(paid));
		assertFalse(app.getDatabase().hasAccess(daily.getDocumentById(102)));
	}
}
