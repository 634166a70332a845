// Stand-in for Play billing's com.android.billingclient.api.Purchase (Play billing is not available
// to this build). A purchase is read from the store's purchase JSON as the library does; the
// billing stand-in never reports one, so only a test's own call builds one.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
	private final JSONObject parsedJson;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.parsedJson = new JSONObject(jsonPurchaseInfo);
	}

	/** Null when the purchase carries no order id. */
	public String getOrderId() {
		String id = parsedJson.optString("orderId");
		return id.isEmpty() ? null : id;
	}

	public String getPurchaseToken() {
		return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
	}

	/** The product ids of the purchase: "productIds", or the single "productId" of older JSON. */
	public List<String> getProducts() {
		List<String> products = new ArrayList<>();
		JSONArray ids = parsedJson.optJSONArray("productIds");
		if (ids != null) {
			for (int i = 0; i < ids.length(); i++)
				products.add(ids.optString(i));
		} else if (parsedJson.has("productId")) {
			products.add(parsedJson.optString("productId"));
		}
		return products;
	}
}
