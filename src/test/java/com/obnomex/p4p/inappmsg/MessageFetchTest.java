package com.obnomex.p4p.inappmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Fetches in-app messages from a local server and reads the reply format.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageFetchTest {

	HttpServer server;
	String reply;
	List<InappMessage> fetched;
	boolean success;

	InappMessageCache fetch() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/get", ex -> {
			byte[] b = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		File dir = Files.createTempDirectory("msg").toFile();
		InappMessageCache store = new InappMessageCache(new File(dir, "c").getAbsolutePath(), new byte[]{9, 8, 7}, 30);
		new MessageFetchTask(store, new InappListener() {
			public void onMessageSynced(InappMessage message, boolean terminate) {}
			public void onMessagesFetched(List<InappMessage> mList, boolean ok) { fetched = mList; success = ok; }
		}, "http://127.0.0.1:" + server.getAddress().getPort() + "/get").executeSync("app", "udid");
		return store;
	}

	@After
	public void tearDown() {
		if (server != null) server.stop(0);
	}

	@Test
	public void okReplyStoresTheMessages() throws Exception {
		reply = "[{\"status\":\"ok\",\"messages\":[{\"id\":5,\"msg\":\"Hello\",\"format\":\"text\",\"type\":\"TEXT\"}]}]";
		InappMessageCache store = fetch();
		assertTrue(success);
		assertEquals("Hello", fetched.get(0).getText());
		assertEquals(Integer.valueOf(5), store.getMessages().get(0).getId());
	}

	@Test
	public void errorReplyReportsFailure() throws Exception {
		reply = "[{\"status\":\"x\",\"error\":\"unknown app\"}]";
		InappMessageCache store = fetch();
		assertFalse(success);
		assertTrue(store.getMessages().isEmpty());
	}

	@Test
	public void failedPageDownloadLeavesNoCachedPage() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/page", ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.start();
		final File dir = Files.createTempDirectory("page").toFile();
		InappMessage m = new InappMessage(7, "http://127.0.0.1:" + server.getAddress().getPort() + "/page", "text", "HTML", null) {
			@Override
			public File getFolder() {
				return dir;
			}
		};
		new HtmlDownloadThread(m).execute(false);
		assertFalse(new File(dir, "index.html").exists());
	}
}
