// Stand-in for the brochure service the kiosk embeds ("/sollazo/brochure/..."): the widget page
// listing the brochures of a region that are online on a day, each brochure's viewer page with the
// product JSON it hands to the app for download, and the brochures' page images and style sheet,
// all from stubs/server/data/brochures (brochures.json, <id>/page-N.png, brochure.css). The pages
// talk to the app through the JavaScript object "SollazoWebInterface" the app's WebViews inject.
package stubs.server;

import stubs.server.DemoServer.Req;
import stubs.server.DemoServer.Res;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Brochures {
	private static final String PATH = "/sollazo/brochure/";
	private final DemoServer server;
	private final File dir;

	Brochures(DemoServer server) {
		this.server = server;
		dir = new File(server.dataDir, "brochures");
	}

	/** The brochures, their days given as days from the server's start day. */
	private Map<String, Object> data() throws IOException {
		Map<String, Object> data = Json.obj(Json.parse(server.dataText("brochures/brochures.json")));
		for (Object o : Json.arr(data.get("brochures")))
			for (String key : new String[] {"validFrom", "validTo", "onlineFrom", "onlineTo"})
				Json.obj(o).put(key, new SimpleDateFormat("yyyy-MM-dd").format(
						new Date(server.content.startDay.getTime() + Content.num(Json.obj(o).get(key)) * 86400000L)));
		return data;
	}

	private Map<String, Object> brochure(long id) throws IOException {
		for (Object o : Json.arr(data().get("brochures")))
			if (Content.num(Json.obj(o).get("id")) == id)
				return Json.obj(o);
		return null;
	}

	/** Page image names of a brochure (page-1.png, page-2.png, ...) in page order. */
	private List<String> pages(long id) {
		Map<Integer, String> pages = new TreeMap<>();
		String[] names = new File(dir, String.valueOf(id)).list();
		for (String n : names == null ? new String[0] : names) {
			Matcher m = Pattern.compile("page-(\\d+)\\.png").matcher(n);
			if (m.matches())
				pages.put(Integer.parseInt(m.group(1)), n);
		}
		return new ArrayList<>(pages.values());
	}

	Res handle(Req r) throws IOException {
		String p = r.path;
		if (p.equals(PATH + "widget") || p.equals(PATH + "kiosk")) {
			// The widget URL carries the service key; the kiosk URL has only the region.
			if (p.endsWith("widget") && !String.valueOf(data().get("apiKey")).equals(r.p("key")))
				return Res.status(403, "unknown key");
			return Res.text(widget(r.p("region", ""), r.p("et", DemoServer.today()), r.pInt("paddingLeft", 0)), "text/html; charset=utf-8");
		}
		Matcher m = Pattern.compile(PATH + "document/(\\d+)").matcher(p);
		if (m.matches()) {
			Map<String, Object> b = brochure(Long.parseLong(m.group(1)));
			if (b == null)
				return null;
			String json = Json.write(product(b)).replace("</", "<\\/");
			return Res.text(viewer(b, server.baseUrl() + PATH + "files/" + b.get("id") + "/", server.baseUrl() + PATH + "files/",
					"<button onclick=\"save()\">Speichern</button><button onclick=\"share()\">Teilen</button>",
					"<p id=\"status\"></p><script>var doc = " + json + ";\nvar bridge = window.SollazoWebInterface;\n"
							+ "function closeViewer() { if (bridge) bridge.closeBrochureViewer(); else history.back(); }\n"
							+ "function save() { if (bridge) bridge.downloadDocument(JSON.stringify(doc), 1); }\n"
							+ "function share() { if (bridge) bridge.shareLink(location.href, doc.title, doc.distributorName + ': ' + doc.title, 0, 0); }\n"
							+ "function status(text) { document.getElementById('status').textContent = text; }\n"
							+ "if (bridge) try {\n bridge.documentDidFinishDownload = function (id) { status('Gespeichert'); };\n"
							+ " bridge.documentDidFinishDownloadWithError = function (id, message) { status(message); };\n} catch (e) {}\n</script>"),
					"text/html; charset=utf-8");
		}
		m = Pattern.compile(PATH + "files/(?:(\\d+)/)?([\\w-]+\\.(png|css))").matcher(p);
		if (m.matches()) {
			File f = new File(m.group(1) == null ? dir : new File(dir, m.group(1)), m.group(2));
			return f.isFile() ? Res.bytes(DemoServer.readFile(f), m.group(3).equals("png") ? "image/png" : "text/css") : null;
		}
		return null;
	}

	/** The strip of brochures online on the given day in the region (all regions when empty). */
	private String widget(String region, String day, int paddingLeft) throws IOException {
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>Prospekte</title><style>body{margin:0;font-family:sans-serif;padding-left:" + paddingLeft + "px;white-space:nowrap;overflow-x:auto}"
				+ ".b{display:inline-block;width:120px;margin:6px;vertical-align:top;white-space:normal;color:#222;text-decoration:none}"
				+ ".b img{width:120px;border:1px solid #ccc}.t{font-weight:bold}.d{font-size:12px;color:#666}</style></head><body>");
		int shown = 0;
		for (Object o : Json.arr(data().get("brochures"))) {
			Map<String, Object> br = Json.obj(o);
			if (day.compareTo((String) br.get("onlineFrom")) < 0 || day.compareTo((String) br.get("onlineTo")) > 0
					|| !region.isEmpty() && !Json.arr(br.get("regions")).contains(region) || pages(Content.num(br.get("id"))).isEmpty())
				continue;
			String url = server.baseUrl() + PATH + "document/" + br.get("id");
			b.append("<a class=\"b\" href=\"").append(url).append("\" onclick=\"return openDocument(this.href, ").append(br.get("id"))
					.append(")\"><img src=\"").append(product(br).get("coverImageURL")).append("\" alt=\"\"><div class=\"t\">")
					.append(esc(br.get("distributorName"))).append("</div><div>").append(esc(br.get("title"))).append("</div><div class=\"d\">")
					.append(validity(br)).append("</div></a>");
			shown++;
		}
		if (shown == 0)
			b.append("<p>Keine Prospekte</p>");
		return b.append("<script>function openDocument(url, id) {\n if (!window.SollazoWebInterface) return true;\n"
				+ " SollazoWebInterface.openDocumentViewer(url, id, 1);\n return false;\n}</script></body></html>").toString();
	}

	/** The brochure as the app's downloadDocument(json, 1) takes it; "html" is the offline page over the downloaded files. */
	private Map<String, Object> product(Map<String, Object> b) {
		long id = Content.num(b.get("id"));
		String files = server.baseUrl() + PATH + "files/";
		List<Object> pages = new ArrayList<>();
		for (String n : pages(id))
			pages.add(Json.map("page", pages.size() + 1, "url", files + id + "/" + n, "fileName", n));
		return Json.map("id", id, "documentType", b.get("documentType"), "title", b.get("title"), "validFrom", b.get("validFrom"),
				"validTo", b.get("validTo"), "onlineFrom", b.get("onlineFrom"), "onlineTo", b.get("onlineTo"), "numberOfPages", pages.size(),
				"distributorName", b.get("distributorName"), "coverImageURL", pages.isEmpty() ? null : Json.obj(pages.get(0)).get("url"),
				"html", viewer(b, "Pages/", "Resources/", "", ""), "pages", pages,
				"resources", List.of(Json.map("url", files + "brochure.css", "fileName", "brochure.css")));
	}

	/** The viewer page: close button and extra buttons, title, validity and the page images. */
	private String viewer(Map<String, Object> b, String pagesAt, String resourcesAt, String buttons, String tail) {
		StringBuilder s = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>")
				.append(esc(b.get("title"))).append("</title><link rel=\"stylesheet\" href=\"").append(resourcesAt).append("brochure.css\"></head><body>")
				.append("<div class=\"bar\"><button onclick=\"")
				.append(tail.isEmpty() ? "SollazoWebInterface.closeBrochureViewer()" : "closeViewer()").append("\">Schlie\u00dfen</button>")
				.append(buttons).append("</div><h1>").append(esc(b.get("distributorName"))).append(": ").append(esc(b.get("title")))
				.append("</h1><p>").append(validity(b)).append("</p>");
		for (String n : pages(Content.num(b.get("id"))))
			s.append("<img class=\"page\" src=\"").append(pagesAt).append(n).append("\" alt=\"\">");
		return s.append(tail).append("</body></html>").toString();
	}

	private static String validity(Map<String, Object> b) {
		String from = (String) b.get("validFrom"), to = (String) b.get("validTo");
		return "g\u00fcltig " + from.substring(8) + "." + from.substring(5, 7) + ". bis " + to.substring(8) + "." + to.substring(5, 7) + "." + to.substring(0, 4);
	}

	private static String esc(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
