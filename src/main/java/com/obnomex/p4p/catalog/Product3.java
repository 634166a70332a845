/*
 * A product parsed from JSON, holding its subscription period, availability flags and the product
 * groups it covers. fromJson resolves each id in "pdfPlaces" through IssueCatalog.findIssueById
 * and silently drops ids it does not find. It throws JSONException when a required key is missing.
 * hasPdfPlace matches on each group's getGroupId.
 */
package com.obnomex.p4p.catalog;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product3 extends Product2 {
	private Vector<ProductGroup> pdfPlaces;
	private Product3(String pid, int sp, int flags) {
		super(null, pid, sp);
		// The availability flags are stored in the inherited available field.
		this.available = flags;
	}
	
	public static Product3 fromJson(JSONObject object, IssueCatalog cat) throws JSONException {
		Product3 p = new Product3(object.getString("productId"),
				object.getInt("subscriptionPeriod"),
				object.getInt("available"));
		
		p.pdfPlaces = new Vector<ProductGroup>();
		JSONArray places = object.getJSONArray("pdfPlaces");
		for (int i = 0; i < places.length(); i++) {
			int id = places.getInt(i);
			ProductGroup g = cat.findIssueById(id);
			if (g != null) {
				p.pdfPlaces.add(g);
			}
		}
		return p;
	}
	
	public boolean hasPdfPlace(int pdfPlaceId) {
		if (pdfPlaces != null && pdfPlaces.size() > 0) {
			for (ProductGroup id : pdfPlaces) {
				if (id.getGroupId() == pdfPlaceId)
					return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		
		return super.toString();
	}
}
