package com.obnomex.baseapp;

import android.util.Log;

import com.obnomex.p4p.App;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The build's settings: URLs and keys of this app, read by {@link #load()} from the asset
 * app_settings.json. "{base}" in a value stands for the server base URL: the system property
 * "app.baseUrl", else {@link #baseUrl}, which a start may set before the Application is created.
 * BaseApp.createConfig hands them to AppConfig: appVersion is the version the config was made for,
 * cacheKey/amKey/archiveKey the key seeds, rootUrl the config server (companiesUrl is relative to
 * it), timeout in seconds, liveKey the analytics id outside demo mode. ssoUser/ssoPassword are the
 * SSO client's credentials, aboUrl the SSO base URL.
 */
public class AppSettings {

	public static String baseUrl = "http://127.0.0.1:8080";

	public static AppSettings current = new AppSettings();

	public String appKey, appTitle, appVersion, cacheKey, amKey, archiveKey, couponPrefix, restoredAboPrefix;
	public String serverUrl, rootUrl, companiesUrl;
	public int timeout;
	public String ssoUser, ssoPassword, aboUrl, liveKey, payKey, shareUrlFormat;

	public static synchronized void load() {
		try {
			try (InputStream in = App.getInstance().getAssets().open("app_settings.json")) {
				current = parse(new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8)), System.getProperty("app.baseUrl", baseUrl));
			}
		} catch (Exception e) {
			Log.e("AppSettings", "settings not loaded", e);
		}
	}

	static AppSettings parse(JSONObject json, String base) {
		AppSettings s = new AppSettings();
		s.appKey = value(json, "appKey", base);
		s.appTitle = value(json, "appTitle", base);
		s.appVersion = value(json, "appVersion", base);
		s.cacheKey = value(json, "cacheKey", base);
		s.amKey = value(json, "amKey", base);
		s.archiveKey = value(json, "archiveKey", base);
		s.couponPrefix = value(json, "couponPrefix", base);
		s.restoredAboPrefix = value(json, "restoredAboPrefix", base);
		s.serverUrl = value(json, "serverUrl", base);
		s.rootUrl = value(json, "rootUrl", base);
		s.companiesUrl = value(json, "companiesUrl", base);
		s.timeout = json.optInt("timeout", 60);
		s.ssoUser = value(json, "ssoUser", base);
		s.ssoPassword = value(json, "ssoPassword", base);
		s.aboUrl = value(json, "aboUrl", base);
		s.liveKey = value(json, "liveKey", base);
		s.payKey = value(json, "payKey", base);
		s.shareUrlFormat = value(json, "shareUrlFormat", base);
		return s;
	}

	private static String value(JSONObject json, String key, String base) {
		String v = json.optString(key, null);
		return v == null ? null : v.replace("{base}", base);
	}
}
