/*
 * Holds PdfPlace entries loaded from JSON or from binary, plus a second list of those whose isRoot
 * is true. The binary form is the version int 1, a count, and then each place. Only items is
 * written; activeItems is rebuilt on read.
 */
package com.obnomex.p4p.catalog;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PurchaseList implements AppDataCache.BinaryWritable {

	private List<PdfPlace> items = new ArrayList<PdfPlace>();
	private List<PdfPlace> activeItems = new ArrayList<PdfPlace>();

	public static PurchaseList fromJson(String json) throws JSONException {
		PurchaseList list = new PurchaseList();
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			PdfPlace place = PdfPlace.fromJson(array.getJSONObject(i));
			list.items.add(place);
			if (place.isRoot())
				list.activeItems.add(place);
		}
		return list;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(1);
		
		int len = items.size();
		out.writeInt(len);
		for (int i = 0; i < len; i++)
			items.get(i).write(out);
	}

	public void readFrom(DataInput in) throws Throwable {
		final int version = in.readInt();
		// Any version other than 1 is rejected with AppDataCache.oldVersionError before anything
		// is read.
		if (version != 1)
			throw AppDataCache.oldVersionError;
		int count = in.readInt();
		// Appends to the lists already present, so reading into a filled instance keeps the old
		// entries.
		for (int i = 0; i < count; i++) {
			PdfPlace place = new PdfPlace();
			place.readFrom(in);
			items.add(place);
			if (place.isRoot()) {
				activeItems.add(place);
			}
		}
	}


}
