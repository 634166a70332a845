/*
 * Looks up string settings in a JSON tree keyed by platform name, with a shared "forAll" block as
 * fallback and a "default" section inside each. A value counts only when it is non-empty;
 * otherwise the search moves on and finally returns the caller's default.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.p4p.App;

import org.json.JSONObject;

public class PlatformSettings {

	private JSONObject settingsJson;
	private String platform;

	private String optNonEmpty(JSONObject jso, String property) {
		if (jso == null)
			return null;
		String s = jso.optString(property);
		if (s.isEmpty())
			return null;
		else
			return s;
	}

	private String lookupWithDefault(JSONObject jso, String path, String subPath) {
		if (jso == null)
			return null;
		JSONObject jso2 = jso.optJSONObject(path);
		if (jso2 == null)
			jso2 = jso.optJSONObject("default");
		if (jso2 == null)
			return null;
		return optNonEmpty(jso2, subPath);
	}

	public static PlatformSettings parse(String json) {
		try {
			PlatformSettings platformSettings = new PlatformSettings();
			// The platform is fixed at parse time, with demo mode taking priority over offline
			// mode.
			platformSettings.platform = App.getInstance().isDemoMode() ? "Kindle" : (App.getInstance().isOffline() ? "BB" : "Android");
			platformSettings.settingsJson = new JSONObject(json);
			return platformSettings;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Example: with only forAll.default.b set to "y", lookup("a","b","x") finds no platform object
	 * and no forAll.a, so it returns "y" from forAll.default.
	 */
	public String lookup(String path, String subpath, String defaultValue) {
		JSONObject jso = settingsJson.optJSONObject(platform);

		String s = lookupWithDefault(jso, path, subpath);
		if (s != null)
			return s;

		jso = settingsJson.optJSONObject("forAll");
		s = lookupWithDefault(jso, path, subpath);
		if (s != null)
			return s;

		return defaultValue;
	}

}
