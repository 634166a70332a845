/*
 * Builds product groups from a catalog JSON feed and round-trips them through a versioned binary
 * cache. A root group owns its properties, products, documents and sub-groups, while each
 * sub-group reuses its parent's properties and product list and carries only its own documents.
 * Parsing tracks the newest document by release date and indexes products by lower-cased id,
 * adding the single product of any document that has one. Lookups map a product id to a document
 * through a date embedded in the id. `readFields` expects exactly the stream `write` produced, in
 * which properties, products and sub-groups appear only for roots.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.p4p.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of products with its documents and optional sub-groups.
 */
public class ProductGroup implements AppDataCache.BinaryWritable {
	public static Comparator<ProductGroup> BY_GROUP_NAME = new Comparator<ProductGroup>() {
		@Override
		public int compare(ProductGroup lhs, ProductGroup rhs) {
			// Uses the default-locale `Collator`, so names sort by locale rules rather than by raw
			// character codes.
			return Collator.getInstance().compare(lhs.getGroupName(), rhs.getGroupName());
		}
	};

	public static Comparator<ProductGroup> BY_FULL_NAME = new Comparator<ProductGroup>() {
		@Override
		public int compare(ProductGroup lhs, ProductGroup rhs) {
			String l = lhs.getFullName(), r = rhs.getFullName();
			// A null full name sorts after any non-null one, and two nulls compare equal.
			if (l == null || r == null) return l == null ? (r == null ? 0 : 1) : -1;
			return Collator.getInstance().compare(l, r);
		}
	};

	public static Comparator<ProductGroup> BY_ORDER = new Comparator<ProductGroup>() {
		@Override
		public int compare(ProductGroup lhs, ProductGroup rhs) {
			// Groups parsed without an "order" key get `Integer.MAX_VALUE`, and equal orders fall
			// back to group-name order.
			int result = lhs.getOrder() - rhs.getOrder();
			if (result == 0) result = BY_GROUP_NAME.compare(lhs, rhs);
			return result;
		}
	};

	public static Comparator<ProductGroup> BY_LATEST_DOCUMENT = new Comparator<ProductGroup>() {
		@Override
		public int compare(ProductGroup lhs, ProductGroup rhs) {
			if (lhs == null || lhs.getLatestDocument() == null) return (rhs == null || rhs.getLatestDocument() == null) ? 0 : 1;
			if (rhs == null || rhs.getLatestDocument() == null) return -1;
			// The operands are swapped so that the newest latest document comes first; groups with
			// no latest document sort after all others.
			int result = rhs.getLatestDocument().getReleaseDateFull().compareTo(lhs.getLatestDocument().getReleaseDateFull());
			if (result == 0) result = BY_GROUP_NAME.compare(lhs, rhs);
			return result;
		}
	};

	/**
	 * `shortName` and `fullName` may be null, since the JSON lookup defaults to null; the cache
	 * stores null as the text "nUlL".
	 */
	protected String groupName, shortName, fullName;
	protected int groupId;
	/**
	 * A negative value marks a root group; `write` and `readFields` test `parentId < 0` to decide
	 * whether properties, products and sub-groups are in the stream.
	 */
	protected int parentId = -1;
	protected int order = Integer.MAX_VALUE;
	/**
	 * Only the value 1 makes `isEol` true.
	 */
	protected int eol = 0;
	protected Date picUpdateDate;
	protected Date avTemplateZipModified;
	protected String avTemplateZipUrl;
    /**
     * Set only on sub-groups; `getRoot` walks a single level through it.
     */
    protected ProductGroup parent = null;
	protected PrintAboConfig properties;

	/**
	 * Sub-groups hold the same `Vector` as their root, not a copy, so changes through either show
	 * in both.
	 */
	protected Vector<Product2> products;
	/**
	 * Keyed by the lower-cased product id and filled only while parsing or reading a root group.
	 */
	protected HashMap<String, Product2> productsByName;
	protected Vector<Issue> documents;
	protected Issue latestDocument;
	protected Vector<ProductGroup> subGroups;
	protected JSONObject languages;

	/**
	 * Holds the non-empty `sapId` of each root product; the set drops duplicates.
	 */
	protected Set<String> productCodes = new HashSet<String>();
	
	protected boolean hideProperty = false;
	protected int hidden = 0;

	
	/**
	 * The caller must pass an already-filled parent, because its properties, products and
	 * `groupId` are copied in. Documents that fail to parse are skipped. A missing or bad
	 * pic-update time falls back to the epoch.
	 */
	public static ProductGroup parseSubGroup(JSONObject json, ProductGroup parent, IssueCatalog catalog) throws JSONException {
		ProductGroup result = new ProductGroup();
		result.parent = parent;
		String groupName = json.getString("groupName");
		result.groupName = groupName;
		result.groupId = json.getInt("groupId");
		result.hidden = json.optInt("hidden", 0);
		result.properties = parent.properties;
		result.parentId = parent.groupId;
		result.products = parent.products;

		// parse documents
		JSONArray documents = json.optJSONArray("documents");
		result.documents = new Vector<Issue>();
		if (documents != null) {
			for (int i = 0; i < documents.length(); i++) {
				try {
					Issue doc = Issue.fromJson(documents.getJSONObject(i), result, catalog);
					// Only a strictly later release date replaces the current latest, so on a tie
					// the earlier-listed document wins.
					if (result.latestDocument == null || doc.getReleaseDateFull().after(result.latestDocument.getReleaseDateFull())) {
						result.latestDocument = doc;
					}
					result.documents.add(doc);
				}
				catch (JSONException e) {
					continue;
				}
			}
		}
		result.order = json.optInt("order", Integer.MAX_VALUE);
		result.shortName = json.optString("shortname", null);
		result.fullName = json.optString("fullname", null);
		result.eol = json.optInt("eol", 0);
		try {
			// When the key is absent the empty string makes `parse` throw, which lands in the
			// catch and sets the epoch.
			String pudStr = "";
			if(json.has("groupPicUpdate")) {
				pudStr = json.getString("groupPicUpdate"); 
			}
			result.picUpdateDate = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss").parse(pudStr);
		}
		catch (Exception e) {
			result.picUpdateDate = new Date(0);
		}

		return result;
	}
	
	public static ProductGroup parse(JSONObject json, IssueCatalog catalog) throws JSONException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ProductGroup result = new ProductGroup();
		String groupName = json.getString("groupName");
		result.groupName = groupName;
		result.groupId = json.getInt("groupId");
		result.hidden = json.optInt("hidden", 0);
		// "groupProperties" and "products" are required; a missing one throws `JSONException` out
		// of `parse`.
		JSONObject jsonObj = json.getJSONObject("groupProperties");
		result.properties = PrintAboConfig.parse(jsonObj);
		
		result.hideProperty = result.properties.getBoolean("hide", false);
		
		// parse products
		JSONArray products = json.getJSONArray("products");
		result.products = new Vector<Product2>();
		// The map capacity is twice the product count, which keeps the load below the default 0.75
		// threshold without rehashing.
		result.productsByName = new HashMap<String, Product2>(products.length() * 2);
		for (int i = 0; i < products.length(); i++) {
			try {
				Product2 prod = Product2.fromJsonWithStore(products.getJSONObject(i), result);
				// Lower-casing the key makes `hasProduct`, `getProduct` and the document lookups
				// case-insensitive.
				result.productsByName.put(prod.getProductId().toLowerCase(), prod);
				result.products.add(prod);
				catalog.putPublisher(prod);
				if(prod.sapId.length() > 0) {
					result.productCodes.add(prod.sapId);
				}
			}
			catch (JSONException e) {
				// A product entry that fails to parse is skipped and the rest are still read.
				continue;
			}
		}

		// parse documents
		JSONArray documents = json.optJSONArray("documents");
		result.documents = new Vector<Issue>();
		if (documents != null) {
			for (int i = 0; i < documents.length(); i++) {
				try {
					Issue doc = Issue.fromJson(documents.getJSONObject(i), result, catalog);
					if (result.latestDocument == null || doc.getReleaseDateFull().after(result.latestDocument.getReleaseDateFull())) {
						result.latestDocument = doc;
					}
					result.documents.add(doc);
					// A document's single product is indexed too, and replaces any product already
					// stored under the same lower-cased id.
					if (doc.getSingleProduct() != null) result.productsByName.put(doc.getSingleProduct().getProductId().toLowerCase(), doc.getSingleProduct());
				}
				catch (JSONException e) {
					continue;
				}
			}
		}
		result.order = json.optInt("order", Integer.MAX_VALUE);
		try {
			result.languages = json.getJSONObject("languages");
		}
		catch (Throwable e) {
			result.languages = new JSONObject();
		}
		result.shortName = json.optString("shortname", null);
		result.fullName = json.optString("fullname", null);
		result.eol = json.optInt("eol", 0);
		try {
			String pudStr = "";
			if(json.has("groupPicUpdate")) {
				pudStr = json.getString("groupPicUpdate"); 
			}
			
			result.picUpdateDate = sdf.parse(pudStr);
		}
		catch (Exception e) {
			result.picUpdateDate = new Date(0);
		}
		
		try {
			// `optString` gives "" for an absent key, so parsing throws and the time falls back to
			// the epoch.
			result.avTemplateZipModified = sdf.parse(json.optString("avTemplateZipModified"));
		}
		catch (Exception e) {
			result.avTemplateZipModified = new Date(0);
		}
		// The URL is chosen as follows: the Android URL first; in demo mode a Kindle URL overrides
		// it when present; the generic URL is used only if neither gave one.
		result.avTemplateZipUrl = json.optString("avTemplateZipAndroidUrl", null);
		if(App.getInstance().isDemoMode()) {
			result.avTemplateZipUrl = json.optString("avTemplateZipKindleUrl", result.avTemplateZipUrl);
		}
		if(result.avTemplateZipUrl == null)
			result.avTemplateZipUrl = json.optString("avTemplateZipUrl", null);

		// parse sub-groups
		try {
			// With no "groups" array, `subGroups` stays null. A sub-group that throws ends the
			// loop, keeping the groups already added.
			JSONArray subGroups = json.getJSONArray("groups");
			result.subGroups = new Vector<ProductGroup>();
			for (int i = 0; i < subGroups.length(); i++) {
				ProductGroup group = parseSubGroup(subGroups.getJSONObject(i), result, catalog);
				result.subGroups.add(group);
			}
		}
		catch (JSONException e) {
		}
		return result;
	}

	public String getShortName() {
		return shortName;
	}

	public Vector<ProductGroup> getSubGroups() {
		return subGroups;
	}

	public boolean hasProduct(String productId) {
		return productsByName.containsKey(productId.toLowerCase());
	}

	public boolean isEol() {
		return eol == 1;
	}

	/**
	 * Accepts only format version 3. Fields are read in exactly the order `write` emits them.
	 * "nUlL" and `Long.MIN_VALUE` turn back into nulls.
	 */
	public void readFields(DataInput in) 
			throws Throwable {
		int version = in.readInt();
		if(version != 3)
			throw AppDataCache.oldVersionError;
		
		groupName = in.readUTF();
		shortName = in.readUTF();
		if("nUlL".equals(shortName))
			shortName = null;
		fullName = in.readUTF();
		if("nUlL".equals(fullName))
			fullName = null;
		groupId = in.readInt();
		parentId = in.readInt();
		order = in.readInt();
		picUpdateDate = new Date(in.readLong());
		// The latest document is restored by matching this id while documents are read; -1 is
		// written when there was none, so it stays null.
		int latestDocumentId = in.readInt();
		eol = in.readInt();
		hidden = in.readInt();
		long tmp = in.readLong();
		if(tmp == Long.MIN_VALUE) {
			avTemplateZipModified = null;
		} else {
			avTemplateZipModified = new Date(tmp);
		}
		avTemplateZipUrl = in.readUTF();
		if("nUlL".equals(avTemplateZipUrl))
			avTemplateZipUrl = null;
		int nDocuments = in.readInt();
		documents = new Vector<Issue>();
		for (int d = 0; d < nDocuments; d++) {
			// Each document is bound to this group as its owner before its fields are read.
			Issue issue = new Issue(this);
			issue.readFields(in);
			documents.add(issue);
			if(issue.getId() == latestDocumentId) 
				latestDocument = issue;
		}
		// only root groups store properties, products and sub-groups
		if(parentId < 0) {
			String jsonStr = in.readUTF();
			JSONObject json = new JSONObject(jsonStr);
			properties = PrintAboConfig.parse(json);
			int nProducts = in.readInt();
			products = new Vector<Product2>();
			productsByName = new HashMap<String, Product2>(nProducts * 2);
			for(int p = 0;p < nProducts;p++) {
				// Products read here are bound to this group, so sub-groups share product objects
				// owned by the root.
				Product2 prod = new Product2(this, null);
				prod.readFrom(in);
				productsByName.put(prod.getProductId().toLowerCase(), prod);
				products.add(prod);
				if(prod.sapId.length() > 0) {
					productCodes.add(prod.sapId);
				}
			}
			// Restores the single-product entries that `parse` added to the index, since only the
			// products themselves are in the stream.
			for (int d = 0; d < documents.size(); d++) {
				Issue doc = documents.get(d);
				if (doc.getSingleProduct() != null) productsByName.put(doc.getSingleProduct().getProductId().toLowerCase(), doc.getSingleProduct());
			}
			int nSubGroups = in.readInt();
			// A count of -1 means `subGroups` was null when written, which keeps "no sub-groups
			// key" apart from an empty list.
			if(nSubGroups < 0) {
				subGroups = null;
			}
			else {
				subGroups = new Vector<ProductGroup>();
				for (int i = 0; i < nSubGroups; i++) {
					// Parent, properties and products are set before `readFields`, because a
					// sub-group's stream lacks them and the hide lookup at the end of `readFields`
					// needs properties.
					ProductGroup pg = new ProductGroup();
					pg.parent = this;
					pg.properties = properties;
					pg.products = products;
					pg.readFields(in);
					subGroups.add(pg);
				}				
			}
		}
		hideProperty = getProperties().getBoolean("hide", false);
	}

	@Override
	public void write(DataOutput out) 
			throws IOException {
		out.writeInt(3);
		out.writeUTF(groupName);
		out.writeUTF(shortName == null ? "nUlL" : shortName);
		out.writeUTF(fullName == null ? "nUlL" : fullName);
		out.writeInt(groupId);
		out.writeInt(parentId);
		out.writeInt(order);
		out.writeLong(picUpdateDate.getTime());
		// -1 stands for "no latest document".
		out.writeInt(latestDocument == null ? -1 : latestDocument.getId());
		out.writeInt(eol);
		out.writeInt(hidden);
		// `Long.MIN_VALUE` stands for a null time, which `readFields` turns back into null.
		out.writeLong(avTemplateZipModified == null ? Long.MIN_VALUE : avTemplateZipModified.getTime());
		out.writeUTF(avTemplateZipUrl == null ? "nUlL" : avTemplateZipUrl);
		int nDocuments = documents.size();
		out.writeInt(nDocuments);
		for(int i = 0;i < nDocuments;i++) {
			documents.get(i).write(out);
		}
		if(parentId < 0) {
			out.writeUTF(properties.getJson());
			int nProducts = products.size();
			out.writeInt(nProducts);
			for(int i = 0;i < nProducts;i++) {
				products.get(i).write(out);
			}
			// -1 marks a null `subGroups`, and the loop below then runs zero times.
			int nSubGroups = (subGroups == null ? -1 : subGroups.size());
			out.writeInt(nSubGroups);
			for(int i = 0;i < nSubGroups;i++) {
				subGroups.get(i).write(out);
			}
		}
	}
	

	/**
	 * Returns null rather than an empty list when nothing matches; `Date.equals` needs the same
	 * millisecond.
	 */
	public List<Issue> documentsOn(Date date) {
		List<Issue> result = null;
		for (int i = 0; i < documents.size(); i++) {
			if (documents.get(i).getReleaseDateFull().equals(date)) {
				if (result == null) {
					result = new ArrayList<Issue>();
				}
				result.add(documents.get(i));
			}
		}
		return result;
	}

	public Date getAvTemplateZipModified() {
		return avTemplateZipModified;
	}
	
	public String getAvTemplateZipUrl() {
		return avTemplateZipUrl;
	}

	/**
	 * Find document on specific date
	 */
	public Issue documentOn(Date date) {
		for (int i = 0; i < documents.size(); i++) {
			if (documents.get(i).getReleaseDateFull().equals(date)) {
				return documents.get(i);
			}
		}
		return null;
	}

	/**
	 * Find document closest to a specific date
	 */
	public Issue nearestDocument(Date date) {
		// An empty list gives null; otherwise the first document is the starting candidate.
		if (documents.isEmpty()) return null;
		Issue result = documents.firstElement();
		long delta = result.getReleaseDateFull().getTime() - date.getTime();
		for (int i = 0; i < documents.size(); i++) {
			Issue doc = documents.get(i);
			long del2 = doc.getReleaseDateFull().getTime() - date.getTime();
			// The rule takes the nearest document on or after the date, and if all are earlier,
			// the latest one. For example, with the date at day 10 and documents at days 5, 12 and
			// 15, 5 gives a delta of -5; 12 gives 2 and wins since the delta was negative; 15
			// gives 5, which is not below 2, so 12 is returned.
			if (delta < 0 && del2 > delta || del2 > 0 && del2 < delta) {
				result = doc;
				delta = del2;
			}
			// An exact match returns at once without scanning further.
			if (doc.getReleaseDateFull().equals(date)) {
				return doc;
			}
		}
		return result;
	}

	public Issue getDocumentById(int i) {
		for (int n = 0; n < documents.size(); n++)
			if (documents.get(n).getId() == i) return documents.get(n);
		return null;
	}

	public Issue documentForProduct(Product2 product) {
		// A product with an `account` document skips the name lookup.
		if (product.account != null) return product.account;

		String prodName = product.getProductId();
		if (!productsByName.containsKey(prodName.toLowerCase())) {
			return null;
		}

		// Turns the format into the regex for four digits, underscore, two digits, underscore, two
		// digits.
		String date = "yyyy_MM_dd";
		date = date.replace("y", "[0-9]");
		date = date.replace("M", "[0-9]");
		date = date.replace("d", "[0-9]");
		Pattern pat = Pattern.compile("(.*)(" + date + ")(.*)");
		Matcher matcher = pat.matcher(prodName);
		// The greedy leading group selects the last date-shaped run in the id. The trailing group
		// consumes the rest, so `find` can succeed at most once. A parse failure or no document on
		// that date yields null.
		while (matcher.find()) {
			try {
				date = matcher.group(2);
				Issue result = documentOn(new SimpleDateFormat("yyyy_MM_dd")
						.parse(date));
				if (result != null) {
					return result;
				}
			}
			catch (Throwable throwable) {

			}
		}
		return null;
	}

	public Issue documentFor(Product2 product) {
		if (product.account != null) return product.account;
		return documentByName(product.getProductId());
	}

	public Issue documentByName(String prodName) {
		if (prodName == null || !productsByName.containsKey(prodName.toLowerCase()))
			return null;
		// Scans from the end of the list. `String.matches` requires the whole product id to match
		// the regex built from each document's release date, and the first hit is returned.
		for (int n = documents.size() - 1; n >= 0; n--) {
			Issue doc = documents.get(n);
			String regex = Issue.DATE_PATTERN_FORMAT.format(doc.getReleaseDateFull());
			if (prodName.matches(regex)) {
				return doc;
			}
		}
		return null;
	}

	public Vector<Issue> getDocuments() {
		return this.documents;
	}

	public String getFullName() {
		return fullName;
	}

	public int getGroupId() {
		return groupId;
	}

	public Issue getLatestDocument() {
		return latestDocument;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getOrder() {
		return order;
	}

	public ProductGroup getParent() {
		return parent;
	}

	public int getParentId() {
		return parentId;
	}

	public ProductGroup getRoot() {
		// Returns the direct parent only, since sub-groups are parsed and read just one level
		// deep.
		return parent == null ? this : parent;
	}

	public int getRootId() {
		// Sub-groups report their parent's id and roots their own.
		return parentId < 0 ? groupId : parentId;
	}

	/**
	 * The group's entry in the bundles list, which the server keys by group id.
	 */
	public Product4 getProduct() {
		return AppDataCache.getInstance().getProductList().getProduct(groupId);
	}

	public Product2 getProduct(String productId) {
		return productsByName.get(productId.toLowerCase());
	}

	public Vector<Product2> getProducts() {
		return products;
	}

	/**
	 * Return the products of the group that are available and not already
	 * purchased.
	 */
	public Vector<Product2> getVisibleProducts() {
		// Filters a copy because `products` may be the `Vector` shared with sub-groups; removing
		// from it would drop the product for every group.
		Vector<Product2> products = new Vector<Product2>(this.products);
		for (Iterator<Product2> i = products.iterator(); i.hasNext();) {
			Product2 prod = i.next();
			if (!prod.isAvailable()
					|| App.getInstance().isAppIdPurchased(prod.getProductId()))
				i.remove();
		}
		return products;
	}

	public PrintAboConfig getProperties() {
		return properties;
	}
}
