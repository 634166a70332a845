/*
 * Static helpers that persist downloaded products (brochures and publications) on disk and turn
 * them into URLs, download lists and intents. Each product type has a directory under the app's
 * files dir holding index.json, a Gson map from id to product, plus one subdirectory per id with
 * index.html, Pages and Resources. saveProduct parses server JSON into a model, writes its HTML
 * and rewrites the index. loadProducts, deleteProduct, getProductList and getProductJson read or
 * rewrite that same index, so every change is load, modify, then write the whole file. The
 * protected instance fields hold builder state for subclasses.
 */
package app.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;
import de.sollazo.weekliwebwidgets.download.DownloadLink;
import de.sollazo.weekliwebwidgets.download.DownloadManager;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductServices {

	/**
	 * Builder state filled by subclasses such as BrochureProducts.BrochureBuilder; the static
	 * methods here cannot read it.
	 */
	protected ProductType productType;
	protected String queryString;
	protected String slot;
	protected String config;
	protected WebView webView;
	protected Activity activity;
	protected String region;
	/**
	 * Maps one product to a JSONObject with brochure key names. Publications reuse those keys for
	 * their own fields (order as documentType, localPath as onlineFrom, url as onlineTo, version
	 * as numberOfPages, subtitle as distributorName), mirroring parsePublication. html, indexUrl
	 * and resources are not included; another product type yields an empty object.
	 */
	private static JSONObject toJson(Object product , ProductType productType) throws JSONException{
		JSONObject products = new JSONObject();
		switch (productType) {
			case WISProductTypeBrochure:
				Brochure brochure = (Brochure)product;
				// Casting null succeeds, so this check catches an id missing from the index and
				// returns an empty object instead of throwing.
				if(brochure==null) return products;
				products.put("id", brochure.getId());
				products.put("documentType",brochure.getDocumentType());
				products.put("title",brochure.getTitle());
				products.put("validFrom",brochure.getValidFrom());
				products.put("validTo",brochure.getValidTo());
				products.put("onlineFrom",brochure.getOnlineFrom());
				products.put("onlineTo",brochure.getOnlineTo());
				products.put("numberOfPages",brochure.getNumberOfPages());
				products.put("distributorName",brochure.getDistributorName());
				products.put("coverImageURL",brochure.getCoverImageUrl());
				products.put("pages",brochure.getPages());
				break;
			case WISProductTypePublication:
				Publication publication = (Publication)product;
				if(publication==null) return products;
				products.put("id", publication.getId());
				products.put("documentType",publication.getOrder());
				products.put("title",publication.getTitle());
				products.put("onlineFrom",publication.getLocalPath());
				products.put("onlineTo",publication.getUrl());
				products.put("numberOfPages",publication.getVersion());
				products.put("distributorName",publication.getSubtitle());
				products.put("coverImageURL",publication.getThumbnailUrl());
				products.put("pages",publication.getSections());
				break;
			default:
				break;
		}
		return products;

	}
	/**
	 * Values of the stored index in HashMap order; empty when no index exists or it cannot be
	 * parsed.
	 */
	protected static ArrayList<Object> getProductList(Context context, ProductType productType){
		HashMap<Integer, Object> products = loadProducts(context , productType);
		return toList(products);
	}

	/**
	 * Creates the directory with any missing parents. A failure is only logged, and only for the
	 * two known types; the caller continues and a later file write into that tree fails instead.
	 */
	private static void ensureDirectory(String directory, ProductType productType) {
		File file = new File(directory);
		if ((!file.exists()) && (!file.mkdirs())) {
			String tag = "";
			String message = "Directory: " + directory + " was not created.";
			switch (productType) {
				case WISProductTypeBrochure:
					tag = "WISBrochureProduct";
					Log.e(tag, message);
					break;
				case WISProductTypePublication:
					tag = "WISPublicationProduct";
					Log.e(tag, message);
					break;
				default:
					break;

			}
		}
	}

	/**
	 * Deletes the product's folder and its index entry, then rewrites index.json. An unknown id
	 * deletes no files but still rewrites the index, so a missing or unreadable index is written
	 * back as an empty map, {}.
	 */
	public static void deleteProduct(Context context, ProductType productType, int identifier) {
		HashMap<Integer,Object> products = loadProducts(context, productType);
		switch (productType) {
			case WISProductTypeBrochure:
				Brochure brochure = (Brochure)products.get(Integer.valueOf(identifier));
				if (brochure != null) {
					// The folder is named by the product id, matching saveProduct's layout, e.g.
					// <filesDir>/sollazo/brochure/42.
					DownloadManager.deleteRecursively(getProductDir(context, productType) + "/" + brochure.getId());
				}
				break;
			case WISProductTypePublication:
				Publication publication = (Publication)products.get(Integer.valueOf(identifier));
				if (publication != null) {
					DownloadManager.deleteRecursively(getProductDir(context, productType) + "/" + publication.getId());
				}
				break;
			default:
				break;
		}
		products.remove(Integer.valueOf(identifier));
		String json = new Gson().toJson(products);

		FileStore.write(json, getProductDir(context, productType) + "/index.json");
	}
	private static ArrayList<Object> toList(HashMap<Integer, Object> products) {
		ArrayList<Object> product = new ArrayList<Object>();
		for (Map.Entry<Integer, Object> products2 : products.entrySet()) {
			product.add(products2.getValue());
		}
		return product;
	}
	/**
	 * Returns an empty object for an unknown id and null only when building the JSON throws.
	 */
	public static JSONObject getProductJson(Context context , ProductType productType,  int identifier){
		HashMap<Integer, Object> products = loadProducts(context,productType);
		Object product = products.get(Integer.valueOf(identifier));
		try {
			return toJson(product, productType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Product files live in <filesDir>/sollazo/brochure or /sollazo/publication; for the none type
	 * the name stays null and string concatenation yields a path ending in /sollazo/null.
	 */
	public static String getProductDir(Context context , ProductType productType) {
		String directory = null;
		switch (productType) {
			case WISProductTypeBrochure:
				directory = "brochure";
				break;
			case WISProductTypePublication:
				directory = "publication";
				break;
			default:
				break;

		}
		return context.getFilesDir().getPath() + "/sollazo/" + directory;
	}
	/**
	 * Reads index.json and lets Gson rebuild a map of the type's own model through a TypeToken, so
	 * values come back as Brochure or Publication objects and callers can cast them. Any read or
	 * parse failure is logged as a warning, and an empty map is returned; the same happens when
	 * Gson returns null for empty content.
	 */
	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer,Object> loadProducts(Context context, ProductType productType) {
		Type type = null ;
		switch (productType) {
			case WISProductTypeBrochure:
				type = new TypeToken<HashMap<Integer, Brochure>>() {}.getType();
				break;
			case WISProductTypePublication:
				type = new TypeToken<HashMap<Integer, Publication>>() {}.getType();
				break;
			default:
				break;
		}
        HashMap<Integer, Object> products = null;
        String data = "";

			try {
				data = FileStore.read(getProductDir(context, productType) + "/" + "index.json");
				products = (HashMap<Integer, Object>)(new Gson()).fromJson(data, type);
			} catch (Exception e) {
				Log.w("WISProductServices", e.getCause());
			}

		if (products == null) {
			products = new HashMap<Integer,Object>();
		}
		return products;
	}
	/**
	 * Builds the launch URL from a loaded config. Action 1 adds region, slot, config and key as
	 * encoded query parameters to the widget URL, skipping null ones, then appends the page URL.
	 * Action 2 joins the kiosk URL, ?region= and the region without encoding. Any other action, or
	 * any other type, gives an empty string, which isValidUrl rejects.
	 */
	public static String buildUrl(ProductType productType, Object document, int action) {
		String configHint = "";
		String builtUrl = "";
		ServicesLoader.BrochureConfig brochureDocument;
		Uri.Builder builder;
		ServicesLoader.PublicationConfig publicationDocument;
		switch (productType) {
			case WISProductTypeBrochure:
				brochureDocument = (ServicesLoader.BrochureConfig)document;
				switch (action) {
					case 1:
						// widget URL with query parameters
						if (brochureDocument.getPageUrl() != null) {
							// The page URL is appended after the builder output as &<pageUrl>,
							// unencoded, so it must already be a query fragment such as p=3.
							configHint = "&" + brochureDocument.getPageUrl();
						}
						builder = Uri.parse(brochureDocument.getWidgetUrl()).buildUpon();

						if(brochureDocument.getLogoUrl() != null) {
							builder.appendQueryParameter("region", brochureDocument.getLogoUrl());
						}
						if(brochureDocument.getSlot() != null) {
							builder.appendQueryParameter("slot", brochureDocument.getSlot());
						}
						if(brochureDocument.getConfig() != null) {
							builder.appendQueryParameter("config", brochureDocument.getConfig());
						}
						if(brochureDocument.getApiKey() != null) {
							builder.appendQueryParameter("key", brochureDocument.getApiKey());
						}
						builtUrl = builder.toString();
						builtUrl = builtUrl + configHint;
						break;
					case 2:
						// kiosk URL with region
						if (brochureDocument.getPageUrl() != null) {
							configHint = "&" + brochureDocument.getPageUrl();
						}
						builtUrl = brochureDocument.getKioskUrl() + "?region=" + brochureDocument.getLogoUrl() + configHint;
						break;
					default:
						break;

				}
				break;
			case WISProductTypePublication:
				publicationDocument = (ServicesLoader.PublicationConfig)document;
				switch (action) {
					case 1:
						// widget URL with query parameters
						if (publicationDocument.getPageUrl() != null) {
							configHint = "&" + publicationDocument.getPageUrl();
						}
						builder = Uri.parse(publicationDocument.getWidgetUrl()).buildUpon();

						if(publicationDocument.getLogoUrl() != null) {
							builder.appendQueryParameter("region", publicationDocument.getLogoUrl());
						}
						if(publicationDocument.getSlot()!= null) {
							builder.appendQueryParameter("slot", publicationDocument.getSlot());
						}
						if(publicationDocument.getConfig() != null) {
							builder.appendQueryParameter("config", publicationDocument.getConfig());
						}
						if(publicationDocument.getApiKey() != null) {
							builder.appendQueryParameter("key", publicationDocument.getApiKey());
						}
						builtUrl = builder.toString();
						builtUrl = builtUrl + configHint;
						break;
					case 2:
						// kiosk URL with region
						if (publicationDocument.getPageUrl() != null) {
							configHint = "&" + publicationDocument.getPageUrl();
						}
						builtUrl = publicationDocument.getKioskUrl() + "?region=" + publicationDocument.getLogoUrl() + configHint;
						break;
					default:
						// configHint is still empty at this point, so the result is an empty
						// string.
						builtUrl = builtUrl + configHint;
						break;

				}
				break;
			default:
				break;

		}
		return builtUrl;
	}
	/**
	 * Produces one DownloadLink per page and per resource, each aimed at <productDir>/<id>/Pages/
	 * or <productDir>/<id>/Resources/; only URL and directory are set. A null document gives an
	 * empty list.
	 */
	public static ArrayList<DownloadLink> buildDownloads(Object document, ProductType productType, Context context)
	{
		ArrayList<DownloadLink> downloadUrls = new ArrayList<DownloadLink>();
		if (document == null) {
			return downloadUrls;
		}
		String dir = getProductDir(context, productType);
		switch (productType) {
			case WISProductTypeBrochure:
				Brochure brochureDocument =(Brochure)document;
				String brochurePath = dir + "/" + brochureDocument.getId() + "/";
				for (Brochure.BrochurePage page : brochureDocument.getPages()) {
					DownloadLink downloadUrl = new DownloadLink();
					downloadUrl.setUrl(page.getUrl());
					downloadUrl.setDirectory(brochurePath + "Pages/");
					downloadUrls.add(downloadUrl);
				}
				for (Brochure.BrochureResource resource : brochureDocument.getResources()) {
					DownloadLink downloadUrl = new DownloadLink();
					downloadUrl.setUrl(resource.getUrl());
					downloadUrl.setDirectory(brochurePath + "Resources/");
					downloadUrls.add(downloadUrl);
				}
				break;
			case WISProductTypePublication:
				Publication publicationDocument = (Publication)document;
				String publicationPath = dir + "/" + publicationDocument.getId() + "/";
				for (Publication.Section section : publicationDocument.getSections()) {
					DownloadLink downloadUrl = new DownloadLink();
					// parsePublication stores each page's url in Section.name, so name is the
					// download URL here.
					downloadUrl.setUrl(section.getName());
					downloadUrl.setDirectory(publicationPath + "Pages/");
					downloadUrls.add(downloadUrl);
				}
				for (Publication.Item item : publicationDocument.getItems()) {
					DownloadLink downloadUrl = new DownloadLink();
					downloadUrl.setUrl(item.getUrl());
					downloadUrl.setDirectory(publicationPath + "Resources/");
					downloadUrls.add(downloadUrl);
				}
				break;
			default:
				break;
		}
		return downloadUrls;
	}
	/**
	 * True when any Wi-Fi or mobile network reports connected; other network types are ignored and
	 * a null context counts as online. The literal service name equals
	 * Context.CONNECTIVITY_SERVICE.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		if (context == null) {
			return true;
		}
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService("connectivity");
		NetworkInfo[] netInfos = manager.getAllNetworkInfo();
		boolean wifiConnected = false;
		boolean mobileConnected = false;
		for (int i = 0; i < netInfos.length; i++) {
			if ((netInfos[i].getTypeName().equalsIgnoreCase("WIFI")) && (netInfos[i].isConnected())) {
				wifiConnected = true;
			}
			if ((netInfos[i].getTypeName().equalsIgnoreCase("MOBILE")) && (netInfos[i].isConnected())) {
				mobileConnected = true;
			}
		}
		return (wifiConnected) || (mobileConnected);
	}
	public static boolean isValidUrl(String validUrl) {
		return URLUtil.isValidUrl(validUrl);
	}
	/**
	 * Hands the URL to whichever app handles ACTION_VIEW for it.
	 */
	public static void openInBrowser(Activity activity, String configHint) {
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(configHint));
		activity.startActivity(intent);
	}
	/**
	 * Opens the URL in a Custom Tab with default styling, since the builder gets no options.
	 */
	public static void openInCustomTab(Activity activity, String value) {
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		CustomTabsIntent customTabsIntent = builder.build();
		customTabsIntent.launchUrl(activity, Uri.parse(value));
	}
	/**
	 * Parses the server JSON for the type, creates <dir>/<id>/Pages and Resources, and writes the
	 * HTML to index.html. Only when that write succeeds is the HTML blanked and the product put in
	 * the index under its id, replacing any earlier entry with the same id. The index is rewritten
	 * in every case, even when parsing fails. Returns the saved model, or a plain Object when
	 * parsing or writing failed, so callers must check the returned type.
	 */
	public static Object saveProduct(Context context, ProductType productType, String products)
	{
		HashMap<Integer,Object> existingProducts =loadProducts(context, productType);
		Object product = new Object();
		switch (productType) {
			case WISProductTypeBrochure:
				Brochure brochure = parseBrochure(context, productType, products);
				if (brochure == null) {
					break;
				}
				String brochureDir = getProductDir(context, productType) + "/" + brochure.getId();
				ensureDirectory(brochureDir + "/" + "Pages", productType);
				ensureDirectory(brochureDir + "/" + "Resources", productType);
				if (writeFile(brochureDir, "index.html", brochure.getHtml())) {
					Log.i("WISBrochureProduct", "index.html was successfully created.");
					// The HTML now lives in index.html, which indexUrl points to, so index.json
					// keeps only metadata.
					brochure.setHtml("");
					existingProducts.put(Integer.valueOf(brochure.getId()), brochure);
					product = brochure;
				} else {
					Log.e("WISBrochureProduct", "index.html was not created.");
				}
				break;
			case WISProductTypePublication:
				Publication publication = parsePublication(context, productType, products);
				if (publication == null) {
					break;
				}
				String publicationsDir = getProductDir(context, productType) + "/" + publication.getId();
				ensureDirectory(publicationsDir + "/" + "Pages", productType);
				ensureDirectory(publicationsDir + "/" + "Resources", productType);
				// For publications the HTML was parsed into fileName, so that field is what gets
				// written.
				if (writeFile(publicationsDir, "index.html", publication.getFileName())) {
					Log.i("WISBrochureProduct", "index.html was successfully created.");
					publication.setFileName("");
					existingProducts.put(Integer.valueOf(publication.getId()), publication);
					product = publication;
				} else {
					Log.e("WISBrochureProduct", "index.html was not created.");
				}
			default:
				break;
		}
		String products_newContent = new Gson().toJson(existingProducts);
		FileStore.write(products_newContent, getProductDir(context, productType) + "/" + "index.json");

		return product;
	}
	/**
	 * Writes the string's bytes in the platform default charset, replacing any existing file;
	 * returns false when the file cannot be opened or written.
	 */
	private static boolean writeFile(String dirPath, String fileName, String content) {
		boolean res = false;
		File htmlFile = new File(dirPath, fileName);
		try {
			FileOutputStream stream = new FileOutputStream(htmlFile);
			stream.write(content.getBytes());
			stream.close();
			res = true;
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	private static Brochure parseBrochure(Context context, ProductType productType, String products)
	{
		try {
			JSONObject brochureObject = new JSONObject(products);
			Brochure brochure = new Brochure();
			brochure.setId(brochureObject.getInt("id"));
			if ((brochureObject.has("documentType")) && (!brochureObject.isNull("documentType"))) {
				brochure.setDocumentType(brochureObject.getInt("documentType"));
			}

			brochure.setTitle(brochureObject.getString("title"));

			brochure.setValidFrom(brochureObject.getString("validFrom"));

			brochure.setValidTo(brochureObject.getString("validTo"));

			brochure.setOnlineFrom(brochureObject.getString("onlineFrom"));

			brochure.setOnlineTo(brochureObject.getString("onlineTo"));

			brochure.setNumberOfPages(brochureObject.getInt("numberOfPages"));

			brochure.setDistributorName(brochureObject.getString("distributorName"));

			brochure.setCoverImageUrl(brochureObject.getString("coverImageURL"));

			brochure.setHtml(brochureObject.getString("html"));

			String brochureDir = getProductDir(context, productType) + "/" + brochure.getId() + "/";

			brochure.setIndexUrl("file:///" + brochureDir + "index.html");

			JSONArray pages = brochureObject.getJSONArray("pages");

			ArrayList<Brochure.BrochurePage> brochurePages = new ArrayList<Brochure.BrochurePage>();
			for (int i = 0; i < pages.length(); i++) {
				Brochure.BrochurePage page = new Brochure.BrochurePage();
				page.setPageNumber(pages.getJSONObject(i).getInt("page"));
				page.setUrl(pages.getJSONObject(i).getString("url"));
				page.setFileName(pages.getJSONObject(i).getString("fileName"));
				// Example: fileName p1.jpg for brochure 42 gives <productDir>/42/Pages/p1.jpg, the
				// same directory buildDownloads targets.
				page.setLocalPath(brochureDir + "Pages/" + page.getFileName());
				brochurePages.add(page);
			}
			brochure.setPages(brochurePages);
			JSONArray resources = brochureObject.getJSONArray("resources");
			ArrayList<Brochure.BrochureResource> brochureResources = new ArrayList<Brochure.BrochureResource>();
			for (int i = 0; i < resources.length(); i++) {
				Brochure.BrochureResource resource = new Brochure.BrochureResource();
				resource.setUrl(resources.getJSONObject(i).getString("url"));
				resource.setFileName(resources.getJSONObject(i).getString("fileName"));
				resource.setLocalPath(brochureDir + "Resources/" + resource.getFileName());
				brochureResources.add(resource);
			}
			brochure.setResources(brochureResources);
			return brochure;

		}catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the same brochure-shaped JSON as parseBrochure but stores it in Publication fields:
	 * documentType in order, onlineFrom in localPath, onlineTo in url, numberOfPages in version,
	 * the optional distributorName in subtitle, coverImageURL in thumbnailUrl and html in
	 * fileName. Pages become Sections with page in index, url in name, fileName in title and the
	 * local path in description. Resources become Items with fileName in title and the local path
	 * in description. toJson and buildDownloads depend on this mapping.
	 */
	private static Publication parsePublication(Context context, ProductType productType, String products)
	{
		try {
			JSONObject publicationObject = new JSONObject(products);
			Publication publication = new Publication();
			publication.setId(publicationObject.getInt("id"));
			if ((publicationObject.has("documentType")) && (!publicationObject.isNull("documentType"))) {
				publication.setOrder(publicationObject.getInt("documentType"));
			}

			publication.setTitle(publicationObject.getString("title"));

			publication.setLocalPath(publicationObject.getString("onlineFrom"));

			publication.setUrl(publicationObject.getString("onlineTo"));

			publication.setVersion(publicationObject.getInt("numberOfPages"));

			if ((publicationObject.has("distributorName")) && (!publicationObject.isNull("distributorName"))) {
				publication.setSubtitle(publicationObject.getString("distributorName"));
			}
			publication.setThumbnailUrl(publicationObject.getString("coverImageURL"));

			publication.setFileName(publicationObject.getString("html"));

			String publicationDir = getProductDir(context, productType) + "/" + publication.getId() + "/";

			publication.setDocumentUrl("file:///" + publicationDir + "index.html");

			JSONArray pages = publicationObject.getJSONArray("pages");

			ArrayList<Publication.Section> publicationPages = new ArrayList<Publication.Section>();
			for (int i = 0; i < pages.length(); i++) {
				Publication.Section page = new Publication.Section();
				page.setIndex(pages.getJSONObject(i).getInt("page"));
				page.setName(pages.getJSONObject(i).getString("url"));
				page.setTitle(pages.getJSONObject(i).getString("fileName"));
				page.setDescription(publicationDir + "Pages/" + page.getTitle());
				publicationPages.add(page);
			}

			publication.setSections(publicationPages);

			JSONArray resources = publicationObject.getJSONArray("resources");
			ArrayList<Publication.Item> brochureResources = new ArrayList<Publication.Item>();
			for (int i = 0; i < resources.length(); i++) {
				Publication.Item resource = new Publication.Item();
				resource.setUrl(resources.getJSONObject(i).getString("url"));
				resource.setTitle(resources.getJSONObject(i).getString("fileName"));
				resource.setDescription(publicationDir + "Resources/" + resource.getTitle());
				brochureResources.add(resource);
			}
			publication.setItems(brochureResources);
			return publication;

		}catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Launches WISWebDocumentActivity with URL, id, numeric product type and browser config under
	 * fixed extra keys; the receiving activity must read the same key names.
	 */
	public static void startViewer(Activity activity, String brochureUrl, int identifier, int productType, WISDocumentBrowserConf documentBrowserConf) {
		Intent intent = new Intent(activity, WISWebDocumentActivity.class);
		intent.putExtra("brochureUrlTag", brochureUrl);
		intent.putExtra("identifierTag", identifier);
		intent.putExtra("productTypeTag", productType);
		intent.putExtra("documentBrowserConf", documentBrowserConf);
		activity.startActivity(intent);
	}
}
