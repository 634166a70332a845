/*
 * A product list parsed from a JSON array string, which also keeps the raw string. Text that is
 * not a JSON array gives an empty catalog, but a malformed product inside a valid array throws.
 * findProduct matches ids ignoring case. containsPackage strips the last dot segment and matches
 * by prefix, so "com.x.app" accepts any id starting with "com.x" (case-sensitive). An identifier
 * without a dot must equal an id, ignoring case. write outputs nothing.
 */
package com.obnomex.p4p.catalog;

import java.io.DataOutput;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCatalog implements AppDataCache.BinaryWritable {
	private Vector<Product3> products;
	private String json;

	public static ProductCatalog parse(String json, IssueCatalog issueCatalog) throws JSONException {
		ProductCatalog catalog = new ProductCatalog();
		catalog.json = json;
		catalog.products = new Vector<Product3>();
		
		JSONArray arr = null;
		try {
			arr = new JSONArray(json);
		} catch (Exception e) {

		}
		if (arr != null) {
			// create
			for (int i = 0; i < arr.length(); ++i) {
				final JSONObject prod = arr.getJSONObject(i);
				Product3 fromJson = Product3.fromJson(prod, issueCatalog);
				catalog.products.add(fromJson);
			}
		}
		return catalog;
	}

	@Override
	public void write(DataOutput out) {
	}

	public Vector<Product3> getProducts() {
		return products;
	}

	public Product3 findProduct(String productId) {
		for (Product3 prod : products) {
			if (prod.getProductId().equalsIgnoreCase(productId)) {
				return prod;
			}
		}
		return null;
	}

	String getJson() {
		return this.json;
	}

	public boolean containsPackage(String bundleIdentifier) {
		int i = bundleIdentifier.lastIndexOf(".");
		
		if (i != -1) {
			String accessiblePackage = bundleIdentifier.substring(0, i);
			for (Product3 prod : products) {
				if (prod.getProductId().startsWith(accessiblePackage))
					return true;
			}
		} else {
			for (Product3 prod : products) {
				if (prod.getProductId().equalsIgnoreCase(bundleIdentifier))
					return true;
			}
		}
		return false;
	}
}
