/*
 * Builds a list of AdSlot entries from a JSON array string and keeps the parsed text, so getJson
 * returns the JSON the list came from.
 */
package com.obnomex.p4p.catalog;

import java.io.DataOutput;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdSlotList implements AppDataCache.BinaryWritable {

	private Vector<AdSlot> items;

	private String json;

	public static AdSlotList fromJson(String jsoString) throws JSONException {

		AdSlotList ret = new AdSlotList();

		// A null input is treated as an empty array, and json then holds that array's text "[]",
		// so getJson never returns null after fromJson.
		JSONArray arr = (jsoString == null) ? (new JSONArray()) : (new JSONArray(jsoString));
		ret.json = (jsoString == null) ? (arr.toString()) : (jsoString);
		ret.items = new Vector<AdSlot>();

		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			AdSlot as2 = AdSlot.fromJson(o);
			ret.items.add(as2);
		}

		return ret;
	}

	String getJson() {
		return json;
	}

	public AdSlotList() {
	}

	@Override
	public void write(DataOutput out) {

	}

}
