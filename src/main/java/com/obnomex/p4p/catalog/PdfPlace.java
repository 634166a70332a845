/*
 * Holds one catalog place: its id, parent id, display name, per-key alternative names, child place
 * ids and a bundle number. fromJson builds it from a JSON object. write and readFrom store and
 * restore it in a binary layout whose first int is a format version. readFrom must read the fields
 * in exactly the order write emits them, and the trailing bundle int exists only from format
 * version 2 on.
 */
package com.obnomex.p4p.catalog;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfPlace implements AppDataCache.BinaryWritable {
	private int id;
	/**
	 * -1 marks a root place (see isRoot); fromJson uses it when parentId is absent.
	 */
	private int parentId;
	private int bundle = 0;
	private String name;
	private List<Integer> pdfPlaces = new ArrayList<>();
	private HashMap<String,String> names = new HashMap<>();
	
	public static PdfPlace fromJson(JSONObject json) throws JSONException{
		PdfPlace r = new PdfPlace();
		// id and name are required, since getInt and getString throw JSONException when they are
		// missing; bundle, parentId, names and pdfPlaces are optional.
		r.id = json.getInt("id");
		r.bundle = json.optInt("bundle",0);
		r.parentId = json.optInt("parentId", -1);
		r.name = json.getString("name");
		
		JSONObject names = json.optJSONObject("names");
		if (names != null){
			Iterator<String> iterator = names.keys();
			while(iterator.hasNext()){
				String key = iterator.next();
				String value = names.getString(key);
				r.names.put(key,value);
			}
		}
		
		JSONArray pdfPlaces = json.optJSONArray("pdfPlaces");
		if (pdfPlaces != null){
			for (int i = 0, len = pdfPlaces.length(); i < len; i++){
				r.pdfPlaces.add( pdfPlaces.getInt(i) );
			}
		}
		return r;
	}
	
	@Override
	public void write(DataOutput output) throws IOException {
		// readFrom compares this number with 1 to decide whether a bundle int follows the names.
		output.writeInt(2); // version
		output.writeInt(this.id);
		output.writeInt(this.parentId);
		output.writeUTF(this.name);
		int numPlaces = this.pdfPlaces.size();
		// Each count precedes its items so readFrom knows how many ints or key/value pairs to
		// read.
		output.writeInt(numPlaces);
		for (int i = 0; i< numPlaces; i++){
			output.writeInt(this.pdfPlaces.get(i));
		}
		output.writeInt(this.names.size());
		for (Map.Entry<String, String> entry : this.names.entrySet()){
			String key = entry.getKey();
			String value = entry.getValue();
			output.writeUTF(key);
			output.writeUTF(value);
		}
		output.writeInt(this.bundle);
	}	
	
	public boolean isRoot(){
		return this.parentId == -1;
	}
	
	/**
	 * Entries are added to whatever pdfPlaces and names already hold, so reading into a used
	 * instance appends rather than replaces.
	 */
	public void readFrom(DataInput dataInput) throws IOException {
		int inVersion = dataInput.readInt();
		this.id = dataInput.readInt();
		this.parentId = dataInput.readInt();
		this.name = dataInput.readUTF();
		int numPlaces = dataInput.readInt();
		for (int i = 0; i< numPlaces; i++){
			this.pdfPlaces.add(dataInput.readInt());
		}
		int numNames = dataInput.readInt();
		for (int i = 0; i< numNames; i++){
			String key = dataInput.readUTF();
			String value = dataInput.readUTF();
			this.names.put(key, value);
		}
		// Version-1 data ends after the names, so bundle keeps its default 0 for it.
		if (inVersion > 1){
			this.bundle = dataInput.readInt();
		}
	}	
}
