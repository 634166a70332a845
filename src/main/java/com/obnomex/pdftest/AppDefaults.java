package com.obnomex.pdftest;

import android.util.Log;

import com.obnomex.p4p.App;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The demo app's settings, read by {@link #load()} from the asset pdftest_defaults.json. "{base}"
 * in a value stands for the server base URL: the system property "app.baseUrl", else
 * {@link #baseUrl}, which a start may set before the Application is created.
 * The values go into the positions of AppConfig's constructor in PdfTestApp.createConfig: appId is
 * the app's agent id (its entry in the companies config), appVersion the version the config was
 * made for, appName the app name, serverUrl/helpUrl/imprintUrl the key seeds, catalogUrl/contentUrl
 * the base URLs, mediaUrl the URL, shopUrl the root URL of the config server, accountUrl the timeout
 * in seconds, loginUrl/registrationUrl the service URLs, privacyUrl the coupon prefix, termsUrl the
 * app key, supportEmail extra config, trackingId the restored-abo prefix.
 */
public class AppDefaults {

	public static String baseUrl = "http://127.0.0.1:8080";

	public static AppDefaults current = new AppDefaults();

	public String appId, appVersion, appName, serverUrl, catalogUrl, contentUrl, mediaUrl, shopUrl;
	public int accountUrl;
	public String loginUrl, registrationUrl, helpUrl, imprintUrl, privacyUrl, termsUrl, supportEmail;
	public String trackingId, userAgent;
	public boolean test, debug;

	public static synchronized void load() {
		try {
			try (InputStream in = App.getInstance().getAssets().open("pdftest_defaults.json")) {
				current = parse(new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8)), System.getProperty("app.baseUrl", baseUrl));
			}
		} catch (Exception e) {
			Log.e("AppDefaults", "defaults not loaded", e);
		}
	}

	static AppDefaults parse(JSONObject json, String base) {
		AppDefaults d = new AppDefaults();
		d.appId = value(json, "appId", base);
		d.appVersion = value(json, "appVersion", base);
		d.appName = value(json, "appName", base);
		d.serverUrl = value(json, "serverUrl", base);
		d.catalogUrl = value(json, "catalogUrl", base);
		d.contentUrl = value(json, "contentUrl", base);
		d.mediaUrl = value(json, "mediaUrl", base);
		d.shopUrl = value(json, "shopUrl", base);
		d.accountUrl = json.optInt("accountUrl", 60);
		d.loginUrl = value(json, "loginUrl", base);
		d.registrationUrl = value(json, "registrationUrl", base);
		d.helpUrl = value(json, "helpUrl", base);
		d.imprintUrl = value(json, "imprintUrl", base);
		d.privacyUrl = value(json, "privacyUrl", base);
		d.termsUrl = value(json, "termsUrl", base);
		d.supportEmail = value(json, "supportEmail", base);
		d.trackingId = value(json, "trackingId", base);
		d.userAgent = value(json, "userAgent", base);
		d.test = json.optBoolean("test", false);
		d.debug = json.optBoolean("debug", false);
		return d;
	}

	private static String value(JSONObject json, String key, String base) {
		String v = json.optString(key, null);
		return v == null ? null : v.replace("{base}", base);
	}
}
