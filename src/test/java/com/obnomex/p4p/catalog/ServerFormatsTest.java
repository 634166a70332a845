package com.obnomex.p4p.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.media.MediaManifest;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reads the server formats (companies config, issue catalog, media.json) from data written here.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerFormatsTest {

	static JSONObject issue(int id, int groupId, String date) throws Exception {
		return new JSONObject().put("id", id).put("groupId", groupId).put("filetype", "pdf").put("media_size", 0)
				.put("compression", "zip").put("hasMedia", false).put("pdf_size", 1000)
				.put("release_date_full", date).put("name", "Issue " + id).put("issue_zip", id + ".zip");
	}

	/** Group 10 (products: single issues and a 30-day licence) with three issues, one malformed. */
	static IssueCatalog catalog() throws Exception {
		JSONObject broken = issue(103, 10, "20/01/24");
		broken.remove("pdf_size");
		JSONObject group = new JSONObject().put("groupName", "Daily").put("groupId", 10)
				.put("groupProperties", new JSONObject().put("printAboId", "").put("probeaboDays", 14))
				.put("products", new JSONArray()
						.put(new JSONObject().put("productId", "abo30").put("available", 1).put("subscriptionPeriod", 30))
						.put(new JSONObject().put("productId", "single").put("available", 1).put("subscriptionPeriod", 1)))
				.put("documents", new JSONArray().put(issue(101, 10, "15/01/24").put("properties", new JSONObject().put("free", "1")))
						.put(issue(102, 10, "10/02/24")).put(broken))
				.put("groups", new JSONArray().put(new JSONObject().put("groupName", "Local").put("groupId", 11)
						.put("documents", new JSONArray().put(issue(111, 11, "15/01/24")))));
		return IssueCatalog.parse(new JSONArray().put(group).toString(), "de");
	}

	@Test
	public void readsTheCompaniesEntryOfThisApp() throws Exception {
		JSONObject entry = new JSONObject();
		for (String k : new String[]{"advertisementsJSON", "advertisementsJSONUpdate", "pdfCategoriesJSON",
				"pdfCategoriesJSONUpdate", "companyName", "couponCheck", "crashreportURL", "getAppIdUrl", "minVersion",
				"paymentsBuyV2", "paymentsList", "paymentsProbeAbo", "pdfPlacesJSONUpdate", "productsJSON",
				"productsJSONUpdate", "pubPdfPlacesJSON", "pubPdfPlacesJSONZIP", "pushServerUrl", "registerDeviceUrl",
				"unregisterDeviceUrl", "updateText", "setResetFlagUrl", "resetAppIdUrl"})
			entry.put(k, "http://local/" + k);
		entry.put("companyId", 7).put("renderTimeout", 30).put("topTitleLimit", 5)
				.put("jtsvAboServerUrl", "http://local/abo").put("minAndroidAppVersion", "1.0.0")
				.put("minKindleAppVersion", "1.0.0").put("minBlackberryAppVersion", "1.0.0")
				.put("feedbackEmail", new JSONObject().put("de", "mail@local"))
				.put("countryPdfPlaceJSON", new JSONObject().put("de", new JSONArray().put(new JSONObject()
						.put("pubPdfPlacesJSONZIP", "de.zip").put("advertisementsJSON", "a").put("pubPdfPlacesJSON", "p")
						.put("categoriesJSON", "c").put("pdfCategoriesJSON", "pc"))));
		JSONObject other = new JSONObject(entry.toString()).put("appId", "other").put("companyId", 8);
		entry.put("appId", "this.app");
		String json = new JSONArray().put(other).put(entry).toString();

		AppConfig config = AppConfig.fromJsonForApp(json, "this.app");
		assertEquals(7, config.getCompanyId());
		assertEquals("de.zip", config.getCountryPlaces("de").getPubPdfPlacesZip());
		assertEquals("http://local/abo", config.getAboCheckUrl());
		assertEquals("mail@local", config.getFeedbackEmails().get("de"));
		assertNull(AppConfig.fromJsonForApp(json, "unknown"));
	}

	@Test
	public void readsGroupsIssuesAndProducts() throws Exception {
		IssueCatalog cat = catalog();
		ProductGroup group = cat.findIssueById(10);
		assertEquals(2, group.getDocuments().size());
		assertEquals(102, group.getLatestDocument().getId());
		assertTrue(group.getDocumentById(101).isFree());
		assertFalse(group.getDocumentById(102).isFree());
		assertEquals(Product2.ProductType.ABO_30, group.getProduct("ABO30").getType());
		assertEquals(11, cat.findIssueById(11).getGroupId());
		assertEquals(1, cat.findIssueById(11).getDocuments().size());
	}

	@Test
	public void onlyANewerPdfMakesAStoredIssueOnlineOnly() throws Exception {
		IssueCatalog stored = catalog();
		JSONObject group = new JSONObject().put("groupName", "Daily").put("groupId", 10)
				.put("groupProperties", new JSONObject()).put("products", new JSONArray())
				.put("documents", new JSONArray().put(issue(101, 10, "15/01/24").put("pdf_update", "2024-01-16 06:00:00"))
						.put(issue(102, 10, "10/02/24").put("media_update", "2024-02-11 06:00:00")));
		IssueCatalog fresh = IssueCatalog.parse(new JSONArray().put(group).toString(), "de");
		assertTrue(new Supplement(stored.findIssue(101), fresh.findIssue(101)).isOnlineOnly());
		Supplement mediaOnly = new Supplement(stored.findIssue(102), fresh.findIssue(102));
		assertTrue(mediaOnly.hasChanges());
		assertFalse(mediaOnly.isOnlineOnly());
	}

	@Test
	public void readsMediaJsonPerPage() throws Exception {
		File dir = Files.createTempDirectory("media").toFile();
		JSONObject json = new JSONObject().put("2", new JSONArray()
				.put(new JSONObject().put("media_type", "url").put("x", 10).put("y", 20).put("width", 100)
						.put("height", 50).put("page", 2).put("media_source", "http://local/link")));
		MediaManifest manifest = MediaManifest.parse(json.toString(), dir);
		assertTrue(manifest.getMedia(0) == null || manifest.getMedia(0).isEmpty());
		MediaManifest.Media media = manifest.getMedia(1).get(0);
		assertTrue(media instanceof MediaManifest.UrlMedia);
		assertEquals("http://local/link", media.getSource());
		assertEquals(100, media.getWidth());
		assertNull(MediaManifest.parse("not json", dir));
		assertFalse(manifest.getMedia(1).isEmpty());
		assertNotNull(manifest.getBaseDir());
	}
}
