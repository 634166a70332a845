/*
 * Holds one ad slot read from a JSON object: fromJson requires positionId and fills every other
 * field optionally, using -1 for absent numbers and null for absent strings.
 */
package com.obnomex.p4p.catalog;

import org.json.JSONException;
import org.json.JSONObject;

public class AdSlot {

	protected int positionId; // the slot id
	protected int issuePositionId; // per issue id of that block

	protected String image, modified, linkText;

	protected int pdfPlace;
	protected String url;

	protected String subline;

	public static AdSlot fromJson(JSONObject o) throws JSONException {

		AdSlot as2 = new AdSlot();
		as2.positionId = o.getInt("positionId");
		as2.issuePositionId = o.optInt("issuePositionId", -1);
		as2.image = o.optString("image", null);
		as2.modified = o.optString("modified", null);

		as2.linkText = o.optString("linkText", null);
		as2.pdfPlace = o.optInt("pdfPlace", -1);

		as2.url = o.optString("url", null);
		as2.subline = o.optString("subline", null);

		return as2;
	}

}
