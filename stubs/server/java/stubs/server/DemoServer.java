// Stand-in for the app's servers (content and config, payments and coupons, app id and push,
// in-app messages, cloud, bookmarks, articles and search, SSO, feeds, galleries, usage tracking,
// brochures): one small HTTP server on the JDK's HttpServer that serves the demo catalog in
// stubs/server/data and keeps what clients store in a state directory. Its one port speaks plain
// HTTP and HTTPS (locked downloads go to the https address of the same host and port).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DemoServer {

	final File dataDir;
	final File stateDir;
	final Content content;
	final Accounts accounts;
	final Brochures brochures;
	private final HttpServer http;
	private final HttpsServer https;
	/** The server's port: each connection goes to the plain or the TLS server by its first byte. */
	private final ServerSocket front;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final String nonce = UUID.randomUUID().toString().replace("-", "");
	private String digestUser, digestPassword;
	private boolean digest;
	/** The server's own settings (data/settings.json): the apps' cloud keys, the usage-tracking config. */
	final Map<String, Object> settings;
	/** Days the server's clock runs ahead of the machine's. */
	private static volatile int clockOffsetDays;

	private DemoServer(int port, File dataDir, File stateDir) throws IOException {
		this.dataDir = dataDir;
		this.stateDir = stateDir;
		stateDir.mkdirs();
		settings = Json.obj(Json.parse(new String(readFile(new File(dataDir, "settings.json")), StandardCharsets.UTF_8)));
		front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		content = new Content(this);
		accounts = new Accounts(this);
		brochures = new Brochures(this);
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", this::handle);
			s.setExecutor(pool);
			s.start();
		}
		pool.execute(this::accept);
	}

	/** Hands each connection of the server's port on to the TLS server (a handshake starts with 0x16) or the plain one. */
	private void accept() {
		while (!front.isClosed()) {
			try {
				Socket in = front.accept();
				pool.execute(() -> {
					try (Socket client = in) {
						int first = client.getInputStream().read();
						if (first < 0)
							return;
						try (Socket back = new Socket("127.0.0.1", (first == 0x16 ? https : http).getAddress().getPort())) {
							back.getOutputStream().write(first);
							pool.execute(() -> pipe(client, back));
							pipe(back, client);
						}
					} catch (IOException ignore) {
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException ignore) {
		}
	}

	/**
	 * The TLS context of the server's own certificate for 127.0.0.1 (made once with the JDK's
	 * keytool), which the machine that runs the apps trusts: its trust store is set to it.
	 */
	private static javax.net.ssl.SSLContext tls() throws IOException {
		File store = new File(System.getProperty("java.io.tmpdir"), "demo-server-tls.p12");
		char[] pass = "demo-server".toCharArray();
		synchronized (DemoServer.class) {
			if (!store.isFile()) {
				File made = File.createTempFile("demo-server-tls", ".p12");
				made.delete();
				try {
					Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
							"-alias", "demo-server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
							"-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", made.getPath(),
							"-storepass", new String(pass), "-keypass", new String(pass)).inheritIO().start();
					if (p.waitFor() != 0)
						throw new IOException("keytool failed");
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				Files.move(made.toPath(), store.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
			}
		}
		System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		System.setProperty("javax.net.ssl.trustStorePassword", new String(pass));
		try {
			java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
			try (InputStream in = new java.io.FileInputStream(store)) {
				ks.load(in, pass);
			}
			javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, pass);
			javax.net.ssl.SSLContext c = javax.net.ssl.SSLContext.getInstance("TLS");
			c.init(kmf.getKeyManagers(), null, null);
			// an engine made now sets up the TLS provider's tables with the security providers of
			// the start, before a client of this machine puts its own provider first
			c.createSSLEngine();
			return c;
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Starts on the given port (0 = a free one) with the shipped data and a fresh state directory. */
	public static DemoServer start(int port) throws IOException {
		return start(port, defaultDataDir(), Files.createTempDirectory("demo-server-state").toFile());
	}

	public static DemoServer start(int port, File dataDir, File stateDir) throws IOException {
		if (!new File(dataDir, "catalog.json").isFile())
			throw new IOException("no catalog.json in " + dataDir.getAbsolutePath());
		return new DemoServer(port, dataDir, stateDir);
	}

	static File defaultDataDir() {
		return new File(System.getProperty("stubs.server.data", "stubs/server/data"));
	}

	public int port() {
		return front.getLocalPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		try {
			front.close();
		} catch (IOException ignore) {
		}
		http.stop(0);
		https.stop(0);
		pool.shutdownNow();
	}

	/** Asks clients for digest credentials on the config, list and API paths; a null password accepts any. */
	public void requireDigest(String user, String password) {
		digest = true;
		digestUser = user;
		digestPassword = password;
	}

	/** Moves the server's day on (a new day's issues appear, payments and trials run out as on that day); issues keep their dates. */
	public void advanceDays(int days) {
		clockOffsetDays += days;
	}

	/** How often the issue's archive was served. */
	public int archiveFetches(long issueId) {
		return content.archiveFetches.getOrDefault(issueId, 0);
	}

	/** Puts a redeemable code into the server's code store (the store starts empty). */
	public void addCoupon(String code, int pdfPlace, int days, int pdfDocument) {
		accounts.addCoupon(code, pdfPlace, days, pdfDocument);
	}

	/** Usage: DemoServer [port] [dataDir] [stateDir] */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = args.length > 1 ? new File(args[1]) : defaultDataDir();
		File state = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("demo-server-state").toFile();
		DemoServer s = start(port, data, state);
		System.out.println("Demo server at " + s.baseUrl() + "  data " + data.getAbsolutePath() + "  state " + state.getAbsolutePath());
	}

	// ---------------------------------------------------------------- requests and answers

	static final class Req {
		final String method, path;
		final Map<String, List<String>> params = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();
		final Map<String, String> fileNames = new LinkedHashMap<>();
		final Map<String, List<String>> headers;
		byte[] body = new byte[0];

		Req(String method, String path, Map<String, List<String>> headers) {
			this.method = method;
			this.path = path;
			this.headers = headers;
		}

		/** First value of a query or form parameter (query first, so a URL's own parameters win over appended ones). */
		String p(String name) {
			List<String> v = params.get(name);
			return v == null || v.isEmpty() ? null : v.get(0);
		}

		String p(String name, String def) {
			String v = p(name);
			return v == null || v.isEmpty() ? def : v;
		}

		int pInt(String name, int def) {
			try {
				return Integer.parseInt(p(name).trim());
			} catch (Exception e) {
				return def;
			}
		}

		String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet())
				if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty())
					return e.getValue().get(0);
			return null;
		}

		String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		void add(String k, String v) {
			params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
	}

	static final class Res {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body = new byte[0];
		final Map<String, String> headers = new LinkedHashMap<>();

		static Res json(Object o) {
			return text(Json.write(o), "application/json; charset=utf-8");
		}

		static Res text(String s, String type) {
			Res r = new Res();
			r.type = type;
			r.body = s.getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Res bytes(byte[] b, String type) {
			Res r = new Res();
			r.type = type;
			r.body = b;
			return r;
		}

		static Res status(int code, String msg) {
			Res r = text(msg, "text/plain; charset=utf-8");
			r.code = code;
			return r;
		}

		Res code(int c) {
			code = c;
			return this;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Res res;
		try {
			Req req = read(ex);
			if (digest && needsAuth(req.path) && !authorized(req)) {
				res = Res.status(401, "authentication required");
				res.headers.put("WWW-Authenticate", "Digest realm=\"demo\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5");
			} else {
				res = route(req);
			}
		} catch (Throwable t) {
			res = Res.status(500, String.valueOf(t));
		}
		if (res == null)
			res = Res.status(404, "not found");
		for (Map.Entry<String, String> h : res.headers.entrySet())
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		ex.getResponseHeaders().set("Content-Type", res.type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(res.code, head || res.code == 204 ? -1 : res.body.length);
		if (!head && res.code != 204) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(res.body);
			}
		}
		ex.close();
	}

	private Res route(Req r) throws Exception {
		String p = r.path;
		if (p.startsWith("/pdf/"))
			return content.pdf(r);
		if (p.startsWith("/pages/") || p.startsWith("/feeds/") || p.startsWith("/news/") || p.startsWith("/gallery/")
				|| p.startsWith("/share/"))
			return content.site(r);
		if (p.equals("/xml/articles") || p.equals("/xml/search"))
			return content.xml(r);
		if (p.startsWith("/cloud/"))
			return accounts.cloud(r);
		if (p.startsWith("/sso/"))
			return accounts.sso(r);
		if (p.startsWith("/abo/"))
			return accounts.abo(r);
		if (p.startsWith("/p4plife/") || p.startsWith("/p4plife-sta/"))
			return accounts.tracking(r);
		if (p.startsWith("/sollazo/"))
			return brochures.handle(r);
		return accounts.service(r);
	}

	private static Req read(HttpExchange ex) throws IOException {
		String raw = ex.getRequestURI().getRawPath();
		Req r = new Req(ex.getRequestMethod(), URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8"), ex.getRequestHeaders());
		parseQuery(r, ex.getRequestURI().getRawQuery());
		try (InputStream in = ex.getRequestBody()) {
			r.body = in.readAllBytes();
		}
		String type = r.header("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			parseQuery(r, new String(r.body, StandardCharsets.ISO_8859_1));
		else if (type != null && type.startsWith("multipart/form-data"))
			parseMultipart(r, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		return r;
	}

	private static void parseQuery(Req r, String q) throws IOException {
		if (q == null || q.isEmpty())
			return;
		for (String pair : q.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			r.add(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	/** Splits a multipart body; text parts become parameters, parts with a file name become files. */
	private static void parseMultipart(Req r, String boundary) {
		String all = new String(r.body, StandardCharsets.ISO_8859_1);
		String sep = "--" + boundary;
		for (String part : all.split(java.util.regex.Pattern.quote(sep))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0)
				continue;
			String headers = part.substring(0, head);
			String data = part.substring(head + 4);
			if (data.endsWith("\r\n"))
				data = data.substring(0, data.length() - 2);
			String name = attr(headers, "name");
			if (name == null)
				continue;
			byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
			String fileName = attr(headers, "filename");
			if (fileName != null) {
				r.files.put(name, bytes);
				r.fileNames.put(name, fileName);
			} else {
				r.add(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static String attr(String headers, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	// ---------------------------------------------------------------- digest authentication

	private static boolean needsAuth(String path) {
		return path.startsWith("/pdf/companies") || path.startsWith("/pdf/lists/") || path.startsWith("/api/");
	}

	private boolean authorized(Req r) {
		String h = r.header("Authorization");
		if (h == null || !h.startsWith("Digest "))
			return false;
		Map<String, String> f = new LinkedHashMap<>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(h.substring(7));
		while (m.find())
			f.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		if (f.get("username") == null || f.get("response") == null)
			return false;
		if (digestPassword == null)
			return true;
		if (digestUser != null && !digestUser.equals(f.get("username")))
			return false;
		String ha1 = md5(f.get("username") + ":" + f.get("realm") + ":" + digestPassword);
		String ha2 = md5(r.method + ":" + f.get("uri"));
		String expect = f.get("qop") != null
				? md5(ha1 + ":" + f.get("nonce") + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" + ha2)
				: md5(ha1 + ":" + f.get("nonce") + ":" + ha2);
		return expect.equals(f.get("response"));
	}

	// ---------------------------------------------------------------- helpers

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x & 0xff));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The server's clock: the machine's, moved on by {@link #advanceDays}. */
	static Date clock() {
		return new Date(System.currentTimeMillis() + clockOffsetDays * 86400000L);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(clock());
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(clock());
	}

	static byte[] readFile(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	/** Reads a data file and puts this server's base URL in place of "{base}". */
	String dataText(String rel) throws IOException {
		File f = new File(dataDir, rel);
		return f.isFile() ? new String(readFile(f), StandardCharsets.UTF_8).replace("{base}", baseUrl()) : null;
	}

	static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(bos)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				zos.putNextEntry(new java.util.zip.ZipEntry(e.getKey()));
				zos.write(e.getValue());
				zos.closeEntry();
			}
		}
		return bos.toByteArray();
	}
}
