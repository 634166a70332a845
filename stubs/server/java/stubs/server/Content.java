// Stand-in for the app's content and config servers: builds the companies config, the issue
// catalog and side lists, issue archives (a PDF made from the issue's media.json texts plus the
// media.json and the PDF's word index; for page-by-page issues the page map and one page pack a
// page; for HTML issues content.xml with its section and article pages), group covers, icons and
// template zips, article lookup, shared articles' pages and
// full-text search, the news and podcast feeds and the gallery package, all from the files in
// stubs/server/data.
package stubs.server;

import stubs.server.DemoServer.Req;
import stubs.server.DemoServer.Res;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Content {
	private final DemoServer server;
	final Map<String, Object> catalog;
	final int companyId;
	private final long startMillis = System.currentTimeMillis();
	/** The server's day at its start: issues and brochures are dated from it and keep their dates. */
	final Date startDay = DemoServer.clock();
	private final Map<Long, byte[]> zips = new LinkedHashMap<>();
	/** Issues that appeared after the start as the server's day moved on, by id. */
	private final Map<Long, Map<String, Object>> later = new TreeMap<>();
	/** How often each issue's archive was served, by id. */
	final Map<Long, Integer> archiveFetches = new java.util.concurrent.ConcurrentHashMap<>();

	Content(DemoServer server) throws IOException {
		this.server = server;
		catalog = Json.obj(Json.parse(new String(DemoServer.readFile(new File(server.dataDir, "catalog.json")), StandardCharsets.UTF_8)));
		companyId = ((Number) Json.obj(catalog.get("company")).get("id")).intValue();
		// "daysAgo" counts back from the start day; "sunday" is the last Sunday up to it
		for (Object o : Json.arr(catalog.get("issues"))) {
			Map<String, Object> is = Json.obj(o);
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.setTime(startDay);
			if (Boolean.TRUE.equals(is.get("sunday")))
				c.add(java.util.Calendar.DAY_OF_MONTH, -((c.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY + 7) % 7));
			else
				c.add(java.util.Calendar.DAY_OF_MONTH, -(int) num(is.get("daysAgo")));
			is.put("date", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
			// "updateInDays": the issue is published again that many days after the start day
			if (is.containsKey("updateInDays")) {
				c.setTime(startDay);
				c.add(java.util.Calendar.DAY_OF_MONTH, (int) num(is.get("updateInDays")));
				is.put("updateDate", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
			}
		}
	}

	// ---------------------------------------------------------------- catalog model

	List<Object> groups() {
		return Json.arr(catalog.get("groups"));
	}

	/**
	 * The catalog's issues and those that appeared since: a group with an "interval" has a new
	 * issue (its newest issue's texts under a new id) every interval days after its newest one, up
	 * to the server's day.
	 */
	synchronized List<Object> issues() {
		List<Object> all = new ArrayList<>(Json.arr(catalog.get("issues")));
		String today = DemoServer.today();
		for (Object go : groups()) {
			Map<String, Object> g = Json.obj(go);
			if (!g.containsKey("interval"))
				continue;
			Map<String, Object> newest = null;
			for (Object o : Json.arr(catalog.get("issues")))
				if (num(Json.obj(o).get("groupId")) == num(g.get("groupId")) && (newest == null || dateIso(Json.obj(o)).compareTo(dateIso(newest)) > 0))
					newest = Json.obj(o);
			if (newest == null)
				continue;
			for (int n = 1;; n++) {
				String day = plusDays(dateIso(newest), n * (int) num(g.get("interval")));
				if (day.compareTo(today) > 0)
					break;
				long id = num(newest.get("id")) + 10000L * n;
				Map<String, Object> is = later.get(id);
				if (is == null) {
					is = new LinkedHashMap<>(newest);
					is.put("id", id);
					is.put("date", day);
					is.put("media", num(newest.getOrDefault("media", newest.get("id"))));
					is.remove("name");
					is.remove("updateDate");
					later.put(id, is);
				}
				all.add(is);
			}
		}
		return all;
	}

	private static String plusDays(String iso, int days) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			return f.format(new Date(f.parse(iso).getTime() + days * 86400000L));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	Map<String, Object> issue(long id) {
		for (Object o : issues())
			if (num(Json.obj(o).get("id")) == id)
				return Json.obj(o);
		return null;
	}

	Map<String, Object> group(long id) {
		for (Object o : groups())
			if (num(Json.obj(o).get("groupId")) == id)
				return Json.obj(o);
		return null;
	}

	static long num(Object o) {
		return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
	}

	boolean isFree(Map<String, Object> issue) {
		return Boolean.TRUE.equals(issue.get("free"));
	}

	/** Product ids that grant an issue: its single-purchase id and its group's products. */
	List<String> productIdsFor(Map<String, Object> issue) {
		List<String> ids = new ArrayList<>();
		ids.add(singleProductId(issue));
		for (Object p : Json.arr(group(num(issue.get("groupId"))).get("products")))
			ids.add((String) Json.obj(p).get("productId"));
		return ids;
	}

	String singleProductId(Map<String, Object> issue) {
		for (Object p : Json.arr(group(num(issue.get("groupId"))).get("products")))
			if (num(Json.obj(p).get("subscriptionPeriod")) == 1)
				return Json.obj(p).get("productId") + "." + dateIso(issue).replace('-', '_');
		return "single." + issue.get("id");
	}

	/** Subscription period of a product id of the catalog, or -1. */
	int periodOf(String productId) {
		for (Object g : groups())
			for (Object p : Json.arr(Json.obj(g).get("products")))
				if (Json.obj(p).get("productId").equals(productId))
					return (int) num(Json.obj(p).get("subscriptionPeriod"));
		for (Object i : issues())
			if (singleProductId(Json.obj(i)).equals(productId))
				return 1;
		return -1;
	}

	Map<String, Object> media(long issueId) throws IOException {
		String t = mediaText(issueId);
		return t == null ? new LinkedHashMap<>() : Json.obj(Json.parse(t));
	}

	/** An issue's media.json; an issue that names another's "media" takes its texts under its own document and article ids. */
	String mediaText(long issueId) throws IOException {
		Map<String, Object> is = issue(issueId);
		long from = is == null ? issueId : num(is.getOrDefault("media", issueId));
		String t = server.dataText("issues/" + from + "/media.json");
		return t == null || from == issueId ? t
				: t.replace("\"documentId\": " + from, "\"documentId\": " + issueId).replace("\"articleId\": \"" + from, "\"articleId\": \"" + issueId);
	}

	/** Articles of an issue in page order: the article_json entries of its media.json. */
	List<Map<String, Object>> articles(long issueId) throws IOException {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map.Entry<String, Object> page : new TreeMap<>(media(issueId)).entrySet())
			for (Object m : Json.arr(page.getValue()))
				if ("article_json".equals(Json.obj(m).get("media_type")))
					out.add(Json.obj(m));
		return out;
	}

	/** An issue's day, fixed when it appeared. */
	String dateIso(Map<String, Object> issue) {
		return (String) issue.get("date");
	}

	/** The catalog's update stamp: the server's day, so a new day's catalog is fetched again. */
	String updated() {
		return DemoServer.today() + " 05:00:00";
	}

	boolean isHtml(Map<String, Object> issue) {
		return "html".equals(group(num(issue.get("groupId"))).get("filetype"));
	}

	boolean isPageByPage(Map<String, Object> issue) {
		return num(issue.getOrDefault("pageByPage", 0)) == 1;
	}

	private Date date(Map<String, Object> issue) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(dateIso(issue));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The issue object as the catalog (F2) carries it. */
	Map<String, Object> issueJson(Map<String, Object> is) throws IOException {
		long id = num(is.get("id"));
		Map<String, Object> g = group(num(is.get("groupId")));
		// from the server's day of its update on, an updated issue carries that day's stamps
		String updated = (String) is.get("updateDate");
		String stamp = (updated != null && DemoServer.today().compareTo(updated) >= 0 ? updated : dateIso(is)) + " 05:00:00";
		int pages = Math.max(1, media(id).size());
		Map<String, Object> j = Json.map("id", id, "groupId", is.get("groupId"), "filetype", isHtml(is) ? "html" : "pdf",
				"media_size", mediaText(id).getBytes(StandardCharsets.UTF_8).length,
				"compression", "zip", "hasMedia", true, "pdf_size", issueZip(id).length,
				"pdf_update", stamp, "media_json_update", stamp, "media_update", stamp,
				"release_date_full", new SimpleDateFormat("dd/MM/yy").format(date(is)),
				"release_date_full_ts", date(is).getTime() / 1000,
				"issue_zip", id + ".zip", "name", is.containsKey("name") ? is.get("name") : g.get("groupName"),
				"pages", pages, "pageByPage", isPageByPage(is) ? 1 : 0, "issue", "Nr. " + (id % 1000),
				"properties", Json.map("free", isFree(is) ? "1" : "0"));
		// a bundle is sold together with the regional issues of its date
		if (Boolean.TRUE.equals(is.get("bundle")))
			Json.obj(j.get("properties")).put("bundle", "1");
		List<Object> prods = new ArrayList<>();
		if (!isFree(is) && !Json.arr(g.get("products")).isEmpty())
			prods.add(Json.map("available", 1, "productId", singleProductId(is)));
		j.put("products", prods);
		return j;
	}

	/** F2: the groups with their documents, newest first. */
	List<Object> pubPdfPlaces(String app) throws IOException {
		List<Object> out = new ArrayList<>();
		for (Object go : groups()) {
			Map<String, Object> g = Json.obj(go);
			// a group may be left out of the catalog of an app that cannot read it ("notForApps")
			if (app != null && g.containsKey("notForApps") && Json.arr(g.get("notForApps")).contains(app))
				continue;
			List<Object> docs = new ArrayList<>();
			List<Map<String, Object>> own = new ArrayList<>();
			for (Object io : issues())
				if (num(Json.obj(io).get("groupId")) == num(g.get("groupId")))
					own.add(Json.obj(io));
			own.sort(Comparator.comparing(this::dateIso).reversed());
			for (Map<String, Object> is : own)
				docs.add(issueJson(is));
			Map<String, Object> props = new LinkedHashMap<>(Json.obj(g.get("properties")));
			out.add(Json.map("groupName", g.get("groupName"), "groupId", g.get("groupId"), "hidden", 0,
					"groupProperties", props, "products", g.get("products"), "documents", docs,
					"order", g.get("order"), "shortname", g.get("shortname"), "fullname", g.get("fullname"), "eol", 0));
		}
		return out;
	}

	String companies(String appId) throws IOException {
		StringBuilder countries = new StringBuilder("{");
		for (Object cc : Json.arr(catalog.get("countries"))) {
			String l = server.baseUrl() + "/pdf/lists/" + cc + "/";
			String forApp = "?app=" + java.net.URLEncoder.encode(appId, "UTF-8");
			if (countries.length() > 1)
				countries.append(',');
			countries.append('"').append(cc).append("\":[").append(Json.write(Json.map(
					"pubPdfPlacesJSONZIP", l + "pubPdfPlaces.zip" + forApp, "pubPdfPlacesJSON", l + "pubPdfPlaces.json" + forApp,
					"advertisementsJSON", l + "advertisements.json", "categoriesJSON", l + "categories.json",
					"pdfCategoriesJSON", l + "pdfCategories.json", "avCategoriesJSON", l + "avCategories.json"))).append(']');
		}
		return server.dataText("companies_v2.json").replace("{COUNTRIES}", countries.append('}'))
				.replace("{updated}", updated()).replace("{co}", String.valueOf(companyId))
				.replace("{appId}", appId.replace("\"", ""));
	}

	// ---------------------------------------------------------------- /pdf/...

	Res pdf(Req r) throws Exception {
		String p = r.path;
		if (p.equals("/pdf/companies_v2.json")) {
			// One entry per app: the asking app's id (sent as application_id) and any configured ids.
			Set<String> ids = new LinkedHashSet<>();
			if (r.p("application_id") != null)
				ids.add(r.p("application_id"));
			for (String s : System.getProperty("stubs.server.appIds", "").split(","))
				if (!s.trim().isEmpty())
					ids.add(s.trim());
			List<Object> all = new ArrayList<>();
			for (String id : ids)
				all.add(Json.parse(companies(id)));
			return Res.json(all);
		}
		Matcher m = Pattern.compile("/pdf/lists/(\\w+)/(\\w+)\\.(json|zip)").matcher(p);
		if (m.matches() && !Json.arr(catalog.get("countries")).contains(m.group(1)))
			return null;
		if (m.matches() || p.startsWith("/pdf/lists/")) {
			String name = m.matches() ? m.group(2) : p.substring(p.lastIndexOf('/') + 1, p.lastIndexOf('.'));
			Object list = list(name, r.p("app"));
			if (list == null)
				return null;
			if (m.matches() && m.group(3).equals("zip")) {
				Map<String, byte[]> e = new LinkedHashMap<>();
				e.put(name + ".json", Json.write(list).getBytes(StandardCharsets.UTF_8));
				return Res.bytes(DemoServer.zip(e), "application/zip");
			}
			return Res.json(list);
		}
		if (p.equals("/pdf/rmicons.zip"))
			return Res.bytes(iconsZip(), "application/zip");
		if (p.equals("/pdf/avtemplate.zip")) {
			Map<String, byte[]> e = new LinkedHashMap<>();
			e.put("index.html", server.dataText("avtemplate/index.html").getBytes(StandardCharsets.UTF_8));
			return Res.bytes(DemoServer.zip(e), "application/zip");
		}
		String co = "/company/" + companyId + "/pdfplace/";
		m = Pattern.compile("/pdf(?:/published)?" + co + "(\\d+)/pages/(\\d+)/pdf-(\\d+)-page-(\\d+)-(cover|cover-big|thumb-gs)\\.jpg").matcher(p);
		if (m.matches()) {
			Map<String, Object> is = issue(Long.parseLong(m.group(2)));
			if (is == null || num(is.get("groupId")) != Long.parseLong(m.group(1)))
				return null;
			int page = Integer.parseInt(m.group(4));
			// the cover is the group's: its name on a plain ground
			File f = new File(server.dataDir, page <= 1 ? "covers/" + m.group(1) + ".png" : "images/page.png");
			return Res.bytes(DemoServer.readFile(f), "image/png");
		}
		m = Pattern.compile("/pdf/published" + co + "(\\d+)/files/(\\d+)/(.+)").matcher(p);
		if (m.matches()) {
			long id = Long.parseLong(m.group(2));
			Map<String, Object> is = issue(id);
			if (is == null || num(is.get("groupId")) != Long.parseLong(m.group(1)))
				return null;
			// The preview pack ("<zip>.preview.zip") holds the group's first "pagesreview" pages for everyone.
			if (m.group(3).equals(id + ".zip.preview.zip")) {
				int review = (int) num(Json.obj(group(num(is.get("groupId"))).get("properties")).getOrDefault("pagesreview", "0"));
				return review > 0 ? ranged(r, buildZip(id, review), "application/zip") : null;
			}
			// Page packs ("<id>.<page>.zip") of page-by-page issues hold the page's "<id>.<page>.pdf".
			Matcher pack = Pattern.compile(id + "\\.(\\d+)\\.zip").matcher(m.group(3));
			if (pack.matches() && isPageByPage(is)) {
				int page = Integer.parseInt(pack.group(1));
				if (page < 1 || page > pageTexts(id, Integer.MAX_VALUE).size())
					return null;
				if (!isFree(is) && !server.accounts.hasAccess(r.p("UDID"), r.p("APPID"), r.p("SSOID"), is))
					return Res.status(204, "");
				Map<String, byte[]> e = new LinkedHashMap<>();
				e.put(id + "." + page + ".pdf", Pdf.make(List.of(pageTexts(id, page).get(page - 1))));
				return ranged(r, DemoServer.zip(e), "application/zip");
			}
			// The pages of an HTML issue are also online (its articles' share links).
			if (isHtml(is) && !m.group(3).equals(id + ".zip")) {
				try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(issueZip(id)))) {
					for (java.util.zip.ZipEntry e; (e = z.getNextEntry()) != null;)
						if (e.getName().equals(m.group(3)) && e.getName().endsWith(".html"))
							return Res.bytes(z.readAllBytes(), "text/html; charset=utf-8");
				}
				return null;
			}
			if (!m.group(3).equals(id + ".zip"))
				return null;
			// Without access to a paid issue (purchase, trial, licence or login) the answer is 204,
			// whether or not the request names a device.
			if (!isFree(is) && !server.accounts.hasAccess(r.p("UDID"), r.p("APPID"), r.p("SSOID"), is))
				return Res.status(204, "");
			archiveFetches.merge(id, 1, Integer::sum);
			return ranged(r, issueZip(id), "application/zip");
		}
		return null;
	}

	private Object list(String name, String app) throws IOException {
		switch (name) {
		case "pubPdfPlaces":
			return pubPdfPlaces(app);
		case "categories": {
			List<Object> paid = new ArrayList<>(), free = new ArrayList<>();
			for (Object g : groups())
				(Json.arr(Json.obj(g).get("products")).isEmpty() ? free : paid).add(Json.obj(g).get("groupId"));
			return List.of(Json.map("id", 1, "name", "Zeitungen", "pdfPlaces", paid), Json.map("id", 2, "name", "Magazine", "pdfPlaces", free));
		}
		case "pdfCategories": {
			List<Object> out = new ArrayList<>();
			for (Object g : groups()) {
				List<Object> docs = new ArrayList<>();
				for (Object i : issues())
					if (Json.obj(i).get("groupId").equals(Json.obj(g).get("groupId")))
						docs.add(Json.obj(i).get("id"));
				out.add(Json.map("id", Json.obj(g).get("groupId"), "name", Json.obj(g).get("groupName"), "pdfDocuments", docs));
			}
			return out;
		}
		case "avCategories": {
			Set<String> cats = new LinkedHashSet<>();
			for (Object i : issues())
				for (Map<String, Object> a : articles(num(Json.obj(i).get("id"))))
					if (a.get("category") != null)
						cats.add((String) a.get("category"));
			return new ArrayList<Object>(cats);
		}
		case "advertisements":
			return Json.parse(server.dataText("advertisements.json"));
		case "products": {
			List<Object> out = new ArrayList<>();
			for (Object g : groups())
				for (Object po : Json.arr(Json.obj(g).get("products"))) {
					// store products only: a trial ("probeAbo.") is started through the group's own products
					if (String.valueOf(Json.obj(po).get("productId")).startsWith("probeAbo."))
						continue;
					Map<String, Object> pr = new LinkedHashMap<>(Json.obj(po));
					pr.put("pdfPlaces", List.of(Json.obj(g).get("groupId")));
					out.add(pr);
				}
			return out;
		}
		case "bundles": {
			// one bundles entry per group that names its format (ProductList.getProduct(groupId).getType())
			List<Object> out = new ArrayList<>();
			for (Object g : groups())
				if (Json.obj(g).get("format") != null)
					out.add(Json.map("id", Json.obj(g).get("groupId"), "format", Json.obj(g).get("format"), "category", Json.obj(g).get("groupName")));
			return out;
		}
		default:
			return null;
		}
	}

	private byte[] iconsZip() throws IOException {
		Map<String, byte[]> e = new LinkedHashMap<>();
		List<Object> manifest = new ArrayList<>();
		File[] icons = new File(server.dataDir, "icons").listFiles();
		if (icons != null)
			for (File f : icons) {
				String type = f.getName().replace(".png", "");
				e.put(f.getName(), DemoServer.readFile(f));
				for (String res : new String[] { "Standard", "Retina" })
					manifest.add(Json.map("media_type", type, "resolution", res, "position", "top-right", "icon", f.getName()));
			}
		e.put("icons.json", Json.write(manifest).getBytes(StandardCharsets.UTF_8));
		return DemoServer.zip(e);
	}

	/** The issue archive: "<id>.pdf" (pages made from the media.json texts), "media.json" and the PDF's "WordIndex.json". */
	synchronized byte[] issueZip(long id) throws IOException {
		byte[] z = zips.get(id);
		if (z == null) {
			z = buildZip(id, Integer.MAX_VALUE);
			zips.put(id, z);
		}
		return z;
	}

	/** The lines of the issue's first pages: a head line, then each article's title and text. */
	private List<List<String>> pageTexts(long id, int maxPages) throws IOException {
		Map<String, Object> is = issue(id);
		Map<String, Object> g = group(num(is.get("groupId")));
		Map<String, Object> media = media(id);
		List<List<String>> pages = new ArrayList<>();
		int count = Math.min(maxPages, Math.max(1, media.size()));
		for (int p = 1; p <= count; p++) {
			List<String> lines = new ArrayList<>();
			lines.add(g.get("fullname") + " - " + dateIso(is) + " - Seite " + p);
			lines.add("");
			for (Object mo : Json.arr(media.get(String.valueOf(p)))) {
				Map<String, Object> c = Json.obj(Json.obj(mo).get("content"));
				if (c == null)
					continue;
				lines.add(String.valueOf(c.get("title")));
				lines.addAll(wrap(c.get("subtitle") + ". " + c.get("body"), 80));
				lines.add("");
			}
			pages.add(lines);
		}
		return pages;
	}

	private byte[] buildZip(long id, int maxPages) throws IOException {
		Map<String, Object> is = issue(id);
		if (isHtml(is))
			return htmlZip(id);
		List<List<String>> pages = pageTexts(id, maxPages);
		Map<String, byte[]> e = new LinkedHashMap<>();
		if (isPageByPage(is) && maxPages == Integer.MAX_VALUE) {
			// The page map and the first page; the reader fetches the other pages as page packs.
			Map<String, Object> map = new LinkedHashMap<>();
			for (int p = 1; p <= pages.size(); p++)
				map.put(String.valueOf(p), Json.map("PageNumber", p, "RealPageNumber", p, "DoublePage", false,
						"Box", "{0, 0, " + Pdf.WIDTH + ", " + Pdf.HEIGHT + "}"));
			e.put("PagesMap.json", Json.write(map).getBytes(StandardCharsets.UTF_8));
			e.put(id + ".1.pdf", Pdf.make(pages.subList(0, 1)));
		} else {
			e.put(id + ".pdf", Pdf.make(pages));
		}
		e.put("media.json", mediaText(id).getBytes(StandardCharsets.UTF_8));
		e.put("WordIndex.json", Json.write(Pdf.wordIndex(pages)).getBytes(StandardCharsets.UTF_8));
		return DemoServer.zip(e);
	}

	/**
	 * An HTML issue: content.xml (one page element a section, with its articles), the section
	 * pages and one page an article, all made from the article_json entries of its media.json.
	 */
	private byte[] htmlZip(long id) throws IOException {
		Map<String, Object> is = issue(id);
		Map<String, Object> g = group(num(is.get("groupId")));
		Map<String, byte[]> e = new LinkedHashMap<>();
		StringBuilder toc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<content version=\"1\" date=\"")
				.append(dateIso(is)).append("\" id=\"").append(id).append("\">\n");
		Map<String, List<Map<String, Object>>> sections = new LinkedHashMap<>();
		for (Map<String, Object> a : articles(id))
			sections.computeIfAbsent(String.valueOf(a.get("category")), k -> new ArrayList<>()).add(a);
		int nr = 0;
		for (Map.Entry<String, List<Map<String, Object>>> sec : sections.entrySet()) {
			nr++;
			String path = "section" + nr + ".html";
			StringBuilder list = new StringBuilder();
			toc.append(" <page nr=\"").append(nr).append("\" title=\"").append(esc(sec.getKey())).append("\" type=\"").append(esc(sec.getKey())).append("\" path=\"")
					.append(path).append("\" previewArticleIds=\"\" previewImagePath=\"\" isLocal=\"false\">\n");
			for (Map<String, Object> a : sec.getValue()) {
				Map<String, Object> c = Json.obj(a.get("content"));
				String art = "articles/" + a.get("articleId") + ".html";
				toc.append("  <article id=\"").append(esc(a.get("articleId"))).append("\" kicker=\"").append(esc(sec.getKey()))
						.append("\" path=\"").append(art).append("\" share=\"").append(server.baseUrl()).append("/pdf/published/company/")
						.append(companyId).append("/pdfplace/").append(g.get("groupId")).append("/files/").append(id).append('/').append(art)
						.append("\"><headline>").append(esc(c.get("title")))
						.append("</headline><teaser>").append(esc(c.get("body"))).append("</teaser><subtitle>")
						.append(esc(c.get("subtitle"))).append("</subtitle></article>\n");
				list.append("<h2><a href=\"").append(art).append("\">").append(esc(c.get("title"))).append("</a></h2><p>")
						.append(esc(c.get("subtitle"))).append("</p>");
				e.put(art, html(String.valueOf(c.get("title")), "<p class=\"kicker\">" + esc(sec.getKey()) + "</p><h1>" + esc(c.get("title"))
						+ "</h1><h3>" + esc(c.get("subtitle")) + "</h3><p>" + esc(c.get("body")) + "</p>"));
			}
			toc.append(" </page>\n");
			e.put(path, html(sec.getKey(), "<h1>" + esc(sec.getKey()) + "</h1><p>" + esc(g.get("fullname")) + " - " + dateIso(is) + "</p>" + list));
		}
		e.put("content.xml", toc.append("</content>\n").toString().getBytes(StandardCharsets.UTF_8));
		return DemoServer.zip(e);
	}

	private static byte[] html(String title, String body) {
		return ("<html><head><meta charset=\"utf-8\"><meta name=\"Titel\" content=\"" + esc(title) + "\"><title>" + esc(title)
				+ "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	static List<String> wrap(String s, int width) {
		List<String> out = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String w : s.split("\\s+")) {
			if (line.length() + w.length() + 1 > width) {
				out.add(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0)
				line.append(' ');
			line.append(w);
		}
		if (line.length() > 0)
			out.add(line.toString());
		return out;
	}

	/** Honours "Range: bytes=N-" so interrupted downloads resume. */
	static Res ranged(Req r, byte[] all, String type) {
		String range = r.header("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
		if (m == null || !m.matches())
			return Res.bytes(all, type);
		int from = Integer.parseInt(m.group(1));
		int to = m.group(2).isEmpty() ? all.length - 1 : Math.min(all.length - 1, Integer.parseInt(m.group(2)));
		if (from >= all.length)
			return Res.status(416, "range not satisfiable");
		Res res = Res.bytes(java.util.Arrays.copyOfRange(all, from, to + 1), type).code(206);
		res.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
		return res;
	}

	// ---------------------------------------------------------------- articles and search

	Res xml(Req r) throws IOException {
		if (r.path.equals("/xml/articles")) {
			Object req = r.p("articles") == null ? null : Json.obj(Json.parse(r.p("articles"))).get("articles");
			if (req == null)
				return Res.status(400, "articles missing");
			List<Object> out = new ArrayList<>();
			for (Object o : Json.arr(req)) {
				Map<String, Object> want = Json.obj(o);
				long doc = num(want.get("document"));
				for (Map<String, Object> a : articles(doc))
					if (String.valueOf(a.get("articleId")).equals(String.valueOf(want.get("article"))))
						out.add(articleJson(doc, a));
			}
			return Res.json(out);
		}
		String phrase = r.p("phrase");
		if (phrase == null || phrase.trim().isEmpty())
			return Res.status(400, "phrase missing");
		List<Object> out = new ArrayList<>();
		for (Object[] hit : search(phrase, r.p("pdf_place_id"), r.p("category"), r.pInt("limit", 90)))
			out.add(Json.map("document_id", hit[0], "article_id", Json.obj(hit[1]).get("articleId"), "page", Json.obj(hit[1]).get("page")));
		return Res.json(out);
	}

	Map<String, Object> articleJson(long issueId, Map<String, Object> a) {
		return Json.map("articleId", a.get("articleId"), "issueId", issueId, "page", a.get("page"),
				"category", a.get("category"), "content", a.get("content"));
	}

	/** Issues newest first; an article matches when every word of the phrase is in its texts. */
	List<Object[]> search(String phrase, String group, String category, int limit) throws IOException {
		List<Map<String, Object>> sorted = new ArrayList<>();
		for (Object o : issues())
			sorted.add(Json.obj(o));
		sorted.sort(Comparator.comparing(this::dateIso).reversed());
		String[] words = phrase.toLowerCase(Locale.GERMAN).trim().split("\\s+");
		List<Object[]> hits = new ArrayList<>();
		for (Map<String, Object> is : sorted) {
			if (group != null && !group.isEmpty() && !String.valueOf(is.get("groupId")).equals(group.trim()))
				continue;
			for (Map<String, Object> a : articles(num(is.get("id")))) {
				if (category != null && !category.isEmpty() && !category.equalsIgnoreCase(String.valueOf(a.get("category"))))
					continue;
				Map<String, Object> c = Json.obj(a.get("content"));
				String text = (c.get("title") + " " + c.get("subtitle") + " " + c.get("body") + " " + a.get("category")).toLowerCase(Locale.GERMAN);
				boolean all = true;
				for (String w : words)
					all &= text.contains(w);
				if (all && hits.size() < limit)
					hits.add(new Object[] { is.get("id"), a });
			}
		}
		return hits;
	}

	// ---------------------------------------------------------------- pages, feeds, gallery

	Res site(Req r) throws IOException {
		String p = r.path;
		if (p.startsWith("/pages/") && p.endsWith(".html")) {
			String t = server.dataText("pages/" + new File(p).getName());
			return t == null ? null : Res.text(t, "text/html; charset=utf-8");
		}
		if (p.equals("/feeds/news.rss"))
			return Res.text(newsRss(), "application/rss+xml; charset=utf-8");
		if (p.equals("/feeds/podcast.rss"))
			return Res.text(podcastRss(), "application/rss+xml; charset=utf-8");
		Matcher m = Pattern.compile("/feeds/audio/([\\w-]+)\\.wav").matcher(p);
		if (m.matches()) {
			for (Object o : Json.arr(Json.obj(Json.parse(server.dataText("podcast.json"))).get("items")))
				if (Json.obj(o).get("guid").equals(m.group(1)))
					return ranged(r, wav((int) num(Json.obj(o).get("seconds"))), "audio/wav");
			return null;
		}
		m = Pattern.compile("/feeds/episode/([\\w-]+)\\.html").matcher(p);
		if (m.matches()) {
			for (Object o : Json.arr(Json.obj(Json.parse(server.dataText("podcast.json"))).get("items")))
				if (Json.obj(o).get("guid").equals(m.group(1)))
					return Res.text(new String(html(String.valueOf(Json.obj(o).get("title")), "<h1>" + esc(Json.obj(o).get("title")) + "</h1><p>"
							+ esc(Json.obj(o).get("description")) + "</p><audio controls src=\"" + server.baseUrl() + "/feeds/audio/" + m.group(1)
							+ ".wav\"></audio>"), StandardCharsets.UTF_8), "text/html; charset=utf-8");
			return null;
		}
		m = Pattern.compile("/share/(\\d+)/(\\d+)").matcher(p);
		if (m.matches()) {
			// a shared article's page, as the publisher's site shows it: title and text from the issue's data
			for (Map<String, Object> a : articles(Long.parseLong(m.group(1))))
				if (String.valueOf(a.get("articleId")).equals(m.group(2))) {
					Map<String, Object> c = Json.obj(a.get("content"));
					return Res.bytes(html(String.valueOf(c.get("title")), "<h1>" + esc(c.get("title")) + "</h1><h3>" + esc(c.get("subtitle"))
							+ "</h3><p>" + esc(c.get("body")) + "</p>"), "text/html; charset=utf-8");
				}
			return null;
		}
		m = Pattern.compile("/news/([\\w-]+)\\.html").matcher(p);
		if (m.matches()) {
			for (Object o : Json.arr(Json.parse(server.dataText("news.json"))))
				if (Json.obj(o).get("id").equals(m.group(1)))
					return Res.text("<html><head><meta charset=\"utf-8\"><title>" + esc(Json.obj(o).get("title")) + "</title></head><body><h1>"
							+ esc(Json.obj(o).get("title")) + "</h1><p>" + esc(Json.obj(o).get("description")) + "</p><p>"
							+ esc(Json.obj(o).get("text")) + "</p></body></html>", "text/html; charset=utf-8");
			return null;
		}
		if (p.equals("/gallery/galleries.zip")) {
			Map<String, byte[]> e = new LinkedHashMap<>();
			e.put("galleries.json", server.dataText("gallery/feed.json").getBytes(StandardCharsets.UTF_8));
			for (File f : new File(server.dataDir, "gallery").listFiles())
				if (f.getName().endsWith(".png"))
					e.put(f.getName(), DemoServer.readFile(f));
			return Res.bytes(DemoServer.zip(e), "application/zip");
		}
		m = Pattern.compile("/gallery/([\\w-]+\\.png)").matcher(p);
		if (m.matches()) {
			File f = new File(server.dataDir, "gallery/" + m.group(1));
			return f.isFile() ? Res.bytes(DemoServer.readFile(f), "image/png") : null;
		}
		return null;
	}

	private static String esc(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String rfc822(long millis) {
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date(millis));
	}

	/** News items are dated relative to the server's start ("minutesAgo"), so the ticker's one-day window holds them. */
	private String newsRss() throws IOException {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Demo Nachrichten</title><link>")
				.append(server.baseUrl()).append("/news/</link><description>Nachrichten der Demo-Redaktion</description>\n");
		for (Object o : Json.arr(Json.parse(server.dataText("news.json")))) {
			Map<String, Object> n = Json.obj(o);
			b.append("<item><guid>").append(esc(n.get("id"))).append("</guid><title>").append(esc(n.get("title")))
					.append("</title><description>").append(esc(n.get("description"))).append("</description><category>")
					.append(esc(n.get("category"))).append("</category><link>").append(server.baseUrl()).append("/news/").append(n.get("id"))
					.append(".html</link><pubDate>").append(rfc822(startMillis - num(n.get("minutesAgo")) * 60000L)).append("</pubDate></item>\n");
		}
		return b.append("</channel></rss>\n").toString();
	}

	private String podcastRss() throws IOException {
		Map<String, Object> pc = Json.obj(Json.parse(server.dataText("podcast.json")));
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>")
				.append(esc(pc.get("title"))).append("</title><description>").append(esc(pc.get("description")))
				.append("</description><image><url>").append(esc(pc.get("image"))).append("</url></image><pubDate>")
				.append(rfc822(startMillis)).append("</pubDate>\n");
		for (Object o : Json.arr(pc.get("items"))) {
			Map<String, Object> it = Json.obj(o);
			long secs = num(it.get("seconds"));
			b.append("<item><title>").append(esc(it.get("title"))).append("</title><link>").append(server.baseUrl()).append("/feeds/episode/")
					.append(it.get("guid")).append(".html</link><itunes:subtitle>").append(esc(it.get("subtitle")))
					.append("</itunes:subtitle><enclosure url=\"").append(server.baseUrl()).append("/feeds/audio/").append(it.get("guid"))
					.append(".wav\" type=\"audio/wav\"/><itunes:image href=\"").append(esc(pc.get("image"))).append("\"/><description>")
					.append(esc(it.get("description"))).append("</description><guid>").append(esc(it.get("guid"))).append("</guid><itunes:author>")
					.append(esc(it.get("author"))).append("</itunes:author><itunes:duration>")
					.append(String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60)).append("</itunes:duration><pubDate>")
					.append(rfc822(startMillis - num(it.get("daysAgo")) * 86400000L)).append("</pubDate></item>\n");
		}
		return b.append("</channel></rss>\n").toString();
	}

	/** A mono 8 kHz 8-bit WAV with a soft tone of the given length. */
	static byte[] wav(int seconds) {
		int n = 8000 * seconds;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(b, 36 + n, 4);
		b.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(b, 16, 4);
		le(b, 1, 2);
		le(b, 1, 2);
		le(b, 8000, 4);
		le(b, 8000, 4);
		le(b, 1, 2);
		le(b, 8, 2);
		b.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		le(b, n, 4);
		for (int k = 0; k < n; k++)
			b.write(128 + (int) (20 * Math.sin(2 * Math.PI * 440 * k / 8000.0)));
		return b.toByteArray();
	}

	private static void le(ByteArrayOutputStream b, int v, int bytes) {
		for (int k = 0; k < bytes; k++)
			b.write((v >> (8 * k)) & 0xff);
	}
}
