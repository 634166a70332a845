/*
 * Persists lists of issues grouped under integer keys inside a CacheFile, with setHardwareEnc
 * turned on. load clears the map and rebuilds it from binary slot 1, and save serializes the map
 * back into that slot before calling the parent save. fromJson fills in missing fields of server
 * JSON before building an Issue.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.util.SparseArray;

import com.obnomex.p4p.catalog.IssueCatalog;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.util.CacheFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentListCache extends CacheFile {

	private SparseArray<List<Issue>> documentsByKey = new SparseArray<List<Issue>>();
	
	public DocumentListCache(String name, byte[] data) {
		super(name, data);
		setHardwareEnc(true);
	}
	

	/**
	 * Duplicates within a key are skipped by equals; a list first created here is stored only when
	 * an issue is added to it.
	 */
	private void addToKey(Issue doc, int key, boolean save) {

		if (doc == null) return;
		
		List<Issue> list = documentsByKey.get(key);
		if (list == null) {
			list = new ArrayList<Issue>();
		}
		
		if (!list.contains(doc)) {
			list.add(doc);
			documentsByKey.put(key, list);
		}
		
		if (save) save();
	}
	
	/**
	 * Mutates the given object: missing sizes become 0, and an empty or absent release_date_full
	 * is built from release_date_full_ts. That value is taken as seconds, multiplied by 1000 and
	 * formatted as dd/MM/yy in the device's default time zone.
	 */
	public static Issue fromJson(JSONObject jsonObject, ProductGroup productGroup, IssueCatalog catalogFor) throws JSONException {

        if (!jsonObject.has("media_size"))
            jsonObject.put("media_size", 0);
        if (!jsonObject.has("pdf_size"))
            jsonObject.put("pdf_size", 0);

        if((!jsonObject.has("release_date_full") || jsonObject.getString("release_date_full").length() == 0) && jsonObject.has("release_date_full_ts")){
            long tsUnix = jsonObject.getLong("release_date_full_ts");
            Date date = new Date(tsUnix*1000L);
            SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yy");
            String dateText = df2.format(date);
            jsonObject.put("release_date_full", dateText);
        }

        return Issue.fromJson(jsonObject, productGroup, catalogFor);
	}


	/**
	 * Passes save=false for each issue, so the caller must call save afterwards to persist.
	 */
	public void addAllForKey(Collection<Issue> docs, int key) {
		if (docs != null) {
			for(Issue doc : docs) {
				addToKey(doc, key, false);
			}
		}
	}
	
	/**
	 * Looks each issue up by its group id, so it only finds issues stored under that key; save
	 * runs once even when nothing was removed.
	 */
	public void removeDocuments(Collection<Issue> docs) {
		if (docs != null) {
			for (Issue doc : docs) {
				List<Issue> arrD = documentsByKey.get(doc.getGroupId());
				
				if ( arrD != null && arrD.contains(doc)) {
					arrD.remove(doc);
					documentsByKey.put(doc.getGroupId(), arrD);
				}
			}
			save();
		}
	}
	
	/**
	 * Returns the stored list itself, or null when the key has no list.
	 */
	public List<Issue> getDocuments(ProductGroup category){
		if(category != null){
			return documentsByKey.get(category.getGroupId());
		}
		return null;
	}

	
	/**
	 * Slot 1 layout: a key count, then per key the key, a list size and that many issues. Returns
	 * true when the parent loaded but slot 1 is absent; a parse error returns false with the map
	 * partly filled.
	 */
	@Override
	public synchronized boolean load() {
		
		documentsByKey.clear();
		boolean b = super.load();
		if(!b) return b;

		try {
			byte[] docs = getBin(1);
			if (docs != null) {
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(docs));
				
				int s = d.readInt();
				for(int i = 0; i < s; i++) {
					int key = d.readInt();
					int listSize = d.readInt();
					List<Issue> list = new ArrayList<Issue>();
					for (int j = 0; j < listSize; j++) {
						list.add( Issue.readFrom(d));
					}
					documentsByKey.put(key, list);
				}
			}
			return true;
		} catch (Throwable t) {
			
		}

		return false;

	}
	
	/**
	 * Returns the parent save result, or false when serializing throws.
	 */
	@Override
	public synchronized boolean save() {
		try{
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bo);
			
			dout.writeInt(documentsByKey.size());
			for (int i = 0; i < documentsByKey.size();i++) {
				dout.writeInt(documentsByKey.keyAt(i));
				
				List<Issue> list = documentsByKey.valueAt(i);
				dout.writeInt(list.size());
				
				for(int j = 0; j < list.size(); j++) {
					list.get(j).writeFields(dout);
				}
			}

			setBin(1, bo.toByteArray());
			return super.save();
		}catch (Throwable t){
			return false;
		}
	}

	
}
