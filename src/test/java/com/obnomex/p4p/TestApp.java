package com.obnomex.p4p;

/**
 * The library's App with a config whose server root is set by the test (a local server).
 */
public class TestApp extends App {
	public static String rootUrl = "http://127.0.0.1:9";

	@Override
	protected String getMainProcessName() {
		return getPackageName();
	}

	@Override
	protected AppConfig createConfig() {
		return new AppConfig("test.app", "1.0", "Test", "cache-key", rootUrl, rootUrl, rootUrl, rootUrl, 60,
				rootUrl, rootUrl, "purchase-key", "archive-key", null, null, null, null, null);
	}
}
