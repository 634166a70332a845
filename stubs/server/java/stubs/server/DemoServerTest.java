package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DemoServerTest {
	private DemoServer server;

	@Before
	public void start() throws Exception {
		server = DemoServer.start(0);
	}

	@After
	public void stop() {
		server.stop();
	}

	private byte[] call(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream os = c.getOutputStream()) {
				os.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private Object json(String path, String form) throws Exception {
		return Json.parse(new String(call(path, form), StandardCharsets.UTF_8));
	}

	@Test
	public void configPointsAtServerAndIssueArchiveHoldsItsPages() throws Exception {
		Map<String, Object> cfg = Json.obj(Json.arr(json("/pdf/companies_v2.json?application_id=demo.app", null)).get(0));
		assertEquals("demo.app", cfg.get("appId"));
		String zipUrl = (String) Json.obj(Json.arr(Json.obj(cfg.get("countryPdfPlaceJSON")).get("de")).get(0)).get("pubPdfPlacesJSONZIP");
		assertTrue(zipUrl.startsWith(server.baseUrl()));

		List<Object> groups = Json.arr(Json.parse(new String(unzip(call(zipUrl.substring(server.baseUrl().length()), null)).get(0), StandardCharsets.UTF_8)));
		Map<String, Object> issue = Json.obj(Json.arr(Json.obj(groups.get(0)).get("documents")).get(0));
		String file = String.format("/pdf/published/company/%s/pdfplace/%s/files/%s/%s", cfg.get("companyId"), issue.get("groupId"), issue.get("id"), issue.get("issue_zip"));
		byte[] zip = call(file, null);
		assertEquals(((Number) issue.get("pdf_size")).intValue(), zip.length);

		List<byte[]> entries = unzip(zip);
		String pdf = new String(entries.get(0), StandardCharsets.ISO_8859_1);
		Map<String, Object> media = Json.obj(Json.parse(new String(entries.get(1), StandardCharsets.UTF_8)));
		Matcher count = Pattern.compile("/Count (\\d+)").matcher(pdf);
		assertTrue(pdf.startsWith("%PDF-") && count.find());
		assertEquals(media.size(), Integer.parseInt(count.group(1)));
		assertEquals(media.size(), ((Number) issue.get("pages")).intValue());
	}

	@Test
	public void bookmarksAreStoredListedAndDeleted() throws Exception {
		call("/xml/bookmarks", "action=add&appid=A1&bookmarks={\"bookmarks\":[{\"document\":1003,\"page\":2,\"article\":\"1003-3\"}]}");
		List<Object> list = Json.arr(json("/xml/bookmarks?action=list&appid=A1&v=2", null));
		assertEquals(1, list.size());
		Map<String, Object> mark = Json.obj(Json.arr(Json.obj(list.get(0)).get("mz")).get(0));
		assertEquals("1003-3", mark.get("articleStr"));

		call("/xml/bookmarks", "action=del&appid=A1&ids=" + mark.get("id"));
		assertTrue(Json.arr(json("/xml/bookmarks?action=list&appid=A1&v=2", null)).isEmpty());
	}

	@Test
	public void codeRedeemsOnceAndOnlyFromTheStore() throws Exception {
		json("/api/appid?udid=D1", null);
		String unknown = (String) Json.obj(Json.arr(json("/api/coupon?udid=D1&code=GIFT7", null)).get(0)).get("status");
		server.addCoupon("GIFT7", 102, 7, -1);
		Map<String, Object> first = Json.obj(Json.arr(json("/api/coupon?udid=D1&code=GIFT7", null)).get(0));
		Map<String, Object> again = Json.obj(Json.arr(json("/api/coupon?udid=D1&code=GIFT7", null)).get(0));
		List<Object> payments = Json.arr(Json.obj(Json.arr(json("/api/payments?udid=D1", null)).get(0)).get("payments"));

		assertEquals("error", unknown);
		assertEquals("ok", first.get("status"));
		assertEquals("error", again.get("status"));
		assertEquals(1, payments.size());
		assertEquals(102L, Json.obj(payments.get(0)).get("groupID"));
		assertTrue(server.accounts.hasAccess("D1", null, server.content.issue(2002)));
		assertFalse(server.accounts.hasAccess("D2", null, server.content.issue(2002)));
	}

	@Test
	public void trackingBatchesAreStoredAndCountedPerApp() throws Exception {
		String url = (String) Json.obj(json("/p4plife/demo.app.config.json", null)).get("url");
		String events = url.substring(server.baseUrl().length());
		String form = "udid=D1&application_id=demo.app&cp=%7B%7D&ev=" + URLEncoder.encode("[{\"t\":\"1\",\"c\":\"start\"},{\"t\":\"2\",\"c\":\"page\"}]", "UTF-8");
		json(events, form);
		Map<String, Object> second = Json.obj(json(events, form));
		Map<String, Object> empty = Json.obj(json(events, "udid=D1&application_id=demo.app&ev=%5B%5D"));
		List<Object> stored = Json.arr(json(events + "?application_id=demo.app", null));

		assertEquals("ok", second.get("status"));
		assertEquals(4L, second.get("events"));
		assertEquals("error", empty.get("status"));
		assertEquals(2, stored.size());
		assertEquals("page", Json.obj(Json.arr(Json.obj(stored.get(1)).get("ev")).get(1)).get("c"));
	}

	private static List<byte[]> unzip(byte[] zip) throws Exception {
		List<byte[]> out = new java.util.ArrayList<>();
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e = z.getNextEntry(); e != null; e = z.getNextEntry()) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				z.transferTo(b);
				out.add(b.toByteArray());
			}
		}
		return out;
	}
}
