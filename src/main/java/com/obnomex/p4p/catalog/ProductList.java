/*
 * Parses a JSON array of products into Product4 objects and keeps the source text verbatim, so
 * AppDataCache.save() can store it back as a string; products are also grouped by language code.
 */
package com.obnomex.p4p.catalog;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * data cache class for product information
 */
public class ProductList implements AppDataCache.BinaryWritable {
	protected List<Product4> products;
	protected final List<Product4> singleProducts = new ArrayList<Product4>(1);
	
	/**
	 * The keys are language codes from Product4.getLanguageCode(), not category ids.
	 */
	protected Map<String,List<Product4>> productsByCategory;
	protected String json;

	protected ProductList(String json) {
		this.products = new ArrayList<Product4>();
		this.productsByCategory = new HashMap<String, List<Product4>>();
		this.json = json;
	}

	/**
	 * Returns null only when the text is not a JSON array; an element that fails to parse is
	 * skipped silently, so a partly bad array gives a shorter list.
	 */
	public static ProductList fromJson(String source) {
		try {
			JSONArray json = new JSONArray(source);
			ProductList pl = new ProductList(source);
			JSONObject itemJson;
			Product4 product;
			List<Product4> bucket;
			for (int i=0;i<json.length();i++) {
				try {
					itemJson = json.getJSONObject(i);
					product = new Product4(itemJson);
					pl.products.add(product);
					bucket = pl.productsByCategory.get(product.getLanguageCode());
					if (bucket == null) {
						bucket = new ArrayList<Product4>();
						pl.productsByCategory.put(product.getLanguageCode(), bucket);
					}
					bucket.add(product);
				} catch (Throwable e) {}
			}
			return pl;
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * AppDataCache.save() stores this type through getJson(), so this empty body is never used
	 * there.
	 */
	@Override
	public void write(DataOutput output) {
	}

	/**
	 * Scans linearly and returns the first product with that id; products without an "id" carry
	 * -1.
	 */
	public Product4 getProduct(int pdfGroupId) {
		for (int i=0;i<products.size();i++) {
			if(products.get(i).getId() == pdfGroupId) return products.get(i);
		}
		return null;
	}

	public String getJson() {
		return json;
	}

}
