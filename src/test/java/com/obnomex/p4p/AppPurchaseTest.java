package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.p4p.catalog.IssueCatalog;
import com.obnomex.p4p.catalog.Product2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import billing.google.GoogleBillingPayLib;
import pay.lib.PayLib;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A purchase started through the app ends unpaid while the store has nothing bought, and succeeds
 * only once the test itself has set the purchase in the store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppPurchaseTest {

	@Test
	public void purchaseEndsUnpaidUntilTheStoreHasIt() throws Exception {
		App app = App.getInstance();
		PayLib.initWithKey(app, "public-key", false);
		JSONObject group = new JSONObject().put("groupName", "Daily").put("groupId", 10).put("groupProperties", new JSONObject())
				.put("products", new JSONArray().put(new JSONObject().put("productId", "single").put("available", 1)
						.put("subscriptionPeriod", 1)))
				.put("documents", new JSONArray());
		Product2 single = IssueCatalog.parse(new JSONArray().put(group).toString(), "de").findIssueById(10)
				.getProduct("single");
		pay.lib.Product2 sku = new pay.lib.Product2("single", pay.lib.Product2.ProductType.ENTITLED, true);
		final List<Boolean> results = new ArrayList<>();
		PayLib.PurchaseCallback callback = new PayLib.PurchaseCallback() {
			@Override
			public void onPurchaseResult(String s, pay.lib.Product2 product, boolean success, Object payload) {
				results.add(success);
			}
		};

		assertNull(app.startPurchase(null, callback, single, sku, null));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(false), results);

		((GoogleBillingPayLib) PayLib.getInstance()).setPurchase("single");
		assertEquals("single", app.startPurchase(null, callback, single, sku, null));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(false, true), results);
	}
}
