/*
 * Holds categories indexed three ways, by list order, by id and by name, built either from a JSON
 * array or from a versioned binary stream that write() produces and read() consumes. The binary
 * layout is an int version (1) and an int count, then for each category an int id, a writeUTF name
 * and an int-prefixed list of PDF document ids.
 */
package com.obnomex.p4p.catalog;

import android.util.SparseArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * data cache class for category information
 * @see Category
 */
public class CategoryList implements AppDataCache.BinaryWritable {


	public CategoryList() {
		this.categories = new ArrayList<Category>();
		this.categoriesById = new SparseArray<Category>();
		this.categoriesByName = new HashMap<String, Category>();
	}

	/**
	 * Any element missing "id" or "name" throws JSONException and aborts the whole list; with
	 * duplicate ids or names the list keeps both entries while the maps keep the later one.
	 */
	public static CategoryList fromJson(String jsonSource) throws JSONException {
		CategoryList categories = new CategoryList();
		JSONArray json = new JSONArray(jsonSource);
		Category category;
		for (int i=0;i<json.length();i++) {
			category = new Category(json.getJSONObject(i));
			categories.categories.add(category);
			categories.categoriesById.put(category.id,category);
			categories.categoriesByName.put(category.name,category);
		}
		return categories;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		// Format version; read() rejects anything else with AppDataCache.oldVersionError.
		output.writeInt(1);
		output.writeInt(this.categories.size());
		for (int i=0;i<this.categories.size();i++) {
			this.categories.get(i).write(output);
		}
	}

	/**
	 * Appends to the existing collections rather than replacing them, so reading into a non-empty
	 * list duplicates entries in the list.
	 */
	public void read(DataInput dis) throws Throwable {
		int version = dis.readInt();
		if(version != 1) throw AppDataCache.oldVersionError;
		int count = dis.readInt();
		Category category;
		for (int i=0;i<count;i++) {
			category = new Category();
			category.read(dis);
			categories.add(category);
			categoriesById.put(category.getId(),category);
			categoriesByName.put(category.name,category);
		}
	}

	private List<Category> categories;
	private HashMap<String,Category> categoriesByName;
	private SparseArray<Category> categoriesById;

	/**
	 * single category definition for the list above
	 * @see CategoryList
	 */
	public static class Category implements AppDataCache.BinaryWritable {

		protected Category() {}

		protected Category(JSONObject json) throws JSONException {
			this.id = json.getInt("id");
			this.name = json.getString("name");
			// "pdfDocuments" is optional; when it is absent an empty array is used, so write() can
			// always emit its length.
			JSONArray part = json.optJSONArray("pdfDocuments");
			if(part != null) {
				this.pdfDocuments = new int[part.length()];
				for (int i=0;i<part.length();i++) {
					this.pdfDocuments[i] = part.getInt(i);
				}
			} else {
				this.pdfDocuments = new int[0];
			}
		}

		@Override
		public void write(DataOutput output) throws IOException {
			// Example: id 7, name "News" and documents [3, 5] take 4 + (2 + 4) + 4 + 2 × 4 = 22
			// bytes; name must not be null, since writeUTF needs a string.
			output.writeInt(id);
			output.writeUTF(name);
			output.writeInt(pdfDocuments.length);
			for (int i=0;i<pdfDocuments.length;i++) {
				output.writeInt(pdfDocuments[i]);
			}
		}
		public int getId() {
			return this.id;
		}

		public void read(DataInput dis) throws IOException {
			id = dis.readInt();
			name = dis.readUTF();
			int count = dis.readInt();
			this.pdfDocuments = new int[count];
			for (int i=0;i<count;i++) {
				pdfDocuments[i] = dis.readInt();
			}
		}

		private int[] pdfDocuments;
		private int id;
		private String name;

	}
}
