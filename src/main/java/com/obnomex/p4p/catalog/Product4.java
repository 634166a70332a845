/*
 * Builds one product from a JSON object, with optional fields falling back to defaults, and links
 * it to catalog entries through its ProductElement list. filterElements() resolves each element
 * against an IssueCatalog, keeps the ones that resolve and records the first edition/issue pair
 * found. getEdition() and getIssue() run it lazily against the app state, and two comparators
 * order products by title or by release date.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.p4p.App;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * app product definition
 */
public class Product4 {

	public Product4(JSONObject json)  throws JSONException {
		// Missing numbers default to -1, except "available", which defaults to 0; missing strings
		// become empty through optString.
		available = json.optInt("available",0);
		categoryId = json.optInt("categoryId",-1);
		category = json.optString("category");
		slug = json.optString("slug","");
		cover = json.optString("cover");
		coverModified = json.optString("coverModified");
		// A coverModified value that doesn't match "yyyy-MM-dd HH:mm:ss" leaves coverModifiedDate
		// null.
		try {
			coverModifiedDate = this.dateTimeFormat.parse(coverModified);
		} catch (Throwable e) {

		}
		description = json.optString("description");
		format = json.optString("format");
		id = json.optInt("id",-1);
		infoText = json.optString("infoText");
		languageCode = json.optString("languageCode");
		language = json.optString("language");
		languageId = json.optInt("languageId",-1);
		productId = json.optString("productId");
		publisher = json.optString("publisher");
		redAlertText = json.optString("redAlertText");
		releaseDate = json.optString("release_date");
		releaseDateFull = json.optString("release_date_full");
		try {
			// "release_date_full" uses the "dd/MM/yy" pattern, with the two-digit year placed by
			// SimpleDateFormat's century rule; on failure the epoch is used, so releaseDateValue
			// is never null once constructed.
			releaseDateValue = this.dateFormat.parse(releaseDateFull);
		} catch (Throwable e) {
			releaseDateValue = new Date(0);
		}

		title = json.optString("title");

		price = json.optDouble("",-1);
		JSONArray jsonArray = json.optJSONArray("elements");
		// Without an "elements" array the list stays null.
		if (jsonArray != null) {
			elements = new ArrayList<ProductElement>();
			for (int i=0;i<jsonArray.length();i++) {
				ProductElement elem = new ProductElement(jsonArray.getJSONObject(i));
				elements.add(elem);
			}
		}
	}

	public int getId() {
		return id;
	}

	protected String title;
	protected String slug;
	protected int id;
	protected String productId;

	public List<ProductElement> filterElements(IssueCatalog library) {
		// With no catalog, the raw element list (null if the JSON had none) is returned, and
		// edition and issue are left as they were.
		if(library == null) return elements;
		edition = null;
		List<ProductElement> filtered = new ArrayList<ProductElement>();
		ProductElement elem;
		for (int i=0;i<elements.size();i++) {
			elem = elements.get(i);
			if (elem.resolve(library)) {
				// Only the first resolved element that carries both an edition and an issue sets
				// the pair; resolved elements lacking either are still kept in the result.
				if(edition == null || issue == null) {
					// set first item
					if(elem.edition != null && elem.issue != null) {
						edition = elem.edition;
						issue = elem.issue;
					}
				}
				filtered.add(elem);
			}
		}
		return filtered;
	}
	protected String publisher;
	protected String description;
	protected String languageCode;
	protected String language;
	protected String category;
	protected int categoryId;
	protected int available;
	protected String cover;
	protected String coverModified;
	protected Date coverModifiedDate;
	protected String format;
	protected String infoText;
	protected int languageId;
	protected double price;

	protected String redAlertText;
	protected String releaseDate;
	protected String releaseDateFull;
	protected Date releaseDateValue;
	protected List<ProductElement> elements;
	protected Issue edition;
	protected ProductGroup issue;

	protected final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");

	/**
	 * The format the bundles list gives, such as "MAGAZINE".
	 */
	public String getType() {
		return format;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public String getProductId() {
		return productId;
    }

	public Issue getEdition() {
		if(edition == null) {
			try {
				// The getPrefs() result is passed as the catalog; any failure is swallowed, so
				// edition may still be null and callers must handle that.
				filterElements(App.getInstance().getAppState().getPrefs());
			} catch (Throwable e) {}
		}
		return edition;
	}

	public ProductGroup getIssue() {
		if(issue == null) {
			try {
				filterElements(App.getInstance().getAppState().getPrefs());
			} catch (Throwable e) {}
		}
		return issue;
	}

	public Date getReleaseDate() {
		return releaseDateValue;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Uses the default-locale Collator, so ordering follows locale rules rather than raw character
	 * codes.
	 */
	public static Comparator<Product4> byTitle = new Comparator<Product4>() {
		@Override public int compare(Product4 t1, Product4 t2) {
			return Collator.getInstance().compare(
					t1.getTitle(),
					t2.getTitle()
					);
		}
	};
	public static Comparator<Product4> byDateDescending = new Comparator<Product4>() {
		@Override public int compare(Product4 t1, Product4 t2) {
			// The arguments are swapped to sort newest first; a product whose date failed to parse
			// sits at the epoch and sorts after products dated later, and equal dates fall back to
			// title order.
			int result = t2.getReleaseDate().compareTo(t1.getReleaseDate());
			if(result == 0) return byTitle.compare(t1,t2);
			return result;
		}
	};

}
