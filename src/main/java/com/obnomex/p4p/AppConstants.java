package com.obnomex.p4p;

/**
 * Fixed values of the app: the usage-tracking endpoints, the app key and the order status tags,
 * plus the HTTP timeouts of the message clients. The endpoints follow the server config and the
 * app's settings.
 */
public class AppConstants {

	public static class Endpoints {
		/** Key of the app, sent in the user agent and hashed into the cloud user directory. */
		public static final String appKey = "newsapp-android";
		public static final String APP_KEY = appKey;

		/** Order status: the key of the tag in an order answer, and the two tags that mean active. */
		public static final String STATUS_TAG_KEY = "statusTag";
		public static final String ACTIVE_TAG = "yes";
		public static final String ACTIVE_TAG_ALT = "active";

		/** Base URLs of the usage-tracking configs; "<appId>.config.json" is appended. */
		public String production;
		public String staging;
	}

	public static final AppConstants instance = new AppConstants();

	/** Set by init(). */
	public static Endpoints endpoints;

	/** Milliseconds. */
	public int connectTimeout = 30 * 1000;
	public int readTimeout = 30 * 1000;

	public static void init() {
		Endpoints e = new Endpoints();
		// The server config's p4plifeApiUrl once a state is loaded, else the tracker under the
		// settings' root URL.
		String root = AppConfig.instance.rootUrl;
		try {
			e.production = App.getInstance().getAppState().getData().getP4plifeApiUrl();
		} catch (Throwable t) {
		}
		if (e.production == null) {
			e.production = root + "/p4plife/";
		}
		e.staging = root + "/p4plife-sta/";
		endpoints = e;
	}
}
