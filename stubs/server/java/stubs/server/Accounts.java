// Stand-in for the app's account-side servers: app ids per device, payments, store orders, trials
// and redeem codes (a code store that starts empty; nothing is paid unless a code or order says
// so), push registration and channels, in-app messages, push confirmations, cloud key-value store
// and files, bookmarks, topic monitor, usage-tracking config and event batches, SSO web login and
// the publisher's token/profile check.
// Everything clients store is kept in <stateDir>/state.json and <stateDir>/cloud/.
package stubs.server;

import stubs.server.DemoServer.Req;
import stubs.server.DemoServer.Res;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Accounts {
	private final DemoServer server;
	private final File stateFile;
	private final Map<String, Object> state;
	private final SecureRandom random = new SecureRandom();

	Accounts(DemoServer server) throws IOException {
		this.server = server;
		stateFile = new File(server.stateDir, "state.json");
		state = stateFile.isFile() ? Json.obj(Json.parse(new String(DemoServer.readFile(stateFile), StandardCharsets.UTF_8))) : new LinkedHashMap<>();
	}

	private void save() throws IOException {
		Files.write(stateFile.toPath(), Json.write(state).getBytes(StandardCharsets.UTF_8));
	}

	/** state[name][key], created empty when missing (key null: state[name]). */
	private Map<String, Object> table(String name) {
		return Json.obj(state.computeIfAbsent(name, k -> new LinkedHashMap<String, Object>()));
	}

	private Map<String, Object> row(String table, String key) {
		return Json.obj(table(table).computeIfAbsent(key, k -> new LinkedHashMap<String, Object>()));
	}

	private String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x & 0xff));
		return s.toString();
	}

	private static Res ok(Object... kv) {
		Map<String, Object> m = Json.map("status", "ok");
		m.putAll(Json.map(kv));
		return Res.json(List.of(m));
	}

	private static Res error(String msg) {
		return Res.json(List.of(Json.map("status", "error", "error", msg)));
	}

	// ---------------------------------------------------------------- devices and app ids

	/** The account (app id) of a device; a device seen for the first time gets a new one. */
	private String appIdOf(String udid, String oldUdid, boolean create) {
		Map<String, Object> devices = table("devices");
		Map<String, Object> d = Json.obj(devices.get(udid));
		if (d == null) {
			if (!create)
				return null;
			d = row("devices", udid);
			Map<String, Object> old = oldUdid == null ? null : Json.obj(devices.get(oldUdid));
			d.put("appId", old != null ? old.get("appId") : "A" + token(5));
			d.put("new", true);
			row("accounts", (String) d.get("appId"));
		}
		return (String) d.get("appId");
	}

	boolean accountExists(String appId) {
		return appId != null && table("accounts").containsKey(appId);
	}

	/** Account of a request: an explicit existing app id, else the device's. */
	private String accountOf(Req r) {
		String appId = r.p("appid", r.p("appId"));
		if (accountExists(appId))
			return appId;
		String udid = r.p("udid", r.p("UDID"));
		return udid == null ? null : appIdOf(udid, null, false);
	}

	synchronized boolean hasAccess(String udid, String appId, String ssoId, Map<String, Object> issue) {
		// a logged-in print subscriber (SSO session, or a publisher token given to this app id) reads
		// the editions of its subscription number
		String sso = ssoId == null || !table("ssoSessions").containsKey(ssoId.trim().toLowerCase()) ? null : ssoId.trim().toLowerCase();
		for (Object t : table("accessTokens").values())
			if (sso == null && appId != null && appId.equals(Json.obj(t).get("appId")) && Content.num(Json.obj(t).get("expires")) > System.currentTimeMillis())
				sso = (String) Json.obj(t).get("email");
		Object edition = Json.obj(server.content.group(Content.num(issue.get("groupId"))).get("properties")).get("externalId");
		if (sso != null && table("users").containsKey(sso) && Json.arr(row("users", sso).get("editions")).contains(edition))
			return true;
		String account = accountExists(appId) ? appId : appIdOf(udid, null, false);
		if (account == null)
			return false;
		List<String> ids = server.content.productIdsFor(issue);
		long issueId = Content.num(issue.get("id"));
		long groupId = Content.num(issue.get("groupId"));
		for (Object po : Json.arr(row("accounts", account).get("payments"))) {
			Map<String, Object> p = Json.obj(po);
			boolean product = ids.contains(p.get("productId")) || String.valueOf(p.get("productId")).startsWith("probeAbo.")
					|| String.valueOf(p.get("productId")).startsWith("COUPON-");
			boolean target = p.containsKey("issueId") ? Content.num(p.get("issueId")) == issueId : Content.num(p.get("groupId")) == groupId;
			if (!product || !target)
				continue;
			for (Object uo : Json.arr(p.get("purchases"))) {
				Map<String, Object> u = Json.obj(uo);
				String start = (String) u.get("date");
				String end = plusDays(start, (int) Content.num(u.get("days")));
				String day = server.content.dateIso(issue);
				if (p.containsKey("issueId") || (day.compareTo(start) >= 0 && day.compareTo(end) < 0) || DemoServer.today().compareTo(end) < 0)
					return true;
			}
		}
		return false;
	}

	private static String plusDays(String date, int days) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			return f.format(new Date(f.parse(date).getTime() + days * 86400000L));
		} catch (Exception e) {
			return date;
		}
	}

	/** Adds a purchase to an account's payment list, grouped by product, group and issue. */
	private void addPurchase(String account, String productId, int period, long groupId, long issueId, Map<String, Object> purchase) {
		List<Object> payments = Json.arr(row("accounts", account).computeIfAbsent("payments", k -> new ArrayList<>()));
		Map<String, Object> entry = null;
		for (Object o : payments) {
			Map<String, Object> p = Json.obj(o);
			if (p.get("productId").equals(productId) && Content.num(p.get("groupId")) == groupId
					&& (issueId < 0 ? !p.containsKey("issueId") : p.containsKey("issueId") && Content.num(p.get("issueId")) == issueId))
				entry = p;
		}
		if (entry == null) {
			entry = Json.map("productId", productId, "period", period, "groupId", groupId, "purchases", new ArrayList<>());
			if (issueId >= 0)
				entry.put("issueId", issueId);
			payments.add(entry);
		}
		Json.arr(entry.get("purchases")).add(purchase);
	}

	/** The purchase record of the trial an account was given for a pdf place, or null. */
	private Map<String, Object> trialOf(String account, long groupId) {
		for (Object o : Json.arr(row("accounts", account).get("payments"))) {
			Map<String, Object> p = Json.obj(o);
			if (String.valueOf(p.get("productId")).startsWith("probeAbo.") && Content.num(p.get("groupId")) == groupId)
				return Json.obj(Json.arr(p.get("purchases")).get(0));
		}
		return null;
	}

	private List<Object> paymentsJson(String account) {
		List<Object> out = new ArrayList<>();
		for (Object o : Json.arr(row("accounts", account).get("payments"))) {
			Map<String, Object> p = Json.obj(o);
			Map<String, Object> j = Json.map("product", Json.map("subscriptionPeriod", p.get("period"), "productId", p.get("productId")),
					"groupID", p.get("groupId"), "purchases", p.get("purchases"));
			if (p.containsKey("issueId"))
				j.put("issueID", p.get("issueId"));
			out.add(j);
		}
		return out;
	}

	synchronized void addCoupon(String code, int pdfPlace, int days, int pdfDocument) {
		row("coupons", code).putAll(Json.map("pdfPlace", pdfPlace, "days", days, "pdfDocument", pdfDocument, "usedBy", new ArrayList<>()));
		try {
			save();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- service endpoints

	synchronized Res service(Req r) throws IOException {
		String p = r.path;
		String udid = r.p("udid", r.p("UDID"));
		Res res = null;
		switch (p) {
		case "/api/appid": {
			if (udid == null)
				return error("udid missing");
			String appId = appIdOf(udid, r.p("old_udid"), true);
			Map<String, Object> d = row("devices", udid);
			boolean isNew = Boolean.TRUE.equals(d.remove("new"));
			d.put("pushEnabled", "1".equals(r.p("push_enabled")));
			// The SSO user the app names is the device's while the server holds that user's login.
			String sso = r.p("p4pssoId", r.p("ssoId", r.p("sso_id", ""))).trim().toLowerCase();
			if (table("ssoSessions").containsKey(sso) && table("users").containsKey(sso))
				d.put("ssoId", sso);
			else
				d.remove("ssoId");
			SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			gmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
			res = ok("appId", appId, "new", isNew ? 1 : 0, "reset", Boolean.TRUE.equals(d.get("reset")) ? 1 : 0,
					"sso_id", d.get("ssoId"), "p4pssoId", d.get("ssoId"), "currentDate", gmt.format(new Date()));
			break;
		}
		case "/api/resetflag":
			if (udid == null || !table("devices").containsKey(udid))
				return error("unknown device");
			row("devices", udid).remove("reset");
			res = ok();
			break;
		case "/api/register":
		case "/api/resetappid": {
			// Moves the device to an existing account; the next app id ping reports the reset.
			String target = r.p("appid");
			if (udid == null || !accountExists(target))
				return error("unknown app id");
			appIdOf(udid, null, true);
			row("devices", udid).put("appId", target);
			row("devices", udid).put("reset", true);
			row("devices", udid).remove("new");
			res = ok("appId", target);
			break;
		}
		case "/api/unregister": {
			// Gives the device a fresh account and flags the reset.
			String appId = r.p("appid");
			if (udid == null || appId == null || !appId.equalsIgnoreCase(appIdOf(udid, null, false)))
				return error("device not registered with this app id");
			String fresh = "A" + token(5);
			row("accounts", fresh);
			row("devices", udid).put("appId", fresh);
			row("devices", udid).put("reset", true);
			res = ok();
			break;
		}
		case "/api/account":
			return accountExists(r.p("appid")) ? ok("appId", r.p("appid")) : error("unknown app id");
		case "/api/payments": {
			String account = accountOf(r);
			if (account == null || (r.p("appid") != null && !accountExists(r.p("appid"))))
				return error("unknown app id");
			// A sync with another device's app id links this device to that account.
			if (udid != null && account.equals(r.p("appid")) && !account.equals(appIdOf(udid, null, false))) {
				appIdOf(udid, null, true);
				row("devices", udid).put("appId", account);
			}
			res = ok("appId", account, "payments", paymentsJson(account));
			break;
		}
		case "/api/order": {
			String account = accountOf(r);
			String productId = r.p("product_id");
			int period = productId == null ? -1 : server.content.periodOf(productId);
			if (account == null)
				return error("unknown device");
			// The app reports a trial it started as "android.probeAbo.<pdf place>.<day>": confirmed
			// with the dates of the trial this account was given for that place, refused without one.
			if (productId != null && productId.startsWith("android.probeAbo.")) {
				Map<String, Object> trial = trialOf(account, r.pInt("pdf_place_id", -1));
				if (trial == null)
					return error("no trial for this pdf place");
				res = ok("currentDate", DemoServer.now(), "startDate", trial.get("date"), "days", trial.get("days"), "statusTag", "yes",
						"pdfPlace", r.pInt("pdf_place_id", -1), "payments", paymentsJson(account));
				break;
			}
			if (period < 0)
				return error("unknown product");
			String tx = r.p("transactionId", r.p("gpToken"));
			if (tx == null)
				return error("no store receipt");
			int days = period == 1 ? 1 : Math.max(period, r.pInt("days", 0));
			String start = r.p("date", DemoServer.today());
			String orderId = "O" + token(4);
			addPurchase(account, productId, period, r.pInt("pdf_place_id", -1), period == 1 ? r.pInt("pdf_document_id", -1) : -1,
					Json.map("date", start, "days", days, "transactionId", r.p("transactionId"), "gpToken", r.p("gpToken"),
							"originalStoreProductId", r.p("originalStoreProduct"), "orderId", orderId));
			res = ok("currentDate", DemoServer.now(), "startDate", start, "days", days, "orderId", orderId, "statusTag", "yes",
					"payments", paymentsJson(account));
			break;
		}
		case "/api/probeabo": {
			String account = accountOf(r);
			Map<String, Object> g = server.content.group(r.pInt("pdf_place_id", -1));
			int days = g == null ? 0 : (int) Content.num(Json.obj(g.get("properties")).getOrDefault("probeaboDays", "0"));
			// The product asked for is the group's trial product ("probeAbo.<name>").
			String probe = r.p("product_id", "");
			boolean offered = false;
			if (g != null)
				for (Object po : Json.arr(g.get("products")))
					offered |= probe.startsWith("probeAbo.") && probe.equals(Json.obj(po).get("productId"));
			if (account == null || days <= 0 || !offered)
				return error("no trial for this pdf place");
			List<Object> trials = Json.arr(row("accounts", account).computeIfAbsent("trials", k -> new ArrayList<>()));
			if (trials.contains(g.get("groupId")))
				return error("trial already used");
			trials.add(g.get("groupId"));
			addPurchase(account, probe, days, Content.num(g.get("groupId")), -1,
					Json.map("date", DemoServer.today(), "days", days));
			res = ok("currentDate", DemoServer.now(), "pdfPlace", g.get("groupId"), "days", days);
			break;
		}
		case "/api/coupon": {
			String account = accountOf(r);
			String code = r.p("code");
			Map<String, Object> c = code == null ? null : Json.obj(table("coupons").get(code));
			if (c == null)
				return error("invalid code");
			if (account == null)
				return error("unknown device");
			List<Object> used = Json.arr(c.get("usedBy"));
			if (!used.isEmpty())
				return error("code already redeemed");
			used.add(account);
			int place = (int) Content.num(c.get("pdfPlace")), days = (int) Content.num(c.get("days"));
			int doc = (int) Content.num(c.get("pdfDocument"));
			String orderId = "C" + token(4);
			addPurchase(account, "COUPON-" + code, days, place, doc, Json.map("date", DemoServer.today(), "days", days, "orderId", orderId));
			res = ok("currentDate", DemoServer.now(), "pdfPlace", place, "days", days, "pdfDocument", doc, "orderId", orderId);
			break;
		}
		case "/api/abocheck":
		case "/api/crash":
			Json.arr(state.computeIfAbsent(p.substring(5) + "Reports", k -> new ArrayList<>())).add(new LinkedHashMap<>(flat(r)));
			res = ok();
			break;
		case "/mobile/push":
			res = push(r, udid);
			break;
		case "/xml/bookmarks":
			res = bookmarks(r);
			break;
		case "/xml/topics":
			res = topics(r);
			break;
		default:
			if (p.endsWith("/directpush/puchannel"))
				res = pushChannels(r, udid);
			else if (p.endsWith("/msg/inappmsg/get") || p.endsWith("/msg/inappmsg/confirm"))
				res = inappMessages(r, udid, p.endsWith("/get"));
			else if (p.endsWith("/msg/pushmsg/confirm")) {
				if (r.p("trackId") == null || udid == null)
					return error("trackId and udid required");
				Json.arr(row("pushConfirms", r.p("trackId")).computeIfAbsent("devices", k -> new ArrayList<>())).add(udid);
				res = ok();
			} else if (p.endsWith("/channels")) {
				if (udid == null)
					return Res.json(Json.map("status", "error", "error", "udid missing"));
				Map<String, Object> d = row("inappChannels", udid);
				if ("POST".equals(r.method) && r.p("channels") != null)
					d.putAll(Json.obj(Json.parse(r.p("channels"))));
				Map<String, Object> m = Json.map("status", "OK");
				m.put("inapp", d.getOrDefault("inapp", 1L));
				res = Res.json(m);
			}
		}
		if (res != null)
			save();
		return res;
	}

	private static Map<String, Object> flat(Req r) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> e : r.params.entrySet())
			m.put(e.getKey(), e.getValue().get(0));
		m.put("received", DemoServer.now());
		return m;
	}

	private Res push(Req r, String udid) {
		String op = r.p("opcode", "");
		String key = udid != null ? udid : r.p("token");
		if (key == null)
			return Res.json(Json.map("errorCode", "ERROR", "error", "device unknown"));
		Map<String, Object> d = row("push", key);
		switch (op) {
		case "register":
			if (r.p("token") == null)
				return Res.json(Json.map("errorCode", "ERROR", "error", "token missing"));
			d.put("token", r.p("token"));
			d.put("app", r.p("appid"));
			d.putIfAbsent("enabled", true);
			break;
		case "setpushstateon":
		case "setpushstateoff":
			d.put("enabled", op.endsWith("on"));
			break;
		case "getpushstate":
			break;
		default:
			return Res.json(Json.map("errorCode", "ERROR", "error", "unknown opcode"));
		}
		return Res.json(Json.map("errorCode", "OK", "state", String.valueOf(!Boolean.FALSE.equals(d.get("enabled")))));
	}

	private Res pushChannels(Req r, String udid) throws IOException {
		if (udid == null)
			return Res.status(400, "udid missing");
		Map<String, Object> d = row("pushChannels", udid);
		if ("bulksubscribe".equals(r.p("opcode"))) {
			List<Object> subs = new ArrayList<>();
			for (String c : r.p("channel", "").split(","))
				if (!c.isEmpty())
					subs.add(c);
			d.put("subscribed", subs);
		}
		List<Object> out = new ArrayList<>();
		for (Object o : Json.arr(Json.parse(server.dataText("channels.json")))) {
			Map<String, Object> c = new LinkedHashMap<>(Json.obj(o));
			if (d.containsKey("subscribed"))
				c.put("subscribed", Json.arr(d.get("subscribed")).contains(c.get("id")));
			out.add(c);
		}
		return Res.json(out);
	}

	/** Messages not yet confirmed by the device; a confirm with resend=1 brings one back after resendAfterHours. */
	private Res inappMessages(Req r, String udid, boolean fetch) throws IOException {
		if (udid == null)
			return error("udid missing");
		Map<String, Object> seen = row("inappSeen", udid);
		List<Object> all = Json.arr(Json.parse(server.dataText("messages.json")));
		long now = System.currentTimeMillis();
		if (fetch) {
			List<Object> out = new ArrayList<>();
			for (Object o : all) {
				Object due = seen.get(String.valueOf(Json.obj(o).get("id")));
				if (due == null || (due instanceof Number && ((Number) due).longValue() <= now))
					out.add(o);
			}
			return ok("messages", out);
		}
		String id = r.p("msgId");
		Map<String, Object> msg = null;
		for (Object o : all)
			if (String.valueOf(Json.obj(o).get("id")).equals(id))
				msg = Json.obj(o);
		if (msg == null)
			return error("unknown message");
		long hours = msg.containsKey("resendAfterHours") ? Content.num(msg.get("resendAfterHours")) : -1;
		seen.put(id, "1".equals(r.p("resend")) && hours >= 0 ? (Object) (now + hours * 3600000L) : (Object) "confirmed");
		return ok();
	}

	// ---------------------------------------------------------------- bookmarks and topics

	private Res bookmarks(Req r) throws IOException {
		String appid = r.p("appid");
		String action = r.p("action", "list");
		if (appid == null)
			return Res.json(Json.map("status", "error", "error", "appid missing"));
		Map<String, Object> u = row("bookmarks", appid);
		List<Object> items = Json.arr(u.computeIfAbsent("items", k -> new ArrayList<>()));
		if (action.equals("add")) {
			Object list = r.p("bookmarks") == null ? null : Json.obj(Json.parse(r.p("bookmarks"))).get("bookmarks");
			if (list == null)
				return Res.json(Json.map("status", "error", "error", "bookmarks missing"));
			for (Object o : Json.arr(list)) {
				Map<String, Object> b = Json.obj(o);
				boolean dup = false;
				for (Object e : items)
					dup |= Json.obj(e).get("document").equals(b.get("document")) && Json.obj(e).get("page").equals(b.get("page"))
							&& String.valueOf(Json.obj(e).get("article")).equals(String.valueOf(b.get("article")));
				if (!dup) {
					long id = Content.num(u.getOrDefault("nextId", 1L));
					u.put("nextId", id + 1);
					items.add(Json.map("id", id, "document", b.get("document"), "page", b.get("page"), "article", String.valueOf(b.get("article"))));
				}
			}
			return Res.json(Json.map("status", "ok"));
		}
		if (action.equals("del")) {
			List<String> ids = List.of(r.p("ids", "").split(","));
			items.removeIf(o -> ids.contains(String.valueOf(Json.obj(o).get("id"))));
			return Res.json(Json.map("status", "ok"));
		}
		// list: one entry per issue with its bookmarks under "mz"
		Map<Long, Map<String, Object>> byIssue = new LinkedHashMap<>();
		for (Object o : items) {
			Map<String, Object> b = Json.obj(o);
			long doc = Content.num(b.get("document"));
			Map<String, Object> is = server.content.issue(doc);
			Map<String, Object> dict = byIssue.get(doc);
			if (dict == null) {
				dict = is != null ? server.content.issueJson(is) : Json.map("id", doc, "groupId", 0);
				dict.put("mz", new ArrayList<>());
				byIssue.put(doc, dict);
			}
			String thumb = is == null ? "" : String.format("%s/pdf/company/%d/pdfplace/%s/pages/%d/pdf-%d-page-%s-thumb-gs.jpg",
					server.baseUrl(), server.content.companyId, is.get("groupId"), doc, doc, b.get("page"));
			Json.arr(dict.get("mz")).add(Json.map("id", b.get("id"), "page", b.get("page"), "articleStr", b.get("article"), "thumb", thumb));
		}
		return Res.json(new ArrayList<Object>(byIssue.values()));
	}

	/** Topic monitor: the topics of data/topics.json for users who switched it on; their articles come from the search. */
	private Res topics(Req r) throws IOException {
		String action = r.p("action", "list");
		String appid = r.p("appid");
		if (action.equals("get")) {
			Map<String, Object> topic = null;
			for (Object o : Json.arr(Json.parse(server.dataText("topics.json"))))
				if (String.valueOf(Json.obj(o).get("id")).equals(r.p("folderId")))
					topic = Json.obj(o);
			if (topic == null)
				return Res.status(404, "unknown topic");
			List<Object> out = new ArrayList<>();
			for (Object[] hit : server.content.search((String) topic.get("keywords"), null, null, 500))
				out.add("true".equals(r.p("onlyid")) ? Json.obj(hit[1]).get("articleId")
						: server.content.articleJson(Content.num(hit[0]), Json.obj(hit[1])));
			return Res.json(out);
		}
		if (appid == null)
			return Res.json(Json.map("status", "error", "error", "appid missing"));
		Map<String, Object> u = row("topicMonitor", appid);
		if (action.equals("activate") || action.equals("deactivate")) {
			u.put("active", action.equals("activate"));
			u.put("since", DemoServer.now());
			return Res.json(Json.map("status", "OK"));
		}
		List<Object> out = new ArrayList<>();
		if (Boolean.TRUE.equals(u.get("active")))
			for (Object o : Json.arr(Json.parse(server.dataText("topics.json")))) {
				Map<String, Object> t = new LinkedHashMap<>(Json.obj(o));
				t.put("last_modified", u.get("since"));
				out.add(t);
			}
		return Res.json(out);
	}

	// ---------------------------------------------------------------- usage tracking

	/**
	 * "/p4plife/" and the staging "/p4plife-sta/": "<appId>.config.json" tells the tracker where and
	 * how often to send; "events" stores each posted batch under its application_id and, asked
	 * with GET, lists the stored batches (of one application_id, or all).
	 */
	synchronized Res tracking(Req r) throws IOException {
		int slash = r.path.indexOf('/', 1);
		String env = r.path.substring(1, slash), rest = r.path.substring(slash + 1);
		if (rest.endsWith(".config.json") && rest.length() > 12) {
			Map<String, Object> config = new LinkedHashMap<>(Json.obj(server.settings.get("tracking")));
			config.put("url", server.baseUrl() + "/" + env + "/events");
			return Res.json(config);
		}
		if (!rest.equals("events"))
			return null;
		Map<String, Object> apps = table(env);
		String appId = r.p("application_id");
		if (!"POST".equals(r.method))
			return Res.json(appId == null ? apps : Json.arr(apps.get(appId)));
		List<Object> events;
		Object cp;
		try {
			events = Json.arr(Json.parse(r.p("ev")));
			cp = Json.parse(r.p("cp", "{}"));
		} catch (RuntimeException e) {
			events = null;
			cp = null;
		}
		if (r.p("udid") == null || appId == null || events == null || events.isEmpty())
			return Res.json(Json.map("status", "error", "error", "udid, application_id and events (ev) required"));
		Map<String, Object> batch = flat(r);
		batch.put("cp", cp);
		batch.put("ev", events);
		List<Object> batches = Json.arr(apps.computeIfAbsent(appId, k -> new ArrayList<>()));
		batches.add(batch);
		save();
		int count = 0;
		for (Object b : batches)
			count += Json.arr(Json.obj(b).get("ev")).size();
		return Res.json(Json.map("status", "ok", "batches", batches.size(), "events", count));
	}

	// ---------------------------------------------------------------- cloud

	private String cloudUser(Req r) {
		String sso = r.p("ssoId");
		return sso != null && !sso.isEmpty() ? sso : r.p("appId");
	}

	private File cloudDir(String user) {
		return new File(server.stateDir, "cloud/" + DemoServer.md5(user));
	}

	synchronized Res cloud(Req r) throws IOException {
		String p = r.path;
		if (p.startsWith("/cloud/content/")) {
			String[] parts = p.substring("/cloud/content/".length()).split("/", 2);
			if (parts.length < 2)
				return null;
			String user = null;
			// The folder is md5(user + app key), with the keys of the apps the server knows.
			for (String u : table("cloud").keySet())
				for (Object key : Json.arr(server.settings.get("cloudAppKeys")))
					if (DemoServer.md5(u + key).equals(parts[0]))
						user = u;
			if (user == null)
				return null;
			Map<String, Object> files = row("cloud", user).containsKey("files") ? Json.obj(row("cloud", user).get("files")) : new LinkedHashMap<>();
			if (parts[1].equals("index.json")) {
				List<Object> out = new ArrayList<>();
				for (Map.Entry<String, Object> e : files.entrySet())
					out.add(Json.map("name", e.getKey(), "lastModified", Json.obj(e.getValue()).get("lastModified"), "metadata", Json.obj(e.getValue()).get("metadata")));
				return Res.json(out);
			}
			File f = new File(cloudDir(user), new File(parts[1]).getName());
			return files.containsKey(parts[1]) && f.isFile() ? Res.bytes(DemoServer.readFile(f), "application/octet-stream") : null;
		}
		String user = cloudUser(r);
		if (user == null || user.isEmpty())
			return Res.json(Json.map("errorCode", "ERROR", "error", "appId missing"));
		Map<String, Object> u = row("cloud", user);
		Map<String, Object> kv = Json.obj(u.computeIfAbsent("kv", k -> new LinkedHashMap<String, Object>()));
		Map<String, Object> files = Json.obj(u.computeIfAbsent("files", k -> new LinkedHashMap<String, Object>()));
		Res res;
		switch (p) {
		case "/cloud/service/kvstore": {
			if ("POST".equals(r.method) && r.p("data") != null)
				for (Object o : Json.arr(Json.parse(r.p("data"))))
					for (Map.Entry<String, Object> e : Json.obj(o).entrySet()) {
						if (e.getValue() == null || "".equals(e.getValue()))
							kv.remove(e.getKey());
						else
							kv.put(e.getKey(), String.valueOf(e.getValue()));
					}
			List<Object> out = new ArrayList<>();
			for (Map.Entry<String, Object> e : kv.entrySet())
				out.add(Json.map(e.getKey(), e.getValue()));
			res = Res.json(out);
			break;
		}
		case "/cloud/service/add": {
			byte[] data = r.files.get("package");
			if (data == null)
				return Res.json(Json.map("errorCode", "ERROR", "error", "package missing"));
			String name = new File(r.fileNames.get("package")).getName();
			cloudDir(user).mkdirs();
			Files.write(new File(cloudDir(user), name).toPath(), data);
			Object meta = r.p("metadata") == null ? new LinkedHashMap<>() : Json.parse(r.p("metadata"));
			files.put(name, Json.map("lastModified", DemoServer.now(), "metadata", meta));
			res = Res.json(Json.map("errorCode", "OK"));
			break;
		}
		case "/cloud/service/del": {
			String name = r.p("package");
			if (name == null || files.remove(name) == null)
				return Res.json(Json.map("errorCode", "ERROR", "error", "no such file"));
			new File(cloudDir(user), new File(name).getName()).delete();
			res = Res.json(Json.map("errorCode", "OK"));
			break;
		}
		case "/cloud/service/merge": {
			// Moves the app id's data into the SSO user's (SSO user values win on clashes).
			String appId = r.p("appId"), sso = r.p("ssoId");
			if (sso == null || appId == null || !table("cloud").containsKey(appId))
				return Res.json(Json.map("errorCode", "ERROR", "error", "nothing to merge"));
			Map<String, Object> from = row("cloud", appId);
			for (Map.Entry<String, Object> e : Json.obj(from.getOrDefault("kv", new LinkedHashMap<>())).entrySet())
				kv.putIfAbsent(e.getKey(), e.getValue());
			for (Map.Entry<String, Object> e : Json.obj(from.getOrDefault("files", new LinkedHashMap<>())).entrySet()) {
				File src = new File(cloudDir(appId), e.getKey());
				if (!files.containsKey(e.getKey()) && src.isFile()) {
					cloudDir(sso).mkdirs();
					Files.copy(src.toPath(), new File(cloudDir(sso), e.getKey()).toPath());
					files.put(e.getKey(), e.getValue());
				}
			}
			res = Res.json(Json.map("errorCode", "OK"));
			break;
		}
		default:
			return null;
		}
		save();
		return res;
	}

	// ---------------------------------------------------------------- SSO web login

	private static String page(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
				+ "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
	}

	private static String form(String action, String msg, boolean password) {
		return (msg == null ? "" : "<p>" + msg + "</p>") + "<form method=\"post\" action=\"" + action + "\">E-Mail<br><input name=\"email\" type=\"email\"><br>"
				+ (password ? "Passwort<br><input name=\"password\" type=\"password\"><br>" : "")
				+ (action.equals("register") ? "Abo-Nummer (wenn Sie die Zeitung beziehen)<br><input name=\"abo\"><br>" : "")
				+ "<input type=\"submit\" value=\"Senden\"></form>";
	}

	/** The editions of a print subscription number (data/subscriptions.json), or null when unknown. */
	private List<Object> editionsOf(String number) throws IOException {
		for (Object o : Json.arr(Json.parse(server.dataText("subscriptions.json"))))
			if (Json.obj(o).get("number").equals(number.trim()))
				return new ArrayList<>(Json.arr(Json.obj(o).get("editions")));
		return null;
	}

	private String hash(String salt, String password) {
		return DemoServer.md5(salt + ":" + password);
	}

	/** The user of an e-mail and password, or null. */
	private Map<String, Object> checkUser(String email, String password) {
		Map<String, Object> u = email == null ? null : Json.obj(table("users").get(email.trim().toLowerCase()));
		return u != null && password != null && hash((String) u.get("salt"), password).equals(u.get("hash")) ? u : null;
	}

	synchronized Res sso(Req r) throws IOException {
		String p = r.path.substring("/sso".length());
		boolean post = "POST".equals(r.method);
		String email = r.p("email") == null ? null : r.p("email").trim().toLowerCase();
		Res res;
		if (p.equals("/login")) {
			if (!post)
				return Res.text(page("Anmelden", form("login", null, true) + "<p><a href=\"register\">Registrieren</a></p>"), "text/html; charset=utf-8");
			Map<String, Object> u = checkUser(email, r.p("password"));
			if (u == null)
				return Res.text(page("Anmelden", form("login", "E-Mail oder Passwort falsch.", true)), "text/html; charset=utf-8");
			String secret = token(8);
			row("ssoSessions", email).putAll(Json.map("secret", secret, "since", DemoServer.now()));
			res = Res.status(302, "");
			res.headers.put("Location", server.baseUrl() + "/sso/webview/" + u.get("userId") + "/" + email + "/" + secret);
		} else if (p.equals("/register")) {
			if (!post)
				return Res.text(page("Registrieren", form("register", null, true)), "text/html; charset=utf-8");
			if (email == null || !email.contains("@") || r.p("password", "").length() < 6)
				return Res.text(page("Registrieren", form("register", "Bitte E-Mail und ein Passwort ab 6 Zeichen angeben.", true)), "text/html; charset=utf-8");
			if (table("users").containsKey(email))
				return Res.text(page("Registrieren", form("register", "Diese E-Mail ist schon registriert.", true)), "text/html; charset=utf-8");
			// A print subscriber names the subscription number; its editions become the user's, once.
			String abo = r.p("abo", "").trim();
			List<Object> editions = abo.isEmpty() ? new ArrayList<>() : editionsOf(abo);
			if (editions == null || (!abo.isEmpty() && table("subscribersLinked").containsKey(abo)))
				return Res.text(page("Registrieren", form("register", "Diese Abo-Nummer ist unbekannt oder schon verknuepft.", true)), "text/html; charset=utf-8");
			if (!abo.isEmpty())
				table("subscribersLinked").put(abo, email);
			String salt = token(8);
			String userId = "A" + token(5);
			row("accounts", userId);
			row("users", email).putAll(Json.map("salt", salt, "hash", hash(salt, r.p("password")), "userId", userId, "editions", editions));
			res = Res.text(page("Registriert", "<p>Ihr Konto ist angelegt.</p><p><a href=\"login\">Anmelden</a></p>"), "text/html; charset=utf-8");
		} else if (p.equals("/lost-password")) {
			if (!post)
				return Res.text(page("Passwort vergessen", form("lost-password", null, false)), "text/html; charset=utf-8");
			boolean known = email != null && table("users").containsKey(email);
			if (known)
				row("users", email).put("resetRequested", DemoServer.now());
			res = Res.text(page("Passwort vergessen", known ? "<p>Die Anfrage wurde gespeichert.</p>" : "<p>Diese E-Mail ist nicht registriert.</p>"), "text/html; charset=utf-8");
		} else if (p.equals("/logout")) {
			// The app asks here whether its SSO session is still known.
			String id = r.p("p4pssoId", "").toLowerCase();
			boolean known = table("ssoSessions").containsKey(id) && table("users").containsKey(id);
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("appId", known ? row("users", id).get("userId") : null);
			m.put("p4pssoId", known ? id : null);
			return Res.json(m);
		} else if (p.startsWith("/webview/")) {
			return Res.text(page("Angemeldet", "<p>Sie sind angemeldet.</p>"), "text/html; charset=utf-8");
		} else {
			return null;
		}
		save();
		return res;
	}

	// ---------------------------------------------------------------- publisher token and profile check

	synchronized Res abo(Req r) throws IOException {
		Map<String, Object> body = r.body.length > 0 && r.bodyText().trim().startsWith("{") ? Json.obj(Json.parse(r.bodyText())) : new LinkedHashMap<>();
		Res denied = Res.json(Json.map("errors", List.of(Json.map("message", "E-Mail oder Passwort falsch.")))).code(401);
		switch (r.path) {
		case "/abo/tokens": {
			String email;
			// the app id that the login names (its "data") stays with the tokens that follow
			Object appId = table("refreshApps").remove(String.valueOf(body.get("refresh_token")));
			if ("password".equals(body.get("grant_type"))) {
				appId = body.get("data") instanceof Map ? Json.obj(body.get("data")).get("AppIDePaper") : null;
				Map<String, Object> u = checkUser((String) body.get("email"), (String) body.get("password"));
				if (u == null)
					return denied;
				email = ((String) body.get("email")).trim().toLowerCase();
			} else if ("refresh_token".equals(body.get("grant_type"))) {
				email = (String) table("refreshTokens").remove(String.valueOf(body.get("refresh_token")));
				if (email == null)
					return denied;
			} else {
				return Res.json(Json.map("errors", List.of(Json.map("message", "unsupported grant_type")))).code(400);
			}
			String access = token(16), refresh = token(16);
			table("accessTokens").put(access, Json.map("email", email, "expires", System.currentTimeMillis() + 3600_000L, "appId", appId));
			table("refreshTokens").put(refresh, email);
			if (appId != null)
				table("refreshApps").put(refresh, appId);
			save();
			return Res.json(Json.map("access_token", access, "expires_in", 3600, "refresh_token", refresh, "token_type", "Bearer"));
		}
		case "/abo/users/me": {
			String auth = r.header("Authorization");
			Map<String, Object> t = auth == null || !auth.startsWith("Bearer ") ? null : Json.obj(table("accessTokens").get(auth.substring(7)));
			if (t == null || Content.num(t.get("expires")) < System.currentTimeMillis())
				return denied;
			Map<String, Object> u = row("users", (String) t.get("email"));
			return Res.json(Json.map("email", t.get("email"), "userId", u.get("userId"), "editions", u.getOrDefault("editions", new ArrayList<>())));
		}
		case "/abo/revokes": {
			table("refreshTokens").remove(String.valueOf(body.get("token")));
			// the logout ends the app's access as a subscriber
			Object app = table("refreshApps").remove(String.valueOf(body.get("token")));
			table("accessTokens").values().removeIf(t -> app != null && app.equals(Json.obj(t).get("appId")));
			save();
			return Res.json(Json.map("revoked", true));
		}
		default:
			return null;
		}
	}
}
