package com.obnomex.baseapp;

import android.util.Log;

import com.obnomex.p4p.App;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The build's settings: URLs and keys of this app, read by {@link #load()} from the asset
 * app_settings.json. "{base}" in a value stands for the server base URL: the system property
 * "app.baseUrl", else {@link #baseUrl}, which a start may set before the Application is created.
 * The values go into the positions of AppConfig's constructor in BaseApp.createConfig: serverUrl is
 * the app version the config was made for, shopUrl the app name, catalogUrl/termsUrl/faqUrl the key
 * seeds, loginUrl/registerUrl/passwordUrl the base URLs, imprintUrl the root URL of the config
 * server, privacyUrl the timeout in seconds, accountUrl extra config, helpUrl the restored-abo prefix.
 * contactUrl and supportUrl are the SSO client's user and password, aboUrl the SSO base URL.
 */
public class AppSettings {

	public static String baseUrl = "http://127.0.0.1:8080";

	public static AppSettings current = new AppSettings();

	public String serverUrl, shopUrl, catalogUrl, loginUrl, registerUrl, passwordUrl, imprintUrl;
	public int privacyUrl;
	public String termsUrl, faqUrl, feedbackUrl, defaultRegion, accountUrl, helpUrl;
	public String supportUrl, contactUrl, aboUrl, liveKey, payKey, appKey, appTitle, shareUrlFormat;

	public static synchronized void load() {
		try {
			InputStream in = App.getInstance().getAssets().open("app_settings.json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			current = parse(new JSONObject(out.toString("UTF-8")), System.getProperty("app.baseUrl", baseUrl));
		} catch (Exception e) {
			Log.e("AppSettings", "settings not loaded", e);
		}
	}

	static AppSettings parse(JSONObject json, String base) {
		AppSettings s = new AppSettings();
		s.serverUrl = value(json, "serverUrl", base);
		s.shopUrl = value(json, "shopUrl", base);
		s.catalogUrl = value(json, "catalogUrl", base);
		s.loginUrl = value(json, "loginUrl", base);
		s.registerUrl = value(json, "registerUrl", base);
		s.passwordUrl = value(json, "passwordUrl", base);
		s.imprintUrl = value(json, "imprintUrl", base);
		s.privacyUrl = json.optInt("privacyUrl", 60);
		s.termsUrl = value(json, "termsUrl", base);
		s.faqUrl = value(json, "faqUrl", base);
		s.feedbackUrl = value(json, "feedbackUrl", base);
		s.defaultRegion = value(json, "defaultRegion", base);
		s.accountUrl = value(json, "accountUrl", base);
		s.helpUrl = value(json, "helpUrl", base);
		s.supportUrl = value(json, "supportUrl", base);
		s.contactUrl = value(json, "contactUrl", base);
		s.aboUrl = value(json, "aboUrl", base);
		s.liveKey = value(json, "liveKey", base);
		s.payKey = value(json, "payKey", base);
		s.appKey = value(json, "appKey", base);
		s.appTitle = value(json, "appTitle", base);
		s.shareUrlFormat = value(json, "shareUrlFormat", base);
		return s;
	}

	private static String value(JSONObject json, String key, String base) {
		String v = json.optString(key, null);
		return v == null ? null : v.replace("{base}", base);
	}
}
